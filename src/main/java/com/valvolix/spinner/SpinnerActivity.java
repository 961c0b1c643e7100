/*
 * Runs a prize-wheel screen. It fills a twelve-slice list, hands it to the custom wheel view, and
 * spins to a random slice on each Play tap. When the wheel reports its selection, the activity
 * posts that slice's text as the earned amount to an impression endpoint. The JSON reply updates
 * the shared balance and the balance label, then opens a result dialog whose OK button requests an
 * interstitial before closing. Two banner ads are built in code, each paired with an overlay
 * image, and state flows through the instance fields data, name and earn_amount and through static
 * fields on Constant.
 */
package com.valvolix.spinner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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
import com.valvolix.spinner.model.SpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerActivity extends AppCompatActivity {

    /**
     * Slices in wheel order. The same list is given to the wheel, bounds the random target and is
     * read back by the selection listener, so all three work on the same twelve entries.
     */
    List<SpinnerItem> data = new ArrayList<>();
    /**
     * Round count handed to setRound as an integer string. It is static, so a value read from one
     * launch's extras stays for later instances started without a "name" extra.
     */
    public static String round = "10";
    private TextView txtBalance;
    /**
     * name is posted as the "name" form field. earn_amount holds the text of the last selected
     * slice and is posted as "earn_amount".
     */
    private String name = "lucky_wheel", earn_amount = "10";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spinner);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // round is read only when the "name" key is present; otherwise both keep their current
            // values.
            if (extras.containsKey("name")) {
                name = extras.getString("name");
                round = extras.getString("round");
            }
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.BOLD);
        txtName.setText("Lucky Spinner");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.BOLD);
        txtBalance.setText(Constant.balance);

        final SpinnerView luckyWheel = (SpinnerView) findViewById(R.id.luckyWheel);

        // Keeps the wheel square at four fifths of the screen width, e.g. 1080 px gives 864 by
        // 864.
        luckyWheel.getLayoutParams().width = Constant.screenWidth * 4 / 5;
        luckyWheel.getLayoutParams().height = Constant.screenWidth * 4 / 5;

        // Twelve slices follow. Texts "0" to "9" alternate blue and green, then comes another "0",
        // then a red "100" slice with a different icon. List position is the slice index used by
        // the play button and the listener.
        SpinnerItem s1 = new SpinnerItem();
        s1.text = "0";
        s1.icon = R.drawable.emoji_1;
        s1.color = ContextCompat.getColor(this, R.color.googleBlue);
        data.add(s1);

        SpinnerItem s2 = new SpinnerItem();
        s2.text = "1";
        s2.icon = R.drawable.emoji_1;
        s2.color = ContextCompat.getColor(this, R.color.googleGreen);
        data.add(s2);

        SpinnerItem s3 = new SpinnerItem();
        s3.text = "2";
        s3.icon = R.drawable.emoji_1;
        s3.color = ContextCompat.getColor(this, R.color.googleBlue);
        data.add(s3);

        SpinnerItem s4 = new SpinnerItem();
        s4.text = "3";
        s4.icon = R.drawable.emoji_1;
        s4.color = ContextCompat.getColor(this, R.color.googleGreen);
        data.add(s4);

        SpinnerItem s5 = new SpinnerItem();
        s5.text = "4";
        s5.icon = R.drawable.emoji_1;
        s5.color = ContextCompat.getColor(this, R.color.googleBlue);
        data.add(s5);

        SpinnerItem s6 = new SpinnerItem();
        s6.text = "5";
        s6.icon = R.drawable.emoji_1;
        s6.color = ContextCompat.getColor(this, R.color.googleGreen);
        data.add(s6);

        SpinnerItem s7 = new SpinnerItem();
        s7.text = "6";
        s7.icon = R.drawable.emoji_1;
        s7.color = ContextCompat.getColor(this, R.color.googleBlue);
        data.add(s7);

        SpinnerItem s8 = new SpinnerItem();
        s8.text = "7";
        s8.icon = R.drawable.emoji_1;
        s8.color = ContextCompat.getColor(this, R.color.googleGreen);
        data.add(s8);

        SpinnerItem s9 = new SpinnerItem();
        s9.text = "8";
        s9.icon = R.drawable.emoji_1;
        s9.color = ContextCompat.getColor(this, R.color.googleBlue);
        data.add(s9);

        SpinnerItem s10 = new SpinnerItem();
        s10.text = "9";
        s10.icon = R.drawable.emoji_1;
        s10.color = ContextCompat.getColor(this, R.color.googleGreen);
        data.add(s10);

        SpinnerItem s11 = new SpinnerItem();
        s11.text = "0";
        s11.icon = R.drawable.emoji_1;
        s11.color = ContextCompat.getColor(this, R.color.googleBlue);
        data.add(s11);

        SpinnerItem s12 = new SpinnerItem();
        s12.text = "100";
        s12.icon = R.drawable.emoji_2;
        s12.color = ContextCompat.getColor(this, R.color.googleRed);
        data.add(s12);

        luckyWheel.setData(data);

        // Integer.valueOf parses the string, so a non-numeric round throws NumberFormatException
        // here.
        luckyWheel.setRound(Integer.valueOf(round));

        Button play = (Button) findViewById(R.id.play);
        play.setTypeface(Constant.font, Typeface.BOLD);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is chosen here and passed to the wheel, so the slice that lands is
                // decided before the spin starts.
                int index = getRandomIndex();
                luckyWheel.startLuckyWheelWithTargetIndex(index);
            }
        });

        luckyWheel.setLuckyRoundItemSelectedListener(new SpinnerView.LuckyRoundItemSelectedListener() {
            @Override
            public void LuckyRoundItemSelected(int index) {

                // Index 0 maps to the first slice and any other index to the slice before it, e.g.
                // index 5 reads data.get(4), text "4". The text is stored before the request is
                // sent so that getParams picks it up.
                earn_amount = (index == 0) ? data.get(0).text : data.get(index - 1).text;
                sendImpression(DataAPI.API_IMPRESSION);
            }
        });

        initAds1();
        initAds2();
    }

    /**
     * nextInt(data.size() - 1) yields 0 to size-2, so with twelve slices the range is 0 to 10 and
     * index 11 is never passed as a target. An empty list makes the bound -1, and nextInt then
     * throws IllegalArgumentException.
     */
    private int getRandomIndex() {
        return new Random().nextInt(data.size() - 1);
    }

    private int getRandomRound() {
        return new Random().nextInt(10) + 15;
    }

    private void initAds1() {
        ImageView imageView = findViewById(R.id.imageView1);
        // The overlay is hidden when the shared flag allows ad clicks and is shown otherwise.
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // Consumes taps on the overlay
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Any exception while building the banner is printed and skipped. If it is thrown before
        // addView, the slot stays empty.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Constant.bannerIds.getString(0));
            if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                adView.loadAd(adRequest);
            }
            LinearLayout layout = findViewById(R.id.adView1);
            layout.addView(adView);
            // Opening and closing the ad toggles the shared Constant.isClickedOnFullScreen flag.
            adView.setAdListener(new AdListener() {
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

    /**
     * Same steps as initAds1 for the second overlay and slot, also using the unit id at position
     * 0.
     */
    private void initAds2() {
        ImageView imageView = findViewById(R.id.imageView2);
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // Consumes taps on the overlay
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Constant.bannerIds.getString(0));
            if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                adView.loadAd(adRequest);
            }
            LinearLayout layout = findViewById(R.id.adView2);
            layout.addView(adView);
            adView.setAdListener(new AdListener() {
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


    private void sendImpression(String url) {
        // A translucent dialog serves as a progress indicator. It is shown before the request is
        // queued and dismissed in both the success and error listeners, and its cancelability
        // follows the shared flag.
        final Dialog progressDialog = new Dialog(this,
                android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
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
                    public void onResponse(final String response) {
                        progressDialog.dismiss();
                        parseImpressionResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(SpinnerActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Fields are built when Volley encodes the body, so name and earn_amount carry
                // their values at send time. impression_status is always "1".
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("earn_amount", earn_amount);
                params.put("impression_status", "1");
                params.put("wifi_status", Constant.getWiFiStatus(SpinnerActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches the form-encoded body Volley builds from getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Initial timeout 0 ms, one retry, backoff multiplier 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // The shared queue from Constant runs the request, and Volley delivers both listeners on
        // the main thread, so they may update views.
        Constant.getRequestQueue(this).add(stringRequest);
    }

    private void parseImpressionResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The balance is updated before the status is checked, so it changes even on a "fail"
            // reply. An absent key keeps the old value.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            // A missing status or message throws JSONException and falls through to the generic
            // alert. A status other than "success" or "fail" shows no dialog.
            if (jsonObject.getString("status").equals("success")) {
                showDialog(SpinnerActivity.this, jsonObject.getString("message"), true);
            } else if (jsonObject.getString("status").equals("fail")) {
                showDialog(SpinnerActivity.this, jsonObject.getString("message"), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(SpinnerActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }


    private void showDialog(Context context, String message, boolean success) {
        try {
            // The dialog is made non-cancelable below, so the OK text is the only way to close it,
            // and that tap first requests an interstitial.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_success);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);

            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            // The icon is a square a third of the screen width, e.g. 1080 px gives 360 px. success
            // picks the success or error drawable.
            imageView.getLayoutParams().width = Constant.screenWidth / 3;
            imageView.getLayoutParams().height = Constant.screenWidth / 3;
            if (success) {
                imageView.setBackgroundResource(R.drawable.ic_success);
            } else {
                imageView.setBackgroundResource(R.drawable.ic_error);
            }

            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Constant.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Constant.font, Typeface.BOLD);
            txtTitle.setText("Response");

            TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Constant.font, Typeface.BOLD);
            // The button is four fifths of the screen width and a thirteenth of its height, e.g.
            // 1080 by 1920 gives 864 by 147 px.
            txtOkay.getLayoutParams().width = Constant.screenWidth * 4 / 5;
            txtOkay.getLayoutParams().height = Constant.screenHeight / 13;
            txtOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The interstitial is requested before the dialog is dismissed.
                    Constant.showInterstitialAds(SpinnerActivity.this);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
