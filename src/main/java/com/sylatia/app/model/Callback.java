/*
 * Receives an operation's outcome: a result object on success, or an error message.
 */
package com.sylatia.app.model;

public interface Callback {
	void success(Object result);

	void failure(String errorMessage);
}
