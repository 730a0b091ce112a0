package com.sylatia.commonlib.retrofit.sdkapi.model;

/**
 * Temporary AWS credentials. expiry is ISO-8601 UTC text, e.g. "2026-12-17T10:00:00Z".
 */
public class SdkCredentials {
    public String access_key_id;
    public String secret_key;
    public String session_token;
    public String expiry;
}
