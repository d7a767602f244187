package com.jalbeza.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {

    /**
     * Null entries are skipped, so callers can pass cursors that were never opened.
     */
    public static void closeCursor(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static void closeDatabase(SQLiteDatabase... databases) {
        for (SQLiteDatabase db : databases) {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * The first column of the first row, as Integer, Double, String or byte[]; null when there is
     * no row or the value is NULL.
     */
    public static Object getResultFromSQL(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToNext() ? getValue(cursor, 0) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Each row becomes an object keyed by column name. The cursor is read from its current position
     * and left open.
     */
    public static JSONArray cursor2Json(Cursor cursor) throws JSONException {
        JSONArray rows = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), getValue(cursor, i));
            }
            rows.put(row);
        }
        return rows;
    }

    static Object getValue(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getInt(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return null;
        }
    }
}
