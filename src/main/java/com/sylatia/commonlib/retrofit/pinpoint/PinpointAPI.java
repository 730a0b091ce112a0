package com.sylatia.commonlib.retrofit.pinpoint;

import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

/**
 * Pinpoint's UpdateEndpointsBatch call, relative to an app's base URL.
 */
public interface PinpointAPI {
    @PUT("endpoints")
    Call<ResponseBody> updateEndpoint(@Body EndpointBatchRequest endpointBatchRequest);
}
