/*
 * Stores and queries workout records in the history table, one row per session identified by rid
 * and uid, and maps each row to a HistoryItemEntity. Writes go through add, which inserts only
 * when find reports that the record is not stored yet; tempDataLoad adds a second guard that
 * rejects a record from the same user in the same minute. The is_upload column splits rows into
 * two groups: no_up lists rows with value 1, update_info sets it to 0, and delete_all removes only
 * rows that are not 1. Every method opens the writable database into the shared db field and
 * closes it before returning.
 */
package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvatec.treadmill.bean.HistoryItemEntity;
import com.telvatec.treadmill.util.HistoryUtil;

import java.util.ArrayList;
import java.util.List;

public class History_db {
    private SQLiteDatabase db;
    private TreadmillDatabaseHelper helper;

    public History_db(Context context) {
        this.helper = new TreadmillDatabaseHelper(context, "ttpaobu2_db", null, 0);
    }

    public void add(HistoryItemEntity historyVo) {
        // find(HistoryItemEntity) is true when no row has this rid and uid, so a record that is
        // already stored is skipped without any error.
        if (find(historyVo)) {
            this.db = this.helper.getWritableDatabase();
            // The int values are boxed for the bind array; the matching columns are declared text,
            // so SQLite stores them as text, and the getInt calls in the query methods turn them
            // back into numbers.
            this.db.execSQL("insert into history(rid,uid,mid,model,runtime,calories,score,datetime,type,serial,distance,steps,sportdata,is_upload) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{historyVo.getRid(), Integer.valueOf(historyVo.getUid()), Integer.valueOf(historyVo.getMid()), historyVo.getModel(), Integer.valueOf(historyVo.getRuntime()), Integer.valueOf(historyVo.getCalories()), historyVo.getScore(), historyVo.getDatetime(), historyVo.getType(), historyVo.getSerial(), Integer.valueOf(historyVo.getDistance()), Integer.valueOf(historyVo.getSteps()), historyVo.getSportData(), Integer.valueOf(historyVo.getIs_upload())});
        }
        this.db.close();
    }

    public List<HistoryItemEntity> select(String uid) {
        List<HistoryItemEntity> list = new ArrayList();
        // A null uid returns an empty list without opening the database.
        if (uid != null) {
            this.db = this.helper.getWritableDatabase();
            // datetime is a text column, so newest-first ordering is a string comparison and is
            // only chronological when every stored datetime has the same fixed-width format.
            Cursor cursor = this.db.rawQuery(" select * from history where uid = ? order by datetime desc", new String[]{uid});
            while (cursor.moveToNext()) {
                HistoryItemEntity item = new HistoryItemEntity();
                item.setRid(cursor.getString(cursor.getColumnIndex("rid")));
                item.setMid(cursor.getInt(cursor.getColumnIndex("mid")));
                item.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                item.setModel(cursor.getString(cursor.getColumnIndex("model")));
                item.setRuntime(cursor.getInt(cursor.getColumnIndex("runtime")));
                item.setCalories(cursor.getInt(cursor.getColumnIndex("calories")));
                item.setScore(cursor.getString(cursor.getColumnIndex("score")));
                item.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                item.setSerial(cursor.getString(cursor.getColumnIndex("serial")));
                item.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                item.setSteps(cursor.getInt(cursor.getColumnIndex("steps")));
                item.setSportData(cursor.getString(cursor.getColumnIndex("sportdata")));
                item.setIs_upload(cursor.getInt(cursor.getColumnIndex("is_upload")));
                list.add(item);
            }
            cursor.close();
            this.db.close();
        }
        return list;
    }

    public void update_info(String rid, String uid, String datetime) {
        this.db = this.helper.getWritableDatabase();
        // Matches on uid and the exact datetime string, replaces rid with the given value and sets
        // is_upload to 0, which takes the row out of what no_up returns.
        this.db.execSQL("update history set is_upload=0, rid=? where uid=? and datetime=?", new Object[]{rid, uid, datetime});
        this.db.close();
    }

    public List<HistoryItemEntity> no_up(String uid) {
        List<HistoryItemEntity> list = new ArrayList();
        this.db = this.helper.getWritableDatabase();
        // Only rows whose is_upload is 1 are returned, newest first by datetime string.
        Cursor cursor = this.db.rawQuery("select * from history where uid = ? and is_upload=1 order by datetime desc", new String[]{uid});
        while (cursor.moveToNext()) {
            HistoryItemEntity historyVo = new HistoryItemEntity();
            historyVo.setRid(cursor.getString(cursor.getColumnIndex("rid")));
            historyVo.setMid(cursor.getInt(cursor.getColumnIndex("mid")));
            historyVo.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            historyVo.setModel(cursor.getString(cursor.getColumnIndex("model")));
            historyVo.setRuntime(cursor.getInt(cursor.getColumnIndex("runtime")));
            historyVo.setCalories(cursor.getInt(cursor.getColumnIndex("calories")));
            historyVo.setScore(cursor.getString(cursor.getColumnIndex("score")));
            historyVo.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
            historyVo.setType(cursor.getString(cursor.getColumnIndex("type")));
            historyVo.setSerial(cursor.getString(cursor.getColumnIndex("serial")));
            historyVo.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
            historyVo.setSteps(cursor.getInt(cursor.getColumnIndex("steps")));
            historyVo.setSportData(cursor.getString(cursor.getColumnIndex("sportdata")));
            historyVo.setIs_upload(cursor.getInt(cursor.getColumnIndex("is_upload")));
            list.add(historyVo);
        }
        cursor.close();
        this.db.close();
        return list;
    }

    public void delete_info(String uid, String rid) {
        this.db = this.helper.getWritableDatabase();
        // Removes every row that has both this uid and this rid; if nothing matches, the table is
        // left unchanged.
        this.db.execSQL("delete from  history where uid = ? and rid=?", new Object[]{uid, rid});
        this.db.close();
    }

    public void delete_all(String uid) {
        this.db = this.helper.getWritableDatabase();
        // Rows whose is_upload is 1, the ones no_up still returns, are kept.
        this.db.execSQL("delete from  history where uid = ? and is_upload != 1 ", new Object[]{uid});
        this.db.close();
    }

    public List<HistoryItemEntity> select_week(String start_time, String end_time, String uid) {
        List<HistoryItemEntity> list = new ArrayList();
        this.db = this.helper.getWritableDatabase();
        // Both bounds are exclusive and compared as strings, so a row whose datetime equals
        // start_time or end_time is left out; with no order by clause, rows come back in whatever
        // order SQLite returns them.
        Cursor cursor = this.db.rawQuery("select * from history where datetime > ?  and  datetime <?  and uid=?", new String[]{start_time, end_time, uid});
        while (cursor.moveToNext()) {
            HistoryItemEntity item = new HistoryItemEntity();
            item.setRid(cursor.getString(cursor.getColumnIndex("rid")));
            item.setMid(cursor.getInt(cursor.getColumnIndex("mid")));
            item.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            item.setModel(cursor.getString(cursor.getColumnIndex("model")));
            item.setRuntime(cursor.getInt(cursor.getColumnIndex("runtime")));
            item.setCalories(cursor.getInt(cursor.getColumnIndex("calories")));
            item.setScore(cursor.getString(cursor.getColumnIndex("score")));
            item.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
            item.setType(cursor.getString(cursor.getColumnIndex("type")));
            item.setSerial(cursor.getString(cursor.getColumnIndex("serial")));
            item.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
            item.setSteps(cursor.getInt(cursor.getColumnIndex("steps")));
            item.setSportData(cursor.getString(cursor.getColumnIndex("sportdata")));
            item.setIs_upload(cursor.getInt(cursor.getColumnIndex("is_upload")));
            list.add(item);
        }
        cursor.close();
        this.db.close();
        return list;
    }

    /**
     * Rows are appended to the caller's HistoryVolist, which is also the return value, so any
     * items already in the list stay in front of the new ones.
     */
    public List<HistoryItemEntity> HistoryTypeList(String SportType, String uid, List<HistoryItemEntity> HistoryVolist) {
        this.db = this.helper.getWritableDatabase();
        Cursor cursor;
        // "-1" selects every sport type
        if (SportType.equals("-1")) {
            cursor = this.db.rawQuery("select * from history where uid = ? order by datetime desc", new String[]{uid});
        } else {
            // Unlike the all-types branch, this query has no order by, so these rows are not
            // sorted by datetime.
            cursor = this.db.rawQuery("select * from history where type = ? and  uid=?", new String[]{SportType, uid});
        }
        while (cursor.moveToNext()) {
            HistoryItemEntity item = new HistoryItemEntity();
            item.setRid(cursor.getString(cursor.getColumnIndex("rid")));
            item.setMid(cursor.getInt(cursor.getColumnIndex("mid")));
            item.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            item.setModel(cursor.getString(cursor.getColumnIndex("model")));
            item.setRuntime(cursor.getInt(cursor.getColumnIndex("runtime")));
            item.setCalories(cursor.getInt(cursor.getColumnIndex("calories")));
            item.setScore(cursor.getString(cursor.getColumnIndex("score")));
            item.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
            item.setType(cursor.getString(cursor.getColumnIndex("type")));
            item.setSerial(cursor.getString(cursor.getColumnIndex("serial")));
            item.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
            item.setSteps(cursor.getInt(cursor.getColumnIndex("steps")));
            item.setSportData(cursor.getString(cursor.getColumnIndex("sportdata")));
            item.setIs_upload(cursor.getInt(cursor.getColumnIndex("is_upload")));
            item.setDistance(item.getDistance());
            item.setRuntime(item.getRuntime());
            // mTitle is derived from the row's datetime through HistoryUtil.time_title.
            item.setmTitle(HistoryUtil.time_title(item.getDatetime()));
            HistoryVolist.add(item);
        }
        cursor.close();
        this.db.close();
        return HistoryVolist;
    }

    public String[] maxid_minid(String uid) {
        String[] strings = new String[2];
        this.db = this.helper.getWritableDatabase();
        // rid is a text column, so max and min compare strings: between the rid values 9 and 10,
        // max returns 9. With no rows for uid, the single aggregate row holds null in both
        // columns.
        Cursor cursor = this.db.rawQuery("select max(rid),min(rid)  from history where uid = ?", new String[]{uid});
        while (cursor.moveToNext()) {
            strings[0] = cursor.getString(0);
            strings[1] = cursor.getString(1);
        }
        cursor.close();
        this.db.close();
        return strings;
    }

    public int[] distanceSum_timeSum(String uid, String mtitle, String SportType) {
        int[] sumlist = new int[2];
        this.db = this.helper.getWritableDatabase();
        Cursor cursor;
        // A null SportType or "-1" counts every type; mtitle is matched anywhere inside the
        // datetime text through LIKE, and a % or _ inside mtitle acts as a wildcard.
        if (SportType == null || SportType.equals("-1")) {
            cursor = this.db.rawQuery("select sum(distance),sum(runtime)  from history where uid = ? and datetime like  ?", new String[]{uid, "%" + mtitle + "%"});
        } else {
            cursor = this.db.rawQuery("select sum(distance),sum(runtime)  from history where uid = ? and datetime like  ? and type  = ?", new String[]{uid, "%" + mtitle + "%", SportType});
        }
        while (cursor.moveToNext()) {
            sumlist[0] = cursor.getInt(0);
            sumlist[1] = cursor.getInt(1);
        }
        cursor.close();
        this.db.close();
        return sumlist;
    }

    public int[] distance_sum(String uid) {
        int[] sumlist = new int[3];
        this.db = this.helper.getWritableDatabase();
        // The array order here is distance, runtime, calories, which differs from the order used
        // for the historySumData totals.
        Cursor cursor = this.db.rawQuery("select sum(distance),sum(runtime),sum(calories)  from history where uid = ?", new String[]{uid});
        while (cursor.moveToNext()) {
            sumlist[0] = cursor.getInt(0);
            sumlist[1] = cursor.getInt(1);
            sumlist[2] = cursor.getInt(2);
        }
        cursor.close();
        this.db.close();
        return sumlist;
    }

    /**
     * The record is added only when the user has no record in the same minute, checked by the
     * two-argument find, and, inside add, when no row already has its rid and uid.
     */
    public void tempDataLoad(HistoryItemEntity item) {
        this.db = this.helper.getWritableDatabase();
        if (find(item.getUid(), item.getDatetime())) {
            add(item);
        }
    }

    // Returns true when no record of this user exists in the same minute as the given date
    public boolean find(int uid, String date) {
        this.db = this.helper.getWritableDatabase();
        // Keeps the text up to and including the last colon, so a datetime ending in 10:05:33
        // gives a pattern ending in 10:05:, and any record in that minute matches. A date without
        // a colon gives an empty prefix, so the pattern then matches every row of that user.
        String time = date.substring(0, date.lastIndexOf(":") + 1);
        Cursor cursor = this.db.rawQuery("select * from history where uid =? and datetime like ?", new String[]{uid + "", "%" + time + "%"});
        boolean is_empty = !cursor.moveToNext();
        cursor.close();
        this.db.close();
        return is_empty;
    }

    // Returns true when the record is not stored yet
    public boolean find(HistoryItemEntity item) {
        this.db = this.helper.getWritableDatabase();
        // Both values are converted with + "" because rawQuery takes its arguments only as
        // strings.
        Cursor cursor = this.db.rawQuery("select * from history where rid = ? and uid=?", new String[]{item.getRid() + "", item.getUid() + ""});
        boolean is_empty = !cursor.moveToNext();
        cursor.close();
        this.db.close();
        return is_empty;
    }
}
