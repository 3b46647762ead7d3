/*
 * Keeps one row of running totals per user in the historySumData table and reads them back as
 * integers. add asks find whether the user already has a row, then either inserts a new one or
 * hands over to update_info, which overwrites all three totals. Each method opens the writable
 * database through the shared helper, stores it in the db field, runs its statement and closes the
 * handle before returning.
 */
package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class HistorySum_db {
    private SQLiteDatabase db;
    private TreadmillDatabaseHelper helper;

    public HistorySum_db(Context context) {
        this.helper = new TreadmillDatabaseHelper(context, "ttpaobu2_db", null, 0);
    }

    public void add(String distanceSum, String caloriesSum, String runtimeSum, String uid) {
        // find returns true when a row for uid exists, so a new row is inserted only for a user
        // who has none yet.
        if (!find(uid)) {
            this.db = this.helper.getWritableDatabase();
            this.db.execSQL("insert into historySumData(distanceSum,caloriesSum,runtimeSum,uid) values (?,?,?,?)", new Object[]{distanceSum, caloriesSum, runtimeSum, uid});
        } else {
            update_info(distanceSum, caloriesSum, runtimeSum, uid);
        }
        this.db.close();
    }

    public void update_info(String distanceSum, String caloriesSum, String runtimeSum, String uid) {
        this.db = this.helper.getWritableDatabase();
        this.db.execSQL("update historySumData set distanceSum = ? ,caloriesSum = ?,runtimeSum = ? where uid=?", new Object[]{distanceSum, caloriesSum, runtimeSum, uid});
        this.db.close();
    }

    public boolean find(String uid) {
        this.db = this.helper.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select * from historySumData where uid =?", new String[]{uid});
        // moveToNext is false on an empty result, so is_empty is true only when no row matches
        // uid.
        boolean is_empty = !cursor.moveToNext();
        cursor.close();
        this.db.close();
        return !is_empty;
    }

    public int[] distanceSum_caloriesSum_runtimeSum(String uid) {
        int[] sumlist = new int[3];
        this.db = this.helper.getWritableDatabase();
        // The columns are text, and SQLite converts them to numbers for sum; an aggregate without
        // group by yields exactly one row, so the loop body runs once.
        Cursor cursor = this.db.rawQuery("select   sum(distanceSum),sum(caloriesSum),sum(runtimeSum)  from historySumData where uid = ?", new String[]{uid});
        while (cursor.moveToNext()) {
            sumlist[0] = cursor.getInt(0);
            sumlist[1] = cursor.getInt(1);
            sumlist[2] = cursor.getInt(2);
        }
        cursor.close();
        this.db.close();
        return sumlist;
    }
}
