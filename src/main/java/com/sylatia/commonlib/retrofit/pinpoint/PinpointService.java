/*
 * Keeps one process-wide instance that picks the SDK-backend and Pinpoint base URLs from the
 * stored environment, gets temporary SDK credentials and uses them to register a device push token
 * as a Pinpoint endpoint. Credentials are looked up first in memory, then in persisted storage
 * under SDK_CREDENTIALS, and are fetched from the backend only when absent or expired; a fetched
 * set is cached and persisted. registerPushToken waits on getSdkCredentials, then builds a signed
 * PinpointApiClient with those credentials and sends a one-item endpoint batch, reporting the HTTP
 * status or an error through its future.
 */
package com.sylatia.commonlib.retrofit.pinpoint;

import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.model.ChannelType;
import com.sylatia.commonlib.retrofit.pinpoint.model.Demographic;
import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchItem;
import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchRequest;
import com.sylatia.commonlib.retrofit.pinpoint.model.Location;
import com.sylatia.commonlib.retrofit.pinpoint.model.OptOutType;
import com.sylatia.commonlib.retrofit.pinpoint.model.User;
import com.sylatia.commonlib.retrofit.sdkapi.SdkAPIClient;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("Duplicates")
public class PinpointService {
    private String sdkApiBaseUrl;
    private String pinpointBaseUrl;
    /**
     * Shared cache read by getSdkCredentials and ensureValidSdkCredentials and overwritten from
     * the network response callback.
     */
    private SdkCredentials sdkCredentials;
    private static PinpointService pinpointService;

    private PinpointService() {
        // The environment is read only when the instance is first created, so later changes to the
        // stored value do not change these URLs.
        String environment = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD);
        if (environment.equals(CommonNetworkBroker.ENV_PROD)) {
            sdkApiBaseUrl = "https://api.sdk-backend.example/v1/";
            pinpointBaseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/PINPOINT_PROD_APP_ID/";
        } else if (environment.equals(CommonNetworkBroker.ENV_CUSTOM)) {
            String customUrl = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.CUSTOM_ENV_URL, "");
            sdkApiBaseUrl = customUrl + "/v1/";
            pinpointBaseUrl = customUrl + "/v1/apps/PINPOINT_TEST_APP_ID/";
        } else {
            sdkApiBaseUrl = "https://api.test.sdk-backend.example/v1/";
            pinpointBaseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/PINPOINT_TEST_APP_ID/";
        }
    }

    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static PinpointService getInstance() {
        if (pinpointService == null) {
            pinpointService = new PinpointService();
        }
        return pinpointService;
    }

    /**
     * Completes at once with cached or stored credentials whose expiry is still in the future;
     * otherwise starts a backend request and completes when that request answers.
     */
    public CompletableFuture<SdkCredentials> getSdkCredentials() throws Exception {
        CompletableFuture<SdkCredentials> completableFuture = new CompletableFuture<>();

        if (sdkCredentials == null) {
            //Try hitting disk
            sdkCredentials = GenericPersistenceManager.getInstance().get("SDK_CREDENTIALS", SdkCredentials.class);
        }
        if (sdkCredentials != null) {
            //Check expiry
            DateTime expiry = new DateTime(sdkCredentials.expiry, DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
            if (new DateTime().isBefore(expiry)) {
                completableFuture.complete(sdkCredentials);
                return completableFuture;
            }
        }

        //If we didn't get to complete yet, it means we need to hit the network
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                SdkAPIClient sdkAPIClient = new SdkAPIClient(sdkApiBaseUrl);
                sdkAPIClient.getClient().getSdkCredentials().enqueue(new Callback<SdkCredentials>() {
                    @Override
                    public void onResponse(Call<SdkCredentials> call, Response<SdkCredentials> response) {
                        // body() is null for a non-2xx reply, so such a fetch completes normally
                        // with null, which registerPushToken turns into a "Bad credentials"
                        // failure.
                        sdkCredentials = response.body();
                        //Persist
                        GenericPersistenceManager.getInstance().set("SDK_CREDENTIALS", sdkCredentials);
                        completableFuture.complete(sdkCredentials);
                    }

                    @Override
                    public void onFailure(Call<SdkCredentials> call, Throwable t) {
                        completableFuture.completeExceptionally(t);
                    }
                });
            }
        });
        executor.shutdown();
        return completableFuture;
    }

    public CompletableFuture<String> registerPushToken(
            String pushToken,
            Demographic demographic,
            Map<String, List<String>> metrics,
            Map<String, String> attributes,
            Location location,
            User user,
            String fcmRegId
    ) {
        CompletableFuture<String> response = new CompletableFuture<>();
        try {
            // Runs once credentials are available, on whichever thread completed that future.
            getSdkCredentials().thenAccept(sdkCredentials -> {
                if (sdkCredentials == null) {
                    response.completeExceptionally(new IOException("Bad credentials"));
                    return;
                }
                // Registers the token with channel GCM and opt-out NONE, passing null for the
                // fields this call does not supply.
                EndpointBatchItem endpointBatchItem = new EndpointBatchItem(
                        ChannelType.GCM, pushToken, null, OptOutType.NONE,
                        null, location, demographic, null,
                        metrics, attributes, user, fcmRegId
                );
                EndpointBatchRequest endpointBatchRequest = new EndpointBatchRequest(Arrays.asList(endpointBatchItem));

                // Builds a fresh signed client for each registration, so it always uses the
                // credentials just obtained.
                PinpointApiClient pinpointApiClient = new PinpointApiClient(sdkCredentials, pinpointBaseUrl);
                PinpointAPI pinpointAPI = pinpointApiClient.getClient();

                pinpointAPI.updateEndpoint(endpointBatchRequest).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> r) {
                        if (r.isSuccessful()) {
                            // Success completes with the status code as text, e.g. 202 gives
                            // "202".
                            response.complete(r.code() + "");
                        } else {
                            response.completeExceptionally(new IOException("HTTP " + r.code()));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        response.completeExceptionally(t);
                    }
                });
            }).exceptionally(t -> {
                // A failed credential fetch, or an exception above, fails the registration.
                response.completeExceptionally(t);
                // The return value is ignored; response carries the outcome.
                return null;
            });
        } catch (Exception e) {
            // getSdkCredentials declares Exception, so an exception thrown synchronously lands
            // here rather than in the chain.
            response.completeExceptionally(e);
        }

        return response;
    }
    /**
     * Runs the same cache and expiry check as getSdkCredentials but does not wait: when a fetch is
     * needed, the field is updated after this method has already returned.
     */
    private void ensureValidSdkCredentials() throws Exception {
        if (sdkCredentials == null) {
            //try fetching from disk
            sdkCredentials = GenericPersistenceManager.getInstance().get("SDK_CREDENTIALS", SdkCredentials.class);
        }
        if (sdkCredentials != null) {
            //Check expiry
            DateTime expiry = new DateTime(sdkCredentials.expiry, DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
            if (new DateTime().isBefore(expiry)) {
                //all is good
                return;
            }
        }

        //fetch & persist from network
        getSdkCredentials().thenAccept(fetchedCredentials -> {
            // getSdkCredentials has already cached and persisted the fetched set; these lines
            // store the same value again.
            sdkCredentials = fetchedCredentials;
            GenericPersistenceManager.getInstance().set("SDK_CREDENTIALS", sdkCredentials);
        });
    }

}
