package com.valvolix.purse;

import android.support.v7.app.AppCompatActivity;

public class Purse extends AppCompatActivity {
}
