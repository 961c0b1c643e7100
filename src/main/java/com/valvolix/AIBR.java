package com.valvolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Hears that an app was installed (package added), so that WageActivity can tell a real install
 * from a click that installed nothing, and reports that install to the server, which counts and
 * pays it before the user comes back to the task list.
 */
public class AIBR extends BroadcastReceiver {
    /**
     * Set on any package-added broadcast and never reset in this class, so whoever reads it must
     * clear it before the next check.
     */
    public static boolean isSuccessfulInstall = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts with any other action reach this receiver and are ignored.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            isSuccessfulInstall = true;

            StringRequest stringRequest = new StringRequest(Request.Method.POST, DataAPI.API_ADs_APP,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // WageActivity reloads the counts and balance when the user comes back.
                        }
                    }, null) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", Constant.userId);
                    params.put("click_status", "1");
                    // For a package-added broadcast the data is a "package:" URI, whose
                    // scheme-specific part is the bare package name.
                    params.put("package_name", intent.getData().getSchemeSpecificPart());
                    // Volley builds the body just before sending, so the wifi state is read then,
                    // not when the broadcast arrived.
                    params.put("wifi_status", Constant.getWiFiStatus(context));
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            //volley policy for multiple request
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is on the application context, so it lives past this onReceive, which
            // returns before the request is sent.
            RequestQueue requestQueue = Constant.getRequestQueue(context);
            requestQueue.add(stringRequest);
        }
    }
}
