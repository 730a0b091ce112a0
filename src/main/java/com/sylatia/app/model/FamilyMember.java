/*
 * Describes one family member by id, status string and alias. Role checks compare the status with
 * Status constant names, and isCurrentUser and isAdmin also use the id held by
 * MasterServiceBroker.
 */
package com.sylatia.app.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class FamilyMember {
	@SerializedName("alias")
	private String alias;
	@SerializedName("id")
	private String id;

	@SerializedName("status")
	private String status;

	@SerializedName("expires_in")
	private long expiresInSeconds;

	public FamilyMember(String id, String status, String alias) {
		this.id = id;
		this.status = status;
		this.alias = alias;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Status must be non-null here and in isAdmin and isPending. An enum's toString gives its
	 * constant name, such as "CHILD".
	 */
	public boolean isActive() {
		return this.getStatus().equals(Status.CHILD.toString());
	}

	public boolean isCurrentUser() {
		return MasterServiceBroker.getInstance().getShazingID().equals(this.getId());
	}

	/**
	 * Uppercases the whole alias, then takes its first character, so "bob" gives "B". A null or
	 * empty alias gives "".
	 */
	public String getAliasFirstLetterUppercase() {
		if (this.alias == null || this.alias.length() == 0) {
			return "";
		}
		return this.alias.toUpperCase().substring(0, 1);
	}

	public boolean isAdmin() {
		return this.getStatus().equals(Status.PARENT.toString()) || this.isCurrentUser();
	}

	public long getExpiresInSeconds() {
		return expiresInSeconds;
	}

	public boolean isPending() {
		return this.getStatus().equals(Status.PENDING.toString());
	}

	/**
	 * Folds id, status and alias with factor 31; id must be non-null, and a null status or alias
	 * adds 0.
	 */
	public int getStatusHash() {
		int hash = id.hashCode();
		hash = 31 * hash + (status == null ? 0 : status.hashCode());
		hash = 31 * hash + (alias == null ? 0 : alias.hashCode());
		return hash;
	}
}
