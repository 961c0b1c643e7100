/*
 * A dice screen that rolls a face from 1 to 6 on each tap and reports it to the impression
 * endpoint as the amount earned. The roll is stored in earn_amount before sendImpression runs, and
 * getParams reads that field when Volley builds the body. parseImpressionResponse copies any
 * balance in the reply into Constant.balance and shows a success or error dialog. The OK button of
 * that dialog requests an interstitial ad.
 */
package com.valvolix.dice;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DiceActivity extends AppCompatActivity {

    private TextView txtBalance, txtFace;
    /**
     * Text of the last roll, "0" until the first tap; it is posted as earn_amount.
     */
    private String earn_amount = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dice);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.BOLD);
        txtName.setText("Dice");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.BOLD);
        txtBalance.setText(Constant.balance);

        txtFace = (TextView) findViewById(R.id.txtFace);
        txtFace.setTypeface(Constant.font, Typeface.BOLD);

        Button btnRoll = (Button) findViewById(R.id.btnRoll);
        btnRoll.setTypeface(Constant.font, Typeface.BOLD);
        btnRoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(6) returns 0 to 5, so adding 1 gives 1 to 6. For example, 3 becomes "4",
                // which is shown on the face and posted.
                earn_amount = String.valueOf(new Random().nextInt(6) + 1);
                txtFace.setText(earn_amount);
                sendImpression(DataAPI.API_IMPRESSION);
            }
        });
    }

    private void sendImpression(String url) {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Back can close this dialog only if the server's flag allows it. Closing it does not
        // cancel the request, and the later reply still updates the screen.
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        parseImpressionResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(DiceActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", "dice");
                params.put("earn_amount", earn_amount);
                params.put("impression_status", "1");
                // Read when the body is built, so it reflects the network at send time.
                params.put("wifi_status", Constant.getWiFiStatus(DiceActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // A timeout of 0 with at most one retry. The backoff grows the timeout by timeout × 1.0 on
        // a retry, which stays 0 here because 0 + 0 × 1.0 = 0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        Constant.getRequestQueue(this).add(stringRequest);
    }

    private void parseImpressionResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The balance is applied before status is read, so a reply that carries a balance
            // updates the screen even when it reports failure.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);
            // If message or status is missing, getString throws and the catch shows the generic
            // error. The status comparison is exact, so "Success" counts as failure.
            showDialog(jsonObject.getString("message"), jsonObject.getString("status").equals("success"));
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(DiceActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void showDialog(String message, boolean success) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_success);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
        // The icon is a square one third of the screen width, for example 360 on a 1080-pixel-wide
        // screen. This needs screenWidth to be set first, since it starts at 0.
        imageView.getLayoutParams().width = Constant.screenWidth / 3;
        imageView.getLayoutParams().height = Constant.screenWidth / 3;
        imageView.setBackgroundResource(success ? R.drawable.ic_success : R.drawable.ic_error);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("Response");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Constant.font, Typeface.BOLD);
        // With integer division, the button spans four fifths of the width and one thirteenth of
        // the height: 864 by 147 on a 1080 by 1920 screen.
        txtOkay.getLayoutParams().width = Constant.screenWidth * 4 / 5;
        txtOkay.getLayoutParams().height = Constant.screenHeight / 13;
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is requested before the dialog closes; it loads in the background and
                // shows on this activity once ready.
                Constant.showInterstitialAds(DiceActivity.this);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
