/*
 * Stand-in for AndBase's com.ab.db.orm.AbDBHelper (the AndBase library is not served): an SQLiteOpenHelper that makes
 * one table per entity class from its @Table/@Column/@Id annotations.
 */
package com.ab.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.dao.AbDBDaoImpl;

import java.lang.reflect.Field;
import java.util.List;

public class AbDBHelper extends SQLiteOpenHelper {

    private final Class<?>[] modelClasses;

    public AbDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                      Class<?>[] modelClasses) {
        super(context, name, factory, version);
        this.modelClasses = modelClasses;
    }

    /** String fields become TEXT, int/long fields INTEGER; the @Id field is the primary key. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> clazz : modelClasses) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(AbDBDaoImpl.tableName(clazz)).append(" (");
            List<Field> fields = AbDBDaoImpl.columnFields(clazz);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                sql.append(i == 0 ? "" : ", ").append(field.getAnnotation(Column.class).name())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
                if (field.isAnnotationPresent(Id.class)) {
                    sql.append(" PRIMARY KEY");
                }
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> clazz : modelClasses) {
            db.execSQL("DROP TABLE IF EXISTS " + AbDBDaoImpl.tableName(clazz));
        }
        onCreate(db);
    }
}
