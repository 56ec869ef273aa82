package com.jalvibex.library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds declared (also non-public) members in a class or its superclasses; never returns null.
 */
public class ReflectionUtils {

    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        return findFieldInPackage(null, clazz, name);
    }

    // With a package, only classes of that package are searched.
    public static Field findFieldInPackage(Package pkg, Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null && (pkg == null || pkg.equals(c.getPackage())); c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // Try the superclass.
            }
        }
        throw new NoSuchFieldException(name + " in " + clazz);
    }

    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            }
        }
        throw new NoSuchMethodException(name + " in " + clazz);
    }
}
