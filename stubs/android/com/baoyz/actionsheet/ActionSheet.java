/*
 * The library's ActionSheet is a support Fragment that show() adds through the FragmentManager.
 * This stub is a plain Dialog at the bottom of the window instead, so the sheet can never be found
 * as a fragment.
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for ActionSheet (com.baoyz.actionsheet), its listener and its Builder: a dialog at the bottom of the screen with a button for each other title and the
 * cancel button below them. An other button tells the listener its index; every way of closing
 * tells it whether the sheet was cancelled.
 */
public class ActionSheet {
    private final Dialog dialog;
    private boolean cancelled = true;

    public interface ActionSheetListener {
        void onOtherButtonClick(ActionSheet actionSheet, int index);

        void onDismiss(ActionSheet actionSheet, boolean isCancel);
    }

    private ActionSheet(Builder builder) {
        Context context = builder.context;
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < builder.otherTitles.length; i++) {
            final int index = i;
            buttons.addView(button(context, builder.otherTitles[i], () -> {
                cancelled = false;
                if (builder.listener != null) {
                    builder.listener.onOtherButtonClick(this, index);
                }
            }));
        }
        buttons.addView(button(context, builder.cancelTitle, () -> { }));
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buttons);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
        dialog.setOnDismissListener(d -> {
            if (builder.listener != null) {
                builder.listener.onDismiss(this, cancelled);
            }
        });
    }

    private Button button(Context context, String title, Runnable onClick) {
        Button button = new Button(context);
        button.setText(title);
        button.setOnClickListener(v -> {
            onClick.run();
            dialog.dismiss();
        });
        return button;
    }

    /** The sheet is a dialog, so it needs no fragment manager. */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String cancelTitle;
        private String[] otherTitles = new String[0];
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet(this);
            sheet.dialog.show();
            return sheet;
        }
    }
}
