/*
 * Shows the user's transfer history as a list fetched from one of two endpoints, chosen by
 * RedeemActivity.isInternational. On creation and on each swipe-to-refresh, it checks
 * connectivity, shows a progress dialog and posts user_id and name through a Volley request queue.
 * The reply goes to parseJSONResponse, which updates the stored balance and the action bar, then
 * hands the records to HistoryAdapter. The reply's flag is kept in isWhatsApp, which every row
 * reads when bound to show or hide its message button; that button shares the row's transaction
 * details through a send intent. A banner ad is built in code, and its open and close events
 * toggle Constant.isClickedOnFullScreen.
 */
package com.valvolix.redeem;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.google.gson.Gson;
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RedeemHistoryFragment extends Fragment {

    /**
     * Hidden only when a successful reply brings at least one row; any unusable reply, empty list
     * or parse failure shows it.
     */
    private TextView txtNoItemFound;
    private ListView listView;
    /**
     * Set from each successful reply and read by every row bind, so a new reply changes the button
     * for all rows drawn after it.
     */
    private boolean isWhatsApp = false;
    /**
     * Builds a banner AdView in code and adds it to the layout's adView container. Any exception
     * raised while building it is logged, and the screen is left without a banner.
     */
    private void initAds(View view){
        ImageView imageView = view.findViewById(R.id.imageView);
        if (Constant.isAdsClickable){
            imageView.setVisibility(View.INVISIBLE);
        }
        else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        try {
            AdRequest request = new AdRequest.Builder().build();
            AdView adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Constant.bannerIds.getString(0));
            if (adView.getAdSize() != null || adView.getAdUnitId() != null){
                adView.loadAd(request);
            }
            LinearLayout adContainer = view.findViewById(R.id.adView);
            adContainer.addView(adView);
            // The flag lives in Constant as a static, so any code that reads it sees whether an ad
            // is currently open.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Constant.isClickedOnFullScreen = true;
                }
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Constant. isClickedOnFullScreen = false;
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_transfer_point_history, container, false);
        initAds(view);
        txtNoItemFound = view.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Constant.font, Typeface.BOLD);
        // Kept hidden until a reply decides whether there is anything to show.
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No History Found");
        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once because getHistory shows its own dialog for
                // the wait.
                swipeRefreshLayout.setRefreshing(false);
                // The flag is read again on every swipe, so a change made in RedeemActivity takes
                // effect on the next refresh.
                if (RedeemActivity.isInternational){
                    if (Constant.isNetworkAvailable(getActivity())) {
                        getHistory(DataAPI.API_TRANSFER_HISTORY);
                    }
                    else {
                        Constant.showAlertDialog(getActivity(), Constant.internetErrorTitle, Constant.internetErrorMessage);
                    }
                }
                else {
                    if (Constant.isNetworkAvailable(getActivity())) {
                        getHistory(DataAPI.API_DOMESTIC_TRANSFER_HISTORY);
                    }
                    else {
                        Constant.showAlertDialog(getActivity(), Constant.internetErrorTitle, Constant.internetErrorMessage);
                    }
                }
            }
        });
        // Assigned before the first request is queued, because parseJSONResponse sets the adapter
        // on it when the reply arrives.
        listView = view.findViewById(R.id.listView);
        // This is the same endpoint choice as in the swipe listener, run once for the first load.
        // Without a network, only the alert shows and the list stays empty with the empty text
        // still hidden.
        if (RedeemActivity.isInternational){
            if (Constant.isNetworkAvailable(getActivity())) {
                getHistory(DataAPI.API_TRANSFER_HISTORY);
            }
            else {
                Constant.showAlertDialog(getActivity(), Constant.internetErrorTitle, Constant.internetErrorMessage);
            }
        }
        else {
            if (Constant.isNetworkAvailable(getActivity())) {
                getHistory(DataAPI.API_DOMESTIC_TRANSFER_HISTORY);
            }
            else {
                Constant.showAlertDialog(getActivity(), Constant.internetErrorTitle, Constant.internetErrorMessage);
            }
        }
        return view;
    }
    /**
     * Reads the reply twice: first as a JSONObject for the optional balance, then with Gson into
     * RedeemHistoryItem for the list. Any parse failure, or a reply with a list but no status,
     * ends in the catch branch, which shows the empty text and an error alert.
     */
    private void parseJSONResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Keeps the previous balance when the key is absent; the action bar is refreshed
            // either way.
            Constant.balance = (jsonObject.has("balance"))?jsonObject.getString("balance"):Constant.balance;
            RedeemActivity.setActionBarBalance();

            // Gson builds RedeemHistoryItem through its public no-argument constructor, so
            // isWhatsApp keeps its empty-string default when the key is missing.
            RedeemHistoryItem redeemHistoryItem = new Gson().fromJson(response, RedeemHistoryItem.class);
            // Only a non-null list with status exactly "success" replaces the list. Any other
            // reply leaves the previous adapter in place and shows the empty text.
            if (redeemHistoryItem != null && redeemHistoryItem.content != null && redeemHistoryItem.status.equals("success")){
                HistoryAdapter historyAdapter = new HistoryAdapter(redeemHistoryItem.content);
                listView.setAdapter(historyAdapter);
                // Assigned after the adapter is attached, but rows are bound on a later layout
                // pass, so they read this new value. Only the exact string "1" enables the button.
                isWhatsApp = redeemHistoryItem.isWhatsApp.equals("1");
                // An empty list still replaces the adapter, and then the empty text is shown.
                if (redeemHistoryItem.content.size() > 0){
                    txtNoItemFound.setVisibility(View.GONE);
                }
                else {
                    txtNoItemFound.setVisibility(View.VISIBLE);
                }
            }
            else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }
    /**
     * Each call builds its own progress dialog, so overlapping refreshes each
     * show a dialog. Both listeners dismiss their own dialog.
     */
    private void getHistory(String url){
        // A full-screen translucent dialog with a transparent window background and the custom
        // layout serves as the wait indicator. Whether Back can dismiss it follows
        // Constant.isDialogCancelable.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null){
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        final TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);
        // The request is a POST. Volley delivers both callbacks on the main thread. The dialog is
        // dismissed before parsing, so it goes away even when parsing shows an alert.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                progressDialog.dismiss();
                parseJSONResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", RedeemActivity.name);
                return params;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }
    //**********************HistoryAdapter**************************
    private class HistoryAdapter extends BaseAdapter {
        /**
         * parseJSONResponse builds the adapter only when content is non-null, and getCount and
         * getItem rely on that.
         */
        private ArrayList<RedeemHistoryItem.Content> dataArrayList;
        HistoryAdapter(ArrayList<RedeemHistoryItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }
        @Override
        public int getCount() {
            return dataArrayList.size();
        }
        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across replies.
            return position;
        }
        @Override
        public View getView(final int position, View child, ViewGroup parent) {
            ViewHolder holder;
            // For a new row, each view is looked up once, given the bold font and stored in a
            // holder kept in the row's tag.
            if (child == null) {
                child = getActivity().getLayoutInflater().inflate(R.layout.list_item_transfer_point_history, parent, false);
                holder = new ViewHolder();
                holder.layoutWhatsApp = child.findViewById(R.id.layoutWhatsApp);
                holder.txtNumberMessage = child.findViewById(R.id.txtNumberMessage);
                holder.txtNumberMessage.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtHeader = child.findViewById(R.id.txtHeader);
                holder.txtHeader.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtChargeAmount = child.findViewById(R.id.txtChargeAmount);
                holder.txtChargeAmount.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtAmount = child.findViewById(R.id.txtAmount);
                holder.txtAmount.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtStatus = child.findViewById(R.id.txtStatus);
                holder.txtStatus.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtCharge = child.findViewById(R.id.txtCharge);
                holder.txtCharge.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtDate = child.findViewById(R.id.txtDate);
                holder.txtDate.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtFinalAmount = child.findViewById(R.id.txtFinalAmount);
                holder.txtFinalAmount.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtTransactionID = child.findViewById(R.id.txtTransactionID);
                holder.txtTransactionID.setTypeface(Constant.font, Typeface.BOLD);
                holder.imageViewWhatsApp = child.findViewById(R.id.imageViewWhatsApp);
                // The icon is a square one eighth of the screen width by integer division; for
                // example, a width of 1080 gives 135 by 135.
                holder.imageViewWhatsApp.getLayoutParams().width = Constant.screenWidth/8;
                holder.imageViewWhatsApp.getLayoutParams().height = Constant.screenWidth/8;
                child.setTag(holder);
            }
            else {
                holder = (ViewHolder) child.getTag();
            }
            // Set in both branches, so a recycled row never keeps the visibility from an earlier
            // reply.
            if (isWhatsApp) {
                holder.layoutWhatsApp.setVisibility(View.VISIBLE);
            }
            else {
                holder.layoutWhatsApp.setVisibility(View.GONE);
            }
            // By default the name is shown in black. A name whose lowercase form contains one of
            // the keys below is replaced with fixed one- or two-colour markup. The checks run in
            // order, and the first match wins.
            String name = "<font color='#000000'>"+ dataArrayList.get(position).name +"</font>";
            if (dataArrayList.get(position).name.toLowerCase().contains("paytm")){
                name = "<font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font>";
            }
            else if (dataArrayList.get(position).name.toLowerCase().contains("bitcoin")){
                name = "<font color='#F8A84E'>"+"\u0e3f"+"</font><font color='#374345'>bitcoin</font>";
            }
            else if (dataArrayList.get(position).name.toLowerCase().contains("netteller")){
                name = "<font color='#83BA3B'>Neteller</font>";
            }
            else if (dataArrayList.get(position).name.toLowerCase().contains("paypal")){
                name = "<font color='#003087'>Pay</font><font color='#32B5ED'>Pal</font>";
            }
            else if (dataArrayList.get(position).name.toLowerCase().contains("skrill")){
                name = "<font color='#862165'>Skrill</font>";
            }
            else if (dataArrayList.get(position).name.toLowerCase().contains("perfectmoney")){
                name = "<font color='#D13040'>Perfect </font><font color='#D13040'>Money</font>";
            }
            // Hidden first because rows are reused; only success and approved records turn it back
            // on.
            holder.txtFinalAmount.setVisibility(View.GONE);
            // A status that matches none of the branches leaves both strings empty, so that row
            // shows a blank status and header.
            String status = "";
            String header = "";
            // Matching uses contains on the lowercased status, checked in this order. For example,
            // "Rejected" hits the reject branch and "InProgress" becomes "inprogress". Only the
            // reject branch appends the reason.
            if (dataArrayList.get(position).status.toLowerCase().contains("success")){
                status = "Your Transaction is <font color='"+ContextCompat.getColor(getActivity(), R.color.googleGreen)+"'>Successful</font>";
                header = "Your Request for transfer <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>"+name+" with account number <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
                holder.txtFinalAmount.setVisibility(View.VISIBLE); // show final amount if redeem request succeeded
            }
            else if (dataArrayList.get(position).status.toLowerCase().contains("pending")){
                status = "Your Transaction is <font color='"+ContextCompat.getColor(getActivity(), R.color.googleYellow)+"'>Pending</font>";
                header = "Your Request for transfer <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>"+name+" with account number <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
            }
            else if (dataArrayList.get(position).status.toLowerCase().contains("approved")){
                status = "Your Transaction is <font color='"+ContextCompat.getColor(getActivity(), R.color.googleGreen)+"'>Approved</font>";
                header = "Your Request for transfer <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>"+name+" with account number <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
                holder.txtFinalAmount.setVisibility(View.VISIBLE); // show final amount if redeem request is approved
            }
            else if (dataArrayList.get(position).status.toLowerCase().contains("inprogress")){
                status = "Your Transaction is <font color='"+ContextCompat.getColor(getActivity(), R.color.googleYellow)+"'>inProgress</font>";
                header = "Your Request for transfer <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>"+name+" with account number <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
            }
            else if (dataArrayList.get(position).status.toLowerCase().contains("reject")){
                status = "Your Transaction is <font color='"+ContextCompat.getColor(getActivity(), R.color.googleRed)+"'>Rejected</font>"+"<br> Reject Reason: "+dataArrayList.get(position).reason;
                header = "Your Request for transfer <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>"+name+" with account number <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
            }
            else if (dataArrayList.get(position).status.toLowerCase().contains("fail")){
                status = "Your Transaction is <font color='"+ContextCompat.getColor(getActivity(), R.color.googleRed)+"'>Failed</font>";
                header = "Your Request for transfer <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>"+name+" with account number <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
            }
            holder.txtStatus.setText(Constant.fromHtml(status));
            holder.txtHeader.setText(Constant.fromHtml(header));
            // Only the exact, case-sensitive value "percentage" shows the charge as a percent: a
            // charge of "2" reads "2%". Any other value shows "2" followed by Rupees. The header
            // variable is reused from here on as scratch text.
            if (dataArrayList.get(position).charge_type.equals("percentage")){
                header = "Transaction Charges are <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).charge+"%</font>";
                holder.txtCharge.setText(Constant.fromHtml(header));
            }
            else {
                header = "Transaction Charges are <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).charge+"</font> Rupees";
                holder.txtCharge.setText(Constant.fromHtml(header));
            }

            header = "Amount <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).amount+"</font>";
            holder.txtAmount.setText(Constant.fromHtml(header));

            header = "Charge Amount <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).charge_amount+"</font>";
            holder.txtChargeAmount.setText(Constant.fromHtml(header));

            header = "Transaction ID <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).transaction_id+"</font>";
            holder.txtTransactionID.setText(Constant.fromHtml(header));

            header = "Transaction Date <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).request_date+"</font>";
            holder.txtDate.setText(Constant.fromHtml(header));

            // Filled on every bind even when hidden, so switching its visibility is all a status
            // change needs.
            header = "Final Amount is <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).final_amount+"</font> (Active Member <font color='"+ContextCompat.getColor(getActivity(), R.color.colorBlack)+"'>"+dataArrayList.get(position).active_percentage+"%</font>)";
            holder.txtFinalAmount.setText(Constant.fromHtml(header));

            header = "Send Message to WhatsApp-->>";
            holder.txtNumberMessage.setText(header);
            // A new listener is created on each bind and captures this position, so a reused row
            // shares the record it now shows.
            holder.layoutWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWhatsApp(dataArrayList.get(position));
                }
            });
            return child;
        }
    }
    /**
     * Per-row cache of the views found at inflation, kept in the row's tag.
     */
    private class ViewHolder {
        private TextView txtHeader, txtTransactionID, txtDate, txtAmount, txtStatus, txtCharge, txtFinalAmount, txtChargeAmount, txtNumberMessage;
        private LinearLayout layoutWhatsApp;
        private ImageView imageViewWhatsApp;
    }
    /**
     * Shares a plain-text summary of one record through ACTION_SEND. The intent is limited to the
     * checked package by setPackage and wrapped in a chooser. An exception while starting it is
     * logged and shown as an alert; a missing app gets its own alert.
     */
    private void openWhatsApp(RedeemHistoryItem.Content wallet){
        if (whatsAppInstalledOrNot("com.whatsapp")){
            try {
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // account_id is sent under the MobileNo label, and the app name comes from string
                // resources.
                String text = "Application: "+getString(R.string.app_name)+"\n" +
                        "TransactionId: "+wallet.transaction_id+"\n" +
                        "Amount: "+wallet.amount+"\n" +
                        "MobileNo: "+wallet.account_id+"\n" +
                        "Wallet: "+wallet.name;
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            }
            catch (Exception e) {
                e.printStackTrace();
                Constant.showAlertDialog(getActivity(), "Error", "You might not save the number. Please save the PayTm number");
            }
        }
        else {
            Constant.showAlertDialog(getActivity(), "Not Found", "WhatsApp Not Found In your Phone");
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that case
     * becomes false; any other exception propagates to the caller.
     */
    private boolean whatsAppInstalledOrNot(String packageName){
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        return app_installed;
    }
}
