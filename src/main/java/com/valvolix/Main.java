/*
 * Home screen of the app: it shows the user's balance from the shared state in Constant, adds a
 * banner ad, and wires each menu tile to open another screen, open the store listing or fetch an
 * invite message. Most tiles start a screen for a result and then call
 * Constant.showInterstitialAds. When any started screen returns, onActivityResult reads
 * Constant.balance again, so the header shows changes made there. The invite tile posts the user
 * id through the shared Volley queue and shows a progress dialog until the reply arrives. A
 * successful message then goes to the system share chooser, and leaving needs two back presses
 * within two seconds.
 */
package com.valvolix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valvolix.dice.DiceActivity;
import com.valvolix.faq.FAQActivity;
import com.valvolix.logo.LogoActivity;
import com.valvolix.notification.NotificationActivity;
import com.valvolix.number.LNActivity;
import com.valvolix.purse.Purse;
import com.valvolix.redeem.RedeemDetailActivity;
import com.valvolix.spinner.SpinnerActivity;
import com.valvolix.support.SupportActivity;
import com.valvolix.verify.VerifyActivity;
import com.valvolix.wage.WageActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Expects Second.init to have set Constant.font, Constant.screenWidth and the user fields before
 * this activity is created, because every tile's layout and typeface is built from them.
 */
public class Main extends AppCompatActivity {

    /**
     * Window in milliseconds in which a second back press really exits; onBackPressed compares it
     * against mBackPressed.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press after launch always fails the check (0 + 2000 is far below the current time)
     * and only shows the toast.
     */
    private long mBackPressed;

    /**
     * Kept as a field rather than a local because onActivityResult rewrites its text each time a
     * started screen returns.
     */
    private TextView txtBalance;

