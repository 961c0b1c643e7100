/*
 * Registration screen that checks the form fields in a fixed order, then, if a network is
 * available, posts them as a URL-encoded form from a background task and turns the JSON reply into
 * navigation. The click handler starts the task. The task reads the field values when it is
 * constructed and shows a blocking progress dialog. It performs the POST off the main thread and
 * hands the raw body to parseFinalRegistrationResponse on the main thread. On success, user_status
 * decides whether the user reaches the login screen, the main screen, or a blocking dialog that
 * ends the activity.
 */
package com.valvolix.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.Main;
import com.valvolix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {
    /**
     * These are fields because the click listener and sendRegistrationDetail read them after
     * onCreate returns; onCreate is the only place they are assigned.
     */
    private CheckBox chkTermsAndCondition;
    private EditText etUserName, etConfirmPassword, etPassword, etMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first; each result is cast and
        // used directly, so a layout lacking one of these ids makes the next call throw a
        // NullPointerException.
        setContentView(R.layout.activity_registration);

        chkTermsAndCondition = (CheckBox) findViewById(R.id.chkTermsAndCondition);
        chkTermsAndCondition.setTypeface(Constant.font, Typeface.NORMAL);

        TextView txtTerms = (TextView) findViewById(R.id.txtTerms);
        txtTerms.setTypeface(Constant.font, Typeface.NORMAL);

        etUserName = (EditText) findViewById(R.id.etUserName);
        etUserName.setTypeface(Constant.font, Typeface.NORMAL);
        // Changing the existing LayoutParams height works here because the first layout pass has
        // not run yet; the same pattern gives all four text boxes one shared height.
        etUserName.getLayoutParams().height = Constant.textBoxSize;

        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etConfirmPassword.setTypeface(Constant.font, Typeface.NORMAL);
        etConfirmPassword.getLayoutParams().height = Constant.textBoxSize;

        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Constant.font, Typeface.NORMAL);
        etPassword.getLayoutParams().height = Constant.textBoxSize;

        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(Constant.font, Typeface.NORMAL);
        etMobile.getLayoutParams().height = Constant.textBoxSize;

        TextView txtRegistration = (TextView) findViewById(R.id.txtRegistration);
        txtRegistration.setTypeface(Constant.font, Typeface.NORMAL);

        txtRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run top to bottom and stop at the first failure, so each tap shows at
                // most one toast. Example: a 9-digit mobile number with an empty password reports
                // the mobile length error, not the password one.
                if (etUserName.getText().toString().equals("")) {
                    Toast.makeText(SignupActivity.this, "Please Enter the User Name", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (!(etMobile.getText().toString().length() == 10)) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etPassword.getText().toString().equals("")) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
                } else if (etPassword.getText().toString().length() < 6) {
                    Toast.makeText(SignupActivity.this, "Password Should be minimum 6 Character", Toast.LENGTH_SHORT).show();
                } else if (etConfirmPassword.getText().toString().equals("")) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Confirm Password", Toast.LENGTH_SHORT).show();
                } else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
                    Toast.makeText(SignupActivity.this, "Password Do Not Match", Toast.LENGTH_SHORT).show();
                } else if (!chkTermsAndCondition.isChecked()) {
                    Toast.makeText(SignupActivity.this, "Please Read the Terms and Condition and Accept the Term and Condition", Toast.LENGTH_SHORT).show();
                } else {
                    // The network check runs before the task is created, so with no connection no
                    // progress dialog appears and no field values are captured.
                    if (Constant.isNetworkAvailable(SignupActivity.this)) {
                        // A new task is created on every tap because an AsyncTask instance can
                        // execute only once; its field initializers capture the form values at
                        // this moment.
                        new sendRegistrationDetail().execute(DataAPI.API_SIGN_UP);
                    } else {
                        Constant.showAlertDialog(SignupActivity.this, Constant.internetErrorTitle, Constant.internetErrorMessage);
                    }
                }
            }
        });
    }

    /**
     * Opens the login screen before finishing, so pressing back from registration returns to login
     * rather than to whatever was below this activity.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(SignupActivity.this, LoginActivity.class));
        finish();
        super.onBackPressed();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread.
     * responseString is written in the background and read only in onPostExecute, after the work
     * has finished.
     */
    private class sendRegistrationDetail extends AsyncTask<String, Void, Boolean> {
        /**
         * These initializers run on the main thread when the click handler constructs the task, so
         * the worker thread never touches the EditText widgets; referralCode is always sent empty.
         */
        private String referralCode = "", mobileNo = etMobile.getText().toString(), userName = etUserName.getText().toString(), password = etPassword.getText().toString(), imeiNo = Constant.imeiNo;
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(SignupActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Cancelability comes from a shared flag; if the dialog is cancelled the request still
            // runs, and onPostExecute still calls dismiss.
            progressDialog.setCancelable(Constant.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Constant.font, Typeface.NORMAL);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A fresh client is created for each call, and its connection manager is shut down in
            // finally on every return path, including after an exception.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(params[0]);
                // Six named form fields; the initial capacity matches that count.
                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(6);
                urlParameters.add(new BasicNameValuePair("referral_code", referralCode));
                urlParameters.add(new BasicNameValuePair("username", userName));
                urlParameters.add(new BasicNameValuePair("password", password));
                urlParameters.add(new BasicNameValuePair("imei_no", imeiNo));
                urlParameters.add(new BasicNameValuePair("mobile_no", mobileNo));
                urlParameters.add(new BasicNameValuePair("version_code", Constant.version_code));
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParameters);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                // The content type is set by hand, and the Accept header asks the server for JSON.
                post.setHeader("Accept", "application/json");
                post.setEntity(formEntity);
                HttpResponse response = client.execute(post);
                // True means only that a body arrived; the HTTP status is not examined. A body
                // that is not JSON then fails in parseFinalRegistrationResponse and shows the
                // exception alert.
                if (response.getEntity() != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    System.out.println("Response String   " + responseString);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Every exception is folded into false, which onPostExecute reports with the same
                // internet-error alert used for a missing body.
                return false;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so it never stays over the next screen or
            // alert.
            progressDialog.dismiss();
            if (result) {
                parseFinalRegistrationResponse(responseString);
            } else {
                Constant.showAlertDialog(SignupActivity.this, Constant.internetErrorTitle, Constant.internetErrorMessage);
            }
        }
    }

    /**
     * Expects an object with "status", and on "success" also "user_status"; a missing required key
     * raises JSONException, shown as the generic exception alert. Example:
     * {"status":"success","user_status":"Pending"} saves login state and opens the login screen,
     * because the value is lowercased before comparison.
     */
    private void parseFinalRegistrationResponse(String responseString) {
        try {
            JSONObject jObject = new JSONObject(responseString);
            if (jObject.getString("status").equals("success")) {
                if (jObject.has("content")) {
                    // User details are stored and then read back only when the reply has
                    // "content"; setData below runs either way.
                    Constant.setUserDetail(jObject, SignupActivity.this);
                    Constant.getUserDetail(SignupActivity.this);
                }
                Constant.setData(jObject, this);

                // "block" shows a non-cancelable dialog and skips setLoginDetail; any other
                // user_status that is not "pending" falls through to the main screen.
                if (jObject.getString("user_status").toLowerCase().equals("block")) {
                    showBlockedDialog(jObject.getString("message"));
                } else {
                    if (jObject.getString("user_status").toLowerCase().equals("pending")) {
                        Constant.setLoginDetail(SignupActivity.this);
                        startActivity(new Intent(SignupActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        Constant.setLoginDetail(SignupActivity.this);
                        startActivity(new Intent(SignupActivity.this, Main.class));
                        finish();
                    }
                }
                // The toast is shown after finish() has been called, which works because finish
                // only schedules the activity to close.
                if (jObject.has("message")) {
                    Toast.makeText(SignupActivity.this, jObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (jObject.getString("status").equals("fail")) {
                if (jObject.has("message")) {
                    Constant.showAlertDialog(SignupActivity.this, "Error in Registration", jObject.getString("message"));
                }
            } else {
                if (jObject.has("message")) {
                    Constant.showAlertDialog(SignupActivity.this, "Error in Registration", jObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showAlertDialog(SignupActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out; the button dismisses it
     * and finishes this activity without setLoginDetail having been called.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(SignupActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.NORMAL);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        final TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.NORMAL);
        txtTitle.setText("You Are Blocked");

        final TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Constant.font, Typeface.NORMAL);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setText("Exit");
        dialog.show();
    }
}
