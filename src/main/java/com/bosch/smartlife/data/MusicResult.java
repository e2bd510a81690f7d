/*
 * Holds one music search hit parsed from a JSON object, plus a playing flag that the parser never
 * touches. fromJSON copies only the keys that are present, so a missing key leaves its field at
 * the earlier value, which is null on a fresh object. The getters and setters then read or
 * overwrite those fields directly.
 */
package com.bosch.smartlife.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐播放搜索回复结果
 */
public class MusicResult implements Serializable {

    private String name;
    private String contentID;
    private String contentSource;
    private String singers;
    private String album;
    private String id;

    /**
     * Local state that is not filled from JSON. It starts false and changes only through
     * setPlaying.
     */
    private boolean playing = false;

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("music_name")) {
            this.name = jsonObject.getString("music_name");
        }
        if(jsonObject.has("xiami_ids")) {
            // Only the part before the first tab is kept, so "123\t456" gives "123". A value with
            // no tab is kept whole.
            this.contentID = jsonObject.getString("xiami_ids").split("\t")[0];
        }
        if(jsonObject.has("source_flag")) {
            this.contentSource = jsonObject.getString("source_flag");
        }
        if (jsonObject.has("singer_array")) {
            this.singers = jsonObject.getString("singer_array");
        }
        if (jsonObject.has("album_info_array")) {
            this.album = jsonObject.getString("album_info_array");
        }
        if (jsonObject.has("id")) {
            this.id = jsonObject.getString("id");
        }
    }

    public String getName() {
        return name;
    }

    public String getContentID() {
        return contentID;
    }

    public String getContentSource() {
        return contentSource;
    }

    public String getSingers() {
        return singers;
    }

    public String getAlbum() {
        return album;
    }

    public String getID() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public void setContentSource(String contentSource) {
        this.contentSource = contentSource;
    }

    public void setSingers(String singers) {
        this.singers = singers;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
