package com.mikepenz.materialdrawer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.List;

/**
 * Stand-in for MaterialDrawer's AccountHeader: the drawer's header, listing its profiles.
 */
public class AccountHeader {
    private final List<IProfile> profiles;
    private final int textColor;

    AccountHeader(List<IProfile> profiles, int textColor) {
        this.profiles = profiles;
        this.textColor = textColor;
    }

    View generateView(Context ctx) {
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        for (IProfile profile : profiles) {
            header.addView(profile.generateView(ctx, textColor));
        }
        return header;
    }
}
