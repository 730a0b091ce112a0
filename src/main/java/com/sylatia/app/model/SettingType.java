/*
 * Kinds of setting row used by SettingModel; ENVIRONMENT is the only one.
 */
package com.sylatia.app.model;

public enum SettingType {
	ENVIRONMENT
}
