package io.realm;

/**
 * Stand-in for the accessor interface Realm generates for LockRecord: the field setters and
 * getters that LockRecord implements.
 */
public interface LockRecordRealmProxyInterface {
    void realmSet$active(boolean active);

    void realmSet$latitude(double latitude);

    void realmSet$longitude(double longitude);

    void realmSet$batteryLevel(int batteryLevel);

    void realmSet$name(String name);

    void realmSet$serial(String serial);

    void realmSet$appGuid(String appGuid);

    void realmSet$token(String token);

    void realmSet$guid(String guid);

    int realmGet$id();

    String realmGet$name();

    String realmGet$serial();

    double realmGet$latitude();

    double realmGet$longitude();

    String realmGet$appGuid();

    int realmGet$batteryLevel();

    boolean realmGet$active();

    String realmGet$token();

    String realmGet$guid();
}
