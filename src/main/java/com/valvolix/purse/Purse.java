package com.valvolix.purse;

import com.valvolix.DataAPI;
import com.valvolix.ServerListActivity;

/**
 * The wallet: the balance and what the user earned (name, amount, date), newest first, as the
 * server recorded it. The balance read here also becomes Constant.balance.
 */
public class Purse extends ServerListActivity {

    public Purse() {
        // Screen label, endpoint, then name, amount and date per row.
        super("Purse", DataAPI.API_PURSE, "name", "amount", "date");
    }
}
