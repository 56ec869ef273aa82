// Stands in for android.support.design.widget.AppBarLayout of the Android Design Support Library
// (com.android.support:design), with the ProGuard-renamed listener calls the SDK makes:
// a(listener) adds and b(listener) removes an offset listener.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();

    public AppBarLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void a(OnOffsetChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void b(OnOffsetChangedListener listener) {
        listeners.remove(listener);
    }

    // The bar is moved by offsetting it; listeners get its new vertical offset (its top).
    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) {
            listener.onOffsetChanged(this, getTop());
        }
    }
}
