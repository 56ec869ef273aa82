// Stands in for android.support.design.widget.j, a ProGuard-renamed view class of the Android Design
// Support Library (com.android.support:design); the SDK only looks for views of this type.
package android.support.design.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class j extends FrameLayout {

    public j(Context context) {
        super(context);
    }
}
