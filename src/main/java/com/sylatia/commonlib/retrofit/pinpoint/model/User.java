/*
 * Holds an endpoint user for Gson: an id plus attributes, where each attribute name maps to a list
 * of string values, written under the keys UserId and UserAttributes.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Pinpoint's EndpointUser.
 */
public class User {
    @SerializedName("UserId")
    public final String userId;
    @SerializedName("UserAttributes")
    public final Map<String, List<String>> userAttributes;

    public User(String userId, Map<String, List<String>> userAttributes) {
        this.userId = userId;
        this.userAttributes = userAttributes;
    }
}
