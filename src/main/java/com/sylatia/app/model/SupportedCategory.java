/*
 * Pairs a category tag with its apps. getGames returns the stored list itself, so changes to it
 * affect this category.
 */
package com.sylatia.app.model;

import java.util.List;

public class SupportedCategory {

	private final String tag;
	private final List<SupportedApp> games;

	public SupportedCategory(String tag, List<SupportedApp> games) {
		this.tag = tag;
		this.games = games;
	}

	public String getTag() {
		return tag;
	}

	public List<SupportedApp> getGames() {
		return games;
	}
}
