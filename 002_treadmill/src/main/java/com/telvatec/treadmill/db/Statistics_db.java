/*
 * Records per-workout totals in the statistics table of a separate statistics_db database and
 * reads them back for display. The int overload of add caps the table at 20 rows by trimming
 * before each insert, while the String overload inserts without trimming. Apart from getAll, each
 * method opens its own database handle, uses it and closes it.
 */
package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvatec.treadmill.util.RuningUtil;

import java.util.ArrayList;

public class Statistics_db {
    private StatisticsDatabaseHelper helper;

    public Statistics_db(Context context) {
        this.helper = new StatisticsDatabaseHelper(context, "statistics_db", null, 1);
    }

    public void add(String uid, String datetime, String distance, String calories, String runtime, String steps) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.execSQL("insert into statistics(uid, datetime, distance,calories,runtime,steps) values (?,?,?,?,?,?)", new Object[]{uid, datetime, distance, calories, runtime, steps});
        db.close();
    }

    public void add(String uid, String datetime, int distance, int calories, int runtime, int steps) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        int recordNumber = 0;
        // The count covers every user, so the cap of 20 applies to the whole table, not to each
        // uid.
        Cursor cursor = db.rawQuery("select count(*) from statistics", null);
        if (cursor.moveToNext()) {
            recordNumber = cursor.getInt(0);
        }
        cursor.close();
        // Keep only the 19 newest records before inserting, so at most 20 remain
        if (recordNumber >= 20) {
            // limit 19,-1 skips the 19 highest rowids and selects all the rest, so with 20 rows
            // only the oldest is deleted, and with 25 rows, possible through the String overload,
            // six are.
            db.execSQL("delete from statistics where rowid in (select rowid from statistics order by rowid desc limit 19,-1)");
        }
        db.execSQL("insert into statistics(uid, datetime, distance,calories,runtime,steps) values (?,?,?,?,?,?)", new Object[]{uid, datetime, Integer.valueOf(distance), Integer.valueOf(calories), Integer.valueOf(runtime), Integer.valueOf(steps)});
        db.close();
    }

    public ArrayList<String[]> getRecord(int offset, int count) {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        ArrayList<String[]> list = new ArrayList();
        // num numbers the rows from 1 within this page, not from offset, so every page starts at
        // 1.
        int num = 1;
        Cursor cursor = db.rawQuery("select * from statistics order by rowid desc limit ?,?", new String[]{Integer.toString(offset), Integer.toString(count)});
        while (cursor.moveToNext()) {
            int i = num + 1;
            // distance is divided by 1000 before being formatted to three decimals, so 1500 is
            // passed as 1.5; runtime, an int count, is formatted by RuningUtil.secToTime.
            String[] str = new String[]{Integer.toString(num), cursor.getString(cursor.getColumnIndex("datetime")), RuningUtil.floatFormat(((double) cursor.getInt(cursor.getColumnIndex("distance"))) / 1000.0d, 3), cursor.getString(cursor.getColumnIndex("calories")), RuningUtil.secToTime(cursor.getInt(cursor.getColumnIndex("runtime"))), cursor.getString(cursor.getColumnIndex("steps"))};
            list.add(str);
            num = i;
        }
        cursor.close();
        db.close();
        return list;
    }

    public int getSumDistance() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        int distance = 0;
        // Sums distance over all rows, whatever their uid.
        Cursor cursor = db.rawQuery("select sum(distance) from statistics", null);
        while (cursor.moveToNext()) {
            distance = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return distance;
    }

    public Cursor getAll() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        // rowid is exposed as _id, the column name Android's CursorAdapter requires; the cursor
        // and its database stay open, so the caller must close the cursor.
        return db.rawQuery("select rowid as _id,* from statistics", null);
    }

    public void deleteAll() {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.execSQL("delete from statistics");
        db.close();
    }
}
