/*
 * Reads the region table city from the weather database: rows of type 1, 2 and 3 form three
 * levels, and a child's id begins with its parent's id. getProvinces, getCitys and getDistricts
 * walk that hierarchy one level at a time, while getWeatherCode and getCityName convert between a
 * level-3 name and its weatherCode. Each call opens a readable handle, which creates and fills the
 * database through WeatherCodeDbHelper.onCreate the first time, and closes it before returning.
 */
package com.telvatec.treadmill.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvatec.treadmill.bean.City;

import java.util.ArrayList;

public class WeatherCode_db {
    private WeatherCodeDbHelper helper;

    public WeatherCode_db(Context context) {
        // The version is 1, so the asset script runs only once, when the database file is first
        // created.
        this.helper = new WeatherCodeDbHelper(context, "weather", null, 1);
    }

    public ArrayList<City> getProvinces() {
        ArrayList<City> provinceList;
        SQLiteDatabase db = this.helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select id, name from city where type = 1", null);
        // The list is sized from the row count; an empty result uses the default capacity.
        if (cursor.getCount() > 0) {
            provinceList = new ArrayList(cursor.getCount());
        } else {
            provinceList = new ArrayList();
        }
        while (cursor.moveToNext()) {
            City city = new City();
            city.type = 1;
            city.id = cursor.getString(cursor.getColumnIndex("id"));
            city.name = cursor.getString(cursor.getColumnIndex("name"));
            provinceList.add(city);
        }
        cursor.close();
        db.close();
        return provinceList;
    }

    public ArrayList<City> getCitys(String provincesID) {
        ArrayList<City> citysList;
        SQLiteDatabase db = this.helper.getReadableDatabase();
        // id like provincesID% is a prefix match, so every type 2 row whose id starts with the
        // given id is returned; a % or _ inside provincesID acts as a wildcard.
        Cursor cursor = db.rawQuery("select id, name from city where type = 2 and id like ?", new String[]{provincesID + "%"});
        if (cursor.getCount() > 0) {
            citysList = new ArrayList(cursor.getCount());
        } else {
            citysList = new ArrayList();
        }
        while (cursor.moveToNext()) {
            City city = new City();
            city.type = 2;
            city.id = cursor.getString(cursor.getColumnIndex("id"));
            city.name = cursor.getString(cursor.getColumnIndex("name"));
            citysList.add(city);
        }
        cursor.close();
        db.close();
        return citysList;
    }

    public ArrayList<City> getDistricts(String cityID) {
        ArrayList<City> districtsList;
        SQLiteDatabase db = this.helper.getReadableDatabase();
        // Uses the same prefix rule as getCitys one level down; only this level also reads
        // weatherCode.
        Cursor cursor = db.rawQuery("select id, name, weatherCode from city where type = 3 and id like ?", new String[]{cityID + "%"});
        if (cursor.getCount() > 0) {
            districtsList = new ArrayList(cursor.getCount());
        } else {
            districtsList = new ArrayList();
        }
        while (cursor.moveToNext()) {
            City city = new City();
            city.type = 3;
            city.id = cursor.getString(cursor.getColumnIndex("id"));
            city.name = cursor.getString(cursor.getColumnIndex("name"));
            city.weatherCode = cursor.getString(cursor.getColumnIndex("weatherCode"));
            districtsList.add(city);
        }
        cursor.close();
        db.close();
        return districtsList;
    }

    // Looks up the district first and falls back to the city when nothing matches
    public String getWeatherCode(String city, String district) {
        String weatherCode = "";
        // Removes every 市 character from city and every 市 and 县 character from district before the
        // exact name comparison; a null argument throws a NullPointerException.
        String city2 = city.replace("市", "");
        String district2 = district.replace("市", "").replace("县", "");
        SQLiteDatabase db = this.helper.getReadableDatabase();
        // Only type 3 names are searched, and when several rows share a name the first one
        // returned wins.
        Cursor cursor = db.rawQuery("select weatherCode from city where type = 3 and name = ?", new String[]{district2});
        if (cursor.moveToNext()) {
            weatherCode = cursor.getString(cursor.getColumnIndex("weatherCode"));
        }
        cursor.close();
        // When the district gives no code, the city name is looked up among the same type 3 rows;
        // if that also fails, the empty string is returned.
        if (weatherCode.isEmpty()) {
            cursor = db.rawQuery("select weatherCode from city where type = 3 and name = ?", new String[]{city2});
            if (cursor.moveToNext()) {
                weatherCode = cursor.getString(cursor.getColumnIndex("weatherCode"));
            }
            cursor.close();
            db.close();
            return weatherCode;
        }
        db.close();
        return weatherCode;
    }

    public String getCityName(String weatherCode) {
        String weatherCodeCityName = "";
        SQLiteDatabase db = this.helper.getReadableDatabase();
        // Reverse of getWeatherCode: returns the first type 3 name with this code, or an empty
        // string when none matches.
        Cursor cursor = db.rawQuery("select name from city where type = 3 and weatherCode = ?", new String[]{weatherCode});
        if (cursor.moveToNext()) {
            weatherCodeCityName = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        db.close();
        return weatherCodeCityName;
    }
}
