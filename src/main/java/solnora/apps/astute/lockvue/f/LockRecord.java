package solnora.apps.astute.lockvue.f;

import io.realm.ab;
import io.realm.al;
import io.realm.internal.n;

/**
 * Realm model for a stored lock; public getters and setters route through the interface accessors
 * so a managed proxy can override them and read or write the database instead of these fields.
 */
public class LockRecord extends ab implements al {
    private int id;
    private String name;
    private String serial;
    private String appGuid;
    private String token;
    private int batteryLevel;
    private boolean active;
    private double longitude;
    private double latitude;
    private String guid;

    public LockRecord() {
        super();
        // Managed proxies need their Realm object context injected on construction
        if (this instanceof n) {
            ((n) this).g_();
        }
    }

    /**
     * Every public accessor delegates to an overridable accessor rather than the field, so the
     * same code works on unmanaged and managed instances.
     */
    public String getName() {
        return j();
    }

    public void setName(String name) {
        e(name);
    }

    public String getSerial() {
        return k();
    }

    public double getLatitude() {
        return l();
    }

    public void setLatitude(double latitude) {
        c(latitude);
    }

    public double getLongitude() {
        return m();
    }

    public void setLongitude(double longitude) {
        d(longitude);
    }

    /**
     * Takes the plain serial; saveLock stores its serial argument here unchanged.
     */
    public void setSerial(String serial) {
        f(serial);
    }

    public String getAppGuid() {
        return n();
    }

    /**
     * saveLock fills this with the current date-time text, not an app identifier, so readers must
     * not treat it as a GUID.
     */
    public void setAppGuid(String appGuid) {
        g(appGuid);
    }

    public int getBatteryLevel() {
        return o();
    }

    public void setBatteryLevel(int batteryLevel) {
        d(batteryLevel);
    }

    public int getId() {
        return i();
    }

    public void setId(int id) {
        c(id);
    }
    /**
     * No public getter pairs with this; the stored flag is read back only through p().
     */
    public void setActive(boolean b) {
        b(b);
    }
    public String getToken() {
        return q();
    }
    /**
     * saveLock stores its appGuid argument here, so token and appGuid hold swapped meanings
     * relative to their names.
     */
    public void setToken(String token) {
        h(token);
    }

    public String getGuid() {
        return s();
    }

    /**
     * saveLock gives every record its own id, so the server can tell a re-sent event apart.
     */
    public void setGuid(String guid) {
        i(guid);
    }

    @Override
    public void b(boolean active) {
        this.active = active;
    }

    @Override
    public void c(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Not marked as an override, unlike its neighbours; it still backs setId.
     */
    public void c(int id) {
        this.id = id;
    }

    @Override
    public void d(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void d(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public void e(String name) {
        this.name = name;
    }

    @Override
    public void f(String serial) {
        this.serial = serial;
    }

    @Override
    public void g(String appGuid) {
        this.appGuid = appGuid;
    }

    @Override
    public void h(String token) {
        this.token = token;
    }

    @Override
    public void i(String guid) {
        this.guid = guid;
    }

    @Override
    public int i() {
        return id;
    }

    @Override
    public String j() {
        return name;
    }

    @Override
    public String k() {
        return serial;
    }

    @Override
    public double l() {
        return latitude;
    }

    @Override
    public double m() {
        return longitude;
    }

    @Override
    public String n() {
        return appGuid;
    }

    @Override
    public int o() {
        return batteryLevel;
    }

    @Override
    public boolean p() {
        return active;
    }

    @Override
    public String q() {
        return token;
    }

    @Override
    public String s() {
        return guid;
    }
}
