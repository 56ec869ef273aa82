package com.b.a;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for ActionSheet (com.baoyz.actionsheet, shrunk to a_2), its listener (a_3) and its
 * Builder: a dialog at the bottom of the screen with a button for each other title and the
 * cancel button below them. An other button tells the listener its index; every way of closing
 * tells it whether the sheet was cancelled.
 */
public class a_2 {
    private final Dialog dialog;
    private boolean cancelled = true;

    /** ActionSheetListener */
    public interface a_3 {
        void onOtherButtonClick(a_2 actionSheet, int index);

        void onDismiss(a_2 actionSheet, boolean isCancel);
    }

    private a_2(Builder builder) {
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

    /** createBuilder: the sheet is a dialog, so it needs no fragment manager. */
    public static Builder a(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String cancelTitle;
        private String[] otherTitles = new String[0];
        private boolean cancelableOnTouchOutside;
        private a_3 listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** setCancelButtonTitle */
        public Builder a(String title) {
            cancelTitle = title;
            return this;
        }

        /** setOtherButtonTitles */
        public Builder a(String... titles) {
            otherTitles = titles;
            return this;
        }

        /** setCancelableOnTouchOutside */
        public Builder a(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        /** setListener */
        public Builder a(a_3 listener) {
            this.listener = listener;
            return this;
        }

        /** show */
        public a_2 b() {
            a_2 sheet = new a_2(this);
            sheet.dialog.show();
            return sheet;
        }
    }
}
