package com.jalvibex.library.data;

/**
 * App-level timestamps (ms since the epoch, 0 while never set) that the trigger conditions read.
 */
public class JalvibexState {
    private NotOnlyDialogClosedListener notOnlyDialogClosedListener;
    private long lastCloseDialogTimestamp;
    private long closeNotOnlyDialogTimestamp;
    private long lastAppGoToForegroundTimestamp;
    private long lastAppWindowFocusedTimestamp;
    private boolean appWindowHasFocus;

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        notOnlyDialogClosedListener = listener;
    }

    /**
     * A window closed: onlyDialog when it was a dialog alone, else a close of more than a dialog,
     * which the listener is told of.
     */
    public void onWindowClosed(boolean onlyDialog) {
        long now = System.currentTimeMillis();
        lastCloseDialogTimestamp = now;
        if (!onlyDialog) {
            closeNotOnlyDialogTimestamp = now;
            NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
            if (listener != null) {
                listener.onNotOnlyDialogClosed();
            }
        }
    }

    public long getLastCloseDialogTimestamp() {
        return lastCloseDialogTimestamp;
    }

    public long getCloseNotOnlyDialogTimestamp() {
        return closeNotOnlyDialogTimestamp;
    }

    public void setLastAppGoToForegroundTimestamp(long timestamp) {
        lastAppGoToForegroundTimestamp = timestamp;
    }

    public long getLastAppGoToForegroundTimestamp() {
        return lastAppGoToForegroundTimestamp;
    }

    // Gaining focus stamps the time it was gained.
    public void setAppWindowHasFocus(boolean hasFocus) {
        if (hasFocus && !appWindowHasFocus) {
            lastAppWindowFocusedTimestamp = System.currentTimeMillis();
        }
        appWindowHasFocus = hasFocus;
    }

    public long getLastAppWindowFocusedTimestamp() {
        return lastAppWindowFocusedTimestamp;
    }
}
