/*
 * Wraps the default Realm to list, save and delete LockRecord entries. One shared instance is
 * created lazily by getInstance(Activity), and deleteLock reaches it through the no-argument
 * getInstance(), which returns null until the Activity variant has run once. Both writes run in a
 * Realm transaction and report failure by printing the stack trace and returning false instead of
 * throwing.
 */
package solnora.apps.astute.lockvue.f;

import solnora.apps.astute.lockvue.util.DateUtils;

import android.app.Activity;
import android.app.Application;

import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmResults;

public class LockStore {

    /**
     * Opened once in the constructor; Realm must be initialised beforehand, and the instance may
     * only be used on the thread that opened it.
     */
    private final Realm realm;

    private static LockStore instance;

    public LockStore(Application application) {
        realm = Realm.getDefaultInstance();
    }

    /**
     * Creation is not synchronized, so calls are expected on one thread.
     */
    public static LockStore getInstance(Activity activity) {

        if (instance == null) {
            instance = new LockStore(activity.getApplication());
        }

        return instance;
    }

    public static LockStore getInstance() {
        return instance;
    }

    public Realm getRealm() {
        return realm;
    }

    public RealmResults<LockRecord> getLocks() {
        return realm.where(LockRecord.class).findAll();
    }

    public boolean saveLock(final String name, final int batteryLevel, final String serial, final double latitude,
                            final double longitude, final String appGuid, final boolean active) {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // An empty table gives a null max and id 1; with ids 3 and 7 stored,
                            // the new record gets 8.
                            Number currentMaxId = realm.where(LockRecord.class).max("id");
                            int nextId = 1;
                            if (currentMaxId != null) {
                                nextId = currentMaxId.intValue() + 1;
                            }
                            LockRecord lock = new LockRecord();
                            lock.setName(name);
                            lock.setBatteryLevel(batteryLevel);
                            lock.setSerial(serial);
                            lock.setLatitude(latitude);
                            lock.setLongitude(longitude);
                            // The appGuid field gets the current date-time and the token field
                            // gets the appGuid parameter.
                            lock.setAppGuid(DateUtils.getCurrentDateTime());
                            lock.setToken(appGuid);
                            lock.setId(nextId);
                            lock.setActive(active);
                            lock.setGuid(UUID.randomUUID().toString());
                            realm.copyToRealm(lock);
                        }
                    });
        } catch (Exception ex) {
            // executeTransaction cancels the transaction before rethrowing, so a failed save
            // leaves no partial record.
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean deleteLock(final int lockId) {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Number currentMaxId = realm.where(LockRecord.class).max("id");
                    int nextId = 1;
                    if (currentMaxId != null) {
                        nextId = currentMaxId.intValue();
                    }
                    // An unknown id deletes nothing, and the method still returns true.
                    LockRecord lock = LockStore.getInstance().getLocks().where().equalTo("id", lockId).findFirst();

                    if (lock != null) {
                        lock.deleteFromRealm();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
}
