package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

/**
 * Stand-in for MaterialDrawer's ProfileDrawerItem: the account's name and e-mail, without the
 * avatar.
 */
public class ProfileDrawerItem implements IProfile<ProfileDrawerItem> {
    private String name;
    private String email;
    private int textColor;

    /** withName */
    public ProfileDrawerItem b(String name) {
        this.name = name;
        return this;
    }

    /** withTextColor */
    public ProfileDrawerItem a(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** withEmail */
    public ProfileDrawerItem c(String email) {
        this.email = email;
        return this;
    }

    /** withIcon: the avatar is not fetched, so no address is kept. */
    public ProfileDrawerItem a(String iconUrl) {
        return this;
    }

    /** The header shows its one profile, so no identifier picks among profiles. */
    public ProfileDrawerItem withIdentifier(long identifier) {
        return this;
    }

    @Override
    public View generateView(Context ctx, int headerTextColor) {
        LinearLayout rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (String text : new String[]{name, email}) {
            TextView view = new TextView(ctx);
            view.setText(text);
            view.setTextColor(textColor != 0 ? textColor : headerTextColor);
            rows.addView(view);
        }
        return rows;
    }
}
