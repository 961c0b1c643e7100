/*
 * Maps the history reply: a status, a flag string where only "1" enables the message button, and
 * the list of transfer records.
 */
package com.valvolix.redeem;

import java.util.ArrayList;

public class RedeemHistoryItem {
    public String status, isWhatsApp="";
    public ArrayList<RedeemHistoryItem.Content> content;
    public RedeemHistoryItem(){

    }
    public class Content {
        public Content(){

        }
        public String name, account_id, amount,  charge, charge_amount, final_amount, transaction_id, request_date, status, charge_type, active_percentage, point, reason;
    }
}
