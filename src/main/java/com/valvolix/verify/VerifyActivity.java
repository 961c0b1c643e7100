/*
 * Lets the user submit a code, together with the stored user id, to a verification endpoint and
 * then shows the server's reply. onCreate lays out the views and a banner ad. Tapping the verify
 * text checks that the input is not empty and calls sendData, which shows a progress dialog and
 * queues a form-encoded POST. parseDataResponse handles the reply by updating the balance and
 * showing a dialog. State is shared with the rest of the app through static fields on Constant,
 * such as balance, userId and the full-screen ad flag.
 */
package com.valvolix.verify;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity {

    private EditText etPoint;
    private TextView txtBalance;

    /**
     * Adds a banner built in code to the adView container, using the first entry of
     * Constant.bannerIds. Any exception here is printed and swallowed, so the screen still opens
     * without an ad. The imageView is visible only when ads are marked as not clickable.
     */
    private void initAds() {
        ImageView imageView = findViewById(R.id.imageView);
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(Constant.bannerIds.getString(0));
            if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                mAdView.loadAd(adRequest);
            }
            LinearLayout layout = findViewById(R.id.adView);
            layout.addView(mAdView);
            // Constant.isClickedOnFullScreen is true while the banner's ad is open, and closing
            // the ad resets it.
            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Constant.isClickedOnFullScreen = true;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Constant.isClickedOnFullScreen = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        initAds();
        // The title falls back to "Verify" when the intent carries no "name" extra.
        String name = "Verify";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("name")) {
            name = bundle.getString("name");
        }
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(name);
        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        txtBalance.setText(Constant.balance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar closes the screen, not only a tap on its navigation icon.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyActivity.this.finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyActivity.this.finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView txtNote = findViewById(R.id.txtNote);
        txtNote.setTypeface(Constant.font, Typeface.NORMAL);
        TextView txtVerify = findViewById(R.id.txtVerify);
        txtVerify.setTypeface(Constant.font, Typeface.NORMAL);
        txtVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty field is rejected, so a field holding only spaces is still
                // sent to the server.
                if (etPoint.getText().toString().equals("")) {
                    Toast.makeText(VerifyActivity.this, "Please Enter Parent Code", Toast.LENGTH_SHORT).show();
                } else {
                    sendData(DataAPI.API_VERIFY);
                }
            }
        });
        // The verify listener above reads etPoint only when it is clicked, and any tap comes after
        // onCreate has assigned the field here.
        etPoint = findViewById(R.id.etPoint);
        etPoint.setTypeface(Constant.font, Typeface.NORMAL);
        etPoint.getLayoutParams().height = Constant.textBoxSize;
    }

    @Override
    public void onBackPressed() {
        VerifyActivity.this.finish();
        super.onBackPressed();
    }


    private void parseDataResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The balance is updated before status is read. A reply that has a balance but no
            // status still changes Constant.balance and the view, then drops into the catch and
            // shows the internet error.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);
            // Both branches show the server message the same way. For example,
            // {"status":"failed","message":"Invalid"} keeps the old balance and shows "Invalid"
            // under the title Message.
            if (jsonObject.getString("status").equals("success")) {
                Constant.showAlertDialog(this, "Message", jsonObject.getString("message"));
            } else {
                Constant.showAlertDialog(this, "Message", jsonObject.getString("message"));
            }
        } catch (Exception e) {
            // Text that is not JSON, or a reply missing the status or message key, ends up here.
            e.printStackTrace();
            Constant.showAlertDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
    }

    private void sendData(String apiURL) {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Cancelability comes from Constant.isDialogCancelable. The dialog is dismissed in both
        // the success listener and the error listener.
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(VerifyActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            // Volley calls this when it builds the request body, so the code is read from etPoint
            // at that moment rather than when the button was tapped.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("referral_code", etPoint.getText().toString());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Passes an initial timeout of 0 ms and allows one retry, so a failed POST can be sent a
        // second time before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
