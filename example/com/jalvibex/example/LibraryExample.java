package com.jalvibex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SdkContext;
import com.jalvibex.library.SessionConfig;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfo;
import com.jalvibex.library.send.SendManager;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.bundle.PrepareAndSendBundleTask;
import com.jalvibex.library.triggers.ActivityThresholdCondition;
import com.jalvibex.library.triggers.DialogCloseCondition;
import com.jalvibex.library.triggers.NonDialogCloseCondition;
import com.jalvibex.library.triggers.RecentActivityCondition;
import com.jalvibex.library.triggers.RecentForegroundCondition;
import com.jalvibex.library.triggers.RecentInputCondition;
import com.jalvibex.library.triggers.RecentTouchCondition;
import com.jalvibex.library.triggers.TouchSequenceCondition;
import com.jalvibex.library.triggers.TriggerCondition;
import com.jalvibex.library.triggers.WindowFocusCondition;
import com.jalvibex.library.viewtrack.CollectionResult;
import com.jalvibex.library.viewtrack.RectSample;
import com.jalvibex.library.viewtrack.ViewTracker;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.host.LockServer;
import solnora.apps.astute.lockvue.host.ReportRoutes;

/**
 * What an app writes to use the library: hand it the app's context once, track a screen's views,
 * then ask which rects a captured frame must mask and what the trigger conditions say, and send a
 * report bundle. Runs
 * under Robolectric with `mvn -B test`, on a screen of the example layout.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        start(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.jalvibex_example);
        shadowOf(Looper.getMainLooper()).idle();

        ViewTracker tracker = trackViews(activity);
        printMasks(tracker);
        printConditions(tracker);
        sendBundle(activity);
    }

    // Once, e.g. in Application.onCreate; the recorder's mode is set when recording is set up.
    static void start(Context context) {
        JalvibexContext.getInstance().setContext(context);
        JalvibexContext.getInstance().getVideoRecorder().setConfig(InternalVideoMode.V2);
    }

    // The views marked app:jalvibex_secure="true" in the layout, its web view and a fixed rect.
    static ViewTracker trackViews(Activity activity) {
        ViewTracker tracker = new ViewTracker(JalvibexContext.getInstance().appState);
        tracker.registerActivity(activity);
        tracker.registerSecureLayout(R.layout.jalvibex_example, activity);
        tracker.registerWebView(activity.findViewById(R.id.example_web));
        tracker.addBlockedRect(new Rect(0, 0, 100, 20));
        return tracker;
    }

    // The rects to mask in a frame captured now, for a period of the last half second.
    static void printMasks(ViewTracker tracker) {
        long now = System.currentTimeMillis();
        CollectionResult result = tracker.getKeyboardRects(now - 500, now, 0, true);
        System.out.println("Mask: " + result.getStatus());
        if (result.getRects() != null) {
            for (RectSample sample : result.getRects()) {
                System.out.println("  " + sample.rect.toShortString());
            }
        }
    }

    static void printConditions(ViewTracker tracker) {
        TriggerCondition[] conditions = {new ActivityThresholdCondition(), new DialogCloseCondition(),
                new NonDialogCloseCondition(), new RecentActivityCondition(), new RecentForegroundCondition(),
                new RecentInputCondition(), new RecentTouchCondition(), new TouchSequenceCondition(),
                new WindowFocusCondition()};
        for (TriggerCondition condition : conditions) {
            boolean satisfied = condition.isSatisfied(tracker, JalvibexContext.getInstance().getSessionState(), false, false);
            System.out.println(condition.getClass().getSimpleName() + ": " + satisfied);
        }
    }

    // Sends one bug report to the SDK's server: here the stand-in the lock server mounts.
    static void sendBundle(Context context) throws Exception {
        LockServer server = LockServer.start(0);
        System.setProperty(SendManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + ReportRoutes.PATH);
        SdkContext sdk = SdkContext.init(context, new SessionConfig("session1", 60, new Stream.VideoAttrs(16, 16, 5)));
        SendManager.getInstance().createSession("app-token").get();
        SendBundleInfo report = new SendBundleInfo();
        report.Type = Report.Type.Bug;
        report.Severity = Report.Severity.Medium;
        report.Title = "Example";
        report.VideoInfo = new VideoInfo("example-bundle");
        sdk.getResourceStore().saveSendBundleInfo(1, StorageType.Internal, report);
        GenerationInfo generation = new GenerationInfo(1, StorageType.Internal, GenerationInfo.State.FormBundle);
        AsyncTaskResult<Boolean> result = new PrepareAndSendBundleTask("app-token", Collections.singletonList(generation)).execute().get();
        System.out.println("Bundle sent: " + result.getResult() + ", bundles on the server: " + ReportRoutes.bundles.size());
        server.stop();
    }
}
