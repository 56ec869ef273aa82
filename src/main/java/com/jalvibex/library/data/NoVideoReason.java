package com.jalvibex.library.data;

/** Why a report carries no video. */
public enum NoVideoReason { NoFragments, MergeFailed }
