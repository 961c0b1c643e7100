/*
 * Posts the typed message with the user id to the support endpoint as a form request behind a
 * progress dialog. The reply's "message" field, or a generic error, is shown in an alert dialog.
 * The toolbar shows the balance as it stood when the screen opened.
 */
package com.valvolix.support;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.valvolix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A message box: the message typed into etMessage is posted to the server and its reply shown. */
public class SupportActivity extends AppCompatActivity {

    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        TextView txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        // Read once here; the balance is not updated while this screen stays open.
        txtBalance.setText(Constant.balance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportActivity.this.finish();
            }
        };
        // A tap anywhere on the toolbar closes the screen, and so does the navigation icon.
        toolbar.setOnClickListener(close);
        toolbar.setNavigationOnClickListener(close);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        etMessage = findViewById(R.id.etMessage);
        etMessage.setTypeface(Constant.font, Typeface.NORMAL);
        TextView txtSend = findViewById(R.id.txtSend);
        txtSend.setTypeface(Constant.font, Typeface.BOLD);
        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only exactly empty text is blocked, so a message of spaces is sent.
                if (etMessage.getText().toString().equals("")) {
                    Toast.makeText(SupportActivity.this, "Please Enter Your Message", Toast.LENGTH_SHORT).show();
                } else {
                    // The text is not passed here: getParams reads etMessage again when Volley
                    // builds the request body.
                    sendData(DataAPI.API_SUPPORT);
                }
            }
        });
    }

    /**
     * JSONObject throws when the reply is not JSON or has no "message" field, and the catch then
     * shows the generic error.
     */
    private void parseDataResponse(String result) {
        try {
            // Success or fail, the server's message is what the user sees.
            Constant.showAlertDialog(this, "Message", new JSONObject(result).getString("message"));
        } catch (Exception e) {
            e.printStackTrace();
            Constant.showAlertDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void sendData(String apiURL) {
        // The same translucent, untitled progress dialog as the other server screens;
        // Constant.isDialogCancelable decides if back dismisses it.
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
        StringRequest sr = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so it is gone whether the reply parses
                // or not.
                progressDialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(SupportActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields, encoded as the content type below declares.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("message", etMessage.getText().toString());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // An initial timeout of 0 ms, at most one retry, and Volley's default backoff multiplier.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes through the queue that Constant shares.
        Constant.getRequestQueue(this).add(sr);
    }
}
