/*
 * Holds one popup message in public fields, each with a default that stays when nothing assigns
 * it, such as the "-1" id and both buttons disabled.
 */
package com.sylatia.app.presentation.components;

public class PopupMessage {
    public String notification_text = "";
    public String content_text = "# Empty popup";

    public String button_redirect_text = "";
    public String button_redirect_link = "";
    public boolean button_redirect_enabled = false;

    public String button_close_text = "";
    public boolean button_close_enabled = false;

    public String id = "-1";
    public boolean show_to_subscribers = false;
    public boolean show_to_nonsubscribers = false;

    public boolean enabled = false;
    public long created_timestamp = 0;

}
