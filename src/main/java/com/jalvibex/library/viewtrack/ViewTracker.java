/*
 * Tracks where registered views sit on screen over time and turns those records into the screen
 * regions to mask for a capture period, or a signal that the whole screen must be masked.
 * Registration stores a ViewInfo per view in weak-keyed maps, also records the view's scroll
 * container and root view, and attaches layout, scroll and focus listeners that append timestamped
 * rect samples, mostly through Dispatcher.post. getKeyboardRects first refreshes recent samples,
 * then, under stateLock, merges each view's samples shifted by scroll position, edit-field and
 * keyboard estimates, regions from hidden window entries, and caller-supplied blocked rects.
 * stateLock guards the view maps, while keyboardRectHistory, blockedRects, locationBuffer and
 * lastCaptureTime each use their own monitor.
 */
package com.jalvibex.library.viewtrack;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.VideoRecorder;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.network.ajax.AjaxEventReporter;
import com.jalvibex.library.util.DebugLog;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Dispatcher;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.XmlUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.viewtrack.filter.PackageFilter;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;

public class ViewTracker
{
    private final static String LOG_TAG = "i";

    /**
     * Availability flags for optional support classes, set once by the static initializer and
     * checked before any code that names those classes is reached.
     */
    private static boolean hasTextInputLayout;
    private static boolean hasCoordinatorLayout;

    private static boolean hasAppBarLayout;
    private static boolean hasNestedScrollView;

    /**
     * Weak keys let a tracked view be collected once nothing else holds it; each value keeps that
     * view's sample history, kind, focus state and scroll links.
     */
    private final WeakHashMap<View, ViewInfo> viewInfoMap = new WeakHashMap<View, ViewInfo>();
    /**
     * Scroll containers found by findScrollParent, each mapped to its last recorded scroll point,
     * app bar offset and linked app bar.
     */
    private final WeakHashMap<View, ScrollViewState> scrollViewInfoMap = new WeakHashMap<View, ScrollViewState>();
    /**
     * Keyed by the root view that initScrollViewState receives, and read through a view's scroll
     * parent in getScrollRect and updateViewStateOnLayout; isMultiWindowTop reads its first value.
     */
    private final WeakHashMap<View, ViewState> scrollViewStateMap = new WeakHashMap<View, ViewState>();
    /**
     * Timestamped keyboard rects written by updateKeyboardState only when the rect differs from
     * the last entry; every access synchronizes on the list itself.
     */
    private final List<TimedItem<Rect>> keyboardRectHistory = new LinkedList<TimedItem<Rect>>();
    /**
     * Working set for one onScrollChanged call, holding the scroll containers that moved at least
     * the touch slop.
     */
    private final HashSet<View> scrolledViews = new HashSet<View>();
    /**
     * Shared output buffer for RectSample.collect in collectWebRects, getScrollPoint and
     * getScrollRect; each cleared it before use, so its contents are valid only until the next of
     * those calls.
     */
    private final ArrayList<RectSample> scratchViewStates = new ArrayList<RectSample>();
    private final Object stateLock = new Object();

    /**
     * Reused buffers: locationBuffer is locked on itself around getLocationOnScreen, pointBuffer
     * is the object getScrollPoint returns, and the two frames are filled only under the
     * keyboardRectHistory lock.
     */
    private final int[] locationBuffer = new int[2];
    private final Point pointBuffer = new Point();
    private final Rect windowFrame = new Rect();
    private final Rect keyboardFrame = new Rect();

    /**
     * Created by the constructor only when nested scroll support is present; findAppBarLayout uses
     * it only on that same path.
     */
    private AppBarOffsetListener mOffsetListener;

    /**
     * Null until the first keyboard measurement, then true or false from the last visible-frame
     * check in updateKeyboardState.
     */
    private Boolean keyboardShown;
    /**
     * Time of the last change from keyboard shown to hidden; compared against a period start to
     * tell whether the keyboard was up during that period.
     */
    private Long keyboardHiddenTime;
    /**
     * Time of the last layout callback; refreshViewStates does nothing when this is more than 200
     * ms old.
     */
    private long lastLayoutTime = 0;

    /**
     * Created on first use in reportAjaxEvent.
     */
    private AjaxEventReporter ajaxEventReporter;

    // Per-call cache of root view rects.
    private final HashMap<View, Rect> rectCache = new HashMap<View, Rect>();
    /**
     * Reused list of per-view unions built in collectWebRects and cleared at its start.
     */
    private final ArrayList<Rect> visibleRects = new ArrayList<Rect>();
    /**
     * Guards lastCaptureTime apart from stateLock, so computeViewDelay can read and write it while
     * the caller holds stateLock.
     */
    private final Object captureTimeLock = new Object();

