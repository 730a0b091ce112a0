/*
 * Member roles; FamilyMember compares its status string with these constant names.
 */
package com.sylatia.app.model;

@SuppressWarnings("unused")
public enum Status {
	PARENT,
	CHILD,
	SINGLE,
	PENDING
}
