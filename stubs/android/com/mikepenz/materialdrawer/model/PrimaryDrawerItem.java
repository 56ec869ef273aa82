package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Stand-in for MaterialDrawer's PrimaryDrawerItem: a row with an icon, a name and, when it has
 * one, a description.
 */
public class PrimaryDrawerItem implements IDrawerItem {
    private long identifier = -1;
    private int nameRes;
    private String name;
    private String description;
    private int iconRes;
    private boolean selectable = true;

    /** withName */
    public PrimaryDrawerItem b(int nameRes) {
        this.nameRes = nameRes;
        return this;
    }

    /** withName */
    public PrimaryDrawerItem b(String name) {
        this.name = name;
        return this;
    }

    /** withDescription */
    public PrimaryDrawerItem a(String description) {
        this.description = description;
        return this;
    }

    /** withIcon */
    public PrimaryDrawerItem a(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public PrimaryDrawerItem withIdentifier(long identifier) {
        this.identifier = identifier;
        return this;
    }

    /** withSelectable */
    public PrimaryDrawerItem d(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    @Override
    public long d() {
        return identifier;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public View generateView(Context ctx) {
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        TextView nameView = new TextView(ctx);
        nameView.setText(name != null ? name : ctx.getString(nameRes));
        nameView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        nameView.setCompoundDrawablePadding(pad);
        nameView.setPadding(pad, pad, pad, pad);
        if (description == null || description.isEmpty()) {
            return nameView;
        }
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(nameView);
        TextView descriptionView = new TextView(ctx);
        descriptionView.setText(description);
        descriptionView.setPadding(pad, 0, pad, pad);
        row.addView(descriptionView);
        return row;
    }
}
