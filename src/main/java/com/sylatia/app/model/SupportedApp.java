package com.sylatia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One game of the supported apps list. id is the game's package id.
 */
public class SupportedApp {

    @SerializedName("id")
    String id;

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    /**
     * Set from the package manager, never read from JSON.
     */
    private transient boolean installed;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
