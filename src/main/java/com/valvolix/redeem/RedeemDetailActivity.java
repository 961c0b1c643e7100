package com.valvolix.redeem;

import android.support.v7.app.AppCompatActivity;

public class RedeemDetailActivity extends AppCompatActivity {
}
