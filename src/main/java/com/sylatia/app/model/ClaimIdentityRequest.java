package com.sylatia.app.model;

/**
 * Body of the claim-identity request: {"receipt": {...}}.
 */
public class ClaimIdentityRequest {

    private final Receipt receipt;

    public ClaimIdentityRequest(Receipt receipt) {
        this.receipt = receipt;
    }
}
