package com.jalvibex.library.viewtrack;

import android.webkit.WebView;

/**
 * Hands a registered web view's bridge to its pages, as window.JalvibexBridge (from the next
 * page load on).
 */
public class WebViewRegistry {
    public static final String BRIDGE_NAME = "JalvibexBridge";

    public void register(WebView webView, WebViewInfo info) {
        webView.addJavascriptInterface(info.getBridge(), BRIDGE_NAME);
    }
}
