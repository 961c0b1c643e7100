/*
 * Reads the "name" and "type" extras, defaulting to "Redeem" and "domestic", and posts the user id
 * and type to the redeem-methods endpoint behind a progress dialog. Gson reads the reply into
 * RedeemItem, whose content list feeds the ListView. A tap copies that row's fields into
 * RedeemActivity's statics before starting it, because RedeemActivity reads them in its onCreate.
 * The toolbar balance is written on every onResume.
 */
package com.valvolix.redeem;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the redeem methods that the server holds for the "type" extra. Choosing one fills
 * RedeemActivity's statics from it and opens RedeemActivity.
 */
public class RedeemDetailActivity extends AppCompatActivity {

    private TextView txtBalance;
    private ListView listView;
    /**
     * Sent as the "type" form field and compared on a row tap: any value other than "domestic"
     * marks the method as international.
     */
    private String type = "domestic";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_detail);
        String name = "Redeem";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString with a default keeps the current value when the extra is absent.
            name = bundle.getString("name", name);
            type = bundle.getString("type", type);
        }
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(name);
        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.listView);
        // Runs once per onCreate; returning from RedeemActivity refreshes only the balance, not
        // the list.
        getMethods(DataAPI.API_REDEEM_METHODS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A transfer made on RedeemActivity changes the balance shown here on return.
        txtBalance.setText(Constant.balance);
    }

    private void parseMethods(String response) {
        try {
            RedeemItem redeemItem = new Gson().fromJson(response, RedeemItem.class);
            // A null status makes equals throw, which the catch below turns into the generic error
            // dialog. On a non-success status the message is read with JSONObject, because
            // RedeemItem is not used for that field.
            if (!redeemItem.status.equals("success")) {
                Constant.showAlertDialog(this, "Message", new JSONObject(response).getString("message"));
                return;
            }
            final List<RedeemItem.Content> items = redeemItem.content;
            // Rows are inflated only when the list has no recycled view to pass in.
            listView.setAdapter(new ArrayAdapter<RedeemItem.Content>(this, R.layout.list_item_redeem, items) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.list_item_redeem, parent, false);
                    }
                    RedeemItem.Content item = items.get(position);
                    TextView txtMethod = view.findViewById(R.id.txtMethod);
                    txtMethod.setTypeface(Constant.font, Typeface.BOLD);
                    txtMethod.setText(item.name);
                    TextView txtRate = view.findViewById(R.id.txtRate);
                    txtRate.setTypeface(Constant.font, Typeface.NORMAL);
                    // For example, point "100", rate "1" and currency "USD" show "100 <incomeType>
                    // = 1 USD", with Constant.incomeType between them.
                    txtRate.setText(item.point + " " + Constant.incomeType + " = " + item.rate + " " + item.currency);
                    // Picasso fills the icon from item.app_icon and shows the launcher icon if
                    // loading fails.
                    Picasso.with(RedeemDetailActivity.this).load(item.app_icon).error(R.drawable.ic_launcher)
                            .into((ImageView) view.findViewById(R.id.imageViewIcon));
                    return view;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list captured when the adapter was set is read here, so the position
                    // matches the row that was drawn.
                    RedeemItem.Content item = items.get(position);
                    RedeemActivity.name = item.name;
                    RedeemActivity.rate = item.rate;
                    RedeemActivity.point = item.point;
                    RedeemActivity.charge = item.charge;
                    RedeemActivity.charge_type = item.charge_type;
                    RedeemActivity.currency = item.currency;
                    // min_point and max_point must be whole-number text such as "500", as
                    // Integer.parseInt reads them.
                    RedeemActivity.min_point = Integer.parseInt(item.min_point);
                    RedeemActivity.max_point = Integer.parseInt(item.max_point);
                    RedeemActivity.isInternational = !type.equals("domestic");
                    startActivity(new Intent(RedeemDetailActivity.this, RedeemActivity.class));
                }
            });
        } catch (Exception e) {
            // Covers the Gson read, the JSONObject read and the adapter setup.
            e.printStackTrace();
            Constant.showAlertDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void getMethods(String url) {
        // A full-screen translucent dialog with no title and a transparent window background;
        // Constant.isDialogCancelable decides if back dismisses it.
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing in both the success and the error path,
                // so a parse failure still leaves the screen usable.
                progressDialog.dismiss();
                parseMethods(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(RedeemDetailActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields, encoded as the content type below declares.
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
        // An initial timeout of 0 ms, at most one retry, and Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests go through the queue that Constant shares.
        Constant.getRequestQueue(this).add(request);
    }
}
