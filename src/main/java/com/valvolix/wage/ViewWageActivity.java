/*
 * Shows a server-assigned ad task and reports to the caller whether the user finished it. onCreate
 * reads the optional "type" extra, fills three banner containers and calls getTask. getTask's
 * Volley response goes to parseTaskResponse, which stores task and arranges the countdown, the
 * full-screen button or the video button to match it. Progress is kept in instance flags:
 * isClicked from ad opens, isCompleteTask from the timer and isVideoWatched from the reward
 * callback. onBackPress turns task and the matching flag into RESULT_OK or RESULT_CANCELED, with a
 * "task" extra, and finishes; the toolbar, the back key and several ad callbacks all end up there.
 */
package com.valvolix.wage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewWageActivity extends AppCompatActivity {

    /**
     * Static, so one value is shared by every instance and outlives the activity. All three banner
     * listeners write it, and it is set on a plain load as well as on an open.
     */
    public static boolean isClickedOnBanner = false;
    public static boolean isClickedOnInterstitial = false;
    /**
     * Countdown length in milliseconds for the impression task, set from impression_time * 1000 in
     * parseTaskResponse; it is zero until then.
     */
    private long totalTimeInMil = 0;
    /**
     * Starts at impression_time in seconds and drops by one on each timer tick.
     */
    private int progress = 0;
    /**
     * Set to true only in the timer's onFinish; onBackPress returns RESULT_OK for "impression"
     * only when it is set.
     */
    private boolean isCompleteTask = false;
    /**
     * The server's task value; it stays "" until a response with a "task" key is parsed, so an
     * early back press takes onBackPress's default branch.
     */
    private String task = "";

    private ImageView imageView1, imageView2, imageView3;
    private TextView txtTimer, txtName, txtFullScreen;
    private TextView txtMessage;
    /**
     * Set by the onAdOpened of any banner or interstitial; for the "install" task it decides
     * between RESULT_OK and RESULT_CANCELED.
     */
    private boolean isClicked = false;
    /**
     * Taken from the launching Intent's "type" extra, posted to the server and shown as the title
     * once a task arrives; "" when the extra is absent.
     */
    private String type = "";
    private LinearLayout layoutTimer;
    /**
     * Set by onRewarded and read by both onBackPress and onRewardedVideoAdClosed.
     */
    private boolean isVideoWatched = false;
    /**
     * Blocks repeated video loads from the Watch Video button until a reward arrives or the video
     * closes.
     */
    private boolean isClickedOnVideo = false;
    /**
     * Set to "1" when the video closes after a reward and "0" when it closes without one.
     */
    private String video_status = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_wage);

        // Without extras, or without a "type" key, type stays "" and that empty value is what
        // getTask posts.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("type")) {
                type = extras.getString("type");
            }
        }

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        LinearLayout adView1 = (LinearLayout) findViewById(R.id.adView1);
        // Banners are requested at once, before the task is known, and each one uses a fixed index
        // into Constant.bannerIds.
        showBanner1(adView1);

        imageView2 = (ImageView) findViewById(R.id.imageView2);
        LinearLayout adView2 = (LinearLayout) findViewById(R.id.adView2);
        showBanner2(adView2);

        imageView3 = (ImageView) findViewById(R.id.imageView3);
        LinearLayout adView3 = (LinearLayout) findViewById(R.id.adView3);
        showBanner3(adView3);

        layoutTimer = (LinearLayout) findViewById(R.id.layoutTimer);

        txtFullScreen = (TextView) findViewById(R.id.txtFullScreen);
        txtFullScreen.setTypeface(Constant.font, Typeface.BOLD);

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);

        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtTimer.setTypeface(Constant.font, Typeface.NORMAL);
        // Blank until the countdown's first tick, which only the impression task starts.
        txtTimer.setText("");

        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText("Today Offer");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Both the toolbar body and its navigation icon go through onBackPress, so a tap anywhere
        // on the toolbar ends the screen with the same result rules as the back key.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });


        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sent last because parseTaskResponse writes to the views found above when the response
        // arrives.
        getTask(DataAPI.API_TASK);
    }

    /**
     * Counts down totalTimeInMil in one-second ticks, so totalTimeInMil must be set first; a
     * length of zero reaches onFinish with no ticks.
     */
    private void startTimer() {
        new CountDownTimer(totalTimeInMil, 1000) {
            public void onTick(long millisUntilFinished) {

                // Example: millisUntilFinished 75000 gives 75 % 60 = 15. Whole minutes are
                // dropped, so a 90-second task shows 29 on the second tick rather than 89.
                int seconds = (int) (millisUntilFinished / 1000) % 60;

                // The %02d format pads single digits, so 7 seconds shows as "07".
                txtTimer.setText(String.format("%02d", seconds));

                progress--;
                isCompleteTask = false;
            }

            // The timer ends the screen itself with RESULT_OK, so the user does not need to press
            // back for the impression task to count.
            public void onFinish() {
                isCompleteTask = true;
                Intent intent = new Intent();
                intent.putExtra("task", task);
                setResult(RESULT_OK, intent);
                finish();
            }
        }.start();
    }

    /**
     * Called on the main thread from getTask's listener. Any parsing failure falls through to the
     * single catch at the end.
     */
    private void parseTaskResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The shared balance is replaced only when the response carries one; otherwise the
            // earlier value is kept.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            // "message" is required. A missing key throws JSONException before any task branch
            // runs, and the catch below shows the internet error dialog.
            txtMessage.setText(jsonObject.getString("message"));
            if (jsonObject.has("task")) {
                task = jsonObject.getString("task");
                txtName.setText(type);
                // Branches on the task string. A value outside the four handled here leaves the
                // views as the layout set them, but task still holds it, so onBackPress uses its
                // default branch.
                if (jsonObject.getString("task").equals("impression")) {

                    // In this branch, and in the install and video branches, taps on the images do
                    // nothing.
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.VISIBLE);

                    // Example: impression_time "30" gives 30000 ms and a progress of 30. A
                    // non-numeric value throws NumberFormatException, which the catch below
                    // reports as an internet error.
                    totalTimeInMil = Long.parseLong(jsonObject.getString("impression_time")) * 1000;
                    progress = Integer.parseInt(jsonObject.getString("impression_time"));
                    startTimer();
                } else if (jsonObject.getString("task").equals("install")) {

                    layoutTimer.setVisibility(View.GONE);
                    // "clickOn" is required for install tasks; without it getString throws and the
                    // outer catch handles it.
                    if (jsonObject.getString("clickOn").equals("full")) {
                        // In full mode the button loads an interstitial, and opening that
                        // interstitial sets isClicked, which the install result depends on.
                        txtFullScreen.setVisibility(View.VISIBLE);

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        txtFullScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showInterstitial();
                            }
                        });

                    } else if (jsonObject.getString("clickOn").equals("banner")) {
                        // In banner mode the full-screen button is hidden, so only a banner's
                        // onAdOpened can set isClicked.
                        txtFullScreen.setVisibility(View.GONE);
                    }

                } else if (jsonObject.getString("task").equals("video")) {

                    layoutTimer.setVisibility(View.GONE);
                    txtFullScreen.setVisibility(View.VISIBLE);
                    txtFullScreen.setText("Watch Video");
                    txtFullScreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first tap sets the flag and starts the load. Later taps only
                            // show a toast until onRewarded or onRewardedVideoAdClosed clears the
                            // flag.
                            if (isClickedOnVideo) {
                                Toast.makeText(ViewWageActivity.this, "Please wait, video will load soon", Toast.LENGTH_SHORT).show();
                            } else {
                                isClickedOnVideo = true;
                                showVideoAds();
                                Toast.makeText(ViewWageActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else if (jsonObject.getString("task").equals("complete")) {

                    // In the complete branch each image shows the server message in a dialog. The
                    // message is read again from jsonObject at tap time, so the listeners keep the
                    // parsed object alive.
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Constant.showAlertDialog(ViewWageActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Constant.showAlertDialog(ViewWageActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Constant.showAlertDialog(ViewWageActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.GONE);

                }
            }
        } catch (Exception e) {
            // Every failure here, JSON or number parsing alike, is shown as the internet error,
            // while getTask's network failures show the exception error.
            e.printStackTrace();
            Constant.showAlertDialog(ViewWageActivity.this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
    }

    /**
     * Shows a translucent full-screen progress dialog, POSTs user_id and type as form fields, and
     * dismisses the dialog on success and on error alike.
     */
    private void getTask(String url) {
        final Dialog progressDialog = new Dialog(ViewWageActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can cancel the wait comes from a shared setting. Cancelling only hides
        // the dialog; the request still completes and calls parseTaskResponse.
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        parseTaskResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Network failure leaves task as "", so leaving the screen afterwards
                        // returns RESULT_CANCELED.
                        Constant.showAlertDialog(ViewWageActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Constant.userId and type go in as plain form fields, matching the url-encoded
                // body type declared below.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("type", type);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Arguments are an initial timeout of 0 ms, one retry and the default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(ViewWageActivity.this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // The system back key shares the result rules with the toolbar and with the ad callbacks,
        // which call onBackPressed to reach this same method.
        onBackPress();
    }

    private void onBackPress() {
        // With no task parsed yet (task is still "") or a task value not listed here, the screen
        // closes with RESULT_CANCELED.
        switch (task) {
            case "install":
                // Install counts as done only after an ad opened; a close with no open returns
                // RESULT_CANCELED with the same task extra.
                if (isClicked) {
                    Intent intent = new Intent();
                    intent.putExtra("task", task);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("task", task);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                break;

            case "impression":
                if (isCompleteTask) {
                    Intent intent = new Intent();
                    intent.putExtra("task", task);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("task", task);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                break;
            // A complete task has nothing left to do, so leaving always reports RESULT_OK.
            case "complete":

                Intent intent = new Intent();
                intent.putExtra("task", task);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case "video":
                // Example: after onRewarded sets isVideoWatched this branch returns RESULT_OK; a
                // failed load leaves it false and returns RESULT_CANCELED.
                if (isVideoWatched) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("task", task);
                    setResult(RESULT_OK, intent1);
                    finish();
                } else {
                    Intent intent1 = new Intent();
                    intent1.putExtra("task", task);
                    setResult(RESULT_CANCELED, intent1);
                    finish();
                }
                break;

            default:
                setResult(RESULT_CANCELED, new Intent().putExtra("task", task));
                finish();
                break;
        }
    }

    /**
     * Each tap builds a new InterstitialAd and shows it as soon as it finishes loading, with no
     * preloading.
     */
    private void showInterstitial() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitial = new InterstitialAd(ViewWageActivity.this);
            interstitial.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    // isClickedOnInterstitial is static, so it outlives this instance and is
                    // shared by every ViewWageActivity.
                    isClickedOnInterstitial = true;
                    isClicked = true;
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    // Closing the interstitial runs the back logic and ends the screen. Because
                    // onAdOpened already set isClicked, an install task returns RESULT_OK here.
                    onBackPressed();
                    isClickedOnInterstitial = false;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    isClickedOnInterstitial = false;
                    super.onAdFailedToLoad(i);
                }
            });
            // Uses the first full-screen id. An empty id skips loading so nothing appears, and a
            // missing array entry throws JSONException, which is only logged.
            interstitial.setAdUnitId(Constant.fullScreenIds.getString(0));
            if (!interstitial.getAdUnitId().equals(""))
                interstitial.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a standard BANNER-size AdView from bannerIds index 0, adds it to the container and
     * loads it unless the id is empty. A missing id throws into the catch, which only logs it.
     */
    private void showBanner1(LinearLayout adContainer) {
        try {

            final AdRequest adRequest = new AdRequest.Builder().build();
            final AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    // Returning from an opened banner runs the back logic and ends the screen,
                    // reporting an install task as done because onAdOpened set isClicked.
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    // Opening any banner counts as the install action, whatever task was assigned.
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Constant.bannerIds.getString(0));
            adContainer.addView(adView);
            if (!adView.getAdUnitId().equals(""))
                adView.loadAd(adRequest);
            adView.setAdListener(adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showBanner1 except that it uses bannerIds index 1.
     */
    private void showBanner2(LinearLayout adContainer) {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
            final AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    // Closing this banner's ad also ends the screen through the back logic.
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Constant.bannerIds.getString(1));
            adContainer.addView(adView);
            if (!adView.getAdUnitId().equals(""))
                adView.loadAd(adRequest);
            adView.setAdListener(adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showBanner1 except that it uses bannerIds index 2.
     */
    private void showBanner3(LinearLayout adContainer) {
        try {

            final AdRequest adRequest = new AdRequest.Builder().build();
            final AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    // Closing this banner's ad also ends the screen through the back logic.
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Constant.bannerIds.getString(2));
            adContainer.addView(adView);
            if (!adView.getAdUnitId().equals(""))
                adView.loadAd(adRequest);
            adView.setAdListener(adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a rewarded video from the first entry of Constant.videoIds and shows it once it is
     * loaded. The listener is set on the ad instance returned by MobileAds after loadAd has been
     * called.
     */
    private void showVideoAds() {
        try {

            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(this);
            mAd.loadAd(Constant.videoIds.getString(0),
                    new AdRequest.Builder().build());

            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // The reward alone ends the screen through onBackPress, which for a video task
                    // returns RESULT_OK.
                    isVideoWatched = true;
                    isClickedOnVideo = false;
                    onBackPress();
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    // A failed load ends the screen with RESULT_CANCELED for a video task.
                    isVideoWatched = false;
                    onBackPress();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    // The video is shown as soon as it loads, so the user waits only through the
                    // "Please wait..." toast.
                    if (mAd.isLoaded()) {
                        mAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // After a reward the flag is reset to false before onBackPress runs, so this
                    // call takes the video task's RESULT_CANCELED branch. Both paths end in
                    // onBackPress either way.
                    if (isVideoWatched) {
                        isVideoWatched = false;
                        video_status = "1";
                        onBackPress();
                    } else {
                        video_status = "0";
                        onBackPress();
                    }
                    // Runs after onBackPress, so the button is usable again only if the screen is
                    // still open.
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoCompleted() {

                }
            });

        } catch (JSONException e) {
            // Only a missing or unreadable videoIds entry lands here; it is logged and no video is
            // shown.
            e.printStackTrace();
        }
    }
}
