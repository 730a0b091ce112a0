/*
 * Holds a family code and its lifetime in seconds. It is built either from explicit values or by
 * parsing a JSON response body.
 */
package com.sylatia.app.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

public class FamilyCode {

    @SerializedName("code")
    private String code;

    @SerializedName("expires_in")
    private Integer expiresInSeconds;

    /**
     * body must be a String holding a JSON object with "code" and "expires_in". If a key is
     * missing, get returns null and the read on it throws. JSON that is not an object fails at
     * getAsJsonObject.
     */
    public FamilyCode(Object body) {
        JsonElement jsonElement = JsonParser.parseString((String)body);
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        setCode(jsonObject.get("code").getAsString());
        setExpiresInSeconds(jsonObject.get("expires_in").getAsInt());
    }

    public FamilyCode(String code, Integer expiresInSeconds) {
        this.code = code;
        this.expiresInSeconds = expiresInSeconds;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public void setExpiresInSeconds(Integer expiresInSeconds) {
        this.expiresInSeconds = expiresInSeconds;
    }

}
