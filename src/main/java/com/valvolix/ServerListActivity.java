/*
 * Abstract base for screens that show a list fetched from the server. A subclass passes a heading,
 * an endpoint and its JSON keys to the constructor. onCreate builds the toolbar, shows the cached
 * balance and calls getData, which posts the user id while a progress dialog is up. The reply goes
 * to parseDataResponse, which updates the shared balance and turns each item of "content" into a
 * row map for a SimpleAdapter. The order of the keys picks the columns: the first fills the title,
 * the second the message and the third the date.
 */
package com.valvolix;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen that lists what one server endpoint returns in its "content": each item's fields, named
 * by keys, go to a row's title, message and date. A balance in the reply becomes Constant.balance.
 */
public abstract class ServerListActivity extends AppCompatActivity {

    /**
     * These are fixed per subclass through the constructor. The system creates activities with a
     * no-argument constructor, so each subclass needs a public one that calls this constructor, as
     * FAQActivity does.
     */
    private final String title, apiURL;
    private final String[] keys;
    private TextView txtBalance;
    private ListView listView;

    protected ServerListActivity(String title, String apiURL, String... keys) {
        this.title = title;
        this.apiURL = apiURL;
        this.keys = keys;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(title);
        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        txtBalance.setText(Constant.balance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // One listener closes the screen from both the whole toolbar and its up arrow.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerListActivity.this.finish();
            }
        };
        toolbar.setOnClickListener(close);
        toolbar.setNavigationOnClickListener(close);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.listView);
        getData(apiURL);
    }

    private void parseDataResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Read before the status check, so even a failed reply can update the balance shown
            // here and on the other screens.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            txtBalance.setText(Constant.balance);
            // If status is missing, getString throws, and the catch shows the generic error
            // instead.
            if (!jsonObject.getString("status").equals("success")) {
                Constant.showAlertDialog(this, "Message", jsonObject.getString("message"));
                return;
            }
            List<Map<String, String>> rows = new ArrayList<>();
            JSONArray content = jsonObject.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.getJSONObject(i);
                Map<String, String> row = new HashMap<>();
                // Copies every field of the item as text, not only the fields named in keys.
                // getString turns numbers into text, and the adapter reads only the named fields.
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    row.put(key, item.getString(key));
                }
                rows.add(row);
            }
            listView.setAdapter(new SimpleAdapter(this, rows, R.layout.list_item_text,
                    keys, Arrays.copyOf(new int[]{R.id.txtTitle, R.id.txtMessage, R.id.txtDate}, keys.length)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Fonts are set on every view returned, because the adapter may hand back a
                    // recycled view. txtDate is styled even when no key fills it.
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view.findViewById(R.id.txtTitle)).setTypeface(Constant.font, Typeface.BOLD);
                    ((TextView) view.findViewById(R.id.txtMessage)).setTypeface(Constant.font, Typeface.NORMAL);
                    ((TextView) view.findViewById(R.id.txtDate)).setTypeface(Constant.font, Typeface.NORMAL);
                    return view;
                }
            });
        } catch (Exception e) {
            // Any exception while parsing lands here, so a malformed reply shows the generic error
            // dialog.
            e.printStackTrace();
            Constant.showAlertDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void getData(String apiURL) {
        // Theme_Translucent makes the dialog cover the screen. Whether back can close it follows
        // the server's is_dialog_cancelable flag.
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
        // The reply path and the error path each dismiss the dialog before anything else, so it
        // comes down however the request ends.
        StringRequest sr = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(ServerListActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Allows at most one retry. The backoff adds timeout times the multiplier on each retry,
        // so with a timeout of 0 it stays at 0.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Constant.getRequestQueue(this).add(sr);
    }
}
