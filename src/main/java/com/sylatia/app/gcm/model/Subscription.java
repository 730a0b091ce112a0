/*
 * Carries a subscription's order and product identifiers, its start and expiry times in
 * milliseconds, and its canceled, expired and paused flags. All fields are public and final, so an
 * instance cannot change once the constructor has set them.
 */
package com.sylatia.app.gcm.model;

public class Subscription {

	public final String orderId;
	public final String productId;
	public final long startTimeMillis;
	public final long expiryTimeMillis;

	public final boolean isCanceled;
	public final boolean isExpired;
	public final boolean isPaused;

	public Subscription(String orderId, String productId, long startTimeMillis, long expiryTimeMillis,
	                    boolean isCanceled, boolean isExpired, boolean isPaused) {
		this.orderId = orderId;
		this.productId = productId;
		this.startTimeMillis = startTimeMillis;
		this.expiryTimeMillis = expiryTimeMillis;
		this.isCanceled = isCanceled;
		this.isExpired = isExpired;
		this.isPaused = isPaused;
	}

}
