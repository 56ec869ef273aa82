/*
 * Shows the text in a plain PopupWindow beside the anchor view with no arrow, unlike
 * SimpleTooltip, which draws an arrow pointing at the anchor by default.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip) and its Builder: a PopupWindow with the text, placed by the gravity against the anchor view.
 */
public class SimpleTooltip {
    private final View anchor;
    private final int gravity;
    private final PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        anchor = builder.anchor;
        gravity = builder.gravity;
        TextView text = new TextView(builder.context);
        text.setText(builder.text);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(builder.backgroundColor);
        int pad = (int) (8 * builder.context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A modal tooltip takes the touches outside it, so they dismiss it instead of reaching the
        // screen behind.
        popup.setFocusable(builder.modal);
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        if (builder.dismissOnInsideTouch) {
            text.setOnClickListener(v -> dismiss());
        }
    }

    public void show() {
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        int x = at[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = at[1] + (anchor.getHeight() - content.getMeasuredHeight()) / 2;
        switch (Gravity.getAbsoluteGravity(gravity, anchor.getLayoutDirection())) {
            case Gravity.LEFT:
                x = at[0] - content.getMeasuredWidth();
                break;
            case Gravity.RIGHT:
                x = at[0] + anchor.getWidth();
                break;
            case Gravity.TOP:
                y = at[1] - content.getMeasuredHeight();
                break;
            case Gravity.BOTTOM:
                y = at[1] + anchor.getHeight();
                break;
            default:
                break;
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = Color.DKGRAY;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private boolean modal;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        /** The stand-in darkens nothing behind the tooltip either way. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        /** The stand-in shows the tooltip without animation. */
        public Builder animated(boolean animated) {
            return this;
        }

        /**
         * This stub's build() checks nothing, so a missing anchor view fails only later, in
         * show(), unlike SimpleTooltip, which throws at build when the context or the anchor view
         * is missing.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
