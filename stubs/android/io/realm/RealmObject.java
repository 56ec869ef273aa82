package io.realm;

/**
 * Stand-in for Realm's RealmObject: a model object, held by the Realm it was
 * copied to.
 */
public class RealmObject {
    Realm realm;

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realm.remove(this);
        realm = null;
    }
}
