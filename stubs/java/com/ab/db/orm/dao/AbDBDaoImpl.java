/*
 * Stand-in for AndBase's com.ab.db.orm.dao.AbDBDaoImpl (the AndBase library is not served), in the form this app's
 * modified copy of the interface AbDBDao takes: every call gets the SQLiteDatabase first, the entity's @Id is a String,
 * queryList(db, where, args) takes a WHERE clause and queryMapList(db, sql, args) a full SQL statement.
 * Only @Column fields are columns; values always go in as parameters.
 */
package com.ab.db.orm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbDBDaoImpl<T> implements AbDBDao<T> {

    private final Class<T> clazz;
    private final String tableName;
    private final List<Field> fields;
    private Field idField;

    public AbDBDaoImpl(Class<T> clazz) {
        this.clazz = clazz;
        this.tableName = tableName(clazz);
        this.fields = columnFields(clazz);
        for (Field field : fields) {
            if (field.isAnnotationPresent(Id.class)) {
                idField = field;
            }
        }
    }

    public static String tableName(Class<?> clazz) {
        return clazz.getAnnotation(Table.class).name();
    }

    /** The entity's @Column fields, made accessible. */
    public static List<Field> columnFields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    private static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private ContentValues values(T entity, boolean withId) {
        ContentValues values = new ContentValues();
        for (Field field : fields) {
            if (field == idField && !withId) {
                continue;
            }
            Object value = get(field, entity);
            if (value instanceof Number) {
                values.put(column(field), ((Number) value).longValue());
            } else if (value == null) {
                values.putNull(column(field));
            } else {
                values.put(column(field), value.toString());
            }
        }
        return values;
    }

    private String[] idArgs(Object id) {
        return new String[]{String.valueOf(id)};
    }

    /** Reads every row of the cursor into a new entity, then closes it. */
    private List<T> toList(Cursor cursor) {
        List<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(column(field));
                    if (index < 0) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) {
                        field.set(entity, cursor.getInt(index));
                    } else if (type == long.class || type == Long.class) {
                        field.set(entity, cursor.getLong(index));
                    } else {
                        field.set(entity, cursor.getString(index));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public T queryOne(SQLiteDatabase db, int id) {
        List<T> list = queryList(db, column(idField) + "=?", idArgs(id));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<T> queryList(SQLiteDatabase db) {
        return queryList(db, null, null);
    }

    @Override
    public long insert(SQLiteDatabase db, T object) {
        return insert(db, object, true);
    }

    @Override
    public long[] insertList(SQLiteDatabase db, List<T> list) {
        return insertList(db, list, true);
    }

    @Override
    public long replace(SQLiteDatabase db, T object) {
        return db.replace(tableName, null, values(object, true));
    }

    @Override
    public long[] replaceList(SQLiteDatabase db, List<T> list) {
        long[] rows = new long[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = replace(db, list.get(i));
        }
        return rows;
    }

    /** Writes every column but the id to the row with the entity's (String) id. */
    @Override
    public int update(SQLiteDatabase db, T object) {
        return db.update(tableName, values(object, false), column(idField) + "=?", idArgs(get(idField, object)));
    }

    @Override
    public int updateList(SQLiteDatabase db, List<T> list) {
        int rows = 0;
        for (T object : list) {
            rows += update(db, object);
        }
        return rows;
    }

    @Override
    public int delete(SQLiteDatabase db, int id) {
        return db.delete(tableName, column(idField) + "=?", idArgs(id));
    }

    @Override
    public int delete(SQLiteDatabase db, Integer... ids) {
        int rows = 0;
        for (Integer id : ids) {
            rows += delete(db, id);
        }
        return rows;
    }

    @Override
    public int delete(SQLiteDatabase db, List<Integer> idlist) {
        return delete(db, idlist.toArray(new Integer[0]));
    }

    /** @param where a WHERE clause (null for every row); never returns null */
    @Override
    public List<T> queryList(SQLiteDatabase db, String where, String[] selectionArgs) {
        return toList(db.query(tableName, null, where, selectionArgs, null, null, null));
    }

    @Override
    public List<T> queryList(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
                             String groupBy, String having, String orderBy, String limit) {
        return toList(db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    @Override
    public T queryOne(SQLiteDatabase db, String selection) {
        List<T> list = queryList(db, selection, null);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<T> rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
        return toList(db.rawQuery(sql, selectionArgs));
    }

    /** @param sql a full SQL statement; one map (column label → text value) per row */
    @Override
    public List<Map<String, String>> queryMapList(SQLiteDatabase db, String sql, String[] selectionArgs) {
        List<Map<String, String>> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i).toLowerCase(), cursor.getString(i));
                }
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public int queryCountBySql(SQLiteDatabase db, String sql, String[] params, String countName) {
        Cursor cursor = db.rawQuery(sql, params);
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(countName)) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int queryCount(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return (int) DatabaseUtils.queryNumEntries(db, tableName, selection, selectionArgs);
    }

    @Override
    public boolean isExist(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return queryCount(db, selection, selectionArgs) > 0;
    }

    @Override
    public void execSql(SQLiteDatabase db, String sql, Object[] selectionArgs) {
        if (selectionArgs == null) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, selectionArgs);
        }
    }

    @Override
    public int deleteAll(SQLiteDatabase db) {
        return db.delete(tableName, null, null);
    }

    @Override
    public int delete(SQLiteDatabase db, String condition, String[] conditionArgs) {
        return db.delete(tableName, condition, conditionArgs);
    }

    /** Inserts the entity with its own id; with isTransaction false it runs inside the caller's transaction. */
    @Override
    public long insert(SQLiteDatabase db, T object, boolean isTransaction) {
        return insertList(db, Collections.singletonList(object), isTransaction)[0];
    }

    @Override
    public long[] insertList(SQLiteDatabase db, List<T> list, boolean isTransaction) {
        long[] rows = new long[list.size()];
        if (isTransaction) {
            db.beginTransaction();
        }
        try {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = db.insert(tableName, null, values(list.get(i), true));
            }
            if (isTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (isTransaction) {
                db.endTransaction();
            }
        }
        return rows;
    }
}
