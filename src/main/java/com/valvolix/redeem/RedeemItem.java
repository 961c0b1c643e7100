/*
 * Holds a parsed list of redeem options: a status plus entries with point limits, rate, charge,
 * currency, link and icon.
 */
package com.valvolix.redeem;

import java.util.ArrayList;

public class RedeemItem {
    public String status;
    public ArrayList<Content> content = new ArrayList<>();
    public RedeemItem(){

    }
    public class Content{
        public Content(){

        }
        public String name, id, min_point, max_point, rate, point, charge_type, charge, app_link, app_icon, currency;
    }
}
