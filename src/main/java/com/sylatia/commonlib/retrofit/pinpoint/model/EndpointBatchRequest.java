/*
 * Wraps the endpoints of one UpdateEndpointsBatch call in the single "Item" list that Pinpoint
 * expects.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of Pinpoint's UpdateEndpointsBatch request.
 */
public class EndpointBatchRequest {
    @SerializedName("Item")
    public final List<EndpointBatchItem> item;

    public EndpointBatchRequest(List<EndpointBatchItem> item) {
        this.item = item;
    }
}
