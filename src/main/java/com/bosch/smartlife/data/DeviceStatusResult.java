/*
 * Parses a speaker's playback state from a reply: the name, id, status, anchor, album and source
 * of the current audio, each read as text from the data object. The setters let these fields be
 * changed after parsing.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

/**
 * 音箱播放状态，"play" 为播放中
 */
public class DeviceStatusResult extends WebAPIResult {

    private String audioName;
    private String audioId;
    private String audioStatus;
    private String audioAnchor;
    private String audioAlbum;
    private String audioSource;

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        // The fields are read only from a successful reply. Otherwise they keep their earlier
        // values, which are null on a fresh object. A field that is missing or null in data is
        // also null.
        if (success) {
            this.audioName = dataString("audioName");
            this.audioId = dataString("audioId");
            this.audioStatus = dataString("audioStatus");
            this.audioAnchor = dataString("audioAnchor");
            this.audioAlbum = dataString("audioAlbum");
            this.audioSource = dataString("audioSource");
        }
        return this;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(String audioStatus) {
        this.audioStatus = audioStatus;
    }

    public String getAudioAnchor() {
        return audioAnchor;
    }

    public void setAudioAnchor(String audioAnchor) {
        this.audioAnchor = audioAnchor;
    }

    public String getAudioAlbum() {
        return audioAlbum;
    }

    public void setAudioAlbum(String audioAlbum) {
        this.audioAlbum = audioAlbum;
    }

    public String getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(String audioSource) {
        this.audioSource = audioSource;
    }
}
