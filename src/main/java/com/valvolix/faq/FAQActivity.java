package com.valvolix.faq;

import android.support.v7.app.AppCompatActivity;

public class FAQActivity extends AppCompatActivity {
}
