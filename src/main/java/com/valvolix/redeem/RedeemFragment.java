/*
 * Turns earned points into a money transfer request. onCreateView wires the views and ends by
 * calling getCharges. Its reply goes to parseChargesResponse, which fills this user's limits, coin
 * counts and status flags, then calls checkMobileNumberStatus to show or request mobile
 * verification. While the user types a point count, calculation converts it into a money amount
 * net of charges. The transfer button checks the count against balance and limits and then calls
 * sendTransactionDetail. Barcode upload is a separate flow: the picker result goes to
 * onActivityResult, getBitmapFromPath encodes the image on a worker thread, and sendBarcode posts
 * it.
 */
package com.valvolix.redeem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.valvolix.Constant;
import com.valvolix.DataAPI;
import com.valvolix.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps screen state between the charges reply and later taps. Limits, coin counts and status
 * flags filled by parseChargesResponse are read when the transfer button or the upload icon is
 * tapped.
 */
public class RedeemFragment extends Fragment
{
    //
    // Views.
    //
    private LinearLayout layoutSelfReferral, layoutWhatsApp, layoutBarcode;
    /**
     * etId holds the account id and also serves as the mobile number for verification. It is
     * prefilled from Constant.mobileNo and must be 10 characters long to verify.
     */
    private EditText etId, etPoint, etGmail;
    private TextView txtNote, txtValueNote, txtSelf, txtReferral, txtPhotoName, txtMobileMessage, txtNumberMessage, txtChargesNote, txtFinalAmount, txtFinalCharge;
    /**
     * Referral starts checked. The checked button decides which coin count and limits apply, and
     * which "type" value is posted.
     */
    private RadioButton rbtnSelfCoin, rbtnReferralCoin;

    //
    // Variables.
    //
    float finalAmount = 0, chargeAmount = 0;
    /**
     * Coin counts from the charges reply, with commas stripped. They act as upper bounds only when
     * isSelfReferral is true.
     */
    private int selfCoin = 0, referralCoin = 0;
    /**
     * Copies filled by parseChargesResponse for the note texts. The min and max strings are parsed
     * with Integer.valueOf at tap time, and a missing key leaves "0".
     */
    private String name = "rupees", rate = "", point = "", charge = "", charge_type = "", currency = "", minimumPointSelf = "0", maximumPointSelf = "0", minimumPointReferral = "0", maximumPointReferral = "0";
    /**
     * Written by getBitmapFromPath on its worker thread and read in its onPostExecute on the UI
     * thread; AsyncTask orders those two steps.
     */
    private Bitmap bitmap = null;
    /**
     * strBarcode is the Base64 JPEG that sendBarcode posts. picturePath is non-empty once an image
     * is picked and is reset to empty if decoding fails, which blocks the upload tap.
     */
    private String strBarcode = "", picturePath = "";
    /**
     * Content URI returned by the picker. getBitmapFromPath reopens it to decode the image.
     */
    private Uri selectedImage;
    /**
     * Set from the reply's isSelfReferral flag. When false, the per-type coin and limit checks in
     * the transfer handler are skipped.
     */
    private boolean isSelfReferral = false;
    /**
     * Both status strings use "1" for verified or uploaded and any other value for not. The number
     * field on this line stays null until the charges reply sets it.
     */
    private String mobileStatus = "0", barcodeStatus = "0", paytmNumber;

    //
    // Constants.
    //
    private static final int RESULT_LOAD_IMAGE = 1;

