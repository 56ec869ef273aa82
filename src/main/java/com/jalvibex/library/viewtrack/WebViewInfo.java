package com.jalvibex.library.viewtrack;

import android.graphics.Rect;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A registered web view. Until its page reports the rects of its sensitive elements through the
 * bridge, the whole web view is blocked; afterwards only those rects.
 */
public class WebViewInfo extends ViewInfo {
    private static final String LOG_TAG = "WebViewInfo";

    private final WeakReference<View> webView;
    private final Bridge bridge = new Bridge();
    // Guarded by this: the bridge is called on the page's thread.
    private boolean invalidated;
    private List<Rect> pageRects;
    private long updateTime;
    private boolean pageFocused;
    private long focusOutTime;

    public WebViewInfo(View scrollView, View rootView, View webView) {
        super(scrollView, rootView, false);
        this.webView = new WeakReference<>(webView);
    }

    public synchronized void setInvalidated(boolean invalidated) {
        this.invalidated = invalidated;
    }

    // A sensitive page input had focus at or after time.
    public synchronized boolean isActive(long time) {
        return pageFocused || focusOutTime >= time;
    }

    // The page reported changed rects at or after time.
    public synchronized boolean isPending(long time) {
        return updateTime >= time;
    }

    @Override
    public synchronized boolean isBlockedFor(View view) {
        return invalidated || webView.get() != view;
    }

    @Override
    public synchronized List<RectSample> getSamples() {
        View view = webView.get();
        if (invalidated || pageRects == null || view == null) {
            return getHistory();
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        List<RectSample> samples = new ArrayList<>();
        for (Rect pageRect : pageRects) {
            Rect rect = new Rect(pageRect);
            // In the captured frame's coordinates, as ViewState.record places the view.
            rect.offset(location[0], location[1] - JalvibexContext.getInstance().getDeviceInfoProvider().getStatusBarHeight(view.getContext()));
            samples.add(new RectSample(updateTime, rect, 0));
        }
        return samples;
    }

    public Bridge getBridge() {
        return bridge;
    }

    /**
     * Called by the page's script (as window.JalvibexBridge) with JSON payloads:
     * onViewsUpdated({"rects":[{"left":0,"top":0,"right":100,"bottom":20}]}) in CSS px of the
     * page's viewport, and onFocusChanged({"focused":true}) when a sensitive input gains or loses
     * focus.
     */
    public class Bridge {

        @JavascriptInterface
        public void onViewsUpdated(String payload) {
            View view = webView.get();
            if (view == null) {
                return;
            }
            try {
                float density = view.getResources().getDisplayMetrics().density;
                JSONArray array = new JSONObject(payload).getJSONArray("rects");
                List<Rect> rects = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject r = array.getJSONObject(i);
                    rects.add(new Rect((int) Math.floor(r.getDouble("left") * density), (int) Math.floor(r.getDouble("top") * density),
                            (int) Math.ceil(r.getDouble("right") * density), (int) Math.ceil(r.getDouble("bottom") * density)));
                }
                synchronized (WebViewInfo.this) {
                    pageRects = rects;
                    updateTime = System.currentTimeMillis();
                    invalidated = false;
                }
            } catch (JSONException e) {
                DebugLog.error(LOG_TAG, "Malformed views payload.", e);
            }
        }

        @JavascriptInterface
        public void onFocusChanged(String payload) {
            try {
                boolean focused = new JSONObject(payload).getBoolean("focused");
                synchronized (WebViewInfo.this) {
                    if (pageFocused && !focused) {
                        focusOutTime = System.currentTimeMillis();
                    }
                    pageFocused = focused;
                }
            } catch (JSONException e) {
                DebugLog.error(LOG_TAG, "Malformed focus payload.", e);
            }
        }
    }
}
