/*
 * Checks which frame regions ViewTracker reports for masking, and when it reports the whole screen
 * instead of separate regions. setUp sets up the shared context and the recorder mode, builds an
 * activity with an action bar, lays out the example screen, and creates a fresh tracker over the
 * context's appState. Each test registers views, a secure layout, blocked rects or a web view. It
 * then calls masks, which asks getKeyboardRects for a window that ends now. The result's status or
 * rect list is compared with screenRect, which is the view's screen position shifted up by the
 * status-bar height. Several tests sleep so that samples fall on either side of the 300 ms merge
 * window the comments describe.
 */
package com.jalvibex.library.viewtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.network.ajax.AjaxEventReporter;
import com.jalvibex.library.util.ReflectionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import solnora.apps.astute.lockvue.R;

@RunWith(RobolectricTestRunner.class)
public class ViewTrackerTest {
    private ActivityController<Activity> screen;
    private Activity activity;
    private ViewTracker tracker;

    @Before
    public void setUp() {
        JalvibexContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        JalvibexContext.getInstance().getVideoRecorder().setConfig(InternalVideoMode.V2);
        // A screen with the framework's action bar, below the status bar as on a phone.
        screen = Robolectric.buildActivity(Activity.class);
        // The theme is set on the activity before setup creates its window, because a theme set
        // after the decor is built would not give the action bar.
        screen.get().setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
        activity = screen.setup().get();
        activity.setContentView(R.layout.jalvibex_example);
        shadowOf(Looper.getMainLooper()).idle();
        // The tracker is built after layout, so the first samples see measured views.
        tracker = new ViewTracker(JalvibexContext.getInstance().appState);
    }

    /**
     * Asks for the samples from since ms ago up to now, with 0 and true passed as they stand. For
     * example, masks(500) at now = 10,000 asks for 9,500 to 10,000.
     */
    private CollectionResult masks(long since) {
        long now = System.currentTimeMillis();
        return tracker.getKeyboardRects(now - since, now, 0, true);
    }

    /**
     * Keeps only each sample's rect, in the order the result lists them, so the List.of equality
     * checks below also check order.
     */
    private static List<Rect> rects(CollectionResult result) {
        List<Rect> rects = new ArrayList<>();
        for (RectSample sample : result.getRects()) {
            rects.add(sample.rect);
        }
        return rects;
    }

    // The view's screen rect in the captured frame, which begins below the status bar.
    private Rect screenRect(int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view at y = 120 on screen with a 24 px status bar comes out at top 96 in the frame; x
        // is left unchanged.
        at[1] -= JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(activity);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void masksSecureLayoutViewsAndBlockedRects() {
        tracker.registerActivity(activity);
        // With a real layout id, registerSecureLayout returns true and registers that layout's
        // secure views for this activity. The layout id 0 is refused in rejectsBadInput.
        assertTrue(tracker.registerSecureLayout(R.layout.jalvibex_example, activity));
        // A blocked rect is given in frame coordinates and is reported back exactly as given.
        tracker.addBlockedRect(new Rect(0, 400, 50, 450));

        CollectionResult result = masks(500);
        assertEquals(CollectStatus.Rects, result.getStatus());
        List<Rect> rects = rects(result);
        assertTrue(rects.contains(screenRect(R.id.example_card)));
        assertTrue(rects.contains(new Rect(0, 400, 50, 450)));
        // example_name is not one of the layout's secure views, so it is not masked.
        assertFalse(rects.contains(screenRect(R.id.example_name)));

        // The second secure view was registered too: focused, the password blanks the frame.
        activity.findViewById(R.id.example_password).requestFocus();
        // Once the secure password field has focus, the status becomes WholeScreen rather than a
        // list of rects.
        assertEquals(CollectStatus.WholeScreen, masks(500).getStatus());
    }

    @Test
    public void blockedRectCoveringTheDisplayBlanksTheFrame() {
        tracker.registerView(activity.findViewById(R.id.example_name), true);
        // A 5000 px square covers the whole display, which gives WholeScreen. Clearing it brings
        // back Rects, even though the name view is still registered.
        tracker.addBlockedRect(new Rect(0, 0, 5000, 5000));
        assertEquals(CollectStatus.WholeScreen, masks(500).getStatus());
        tracker.clearBlockedRects();
        assertEquals(CollectStatus.Rects, masks(500).getStatus());
    }

    @Test
    public void masksTheKeyboardWhileShownAndForPeriodsReachingItsHide() {
        View card = activity.findViewById(R.id.example_card);
        tracker.registerView(card, true);
        card.requestFocus();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // With the display shortened to 300 px, the visible frame ends at 300, and the tracker
        // takes the rest of the 470 px window as keyboard.
        display.setHeight(300);
        activity.findViewById(R.id.example_password).requestFocus();

        // Visible frame ends at 300 of 470 px in a full-screen window: the keyboard below is masked.
        Rect keyboard = new Rect(0, 300, 320, 470);
        assertTrue(rects(masks(500)).contains(keyboard));

        // Keyboard frames within 300 ms are merged: the one of a 350 px frame joins the first.
        display.setHeight(350);
        // The samples taken at heights 350 and 380 fall within 300 ms of the first keyboard
        // sample, so they merge into the rect from 300 to 470. A rect starting at 350 never
        // appears on its own.
        masks(500);
        display.setHeight(380);
        assertTrue(rects(masks(500)).contains(keyboard));
        assertFalse(rects(masks(500)).contains(new Rect(0, 350, 320, 470)));

        // A height of 470 fills the window, so the keyboard is hidden. The period asked for next
        // still reaches back to when it was shown, so its rect remains.
        display.setHeight(470);
        masks(500);
        assertTrue(rects(masks(500)).contains(keyboard));

        // With no current activity, as when it has been destroyed, the keyboard is still masked.
        screen.pause().stop().destroy();
        assertTrue(rects(masks(500)).contains(keyboard));
    }

    @Test
    public void looksBackToTheRequestedTimeUnlessTheLastCaptureIsRecent() throws Exception {
        View name = activity.findViewById(R.id.example_name);
        tracker.registerView(name, true);
        // Layout must settle before before is read; otherwise the rect would be taken from an
        // unmeasured view.
        shadowOf(Looper.getMainLooper()).idle();
        Rect before = screenRect(R.id.example_name);
        // Samples less than 300 ms apart are merged: the move comes later.
        Thread.sleep(400);
        // Narrowing the name view to 200 px changes its rect once the relayout is idled. The
        // following 1100 ms sleep makes that change older than the next call's start only in part.
        name.getLayoutParams().width = 200;
        name.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);

        // The first call looks back 2000 ms, which is past the 400 ms and 1100 ms sleeps, so it
        // includes the rect from before the resize. An immediate second call with the same window
        // no longer includes it, so how far back a call looks depends on the previous call.
        assertTrue(rects(masks(2000)).contains(before));
        assertFalse(rects(masks(2000)).contains(before));
    }

