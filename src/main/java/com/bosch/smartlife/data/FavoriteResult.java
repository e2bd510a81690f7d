/*
 * Represents one favorited song using the music fields it inherits, and keeps a local table of
 * favorited content IDs. Instances are parsed from a favorites reply. The static methods each open
 * their own database, query or update the FavoriteCache table, and close it.
 */
package com.bosch.smartlife.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bosch.smartlife.DataBase.SmartSoundDatabaseHelper;
import com.bosch.smartlife.SmartSoundApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的音乐，content 为 likeAdd 保存的 {song,singer,album}
 */
public class FavoriteResult extends MusicResult {

    /**
     * Starts true. The instance setter can flip it without touching the local table.
     */
    private boolean favorite = true;

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        setContentID(jsonObject.getString("itemId"));
        setContentSource(jsonObject.optString("source"));
        // content arrives as a JSON string, not a nested object, so it is parsed a second time.
        // itemId and content are required, and the song fields default to empty.
        JSONObject content = new JSONObject(jsonObject.getString("content"));
        setName(content.optString("song"));
        setSingers(content.optString("singer"));
        setAlbum(content.optString("album"));
    }

    public String getId() {
        return getContentID();
    }

    public String getSource() {
        return getContentSource();
    }

    public String getAuthor() {
        return getSingers();
    }

    public boolean isFavorited() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * 本地收藏缓存（FavoriteCache）中是否有该内容
     */
    public static boolean checkFavorite(String contentId) {
        SQLiteDatabase db = new SmartSoundDatabaseHelper(SmartSoundApplication.getInstance()).getReadableDatabase();
        Cursor cursor = db.rawQuery("select id from FavoriteCache where contentId=?", new String[]{contentId});
        boolean favorite = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return favorite;
    }

    /**
     * Deleting first keeps at most one row per contentId, and ts records the insert time in
     * milliseconds. Passing false only removes the row.
     */
    public static void setFavorite(String contentId, boolean favorite) {
        SQLiteDatabase db = new SmartSoundDatabaseHelper(SmartSoundApplication.getInstance()).getWritableDatabase();
        db.delete("FavoriteCache", "contentId=?", new String[]{contentId});
        if (favorite) {
            ContentValues values = new ContentValues();
            values.put("contentId", contentId);
            values.put("ts", System.currentTimeMillis());
            db.insert("FavoriteCache", null, values);
        }
        db.close();
    }
}