    /**
     * When Constant.isAdsClickable is false, the overlay image is shown and its empty listener
     * takes the taps that land on it; when true, it is hidden. The banner is then built in code
     * from the first entry of Constant.bannerIds. If reading that id or building the view throws,
     * the catch logs it and the screen carries on without a banner.
     */
    private void initAds() {
        ImageView imgAds = (ImageView) findViewById(R.id.imageView);
        if (Constant.isAdsClickable) {
            imgAds.setVisibility(View.INVISIBLE);
        } else {
            imgAds.setVisibility(View.VISIBLE);
        }
        // Swallow clicks on the ad overlay
        imgAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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
            LinearLayout adContainer = (LinearLayout) findViewById(R.id.adView);
            adContainer.addView(adView);
            // Keeps Constant.isClickedOnFullScreen true only between the banner's ad opening and
            // closing, so other code can tell that the ad's full-screen content is up.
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
     * Builds every tile in the same pattern: a click handler, an icon sized from the screen width,
     * and the shared bold typeface on its two labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.BOLD);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.BOLD);
        txtBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, Purse.class);
                // The request codes passed here (100, 101, 1001) are not checked in
                // onActivityResult, so any returning screen triggers the balance refresh.
                startActivityForResult(intent, 100);
                Constant.showInterstitialAds(Main.this);
            }
        });
        // Shows the balance as it stands now; onActivityResult repeats this after each return from
        // a started screen.
        txtBalance.setText(Constant.balance);
        initAds();

        //TODAY OFFER
        LinearLayout layoutTodayOffer = (LinearLayout) findViewById(R.id.layoutTodayOffer);
        layoutTodayOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, WageActivity.class);
                startActivityForResult(intent, 100);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgTodayOffer = (ImageView) findViewById(R.id.imageViewTodayOffer);
        // Changing the layout params in onCreate, before the first layout pass, is enough for the
        // new size to apply. On a screen 1080 px wide the upper-row icons become 216 px squares,
        // by integer division by 5.
        imgTodayOffer.getLayoutParams().width = Constant.screenWidth / 5;
        imgTodayOffer.getLayoutParams().height = Constant.screenWidth / 5;
        TextView txtTodayOffer = (TextView) findViewById(R.id.txtTodayOffer);
        txtTodayOffer.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblTodayOffer = (TextView) findViewById(R.id.lblTodayOffer);
        lblTodayOffer.setTypeface(Constant.font, Typeface.BOLD);

        //CHECK IN
        LinearLayout layoutCheckIn = (LinearLayout) findViewById(R.id.layoutCheckIn);
        // This tile opens no screen; a tap only asks Constant to show an interstitial.
        layoutCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgCheckIn = (ImageView) findViewById(R.id.imageViewCheckIn);
        imgCheckIn.getLayoutParams().width = Constant.screenWidth / 5;
        imgCheckIn.getLayoutParams().height = Constant.screenWidth / 5;
        TextView txtCheckIn = (TextView) findViewById(R.id.txtCheckIn);
        txtCheckIn.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblCheckIn = (TextView) findViewById(R.id.lblCheckIn);
        lblCheckIn.setTypeface(Constant.font, Typeface.BOLD);

        //VERIFY
        LinearLayout layoutVerify = (LinearLayout) findViewById(R.id.layoutVerify);
        layoutVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, VerifyActivity.class);
                startActivityForResult(intent, 100);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgVerify = (ImageView) findViewById(R.id.imageViewVerify);
        imgVerify.getLayoutParams().width = Constant.screenWidth / 5;
        imgVerify.getLayoutParams().height = Constant.screenWidth / 5;
        TextView txtVerify = (TextView) findViewById(R.id.txtVerify);
        txtVerify.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblVerify = (TextView) findViewById(R.id.lblVerify);
        lblVerify.setTypeface(Constant.font, Typeface.BOLD);

        //INVITE
        LinearLayout layoutInvite = (LinearLayout) findViewById(R.id.layoutInvite);
        // Unlike the other tiles, this one starts a network request; the chooser only appears
        // later, from parseJSONResponse.
        layoutInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getShareMessage(DataAPI.API_SHARE_MESSAGE);
            }
        });
        ImageView imgInvite = (ImageView) findViewById(R.id.imageViewInvite);
        imgInvite.getLayoutParams().width = Constant.screenWidth / 5;
        imgInvite.getLayoutParams().height = Constant.screenWidth / 5;
        TextView txtInvite = (TextView) findViewById(R.id.txtInvite);
        txtInvite.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblInvite = (TextView) findViewById(R.id.lblInvite);
        lblInvite.setTypeface(Constant.font, Typeface.BOLD);

        //REDEEM
        LinearLayout layoutRedeem = (LinearLayout) findViewById(R.id.layoutRedeem);
        layoutRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the redeem screen with two fixed string extras it reads by the keys name
                // and type.
                Intent intent = new Intent(Main.this, RedeemDetailActivity.class);
                intent.putExtra("name", "Redeem");
                intent.putExtra("type", "domestic");
                startActivityForResult(intent, 100);
                Constant.showInterstitialAds(Main.this);

            }
        });
        ImageView imgRedeem = (ImageView) findViewById(R.id.imageViewRedeem);
        // The lower-row icons use a sixth of the width, so a 1080 px screen gives 180 px squares.
        imgRedeem.getLayoutParams().width = Constant.screenWidth / 6;
        imgRedeem.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtRedeem = (TextView) findViewById(R.id.txtRedeem);
        txtRedeem.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblRedeem = (TextView) findViewById(R.id.lblRedeem);
        lblRedeem.setTypeface(Constant.font, Typeface.BOLD);

        //WHEEL
        LinearLayout layoutWheel = (LinearLayout) findViewById(R.id.layoutWheel);
        layoutWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, SpinnerActivity.class);
                startActivityForResult(intent, 101);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgWheel = (ImageView) findViewById(R.id.imageViewWheel);
        imgWheel.getLayoutParams().width = Constant.screenWidth / 6;
        imgWheel.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtWheel = (TextView) findViewById(R.id.txtWheel);
        txtWheel.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblWheel = (TextView) findViewById(R.id.lblWheel);
        lblWheel.setTypeface(Constant.font, Typeface.BOLD);


        //DICE
        LinearLayout layoutDice = (LinearLayout) findViewById(R.id.layoutDice);
        layoutDice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, DiceActivity.class);
                startActivityForResult(intent, 100);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgDice = (ImageView) findViewById(R.id.imageViewDice);
        imgDice.getLayoutParams().width = Constant.screenWidth / 6;
        imgDice.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtDice = (TextView) findViewById(R.id.txtDice);
        txtDice.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblDice = (TextView) findViewById(R.id.lblDice);
        lblDice.setTypeface(Constant.font, Typeface.BOLD);

        //LuckyNumber
        LinearLayout layoutLuckyNumber = (LinearLayout) findViewById(R.id.layoutLuckyNumber);
        layoutLuckyNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, LNActivity.class);
                startActivityForResult(intent, 1001);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgLuckyNumber = (ImageView) findViewById(R.id.imageViewLuckyNumber);
        imgLuckyNumber.getLayoutParams().width = Constant.screenWidth / 6;
        imgLuckyNumber.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtLuckyNumber = (TextView) findViewById(R.id.txtLuckyNumber);
        txtLuckyNumber.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblLuckyNumber = (TextView) findViewById(R.id.lblLuckyNumber);
        lblLuckyNumber.setTypeface(Constant.font, Typeface.BOLD);

        //QUIZ
        LinearLayout layoutQuiz = (LinearLayout) findViewById(R.id.layoutQuiz);
        layoutQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, LogoActivity.class);
                startActivityForResult(intent, 1001);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgQuiz = (ImageView) findViewById(R.id.imageViewQuiz);
        imgQuiz.getLayoutParams().width = Constant.screenWidth / 6;
        imgQuiz.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtQuiz = (TextView) findViewById(R.id.txtQuiz);
        txtQuiz.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblQuiz = (TextView) findViewById(R.id.lblQuiz);
        lblQuiz.setTypeface(Constant.font, Typeface.BOLD);

        //RATE
        LinearLayout layoutRate = (LinearLayout) findViewById(R.id.layoutRate);
        layoutRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The listing URL is built from this app's own package name. If no app can
                    // handle the VIEW intent, startActivity throws, and the catch logs it so the
                    // tap has no visible effect.
                    String storeLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageView imgRate = (ImageView) findViewById(R.id.imageViewRate);
        imgRate.getLayoutParams().width = Constant.screenWidth / 6;
        imgRate.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtRate = (TextView) findViewById(R.id.txtRate);
        txtRate.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblRate = (TextView) findViewById(R.id.lblRate);
        lblRate.setTypeface(Constant.font, Typeface.BOLD);

        //NOTIFICATION
        LinearLayout layoutNotification = (LinearLayout) findViewById(R.id.layoutNotification);
        layoutNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, NotificationActivity.class);
                startActivityForResult(intent, 1001);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgNotification = (ImageView) findViewById(R.id.imageViewNotification);
        imgNotification.getLayoutParams().width = Constant.screenWidth / 6;
        imgNotification.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtNotification = (TextView) findViewById(R.id.txtNotification);
        txtNotification.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblNotification = (TextView) findViewById(R.id.lblNotification);
        lblNotification.setTypeface(Constant.font, Typeface.BOLD);

        //FAQ
        LinearLayout layoutFaq = (LinearLayout) findViewById(R.id.layoutFaq);
        layoutFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, FAQActivity.class);
                startActivityForResult(intent, 1001);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgFaq = (ImageView) findViewById(R.id.imageViewFaq);
        imgFaq.getLayoutParams().width = Constant.screenWidth / 6;
        imgFaq.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtFaq = (TextView) findViewById(R.id.txtFaq);
        txtFaq.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblFaq = (TextView) findViewById(R.id.lblFaq);
        lblFaq.setTypeface(Constant.font, Typeface.BOLD);

        //SUPPORT
        LinearLayout layoutSupport = (LinearLayout) findViewById(R.id.layoutSupport);
        layoutSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, SupportActivity.class);
                startActivityForResult(intent, 1001);
                Constant.showInterstitialAds(Main.this);
            }
        });
        ImageView imgSupport = (ImageView) findViewById(R.id.imageViewSupport);
        imgSupport.getLayoutParams().width = Constant.screenWidth / 6;
        imgSupport.getLayoutParams().height = Constant.screenWidth / 6;
        TextView txtSupport = (TextView) findViewById(R.id.txtSupport);
        txtSupport.setTypeface(Constant.font, Typeface.BOLD);
        TextView lblSupport = (TextView) findViewById(R.id.lblSupport);
        lblSupport.setTypeface(Constant.font, Typeface.BOLD);
    }

    /**
     * The progress dialog uses a translucent theme and a transparent window background, so only
     * the custom progress layout shows over the screen. Whether it can be cancelled depends on
     * Constant.isDialogCancelable. Both the success and the error listener dismiss it first, so it
     * never outlives the request.
     */
    private void getShareMessage(String url) {


        final Dialog progressDialog = new Dialog(Main.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);


        // Volley calls these listeners on the main thread, which lets them dismiss the dialog and
        // start activities directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                parseJSONResponse(response);


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                // Any transport or HTTP error ends with the same generic alert from Constant; the
                // reply body is not inspected.
                Constant.showAlertDialog(Main.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> networkData = new HashMap<String, String>();
                networkData.put("user_id", Constant.userId);
                return networkData;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Uses a zero initial timeout with Volley's default retry count and backoff multiplier;
        // the underlying HTTP connection treats a zero timeout as no limit.
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the queue shared through Constant instead of creating a new queue for each tap.
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(request);

    }

    /**
     * Opens the share chooser only when status is success and a message key is present. For
     * example, {"status":"success","message":"Join me"} shares "Join me", while {"status":"fail"}
     * does nothing at all. A body that is not JSON, or that has no status key, makes a getter
     * throw, and the catch then shows the generic alert.
     */
    private void parseJSONResponse(String strResponse) {


        try {
            JSONObject response = new JSONObject(strResponse);
            if (response.getString("status").equals("success")) {

                if (response.has("message")) {

                    String message = response.getString("message");

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The subject and the chooser title are fixed texts; only the body text comes
                    // from the server.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Via");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Constant.showAlertDialog(Main.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }
    // BACK BUTTON FUNCTIONALITY

    @Override
    public void onBackPressed() {
        // Worked example: a press at t=10000 ms sees 0 + 2000 < 10000, so it shows the toast and
        // records 10000. A press at 11500 sees 12000 > 11500 and exits. A press at 12500 instead
        // would show the toast again and record 12500.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            // Returning here skips the timestamp update below, which only matters for presses that
            // showed the toast.
            return;
        } else {
            Toast.makeText(getBaseContext(), "Tap back button in order to exit", Toast.LENGTH_SHORT).show();
        }

        mBackPressed = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request and result code, rereading Constant.balance so any change made
        // while the other screen was open reaches the header.
        txtBalance.setText(Constant.balance);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
