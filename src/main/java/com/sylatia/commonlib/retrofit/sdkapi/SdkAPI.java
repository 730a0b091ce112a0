package com.sylatia.commonlib.retrofit.sdkapi;

import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The SDK backend's credentials call, relative to its base URL.
 */
public interface SdkAPI {
    @GET("credentials")
    Call<SdkCredentials> getSdkCredentials();
}
