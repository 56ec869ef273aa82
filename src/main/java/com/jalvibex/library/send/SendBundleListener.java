package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

/** Told of each step a generation reaches, which it saves, and of each failure. */
public interface SendBundleListener {

    void onStateChanged(GenerationInfo generationInfo);

    /** sendBundleInfo is null outside FormBundle. */
    void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable error);
}