    @Test
    public void resamplesViewsWhenTheirAppBarMoves() throws Exception {
        // The app bar's child scrolls, and the scroll view sits below the bar through
        // ScrollingViewBehavior, so collapsing the bar moves the tracked EditText.
        CoordinatorLayout root = new CoordinatorLayout(activity);
        AppBarLayout appBar = new AppBarLayout(activity);
        AppBarLayout.LayoutParams scrolls = new AppBarLayout.LayoutParams(320, 50);
        scrolls.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        appBar.addView(new View(activity), scrolls);
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.addView(new EditText(activity));
        CoordinatorLayout.LayoutParams below = new CoordinatorLayout.LayoutParams(320, 200);
        below.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        root.addView(appBar, new CoordinatorLayout.LayoutParams(320, 50));
        root.addView(scroll, below);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        tracker.registerView(scroll.getChildAt(0), true);

        // The 2 ms sleep makes moved later than any state recorded during registration.
        Thread.sleep(2);
        long moved = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling alone records no state after moved. Only collapsing the bar, applied without
        // animation, makes hasTimedViewState true.
        assertFalse(tracker.hasTimedViewState(moved));
        appBar.setExpanded(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.hasTimedViewState(moved));
    }

    @Test
    public void relaysWebBridgePayloads() throws Exception {
        WebView web = activity.findViewById(R.id.example_web);
        // Robolectric's WebView hands its frame to a provider that drops it: give it a size.
        for (String edge : new String[] {"mRight", "mBottom"}) {
            Field field = ReflectionUtils.findField(View.class, edge);
            field.setAccessible(true);
            // The width is mRight minus mLeft and the height is mBottom minus mTop, so this gives
            // a 320 by 100 view when its left and top are 0.
            field.setInt(web, edge.equals("mRight") ? 320 : 100);
        }
        tracker.registerWebView(web);
        Rect webRect = screenRect(R.id.example_web);
        // A registered web view with no page report is masked whole, as a single rect.
        assertEquals(List.of(webRect), rects(masks(500)));

        // The page's bridge is the one the tracker relays to.
        assertTrue(shadowOf(web).getJavascriptInterface(WebViewRegistry.BRIDGE_NAME) instanceof WebViewInfo.Bridge);
        // Rects from the page are relative to the web view. Here top 5 and bottom 25 are shifted
        // by webRect.top, while left and right keep their page values.
        tracker.notifyViewsUpdated("{\"rects\":[{\"left\":10,\"top\":5,\"right\":60,\"bottom\":25}]}");
        assertEquals(List.of(new Rect(10, webRect.top + 5, 60, webRect.top + 25)), rects(masks(500)));

        assertFalse(tracker.hasMediaViewActive(System.currentTimeMillis()));
        tracker.notifyFocusChanged("{\"focused\":true}");
        // The focus payload also marks a media view as active at the current time.
        assertTrue(tracker.hasMediaViewActive(System.currentTimeMillis()));

        tracker.reportAjaxEvent("{\"method\":\"GET\",\"url\":\"https://example.test/a\",\"status\":200}");
        // A payload that is not JSON is dropped without throwing, so only the valid event's URL is
        // returned.
        tracker.reportAjaxEvent("not json");
        List<String> urls = new ArrayList<>();
        for (org.json.JSONObject event : AjaxEventReporter.takeNetworkEvents()) {
            urls.add(event.optString("url"));
        }
        assertEquals(List.of("https://example.test/a"), urls);
    }

    @Test
    public void rejectsBadInput() {
        // Layout id 0 is refused. A rect whose top of 50 lies below its bottom of 40 is not
        // stored. Unregistering a view that was never registered leaves the status at Rects.
        assertFalse(tracker.registerSecureLayout(0, activity));
        tracker.addBlockedRect(new Rect(10, 50, 20, 40));
        assertTrue(tracker.getBlockedRects().isEmpty());
        tracker.unregisterViewInternal(activity.findViewById(R.id.example_name), true);
        assertEquals(CollectStatus.Rects, masks(500).getStatus());
    }
}
