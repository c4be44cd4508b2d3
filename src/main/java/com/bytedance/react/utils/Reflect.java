/*
 * Wraps a class or an instance for reflective field access. on(Class) targets static fields and
 * on(Object) targets that object's fields. Both search the type's declared fields first, then each
 * superclass up to Object, so private inherited fields are found.
 */
package com.bytedance.react.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Field access by reflection on a class (static fields) or an object. */
public class Reflect {
    private final Class<?> type;
    private final Object object;

    private Reflect(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static Reflect on(Class<?> type) {
        // The class itself stands in as the target object. set passes null for static fields, so
        // only static fields are meaningful through this form.
        return new Reflect(type, type);
    }

    public static Reflect on(Object object) {
        return new Reflect(object.getClass(), object);
    }

    /**
     * Turns off access checks once and returns the same object, so a lookup can be wrapped inline.
     * Null passes through unchanged.
     */
    public static <T extends AccessibleObject> T accessible(T accessible) {
        if (accessible != null && !accessible.isAccessible()) {
            accessible.setAccessible(true);
        }
        return accessible;
    }

    /** The field of this name and type, declared here or on a superclass. */
    public Field exactField(String name, Class<?> fieldType) throws NoSuchFieldException {
        // The nearest declared field with this name and exactly this type wins. A subtype or boxed
        // type does not match; for example, an int field never matches Integer.class.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                if (field.getType() == fieldType) {
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares that name with that exact type.
        throw new NoSuchFieldException(name + " of " + fieldType + " in " + type);
    }

    public Reflect set(String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        Field field = null;
        // Unlike exactField, the nearest field with this name wins whatever its type. A value of
        // the wrong type then fails in Field.set with IllegalArgumentException.
        for (Class<?> t = type; t != null && field == null; t = t.getSuperclass()) {
            try {
                field = t.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        accessible(field);
        // Static fields are set with a null target, and instance fields on the wrapped object.
        field.set(Modifier.isStatic(field.getModifiers()) ? null : object, value);
        return this;
    }
}
