/*
 * Keeps the SQLite file SmartSound.db with two tables: FavoriteCache holds content ids with an
 * integer ts, and DeviceSetting holds a physicalId with start and end times stored as text. The
 * framework calls onCreate on first open and onUpgrade when CURRENT_VERSION is above the stored
 * version.
 */
package com.bosch.smartlife.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmartSoundDatabaseHelper extends SQLiteOpenHelper {
    private static final int CURRENT_VERSION = 2; //当前版本号
    private static final String CREATE_FAVORITE_CACHE = "create table FavoriteCache("
            + "id integer primary key autoincrement,"
            + "contentId text,"
            + "ts integer)";

    private static final String CREATE_DEVICE_SETTING = "create table DeviceSetting("
            + "id integer primary key autoincrement,"
            + "physicalId text,"
            + "startTime text,"
            + "endTime text)";

    public SmartSoundDatabaseHelper(Context context) {
        super(context, "SmartSound.db", null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FAVORITE_CACHE);
        db.execSQL(CREATE_DEVICE_SETTING);
    }

    /**
     * Any upgrade drops both tables and rebuilds them through onCreate, so every cached favorite
     * and device setting is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //清空原有表重新创建
        db.execSQL("drop table if exists FavoriteCache");
        db.execSQL("drop table if exists DeviceSetting");
        onCreate(db);
    }
}
