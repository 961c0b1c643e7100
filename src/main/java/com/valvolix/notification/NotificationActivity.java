package com.valvolix.notification;

import com.valvolix.DataAPI;
import com.valvolix.ServerListActivity;

/** The user's notifications (title, message, date), newest first, from the server. */
public class NotificationActivity extends ServerListActivity {

    /**
     * The three field names follow the title, message and date each entry shows.
     */
    public NotificationActivity() {
        // Screen label, endpoint, then the entry fields in row order.
        super("Notification", DataAPI.API_NOTIFICATION, "title", "message", "date");
    }
}
