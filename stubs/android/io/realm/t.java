package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (shrunk to t): objects kept in memory for the life of the process, one store
 * for each configuration name, queried through RealmQuery.
 */
public class t {
    private static final Map<String, t> realms = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private Map<Class<?>, List<ab>> tables = new HashMap<>();

    /** Transaction */
    public interface a {
        /** execute */
        void a(t realm);
    }

    /** Starts the process's stores empty, with the default configuration. */
    public static synchronized void init(Context context) {
        realms.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    /** setDefaultConfiguration */
    public static synchronized void b(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** getDefaultInstance */
    public static synchronized t l() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call init(Context) before using Realm");
        }
        return realms.computeIfAbsent(defaultConfiguration.name, name -> new t());
    }

    /** where */
    public <E extends ab> RealmQuery<E> a(Class<E> clazz) {
        return new RealmQuery<>(new ArrayList<>(table(clazz)));
    }

    /** executeTransaction: on an exception the store goes back to what it held before. */
    public void a(a transaction) {
        Map<Class<?>, List<ab>> before = new HashMap<>();
        for (Map.Entry<Class<?>, List<ab>> e : tables.entrySet()) {
            before.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        try {
            transaction.a(this);
        } catch (RuntimeException e) {
            tables = before;
            throw e;
        }
    }

    /** copyToRealm */
    public <E extends ab> E c(E object) {
        table(object.getClass()).add(object);
        object.realm = this;
        return object;
    }

    void remove(ab object) {
        table(object.getClass()).remove(object);
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> table(Class<?> clazz) {
        return (List<E>) tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }
}
