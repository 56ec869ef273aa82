/*
 * Checks that each trigger condition answers from the state held by a ViewTracker and by the
 * shared JalvibexContext app state, while a Robolectric activity is driven through lifecycle and
 * window-focus changes. setUp points the singleton context at the test application and lays out
 * the example screen. It then builds a tracker over that same appState and registers the example
 * card. satisfied hands the tracker and the context's session state to a condition, so tests vary
 * only the two flags. Conditions read state that earlier controller and appState calls left
 * behind, so each assertion relies on the calls before it.
 */
package com.jalvibex.library.triggers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import solnora.apps.astute.lockvue.R;

@RunWith(RobolectricTestRunner.class)
public class TriggerConditionsTest {
    /**
     * The appState of this singleton is what both the tracker and the conditions read, so changes
     * made through it reach both.
     */
    private final JalvibexContext context = JalvibexContext.getInstance();
    private ActivityController<Activity> controller;
    private Activity activity;
    private ViewTracker tracker;

    @Before
    public void setUp() {
        context.setContext(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        activity.setContentView(R.layout.jalvibex_example);
        // Idling runs the queued layout passes, so the card has a size and a screen position
        // before it is registered.
        shadowOf(Looper.getMainLooper()).idle();
        tracker = new ViewTracker(context.appState);
        tracker.registerView(activity.findViewById(R.id.example_card), true);
    }

    /**
     * afterVideoSession and fromUserInput go to isSatisfied unchanged; only the tracker and the
     * session state are fixed here.
     */
    private boolean satisfied(TriggerCondition condition, boolean afterVideoSession, boolean fromUserInput) {
        return condition.isSatisfied(tracker, context.getSessionState(), afterVideoSession, fromUserInput);
    }

    @Test
    public void answerFromTrackedViewsAndAppTimestamps() {
        // The full pause-to-resume round trip sets fresh foreground and activity timestamps, which
        // the next two conditions read.
        controller.pause().stop().restart().start().resume().visible();
        assertTrue(satisfied(new RecentForegroundCondition(), false, false));
        assertTrue(satisfied(new RecentActivityCondition(), false, false));

        // Views are seen visible once refreshed, here by a close of more than a dialog.
        assertFalse(satisfied(new RecentTouchCondition(), false, false));
        context.appState.onWindowClosed(false);
        // onWindowClosed(false) records a non-dialog close, and both this condition and the touch
        // condition after it now hold.
        assertTrue(satisfied(new NonDialogCloseCondition(), false, false));
        assertTrue(satisfied(new RecentTouchCondition(), false, false));

        // A dialog close counts while a tracked view has focus.
        context.appState.onWindowClosed(true);
        // A dialog close is recorded here, but no tracked view has focus yet, so the condition is
        // still false.
        assertFalse(satisfied(new DialogCloseCondition(), false, false));
        activity.findViewById(R.id.example_card).requestFocus();
        assertTrue(satisfied(new DialogCloseCondition(), false, false));

        // The same instance is asked three times. It holds only after a call passes fromUserInput
        // true, and it then keeps holding on a later call without input, so it carries state
        // between calls.
        TouchSequenceCondition touches = new TouchSequenceCondition();
        assertFalse(satisfied(touches, false, false));
        assertTrue(satisfied(touches, false, true));
        assertTrue(satisfied(touches, false, false));
    }

    @Test
    public void aDialogClosingOverTheActivityCounts() throws Exception {
        activity.findViewById(R.id.example_card).requestFocus();
        controller.windowFocusChanged(true);
        // The 2 ms sleep puts shown strictly after any timestamp from the first focus gain, so the
        // two checks below can tell the events apart.
        Thread.sleep(2);
        long shown = System.currentTimeMillis();
        // The dialog takes the window focus and gives it back as it closes.
        controller.windowFocusChanged(false);
        // Losing focus alone records no dialog close, so the close timestamp is still older than
        // shown.
        assertTrue(context.appState.getLastCloseDialogTimestamp() < shown);
        controller.windowFocusChanged(true);
        assertTrue(context.appState.getLastCloseDialogTimestamp() >= shown);
        assertTrue(satisfied(new DialogCloseCondition(), false, false));
    }

    @Test
    public void activityThresholdNeedsASecondActivityWithATrackedView() {
        ActivityThresholdCondition condition = new ActivityThresholdCondition();
        // The condition reports itself as deferred and does not hold for the single activity from
        // setUp.
        assertTrue(condition.isDeferred());
        assertFalse(satisfied(condition, false, false));

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        SessionState state = context.getSessionState();
        // Creating a second activity changes nothing while none of its views is tracked.
        assertFalse(condition.isSatisfied(tracker, state, false, false));
        second.setContentView(R.layout.jalvibex_example);
        tracker.registerView(second.findViewById(R.id.example_name), true);
        // Registering a view from the second activity's own layout is what makes the condition
        // hold.
        assertTrue(condition.isSatisfied(tracker, state, false, false));
    }

    @Test
    public void windowFocusCountsWhileUnfocusedOrJustFocused() {
        WindowFocusCondition condition = new WindowFocusCondition();
        // With afterVideoSession true and no focus event reported since setup, the condition
        // holds; once focus gain is reported, it does not.
        assertTrue(satisfied(condition, true, false));
        controller.windowFocusChanged(true);
        assertFalse(satisfied(condition, true, false));
    }

    @Test
    public void recentInputFollowsTheWebPage() {
        WebView web = activity.findViewById(R.id.example_web);
        tracker.registerWebView(web);
        assertFalse(satisfied(new RecentInputCondition(), false, false));
        // The payload is the JSON a page's bridge would send; before it, the registered web view
        // alone does not satisfy the condition.
        tracker.notifyFocusChanged("{\"focused\":true}");
        assertTrue(satisfied(new RecentInputCondition(), false, false));
    }
}
