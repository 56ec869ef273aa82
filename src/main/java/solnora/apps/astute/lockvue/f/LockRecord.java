/*
 * Holds one saved lock event as a Realm model: an int id, name, serial, battery level, latitude
 * and longitude, an active flag and three strings (appGuid, token, guid). Each public getter and
 * setter goes through a realmGet$ or realmSet$ accessor instead of touching a field. On a plain
 * instance those accessors read and write the private fields below, while a managed Realm proxy
 * subclass overrides them to reach the database. LockStore.saveLock fills a plain instance and
 * then copies it into Realm.
 */
package solnora.apps.astute.lockvue.f;

import io.realm.LockRecordRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class LockRecord extends RealmObject implements LockRecordRealmProxyInterface {
    /**
     * Set by LockStore.saveLock to one more than the largest stored id, and the value deleteLock
     * matches on.
     */
    private int id;
    private String name;
    private String serial;
    /**
     * saveLock stores the current date-time from DateUtils here, while its appGuid argument goes
     * to token.
     */
    private String appGuid;
    /**
     * Holds the appGuid argument that was passed to saveLock.
     */
    private String token;
    private int batteryLevel;
    private boolean active;
    private double longitude;
    private double latitude;
    private String guid;

    public LockRecord() {
        super();
        // Managed proxies need their Realm object context injected on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reading through realmGet$name rather than the field lets a managed proxy supply the stored
     * value; the other getters and setters follow the same pattern.
     */
    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getSerial() {
        return realmGet$serial();
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public void setSerial(String serial) {
        realmSet$serial(serial);
    }

    public String getAppGuid() {
        return realmGet$appGuid();
    }

    public void setAppGuid(String appGuid) {
        realmSet$appGuid(appGuid);
    }

    public int getBatteryLevel() {
        return realmGet$batteryLevel();
    }

    public void setBatteryLevel(int batteryLevel) {
        realmSet$batteryLevel(batteryLevel);
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }
    /**
     * No public getter pairs with this; the stored flag is read back only through
     * realmGet$active().
     */
    public void setActive(boolean active) {
        realmSet$active(active);
    }
    public String getToken() {
        return realmGet$token();
    }
    public void setToken(String token) {
        realmSet$token(token);
    }

    public String getGuid() {
        return realmGet$guid();
    }

    /**
     * saveLock gives every record its own id, so the server can tell a re-sent event apart.
     */
    public void setGuid(String guid) {
        realmSet$guid(guid);
    }

    /**
     * These realmSet$ bodies only change the in-memory field, which is what an unmanaged record
     * built before copyToRealm relies on.
     */
    @Override
    public void realmSet$active(boolean active) {
        this.active = active;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$batteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$serial(String serial) {
        this.serial = serial;
    }

    @Override
    public void realmSet$appGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    @Override
    public void realmSet$token(String token) {
        this.token = token;
    }

    @Override
    public void realmSet$guid(String guid) {
        this.guid = guid;
    }

    /**
     * On an unmanaged record these return the plain fields; once the record is managed, the
     * proxy's overrides are used instead.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$serial() {
        return serial;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$appGuid() {
        return appGuid;
    }

    @Override
    public int realmGet$batteryLevel() {
        return batteryLevel;
    }

    @Override
    public boolean realmGet$active() {
        return active;
    }

    @Override
    public String realmGet$token() {
        return token;
    }

    @Override
    public String realmGet$guid() {
        return guid;
    }
}
