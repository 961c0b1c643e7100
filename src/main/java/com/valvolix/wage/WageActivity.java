/*
 * Runs one earning task screen: it shows counters for impressions, installs and videos, starts the
 * chosen task, and reports each outcome to the server. onCreate reads the "task" and "name"
 * extras, styles the views, fills two banner slots and posts a config request. Impression and
 * install tasks run in ViewWageActivity and come back through onActivityResult, while the video
 * task plays a rewarded ad on this screen. Each of the four request methods shows a progress
 * dialog, posts form fields that include Constant.userId and name, and hands the reply to its own
 * parser. Every parser updates the shared Constant.balance and calls setData, and each status
 * field is set just before the request that sends it is queued.
 */
package com.valvolix.wage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.valvolix.AIBR;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions", "deprecation"})
public class WageActivity extends AppCompatActivity
{

    //Strings
    String name = "Task";
    // Becomes "1" or "0" once an impression result arrives. sendImpression's getParams reads it
    // when Volley builds the body, so it must be set before the request is queued.
    private String impression_status = "";
    // Set to "1" when the rewarded video paid out or the task activity returned RESULT_OK, and to
    // "0" otherwise. sendVideo's getParams then reads it.
    private String video_status = "";

    //Text Views
    private TextView txtTotalImpression, txtSuccessImpression, txtFailImpression;
    // txtTotalInstall later holds a coloured "total - success - fail" line rather than the total
    // alone.
    private TextView txtTotalInstall, txtSuccessInstall, txtFailInstall;
    private TextView txtTotalVideo, txtSuccessVideo, txtFailVideo;
    private TextView txtBalance;

