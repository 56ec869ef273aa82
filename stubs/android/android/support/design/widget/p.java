// Stands in for android.support.design.widget.p, a ProGuard-renamed view class of the Android Design
// Support Library (com.android.support:design); the SDK only looks for views of this type.
package android.support.design.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class p extends FrameLayout {

    public p(Context context) {
        super(context);
    }
}
