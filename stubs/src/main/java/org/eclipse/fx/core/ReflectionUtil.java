/*
 * Stand-in for org.eclipse.fx.core.ReflectionUtil of e(fx)clipse (at.bestsolution.eclipse:
 * org.eclipse.fx.core 2.2.0). The library jar is signed, and the JVM refuses a package holding
 * both signed and unsigned classes, while org.eclipse.fx.core also holds unsigned classes
 * (the project's vendored DisposeableCollector and URI, the stand-in Util and StreamUtils). The
 * library's FilterableTreeItem, which the project's tables use, calls this class; it provides the
 * two members that class calls.
 */
package org.eclipse.fx.core;

import java.lang.reflect.Field;

/**
 * Access to fields by name, private ones and those of superclasses included.
 */
public class ReflectionUtil {

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + type.getName());
    }

    /**
     * Sets the named field of the object.
     *
     * @throws IllegalStateException when the field does not exist or cannot be written
     */
    public static void setFieldValue(Object object, String name, Object value) {
        try {
            findField(object.getClass(), name).set(object, value);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalStateException("Cannot set field " + name + " of " + object.getClass().getName(), ex);
        }
    }

    /**
     * @return the value of the named field of the object
     * @throws IllegalStateException when the field does not exist or cannot be read
     */
    public static Object getFieldValue(Object object, String name) {
        try {
            return findField(object.getClass(), name).get(object);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalStateException("Cannot read field " + name + " of " + object.getClass().getName(), ex);
        }
    }
}
