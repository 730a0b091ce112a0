/*
 * Describes one device endpoint for a batch update as an immutable value that Gson writes under
 * Pinpoint's PascalCase keys; instances go into an EndpointBatchRequest, which
 * PinpointAPI.updateEndpoint sends.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One endpoint of Pinpoint's UpdateEndpointsBatch request.
 */
public class EndpointBatchItem {
    @SerializedName("ChannelType")
    public final ChannelType channelType;
    @SerializedName("Address")
    public final String address;
    @SerializedName("EffectiveDate")
    public final String effectiveDate;
    @SerializedName("OptOut")
    public final OptOutType optOut;
    @SerializedName("EndpointStatus")
    public final String endpointStatus;
    @SerializedName("Location")
    public final Location location;
    @SerializedName("Demographic")
    public final Demographic demographic;
    @SerializedName("RequestId")
    public final String requestId;
    /**
     * Each attribute name maps to a list of string values, so even a single value must be wrapped
     * in a list.
     */
    @SerializedName("Attributes")
    public final Map<String, List<String>> attributes;
    /**
     * Metric values are typed as strings in this model.
     */
    @SerializedName("Metrics")
    public final Map<String, String> metrics;
    @SerializedName("User")
    public final User user;
    @SerializedName("Id")
    public final String id;

    /**
     * Stores all twelve arguments as given, with no checks or copies, so the maps stay shared with
     * the caller.
     */
    public EndpointBatchItem(ChannelType channelType, String address, String effectiveDate, OptOutType optOut,
                             String endpointStatus, Location location, Demographic demographic, String requestId,
                             Map<String, List<String>> attributes, Map<String, String> metrics, User user, String id) {
        this.channelType = channelType;
        this.address = address;
        this.effectiveDate = effectiveDate;
        this.optOut = optOut;
        this.endpointStatus = endpointStatus;
        this.location = location;
        this.demographic = demographic;
        this.requestId = requestId;
        this.attributes = attributes;
        this.metrics = metrics;
        this.user = user;
        this.id = id;
    }
}
