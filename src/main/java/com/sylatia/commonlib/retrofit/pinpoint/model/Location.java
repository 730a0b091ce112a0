/*
 * Holds an endpoint location for Gson, writing its six immutable fields under the capitalized JSON
 * keys named in @SerializedName. The constructor stores each argument unchecked, so any field may
 * be null.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

/**
 * Pinpoint's EndpointLocation.
 */
public class Location {
    /**
     * Boxed Double rather than double, so a missing coordinate stays null instead of becoming 0.0.
     */
    @SerializedName("Latitude")
    public final Double latitude;
    @SerializedName("Longitude")
    public final Double longitude;
    @SerializedName("PostalCode")
    public final String postalCode;
    @SerializedName("City")
    public final String city;
    @SerializedName("Region")
    public final String region;
    @SerializedName("Country")
    public final String country;

    public Location(Double latitude, Double longitude, String postalCode, String city, String region, String country) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.postalCode = postalCode;
        this.city = city;
        this.region = region;
        this.country = country;
    }
}
