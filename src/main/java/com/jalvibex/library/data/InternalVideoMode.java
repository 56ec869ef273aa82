package com.jalvibex.library.data;

/**
 * How frames are captured: V1 draws the app's own window, V2 captures the screen, keyboard
 * included.
 */
public enum InternalVideoMode {
    V1(false),
    V2(true);

    private final boolean withKeyboard;

    InternalVideoMode(boolean withKeyboard) {
        this.withKeyboard = withKeyboard;
    }

    public boolean capturesVideoWithKeyboard() {
        return withKeyboard;
    }
}
