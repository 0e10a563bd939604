// Stands in for ActiveAndroid: opens the SQLite database and makes each model's table on first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> tables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        // Name and version are fixed here and both callbacks do nothing, unlike ActiveAndroid,
        // which reads them from the manifest's meta-data and runs migration scripts on upgrade.
        helper = new SQLiteOpenHelper(context, "activeandroid.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        tables.clear();
    }

    static synchronized SQLiteDatabase open(Class<? extends Model> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Model.table(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : Model.columns(type)) {
                Class<?> t = f.getType();
                String kind = t == String.class ? "TEXT" : t == double.class || t == float.class ? "REAL" : "INTEGER";
                sql.append(", ").append(f.getAnnotation(Column.class).name()).append(' ').append(kind);
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