    /**
     * On each layout of a registered view: remeasure the keyboard, record a sample at once, post a
     * second sample plus the raw layout bounds through Dispatcher, then resample the view's scroll
     * parent entry.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                   final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
        {
            try
            {
                // A right or bottom edge of zero, as with a 0x0 view at the origin before its
                // first real layout, skips the keyboard check.
                if (right != 0 && bottom != 0)
                {
                    updateKeyboardState(v);
                }

                lastLayoutTime = System.currentTimeMillis();

                // A view absent from the map gives a null state here, which updateViewState logs
                // as a warning instead of recording.
                updateViewState(v, viewInfoMap.get(v));

                Dispatcher.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            lastLayoutTime = System.currentTimeMillis();
                            // Looked up again inside the runnable because the view may have been
                            // unregistered between posting and running; a null entry skips
                            // updateLayout.
                            final ViewInfo viewInfo = viewInfoMap.get(v);
                            updateViewState(v, viewInfo);
                            if (viewInfo != null)
                            {
                                viewInfo.updateLayout(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                            }
                        }
                        catch (final Exception | OutOfMemoryError e)
                        {
                            DebugLog.error(LOG_TAG, "Failed to handle layout change event.", e);
                        }
                    }
                });

                updateViewStateOnLayout(v);
            }
            catch (final Exception | OutOfMemoryError e)
            {
                // OutOfMemoryError is caught with Exception so a failure is logged here instead of
                // propagating into the layout pass.
                DebugLog.error(LOG_TAG, "Failed to register touch event.", e);
            }
        }
    };

    /**
     * For scroll containers registered by registerScrollView; the sample is deferred through
     * Dispatcher and dropped when the container is no longer in scrollViewInfoMap by the time it
     * runs.
     */
    private final View.OnLayoutChangeListener scrollLayoutListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(final View v, int left, int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
        {
            Dispatcher.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        synchronized (stateLock)
                        {
                            if (scrollViewInfoMap.get(v) == null)
                            {
                                DebugLog.warn(LOG_TAG, "Didn't find scroll view in mScrollViewToInfoMap map in mScrollViewLayoutChangeListener.");
                                return;
                            }

                            updateViewState(v, scrollViewInfoMap.get(v));
                        }
                    }
                    catch (final Exception | OutOfMemoryError e)
                    {
                        DebugLog.error(LOG_TAG, "Failed to handle ScrollView layout change event.", e);
                    }
                }
            });
        }
    };

    /**
     * Reports the result of the static class probe, not whether any AppBarLayout is on screen.
     */
    public static boolean isAppBarLayoutAvailable()
    {
        return hasAppBarLayout;
    }

    /**
     * Keeps the focused flag and focusTime of classified views in step with focus moves; views of
     * kind None and views not involved in the change are left untouched.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener()
    {
        @Override
        public void onGlobalFocusChanged(final View oldView, final View newView)
        {
            final long currentTime = System.currentTimeMillis();

            synchronized (stateLock)
            {
                for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
                {
                    if (entry.getValue().viewKind == ViewKind.None)
                    {
                        continue;
                    }

                    if (entry.getKey() == oldView)
                    {
                        // Remember when the view lost focus.
                        entry.getValue().focusTime = currentTime;
                        entry.getValue().focused = false;
                        continue;
                    }

                    if (entry.getKey() == newView)
                    {
                        // A null focusTime marks the view as holding focus; a value records when
                        // it last lost focus.
                        entry.getValue().focusTime = null;
                        entry.getValue().focused = true;
                        continue;
                    }
                }
            }
        }
    };

    /**
     * The global scroll callback does not say which view scrolled, so each scroll container's
     * offset is compared with its last stored point by Chebyshev distance. With a slop of 4 px and
     * a stored point (0,100), an offset of (3,103) gives 3 and is ignored, while (0,104) gives 4
     * and is recorded. Every ViewInfo is then refreshed, and only views whose scroll view moved
     * get a new sample.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener()
    {
        @Override
        public void onScrollChanged()
        {
            try
            {
                // Cleared at both start and end, so an exception part-way through cannot leave
                // stale entries for the next call.
                scrolledViews.clear();

                synchronized (stateLock)
                {
                    for (final Map.Entry<View, ScrollViewState> entry : scrollViewInfoMap.entrySet())
                    {
                        Point scrollPoint = entry.getValue().scrollPoint;
                        final View scrollView = entry.getKey();
                        // A container with no stored point always counts as scrolled, which stores
                        // its first baseline.
                        if (scrollPoint == null ||
                            chebyshevDistance(scrollView.getScrollX(), scrollView.getScrollY(), scrollPoint.x, scrollPoint.y) >= getTouchSlop())
                        {
                            if (scrollPoint == null)
                            {
                                scrollPoint = new Point();
                                entry.getValue().scrollPoint = scrollPoint;
                            }

                            scrollPoint.x = scrollView.getScrollX();
                            scrollPoint.y = scrollView.getScrollY();

                            scrolledViews.add(scrollView);
                        }
                    }

                    for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
                    {
                        entry.getValue().refresh();

                        final View scrollView = entry.getValue().getScrollView();
                        if (scrollView != null && scrolledViews.contains(scrollView))
                        {
                            updateViewState(entry.getKey(), entry.getValue());
                        }
                    }
                }

                scrolledViews.clear();
            }
            catch (final Exception | OutOfMemoryError e)
            {
                DebugLog.error(LOG_TAG, "Failed to register touch event.", e);
            }
        }
    };

    /**
     * When told a dialog has closed, resamples every shown or focused tracked view.
     */
    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener()
    {
        @Override
        public void onNotOnlyDialogClosed()
        {
            refreshAllViews();
        }
    };

    /**
     * Wall-clock time of the last capture pass, read and written by computeViewDelay under
     * captureTimeLock.
     */
    private long lastCaptureTime;
    /**
     * Density-scaled pixel sizes, null until updateDensityMetrics receives a non-null context.
     */
    private Integer touchSlopPx;
    private Integer minHeightPx;

    /**
     * Optional support classes are probed by reflection so this class still works when they are
     * absent. The nested scroll flag is set only when CoordinatorLayout and AppBarLayout are both
     * present.
     */
    static
    {
        try
        {
            // A missing class raises ClassNotFoundException, which the catch turns into a false
            // flag.
            Class.forName("android.support.design.widget.TextInputLayout");
            hasTextInputLayout = true;
        }
        catch (Exception e)
        {
            hasTextInputLayout = false;
        }

        try
        {
            Class.forName("android.support.design.widget.CoordinatorLayout");
            hasCoordinatorLayout = true;
        }
        catch (Exception e)
        {
            hasCoordinatorLayout = false;
            hasNestedScrollView = false;
        }

        try
        {
            Class.forName("android.support.design.widget.AppBarLayout");
            hasAppBarLayout = true;
        }
        catch (Exception e)
        {
            hasAppBarLayout = false;
        }

        if (hasCoordinatorLayout && hasAppBarLayout)
        {
            try
            {
                Class.forName("android.support.v4.widget.NestedScrollView");
                hasNestedScrollView = true;
            }
            catch (Exception e)
            {
                hasNestedScrollView = false;
            }
        }
    }

    /**
     * The offset listener is built here only when nested scroll support exists, which
     * findAppBarLayout depends on; the dialog listener lets dialog closes trigger refreshAllViews.
     */
    public ViewTracker(final JalvibexState jalvibexState)
    {
        if (hasNestedScrollView)
        {
            setupOffsetListener();
        }

        jalvibexState.setNotOnlyDialogClosedListener(dialogClosedListener);
    }

    /**
     * Adds a caller-supplied region to be masked in every capture until removed. The list holds
     * the caller's own Rect instance, and duplicates are detected by value.
     */
    public void addBlockedRect(final Rect rectToBlock)
    {
        if (rectToBlock == null)
        {
            return;
        }

        RectUtils.normalize(rectToBlock, 0);

        // A rect still inverted after normalizing is logged and dropped; a zero-height or
        // zero-width one, such as top equal to bottom, is accepted.
        if (rectToBlock.top > rectToBlock.bottom)
        {
            Log.w(Jalvibex.LOG_TAG, MessageFormat.format("Given {0} has negative height", rectToBlock));
            return;
        }

        if (rectToBlock.left > rectToBlock.right)
        {
            Log.w(Jalvibex.LOG_TAG, MessageFormat.format("Given {0} has negative width", rectToBlock));
            return;
        }

        synchronized (blockedRects)
        {
            // Rect.equals compares coordinates, so adding (0,0,100,50) twice keeps a single entry.
            final int idx = indexOfBlockedRect(blockedRects, rectToBlock);
            if (idx < 0)
            {
                blockedRects.add(rectToBlock);
            }
        }
    }

    /**
     * Removes the first entry equal by value; a rect that is null or not present changes nothing.
     */
    public void removeBlockedRect(final Rect rectToRemove)
    {
        if (rectToRemove == null)
        {
            return;
        }

        synchronized (blockedRects)
        {
            final int idx = indexOfBlockedRect(blockedRects, rectToRemove);
            if (idx >= 0)
            {
                blockedRects.remove(idx);
            }
        }
    }

    public void clearBlockedRects()
    {
        synchronized (blockedRects)
        {
            blockedRects.clear();
        }
    }

    /**
     * The returned list is a new list, but it holds the same Rect objects as the blocked list.
     */
    public ArrayList<Rect> getBlockedRects()
    {
        final ArrayList<Rect> clonedRects = new ArrayList<>();
        synchronized (blockedRects)
        {
            clonedRects.addAll(blockedRects);
        }
        return clonedRects;
    }

    /**
     * Linear scan by value equality; returns -1 for a null list or when nothing matches.
     */
    private int indexOfBlockedRect(final ArrayList<Rect> rects, final Rect rectToFind)
    {
        if (rects == null)
        {
            return -1;
        }

        for(int idx = 0; idx<rects.size(); ++idx)
        {
            if (rects.get(idx).equals(rectToFind))
            {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Registers a view with a full scan of its scroll parent, root view and EditText descendants;
     * the flag is passed on to the new ViewInfo.
     */
    public void registerView(final View v, final boolean screenRelativeCoordinates)
    {
        registerViewInternal(v, false, false, screenRelativeCoordinates);
    }

    /**
     * Returns null only for a null view. Every call builds a fresh ViewInfo that replaces any
     * earlier one, so the earlier sample history is dropped. With skipScan set, the entry is
     * marked hidden and no scroll parent, root view state or child scan is set up.
     */
    private ViewInfo registerViewInternal(final View v,
                                          final boolean isWebView,
                                          final boolean skipScan,
                                          final boolean screenRelativeCoordinates)
    {
        if (v == null)
        {
            return null;
        }

        ViewInfo viewInfo;
        boolean hasDesignWidget;
        boolean hasEditableWidget;
        View topView = null;
        View parentScrollView = null;

        synchronized (stateLock)
        {
            // Density values are taken from the first registered view's context when none were
            // computed yet.
            if (touchSlopPx == null)
            {
                updateDensityMetrics(v.getContext());
            }

            if (!skipScan)
            {
                parentScrollView = findScrollParent(v);
                if (parentScrollView != null)
                {
                    // The nearest ScrollView or NestedScrollView ancestor gets its own tracked
                    // state and layout listener.
                    registerScrollView(parentScrollView);
                }

                // These detections search the whole window of the view's activity, not just the
                // view's own subtree.
                hasDesignWidget = hasDesignWidgetView(v);
                hasEditableWidget = hasEditContainer(v);

                topView = v.getRootView();
                // Replaces the root view's state each time, discarding samples recorded for that
                // root earlier.
                initScrollViewState(topView);
            }
            else
            {
                hasDesignWidget = false;
                hasEditableWidget = false;
            }

            // The previous entry is read only to decide whether the new web view entry starts
            // invalidated.
            final ViewInfo oldViewInfo = viewInfoMap.get(v);

            if (isWebView)
            {
                viewInfo = new WebViewInfo(parentScrollView, topView, v);
            }
            else
            {
                viewInfo = new ViewInfo(parentScrollView, topView, screenRelativeCoordinates);
            }

            viewInfo.setHidden(skipScan);

            viewInfo.designWidget = hasDesignWidget;
            viewInfo.editContainer = hasEditableWidget;

            // A web view entry starts invalidated when it replaces a non-web entry, or whenever
            // the platform is below API 21.
            if (oldViewInfo != null && !(oldViewInfo instanceof WebViewInfo) && viewInfo instanceof WebViewInfo)
            {
                ((WebViewInfo)viewInfo).setInvalidated(true);
            }
            else if (Build.VERSION.SDK_INT < 21 && viewInfo instanceof WebViewInfo)
            {
                ((WebViewInfo)viewInfo).setInvalidated(true);
            }

            viewInfo.viewKind = ViewKind.classify(v, isWebView);

            // Focus tracking is attached only for views classified as something other than None.
            if (viewInfo.viewKind != ViewKind.None)
            {
                // Remove first so the listener is never added twice.
                v.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
                v.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
            }

            viewInfoMap.put(v, viewInfo);

            // The first sample is recorded only if the view is already laid out; otherwise the
            // layout listener records it later.
            if (ViewUtils.isLaidOutSafe(v, false))
            {
                Context context = getContextFor(v);
                if (context == null)
                {
                    // This early return happens before the listeners below are attached and before
                    // the child scan.
                    return viewInfo;
                }

                final int statusBarHeight = JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(context);
                viewInfo.record(System.currentTimeMillis(), getViewScreenRect(v), statusBarHeight);
                viewInfo.focused = v.hasFocus();
            }
        }

        // Listeners are removed before being added so registering the same view again leaves one
        // copy of each.
        v.removeOnLayoutChangeListener(layoutChangeListener);
        v.addOnLayoutChangeListener(layoutChangeListener);
        v.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        v.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        if (!skipScan)
        {
            // The registered view is passed as the scroll link of every EditText found beneath it,
            // which lets unregisterViewInternal drop them together.
            registerChildViews(v, v, screenRelativeCoordinates);
        }

        return viewInfo;
    }

    /**
     * Depth-first walk that registers only EditText descendants and descends into other
     * ViewGroups. Each EditText gets a full registration of its own, then has its scroll link
     * overwritten with the given view.
     */
    private void registerChildViews(final View view, final View scrollParent, final boolean screenRelativeCoordinates)
    {
        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int idx = 0; idx < viewGroup.getChildCount(); ++idx)
            {
                View childView = viewGroup.getChildAt(idx);
                if (childView instanceof EditText)
                {
                    // registerViewInternal returns null only for a null view, and getChildAt here
                    // yields a child view, so the dereference relies on that.
                    registerViewInternal(childView, false, false, screenRelativeCoordinates).scrollView = new WeakReference<>(scrollParent);
                }
                else if (childView instanceof ViewGroup)
                {
                    registerChildViews(childView, scrollParent, screenRelativeCoordinates);
                }
            }
        }
    }

    /**
     * Registers a web view as a tracked entry and hands its WebViewInfo to the web view registry;
     * skipped when isWebViewBlocked reports the view.
     */
    public void registerWebView(final WebView view)
    {
        if (view == null)
        {
            return;
        }

        if (isWebViewBlocked(view))
        {
            return;
        }

        final ViewInfo info = registerViewInternal(view, true, false, false);
        // With the web view flag set, registerViewInternal builds a WebViewInfo, so the cast holds
        // for any non-null result.
        final WebViewInfo webInfo = (WebViewInfo)info;
        if (webInfo == null)
        {
            return;
        }

        JalvibexContext.getInstance().getWebViewRegistry().register(view, webInfo);
    }

    /**
     * Reads the layout resource's XML events until the end tag of the root element, at depth 1.
     * Each start tag accepted by matchesSecureTag has its android:id read, and the matching view
     * in the activity is registered. Returns false if parsing throws, and the parser is closed
     * either way.
     */
    public boolean registerSecureLayout(final int layoutId, final Activity activity)
    {
        XmlResourceParser parser = null;
        try
        {
            parser = activity.getResources().getLayout(layoutId);
            while (parser.next() != XmlResourceParser.END_TAG || parser.getDepth() != 1)
            {
                int type = parser.getEventType();
                if (type != XmlResourceParser.START_TAG)
                {
                    continue;
                }

                if (XmlUtils.matchesSecureTag(activity, parser, "jalvibex_secure", false))
                {
                    String attributeValue = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                    if (attributeValue == null)
                    {
                        continue;
                    }

                    // Compiled layouts give resource references as "@" followed by the decimal id,
                    // so "@123" becomes "123"; values that are not plain digits after this are
                    // skipped.
                    attributeValue = attributeValue.replaceFirst("@", "");
                    if (!NumberUtils.isDigits(attributeValue))
                    {
                        continue;
                    }

                    final Integer viewId = Integer.parseInt(attributeValue);
                    // Zero is not a valid view id, so such tags are skipped instead of searched.
                    if (viewId == 0)
                    {
                        continue;
                    }

                    View view = activity.findViewById(viewId);
                    if (view == null)
                    {
                        continue;
                    }

                    // The coordinate flag for the registered view comes from whether PackageFilter
                    // allows the package of the view's class.
                    registerView(view, PackageFilter.isAllowedPackage(view.getClass().getPackage()));
                }
            }
        }
        catch (Exception ex)
        {
            DebugLog.error(LOG_TAG, "Failed to parse layout", ex);
            return false;
        }
        finally
        {
            XmlUtils.closeParser(parser);
        }

        return true;
    }

    /**
     * Removes the view's entry and, for a visible ViewGroup, the EditText entries registered under
     * it.
     */
    public void unregisterView(final View v)
    {
        unregisterViewInternal(v, false);
    }

    /**
     * With onlyHidden set, only an entry marked hidden is removed; a visible or missing entry
     * returns with nothing changed.
     */
    void unregisterViewInternal(final View v, boolean onlyHidden)
    {
        if (v == null)
        {
            return;
        }

        synchronized (stateLock)
        {
            final ViewInfo viewInfo = viewInfoMap.get(v);
            if (onlyHidden && (viewInfo == null || !viewInfo.isHidden()))
            {
                return;
            }

            viewInfoMap.remove(v);
            // Entries whose scroll link points at the removed view, which registerChildViews sets
            // for EditText descendants, are removed with it.
            if (viewInfo != null && !viewInfo.isHidden() && v instanceof ViewGroup)
            {
                // Keys are gathered first and removed after the loop, because removing during the
                // entry iteration would break the iterator.
                final List<View> removableViews = new ArrayList<View>();
                for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
                {
                    final View childView = entry.getKey();
                    final ViewInfo childViewInfo= entry.getValue();

                    final WeakReference<View> scrollerRef = childViewInfo.scrollView;
                    final View scrollView = scrollerRef == null ? null : scrollerRef.get();

                    if (scrollView == v)
                    {
                        removableViews.add(childView);
                    }
                }

                for (final View childView : removableViews)
                {
                    viewInfoMap.remove(childView);
                }
            }
        }

        // Runs outside stateLock and for every non-null view, even one that had no entry.
        v.removeOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * True if any tracked view that is not marked hidden is currently shown.
     */
    public boolean hasVisibleView()
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getKey().isShown() && !entry.getValue().isHidden())
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Contexts are compared by identity; a null context returns false.
     */
    public boolean hasViewInContext(final Context context)
    {
        if (context == null)
        {
            return false;
        }

        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getKey().getContext() == context && !entry.getValue().isHidden())
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Applies no focus filter, so any entry counts, hidden ones included, if shown now or last
     * seen visible after the timestamp.
     */
    public boolean hasViewActiveSince(final long timestamp)
    {
        return hasViewMatching(timestamp, null);
    }

    /**
     * True for a web view entry that is shown now or was last seen visible strictly after the
     * timestamp.
     */
    public boolean hasMediaViewSince(final long timestamp)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getValue() instanceof WebViewInfo &&
                    (entry.getKey().isShown() || entry.getValue().lastVisibleTime > timestamp))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A null focusedView matches any entry; otherwise an entry matches only when its isFocusedView
     * result equals the given value, and it must also be shown now or visible after the timestamp.
     */
    private boolean hasViewMatching(final long timestamp, Boolean focusedView)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if ((focusedView == null || focusedView.booleanValue() == entry.getValue().isFocusedView(entry.getKey())) &&
                    (entry.getKey().isShown() || entry.getValue().lastVisibleTime > timestamp))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns true as soon as any entry is not marked hidden, and false for an empty map.
     */
    public boolean hasHiddenView()
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (!entry.getValue().isHidden())
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True for a non-hidden entry whose isFocusedView result equals the given state.
     */
    public boolean hasViewWithState(boolean state)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (!entry.getValue().isHidden() && state == entry.getValue().isFocusedView(entry.getKey()))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hasTimedView(final long timestamp)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getValue().hasVisibleSince(timestamp))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hasTimedViewState(final long timestamp)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getValue().hasStatesSince(timestamp))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hasMediaViewActive(final long timestamp)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getValue() instanceof WebViewInfo && ((WebViewInfo)entry.getValue()).isActive(timestamp))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The visibility test here is inclusive, so lastVisibleTime equal to the timestamp qualifies,
     * unlike hasMediaViewSince.
     */
    public boolean hasMediaViewPending(final long timestamp)
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getValue() instanceof WebViewInfo &&
                    (entry.getKey().isShown() || entry.getValue().lastVisibleTime >= timestamp) &&
                    ((WebViewInfo)entry.getValue()).isPending(timestamp))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Builds the mask for one capture. Per view it picks a window start, drops views not visible
     * in that window or without samples, lets the first classified view add edit or keyboard
     * rects, then adds the view's samples shifted by its scroll point and limited by its scroll
     * parent's rect. Web, keyboard and blocked rects follow. Any WholeScreen result ends the pass
     * with a null list.
     */
    public CollectionResult getKeyboardRects(final long time,
                                             final long currentTime,
                                             final int windowState,
                                             final boolean withKeyboard)
    {
        CollectStatus status = CollectStatus.None;

        // Brings samples up to date after a recent layout; this can block the caller for up to 25
        // ms.
        refreshViewStates();

        ArrayList<RectSample> viewStates = new ArrayList<RectSample>();
        // Scroll parent rects are cached only within one call, so a rect from an earlier capture
        // is not reused.
        rectCache.clear();

        DisplayMetrics metrics = JalvibexContext.getInstance().getDeviceInfoProvider()
                .getScreenMetrics(JalvibexContext.getInstance().getCurrentActivity());

        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                final ViewInfo viewInfo = entry.getValue();

                if (viewInfo.isHidden())
                {
                    continue;
                }

                // The per-view window start, from computeViewDelay; a focused view with
                // currentTime 10000 gets 8700.
                long actualTime = computeViewDelay(entry.getKey(), viewInfo, time, currentTime);
                // A view not shown now is kept only if it was visible within the window length.
                // With lastVisibleTime 500 ms ago, currentTime 10000 and actualTime 9000, 500 is
                // not above 1000, so the view stays.
                if (entry.getKey().isShown())
                {
                    viewInfo.lastVisibleTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - viewInfo.lastVisibleTime > currentTime - actualTime)
                {
                    // This view has not been visible within the period, skip it.
                    continue;
                }

                if (viewInfo.getHistory().size() == 0)
                {
                    // This view has no samples yet.
                    continue;
                }

                // Focus is filled in lazily when the focus listener has not yet set it.
                if (viewInfo.focused == null)
                {
                    viewInfo.focused = entry.getKey().hasFocus();
                }

                // Password fields are left out entirely unless active since the window start.
                if (viewInfo.viewKind == ViewKind.PasswordEdit && !viewInfo.isActiveSince(actualTime))
                {
                    continue;
                }

                // Edit and keyboard rects come only from the first classified view that yields a
                // status other than None; later classified views skip this step but still add
                // their own samples.
                if (status == CollectStatus.None && viewInfo.viewKind != ViewKind.None)
                {
                    status = collectEditRects(entry, actualTime, currentTime, windowState, viewStates);

                    if (status == CollectStatus.WholeScreen)
                    {
                        return new CollectionResult(status, null);
                    }
                }

                // The returned point is the shared pointBuffer, so it is consumed by collect below
                // before the next lookup overwrites it.
                Point scrollPoint = getScrollPoint(viewInfo.getScrollView(), actualTime, currentTime);

                Rect scrollRect;
                View currentScrollView = viewInfo.getScrollParent();
                // Views sharing a scroll parent reuse one computed rect; a null scroll parent is
                // looked up each time and yields null.
                if (currentScrollView == null || !rectCache.containsKey(currentScrollView))
                {
                    scrollRect = getScrollRect(viewInfo.getScrollParent(), actualTime, currentTime);

                    if (currentScrollView != null && scrollRect != null)
                    {
                        rectCache.put(currentScrollView, scrollRect);
                    }
                }
                else
                {
                    scrollRect = rectCache.get(currentScrollView);
                }

                final List<RectSample> viewInfoStates = viewInfo.getSamples();
                if (RectSample.collect(viewInfoStates, scrollPoint, scrollRect, actualTime, currentTime, windowState, viewStates) == CollectStatus.WholeScreen)
                {
                    return new CollectionResult(CollectStatus.WholeScreen, null);
                }
            }

            // Web and keyboard rects are gathered while stateLock is still held; blocked rects
            // below use their own lock.
            status = collectWebRects(time, currentTime, windowState, viewStates, metrics);
            if (status == CollectStatus.WholeScreen)
            {
                return new CollectionResult(status, null);
            }

            // The keyboard pass runs only when the caller asks for it, after the per-view edit
            // check.
            if (withKeyboard)
            {
                collectKeyboardRects(time, currentTime, windowState, viewStates);
            }
        }

        // The status from earlier steps is replaced here, so a returned result is either Rects
        // with the list or WholeScreen with null.
        status = collectWindowRects(viewStates, metrics);

        return new CollectionResult(status, viewStates);
    }

    /**
     * Forwards the payload to the bridge of the first WebView entry the map iteration finds; with
     * several web views, which one is first is not defined.
     */
    public void notifyViewsUpdated(final String payload)
    {
        final Map.Entry<View, ViewInfo> webView = findWebViewEntry();
        if (webView != null && webView.getValue() instanceof WebViewInfo)
        {
            ((WebViewInfo)webView.getValue()).getBridge().onViewsUpdated(payload);
        }
    }

    /**
     * Same lookup as notifyViewsUpdated, forwarding focus changes instead.
     */
    public void notifyFocusChanged(final String payload)
    {
        final Map.Entry<View, ViewInfo> webView = findWebViewEntry();
        if (webView != null && webView.getValue() instanceof WebViewInfo)
        {
            ((WebViewInfo)webView.getValue()).getBridge().onFocusChanged(payload);
        }
    }

    /**
     * The reporter is built on the first event and reused for later ones.
     */
    public void reportAjaxEvent(final String payload)
    {
        if (ajaxEventReporter == null)
        {
            ajaxEventReporter = new AjaxEventReporter();
        }

        ajaxEventReporter.onAjaxNetworkEvent(payload);
    }

    /**
     * Regions from addBlockedRect, appended to every capture by collectWindowRects; all access
     * synchronizes on the list.
     */
    private final ArrayList<Rect> blockedRects = new ArrayList<>();

    /**
     * Adds each blocked rect with window state 0 and the current time. A rect covering the whole
     * display ends the pass: on a 1080 by 2340 display, (0,0,1080,2340) gives WholeScreen, while
     * (0,0,1080,200) is just added. Rects added before that point stay in the list, but
     * getKeyboardRects discards it on WholeScreen.
     */
    private CollectStatus collectWindowRects(final List<RectSample> rects, DisplayMetrics metrics)
    {
        long currentTime = System.currentTimeMillis();

        synchronized (blockedRects)
        {
            for (Rect rect : blockedRects)
            {
                if (rect.left <= 0 && rect.top <= 0 &&
                    rect.right >= metrics.widthPixels &&
                    rect.bottom >= metrics.heightPixels)
                {
                    return CollectStatus.WholeScreen;
                }

                rects.add(new RectSample(currentTime, rect, 0));
            }
        }

        return CollectStatus.Rects;
    }

    /**
     * Only hidden entries that are shown take part, such as decor views from registerActivity.
     * Each one's samples in the period are unioned, the unions are combined, and the screen area
     * beside that bounding rect is added as one sample. Samples from one view that fall into
     * different window states give WholeScreen; a disabled session gives None. It is called with
     * stateLock already held.
     */
    private CollectStatus collectWebRects(long time,
                                          long currentTime,
                                          int windowState,
                                          final List<RectSample> rects,
                                          DisplayMetrics metrics)
    {
        if (!JalvibexContext.getInstance().getSessionState().isEnabled())
        {
            return CollectStatus.None;
        }

        visibleRects.clear();

        for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
        {
            final ViewInfo viewInfo = entry.getValue();

            // Skips entries that are visible registrations or not currently shown.
            if (!viewInfo.isHidden() || !entry.getKey().isShown())
            {
                continue;
            }

            scratchViewStates.clear();
            RectSample.collect(viewInfo.getHistory(), null, null, time, currentTime, windowState, scratchViewStates);

            if (scratchViewStates.size() == 0)
            {
                continue;
            }

            if (hasMultiWindowMismatch(scratchViewStates, windowState, metrics))
            {
                return CollectStatus.WholeScreen;
            }

            Rect rect = RectSample.unionOf(scratchViewStates);
            visibleRects.add(rect);
        }

        Rect boundaryRect = RectUtils.unionRects(visibleRects);
        RectSample webRect = new RectSample(System.currentTimeMillis(), splitRectByWindowState(boundaryRect, windowState, metrics), windowState);
        // An empty result, as when the window state gives no side, adds nothing and reports None.
        if (!RectUtils.isEmptyRect(webRect.rect))
        {
            rects.add(webRect);
            return CollectStatus.Rects;
        }

        return CollectStatus.None;
    }

    /**
     * Returns the screen area on the far side of rect for the side MultiWindowState reports. On a
     * 1080 by 2340 display with rect right edge 540, Left gives (540,0,1080,2340); Right gives
     * (0,0,rect.left,2340), Top gives (0,rect.bottom,1080,2340), Bottom gives (0,0,1080,rect.top).
     * Any other state leaves the empty (0,0,0,0).
     */
    private static Rect splitRectByWindowState(Rect rect, int windowState, DisplayMetrics metrics)
    {
        Rect result = new Rect();

        MultiWindowState state = MultiWindowState.get(rect, windowState, metrics);
        switch (state)
        {
            case Left:
                result.left = rect.right;
                result.right = metrics.widthPixels;
                result.bottom = metrics.heightPixels;
                break;
            case Top:
                result.top = rect.bottom;
                result.right = metrics.widthPixels;
                result.bottom = metrics.heightPixels;
                break;
            case Right:
                result.right = rect.left;
                result.bottom = metrics.heightPixels;
                break;
            case Bottom:
                result.bottom = rect.top;
                result.right = metrics.widthPixels;
                break;
        }

        return result;
    }

    /**
     * Compares each sample's window state with the first; zero or one sample can never mismatch.
     */
    private static boolean hasMultiWindowMismatch(final List<RectSample> rects, int windowState, DisplayMetrics metrics)
    {
        if (rects.size() <= 1)
        {
            return false;
        }

        MultiWindowState state = MultiWindowState.get(rects.get(0).rect, windowState, metrics);
        for(int idx = 1; idx < rects.size(); ++idx)
        {
            if (MultiWindowState.get(rects.get(idx).rect, windowState, metrics) != state)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The entry is found under stateLock but used by callers after the lock is released.
     */
    private Map.Entry<View, ViewInfo> findWebViewEntry()
    {
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getKey() instanceof WebView)
                {
                    return entry;
                }
            }

            return null;
        }
    }

    /**
     * True when the view already has a WebViewInfo entry whose isBlockedFor result is false;
     * registerWebView then skips the view.
     */
    private boolean isWebViewBlocked(View view)
    {
        synchronized (stateLock)
        {
            ViewInfo info = viewInfoMap.get(view);
            return (info instanceof WebViewInfo) && !info.isBlockedFor(view);
        }
    }

    /**
     * Accessors for lastCaptureTime under captureTimeLock.
     */
    private long getLastCaptureTime()
    {
        synchronized (captureTimeLock)
        {
            return lastCaptureTime;
        }
    }

    private void setLastCaptureTime(long time)
    {
        synchronized (captureTimeLock)
        {
            lastCaptureTime = time;
        }
    }

    /**
     * Runs only within 200 ms of the last layout. Under stateLock it snapshots shown views that
     * already have samples and shown scroll containers, then samples them all in one Dispatcher
     * task.
     */
    private void refreshViewStates()
    {
        // Skip the refresh when nothing was laid out recently.
        if (System.currentTimeMillis() - lastLayoutTime > 200)
        {
            return;
        }

        final ArrayList<View> scrollViews = new ArrayList<View>();
        final ArrayList<View> childViews = new ArrayList<View>();

        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                if (entry.getKey().isShown() && entry.getValue().getHistory().size() != 0)
                {
                    childViews.add(entry.getKey());
                }
            }

            for (final View view : scrollViewInfoMap.keySet())
            {
                if (!view.isShown())
                {
                    continue;
                }

                scrollViews.add(view);
            }
        }

        // Starts with no permits and is released once by the task; if the task throws it never
        // releases, and the wait simply times out.
        final Semaphore restoreSemaphore = new Semaphore(0);
        Dispatcher.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (stateLock)
                    {
                        for (View child : childViews)
                        {
                            updateViewState(child, viewInfoMap.get(child));
                        }

                        for (View scrollView : scrollViews)
                        {
                            updateViewState(scrollView, scrollViewInfoMap.get(scrollView));
                        }
                    }

                    restoreSemaphore.release();
                }
                catch (final Exception | OutOfMemoryError e)
                {
                    DebugLog.error(LOG_TAG, "Failed to add view state.", e);
                }
            }
        });

        try
        {
            // Wait briefly for the states to be updated.
            restoreSemaphore.tryAcquire(25, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // Ignore.
        }
    }

    /**
     * Computed on demand from the current activity when no registration has set it yet.
     */
    private int getTouchSlop()
    {
        if (touchSlopPx == null)
        {
            updateDensityMetrics(JalvibexContext.getInstance().getCurrentActivity());
        }

        return touchSlopPx;
    }

    private int getMinHeight()
    {
        if (minHeightPx == null)
        {
            updateDensityMetrics(JalvibexContext.getInstance().getCurrentActivity());
        }

        return minHeightPx;
    }

    /**
     * Scales fixed dp sizes by density: at 2.625 the slop is round(5.25) = 5 px and the minimum
     * height round(223.125) = 223 px. A null context leaves both values as they were.
     */
    private void updateDensityMetrics(Context context)
    {
        if (context != null)
        {
            final DeviceInfoProvider infoProvider = JalvibexContext.getInstance().getDeviceInfoProvider();
            DisplayMetrics metrics = infoProvider.getDisplayMetrics(context);

            touchSlopPx = Math.round(2 * metrics.density);
            minHeightPx = Math.round(85 * metrics.density);
        }
    }

    /**
     * Despite its name, it checks only the hide time: true when the keyboard went from shown to
     * hidden at or after the given time, false if that never happened.
     */
    public boolean isKeyboardActiveSince(long time)
    {
        return keyboardHiddenTime != null && keyboardHiddenTime >= time;
    }

    /**
     * A fresh state replaces any earlier one for this view, with a first sample only if the view
     * is already laid out.
     */
    private void initScrollViewState(final View view)
    {
        ViewState state = new ViewState();
        scrollViewStateMap.put(view, state);

        if (ViewUtils.isLaidOutSafe(view, false))
        {
            Context context = getContextFor(view);
            if (context == null)
            {
                return;
            }

            final int statusBarHeight = JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(context);
            state.record(System.currentTimeMillis(), getViewScreenRect(view), statusBarHeight);
        }
    }

    /**
     * Picks where a view's sample window starts: one second before currentTime for web views, 1.3
     * s for focused views, one second when the last capture was under a second ago, else the
     * caller's time. Since the stored capture time is updated here when the session is enabled,
     * later views in the same getKeyboardRects pass see a capture under a second old. Example:
     * previous capture 600 ms ago gives currentTime - 1000.
     */
    private long computeViewDelay(final View view,
                                  final ViewInfo info,
                                  final long time,
                                  final long currentTime)
    {
        if (info instanceof WebViewInfo)
        {
            return currentTime - 1000;
        }

        if (info.isFocusedView(view))
        {
            return currentTime - 1300;
        }

        // The previous capture time is read before the stored one is updated.
        final long lastCapture = System.currentTimeMillis();
        final boolean recentCapture = lastCapture - getLastCaptureTime() < 1000;
        if (JalvibexContext.getInstance().getSessionState().isEnabled())
        {
            setLastCaptureTime(lastCapture);
        }

        if (recentCapture)
        {
            return currentTime - 1000;
        }

        return time;
    }

    /**
     * Adds keyboard rects for the period unless the window state is 2, no views are tracked or no
     * input method service is available. It also requires the input method to be active or the
     * keyboard to have been hidden within the period.
     */
    private void collectKeyboardRects(long time,
                                      long currentTime,
                                      int windowState,
                                      final List<RectSample> rects)
    {
        if (windowState == 2)
        {
            return;
        }

        if (viewInfoMap.size() == 0)
        {
            return;
        }

        boolean keyboardEverHidden = keyboardHiddenTime != null && keyboardHiddenTime >= time;

        InputMethodManager imm = (InputMethodManager) JalvibexContext.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
        {
            return;
        }

        boolean isKeyboardActive = imm.isActive();
        if (!isKeyboardActive && !keyboardEverHidden)
        {
            return;
        }

        boolean expectKeyboardShown = keyboardShown != null && keyboardShown.booleanValue();
        // Passes true when the keyboard is known to be shown or was hidden within the period.
        List<Rect> keyboardRectList = getKeyboardRectsForPeriod(time, currentTime, expectKeyboardShown || keyboardEverHidden);

        for(final Rect keyboardRect : keyboardRectList)
        {
            rects.add(new RectSample(currentTime, keyboardRect, windowState));
        }
    }

    /**
     * Decides edit masking for one view. In V1 mode only full-screen views continue; a view not
     * active since the window start gives None. Full-screen, window state 2 and a focused view
     * each give WholeScreen. Otherwise keyboard rects are added when the view's input is active,
     * the view is an edit container, or the keyboard was hidden within the period.
     */
    private CollectStatus collectEditRects(final Map.Entry<View, ViewInfo> viewEntry,
                                                   long time,
                                                   long currentTime,
                                                   int windowState,
                                                   final List<RectSample> rects)
    {
        if (JalvibexContext.getInstance().getVideoRecorder().getConfig() == InternalVideoMode.V1 &&
            !viewEntry.getValue().fullScreen)
        {
            return CollectStatus.None;
        }

        if (!viewEntry.getValue().isActiveSince(time))
        {
            return CollectStatus.None;
        }

        if (viewEntry.getValue().fullScreen)
        {
            return CollectStatus.WholeScreen;
        }

        if (windowState == 2)
        {
            return CollectStatus.WholeScreen;
        }

        if (viewEntry.getValue().isFocusedView(viewEntry.getKey()))
        {
            return CollectStatus.WholeScreen;
        }

        InputMethodManager imm = (InputMethodManager) JalvibexContext.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean activeKeyboard;

        // A null input method service counts as no active keyboard for this view.
        activeKeyboard = imm != null && imm.isActive(viewEntry.getKey());

        boolean keyboardByView = viewEntry.getValue().viewKind == ViewKind.EditContainer || activeKeyboard;

        boolean keyboardEverHidden = keyboardHiddenTime != null && keyboardHiddenTime >= time;

        if (!keyboardByView && !keyboardEverHidden)
        {
            return CollectStatus.None;
        }

        // The keyboard is remeasured when its state is unknown or shown; a known hidden state is
        // not rechecked here.
        if (this.keyboardShown == null || this.keyboardShown)
        {
            updateKeyboardState(viewEntry.getKey());
        }

        boolean expectingKeyboardShown = keyboardShown != null && keyboardShown.booleanValue();
        // With no keyboard seen, an edit container still masks from its last sample's bottom edge
        // to the screen bottom: a bottom of 1200 on a 1080 by 2340 display gives
        // (0,1200,1080,2340).
        if (!expectingKeyboardShown && !keyboardEverHidden)
        {
            if (viewEntry.getValue().viewKind == ViewKind.EditContainer)
            {
                // Block everything below the last known bottom edge of the container.
                DisplayMetrics metrics = JalvibexContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(getContextFor(viewEntry.getKey()));

                final List<RectSample> history = viewEntry.getValue().getHistory();
                if (history.isEmpty())
                {
                    return CollectStatus.None;
                }

                final int yPosition = history.get(history.size() - 1).rect.bottom;
                final Rect estimatedKeyboardRect = new Rect(0, yPosition, metrics.widthPixels, metrics.heightPixels);
                rects.add(new RectSample(currentTime, estimatedKeyboardRect, windowState));
                return CollectStatus.Rects;
            }

            return CollectStatus.None;
        }

        final List<Rect> keyboardRectList = getKeyboardRectsForPeriod(time, currentTime, true);

        for (final Rect keyboardRect : keyboardRectList)
        {
            rects.add(new RectSample(currentTime, keyboardRect, windowState));
        }

        return CollectStatus.Rects;
    }

    /**
     * Reads the keyboard history under its lock and returns plain rects for the chosen items.
     */
    private List<Rect> getKeyboardRectsForPeriod(final long time, final long currentTime, final boolean showKeyboard)
    {
        final List<TimedItem<Rect>> fetchedKeyboardRects;

        synchronized (keyboardRectHistory)
        {
            fetchedKeyboardRects = TimedItem.selectForPeriod(keyboardRectHistory, time, currentTime, showKeyboard);
        }

        return RectUtils.toRectList(fetchedKeyboardRects);
    }

    /**
     * Returns the top-left corner of the highest sample recorded for the scroll container in the
     * window, or null when the view is null, untracked, without a context or without samples. The
     * returned Point is the shared pointBuffer, so the next call overwrites it.
     */
    private Point getScrollPoint(final View view,
                                 final long time,
                                 final long currentTime)
    {
        if (view == null)
        {
            return null;
        }

        final ScrollViewState scrollViewState = scrollViewInfoMap.get(view);
        if (scrollViewState != null)
        {
            Context context = getContextFor(view);
            if (context == null)
            {
                return null;
            }

            int statusBarHeight = JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(context);

            scratchViewStates.clear();
            RectSample.collect(scrollViewState.getHistory(), null, null, time, currentTime, statusBarHeight, scratchViewStates);

            if (scratchViewStates.size() == 0)
            {
                return null;
            }

            final Rect scrollRect = findTopRect(scratchViewStates);
            pointBuffer.y = scrollRect.top;
            pointBuffer.x = scrollRect.left;
            return pointBuffer;
        }

        DebugLog.warn(LOG_TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
        return null;
    }

    /**
     * Returns the union of this view's root-state samples in the window, or null when the view is
     * null, has no state, no context or no samples.
     */
    private Rect getScrollRect(final View view,
                               final long time,
                               final long currentTime)
    {
        if (view == null)
        {
            return null;
        }

        final ViewState viewState = scrollViewStateMap.get(view);
        if (viewState != null)
        {
            Context context = getContextFor(view);
            if (context == null)
            {
                return null;
            }

            int statusBarHeight = JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(context);
            scratchViewStates.clear();
            RectSample.collect(viewState.getHistory(), null, null, time, currentTime, statusBarHeight, scratchViewStates);

            if (scratchViewStates.size() == 0)
            {
                return null;
            }

            return RectSample.unionOf(scratchViewStates);
        }

        DebugLog.warn(LOG_TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
        return null;
    }

    /**
     * Returns the sample rect with the smallest top, keeping the earlier one on ties; callers pass
     * only non-empty lists.
     */
    private Rect findTopRect(final List<RectSample> states)
    {
        Rect topRect = states.get(0).rect;
        for(int idx=1; idx<states.size(); ++idx)
        {
            final Rect rect = states.get(idx).rect;
            if (rect.top < topRect.top)
            {
                topRect = rect;
            }
        }

        return topRect;
    }

    /**
     * True when a TextInputLayout exists anywhere in the activity window; false without the class
     * or an activity.
     */
    private boolean hasEditContainer(final View view)
    {
        if (!hasTextInputLayout)
        {
            return false;
        }

        return containsViewOfType(view, TextInputLayout.class);
    }

    /**
     * True when a CoordinatorLayout exists anywhere in the activity window; false without the
     * class or an activity.
     */
    private boolean hasDesignWidgetView(final View view)
    {
        if (!hasCoordinatorLayout)
        {
            return false;
        }

        return containsViewOfType(view, CoordinatorLayout.class);
    }

    /**
     * Resolves an Activity from the view's context, falling back to the root view's context, and
     * searches that activity's decor view. A context that is not an Activity, a missing window or
     * a missing decor view gives false.
     */
    private static boolean containsViewOfType(final View view, Class<? extends View> type)
    {
        Context context = view.getContext();
        if (!(context instanceof Activity))
        {
            View topView = view.getRootView();
            if (topView != null)
            {
                context = topView.getContext();
            }
        }
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;

            if (activity.getWindow() == null)
            {
                return false;
            }

            View topView = activity.getWindow().getDecorView();
            if (topView == null)
            {
                return false;
            }

            View editWidget = ViewUtils.getViewOfType(topView, type);
            return editWidget != null;
        }

        return false;
    }

    /**
     * Attaches the scroll layout listener and stores a fresh state with the linked app bar,
     * replacing any earlier state. If no context is found for a laid-out view, the method returns
     * before the state is stored.
     */
    private void registerScrollView(final View view)
    {
        view.removeOnLayoutChangeListener(scrollLayoutListener);
        view.addOnLayoutChangeListener(scrollLayoutListener);

        // Keep the AppBarLayout attached to a NestedScrollView, if any.
        View appBarView = hasNestedScrollView ? findAppBarLayout(view) : null;
        ScrollViewState state = new ScrollViewState(new WeakReference<>(appBarView));

        if (ViewUtils.isLaidOutSafe(view, false))
        {
            Context context = getContextFor(view);
            if (context == null)
            {
                return;
            }

            final int statusBarHeight = JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(context);
            state.record(System.currentTimeMillis(), getViewScreenRect(view), statusBarHeight);
        }

        scrollViewInfoMap.put(view, state);
    }

    /**
     * Walks up from the view's parent, so the view itself never counts, and returns the nearest
     * ScrollView or, when supported, NestedScrollView. A detached view or one whose chain ends at
     * a non-View parent gives null.
     */
    public static View findScrollParent(final View view)
    {
        View currentView = view;
        ViewParent topParent;

        while (true)
        {
            topParent = currentView.getParent();
            if (!(topParent instanceof View))
            {
                return null;
            }

            currentView = (View)topParent;
            if (currentView instanceof ScrollView ||
                (hasNestedScrollView && isNestedScrollView(currentView)))
            {
                return currentView;
            }
        }
    }

    private static boolean isNestedScrollView(View view)
    {
        return view instanceof NestedScrollView;
    }

    /**
     * Records the soft keyboard area for tracked EditText views, and for hidden unfocused views
     * when the recorder does not capture video with the keyboard. A change from shown to hidden
     * only stamps keyboardHiddenTime; any other outcome computes a rect from the visible frame's
     * bottom to the screen bottom. Example: height 2340, frame bottom 1400, a top multi-window
     * state and min height 223 give (0,1177,1080,2340).
     */
    private void updateKeyboardState(final View view)
    {
        // Computed before any lock is taken, since it takes stateLock itself.
        boolean isTop = isMultiWindowTop();

        ViewInfo info;
        synchronized (stateLock)
        {
            info = viewInfoMap.get(view);
        }

        if (info == null)
        {
            return;
        }

        VideoRecorder recorder = JalvibexContext.getInstance().getVideoRecorder();
        // Without a recorder or its configuration the keyboard state is not measured.
        if (recorder == null || recorder.getConfig() == null)
        {
            // Video recording is not initialized.
            return;
        }

        boolean fullScreen = !recorder.getConfig().capturesVideoWithKeyboard() &&
                             info.isHidden() &&
                             !info.isFocusedView(view);

        if (!(view instanceof EditText) && !fullScreen)
        {
            return;
        }

        synchronized (keyboardRectHistory)
        {
            // Keyboard samples within 300 ms are merged, and old ones trimmed, before a new one is added.
            SampleHistory.Throttler.throttle(keyboardRectHistory, 300);

            final Context context = getContextFor(view);
            if (context == null)
            {
                return;
            }

            DisplayMetrics metrics = JalvibexContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(context);

            try
            {
                view.getWindowVisibleDisplayFrame(windowFrame);
            }
            catch (Exception ex)
            {
                DebugLog.error(LOG_TAG, "getWindowVisibleDisplayFrame() method failed.", ex);
                return;
            }

            final boolean wasKeyboardShown = keyboardShown != null && keyboardShown.booleanValue();
            // keyboardShown is replaced on each measurement, and wasKeyboardShown keeps the prior
            // value to detect the hide transition.
            keyboardShown = ViewUtils.isSoftKeyboardShown(metrics, windowFrame);

            long current = System.currentTimeMillis();

            if (!keyboardShown && wasKeyboardShown)
            {
                keyboardHiddenTime = current;
            }
            else
            {
                // The keyboard area spans from the bottom of the visible frame to the bottom of the screen.
                int right = metrics.widthPixels;
                int bottom = windowFrame.bottom;

                // In the top multi-window state the keyboard edge is moved up by the minimum
                // height.
                if (isTop)
                {
                    bottom = bottom - getMinHeight();
                }

                // Clamped so a large minimum height cannot give a negative top edge.
                bottom = Math.max(0, bottom);

                keyboardFrame.set(0,
                                  bottom,
                                  right,
                                  metrics.heightPixels);

                // With no keyboard and a frame bottom at 2340, the rect (0,2340,1080,2340) has
                // zero height but is still stored.
                if (keyboardRectHistory.size() == 0 ||
                    !keyboardFrame.equals(keyboardRectHistory.get(keyboardRectHistory.size()-1).item))
                {
                    // Add sample to the list only if it is changed.
                    keyboardRectHistory.add(new TimedItem<Rect>(new Rect(keyboardFrame), current));
                }
            }
        }
    }

    /**
     * Reports whether the latest sample of the first root view state in map order lies in the top
     * multi-window position; a disabled session, no states or no samples give false.
     */
    private boolean isMultiWindowTop()
    {
        SessionState state = JalvibexContext.getInstance().getSessionState();
        if (state == null)
        {
            return false;
        }

        if (!state.isEnabled())
        {
            return false;
        }

        Collection<ViewState> copy;
        synchronized (stateLock)
        {
            // Values are copied under stateLock so the rest of the check runs without holding it.
            copy = new ArrayList<ViewState>(scrollViewStateMap.values());
        }

        if (copy.size() == 0)
        {
            return false;
        }

        ViewState state1 = copy.iterator().next();
        if (state1 == null)
        {
            return false;
        }

        if (state1.getHistory().size() == 0)
        {
            return false;
        }

        RectSample sample = state1.getHistory().get(state1.getHistory().size()-1);
        if (sample == null || sample.rect == null)
        {
            return false;
        }

        return MultiWindowState.get(sample.rect) == MultiWindowState.Top;
    }

    /**
     * For a NestedScrollView, walks up its ancestors and checks each one's direct children for an
     * AppBarLayout, attaching the offset listener to the first found. Any other view, or reaching
     * a non-View parent, gives null.
     */
    private View findAppBarLayout(final View view)
    {
        View topView = view;

        if (view instanceof NestedScrollView)
        {
            while (true)
            {
                ViewParent topParent = topView.getParent();
                if (!(topParent instanceof View))
                {
                    return null;
                }
                topView = (View)topParent;

                // Each View ancestor reached here is treated as a ViewGroup so its children can be
                // scanned.
                ViewGroup viewGroup = (ViewGroup) topView;
                for (int idx = 0; idx < viewGroup.getChildCount(); ++idx)
                {
                    View childView = viewGroup.getChildAt(idx);
                    if (childView instanceof AppBarLayout)
                    {
                        AppBarLayout appBarLayout = (AppBarLayout) childView;
                        appBarLayout.removeOnOffsetChangedListener(mOffsetListener.getListener());
                        appBarLayout.addOnOffsetChangedListener(mOffsetListener.getListener());
                        return appBarLayout;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resamples every tracked view that is shown or focused, stamping lastVisibleTime only on the
     * shown ones.
     */
    public void refreshAllViews()
    {
        final long current = System.currentTimeMillis();
        synchronized (stateLock)
        {
            for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
            {
                View view = entry.getKey();
                boolean visible = view.isShown();
                if (visible || entry.getValue().isFocusedView(view))
                {
                    if (visible)
                    {
                        entry.getValue().lastVisibleTime = current;
                    }

                    updateViewState(view, entry.getValue());
                }
            }
        }
    }

    /**
     * Builds the listener that findAppBarLayout attaches to app bars. Each offset change is posted
     * through Dispatcher; changes smaller than the touch slop are ignored. With slop 5 and a
     * stored offset of -100, -103 is dropped while -110 resamples the linked scroll container and
     * every view whose scroll view is that container.
     */
    private void setupOffsetListener()
    {
        AppBarOffsetListener.OffsetCallback callback = new AppBarOffsetListener.OffsetCallback()
        {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset)
            {
                Dispatcher.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            synchronized (stateLock)
                            {
                                final View scrollView = findScrollViewForAppBar(appBarLayout);
                                if (scrollView == null)
                                {
                                    return;
                                }

                                // Not null here, because findScrollViewForAppBar returned a key of
                                // this same map under the same lock.
                                final ScrollViewState state = scrollViewInfoMap.get(scrollView);
                                if (state.offset != null && Math.abs(state.offset - verticalOffset) < getTouchSlop())
                                {
                                    return;
                                }

                                state.offset = verticalOffset;

                                updateViewState(scrollView, state);

                                for (final Map.Entry<View, ViewInfo> entry : viewInfoMap.entrySet())
                                {
                                    if (entry.getValue().getScrollView() == scrollView)
                                    {
                                        updateViewState(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                        }
                        catch (final Exception | OutOfMemoryError e)
                        {
                            DebugLog.error(LOG_TAG, "Failed to handle offset changed event.", e);
                        }
                    }
                });
            }
        };

        mOffsetListener = new AppBarOffsetListener(callback);
    }

    /**
     * Matches app bars by identity; callers hold stateLock while the map is iterated.
     */
    private View findScrollViewForAppBar(final View appBarLayout)
    {
        for (Map.Entry<View, ScrollViewState> entry : scrollViewInfoMap.entrySet())
        {
            if (entry.getValue().getAppBarView() == appBarLayout)
            {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Absolute screen bounds from getLocationOnScreen plus the current width and height; the
     * shared location buffer is locked so concurrent callers do not mix coordinates.
     */
    private Rect getViewScreenRect(final View view)
    {
        int left, top;
        synchronized (locationBuffer)
        {
            view.getLocationOnScreen(locationBuffer);
            left = locationBuffer[0];
            top = locationBuffer[1];
        }

        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        return new Rect(left, top, right, bottom);
    }

    /**
     * Prefers the current activity over the view's own context, which may not be an activity.
     */
    private Context getContextFor(final View view)
    {
        Context context = JalvibexContext.getInstance().getCurrentActivity();
        if (context == null)
        {
            context = view.getContext();
        }

        return context;
    }

    /**
     * Measures the view outside stateLock and records the rect into the given state. Empty rects
     * and null states are not recorded, and samples are throttled at 1000 ms for web views and 300
     * ms otherwise. A ViewInfo that is not full width is widened to the screen width, so a view at
     * (100,500,400,600) on a 1080 px wide screen is stored as (0,500,1080,600).
     */
    private void updateViewState(final View view, final ViewState state)
    {
        final long current = System.currentTimeMillis();

        int left, top;
        synchronized (locationBuffer)
        {
            view.getLocationOnScreen(locationBuffer);
            left = locationBuffer[0];
            top = locationBuffer[1];
        }

        final Rect rect = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        if (RectUtils.isEmptyRect(rect))
        {
            // Empty rects are not recorded.
            return;
        }

        synchronized (stateLock)
        {
            if (state != null)
            {
                SampleHistory.Throttler.throttleSamples(state, state instanceof WebViewInfo ? 1000 : 300);

                Context context = getContextFor(view);
                if (context == null)
                {
                    return;
                }

                final DeviceInfoProvider deviceInfoProvider = JalvibexContext.getInstance().getDeviceInfoProvider();
                final int statusBarHeight = deviceInfoProvider.getStatusBarHeight(context);

                if (state instanceof ViewInfo && ((ViewInfo)state).isFullWidth() == false)
                {
                    rect.left = 0;
                    // Right is as wide as full screen.
                    rect.right = deviceInfoProvider.getScreenWidth(context);
                }

                state.record(current, rect, statusBarHeight);
            }
            else
            {
                DebugLog.warn(LOG_TAG, "viewToInfoMap doesn't contain view");
            }
        }
    }

    /**
     * The larger of the two axis distances; from (13,30) to (10,40) it is max(3,10) = 10.
     */
    private int chebyshevDistance(final int scrollX,
                                  final int scrollY,
                                  final int pointX,
                                  final int pointY)
    {
        return Math.max(Math.abs(scrollX - pointX), Math.abs(scrollY - pointY));
    }

    /**
     * After a view's layout, resamples the root view state stored under its scroll parent, but
     * only while the session is enabled. Lookups happen under stateLock, and the measurement runs
     * after the lock is released.
     */
    private void updateViewStateOnLayout(final View view)
    {
        SessionState state = JalvibexContext.getInstance().getSessionState();
        if (state == null)
        {
            return;
        }

        if (!state.isEnabled())
        {
            return;
        }

        final View targetScroll;
        final ViewState targetState;

        synchronized (stateLock)
        {
            ViewInfo viewInfo = viewInfoMap.get(view);
            if (viewInfo == null)
            {
                // It is possible that view is unregistered at this time.
                return;
            }

            targetScroll = viewInfo.getScrollParent();
            if (targetScroll == null)
            {
                return;
            }

            targetState = scrollViewStateMap.get(targetScroll);
            if (targetState == null)
            {
                return;
            }
        }

        updateViewState(targetScroll, targetState);
    }

    /**
     * Registers an activity's decor view as a hidden entry, once per decor view, on API 21 and
     * above. Excluded activity classes and activities without a window or decor view are skipped.
     * Hidden entries are what collectWebRects turns into window-side regions.
     */
    public void registerActivity(final Activity activity)
    {
        if (Build.VERSION.SDK_INT < 21)
        {
            return;
        }

        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null)
        {
            return;
        }

        if (JalvibexContext.excludedActivities.contains(activity.getClass()))
        {
            return;
        }

        View decor = activity.getWindow().getDecorView();

        synchronized (stateLock)
        {
            if (!viewInfoMap.containsKey(decor))
            {
                registerViewInternal(decor, false, true, false);
            }
        }
    }
}
