/*
 * Holds a subscription reported as valid: its product id, expiry value, canceled flag and owner.
 * Gson maps each field to the JSON key of the same name, and every field has a getter and setter.
 */
package com.sylatia.app.model;

import com.google.gson.annotations.SerializedName;

public class ValidSubscription {

    @SerializedName("productId")
    private String productId;

    @SerializedName("expiresAt")
    private long expiresAt;

    @SerializedName("isCanceled")
    private boolean isCanceled;

    @SerializedName("subscriptionOwner")
    private String subscriptionOwner;

    /**
     * Builds an instance directly, without JSON. Instances created by Gson fill the same fields
     * from the keys above.
     */
    public ValidSubscription(String productId, long expiresAt, boolean isCanceled, String subscriptionOwner) {
        this.productId = productId;
        this.expiresAt = expiresAt;
        this.isCanceled = isCanceled;
        this.subscriptionOwner = subscriptionOwner;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * The setter takes the name setCanceled while the getter is isCanceled; both use the
     * isCanceled field.
     */
    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public String getSubscriptionOwner() {
        return subscriptionOwner;
    }

    public void setSubscriptionOwner(String subscriptionOwner) {
        this.subscriptionOwner = subscriptionOwner;
    }
}
