/*
 * Fills a WebAPIResult with one skill's details. The data object holds plain fields plus two
 * fields that are themselves JSON text. fromJSON sets the inherited success and jsonObject, then
 * hands samples and serviceProviders to private parsers. Those parsers swallow their own
 * JSONExceptions, so one malformed field does not fail the whole result.
 */
package com.bosch.smartlife.data;

import android.text.Html;

import com.bosch.smartlife.webInterface.WebAPIResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillDetailResult extends WebAPIResult {

    private String name;
    private String intro;
    private String category;
    private String iconUrl;
    private String sample;
    private String provider;

    @Override
    public WebAPIResult fromJSON(String json) {
        try {
            jsonObject = new JSONObject(json);
            // success and data are required. If either is missing, the catch below records the
            // message with error code -10, and fields set before the failure keep their values.
            success = jsonObject.getBoolean("success");
            JSONObject data = jsonObject.getJSONObject("data");
            if (data.has("name")) {
                this.name = data.getString("name");
            }
            if (data.has("samples")) {
                parseSample(data.getString("samples"));
            }
            if (data.has("iconImgUrl")) {
                // "http:" is put in front of the raw value, so a value starting with "//" becomes
                // an http URL.
                this.iconUrl = "http:" + data.getString("iconImgUrl");
            }
            if (data.has("category")) {
                this.category = data.getString("category");
            }
            if (data.has("serviceProviders")) {
                parseProviders(data.getString("serviceProviders"));
            }
            if (data.has("longDesc")) {
                this.intro = data.getString("longDesc");
            }
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return this;
    }

    @SuppressWarnings("all")
    private void parseProviders(String str) {
        // Every '@' is removed, including any inside values. A string shorter than two characters
        // makes substring throw StringIndexOutOfBoundsException, which this catch does not handle,
        // so the exception leaves fromJSON too.
        try {
            // The value is wrapped in brackets, prefixed with '@' and has escaped quotes
            String providerStr = str.substring(1, str.length() - 1).replace("@", "").replace("\\\"", "\"");
            JSONObject jsonObject = new JSONObject(providerStr);
            if (jsonObject.has("service_provider")) {
                JSONArray providerArray = jsonObject.getJSONArray("service_provider");
                if (providerArray != null && providerArray.length() > 0) {
                    JSONObject providerObj = providerArray.getJSONObject(0);
                    if (providerObj.has("name")) {
                        this.provider = providerObj.getString("name");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseSample(String sampleStr) {
        try {
            JSONObject jsonObject = new JSONObject(sampleStr);
            if (jsonObject.has("new")) {
                JSONArray newArray = jsonObject.getJSONArray("new");
                // Takes the first element of the first inner array, and both arrays must be
                // non-empty. If the first element is not an array, the cast throws a
                // ClassCastException that is not caught here.
                if (newArray.length() > 0 && ((JSONArray)newArray.get(0)).length() > 0) {
                    this.sample = ((JSONArray)newArray.get(0)).get(0).toString();
                    return;
                }
            }
            // Reached only when "new" is missing or empty, so "new" wins over "old". If neither is
            // usable, sample stays null.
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

    public String getSampleHtml() {
        // The sample is HTML-escaped, shown in blue and wrapped in grey curly quotes. A null
        // sample yields just the two quotes.
        return String.format("<font color=#333333>“</font><font color=#008fe8>%s</font><font color=#333333>”</font>", Html.escapeHtml(this.sample == null ? "" : this.sample));
    }

    public String getProvider() {
        return provider;
    }

    public String getIntro() {
        return intro;
    }

}
