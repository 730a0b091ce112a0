/*
 * Groups supported apps by category tag and marks each app installed when the package manager
 * returns a launch intent for its id. It returns apps per tag, the installed apps and app count of
 * the "All Games" category, and the tag list headed by two localized labels.
 */
package com.sylatia.app.model;

import android.content.Context;

import com.sylatia.app.R;

import java.util.ArrayList;
import java.util.List;

public class SupportedAppContainer {
	private final Context mContext;
	private List<SupportedCategory> mSupportedCategories;

	public SupportedAppContainer(List<SupportedCategory> supportedCategories, Context context) {
		this.mSupportedCategories = supportedCategories;
		this.mContext = context;
		checkAppsInstalled();
	}

	private void checkAppsInstalled() {
		if (mSupportedCategories != null) {
			for (SupportedCategory category :  mSupportedCategories){
				for (SupportedApp app : category.getGames()){
					app.setInstalled(mContext.getPackageManager().getLaunchIntentForPackage(app.id) != null);
				}
			}
		}
	}

	/**
	 * Returns the matching category's own list, or a new empty list when no tag matches. The
	 * categories must not be null here or in getCategories.
	 */
	public List<SupportedApp> getApps(String category){
		for (SupportedCategory appCategory :  mSupportedCategories){
			if (category.equals(appCategory.getTag())){
				return appCategory.getGames();
			}
		}

		return new ArrayList<>();
	}

	public List<SupportedApp> getYourApps(){
		// Install state is checked again first, so apps installed or removed since construction
		// are counted correctly.
		checkAppsInstalled();
		List<SupportedApp> yourApps = new ArrayList<>();
		if (mSupportedCategories != null) {
			for (SupportedCategory appCategory :  mSupportedCategories){
				if ("All Games".equals(appCategory.getTag())){
					for (SupportedApp app : appCategory.getGames()) {
						if (app.isInstalled()) {
							yourApps.add(app);
						}
					}
				}
			}
		}

		return yourApps;
	}

	public List<String> getCategories(){
		List<String> categories = new ArrayList<>();
		// For tags "All Games" and "Puzzle" the result is the two label strings followed by "All
		// Games" and "Puzzle".
		categories.add(mContext.getString(R.string.your_apps));
		categories.add(mContext.getString(R.string.discover_load_more_games_header));
		for (SupportedCategory category : mSupportedCategories) {
			categories.add(category.getTag());
		}
		return categories;
	}

	public Integer getAppsNumber() {
		if (mSupportedCategories != null) {
			for (SupportedCategory appCategory :  mSupportedCategories){
				if ("All Games".equals(appCategory.getTag())){
					return appCategory.getGames().size();
				}
			}
		}
		return 0;
	}

}
