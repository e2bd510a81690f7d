/*
 * Parses a bind response that carries a redirect URL. It keeps the raw JSON so that toString
 * returns exactly the text received, or null before fromJSON is called.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.IWebAPIResult;

import org.json.JSONException;
import org.json.JSONObject;

public class TaoBaoBindResult implements IWebAPIResult {

    private String redirectUrl;
    private String json;

    private String errorMessage;
    private int resultCode;

    @Override
    public void setError(String errorMessage, int resultCode) {
        this.errorMessage = errorMessage;
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return json;
    }

    @Override
    public TaoBaoBindResult fromJSON(String json) {
        this.json = json;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("redirect_url")) {
                this.redirectUrl = jsonObject.getString("redirect_url");
                // resultCode becomes 1 only when redirect_url is present. Otherwise it stays 0 or
                // whatever setError set, and a parse failure is only logged, without calling
                // setError.
                resultCode = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

}
