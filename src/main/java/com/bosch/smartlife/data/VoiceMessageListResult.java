/*
 * Parses the data array of a voice-message reply into VoiceMessageResult items. The list is empty
 * for a failed reply and holds only earlier items if one fails.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音留言列表
 */
public class VoiceMessageListResult extends WebAPIResult {

    private List<VoiceMessageResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            VoiceMessageResult item = new VoiceMessageResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<VoiceMessageResult> getData() {
        return data;
    }
}
