package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Used by Statistics_db: one table of recent runs.
 */
public class StatisticsDatabaseHelper extends SQLiteOpenHelper {
    public StatisticsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table statistics(uid text,datetime text,distance integer,calories integer,runtime integer,steps integer);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
