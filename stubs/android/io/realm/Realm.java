package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm: objects kept in memory for the life of the process, one store
 * for each configuration name, queried through RealmQuery.
 */
public class Realm {
    private static final Map<String, Realm> realms = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Starts the process's stores empty, with the default configuration. */
    public static synchronized void init(Context context) {
        realms.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call init(Context) before using Realm");
        }
        return realms.computeIfAbsent(defaultConfiguration.name, name -> new Realm());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(new ArrayList<>(table(clazz)));
    }

    /** On an exception the store goes back to what it held before. */
    public void executeTransaction(Transaction transaction) {
        Map<Class<?>, List<RealmObject>> before = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            before.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            tables = before;
            throw e;
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        table(object.getClass()).add(object);
        object.realm = this;
        return object;
    }

    void remove(RealmObject object) {
        table(object.getClass()).remove(object);
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> table(Class<?> clazz) {
        return (List<E>) tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }
}
