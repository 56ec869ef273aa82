/*
 * Looks up non-public members of View, ViewOverlay, RippleDrawable and a caller-given class by
 * name through ReflectionUtils. Each member is made accessible and kept in a static field, so
 * later calls return that same object without searching again. Each getter resolves only while its
 * cache is null, and a lookup that throws assigns nothing, so the next call tries again. The
 * clip-drawable getter differs: it tries once, logs a failure and then keeps returning null.
 */
package com.jalvibex.library.reflect;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewOverlay;

import com.jalvibex.library.util.DebugLog;
import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Lazily resolves hidden framework members and caches them after the first lookup.
class ReflectionCache {
    /**
     * Log tag for the clip-drawable failure message.
     */
    private static final String TAG = "j";

    /**
     * All caches are static and shared by every caller; null means the member is not yet resolved
     * or the last attempt threw.
     */
    private static Field surfaceField;
    private static Field privateFlagsField;
    private static Method viewRootImplMethod;
    private static Method dispatchDrawMethod;
    private static Method drawBackgroundMethod;
    private static Method overlayIsEmptyMethod;
    private static Method overlayViewMethod;
    private static Field rippleField;
    private static Field rippleBackgroundField;
    private static Field rippleActiveField;
    private static Field rippleBackgroundActiveField;
    private static Field exitingRipplesCountField;
    private static Field clipDrawableField;
    /**
     * Becomes true after the first getClipDrawableField call whatever the outcome, and that is
     * what stops further attempts from that getter.
     */
    private static boolean clipInitialized;

    /**
     * The field is searched on the runtime class of the first o to reach here. Once it is cached,
     * o is ignored, so a later object of another class still gets the first class's field. A null
     * o on an uncached call throws NullPointerException at getClass().
     */
    public static Field getSurfaceField(Object o) throws NoSuchFieldException {
        if (surfaceField == null) {
            surfaceField = ReflectionUtils.findField(o.getClass(), "mSurface");
            surfaceField.setAccessible(true);
        }

        return surfaceField;
    }

    public static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (viewRootImplMethod == null) {
            // Resolved against View, so the one cached Method serves every View instance.
            viewRootImplMethod = ReflectionUtils.findMethod(View.class, "getViewRootImpl");
            viewRootImplMethod.setAccessible(true);
        }
        return viewRootImplMethod;
    }

    static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (privateFlagsField == null) {
            privateFlagsField = ReflectionUtils.findField(View.class, "mPrivateFlags");
            privateFlagsField.setAccessible(true);
        }

        return privateFlagsField;
    }

    static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (dispatchDrawMethod == null) {
            // The Canvas parameter is part of the lookup, so the Method must be invoked with
            // exactly one Canvas argument; drawBackground below follows the same rule.
            dispatchDrawMethod = ReflectionUtils.findMethod(View.class, "dispatchDraw", Canvas.class);
            dispatchDrawMethod.setAccessible(true);
        }

        return dispatchDrawMethod;
    }

    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = ReflectionUtils.findMethod(View.class, "drawBackground", Canvas.class);
            drawBackgroundMethod.setAccessible(true);
        }

        return drawBackgroundMethod;
    }

    static Method getOverlayIsEmptyMethod() throws NoSuchMethodException {
        if (overlayIsEmptyMethod == null) {
            overlayIsEmptyMethod = ReflectionUtils.findMethod(ViewOverlay.class, "isEmpty");
            overlayIsEmptyMethod.setAccessible(true);
        }

        return overlayIsEmptyMethod;
    }

    static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (overlayViewMethod == null) {
            overlayViewMethod = ReflectionUtils.findMethod(ViewOverlay.class, "getOverlayView");
            overlayViewMethod.setAccessible(true);
        }

        return overlayViewMethod;
    }

    /**
     * Each RippleDrawable field is cached on its own, so one missing field does not stop the
     * others from resolving.
     */
    static Field getRippleField() throws NoSuchFieldException {
        if (rippleField == null) {
            rippleField = ReflectionUtils.findField(RippleDrawable.class, "mRipple");
            rippleField.setAccessible(true);
        }

        return rippleField;
    }

    static Field getRippleBackgroundField() throws NoSuchFieldException {
        if (rippleBackgroundField == null) {
            rippleBackgroundField = ReflectionUtils.findField(RippleDrawable.class, "mBackground");
            rippleBackgroundField.setAccessible(true);
        }

        return rippleBackgroundField;
    }

    static Field getRippleActiveField() throws NoSuchFieldException {
        if (rippleActiveField == null) {
            rippleActiveField = ReflectionUtils.findField(RippleDrawable.class, "mRippleActive");
            rippleActiveField.setAccessible(true);
        }

        return rippleActiveField;
    }

    static Field getRippleBackgroundActiveField() throws NoSuchFieldException {
        if (rippleBackgroundActiveField == null) {
            rippleBackgroundActiveField = ReflectionUtils.findField(RippleDrawable.class, "mBackgroundActive");
            rippleBackgroundActiveField.setAccessible(true);
        }

        return rippleBackgroundActiveField;
    }

    static Field getExitingRipplesCountField() throws NoSuchFieldException {
        if (exitingRipplesCountField == null) {
            exitingRipplesCountField = ReflectionUtils.findField(RippleDrawable.class, "mExitingRipplesCount");
            exitingRipplesCountField.setAccessible(true);
        }

        return exitingRipplesCountField;
    }

    // The lookup is attempted only once; a failure leaves the cached field null.
    public static Field getClipDrawableField(Class clazz) {
        // Callers of this getter get null rather than an exception. For example, a first call that
        // throws sets the flag, and every later call returns null without searching.
        if (!clipInitialized) {
            try {
                resolveClipDrawableField(clazz);
            } catch (NoSuchFieldException e) {
                DebugLog.error(TAG, "Failed to initialize sClipDrawableWrappedDrawableField", e);
            }
            clipInitialized = true;
        }

        return clipDrawableField;
    }

    /**
     * Not guarded by clipInitialized, so calling it directly retries even after
     * getClipDrawableField gave up, and a success then becomes that getter's return value. As with
     * getSurfaceField, clazz matters only until a field is cached.
     */
    public static Field resolveClipDrawableField(Class clazz) throws NoSuchFieldException {
        if (clipDrawableField == null) {
            clipDrawableField = ReflectionUtils.findFieldInPackage(((Class)clazz).getPackage(), (Class)clazz, "mDrawable");
            clipDrawableField.setAccessible(true);
        }

        return clipDrawableField;
    }
}
