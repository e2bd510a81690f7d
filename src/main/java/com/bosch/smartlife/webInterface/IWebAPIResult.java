/*
 * Contract for reply objects: parse from JSON text, or be marked as failed.
 */
package com.bosch.smartlife.webInterface;

public interface IWebAPIResult {

    IWebAPIResult fromJSON(String json);

    void setError(String errorMessage, int resultCode);
}
