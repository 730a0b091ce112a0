/*
 * Opt-out setting with a single constant, NONE, which Gson writes by name.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

public enum OptOutType {
    NONE
}
