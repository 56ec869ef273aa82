/*
 * One eager instance owns the recorder, web view registry, device info provider and app state, and
 * swaps in a fresh SessionState and SessionInfo on each setContext. Lifecycle callbacks on the
 * Application count created and started activities and track the resumed one. They also attach a
 * focus listener to its window, so a dialog closing, or a finishing activity being destroyed, is
 * reported to appState. Getters return the current session objects, so a reference kept across a
 * setContext call stops seeing updates.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ViewTreeObserver;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.viewtrack.WebViewRegistry;

import java.util.Collection;
import java.util.HashSet;

/**
 * The library's process-wide state. setContext is its start: it hands in the app's context,
 * begins a session and follows the app's activities from then on.
 */
public class JalvibexContext {
    private static final JalvibexContext instance = new JalvibexContext();
    /**
     * This is 200 MiB: free space below it, but at or above the critical mark, reads as Low.
     */
    private static final long LOW_DISK_BYTES = 200L * 1024 * 1024;
    /**
     * This is 50 MiB: free space below it reads as Critical.
     */
    private static final long CRITICAL_DISK_BYTES = 50L * 1024 * 1024;

    // Activity classes whose windows are not tracked.
    public static final Collection<Class<?>> excludedActivities = new HashSet<>();

    /**
     * Passed to trackers such as ViewTracker; the focus and lifecycle callbacks report window
     * closes into it.
     */
    public final JalvibexState appState = new JalvibexState();

    private final DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider();
    private final VideoRecorder videoRecorder = new VideoRecorder();
    private final WebViewRegistry webViewRegistry = new WebViewRegistry();
    /**
     * Volatile because setContext replaces both objects while callbacks and other threads read
     * them.
     */
    private volatile SessionInfo sessionInfo = new SessionInfo();
    private volatile SessionState sessionState = new SessionState(false);
    private volatile Context context;
    private volatile boolean restricted;
    // The resumed activity's window lost the focus to a window over it, a dialog.
    private volatile boolean dialogShown;

    // A dialog closing gives the focus back to the resumed activity's window.
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // A close is reported only when focus comes back after being lost. For example, false
            // then true calls onWindowClosed(true) once, while a first true alone reports nothing.
            if (hasFocus && dialogShown) {
                appState.onWindowClosed(true);
            }
            // Any focus loss of the resumed window is treated as a dialog over it.
            dialogShown = !hasFocus;
        }
    };

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Counts into the current SessionState, so each setContext restarts the count from
            // zero.
            sessionState.activityCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The post-increment tests the old value, so only the step from 0 to 1 started
            // activities records a foreground time; a second activity starting while one is
            // already started does not.
            if (sessionInfo.startedActivities++ == 0) {
                appState.setLastAppGoToForegroundTimestamp(System.currentTimeMillis());
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            sessionState.currentActivity = activity;
            // Added on resume and removed on pause, so only the resumed window reports focus; the
            // same listener object serves every activity.
            activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
            // Reset so that the next resumed window gaining focus is not taken for a dialog
            // closing.
            dialogShown = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Paired with the increment on start; a count of 0 means no activity is started and
            // the session reads as inactive.
            sessionInfo.startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is still the current one, so destroying an
            // older activity after another has resumed keeps the current reference.
            if (sessionState.currentActivity == activity) {
                sessionState.currentActivity = null;
            }
            // A finishing activity counts as a non-dialog window closing; a destroy for a
            // configuration change does not, since isFinishing is false then.
            if (activity.isFinishing()) {
                appState.onWindowClosed(false);
            }
        }
    };

    /**
     * The instance exists from class load, with a null context until setContext runs.
     */
    public static JalvibexContext getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // Keeps the application context, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
        // A killed SDK records nothing: no session, no writes to disk.
        restricted = SdkContext.isKilled(this.context);
        // A killed SDK gets a disabled SessionState. Both session objects are replaced, so counts
        // and the current activity start over on every call.
        sessionState = new SessionState(!restricted);
        sessionInfo = new SessionInfo();
        // Unregistering first keeps repeated setContext calls from registering the callbacks
        // twice; nothing is registered unless the application context is an Application.
        if (this.context instanceof Application) {
            ((Application) this.context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            ((Application) this.context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public Context getContext() {
        return context;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    public VideoRecorder getVideoRecorder() {
        return videoRecorder;
    }

    public WebViewRegistry getWebViewRegistry() {
        return webViewRegistry;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public Activity getCurrentActivity() {
        return sessionState.getCurrentActivity();
    }

    // Restricted, the library writes nothing to disk.
    public boolean isRestricted() {
        return restricted;
    }

    // Measured now from the free space of the app's files folder; null before the start.
    public DiskMemoryLevel getDiskMemoryLevel() {
        if (context == null) {
            return null;
        }
        // Queried on every call, not cached, from the space the app's files folder can use.
        long free = new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
        // For example, 120 MiB free is under 200 MiB but not under 50 MiB, so the level is Low; 30
        // MiB gives Critical, and 300 MiB gives Normal.
        return free < CRITICAL_DISK_BYTES ? DiskMemoryLevel.Critical : free < LOW_DISK_BYTES ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }
}
