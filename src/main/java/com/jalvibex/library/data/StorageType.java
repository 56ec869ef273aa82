package com.jalvibex.library.data;

/** Where a generation's files live: the app's files directory or its cache directory. */
public enum StorageType { Internal, Cache }
