package com.jalvibex.library.data;

/**
 * Told when a window closed that was not only a dialog.
 */
public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}
