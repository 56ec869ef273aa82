package io.realm;

/**
 * Stand-in for the accessor interface Realm generates for LockRecord (shrunk to al): the
 * setters b to i and getters i to s that LockRecord implements.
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

    void i(String guid);

    int i();

    String j();

    String k();

    double l();

    double m();

    String n();

    int o();

    boolean p();

    String q();

    String s();
}
