/*
 * Keeps ignored crash signatures as one string set in the SDK's private preferences.
 * ignoreSignatures merges new entries into the stored set, and isIgnored looks a crash's signature
 * up in it.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.data.CrashInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the crash signatures the server does not want reported again.
 */
public class CrashFilter {

    static final String PREFERENCES = "jalvibex";

    private static final String IGNORED_SIGNATURES = "ignored_signatures";

    private final SharedPreferences preferences;

    CrashFilter(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two merges on this instance cannot read the same old set and drop each
     * other's additions.
     */
    public synchronized void ignoreSignatures(List<String> signatures) {
        if (signatures == null) {
            return;
        }
        // The stored set is copied before adding, because a set returned by getStringSet must not
        // be changed in place. A missing key starts from an empty set, and duplicates merge away.
        Set<String> ignored = new HashSet<String>(preferences.getStringSet(IGNORED_SIGNATURES, new HashSet<String>()));
        ignored.addAll(signatures);
        preferences.edit().putStringSet(IGNORED_SIGNATURES, ignored).apply();
    }

    public boolean isIgnored(CrashInfo crashInfo) {
        // A null crash counts as not ignored, and before the first merge the set reads as empty,
        // so nothing is ignored.
        return crashInfo != null && preferences.getStringSet(IGNORED_SIGNATURES, new HashSet<String>()).contains(crashInfo.signature);
    }
}
