/*
 * Parses one skill list entry from a JSON object. skillId is required and throws JSONException
 * when absent, while name, category, iconImgUrl and samples are copied only when present. The
 * samples value is a JSON string that is parsed separately, using the same selection rule as
 * SkillDetailResult.
 */
package com.bosch.smartlife.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillResult {

    protected int skillID;
    protected String name;
    protected String category;
    protected String iconUrl;
    protected String sample;

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.skillID = jsonObject.getInt("skillId");
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        if (jsonObject.has("category")) {
            this.category = jsonObject.getString("category");
        }
        if (jsonObject.has("iconImgUrl")) {
            // The "http:" prefix turns a value starting with "//" into an http URL.
            this.iconUrl = "http:" + jsonObject.getString("iconImgUrl");
        }
        if (jsonObject.has("samples")) {
            parseSample(jsonObject.getString("samples"));
        }
    }

    private void parseSample(String sampleStr) {
        try {
            JSONObject jsonObject = new JSONObject(sampleStr);
            if (jsonObject.has("new")) {
                JSONArray newArray = jsonObject.getJSONArray("new");
                // Uses the first element of the first inner array of "new". "old" is tried only
                // when "new" is absent or empty. A malformed samples string is only logged and
                // leaves sample null.
                if (newArray.length() > 0 && ((JSONArray)newArray.get(0)).length() > 0) {
                    this.sample = ((JSONArray)newArray.get(0)).get(0).toString();
                    return;
                }
            }
            if (jsonObject.has("old")) {
                JSONArray newArray = jsonObject.getJSONArray("old");
                if (newArray.length() > 0 && ((JSONArray)newArray.get(0)).length() > 0) {
                    this.sample = ((JSONArray)newArray.get(0)).get(0).toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSample() {
        return sample;
    }

    public int getSkillID() {
        return skillID;
    }
}
