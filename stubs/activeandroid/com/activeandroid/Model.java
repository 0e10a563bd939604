// Stands in for ActiveAndroid's Model: one row of the table its class's @Table names.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * ActiveAndroid also names and saves the primary key through Table's id attribute, while this stub
 * always uses a column called Id.
 */
public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    public Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(getClass())) {
                String name = f.getAnnotation(Column.class).name();
                Object v = f.get(this);
                if (v instanceof Boolean b) {
                    values.put(name, b ? 1 : 0);
                } else if (v instanceof Long || v instanceof Integer) {
                    values.put(name, ((Number) v).longValue());
                } else if (v instanceof Number n) {
                    values.put(name, n.doubleValue());
                } else {
                    // A field holding another Model is stored here as its toString text, while
                    // ActiveAndroid stores that model's id.
                    values.put(name, v == null ? null : v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id == null) {
            id = ActiveAndroid.open(getClass()).insert(table(getClass()), null, values);
        } else {
            ActiveAndroid.open(getClass()).update(table(getClass()), values, "Id = ?", new String[]{id.toString()});
        }
        return id;
    }

    public void delete() {
        ActiveAndroid.open(getClass()).delete(table(getClass()), "Id = ?", new String[]{String.valueOf(id)});
    }

    public static <T extends Model> List<T> query(Class<T> type, String where, Object[] args, String orderBy, String limit) {
        String[] params = null;
        if (args != null && args.length > 0) {
            params = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                params[i] = String.valueOf(args[i]);
            }
        }
        List<T> rows = new ArrayList<>();
        try (Cursor c = ActiveAndroid.open(type).query(table(type), null, where, params, null, null, orderBy, limit)) {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T m = ctor.newInstance();
                ((Model) m).id = c.getLong(c.getColumnIndexOrThrow("Id"));
                for (Field f : columns(type)) {
                    int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
                    Class<?> t = f.getType();
                    if (c.isNull(i)) {
                        continue;
                    }
                    // Only String fields and primitive int, long, boolean, double and float fields
                    // are filled from the row. Boxed, enum and Model-typed fields keep whatever
                    // the no-argument constructor gave them, whereas ActiveAndroid loads those
                    // types too.
                    if (t == String.class) {
                        f.set(m, c.getString(i));
                    } else if (t == long.class) {
                        f.set(m, c.getLong(i));
                    } else if (t == int.class) {
                        f.set(m, c.getInt(i));
                    } else if (t == boolean.class) {
                        f.set(m, c.getInt(i) != 0);
                    } else if (t == double.class) {
                        f.set(m, c.getDouble(i));
                    } else if (t == float.class) {
                        f.set(m, c.getFloat(i));
                    }
                }
                rows.add(m);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    static String table(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
