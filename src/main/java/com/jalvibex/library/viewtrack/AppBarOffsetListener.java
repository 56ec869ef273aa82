/*
 * Adapts an OffsetCallback to AppBarLayout's offset listener, creating the wrapper once in the
 * constructor so getListener always hands out the same object.
 */
package com.jalvibex.library.viewtrack;

import android.support.design.widget.AppBarLayout;

/**
 * One listener instance for every app bar, so that removing it before adding it works.
 */
public class AppBarOffsetListener {

    public interface OffsetCallback {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    /**
     * Kept as one instance because removal matches listeners by equality, which for this anonymous
     * class is identity, so a fresh wrapper per call could not be removed.
     */
    private final AppBarLayout.OnOffsetChangedListener listener;

    public AppBarOffsetListener(final OffsetCallback callback) {
        listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                callback.onOffsetChanged(appBarLayout, verticalOffset);
            }
        };
    }

    public AppBarLayout.OnOffsetChangedListener getListener() {
        return listener;
    }
}
