/*
 * Creates the schema of the ttpaobu2_db database that History_db and HistorySum_db both open:
 * history for sessions, temphistory with identical columns, and historySumData for per-user
 * totals.
 */
package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TreadmillDatabaseHelper extends SQLiteOpenHelper {
    // The schema version is always 1, whatever version is passed in
    public TreadmillDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        // Numeric values such as runtime, calories and distance are declared text; only id and
        // is_upload are integer columns, and only serial and distance may be null.
        db.execSQL("create table history(id integer primary key autoincrement,rid text not null,uid text not null,mid text not null,model text not null,runtime text not null,calories text not null,score text not null,datetime text not null,type text not null,serial text ,distance text ,steps text not null,sportdata text not null,is_upload integer not null);");
        db.execSQL("create table temphistory(id integer primary key autoincrement,rid text not null,uid text not null,mid text not null,model text not null,runtime text not null,calories text not null,score text not null,datetime text not null,type text not null,serial text ,distance text ,steps text not null,sportdata text not null,is_upload integer not null);");
        db.execSQL("create table historySumData(id integer primary key autoincrement,distanceSum text not null,caloriesSum text not null,runtimeSum text not null,uid text not null);");
    }

    /**
     * With the version fixed at 1 in the constructor, this is never triggered; changing the schema
     * means raising that version and filling in this method.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
