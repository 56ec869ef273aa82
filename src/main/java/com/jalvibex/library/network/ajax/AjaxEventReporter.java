package com.jalvibex.library.network.ajax;

import com.jalvibex.library.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the XHR/fetch calls a web page reports through the bridge as network events, e.g.
 * {"method":"GET","url":"https://host/a","status":200,"start":1700000000000,"end":1700000000120}.
 * The events are kept in memory until a report's bundle takes them for its network events stream.
 */
public class AjaxEventReporter {
    private static final String LOG_TAG = "AjaxEventReporter";
    private static final List<JSONObject> networkEvents = new ArrayList<>();

    public void onAjaxNetworkEvent(String payload) {
        try {
            JSONObject event = new JSONObject(payload);
            // An event needs at least the address it went to.
            event.getString("url");
            synchronized (networkEvents) {
                networkEvents.add(event);
            }
        } catch (JSONException e) {
            DebugLog.error(LOG_TAG, "Dropped a malformed ajax event.", e);
        }
    }

    public static List<JSONObject> takeNetworkEvents() {
        synchronized (networkEvents) {
            List<JSONObject> events = new ArrayList<>(networkEvents);
            networkEvents.clear();
            return events;
        }
    }
}
