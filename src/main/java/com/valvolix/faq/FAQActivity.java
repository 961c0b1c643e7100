package com.valvolix.faq;

import com.valvolix.DataAPI;
import com.valvolix.ServerListActivity;

/** The questions and answers of the server's FAQ. */
public class FAQActivity extends ServerListActivity {

    /**
     * The system needs this no-argument constructor. Two keys fill each row's title and message
     * and leave the date empty.
     */
    public FAQActivity() {
        super("FAQ", DataAPI.API_FAQ, "question", "answer");
    }
}