    //Others
    private String task = "install";
    // Set by onRewarded and read by onRewardedVideoAdClosed, which picks video_status from it and
    // then clears it so the next video starts from false.
    private boolean isVideoWatched = false;
    // Guards the Start button against repeat taps while a rewarded video loads. It is cleared when
    // the ad fails to load, pays out or closes.
    private boolean isClickedOnVideo = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wage);

        // Both extras are read only when "task" is present, so a launch without it keeps task
        // "install" and name "Task".
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("task"))
        {
            task = extras.getString("task");
            name = extras.getString("name");
        }

        // All three sections are made visible whatever the task, so every counter group is always
        // on screen.
        LinearLayout layoutImpression = (LinearLayout) findViewById(R.id.layoutImpression);
        layoutImpression.setVisibility(View.VISIBLE);

        LinearLayout layoutInstall = (LinearLayout) findViewById(R.id.layoutInstall);
        layoutInstall.setVisibility(View.VISIBLE);

        LinearLayout layoutVideo = (LinearLayout) findViewById(R.id.layoutVideo);
        layoutVideo.setVisibility(View.VISIBLE);

        //Button Start
        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setTypeface(Constant.font, Typeface.BOLD);
        btnStart.setVisibility(View.VISIBLE);

        btnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Impression and install both open ViewWageActivity with request code 100 and
                // differ only in the "type" extra. onActivityResult ignores the request code and
                // branches on the returned "task" extra instead.
                switch (task)
                {
                    case "impression":
                        Intent intent = new Intent(WageActivity.this, ViewWageActivity.class);
                        intent.putExtra("type", "impression");
                        intent.putExtra("name", name);
                        startActivityForResult(intent, 100);

                        break;

                    case "install":
                        Intent intent1 = new Intent(WageActivity.this, ViewWageActivity.class);
                        intent1.putExtra("type", "install");
                        intent1.putExtra("name", name);
                        startActivityForResult(intent1, 100);

                        break;

                    case "video":
                        // A second tap before the first video has loaded only shows a toast, so
                        // one tap starts at most one rewarded ad load.
                        if (isClickedOnVideo)
                        {
                            Toast.makeText(WageActivity.this, "Please wait, video will load soon", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Set before showVideoAds so that any later tap already sees it.
                            isClickedOnVideo = true;
                            showVideoAds();
                        }
                        break;
                }
            }
        });

        //TextView Impression
        TextView txtImpression = (TextView) findViewById(R.id.txtImpression);
        txtImpression.setTypeface(Constant.font, Typeface.BOLD);

        //TextView Install
        TextView txtInstall = (TextView) findViewById(R.id.txtInstall);
        txtInstall.setTypeface(Constant.font, Typeface.BOLD);

        //TextView Video
        TextView txtVideo = (TextView) findViewById(R.id.txtVideo);
        txtVideo.setTypeface(Constant.font, Typeface.BOLD);

        //Text View total impression
        txtTotalImpression = (TextView) findViewById(R.id.txtTotalImpression);
        txtTotalImpression.setTypeface(Constant.font, Typeface.BOLD);
        // Each counter row is a thirteenth of the screen height, using integer division: for
        // example 1920 / 13 = 147 px. The height is assigned in onCreate, before the first layout
        // pass.
        txtTotalImpression.getLayoutParams().height = Constant.screenHeight / 13;
        // The dashes stay until setData writes numbers from a server reply.
        txtTotalImpression.setText("----");

        //Text View success impression
        txtSuccessImpression = (TextView) findViewById(R.id.txtSuccessImpression);
        txtSuccessImpression.setTypeface(Constant.font, Typeface.BOLD);
        txtSuccessImpression.getLayoutParams().height = Constant.screenHeight / 13;
        txtSuccessImpression.setText("----");

        //Text View failed impression
        txtFailImpression = (TextView) findViewById(R.id.txtFailImpression);
        txtFailImpression.setTypeface(Constant.font, Typeface.BOLD);
        txtFailImpression.getLayoutParams().height = Constant.screenHeight / 13;
        txtFailImpression.setText("----");

        //Text View total install
        txtTotalInstall = (TextView) findViewById(R.id.txtTotalInstall);
        txtTotalInstall.setTypeface(Constant.font, Typeface.BOLD);
        txtTotalInstall.getLayoutParams().height = Constant.screenHeight / 13;
        txtTotalInstall.setText("-----------");

        //Text View success install
        txtSuccessInstall = (TextView) findViewById(R.id.txtSuccessInstall);
        txtSuccessInstall.setTypeface(Constant.font, Typeface.BOLD);
        txtSuccessInstall.getLayoutParams().height = Constant.screenHeight / 13;
        txtSuccessInstall.setText("-----------");

        //Text View failed install
        txtFailInstall = (TextView) findViewById(R.id.txtFailInstall);
        txtFailInstall.setTypeface(Constant.font, Typeface.BOLD);
        txtFailInstall.getLayoutParams().height = Constant.screenHeight / 13;
        txtFailInstall.setText("-----------");

        //Text View total video
        txtTotalVideo = (TextView) findViewById(R.id.txtTotalVideo);
        txtTotalVideo.setTypeface(Constant.font, Typeface.BOLD);
        txtTotalVideo.getLayoutParams().height = Constant.screenHeight / 13;
        txtTotalVideo.setText("-----------");

        //Text View success video
        txtSuccessVideo = (TextView) findViewById(R.id.txtSuccessVideo);
        txtSuccessVideo.setTypeface(Constant.font, Typeface.BOLD);
        txtSuccessVideo.getLayoutParams().height = Constant.screenHeight / 13;
        txtSuccessVideo.setText("-----------");

        //Text View failed video
        txtFailVideo = (TextView) findViewById(R.id.txtFailVideo);
        txtFailVideo.setTypeface(Constant.font, Typeface.BOLD);
        txtFailVideo.getLayoutParams().height = Constant.screenHeight / 13;
        txtFailVideo.setText("-----------");

        //Text View Balance
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        // Starts from the shared balance; each parser replaces it whenever a reply carries
        // "balance".
        txtBalance.setText(Constant.balance);

        //Text View name
        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(name);

        //toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // A tap anywhere on the toolbar closes the screen, as does the navigation icon.
        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //actionbar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //load ads
        initAds1();
        initAds2();

        //get user data
        getData(DataAPI.API_CLICK_CONFIG);
    }

    //initialize ads on layout1
    private void initAds1()
    {
        //overlay that catches clicks when ads are not clickable
        ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        if (Constant.isAdsClickable)
        {
            imageView1.setVisibility(View.INVISIBLE);
        }
        else
        {
            imageView1.setVisibility(View.VISIBLE);
        }

        //on click listener
        imageView1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        // Without banner ids no AdView is created and the slot stays empty. A missing entry or any
        // other failure while building the banner is caught and only logged.
        if (Constant.bannerIds != null)
        {
            try
            {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                // Slot 1 uses entry 1 of Constant.bannerIds and slot 2 uses entry 2; this screen
                // never reads entry 0 for banners.
                adView.setAdUnitId(Constant.bannerIds.getString(1));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                {
                    adView.loadAd(adRequest);
                }

                LinearLayout adView1 = (LinearLayout) findViewById(R.id.adView1);
                adView1.addView(adView);

                // Mirrors the banner's full-screen state into the shared
                // Constant.isClickedOnFullScreen flag: true when the ad opens an overlay, false
                // when it closes.
                adView.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                        Constant.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                        Constant.isClickedOnFullScreen = false;
                    }
                });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //initialize ads on layout2
    private void initAds2()
    {
        //overlay that catches clicks when ads are not clickable
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        if (Constant.isAdsClickable)
        {
            imageView2.setVisibility(View.INVISIBLE);
        }
        else
        {
            imageView2.setVisibility(View.VISIBLE);
        }

        //on click listener
        imageView2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        if (Constant.bannerIds != null)
        {
            try
            {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.bannerIds.getString(2));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                {
                    adView.loadAd(adRequest);
                }

                LinearLayout adView2 = (LinearLayout) findViewById(R.id.adView2);
                adView2.addView(adView);

                adView.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                        Constant.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                        Constant.isClickedOnFullScreen = false;
                    }
                });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // Handles the config reply, both on the first load and on the refresh after a valid install.
    // Any exception, including a reply with no "status", shows the internet error dialog.
    private void parseDataResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);

            //update balance
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            //perform action
            if (jsonObject.getString("status").equals("success"))
            {
                setData(jsonObject);
            }

            //show response
            if (jsonObject.has("message"))
            {
                showAlertDialog(WageActivity.this, jsonObject.getString("message"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // This parser uses the internet error texts, while the impression and video parsers
            // use the exception texts.
            Constant.showAlertDialog(WageActivity.this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
    }

    // Same steps as parseDataResponse, but for impression reports. Only JSONException is caught,
    // and it shows the exception error texts.
    private void parseImpressionResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);

            //update balance
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            //perform action
            if (jsonObject.getString("status").equals("success"))
            {
                setData(jsonObject);
            }

            //show response
            if (jsonObject.has("message"))
            {
                showAlertDialog(WageActivity.this, jsonObject.getString("message"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Constant.showAlertDialog(WageActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    // Same steps for video reports, with the same JSONException handling as
    // parseImpressionResponse.
    private void parseVideoResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);

            //update balance
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            //perform action
            if (jsonObject.getString("status").equals("success"))
            {
                setData(jsonObject);
            }

            //show response
            if (jsonObject.has("message"))
            {
                showAlertDialog(WageActivity.this, jsonObject.getString("message"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Constant.showAlertDialog(WageActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    // Same steps for invalid-install reports. A malformed reply shows a fixed "Error" / "Internal
    // Server Error" dialog instead of the Constant texts.
    private void parseClickResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);

            //update balance
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);

            //perform action
            if (jsonObject.getString("status").equals("success"))
            {
                setData(jsonObject);
            }

            //show response
            if (jsonObject.has("message"))
            {
                showAlertDialog(WageActivity.this, jsonObject.getString("message"));
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Constant.showAlertDialog(WageActivity.this, "Error", "Internal Server Error");
        }
    }

    // Posts user_id and name to the given URL and passes the reply to parseDataResponse. A Volley
    // error only shows the exception dialog and leaves the counters unchanged.
    private void getData(String url)
    {
        // Full-screen translucent dialog with no title. Whether the user can cancel it depends on
        // Constant.isDialogCancelable.
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
        {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        //text view please wait
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Both listeners dismiss the dialog first, so neither success nor error
                        // leaves it showing.
                        progressDialog.dismiss();
                        parseDataResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();
                        Constant.showAlertDialog(WageActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                })
        {

            // Volley calls getParams when it builds the request body, so these are the field
            // values at that moment.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                // Matches the form encoding Volley applies to the getParams map.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        //volley policy for multiple request
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy set just above starts with a 0 ms timeout. Volley grows the timeout by
        // timeout * multiplier on each retry, and 0 * multiplier is 0, so every attempt uses 0.
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    // Posts the impression outcome: user_id, name, impression_status and wifi_status from
    // Constant.getWiFiStatus. The reply goes to parseImpressionResponse.
    private void sendImpression(String url)
    {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
        {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        //text view please wait
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();
                        parseImpressionResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();
                        Constant.showAlertDialog(WageActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                })
        {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                // onActivityResult sets this to "1" or "0" just before it queues the request.
                params.put("impression_status", impression_status);
                params.put("wifi_status", Constant.getWiFiStatus(WageActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        //volley policy for multiple request
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    // Posts the video outcome with video_status and wifi_status. Called from onActivityResult and
    // from the rewarded ad's close callback.
    private void sendVideo(String url)
    {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
        {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        //text view please wait
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();
                        parseVideoResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();
                        Constant.showAlertDialog(WageActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                })
        {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("video_status", video_status);
                params.put("wifi_status", Constant.getWiFiStatus(WageActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        //volley policy for multiple request
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    // Reports an install that AIBR.isSuccessfulInstall did not confirm. The reply goes to
    // parseClickResponse.
    private void sendClickInfo(String url)
    {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
        {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        //text view please wait
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();
                        parseClickResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();
                        Constant.showAlertDialog(WageActivity.this, "Error", "Internal Server Error");
                    }
                })
        {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                // These are fixed: this request always sends click_status "0" and package_name
                // "invalid".
                params.put("click_status", "0");
                params.put("name", name);
                params.put("package_name", "invalid");
                params.put("wifi_status", Constant.getWiFiStatus(WageActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        //volley policy for multiple request
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    // Fills a counter group only when all three of its keys are present, so a reply with two of
    // the three install keys leaves that group's old text. An exception is logged and skips the
    // groups after it.
    private void setData(JSONObject jsonObject)
    {
        try
        {
            if (jsonObject.has("totalImpression") &&
                    jsonObject.has("successImpression") &&
                    jsonObject.has("failImpression"))
            {
                txtTotalImpression.setText(jsonObject.getString("totalImpression"));
                txtSuccessImpression.setText(jsonObject.getString("successImpression"));
                txtFailImpression.setText(jsonObject.getString("failImpression"));
            }


            if (jsonObject.has("totalInstall") &&
                    jsonObject.has("successInstall") &&
                    jsonObject.has("failInstall"))
            {
                // For example, totalInstall 10, successInstall 7 and failInstall 3 render as "10 -
                // 7 - 3" in bold orange, green and red through Constant.fromHtml.
                String mainString = "<font color='#cf8b15'><b>" + jsonObject.getString("totalInstall") + "</b></font>" +
                        " - " +
                        "<font color='#34a853'><b>" + jsonObject.getString("successInstall") + "</b></font>" +
                        " - " +
                        "<font color='#ea4335'><b>" + jsonObject.getString("failInstall") + "</b></font>";

                txtTotalInstall.setText(Constant.fromHtml(mainString));
                // The success and fail views also get the plain numbers.
                txtSuccessInstall.setText(jsonObject.getString("successInstall"));
                txtFailInstall.setText(jsonObject.getString("failInstall"));
            }

            if (jsonObject.has("totalVideo") &&
                    jsonObject.has("successVideo") &&
                    jsonObject.has("failVideo"))
            {
                txtTotalVideo.setText(jsonObject.getString("totalVideo"));
                txtSuccessVideo.setText(jsonObject.getString("successVideo"));
                txtFailVideo.setText(jsonObject.getString("failVideo"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    //task result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Branches on the returned Intent's "task" extra rather than on requestCode.
        if (resultCode == RESULT_OK)
        {
            // The three checks are separate ifs, but "task" holds a single value, so at most one
            // of them matches.
            if (data.getStringExtra("task").equals("impression"))
            {
                impression_status = "1";
                sendImpression(DataAPI.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video"))
            {
                video_status = "1";
                sendVideo(DataAPI.API_VIDEO_TASK);
            }

            if (data.getStringExtra("task").equals("install"))
            {
                // AIBR.isSuccessfulInstall is a static flag that this class only reads and clears.
                // When it is false, the attempt is reported as invalid.
                if (!AIBR.isSuccessfulInstall)//invalid install
                {
                    sendClickInfo(DataAPI.API_ADs_APP);
                }
                else //valid install
                {
                    // Cleared before the refresh so the next install result starts from false
                    // instead of reusing this success.
                    AIBR.isSuccessfulInstall = false;
                    // A valid install sends no separate report; it only refetches the counters and
                    // the balance.
                    getData(DataAPI.API_CLICK_CONFIG);
                }
            }

        }
        else if (resultCode == RESULT_CANCELED)
        {
            // Cancelled impression and video tasks still report, with status "0". A cancelled
            // install sends nothing.
            if (data.getStringExtra("task").equals("impression"))
            {
                impression_status = "0";
                sendImpression(DataAPI.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video"))
            {
                video_status = "0";
                sendVideo(DataAPI.API_VIDEO_TASK);
            }
        }
    }


    // Shows a server message in dialog_main with the title fixed to "Response". The dialog cannot
    // be cancelled, so Okay is the only way to close it; any failure while building it is only
    // logged.
    private void showAlertDialog(Context context, String message)
    {
        try
        {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);

            //message
            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Constant.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            //title
            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Constant.font, Typeface.BOLD);
            txtTitle.setText("Response");

            //Okay
            TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Constant.font, Typeface.BOLD);

            txtOkay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each Okay tap calls Constant.showInterstitialAds before dismissing the
                    // dialog.
                    Constant.showInterstitialAds(WageActivity.this);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Loads a rewarded video and shows it as soon as it loads. Each close sends exactly one video
    // report and re-enables the Start button.
    private void showVideoAds()
    {
        try
        {
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(this);
            // Uses entry 0 of Constant.videoIds. If that lookup throws a JSONException, it is only
            // logged and no ad is requested.
            mAd.loadAd(Constant.videoIds.getString(0), new AdRequest.Builder().build());
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
            {
                @Override
                public void onRewardedVideoAdLoaded()
                {
                    // The ad plays as soon as it reports loaded, so loading and playing need only
                    // the one tap.
                    if (mAd.isLoaded())
                    {
                        mAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened()
                {

                }

                @Override
                public void onRewardedVideoStarted()
                {

                }

                @Override
                public void onRewardedVideoAdClosed()
                {
                    // A reward earned before closing sends "1", otherwise "0"; either way
                    // isClickedOnVideo is cleared afterwards.
                    if (isVideoWatched)
                    {
                        isVideoWatched = false;
                        video_status = "1";
                        sendVideo(DataAPI.API_VIDEO_TASK);
                    }
                    else
                    {
                        video_status = "0";
                        sendVideo(DataAPI.API_VIDEO_TASK);
                    }

                    isClickedOnVideo = false;
                }

                @Override
                public void onRewarded(RewardItem rewardItem)
                {
                    // Only records the reward; the report itself is sent when the ad closes.
                    isVideoWatched = true;
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoAdLeftApplication()
                {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i)
                {
                    // A failed load sends no report and only re-enables the Start button.
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoCompleted()
                {

                }
            });

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
