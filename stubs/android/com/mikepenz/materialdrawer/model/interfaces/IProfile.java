package com.mikepenz.materialdrawer.model.interfaces;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for MaterialDrawer's IProfile: an account shown in the drawer's header.
 */
public interface IProfile<T> {
    /** The profile's rows in the header, in its own text colour or else in headerTextColor. */
    View generateView(Context ctx, int headerTextColor);
}