    /**
     * Adds a banner to the view's ad container and tracks when the ad's full-screen content opens
     * or closes. Any exception while building the banner is caught, so the rest of the screen
     * still works without an ad.
     */
    private void initAds(View view)
    {
        // Initialize image view.
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // Visibility follows the shared Constant.isAdsClickable flag, which is read once when the
        // view is built.
        if (Constant.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        // Setting any listener makes the view clickable, so taps on it are consumed and do
        // nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Initialize banner ads.
        try {

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Get the ads.
            AdView adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            // Uses the first entry of Constant.bannerIds. If reading it throws, the catch below
            // runs and no banner is added.
            adView.setAdUnitId(Constant.bannerIds.getString(0));

            // Start loading the ad in the background.
            if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                adView.loadAd(adRequest);

            // Show banner ads.
            LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.adView);
            adContainer.addView(adView);

            // The listener only flips the shared static flag: true while the ad's full-screen
            // content is open, false once it closes.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Constant.isClickedOnFullScreen = true;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Constant.isClickedOnFullScreen = false;
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every findViewById below depends on this layout's ids. getCharges runs last because its
        // reply handler writes to the views found here.
        View view = inflater.inflate(R.layout.fragment_transfer_point, container, false);

        // Init the ads.
        initAds(view);

        // These three sections are shown or hidden by the isSelfReferral, isWhatsApp and isBarcode
        // flags in the charges reply.
        layoutSelfReferral = (LinearLayout) view.findViewById(R.id.layoutSelfReferral);
        layoutWhatsApp = (LinearLayout) view.findViewById(R.id.layoutWhatsApp);
        layoutBarcode = (LinearLayout) view.findViewById(R.id.layoutBarcode);

        // Barcode.
        txtPhotoName = (TextView) view.findViewById(R.id.txtPhotoName);
        txtPhotoName.setTypeface(Constant.font, Typeface.BOLD);

        txtMobileMessage = (TextView) view.findViewById(R.id.txtMobileMessage);
        txtMobileMessage.setTypeface(Constant.font, Typeface.BOLD);

        txtNumberMessage = (TextView) view.findViewById(R.id.txtNumberMessage);
        txtNumberMessage.setTypeface(Constant.font, Typeface.NORMAL);
        // Tapping the message opens the contacts app's new-contact screen, prefilled with the app
        // name and the number from the charges reply.
        txtNumberMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                intent.putExtra(ContactsContract.Intents.Insert.NAME, getResources().getString(R.string.app_name));
                // Before the charges reply arrives, the number is still null, so the phone extra
                // is empty.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, paytmNumber);

                // Started through the activity with request code 100, so the result goes to the
                // activity and not to this fragment's onActivityResult.
                getActivity().startActivityForResult(intent, 100);
            }
        });

        TextView lblPhotoName = (TextView) view.findViewById(R.id.lblPhotoName);
        lblPhotoName.setTypeface(Constant.font, Typeface.BOLD);
        lblPhotoName.setPaintFlags(lblPhotoName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblPhotoName.setText("Select " + RedeemActivity.name + " Barcode");
        lblPhotoName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the server reports barcode_status "1", picking another image is refused.
                if (barcodeStatus.equals("1"))
                    Constant.showAlertDialog(getActivity(), "Success", "Barcode already uploaded");
                else {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Started from the fragment itself, so the chosen image comes back to
                    // onActivityResult below with RESULT_LOAD_IMAGE.
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
            }
        });

        txtSelf = (TextView) view.findViewById(R.id.txtSelf);
        txtSelf.setTypeface(Constant.font, Typeface.NORMAL);

        txtReferral = (TextView) view.findViewById(R.id.txtReferral);
        txtReferral.setTypeface(Constant.font, Typeface.BOLD);

        rbtnSelfCoin = (RadioButton) view.findViewById(R.id.rbtnSelfCoin);
        rbtnSelfCoin.setTypeface(Constant.font, Typeface.NORMAL);
        // Bolds the self label and button while self is checked and returns both to normal when it
        // is unchecked.
        rbtnSelfCoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    txtSelf.setTypeface(Constant.font, Typeface.BOLD);
                    rbtnSelfCoin.setTypeface(Constant.font, Typeface.BOLD);
                }
                else
                {
                    txtSelf.setTypeface(Constant.font, Typeface.NORMAL);
                    rbtnSelfCoin.setTypeface(Constant.font, Typeface.NORMAL);
                }
            }
        });

        rbtnReferralCoin = (RadioButton) view.findViewById(R.id.rbtnReferralCoin);
        // Bold is set by hand because setChecked on the next line runs before the listener is
        // attached, so no callback fires for the initial state.
        rbtnReferralCoin.setTypeface(Constant.font, Typeface.BOLD);
        rbtnReferralCoin.setChecked(true);
        rbtnReferralCoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    txtReferral.setTypeface(Constant.font, Typeface.BOLD);
                    rbtnReferralCoin.setTypeface(Constant.font, Typeface.BOLD);
                }
                else
                {
                    txtReferral.setTypeface(Constant.font, Typeface.NORMAL);
                    rbtnReferralCoin.setTypeface(Constant.font, Typeface.NORMAL);
                }
            }
        });

        ImageView imageViewUpload = (ImageView) view.findViewById(R.id.imageViewUpload);
        // Square icon one sixth of the screen width, e.g. 180 px on a 1080 px wide screen.
        imageViewUpload.getLayoutParams().width = Constant.screenWidth / 6;
        imageViewUpload.getLayoutParams().height = Constant.screenWidth / 6;
        imageViewUpload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (barcodeStatus.equals("1"))
                    Constant.showAlertDialog(getActivity(), "Success", "Barcode already uploaded");
                else {
                    // picturePath only shows that an image was picked. The upload sends
                    // strBarcode, which the background decode fills.
                    if (!picturePath.equals(""))
                        sendBarcode(DataAPI.API_UPDATE_PROFILE);
                    else
                        Constant.showAlertDialog(getActivity(), "Error", "Please select the barcode first");
                }
            }
        });

        txtValueNote = (TextView) view.findViewById(R.id.txtValueNote);
        txtValueNote.setTypeface(Constant.font, Typeface.NORMAL);
        // Starts with RedeemActivity's static rate and point. parseChargesResponse later replaces
        // this with the fragment's own values from the reply.
        txtValueNote.setText(RedeemActivity.rate + " " + RedeemActivity.currency + " = " + RedeemActivity.point + " " + Constant.incomeType);

        txtNote = (TextView) view.findViewById(R.id.txtNote);
        txtNote.setTypeface(Constant.font, Typeface.NORMAL);
        txtNote.setText(RedeemActivity.point + " " + Constant.incomeType + " = " + RedeemActivity.rate + " " + RedeemActivity.currency);

        txtChargesNote = (TextView) view.findViewById(R.id.txtChargesNote);
        txtChargesNote.setTypeface(Constant.font, Typeface.NORMAL);

        // Uses contains, so any charge_type string that includes "percentage" is shown as a
        // percent and every other value as a flat amount in the currency.
        if (RedeemActivity.charge_type.contains("percentage"))
            txtChargesNote.setText("Transaction Charges are " + RedeemActivity.charge + "%");
        else
            txtChargesNote.setText("Transaction Charges are " + RedeemActivity.charge + " " + RedeemActivity.currency);

        txtFinalAmount = (TextView) view.findViewById(R.id.txtFinalAmount);
        txtFinalAmount.setTypeface(Constant.font, Typeface.NORMAL);
        // Zero placeholders stay until the first successful calculation.
        String final_amount = "Final amount are <font color='#0b6b2b'>" + "0 " + RedeemActivity.currency + "</font>";
        txtFinalAmount.setText(Constant.fromHtml(final_amount));

        txtFinalCharge = (TextView) view.findViewById(R.id.txtFinalCharge);
        txtFinalCharge.setTypeface(Constant.font, Typeface.NORMAL);
        String final_charge = "Final charges are <font color='#ce090c'>" + "0 " + RedeemActivity.currency + "</font>";
        txtFinalCharge.setText(Constant.fromHtml(final_charge));

        etGmail = (EditText) view.findViewById(R.id.etGmail);
        etGmail.getLayoutParams().height = Constant.textBoxSize;
        etGmail.setTypeface(Constant.font, Typeface.NORMAL);

        etId = (EditText) view.findViewById(R.id.etId);
        etId.getLayoutParams().height = Constant.textBoxSize;
        etId.setTypeface(Constant.font, Typeface.NORMAL);
        // Prefilled from the shared mobile number. checkMobileNumberStatus may replace it with the
        // locally saved number.
        etId.setText(Constant.mobileNo);
        etId.setHint("Enter the " + RedeemActivity.name + " ID");

        etPoint = (EditText) view.findViewById(R.id.etPoint);
        etPoint.getLayoutParams().height = Constant.textBoxSize;
        etPoint.setTypeface(Constant.font, Typeface.NORMAL);
        etPoint.setHint("Enter the " + Constant.incomeType);
        // Recalculates on every character change, so the totals track the typed value live.
        etPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculation();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button button = (Button) view.findViewById(R.id.btnTransfer);
        button.setTypeface(Constant.font, Typeface.NORMAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: id present, points present, then a verified mobile number.
                // Only then are balances and limits checked.
                if (etId.getText().toString().equals(""))
                    Toast.makeText(getActivity(), "Please Enter the " + RedeemActivity.name + " ID", Toast.LENGTH_SHORT).show();
                else if (etPoint.getText().toString().equals(""))
                    Toast.makeText(getActivity(), "Please Enter the " + Constant.incomeType, Toast.LENGTH_SHORT).show();
                else if (mobileStatus.equals("0"))
                    Toast.makeText(getActivity(), "You need to verify your Mobile Number.", Toast.LENGTH_SHORT).show();
                else {

                    try {
                        // The balance string may contain thousands separators, e.g. "1,250"
                        // becomes 1250. A non-numeric balance throws into the catch below.
                        int left_balance = Integer.parseInt(Constant.balance.replace(",",""));
                        // parseInt rejects decimals such as "12.5" and signs it cannot read, and
                        // the catch turns them into the "Valid" message.
                        int transfer_main_coin = Integer.parseInt(etPoint.getText().toString());
                        // Balance is checked before the global max and min. For example, with a
                        // balance of 1250, typing 1300 stops here even if 1300 lies within the
                        // limits.
                        if (transfer_main_coin > left_balance)
                        {
                            Toast.makeText(getActivity(), "You Don't Have a enough credit in your wallet.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if (transfer_main_coin > RedeemActivity.max_point)
                        {
                            Toast.makeText(getActivity(), "Maximum Transfer " + Constant.incomeType + " is: " + RedeemActivity.max_point, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if (transfer_main_coin < RedeemActivity.min_point)
                        {
                            Toast.makeText(getActivity(), "Minimum Transfer " + Constant.incomeType + " is: " + RedeemActivity.min_point, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(getActivity(), "Please Enter a Valid " + Constant.incomeType, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // When self/referral is enabled, the amount must also fit the chosen coin
                    // type: its own count first, then its own min and max.
                    if (isSelfReferral)
                    {
                        try {
                            if (rbtnSelfCoin.isChecked()) {
                                int p = Integer.valueOf(etPoint.getText().toString());
                                int min = Integer.valueOf(minimumPointSelf);
                                // If the reply lacked maximum_point_self, max is 0 and every
                                // positive amount fails the max check below.
                                int max = Integer.valueOf(maximumPointSelf);

                                if (p > selfCoin)
                                {
                                    Toast.makeText(getActivity(), "you have insufficient Self " + Constant.incomeType, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if (p < min)
                                {
                                    Toast.makeText(getActivity(), "Minimum Transfer " + Constant.incomeType + " is: " + min, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if (p > max)
                                {
                                    Toast.makeText(getActivity(), "Maximum Transfer " + Constant.incomeType + " is: " + max, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            else if (rbtnReferralCoin.isChecked()) {
                                int p = Integer.valueOf(etPoint.getText().toString());
                                int min = Integer.valueOf(minimumPointReferral);
                                // Same checks as the self branch, against referralCoin and the
                                // referral limits, which also default to "0" when absent.
                                int max = Integer.valueOf(maximumPointReferral);

                                if (p > referralCoin)
                                {
                                    Toast.makeText(getActivity(), "you have insufficient Referral " + Constant.incomeType, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if (p < min)
                                {
                                    Toast.makeText(getActivity(), "Minimum Transfer " + Constant.incomeType + " is: " + min, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if (p > max)
                                {
                                    Toast.makeText(getActivity(), "Maximum Transfer " + Constant.incomeType + " is: " + max, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A limit string that is not an integer lands here and blocks the
                            // transfer.
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Please Enter Valid Amount.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // RedeemActivity.isInternational picks which endpoint receives the same set of
                    // parameters.
                    if (RedeemActivity.isInternational)
                        sendTransactionDetail(DataAPI.API_TRANSFER_REQUEST);
                    else
                        sendTransactionDetail(DataAPI.API_DOMESTIC_TRANSFER_REQUEST);
                }
            }
        });

        // Keeps the keyboard hidden when the screen opens, until the user taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Get the charges and the user balance.
        getCharges(DataAPI.API_CHARGES);

        return view;
    }

    /**
     * Derives the money value from the typed points using RedeemActivity's static rate, point,
     * charge and charge_type, not the fragment's copies. It stores chargeAmount and finalAmount
     * for the transfer post and rewrites the four note texts. Any parse failure, including an
     * empty field, takes the catch path, which shows the default rate and zero totals.
     */
    private void calculation() {
        try {
            // Example: 1000 typed points with rate "10" and point "1000" gives 1000 × 10 / 1000 =
            // 10.
            float amount = (Float.parseFloat(etPoint.getText().toString()) * Float.parseFloat(RedeemActivity.rate)) / Float.parseFloat(RedeemActivity.point);
            float charge = Float.parseFloat(RedeemActivity.charge);
            float point = Float.parseFloat(etPoint.getText().toString());

            // Percentage charge with charge "5" on amount 10 gives 0.5. A flat charge of "5" gives
            // 5 regardless of amount.
            if (RedeemActivity.charge_type.contains("percentage"))
                chargeAmount =  (charge * amount) / 100;
            else
                chargeAmount = charge;

            // Continuing the example, the total is 10 − 0.5 = 9.5 for a percentage charge or 10 −
            // 5 = 5 for a flat one. The result goes negative when a flat charge exceeds the
            // amount.
            finalAmount = amount - chargeAmount;

            // Floats print with a decimal, so 1000 typed points shows as "1000.0".
            txtNote.setText(point + " " + Constant.incomeType + " = " + amount + " " + RedeemActivity.currency);

            String final_amount = "Final amount are <font color='#0b6b2b'>" + finalAmount + " " + RedeemActivity.currency + "</font>";
            txtFinalAmount.setText(Constant.fromHtml(final_amount));

            String final_charge = "Final charges are <font color='#ce090c'>" + chargeAmount + " " + RedeemActivity.currency + "</font>";
            txtFinalCharge.setText(Constant.fromHtml(final_charge));

            if (RedeemActivity.charge_type.contains("percentage"))
                txtChargesNote.setText("Transaction Charges are " + RedeemActivity.charge + "%");
            else
                txtChargesNote.setText("Transaction Charges are " + RedeemActivity.charge + " " + RedeemActivity.currency);
        }
        catch (Exception ex)
        {
            // Reached when the field is empty or non-numeric, or when a RedeemActivity value will
            // not parse. Both totals show 0, but the stored finalAmount and chargeAmount keep
            // their last values.
            txtNote.setText(RedeemActivity.point + " " + Constant.incomeType + " = " + RedeemActivity.rate + " " + RedeemActivity.currency);

            String final_amount = "Final amount are <font color='#0b6b2b'>" + "0 " + RedeemActivity.currency + "</font>";
            txtFinalAmount.setText(Constant.fromHtml(final_amount));

            String final_charge = "Final charges are <font color='#ce090c'>" + "0 " + RedeemActivity.currency + "</font>";
            txtFinalCharge.setText(Constant.fromHtml(final_charge));

            if (RedeemActivity.charge_type.contains("percentage"))
                txtChargesNote.setText("Transaction Charges are " + RedeemActivity.charge + "%");
            else
                txtChargesNote.setText("Transaction Charges are " + RedeemActivity.charge + " " + RedeemActivity.currency);
        }
    }

    /**
     * Draws the verified or unverified state of the mobile field from mobileStatus. In the
     * unverified case it also attaches the tap that starts verification.
     */
    private void checkMobileNumberStatus()
    {
        if (mobileStatus.equals("1"))
        {
            // The shared number is first taken from the field. Then getMobileNumber below
            // overwrites it, and the field, with the saved preference, which is "" if none was
            // saved.
            Constant.mobileNo = etId.getText().toString();

            etId.setBackgroundResource(R.drawable.round_border_green);
            etId.setEnabled(false);

            txtMobileMessage.setText("*Verified");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.googleGreen));

            etId.setText(getMobileNumber());
        }
        else
        {
            etId.setBackgroundResource(R.drawable.round_border_red);
            etId.setEnabled(true);

            txtMobileMessage.setText("*Click here to verify now");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.googleRed));

            // The listener is attached only while unverified. After verification it stays on the
            // view, and the "already verified" branch below catches further taps.
            txtMobileMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (etId.getText().toString().equals(""))
                        Toast.makeText(getActivity(), "Please enter the mobile number.", Toast.LENGTH_SHORT).show();
                    else if (etId.getText().toString().length() != 10)
                        Toast.makeText(getActivity(), "Please enter the valid mobile number.", Toast.LENGTH_SHORT).show();
                    else if (mobileStatus.equals("1"))
                        Toast.makeText(getActivity(), "Mobile number already verified.", Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Set before the request because getParams reads mobileStatus when the
                        // request is built, so the server receives "1". Every failure path in
                        // updateMobileNumber puts it back to "0".
                        mobileStatus = "1";
                        // The number is saved locally before the server replies and is not removed
                        // if the request fails.
                        saveMobileNumber(etId.getText().toString());
                        updateMobileNumber(DataAPI.API_UPDATE_PROFILE);
                    }
                }
            });
        }
    }

    /**
     * apply() writes the preference in the background without waiting. getMobileNumber reads it
     * from the same "userPref" file under the same key.
     */
    private void saveMobileNumber(String mobileNo)
    {
        SharedPreferences userPref = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userPref.edit();
        edit.putString("mobileNoKey", mobileNo);
        edit.apply();
    }

    /**
     * Returns the saved number and also overwrites Constant.mobileNo with it, with "" when nothing
     * was saved.
     */
    private String getMobileNumber()
    {
        SharedPreferences userPref = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        Constant.mobileNo = userPref.getString("mobileNoKey", "");

        return Constant.mobileNo;
    }

    //
    // Update mobile number.
    //
    private void updateMobileNumber(final String url)
    {
        // Android Dialog.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Every request in this class uses the same translucent, untitled progress dialog pattern.
        // Both the success and error listeners dismiss it.
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        // Update the mobile number in the background.
        // The request needs to be called as POST because
        // we need to pass parameter.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // A "success" reply that carries mobile_status redraws the field from the
                    // server's value. One without it leaves mobileStatus at the "1" set before
                    // sending.
                    if(jsonObject.getString("status").equals("success"))
                    {
                        if (jsonObject.has("mobile_status"))
                        {
                            mobileStatus = jsonObject.getString("mobile_status");
                            checkMobileNumberStatus();
                        }
                    }
                    else if(jsonObject.getString("status").equals("fail"))
                    {
                        // On "fail", the server's message is shown and the status returns to
                        // unverified. Any other status value changes nothing.
                        Constant.showAlertDialog(getActivity(), "Message", jsonObject.getString("message"));
                        mobileStatus = "0";
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Non-JSON or a missing "status" key ends here: an internet error alert and an
                    // unverified status.
                    Constant.showAlertDialog(getActivity(), Constant.internetErrorTitle, Constant.internetErrorMessage);
                    mobileStatus = "0";
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)  {
                progressDialog.dismiss();
                // A network or HTTP error also resets the status, so the transfer button keeps
                // refusing.
                Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                mobileStatus = "0";
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                // Posting parameters.
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when the request is sent, so these values are read then
                // and not when the request object is built.
                params.put("user_id", Constant.userId);
                params.put("mobile_no", etId.getText().toString());
                params.put("mobile_status", mobileStatus);

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Timeout 0 ms, one retry and a backoff multiplier of 1. The same policy is used for every
        // request in this class.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Send the request.
        RequestQueue requestQueue  = Constant.getRequestQueue(getActivity());
        // Uses the shared queue from Constant. The reply listeners run on the main thread, where
        // they may touch the views.
        requestQueue.add(stringRequest);
    }

    /**
     * Handles the transfer reply. On success it reopens RedeemActivity with isPointTransfer set
     * and closes the current one. On any other status it shows the server's message when present.
     */
    private void parseTransactionDetailResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);

            // The balance is refreshed before the status is checked, so a failed transfer can
            // still update the action bar balance.
            Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
            RedeemActivity.setActionBarBalance();

            if(jsonObject.getString("status").equals("success"))
            {
                // A new RedeemActivity instance is started with the extra, and this activity is
                // finished right after.
                Intent intent = new Intent(getActivity(), RedeemActivity.class);
                intent.putExtra("isPointTransfer", true);
                startActivity(intent);
                getActivity().finish();

                // finish() only schedules the close, so getActivity() still returns the activity
                // when the toast is shown.
                if(jsonObject.has("message"))
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            }
            else if(jsonObject.getString("status").equals("fail"))
            {
                if(jsonObject.has("message"))
                    Constant.showAlertDialog(getActivity(), "Response From Server", jsonObject.getString("message"));
            }
            else
            {
                // Unknown status values are treated like "fail". A missing "status" key throws and
                // lands in the catch below.
                if(jsonObject.has("message"))
                    Constant.showAlertDialog(getActivity(), "Response From Server", jsonObject.getString("message"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    //
    // Get charges.
    //
    private void getCharges(final String url)
    {
        // Android Dialog.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        // getCharges posts user_id and the RedeemActivity name and passes the reply to
        // parseChargesResponse, which sets up the whole screen's limits and flags.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        // Get the charges in the background.
        // The request needs to be called as POST because
        // we need to pass parameter.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseChargesResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)  {
                progressDialog.dismiss();
                // On failure, no fields are filled, so the limit strings stay "0", the coin counts
                // stay 0 and mobileStatus stays "0".
                Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                // Posting parameters.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Constant.userId);
                // The name identifies which redeem method's charges and limits the server should
                // return.
                params.put("name", RedeemActivity.name);

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Same single-retry policy as the other requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Send the request.
        RequestQueue requestQueue  = Constant.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }

    /**
     * Applies the charges reply to the screen. It sets the section flags, the contact number, the
     * rate, charge and limit copies, and the coin counts, then redraws the barcode and mobile
     * states. A parse error part way through leaves the fields set so far in place and shows a
     * generic error.
     */
    private void parseChargesResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getString("status").equals("success"))
            {
                // The balance is kept unchanged when the reply omits it.
                Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;

                String strSelfReferral = jsonObject.has("isSelfReferral") ? jsonObject.getString("isSelfReferral") : "0";
                // Only the exact string "1" enables the flag. A missing key or any other value
                // hides the section.
                isSelfReferral = strSelfReferral.equals("1");
                if (isSelfReferral)
                    layoutSelfReferral.setVisibility(View.VISIBLE);
                else
                    layoutSelfReferral.setVisibility(View.GONE);

                String strWhatsApp = jsonObject.has("isWhatsApp") ? jsonObject.getString("isWhatsApp") : "0";
                if (strWhatsApp.equals("1"))
                    layoutWhatsApp.setVisibility(View.VISIBLE);
                else
                    layoutWhatsApp.setVisibility(View.GONE);

                // This local shadows the strBarcode field, so the encoded image is untouched here.
                String strBarcode = jsonObject.has("isBarcode") ? jsonObject.getString("isBarcode") : "0";
                if (strBarcode.equals("1"))
                    layoutBarcode.setVisibility(View.VISIBLE);
                else
                    layoutBarcode.setVisibility(View.GONE);

                String strGmail = jsonObject.has("isGmail") ? jsonObject.getString("isGmail") : "0";
                if (strGmail.equals("1"))
                    etGmail.setVisibility(View.VISIBLE);
                else
                    etGmail.setVisibility(View.GONE);

                // Stored for the contact-insert tap. A missing key gives "".
                paytmNumber = jsonObject.has("paytmNumber") ? jsonObject.getString("paytmNumber") : "";

                String paytmMessage = jsonObject.has("paytmMessage") ? jsonObject.getString("paytmMessage") : "";
                // HTML ignores the "\n\n", so the <br> supplies the visible line break before the
                // bold prompt.
                String paytmMessageHtml = paytmMessage + "\n\n<font color='" + ContextCompat.getColor(getActivity(), R.color.colorPrimary) + "'>" + "<br><b>Click here to save the Contact</b></font>";
                txtNumberMessage.setText(Constant.fromHtml(paytmMessageHtml));

                // Defaults used when keys are absent: "rupees" for name, "0" for rate, point,
                // charge and the limits, "percentage" for charge_type and "" for currency.
                name = jsonObject.has("name") ? jsonObject.getString("name") : "rupees";
                rate = jsonObject.has("rate") ? jsonObject.getString("rate") : "0";
                point = jsonObject.has("point") ? jsonObject.getString("point") : "0";
                charge = jsonObject.has("charge") ? jsonObject.getString("charge") : "0";
                charge_type = jsonObject.has("charge_type") ? jsonObject.getString("charge_type") : "percentage";
                minimumPointSelf = jsonObject.has("minimum_point_self") ? jsonObject.getString("minimum_point_self") : "0";
                maximumPointSelf = jsonObject.has("maximum_point_self") ? jsonObject.getString("maximum_point_self") : "0";
                minimumPointReferral = jsonObject.has("minimum_point_referral") ? jsonObject.getString("minimum_point_referral") : "0";
                maximumPointReferral = jsonObject.has("maximum_point_referral") ? jsonObject.getString("maximum_point_referral") : "0";
                currency = jsonObject.has("currency") ? jsonObject.getString("currency") : "";

                // This note ends with name, while the value note below ends with currency.
                txtNote.setText(point + " " + Constant.incomeType + " = " + rate + " " + name);
                txtValueNote.setText(rate + " " + currency + " = " + point + " " + Constant.incomeType);

                String final_amount = "<b>Final amount are</b> <font color='#0b6b2b'><b>0</b></font> <b>" + currency + "</b>";
                txtFinalAmount.setText(Constant.fromHtml(final_amount));

                String final_charge = "<b>Final charges are</b> <font color='#ce090c'><b>0</b></font> <b>" + currency + "</b>";
                txtFinalCharge.setText(Constant.fromHtml(final_charge));

                if (charge_type.contains("percentage"))
                    txtChargesNote.setText("Transaction Charges are " + charge + "%");
                else
                    txtChargesNote.setText("Transaction Charges are " + charge + " " + currency);

                String self_coins = jsonObject.has("self_coin") ? jsonObject.getString("self_coin") : "0";
                // Commas are stripped before parsing, e.g. "1,200" becomes 1200. A decimal such as
                // "12.5" throws into the catch after the earlier fields have been set.
                selfCoin = Integer.valueOf(self_coins.replace(",", ""));

                rbtnSelfCoin.setText("Self " + Constant.incomeType + " (" + selfCoin + ")");
                txtSelf.setText("You will get full amount of your self " + Constant.incomeType);

                String referral_coins = jsonObject.has("referral_coin") ? jsonObject.getString("referral_coin") : "0";
                referralCoin = Integer.valueOf(referral_coins.replace(",", ""));

                rbtnReferralCoin.setText("Referral " + Constant.incomeType + " (" + referralCoin + ")");
                txtReferral.setText("You will get amount according to your active ratio.");

                // "1" marks the barcode as accepted and blocks both picking and uploading another
                // one.
                barcodeStatus = jsonObject.has("barcode_status") ? jsonObject.getString("barcode_status") : "0";
                if (barcodeStatus.equals("1"))
                    txtPhotoName.setText("Barcode Verified");
                else
                    txtPhotoName.setText("Barcode Need to Verify");

                mobileStatus = jsonObject.has("mobile_status") ? jsonObject.getString("mobile_status") : "0";
                // Runs last, so the mobile field reflects the reply only after everything above
                // has succeeded.
                checkMobileNumberStatus();
            }
            else
            {
                // A non-success status shows the server's message. If the message key is missing,
                // getString throws and the catch shows the generic alert.
                Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * Handles only the image picker result. Any other request code, a cancelled pick or empty data
     * is ignored and passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // All three conditions must hold. A cancelled picker returns a non-OK result code and
            // is skipped.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data)
            {
                selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // A null cursor leaves picturePath unchanged and starts no decode.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null)
                {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The DATA column can be absent or the cursor empty. Both give null, which the
                    // next lines replace.
                    picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    // A picture without a file path, as from a cloud source, is named by its address.
                    if (picturePath == null)
                        picturePath = selectedImage.toString();

                    // Shows the path or URI text, then closes the cursor before the background
                    // decode starts, since the decode reads the URI itself.
                    txtPhotoName.setText(picturePath);
                    cursor.close();

                    // Convert file to bitmap.
                    new getBitmapFromPath().execute("");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // super is called on every path, including after a caught exception.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Convert path to Bitmap.
    //
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so each instance shows exactly
         * one dialog.
         */
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() // Runs on the UI thread before doInBackground(Params...).
        {
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Constant.isDialogCancelable);
            if (progressDialog.getWindow() != null)
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);
        }

        /**
         * Opens the picked URI, decodes it at reduced size, compresses it to JPEG and stores the
         * Base64 text in strBarcode. It returns false on any exception.
         */
        @Override
        protected Boolean doInBackground(String... urls)
        {
            try
            {
                // Create a bitmap.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves both dimensions, e.g. a 4000×3000 image decodes as
                // 2000×1500, a quarter of the pixels.
                options.inSampleSize = 2;
                // Opening through the content resolver works for file-backed and non-file URIs
                // alike. try-with-resources closes the stream after decoding.
                try (InputStream in = getActivity().getContentResolver().openInputStream(selectedImage)) {
                    // decodeStream returns null for data it cannot read. The compress call below
                    // then throws, and the task returns false.
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }

                // Convert bitmap to string.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG quality 20 of 100 keeps the posted string small at the cost of image
                // detail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
                byte[] byteArray = stream.toByteArray();
                // Base64.DEFAULT wraps the output in lines. The form-urlencoded body escapes those
                // line breaks along with the rest.
                strBarcode = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // The dialog is dismissed whether the decode succeeded or not.
            progressDialog.dismiss();

            if (result)
            {
                if (bitmap != null)
                {
                }
            }
            else
            {
                // Clearing the path makes the upload icon ask for a new image instead of sending a
                // stale or empty string.
                picturePath = "";
                Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }
    }

    //
    // Send the barcode.
    //
    private void sendBarcode(final String url)
    {
        // Android Dialog.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        // sendBarcode posts the Base64 image with the user id and shows the server's reply. It
        // updates barcodeStatus when the reply includes it.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        // Upload picture in the background.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Only the status field changes here. The "Barcode Verified" label is redrawn
                    // only by the next charges reply.
                    if (jsonObject.has("barcode_status"))
                        barcodeStatus = jsonObject.getString("barcode_status");

                    // The alert is titled "Success" whatever the message says. With no message
                    // key, nothing is shown.
                    if (jsonObject.has("message"))
                        Constant.showAlertDialog(getActivity(), "Success", jsonObject.getString("message"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Constant.showAlertDialog(getActivity(), Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                // Posting parameters.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Constant.userId);
                // strBarcode is read when the request is sent, so it holds the latest completed
                // decode.
                params.put("barcode_photo", strBarcode);

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Same single-retry policy as the other requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Send the request.
        RequestQueue requestQueue  = Constant.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }

    //
    // Send the transaction detail.
    //
    private void sendTransactionDetail(final String url)
    {
        // Text fields are copied into finals now, so later edits do not change what is posted.
        // finalAmount and chargeAmount are still read from the fields when getParams runs.
        final String point = etPoint.getText().toString();

        final String account_id = etId.getText().toString();
        final String gmail = etGmail.getText().toString();
        // When the self/referral section is hidden, the default referral choice is still posted as
        // "referral".
        final String type = rbtnSelfCoin.isChecked() ? "self" : "referral";

        // Android Dialog.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Constant.font, Typeface.BOLD);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismisses before parsing, so the dialog is gone even if the reply restarts the
                // activity.
                progressDialog.dismiss();
                parseTransactionDetailResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Any network or HTTP error shows the same fixed message. No fields are changed.
                Constant.showAlertDialog(getActivity(), "Error", "Internal Server Error");
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                // Posting parameters.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Constant.userId);
                // Posted as float text, e.g. "9.5" from the worked example in calculation. The
                // value is the amount after charges.
                params.put("amount", "" + finalAmount);
                params.put("charge_amount", "" + chargeAmount);
                // The charge settings come from RedeemActivity's static fields, the same ones
                // calculation used, so the posted amounts and settings match.
                params.put("charge", RedeemActivity.charge);
                params.put("charge_type", RedeemActivity.charge_type);
                params.put("point", point);
                params.put("name", RedeemActivity.name);
                params.put("account_id", account_id);
                params.put("currency", RedeemActivity.currency);
                params.put("email", gmail);
                params.put("type", type);

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Same single-retry policy as the other requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Send the request.
        RequestQueue requestQueue  = Constant.getRequestQueue(getActivity());
        // Queued on the shared queue. The reply handler runs on the main thread and may close this
        // activity.
        requestQueue.add(stringRequest);
    }
}
