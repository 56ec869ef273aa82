package io.a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip, shrunk to d) and its
 * Builder (a_2): a PopupWindow with the text, placed by the gravity against the anchor view.
 */
public class d {
    private final View anchor;
    private final int gravity;
    private final PopupWindow popup;

    private d(a_2 builder) {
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
            text.setOnClickListener(v -> b());
        }
    }

    /** show */
    public void a() {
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

    /** dismiss */
    public void b() {
        popup.dismiss();
    }

    /** isShowing */
    public boolean c() {
        return popup.isShowing();
    }

    /** SimpleTooltip.Builder */
    public static class a_2 {
        private final Context context;
        private View anchor;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = Color.DKGRAY;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private boolean modal;

        public a_2(Context context) {
            this.context = context;
        }

        /** anchorView */
        public a_2 a(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /** text */
        public a_2 a(CharSequence text) {
            this.text = text;
            return this;
        }

        /** gravity */
        public a_2 a(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** backgroundColor */
        public a_2 b(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /** dismissOnInsideTouch */
        public a_2 a(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        /** dismissOnOutsideTouch */
        public a_2 b(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        /** modal */
        public a_2 c(boolean modal) {
            this.modal = modal;
            return this;
        }

        /** transparentOverlay: the stand-in darkens nothing behind the tooltip either way. */
        public a_2 d(boolean transparentOverlay) {
            return this;
        }

        /** animated: the stand-in shows the tooltip without animation. */
        public a_2 e(boolean animated) {
            return this;
        }

        /** build */
        public d a() {
            return new d(this);
        }
    }
}
