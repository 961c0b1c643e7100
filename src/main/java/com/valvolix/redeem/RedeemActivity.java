/*
 * Shows one redeem method's name and the shared balance in the toolbar, and swaps a fresh tab
 * fragment into R.id.container on each tab tap. The static txtBalance is set in onCreate, so
 * setActionBarBalance writes into the RedeemActivity created most recently. The toolbar's
 * navigation icon closes the screen.
 */
package com.valvolix.redeem;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.valvolix.Constant;
import com.valvolix.R;

/**
 * One redeem method, chosen on RedeemDetailActivity (which fills the statics): a Redeem tab with
 * RedeemFragment and a History tab with RedeemHistoryFragment. The extra isPointTransfer opens
 * History.
 */
public class RedeemActivity extends AppCompatActivity {
    /**
     * These keep the method's values as text, as RedeemDetailActivity copies them from the server
     * item; the "0" defaults hold until a method is chosen.
     */
    public static String name = "", rate = "0", point = "0", charge = "0", charge_type = "", currency = "";
    public static int min_point, max_point;
    public static boolean isInternational;

    // The toolbar balance of the screen shown last; the fragments update it through setActionBarBalance.
    private static TextView txtBalance;
    private TextView txtRedeem, txtHistory;

    /**
     * Does nothing until some RedeemActivity has run onCreate, and reads Constant.balance at call
     * time, so it shows the latest balance.
     */
    public static void setActionBarBalance() {
        if (txtBalance != null) {
            txtBalance.setText(Constant.balance);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(name);
        // Assigned before setActionBarBalance below, so that call writes into this screen's view.
        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        setActionBarBalance();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        txtRedeem = findViewById(R.id.txtRedeem);
        txtHistory = findViewById(R.id.txtHistory);
        View.OnClickListener tab = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any view other than txtHistory opens the Redeem tab.
                showTab(view == txtHistory);
            }
        };
        txtRedeem.setOnClickListener(tab);
        txtHistory.setOnClickListener(tab);
        // Without the extra the default false opens the Redeem tab.
        showTab(getIntent().getBooleanExtra("isPointTransfer", false));
    }

    /**
     * The chosen tab is bold at full opacity and the other is normal at 0.6. Each call builds a
     * new fragment, so tapping the shown tab again recreates it.
     */
    private void showTab(boolean history) {
        txtRedeem.setTypeface(Constant.font, history ? Typeface.NORMAL : Typeface.BOLD);
        txtRedeem.setAlpha(history ? 0.6f : 1f);
        txtHistory.setTypeface(Constant.font, history ? Typeface.BOLD : Typeface.NORMAL);
        txtHistory.setAlpha(history ? 1f : 0.6f);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, history ? new RedeemHistoryFragment() : new RedeemFragment()).commit();
    }
}
