/*
 * Holds the user Gson reads from the /me response and turns its status string into the two role
 * checks the app asks for.
 */
package com.sylatia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user as /me returns it. status holds a Status name.
 */
public class UserInfo {

    @SerializedName("id")
    private String id;

    @SerializedName("family_id")
    private String familyId;

    @SerializedName("status")
    private String status;

    public String getId() {
        return id;
    }

    public String getFamilyId() {
        return familyId;
    }

    /**
     * Compares by string, so a null or unrecognised status makes both this and isAdmin false.
     */
    public boolean isChild() {
        return Status.CHILD.toString().equals(status);
    }

    public boolean isAdmin() {
        return Status.PARENT.toString().equals(status);
    }
}
