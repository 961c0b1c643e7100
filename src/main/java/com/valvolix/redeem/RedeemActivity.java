package com.valvolix.redeem;

import android.support.v7.app.AppCompatActivity;

public class RedeemActivity extends AppCompatActivity {
    public static String name = "", rate = "0", point = "0", charge = "0", charge_type = "", currency = "";
    public static int min_point, max_point;
    public static boolean isInternational;

    public static void setActionBarBalance() {
    }
}
