/*
 * Holds one subscription notification: type name, product and order identifiers, start, expiry and
 * event times in milliseconds, a notification type and a cancel reason. All fields are final and
 * set only by the constructor.
 */
package com.sylatia.app.gcm.model;

import com.google.gson.annotations.SerializedName;

public class SubscriptionNotification {

	/**
	 * Gson reads and writes this field under the JSON key "Type", while the other fields keep
	 * their own names.
	 */
	@SerializedName("Type")
	public final String typeName;

	public final long startTimeMillis;
	public final String productId;
	public final String orderId;
	public final long expiryTimeMillis;
	public final SubscriptionNotificationType notificationType;
	public final String cancelReason;
	public final long eventTimeMillis;

	public SubscriptionNotification(String typeName, long startTimeMillis, String productId, String orderId, long expiryTimeMillis,
	                                SubscriptionNotificationType notificationType, String cancelReason, long eventTimeMillis) {
		this.typeName = typeName;
		this.startTimeMillis = startTimeMillis;
		this.productId = productId;
		this.orderId = orderId;
		this.expiryTimeMillis = expiryTimeMillis;
		this.notificationType = notificationType;
		this.cancelReason = cancelReason;
		this.eventTimeMillis = eventTimeMillis;
	}
}
