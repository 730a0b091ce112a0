package com.sylatia.commonlib.retrofit.sdkapi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client for the SDK backend at the given base URL, which must end in "/".
 */
public class SdkAPIClient {
    private final String mBaseUrl;

    public SdkAPIClient(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public SdkAPI getClient() {
        return new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SdkAPI.class);
    }
}
