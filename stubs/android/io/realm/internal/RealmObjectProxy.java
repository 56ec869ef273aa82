package io.realm.internal;

/**
 * Stand-in for Realm's RealmObjectProxy. In-memory objects are never proxies, so
 * nothing implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
