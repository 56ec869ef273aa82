// Stands in for android.support.v4.widget.NestedScrollView of the Android Support Library
// (com.android.support:support-core-ui); the SDK only tells it apart by type.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NestedScrollView extends FrameLayout {

    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
