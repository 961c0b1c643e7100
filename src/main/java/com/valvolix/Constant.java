/*
 * Holds the app-wide state as static fields that every screen reads and writes, along with the
 * helpers that fill them. Server replies go through setData for the balance, income type, ad unit
 * ids and two flags. setUserDetail writes the user into private preferences, and getUserDetail
 * copies them back into userId, email and mobileNo, so the fields change only after both have run.
 * One Volley queue, made on first use, carries every request. The dialog and interstitial helpers
 * read font and fullScreenIds, which should be set before they run.
 */
package com.valvolix;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values shared by every screen and the helpers they call. The splash screen fills the font,
 * screen metrics and version code; the server's replies fill the user, balance and ad values.
 */
public class Constant {

    /**
     * Null until it is set; passing null to setTypeface with a style falls back to the default
     * face in that style.
     */
    public static Typeface font;
    public static String fontName = "fonts/DejaVuSans.ttf";
    /**
     * Kept as the text the server sent and shown as is; nothing here parses it as a number.
     */
    public static String balance = "0";
    public static int screenWidth, screenHeight, textBoxSize;
    public static String imeiNo = "";
    public static String version_code = "1";
    public static String userId = "", email = "", mobileNo = "";
    public static String incomeType = "Coins";
    public static boolean isAdsClickable = true;
    public static boolean isClickedOnFullScreen = false;
    public static boolean isDialogCancelable = false;
    /**
     * These start empty, so until a reply fills fullScreenIds, showInterstitialAds fails at index
     * 0 and shows nothing.
     */
    public static JSONArray bannerIds = new JSONArray(), fullScreenIds = new JSONArray(), videoIds = new JSONArray();

    public static final String exceptionErrorTitle = "Error";
    public static final String exceptionErrorMessage = "Something went wrong. Please try again.";
    public static final String internetErrorTitle = "No Internet";
    public static final String internetErrorMessage = "Please check your internet connection and try again.";

    private static final String USER_PREF = "userPref";

    /**
     * Built once by getRequestQueue and then reused by every caller for the life of the process.
     */
    private static RequestQueue requestQueue;

    /**
     * The one request queue that every screen sends through, on the application context. It is
     * made, and its threads started, on the first call.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is used so the queue holds on to no activity after that
            // activity finishes.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Keeps the user from the reply's "content" in the "userPref" preferences, under the keys
     * that getUserDetail reads (RedeemFragment keeps mobileNoKey there too).
     */
    public static void setUserDetail(JSONObject response, Context context) throws JSONException {
        // getJSONObject throws when "content" is missing, so callers check for it first, as
        // LoginActivity does. optString stores an empty value for a missing field instead of
        // failing.
        JSONObject content = response.getJSONObject("content");
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // getUserDetail call right after this one already sees them.
        context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).edit()
                .putString("userIdKey", content.optString("user_id"))
                .putString("emailKey", content.optString("email"))
                .putString("mobileNoKey", content.optString("mobile_no"))
                .apply();
    }

    /**
     * Copies the stored user back into the static fields. With nothing stored, each field takes
     * its empty default.
     */
    public static void getUserDetail(Context context) {
        SharedPreferences userPref = context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE);
        userId = userPref.getString("userIdKey", "");
        email = userPref.getString("emailKey", "");
        mobileNo = userPref.getString("mobileNoKey", "");
    }

    /**
     * Sets only the flag; getLoginDetail returns false until this has run once.
     */
    public static void setLoginDetail(Context context) {
        context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).edit().putBoolean("isLoggedIn", true).apply();
    }

    public static boolean getLoginDetail(Context context) {
        return context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).getBoolean("isLoggedIn", false);
    }

    /**
     * Takes the balance, income type, ad unit ids and the two flags from a reply, each only where
     * the reply has it.
     */
    public static void setData(JSONObject response, Context context) throws JSONException {
        // Each key is checked with has, so a reply that leaves one out keeps the earlier value. A
        // key that is present with the wrong type throws JSONException to the caller, and any
        // fields before it stay set.
        if (response.has("balance")) balance = response.getString("balance");
        if (response.has("income_type")) incomeType = response.getString("income_type");
        if (response.has("banner_ids")) bannerIds = response.getJSONArray("banner_ids");
        if (response.has("full_screen_ids")) fullScreenIds = response.getJSONArray("full_screen_ids");
        if (response.has("video_ids")) videoIds = response.getJSONArray("video_ids");
        // flag turns the text into a boolean: "1", "true" or "TRUE" give true, while "0" or "yes"
        // give false.
        if (response.has("is_ads_clickable")) isAdsClickable = flag(response.getString("is_ads_clickable"));
        if (response.has("is_dialog_cancelable")) isDialogCancelable = flag(response.getString("is_dialog_cancelable"));
    }

    private static boolean flag(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * Builds a one-button dialog on the caller's context, which needs a window to show in, so pass
     * an Activity. setCancelable(false) means back cannot close it, only OK.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);
        txtOkay.setText("OK");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Loads an interstitial with the first full-screen id and shows it once it has loaded.
     */
    public static void showInterstitialAds(Context context) {
        // A JSONException from an empty fullScreenIds is caught and only logged, so the caller
        // gets neither an ad nor an error.
        try {
            final InterstitialAd interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(fullScreenIds.getString(0));
            interstitial.loadAd(new AdRequest.Builder().build());
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitial.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; a null manager or no active network gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "1" on wifi, else "0". */
    public static String getWiFiStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // For example, a connected mobile network gives "0", connected wifi gives "1", and no
        // active network gives "0".
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
    }

    public static Spanned fromHtml(String html) {
        // Uses the two-argument form, which exists from API level 24.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
