package com.jalvibex.library;

import android.content.Context;

import com.jalvibex.library.events.filter.EventsFilter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.DeviceInfoProvider;

/**
 * The services the report sending uses, set up once by {@link #init}.
 */
public class SdkContext {

    private static volatile SdkContext instance;

    private final Context context;
    private final SessionConfig sessionConfig;
    private final ResourceStore resourceStore;
    private final DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider();
    private final SessionManager sessionManager = new SessionManager();
    private final CrashFilter crashFilter;
    private final EventsFilter eventsFilter = new EventsFilter();

    private SdkContext(Context context, SessionConfig sessionConfig) {
        this.context = context.getApplicationContext();
        this.sessionConfig = sessionConfig;
        resourceStore = new ResourceStore(this.context);
        crashFilter = new CrashFilter(this.context);
    }

    public static SdkContext init(Context context, SessionConfig sessionConfig) {
        instance = new SdkContext(context, sessionConfig);
        return instance;
    }

    public static SdkContext getInstance() {
        return instance;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    public Context getContext() {
        return context;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CrashFilter getCrashFilter() {
        return crashFilter;
    }

    public EventsFilter getEventsFilter() {
        return eventsFilter;
    }

    /**
     * The server asked to stop the SDK: the flag is kept in the SDK's preferences, so it holds
     * after a restart too.
     */
    public void kill() {
        context.getSharedPreferences(CrashFilter.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("killed", true).apply();
    }

    /** Whether the server asked to stop the SDK, in this run or an earlier one. */
    public static boolean isKilled(Context context) {
        return context.getSharedPreferences(CrashFilter.PREFERENCES, Context.MODE_PRIVATE).getBoolean("killed", false);
    }
}
