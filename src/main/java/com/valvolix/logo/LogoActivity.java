/*
 * Logo quiz screen that fetches a question (a logo image and four options) from the server, lets
 * the user pick one, waits five seconds, and compares the pick with the answer that came with the
 * question. A right answer posts an impression that credits earn_amount and shows a result dialog;
 * a wrong answer shows the right one and loads the next question. Each server call is a Volley
 * POST carrying the user id, with its own progress dialog dismissed in both the success and the
 * error callback. The displayed balance is a shared value in Constant that parsed replies may
 * overwrite, and two banner ads are added at start.
 */
package com.valvolix.logo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends AppCompatActivity {
    private ImageView ivLogo;
    private RadioButton rbtnA, rbtnB, rbtnC, rbtnD;
    private RadioGroup radioGroup;
    private TextView txtBalance;
    /**
     * name and earn_amount are sent with each impression and default to "quiz" and "10".
     * rightAnswer holds the current question's answer with spaces removed and stays empty until
     * the first question is parsed.
     */
    private String name = "quiz", earn_amount = "10", rightAnswer = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        Bundle data = getIntent().getExtras();
        // "point" is read only when "name" is present; if "point" is absent, Bundle.getString
        // returns null and earn_amount becomes null.
        if (data != null)
            if (data.containsKey("name")) {
                name = data.getString("name");
                earn_amount = data.getString("point");
            }

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        rbtnA = (RadioButton) findViewById(R.id.rbtnA);
        rbtnA.setTypeface(Constant.font, Typeface.NORMAL);

        rbtnB = (RadioButton) findViewById(R.id.rbtnB);
        rbtnB.setTypeface(Constant.font, Typeface.NORMAL);

        rbtnC = (RadioButton) findViewById(R.id.rbtnC);
        rbtnC.setTypeface(Constant.font, Typeface.NORMAL);

        rbtnD = (RadioButton) findViewById(R.id.rbtnD);
        rbtnD.setTypeface(Constant.font, Typeface.NORMAL);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.BOLD);
        txtName.setText("Logo Quiz");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.BOLD);
        // The cached balance is shown immediately and replaced once a reply containing "balance"
        // is parsed.
        txtBalance.setText(Constant.balance);

        initAds();

        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        // The logo is a square half the screen width, for example 540 by 540 pixels on a screen
        // 1080 pixels wide.
        ivLogo.getLayoutParams().width = Constant.screenWidth / 2;
        ivLogo.getLayoutParams().height = Constant.screenWidth / 2;

        TextView txtCheck = (TextView) findViewById(R.id.txtCheck);
        // Both buttons take one thirteenth of the screen height; on a 1920-pixel screen, integer
        // division gives 147 pixels.
        txtCheck.getLayoutParams().height = Constant.screenHeight / 13;
        txtCheck.setTypeface(Constant.font);
        txtCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A radio group allows at most one checked button, so this guard only catches the
                // case where none is picked.
                if (!(rbtnA.isChecked() || rbtnB.isChecked() || rbtnC.isChecked() || rbtnD.isChecked())) {
                    Toast.makeText(LogoActivity.this, "Please select at least one answer", Toast.LENGTH_SHORT).show();
                } else {
                    checkAns();
                }
            }
        });

        TextView txtNext = (TextView) findViewById(R.id.txtNext);
        txtNext.getLayoutParams().height = Constant.screenHeight / 13;
        txtNext.setTypeface(Constant.font);
        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping next loads a new question without sending an impression.
                getLogo(DataAPI.API_QUESTION);
            }
        });

        // The first question is requested at start; until its reply is parsed, rightAnswer is
        // still empty.
        getLogo(DataAPI.API_QUESTION);
    }

    /**
     * Shows a verifying dialog for a fixed delay before checking; the check is local, against the
     * answer received with the question, not a server call.
     */
    private void checkAns() {
        final Dialog dialog = new Dialog(LogoActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        dialog.show();

        TextView txtPleaseWait = (TextView) dialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);
        txtPleaseWait.setText("Verifying the your answer");

        // The handler binds to the main thread's looper, so the runnable runs on the UI thread
        // after 5 * 1000 = 5000 milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been closed during the wait; returning here avoids
                // touching its dialog or starting requests for a destroyed activity.
                if (isDestroyed()) return;
                dialog.dismiss();
                // The strings are compared exactly: the pick is one of "a" to "d", and the server
                // answer has had its spaces removed, so " a " matches but "A" does not.
                if (selectedAns().equals(rightAnswer)) {
                    sendImpression(DataAPI.API_IMPRESSION);
                } else {
                    Toast.makeText(LogoActivity.this, "Wrong Answer...! Right Answer is: " + rightAnswer, Toast.LENGTH_SHORT).show();
                    getLogo(DataAPI.API_QUESTION);
                }
            }
        }, 5 * 1000);
    }

    /**
     * Maps the checked button to "a", "b", "c" or "d", testing them in that order, and returns an
     * empty string when none is checked.
     */
    private String selectedAns() {
        String selected = "";
        if (rbtnA.isChecked()) {
            selected = "a";
        } else if (rbtnB.isChecked()) {
            selected = "b";
        } else if (rbtnC.isChecked()) {
            selected = "c";
        } else if (rbtnD.isChecked()) {
            selected = "d";
        }
        return selected;
    }

    /**
     * Adds two banners, one from the first id in Constant.bannerIds and one from the second.
     */
    private void initAds() {
        initAds1();
        initAds2();
    }

    private void initAds1() {
        final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // No banner is added when bannerIds is null. A missing index makes getString throw inside
        // the try, and the exception is only logged; each banner has its own method and try, so
        // one failing does not stop the other.
        if (Constant.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Constant.bannerIds.getString(0));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.adView1);
                // The view is added to its container whether or not loadAd was called.
                adContainer.addView(mAdView);
                // The listener is attached after loadAd. Opening the ad sets the shared
                // isClickedOnFullScreen flag and closing it clears the flag, so code elsewhere can
                // tell whether the user has an ad open.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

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
    }

    private void initAds2() {
        final ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if (Constant.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                // The two ad methods differ only in the id index and the container they fill.
                mAdView.setAdUnitId(Constant.bannerIds.getString(1));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.adView2);
                adContainer.addView(mAdView);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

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
    }

    /**
     * The balance is updated before the status is checked, so a failed reply can still refresh it.
     * On "success" the reply must contain "logo", "a" to "d" and "answer"; a missing key raises
     * JSONException and shows the generic error while the previous options stay on screen.
     */
    private void parseLogoResponse(String response) {
        try {
            JSONObject jObject = new JSONObject(response);

            Constant.balance = jObject.has("balance") ? jObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            if (jObject.getString("status").equals("success")) {
                String logo = jObject.getString("logo");
                // Spaces are removed from the option texts as well as from the answer, so an
                // option "New York" is displayed as "NewYork".
                String a = jObject.getString("a").replace(" ", "");
                String b = jObject.getString("b").replace(" ", "");
                String c = jObject.getString("c").replace(" ", "");
                String d = jObject.getString("d").replace(" ", "");
                rightAnswer = jObject.getString("answer").replace(" ", "");

                // Picasso loads the URL asynchronously and shows the launcher icon while loading
                // and if loading fails.
                Picasso.with(this)
                        .load(logo)
                        .error(R.drawable.ic_launcher)
                        .placeholder(R.drawable.ic_launcher)
                        .into(ivLogo);

                rbtnA.setText(a);
                rbtnB.setText(b);
                rbtnC.setText(c);
                rbtnD.setText(d);
            } else {
                if (jObject.has("message")) {
                    Constant.showAlertDialog(LogoActivity.this, "Response from Server", jObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(LogoActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void getLogo(String url) {
        // The selection is cleared first, so an earlier pick never carries over to the next
        // question, even if this request fails.
        radioGroup.clearCheck();

        final Dialog progressDialog = new Dialog(LogoActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        // The dialog is dismissed only in the response and error callbacks, so the user stays
        // blocked until Volley delivers one of them.
        StringRequest getLogoRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();
                parseLogoResponse(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Constant.showAlertDialog(LogoActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // An initial timeout of 0 milliseconds is passed together with the library's default retry
        // count and backoff multiplier.
        getLogoRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests go through a queue obtained from Constant rather than a new queue per call.
        RequestQueue requestQueue = Constant.getRequestQueue(LogoActivity.this);
        requestQueue.add(getLogoRequest);
    }

    private void sendImpression(String url) {
        final Dialog progressDialog = new Dialog(LogoActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest sendImpressionRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();
                parseImpressionResponse(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Constant.showAlertDialog(LogoActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The impression reports a fixed impression_status of "1", the name and amount
                // from the intent, and the current Wi-Fi status; the server reply decides the
                // outcome.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("earn_amount", earn_amount);
                params.put("impression_status", "1");
                params.put("wifi_status", Constant.getWiFiStatus(LogoActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        sendImpressionRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(LogoActivity.this);
        requestQueue.add(sendImpressionRequest);
    }

    private void parseImpressionResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The new balance is stored but not displayed here; txtBalance is refreshed only when
            // the next question's reply is parsed.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;

            // A status other than "success" or "fail" shows nothing, while a missing "message"
            // throws and shows the exception alert.
            if (jsonObject.getString("status").equals("success")) {
                showDialog(this, jsonObject.getString("message"), true);
            } else if (jsonObject.getString("status").equals("fail")) {
                showDialog(this, jsonObject.getString("message"), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(LogoActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way on. After success the button
     * loads a new question; after failure the old question and selection remain. In both cases it
     * requests an interstitial ad before dismissing.
     */
    private void showDialog(final Context context, String message, final boolean isSuccess) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_success);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(false);

            ImageView ivIcon = (ImageView) dialog.findViewById(R.id.imageView);
            ivIcon.getLayoutParams().width = Constant.screenWidth / 3;
            ivIcon.getLayoutParams().height = Constant.screenWidth / 3;
            if (isSuccess) {
                ivIcon.setBackgroundResource(R.drawable.ic_success);
            } else {
                ivIcon.setBackgroundResource(R.drawable.ic_error);
            }

            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Constant.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            final TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Constant.font, Typeface.BOLD);
            txtTitle.setText("Response");

            final TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Constant.font, Typeface.BOLD);
            // The button is four fifths of the screen width (864 pixels on a 1080-pixel screen)
            // and one thirteenth of its height.
            txtOkay.getLayoutParams().width = (Constant.screenWidth) * 4 / 5;
            txtOkay.getLayoutParams().height = (Constant.screenHeight) / 13;
            txtOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSuccess)
                        getLogo(DataAPI.API_QUESTION);
                    Constant.showInterstitialAds(LogoActivity.this);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            // Any failure while building the dialog is only logged, leaving no dialog on screen
            // and no new question loaded.
            e.printStackTrace();
        }
    }
}
