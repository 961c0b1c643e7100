package com.valvolix.dice;

import android.support.v7.app.AppCompatActivity;

public class DiceActivity extends AppCompatActivity {
}
