/*
 * Holds one setting row: a SettingType, an integer title and a string subtitle, each readable and
 * replaceable through a getter and setter.
 */
package com.sylatia.app.model;

public class SettingModel {
	private SettingType mType;
	private int mTitle;
	private String mSubtitle;

	public SettingModel(SettingType type, int title, String subtitle) {
		this.mType = type;
		this.mTitle = title;
		this.mSubtitle = subtitle;
	}

	public int getTitle() {
		return mTitle;
	}

	public void setTitle(int title) {
		this.mTitle = title;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public void setSubtitle(String subtitle) {
		this.mSubtitle = subtitle;
	}

	public SettingType getType() {
		return mType;
	}

	public void setType(SettingType type) {
		this.mType = type;
	}
}
