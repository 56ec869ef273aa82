package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.os.Bundle;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MaterialDrawer's AccountHeaderBuilder.
 */
public class AccountHeaderBuilder {
    private final List<IProfile> profiles = new ArrayList<>();
    private int textColor;

    /** The header is built with the drawer's own activity, so the activity is not kept. */
    public AccountHeaderBuilder withActivity(Activity activity) {
        return this;
    }

    /** withTranslucentStatusBar: the drawer is a dialog, which never draws under the status bar. */
    public AccountHeaderBuilder a(boolean translucentStatusBar) {
        return this;
    }

    /** withTextColor */
    public AccountHeaderBuilder a(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public AccountHeaderBuilder addProfiles(IProfile... profiles) {
        this.profiles.addAll(Arrays.asList(profiles));
        return this;
    }

    /** The app never saves the header's state, so there is none to restore. */
    public AccountHeaderBuilder withSavedInstance(Bundle savedInstance) {
        return this;
    }

    /** build */
    public AccountHeader a() {
        return new AccountHeader(profiles, textColor);
    }
}
