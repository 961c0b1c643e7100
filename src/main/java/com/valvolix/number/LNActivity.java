/*
 * Runs a lucky-number game screen. The player types a digit and presses start, which spins a 0–9
 * wheel. When the wheel stops, the typed text is compared with the wheel's current item. A match
 * posts a form request through Volley and shows the JSON reply's message. A miss shows "Try
 * Again". The wheelScrolled flag is shared between the start button and the scroll listener, and
 * two banner ads are set up in onCreate. The balance in Constant is read here and overwritten from
 * each server reply.
 */
package com.valvolix.number;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.valvolix.number.adapters.NumericWheelAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LNActivity extends Activity {

    private TextView txtBalance;
    private EditText etNumber;
    /**
     * Default game name, posted as the "name" form field; replaced by the intent's "name" extra
     * when present.
     */
    private String name = "lucky_number";
    /**
     * Reward amount, posted unchanged as "earn_amount". It is replaced by the "point" extra only
     * when the "name" extra exists; Bundle.getString returns null if "point" is absent.
     */
    private String earn_amount = "10";
    /**
     * Set when a spin starts and cleared when it ends, so presses of start during a spin are
     * ignored.
     */
    private boolean wheelScrolled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ln);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("name")) {
                name = extras.getString("name");
                earn_amount = extras.getString("point");
            }
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.BOLD);
        txtName.setText("Lucky Number");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.BOLD);
        txtBalance.setText(Constant.balance);

        // The wheel is configured here before any click can call mixWheel on the same view id.
        initWheel(R.id.wheelVerticalView);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Constant.font, Typeface.BOLD);
        txtNote.setText("Enter your lucky number between 0 to 9 only");

        etNumber = (EditText) findViewById(R.id.etNumber);
        etNumber.setTypeface(Constant.font, Typeface.BOLD);
        // Sizes follow the screen width; for example, 1080 px gives a 540 by 154 box, since
        // integer division cuts 1080/7 to 154.
        etNumber.getLayoutParams().width = Constant.screenWidth / 2;
        etNumber.getLayoutParams().height = Constant.screenWidth / 7;

        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setTypeface(Constant.font, Typeface.BOLD);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wheelScrolled) {
                    // Only empty text is rejected. Any other text, including non-digits or "12",
                    // still spins and simply fails the string match when the wheel stops.
                    if (etNumber.getText().toString().equals("")) {
                        Constant.showAlertDialog(LNActivity.this, "Error", "Please Enter the Number First");
                    } else {
                        mixWheel(R.id.wheelVerticalView);
                    }
                }
            }
        });

        initAds1();
        initAds2();

    }

    /**
     * Shows the first overlay image only when Constant.isAdsClickable is false; its click listener
     * is empty. The method then builds a banner inside the adView1 container.
     */
    private void initAds1() {

        ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        if (Constant.isAdsClickable) {
            imageView1.setVisibility(View.INVISIBLE);
        } else {
            imageView1.setVisibility(View.VISIBLE);
        }
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        try {

            AdRequest adRequest = new AdRequest.Builder().build();
            final AdView adView1 = new AdView(this);
            adView1.setAdSize(AdSize.BANNER);
            // Both banners read index 0 of Constant.bannerIds, so they use the same unit id.
            adView1.setAdUnitId(Constant.bannerIds.getString(0));
            if (adView1.getAdSize() != null || adView1.getAdUnitId() != null) {
                adView1.loadAd(adRequest);
            }

            LinearLayout layout1 = (LinearLayout) findViewById(R.id.adView1);
            layout1.addView(adView1);

            // Keeps Constant.isClickedOnFullScreen true from the moment the banner opens until it
            // closes.
            adView1.setAdListener(new AdListener() {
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
            // Any failure while building the banner is only logged, so the screen still opens
            // without that ad.
            e.printStackTrace();
        }

    }

    /**
     * Same steps as initAds1, applied to imageView2 and the adView2 container.
     */
    private void initAds2() {

        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        if (Constant.isAdsClickable) {
            imageView2.setVisibility(View.INVISIBLE);
        } else {
            imageView2.setVisibility(View.VISIBLE);
        }
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        try {

            AdRequest adRequest = new AdRequest.Builder().build();
            final AdView adView2 = new AdView(this);
            adView2.setAdSize(AdSize.BANNER);
            adView2.setAdUnitId(Constant.bannerIds.getString(0));
            if (adView2.getAdSize() != null || adView2.getAdUnitId() != null) {
                adView2.loadAd(adRequest);
            }

            LinearLayout layout2 = (LinearLayout) findViewById(R.id.adView2);
            layout2.addView(adView2);

            adView2.setAdListener(new AdListener() {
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

    private void initWheel(int id) {
        AbstractWheel wheel = getWheel(id);
        wheel.setViewAdapter(new NumericWheelAdapter(LNActivity.this, 0, 9));
        // Math.random() is in [0,1), so the cast gives 0 to 9; for example, 0.73 becomes 7.3 and
        // then 7.
        wheel.setCurrentItem((int) (Math.random() * 10));
        wheel.addScrollingListener(scrolledListener);
        wheel.setCyclic(true);
        wheel.setEnabled(false);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
        wheel.getLayoutParams().width = Constant.screenWidth / 3;
        wheel.getLayoutParams().height = Constant.screenWidth / 2;
    }

    // Tracks scrolling and checks the entered number once the wheel stops
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(AbstractWheel wheel) {
            // Blocks the start button until onScrollingFinished clears the flag.
            wheelScrolled = true;
        }

        @Override
        public void onScrollingFinished(AbstractWheel wheel) {
            // Cleared before the result is checked, so the next start press works once the dialog
            // is closed.
            wheelScrolled = false;
            // Compares strings: the item index is turned into decimal text. "7" matches item 7,
            // but " 7" or "07" do not and lead to Try Again.
            if (etNumber.getText().toString().equals("" + wheel.getCurrentItem())) {
                sendImpression(DataAPI.API_IMPRESSION);
            } else {
                showDialog(LNActivity.this, "Try Again", false);
            }
        }
    };

    /**
     * Returns wheel by Id
     *
     * @param id the wheel Id
     * @return the wheel with passed Id
     */
    private AbstractWheel getWheel(int id) {
        return (AbstractWheel) findViewById(id);
    }

    /**
     * Scrolls the wheel to make it mixed
     *
     * @param wheelId the wheel Id
     */
    private void mixWheel(int wheelId) {
        AbstractWheel wheel = getWheel(wheelId);
        // The first argument ranges from -100 to -51, because the int cast of Math.random()*50
        // gives 0 to 49. For example, 0.5 gives scroll(-75, 7000).
        wheel.scroll(-100 + (int) (Math.random() * 50), 7000);
    }

    /**
     * Shows a full-screen translucent progress dialog, then posts the reward form to url. Both the
     * success and error callbacks dismiss the dialog before showing a result, so it never stays on
     * screen after a reply or a Volley error.
     */
    private void sendImpression(String url) {

        final Dialog dialog = new Dialog(LNActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);

        // Whether the player can back out of the wait is controlled by the shared Constant flag.
        dialog.setCancelable(Constant.isDialogCancelable);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        dialog.show();

        TextView txtPleaseWait = (TextView) dialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        parseImpressionResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Constant.showAlertDialog(LNActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("earn_amount", earn_amount);
                // Always "1"; this screen only posts when the player's number matched the wheel.
                params.put("impression_status", "1");
                params.put("wifi_status", Constant.getWiFiStatus(LNActivity.this));

                return params;

            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };

        // The DefaultRetryPolicy arguments are an initial timeout of 0 ms, one retry, and a
        // backoff multiplier of 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // Requests go through the app-wide queue from Constant, not one created for this screen.
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Expects a JSON object holding "status" and "message", plus an optional "balance". The
     * balance is applied before the status is read, so a "fail" reply can still change it. A
     * status other than "success" or "fail" shows nothing. A missing status or message, or a body
     * that is not JSON, throws JSONException and shows the generic error alert.
     */
    private void parseImpressionResponse(String response) {

        try {

            JSONObject responseObject = new JSONObject(response);

            // When the reply has no "balance" key, the current value is kept rather than cleared.
            Constant.balance = responseObject.has("balance") ? responseObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            if (responseObject.getString("status").equals("success")) {

                showDialog(LNActivity.this, responseObject.getString("message"), true);

            } else if (responseObject.getString("status").equals("fail")) {

                showDialog(LNActivity.this, responseObject.getString("message"), false);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(LNActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }

    }

    /**
     * Builds a result dialog whose icon depends on status: true shows the success image, false
     * shows the error image. The message text comes from the caller, and the title is always
     * "Response". Any exception while building it is only logged, so no dialog appears in that
     * case.
     */
    private void showDialog(final Context context, String message, boolean status) {

        try {

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_success);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            // The back key and outside taps do not close it, so the Okay view is the only way out,
            // and pressing it always passes through showInterstitialAds first.
            dialog.setCancelable(false);

            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            // The icon is a square one third of the screen width; for example, 1080 px gives 360
            // by 360.
            imageView.getLayoutParams().width = Constant.screenWidth / 3;
            imageView.getLayoutParams().height = Constant.screenWidth / 3;
            if (status) {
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
            // For a 1080 by 1920 screen this gives 864 by 147, from 4320/5 and 1920/13 with
            // integer division.
            txtOkay.getLayoutParams().width = Constant.screenWidth * 4 / 5;
            txtOkay.getLayoutParams().height = Constant.screenHeight / 13;
            txtOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The interstitial request comes before dismiss; the dialog closes on the same
                    // press either way.
                    Constant.showInterstitialAds(LNActivity.this);
                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
