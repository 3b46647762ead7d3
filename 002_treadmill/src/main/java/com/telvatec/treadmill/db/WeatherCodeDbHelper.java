/*
 * Builds the weather lookup database when it is first created by running an SQL script from the
 * app's assets, one line at a time.
 */
package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WeatherCodeDbHelper extends SQLiteOpenHelper {
    /**
     * Kept so that onCreate can reach the asset manager.
     */
    Context mContext;

    public WeatherCodeDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.mContext = context;
    }

    // Fills the database from the bundled SQL script, one statement per line
    public void onCreate(SQLiteDatabase db) {
        try {
            InputStream mInputStream = this.mContext.getAssets().open("weathercode.sql");
            BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream));
            // Each non-empty line must be one complete statement, since every line is executed on
            // its own.
            while (true) {
                String readstr = reader.readLine();
                if (readstr == null) {
                    mInputStream.close();
                    return;
                } else if (!TextUtils.isEmpty(readstr)) {
                    // A failing statement or read ends the loop at that line; statements already
                    // run stay applied, because the exception never leaves onCreate.
                    db.execSQL(readstr);
                }
            }
        } catch (SQLException e) {
        } catch (IOException e2) {
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
