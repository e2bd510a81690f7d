/*
 * Turns the data array of a skill reply into SkillResult items. The list is empty when the reply
 * failed and is truncated at the first item that cannot be parsed.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 技能列表
 */
public class SkillListResult extends WebAPIResult {

    private List<SkillResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            SkillResult item = new SkillResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<SkillResult> getData() {
        return data;
    }
}
