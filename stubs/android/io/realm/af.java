package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults (shrunk to af): the objects a query found.
 */
public class af<E extends ab> extends AbstractList<E> {
    private final List<E> objects;

    af(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** where: a query over these results */
    public RealmQuery<E> d() {
        return new RealmQuery<>(objects);
    }
}
