/*
 * Wraps a list of promotion codes, which is null until it is assigned.
 */
package com.sylatia.app.payment;

import java.util.List;

public class PromotionCodeContainer
{
    public List<PromotionCode> promo_codes;
}
