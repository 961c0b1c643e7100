package com.valvolix.support;

import android.support.v7.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {
}
