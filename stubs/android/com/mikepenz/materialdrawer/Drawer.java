package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

/**
 * Stand-in for MaterialDrawer's Drawer: a panel (a dialog at the screen's start edge) with the
 * header and a row for each item. Tapping a row calls the listener with the item, and the panel
 * closes unless the listener returns true.
 */
public class Drawer {
    private final Activity activity;
    private final AccountHeader header;
    private final List<IDrawerItem> items;
    private final OnDrawerItemClickListener listener;
    private IDrawerItem selected;
    private Dialog panel;

    public interface OnDrawerItemClickListener {
        boolean onItemClick(View view, int position, IDrawerItem drawerItem);
    }

    Drawer(Activity activity, AccountHeader header, List<IDrawerItem> items, OnDrawerItemClickListener listener) {
        this.activity = activity;
        this.header = header;
        this.items = items;
        this.listener = listener;
    }

    void openDrawer() {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        if (header != null) {
            list.addView(header.generateView(activity));
        }
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final IDrawerItem item = items.get(i);
            View row = item.generateView(activity);
            if (item == selected) {
                row.setSelected(true);
                row.setBackgroundColor(0x22000000);
            }
            row.setOnClickListener(v -> onClick(v, position, item));
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        panel = new Dialog(activity);
        panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel.setContentView(scroll);
        panel.getWindow().setGravity(Gravity.START);
        panel.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panel.show();
    }

    private void onClick(View view, int position, IDrawerItem item) {
        if (item.isSelectable()) {
            selected = item;
        }
        if (listener == null || !listener.onItemClick(view, position, item)) {
            b();
        }
    }

    /** Selects the item with this identifier when it is selectable, and clicks it if asked. */
    public void setSelection(long identifier, boolean fireOnClick) {
        for (int i = 0; i < items.size(); i++) {
            IDrawerItem item = items.get(i);
            if (item.d() == identifier) {
                if (item.isSelectable()) {
                    selected = item;
                }
                if (fireOnClick && listener != null) {
                    listener.onItemClick(null, i, item);
                }
                return;
            }
        }
    }

    /** isDrawerOpen */
    public boolean c() {
        return panel != null && panel.isShowing();
    }

    /** closeDrawer */
    public void b() {
        if (c()) {
            panel.dismiss();
        }
    }
}
