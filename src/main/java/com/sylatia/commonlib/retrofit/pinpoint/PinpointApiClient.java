/*
 * Creates a Retrofit PinpointAPI whose OkHttp client adds host, x-amz-date, X-Amz-Security-Token
 * and Authorization headers to each request. The Authorization value is an AWS Signature Version 4
 * built from the method, the path, a fixed list of signed headers and the SHA-256 of the body.
 * getClient builds the client, and for each request the signing interceptor calls
 * getAuthorizationHeader. That method relies on getSHA256Hash, getSignatureKey, HmacSHA256 and
 * bytesToHex. The credentials and base URL are set in the constructor and are read again each time
 * the client sends a request.
 */
package com.sylatia.commonlib.retrofit.pinpoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client for Pinpoint. With credentials supplied, every request is signed with
 * AWS Signature Version 4, in the eu-central-1 region for the mobiletargeting service.
 */
public class PinpointApiClient {
    /**
     * Used when the no-argument constructor runs; Retrofit requires a base URL ending in a slash.
     */
    private String baseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/PINPOINT_TEST_APP_ID/";

    /**
     * Null means requests go out with empty security-token and Authorization headers; the
     * interceptor reads this field at request time, not when the client is built.
     */
    private SdkCredentials sdkCredentials;
    private PinpointAPI pinpointAPI;

    public PinpointApiClient() {
        init();
    }

    public PinpointApiClient(SdkCredentials sdkCredentials, String baseUrl) {
        this.sdkCredentials = sdkCredentials;
        this.baseUrl = baseUrl;
        init();
    }

    /**
     * Each call builds a new OkHttp client and Retrofit proxy and overwrites pinpointAPI. The
     * logging interceptor is added first, so it logs the request before the signing interceptor
     * adds its headers.
     */
    public PinpointAPI getClient() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(chain -> {
                    // One timestamp feeds both the x-amz-date header and the signature, so the two
                    // always agree: eight date digits, a T, six time digits and Z, in UTC.
                    String timestamp = getUTCTimestamp("yyyyMMdd'T'HHmmss'Z'");
                    // Without credentials, the security-token and Authorization headers are sent
                    // with empty values.
                    String session_token = sdkCredentials != null ? sdkCredentials.session_token : "";
                    // The signature is computed from the request as it stands, before host and
                    // x-amz-date are added below, yet it covers those values because
                    // getAuthorizationHeader rebuilds them from the URL and the same timestamp.
                    String authorization = sdkCredentials != null ? getAuthorizationHeader(chain.request(), sdkCredentials, timestamp) : "";
                    return chain.proceed(chain.request().newBuilder()
                            .addHeader("host", chain.request().url().host())
                            .addHeader("x-amz-date", timestamp)
                            .addHeader("X-Amz-Security-Token", session_token)
                            .addHeader("Authorization", authorization)
                            .build());
                })
                .build();

        pinpointAPI = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(PinpointAPI.class);
        return pinpointAPI;
    }

    /**
     * Builds the canonical request (method, path, empty query, headers, signed-header list, body
     * hash), hashes it into the string to sign together with the credential scope, then HMACs that
     * string with a key derived from the secret key and date.
     */
    private String getAuthorizationHeader(Request request, SdkCredentials sdkCredentials, String timestamp) {
        // AWS Signature Version 4
        String date_stamp = timestamp.substring(0, 8);
        String request_parameters = "";
        String payload_hash = "";
        String region = "eu-central-1";
        String service = "mobiletargeting";
        String aws_credentials = "aws4_request";
        String algorithm = "AWS4-HMAC-SHA256";

        //First round
        String endpoint = request.url().toString();
        endpoint = endpoint.replace("https://", "").replace("http://", "").replace(request.url().host(), "");
        // The content-type line is fixed text, so the signature matches only if the request
        // carries exactly that Content-Type value.
        String canonical_headers = "content-type:application/json; charset=UTF-8\nhost:" + request.url().host() + "\nx-amz-date:" + timestamp + "\n";
        // A null body is hashed as the empty string.
        payload_hash = payload_hash + getSHA256Hash(bodyToString(request.body()));
        String signed_headers = "content-type;host;x-amz-date";
        String canonical_request =
                request.method() + "\n" +
                endpoint + "\n" +
                request_parameters + "\n" +
                canonical_headers + "\n" +
                signed_headers + "\n" +
                payload_hash;
        // Scope has the form yyyyMMdd/eu-central-1/mobiletargeting/aws4_request and must match
        // both the key derivation and the Credential field of the header.
        String credential_scope = date_stamp + "/" + region + "/" + service + "/" + aws_credentials;
        String string_to_sign = algorithm + "\n" +  timestamp + "\n" +  credential_scope + "\n" + getSHA256Hash(canonical_request);

        //Second round (Calculate the signature)
        byte[] signing_key = new byte[0];
        try {
            signing_key = getSignatureKey(sdkCredentials.secret_key, date_stamp, region, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String signature = null;
        try {
            signature = bytesToHex(HmacSHA256(string_to_sign, signing_key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Third round (Build the header)
        return algorithm + " Credential=" + sdkCredentials.access_key_id + "/" + credential_scope + ", SignedHeaders=" + signed_headers + ", Signature=" + signature;
    }

    /**
     * Raw HMAC-SHA256 over the UTF-8 bytes of data; the 32-byte result becomes the next key in
     * getSignatureKey.
     */
    static byte[] HmacSHA256(String data, byte[] key) throws Exception  {
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Chains four HMACs: the secret prefixed with AWS4 keys the date, that result keys the region,
     * then the service, then the literal aws4_request.
     */
    static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) throws Exception {
        byte[] kDate = HmacSHA256(dateStamp, ("AWS4" + key).getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        byte[] kSigning = HmacSHA256("aws4_request", kService);
        return kSigning;
    }

    private static String getSHA256Hash(String data) {
        String result = null;
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash); // make it printable
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    final private static char[] hexArray = "0123456789abcdef".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask maps the signed byte to 0..255 so both table indexes stay in range; e.g.
            // byte -16 becomes 240, giving 'f' then '0'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Copies the body into an Okio buffer so it can be read as UTF-8 text for hashing.
     */
    private String bodyToString(final RequestBody body){
        try {
            final Buffer buffer = new Buffer();
            if(body != null)
                body.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }

    private String getUTCTimestamp(String formatString) {
        Date date = new Date();
        SimpleDateFormat formatUS = new SimpleDateFormat(formatString, Locale.US);
        // UTC is needed because the same string serves as the signing date and the x-amz-date
        // value.
        formatUS.setTimeZone(TimeZone.getTimeZone("utc"));
        return formatUS.format(date);
    }

    private void init() {

    }
}
