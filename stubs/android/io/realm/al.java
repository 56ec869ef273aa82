package io.realm;

/**
 * Stand-in for the accessor interface Realm generates for LockRecord (shrunk to al): the
 * setters b to h and getters i to q that LockRecord implements.
 */
public interface al {
    void b(boolean active);

    void c(double latitude);

    void d(double longitude);

    void d(int batteryLevel);

    void e(String name);

    void f(String serial);

    void g(String appGuid);

    void h(String token);

    int i();

    String j();

    String k();

    double l();

    double m();

    String n();

    int o();

    boolean p();

    String q();
}
