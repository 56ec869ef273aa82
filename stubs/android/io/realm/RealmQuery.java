package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's RealmQuery: filters the objects it was made from, reading their fields by
 * name.
 */
public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    /**
     * These results are a fixed list, unlike Realm, whose RealmResults update themselves as the
     * store changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** Null when there is nothing to compare */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : objects) {
            Number value = (Number) read(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    private RealmQuery<E> filter(String fieldName, Object value) {
        List<E> found = new ArrayList<>();
        for (E object : objects) {
            if (Objects.equals(read(object, fieldName), value)) {
                found.add(object);
            }
        }
        return new RealmQuery<>(found);
    }

    private static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }
}
