/*
 * Describes the device an endpoint belongs to, as an immutable value that Gson writes with
 * Pinpoint's PascalCase keys.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

/**
 * Pinpoint's EndpointDemographic.
 */
public class Demographic {
    /**
     * The SerializedName strings are the wire keys; the Java field names can change freely, but
     * changing these strings breaks the request.
     */
    @SerializedName("AppVersion")
    public final String appVersion;
    @SerializedName("Locale")
    public final String locale;
    @SerializedName("Make")
    public final String make;
    @SerializedName("Model")
    public final String model;
    @SerializedName("ModelVersion")
    public final String modelVersion;
    @SerializedName("Platform")
    public final String platform;
    @SerializedName("PlatformVersion")
    public final String platformVersion;
    @SerializedName("Timezone")
    public final String timezone;

    /**
     * Stores every argument as given, with no checks; callers build the values themselves.
     */
    public Demographic(String appVersion, String locale, String make, String model, String modelVersion,
                       String platform, String platformVersion, String timezone) {
        this.appVersion = appVersion;
        this.locale = locale;
        this.make = make;
        this.model = model;
        this.modelVersion = modelVersion;
        this.platform = platform;
        this.platformVersion = platformVersion;
        this.timezone = timezone;
    }
}
