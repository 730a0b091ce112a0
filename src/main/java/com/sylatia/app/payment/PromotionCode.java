/*
 * Holds the settings of one promotion code; every string defaults to empty and enabled defaults to
 * false.
 */
package com.sylatia.app.payment;

public class PromotionCode
{
    public boolean enabled = false;

    public String code = "";

    public String google_play_offer = "";

    public String triggering_game_token = "";

    public String triggering_game_app_id = "";

    public String description = "";
}
