/*
 * Refuses an empty field, then posts the credentials with the device id and app version while a
 * progress dialog is up. parseLoginResponse stores the user and the server data, then branches on
 * user_status. A blocked user gets a dialog that closes this screen. A pending user is marked as
 * logged in but stays here. Any other status is marked as logged in and opens Main. The sign-up
 * link replaces this screen with SignupActivity.
 */
package com.valvolix.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.Main;
import com.valvolix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen: posts the user name and password to the log-in API and handles the reply as
 * SignupActivity handles its own. Its link is the only way to SignupActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Read by the empty checks on tap and again in getParams when Volley builds the body.
     */
    private EditText etUserName, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUserName = findViewById(R.id.etUserName);
        etUserName.setTypeface(Constant.font, Typeface.NORMAL);
        // Height comes from Constant.textBoxSize, which must be set before this screen opens; its
        // starting value is 0.
        etUserName.getLayoutParams().height = Constant.textBoxSize;

        etPassword = findViewById(R.id.etPassword);
        etPassword.setTypeface(Constant.font, Typeface.NORMAL);
        etPassword.getLayoutParams().height = Constant.textBoxSize;

        TextView txtLogin = findViewById(R.id.txtLogin);
        txtLogin.setTypeface(Constant.font, Typeface.NORMAL);
        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a truly empty field is refused; a field of spaces passes and is sent as
                // typed.
                if (etUserName.getText().toString().equals("")) {
                    Toast.makeText(LoginActivity.this, "Please Enter the User Name", Toast.LENGTH_SHORT).show();
                } else if (etPassword.getText().toString().equals("")) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
                } else {
                    sendLoginDetail(DataAPI.API_LOGIN);
                }
            }
        });

        TextView txtSignup = findViewById(R.id.txtSignup);
        txtSignup.setTypeface(Constant.font, Typeface.NORMAL);
        txtSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SignupActivity's back opens this screen again.
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
                // Finishing here keeps a single login screen at a time, since SignupActivity opens
                // a new one on back.
                finish();
            }
        });
    }

    private void sendLoginDetail(String apiURL) {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);
        // Each path dismisses the progress dialog first, so a failed request leaves only the error
        // dialog on screen.
        StringRequest request = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseLoginResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(LoginActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", etUserName.getText().toString());
                params.put("password", etPassword.getText().toString());
                // Both values are read from Constant at send time and sent as they stand.
                params.put("imei_no", Constant.imeiNo);
                params.put("version_code", Constant.version_code);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // A timeout of 0 with Volley's default retry count. Because 0 plus 0 times the backoff
        // stays 0, every retry keeps the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Constant.getRequestQueue(this).add(request);
    }

    /** As SignupActivity's reply: "pending" stays here as SignupActivity's pending opens this screen. */
    private void parseLoginResponse(String responseString) {
        try {
            JSONObject jObject = new JSONObject(responseString);
            // Any status other than exactly "success" goes to the else branch. That branch alerts
            // only when a message is present, so a failure without one shows nothing.
            if (jObject.getString("status").equals("success")) {
                // content is optional, so a reply without it keeps the user already stored.
                // getUserDetail must follow setUserDetail to refresh userId, email and mobileNo.
                if (jObject.has("content")) {
                    Constant.setUserDetail(jObject, this);
                    Constant.getUserDetail(this);
                }
                // Runs before the status branch, so even a blocked user's balance and ad values
                // are stored.
                Constant.setData(jObject, this);
                // Lower-cased so that "BLOCK" or "Pending" also match. If user_status is missing,
                // getString throws and the generic error shows, after setData has already run.
                String userStatus = jObject.getString("user_status").toLowerCase();
                if (userStatus.equals("block")) {
                    showBlockedDialog(jObject.getString("message"));
                } else {
                    // The login flag is kept for pending users too, so getLoginDetail returns true
                    // for them; only "block" skips it.
                    Constant.setLoginDetail(this);
                    if (!userStatus.equals("pending")) {
                        startActivity(new Intent(this, Main.class));
                        finish();
                    }
                }
                // Every successful reply with a message shows a toast, including after Main has
                // started and on top of the block dialog.
                if (jObject.has("message")) {
                    Toast.makeText(this, jObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (jObject.has("message")) {
                Constant.showAlertDialog(this, "Error in Login", jObject.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back cannot close this dialog; only Exit does, and Exit also finishes this screen.
        dialog.setCancelable(false);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.NORMAL);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.NORMAL);
        txtTitle.setText("You Are Blocked");

        TextView txtOkay = dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Constant.font, Typeface.NORMAL);
        txtOkay.setText("Exit");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
