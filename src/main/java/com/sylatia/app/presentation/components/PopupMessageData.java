/*
 * Wraps a list of popup messages; the list is null until something assigns it.
 */
package com.sylatia.app.presentation.components;

import java.util.List;

public class PopupMessageData {
    public List<PopupMessage> messages;
}
