// Stand-in for Realm's RealmObject, written for this app: base of the objects the in-memory Realm stores.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject {

    /** The value of the field of that name, as queries compare it. */
    Object fieldValue(String fieldName) {
        try {
            Field field = getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + getClass().getName(), e);
        }
    }

    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The current field values, which restore() puts back. */
    Object[] save() {
        List<Field> fields = fields();
        Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < values.length; i++) values[i] = fields.get(i).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    void restore(Object[] values) {
        List<Field> fields = fields();
        try {
            for (int i = 0; i < values.length; i++) fields.get(i).set(this, values[i]);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
