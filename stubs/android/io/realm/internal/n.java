package io.realm.internal;

/**
 * Stand-in for Realm's RealmObjectProxy (shrunk to n). In-memory objects are never proxies, so
 * nothing implements it.
 */
public interface n {
    /** realm$injectObjectContext */
    void g_();
}
