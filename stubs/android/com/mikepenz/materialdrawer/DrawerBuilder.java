package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MaterialDrawer's DrawerBuilder: the toolbar's navigation button ("Open navigation
 * drawer") opens the drawer.
 */
public class DrawerBuilder {
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private Activity activity;
    private Toolbar toolbar;
    private AccountHeader header;
    private final List<IDrawerItem> items = new ArrayList<>();
    private Drawer.OnDrawerItemClickListener listener;
    private boolean showOnFirstLaunch;

    public DrawerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public DrawerBuilder withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    /** withHasStableIds: the rows are made once per opening, so their ids never change anyway. */
    public DrawerBuilder a(boolean hasStableIds) {
        return this;
    }

    public DrawerBuilder withAccountHeader(AccountHeader header) {
        this.header = header;
        return this;
    }

    public DrawerBuilder addDrawerItems(IDrawerItem... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }

    public DrawerBuilder withOnDrawerItemClickListener(Drawer.OnDrawerItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /** The app never saves the drawer's state, so there is none to restore. */
    public DrawerBuilder withSavedInstance(Bundle savedInstance) {
        return this;
    }

    /** withShowDrawerOnFirstLaunch */
    public DrawerBuilder b(boolean showOnFirstLaunch) {
        this.showOnFirstLaunch = showOnFirstLaunch;
        return this;
    }

    /** build */
    public Drawer e() {
        final Drawer drawer = new Drawer(activity, header, items, listener);
        if (toolbar != null) {
            toolbar.setNavigationContentDescription("Open navigation drawer");
            toolbar.setNavigationOnClickListener(v -> drawer.openDrawer());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (showOnFirstLaunch && !prefs.getBoolean(PREF_USER_LEARNED_DRAWER, false)) {
            drawer.openDrawer();
            prefs.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
        }
        return drawer;
    }
}
