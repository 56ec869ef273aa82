package com.mikepenz.materialdrawer.model.interfaces;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for MaterialDrawer's IDrawerItem: an entry of the drawer's list.
 */
public interface IDrawerItem {
    /** getIdentifier */
    long d();

    boolean isSelectable();

    View generateView(Context ctx);
}
