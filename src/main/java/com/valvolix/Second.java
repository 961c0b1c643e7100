/*
 * Launch screen that fills the shared state in Constant (saved user fields, font, version code,
 * screen size, device id) and routes the user after a one-second delay. Without a saved login it
 * goes straight to LoginActivity. With a login it posts user id, email and version code to the
 * init endpoint, and parseJSONResponse picks the main screen, the login screen again, or a dialog
 * that cannot be cancelled. Those dialogs cover a blocked account, a failure or a required update.
 * Every outcome of that request either starts another screen and finishes this one, or shows a
 * dialog whose only button finishes it.
 */
package com.valvolix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvolix.login.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Second extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();
    }

    /**
     * Order matters here: saved user fields are loaded first, and the font must be set before any
     * dialog below, because each dialog applies Constant.font.
     */
    private void init() {

        Constant.getUserDetail(this);
        //Font Initialization
        Constant.font = Typeface.createFromAsset(getAssets(), Constant.fontName);
        //Version Code
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The integer versionCode is turned into a string by concatenation, for example 12
            // becomes "12". If the package lookup fails, "1" is sent instead.
            Constant.version_code = pInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            Constant.version_code = "1";
            e.printStackTrace();
        }
        //SCREEN SIZE
        Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        Constant.screenWidth = outMetrics.widthPixels;
        Constant.screenHeight = outMetrics.heightPixels;
        // Text box height is one fourteenth of the screen height by integer division, so a 1920 px
        // tall screen gives 137.
        Constant.textBoxSize = outMetrics.heightPixels / 14;

        //IMEI No
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The device id is read only when READ_PHONE_STATE is granted; otherwise
            // Constant.imeiNo is left as it was. Any exception from the telephony call is logged
            // and ignored, so startup continues either way.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Constant.imeiNo = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wait 1 sec before continuing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may leave during the one-second wait; skipping here stops a destroyed
                // activity from starting screens or sending the request.
                if (isDestroyed()) return;
                if (Constant.getLoginDetail(Second.this)) {
                    // Reloads the saved user fields so that userId and email, read by getParams
                    // when the request is sent, are current.
                    Constant.getUserDetail(Second.this);
                    getUserDetail(DataAPI.API_INIT);
                } else {
                    Intent intent = new Intent(Second.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);
    }

    /**
     * Only a success status updates stored state: content is saved and reloaded when present, and
     * setData always runs. The user_status is then compared in lower case, so "BLOCK" counts as
     * blocked, and a missing user_status sends the user to login. A fail status, and any status
     * other than success or update, shows the server message in the error dialog. A missing key
     * throws JSONException, which shows the generic message instead.
     */
    private void parseJSONResponse(String strResponse) {
        try {
            JSONObject response = new JSONObject(strResponse);
            if (response.getString("status").equals("success")) {
                if (response.has("content")) {
                    Constant.setUserDetail(response, this);
                    Constant.getUserDetail(this);
                }
                Constant.setData(response,this);
                if (response.has("user_status")) {
                    if (response.getString("user_status").toLowerCase().equals("block")) {
                        showBlockedDialog(response.getString("message"));
                    } else if (response.getString("user_status").toLowerCase().equals("pending")) {
                        Intent intent = new Intent(Second.this, LoginActivity.class);
                        startActivity(intent);
                        finish();

                    } else {
                        // Login is checked again because setUserDetail may just have changed what
                        // is stored.
                        if (Constant.getLoginDetail(Second.this)) {
                            Constant.getUserDetail(Second.this);
                            Intent intent = new Intent(Second.this, Main.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Second.this, LoginActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }
                } else {
                    Intent intent = new Intent(Second.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else if (response.getString("status").equals("fail")) {
                showErrorDialog(response.getString("message"));
            } else if (response.getString("status").equals("update")) {
                // The update button later parses this value directly as a URI to open.
                String packageName = response.getString("package_name");
                showUpdateDialog(response.getString("message"), packageName);
            } else {
                showErrorDialog(response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(Constant.exceptionErrorMessage);
        }
    }

    /**
     * The dialog cannot be cancelled, so its Exit App button is the only way out, and that button
     * finishes this activity.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(message);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Constant.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setText("Exit App");
        dialog.show();
    }

    /**
     * Shared by the network error path, a fail status, unknown statuses and JSON errors; like the
     * other dialogs, it can only be left through its button, which finishes the activity.
     */
    private void showErrorDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText(Constant.exceptionErrorTitle);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Constant.font, Typeface.BOLD);
        txtOkay.setText("Exit App");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showUpdateDialog(String message, String package_name) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("Update the App");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Constant.font, Typeface.BOLD);
        txtOkay.setText("Update Now");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If no installed app handles the parsed URI, the exception is caught and
                    // logged, and the dialog still closes and the activity finishes.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(package_name)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Volley delivers both callbacks on the main thread. Any network or HTTP error shows the
     * generic error dialog, and every reply body goes to parseJSONResponse for routing.
     */
    private void getUserDetail(String url) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseJSONResponse(response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog(Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The values are read from Constant at the time the request is sent, after the
                // delayed runnable has reloaded the user fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Constant.userId);
                params.put("email", Constant.email);
                params.put("version_code", Constant.version_code);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Same zero initial timeout and default retry settings as the other requests that go
        // through the shared queue.
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(request);
    }
}
