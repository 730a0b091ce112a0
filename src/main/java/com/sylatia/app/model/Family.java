/*
 * Models a family read from JSON by Gson: its id, members, creation and update times and free slot
 * count. It can report pending members, list the members in reverse, and fold all of this into one
 * status hash.
 */
package com.sylatia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

public class Family {

	@SerializedName("id")
	private String id;

	@SerializedName("members")
	private ArrayList<FamilyMember> members;

	@SerializedName("created_at")
	private Long createdAt;

	@SerializedName("updated_at")
	private Long updatedAt;

	@SerializedName("free_slots")
	private Integer freeSlots;

	public Family(String id, ArrayList<FamilyMember> members, FamilyMember shazingUserDefinedFamilyMember, Long createdAt, Long updatedAt) {
		this.id = id;
		this.members = members;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

	public String getId() { return this.id;}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<FamilyMember> getMembers() {
		return members;
	}

	/**
	 * Reverses a copy, so the stored member order is left as it is; members must not be null here.
	 */
	public ArrayList<FamilyMember> getMembersListReversed() {
		ArrayList<FamilyMember> familyMembersList = new ArrayList<>(members);
		Collections.reverse(familyMembersList);

		return familyMembersList;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Integer getFreeSlots() { return freeSlots; }

	public boolean hasPendingMembers() {
		if (members == null)
			return false;

		for (FamilyMember familyMember : members) {
			if (familyMember.isPending())
				return true;
		}
		return false;
	}

	/**
	 * Starts from the id hash, then for each member in list order multiplies by 31 and adds that
	 * member's status hash, and finishes the same way with the free slot count. With no members
	 * and 3 free slots the result is 31 * id.hashCode() + 3. id, members and freeSlots must be
	 * non-null, and the constructor does not set freeSlots.
	 */
	public int getStatusHash()
	{
		int hash = id.hashCode();

		for(FamilyMember familyMember : members)
			hash = 31 * hash + familyMember.getStatusHash();

		hash = 31 * hash + freeSlots.hashCode();
		return hash;
	}
}
