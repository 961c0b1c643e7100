package com.valvolix.notification;

import android.support.v7.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
}
