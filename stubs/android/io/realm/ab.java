package io.realm;

/**
 * Stand-in for Realm's RealmObject (shrunk to ab): a model object, held by the Realm it was
 * copied to.
 */
public class ab {
    t realm;

    /** deleteFromRealm */
    public void r() {
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realm.remove(this);
        realm = null;
    }
}
