/*
 * Robolectric tests of the redeem flow: RedeemDetailActivity lists the payout methods, and
 * RedeemActivity shows a method's form with Redeem and History tabs, backed by the server's
 * domestic transfer endpoints. Before each test a user "bob" is signed up with a stored log-in,
 * and that user's id is kept in userId. A test adds earnings, then reaches the screens through
 * openRedeem and choose, which wait until the method list and the form have loaded. request posts
 * straight to the server to create transfers or check its refusals without the UI. The h2000dp
 * height gives every row room to be laid out, since ListView.getChildAt only returns rows that
 * are.
 */
package com.valvolix.redeem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvolix.AppDriver;
import com.valvolix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;

import server.BackendServer;

import static com.valvolix.AppDriver.form;
import static com.valvolix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Redeem from Main's tile: methods, the Redeem and History tabs, transfers and their history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class RedeemTest {

    /**
     * Both fields are set again before every test by signUpAndStoreLogIn.
     */
    private BackendServer server;
    private String userId;

    @Before
    public void signUpAndStoreLogIn() throws Exception {
        server = AppDriver.server();
        userId = AppDriver.signUpAndStoreLogIn(server, "bob", "9876543210").getString("user_id");
    }

    private JSONObject request(String path, String name, String point, String... more) throws Exception {
        // The defaults are a user, a method name, an account number and a points amount.
        // Map.putAll lets the extra pairs replace them; for example "account_id", "" blanks the
        // number.
        Map<String, String> f = form("user_id", userId, "name", name, "account_id", "9876543210", "point", point);
        f.putAll(form(more));
        return new JSONObject(server.handle(path, f));
    }

    /** From the app's start: the splash, Main, then the Redeem tile, until the methods show. */
    private RedeemDetailActivity openRedeem() {
        return methods((RedeemDetailActivity) AppDriver.openTile(R.id.layoutRedeem));
    }

    private static RedeemDetailActivity methods(RedeemDetailActivity detail) {
        ListView list = detail.findViewById(R.id.listView);
        // The method list loads after the activity opens, so this waits for its first row.
        AppDriver.waitFor(() -> list.getChildCount() > 0);
        return detail;
    }

    /** Chooses the method at the position and waits until its form is filled. */
    private RedeemActivity choose(RedeemDetailActivity detail, int position) {
        ListView list = detail.findViewById(R.id.listView);
        // The row's position doubles as its id in the click.
        list.performItemClick(list.getChildAt(position), position, position);
        RedeemActivity redeem = (RedeemActivity) AppDriver.next(detail);
        // The mobile message gets its leading "*" once the form is filled, as in "*Click here to
        // verify now" or "*Verified".
        AppDriver.waitFor(() -> text(redeem, R.id.txtMobileMessage).startsWith("*"));
        return redeem;
    }

    private static String toastAfterTransfer(Activity redeem, String point) {
        AppDriver.type(redeem, R.id.etPoint, point);
        redeem.findViewById(R.id.btnTransfer).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static int rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        // -1 stands for a missing list or adapter, so a wait for a row count cannot match before
        // the history list exists.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Picks the picture at the address (its file path as given, or none) from the gallery and uploads it. */
    private static void pickAndUploadBarcode(Activity redeem, String address, String path) {
        // Clicking the photo name must start an ACTION_PICK intent. The content resolver is then
        // primed for the chosen address before the pick's result is delivered.
        redeem.findViewById(R.id.lblPhotoName).performClick();
        Intent pick = shadowOf(redeem).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse(address);
        ShadowContentResolver resolver = shadowOf(redeem.getContentResolver());
        // The cursor answers any column with the given path, or with null, which is how the path
        // lookup is made to succeed or fail.
        resolver.setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return path; }
            @Override public void close() { }
        });
        // The image bytes are served for the same address, so the upload has real PNG data to
        // read.
        resolver.registerInputStream(uri, new ByteArrayInputStream(BackendServer.logoPng(3)));
        shadowOf(redeem).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Any dialog the pick opened must close before the upload is clicked.
        AppDriver.waitFor(() -> AppDriver.dialog() == null);
        redeem.findViewById(R.id.imageViewUpload).performClick();
        AppDriver.waitFor(() -> AppDriver.screen(redeem).contains("-- dialog --\nSuccess\nYour barcode is uploaded\n"));
    }

    private static void verifyMobile(Activity redeem) {
        redeem.findViewById(R.id.txtMobileMessage).performClick();
        // Verification ends when the message changes to "*Verified".
        AppDriver.waitFor(() -> text(redeem, R.id.txtMobileMessage).equals("*Verified"));
    }

    @Test
    public void redeemTileListsTheDomesticMethodsAndChoosingOneFillsRedeem() {
        server.addEarning(userId, "dice", 700, false);
        RedeemDetailActivity detail = openRedeem();
        String screen = AppDriver.screen(detail);
        // The balance of 700 and only the two domestic methods are listed, each with its rate
        // line. PayPal is absent from this list.
        assertTrue(screen, screen.contains("Redeem\n700\nPaytm\n100 Points = 10 INR\nBank Transfer\n100 Points = 10 INR\n"));
        assertFalse(screen.contains("PayPal"));
        ImageView icon = ((ListView) detail.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.imageViewIcon);
        AppDriver.waitFor(() -> icon.getDrawable() != null);
        // The icon loads after the row appears, so the test waits for it before checking its
        // 200-pixel width.
        assertEquals(200, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        choose(detail, 1);
        // Choosing Bank Transfer fills RedeemActivity's static fields: rate 10 INR per 100 points,
        // a fixed 5 INR charge, and a range of 500 to 10000 points.
        assertEquals("Bank Transfer|10|100|5|fixed|INR|500|10000|false", String.join("|", RedeemActivity.name,
                RedeemActivity.rate, RedeemActivity.point, RedeemActivity.charge, RedeemActivity.charge_type,
                RedeemActivity.currency, "" + RedeemActivity.min_point, "" + RedeemActivity.max_point,
                "" + RedeemActivity.isInternational));
    }

    @Test
    public void redeemScreenShowsTheMethodAndBalanceWithRedeemAndHistoryTabs() {
        server.addEarning(userId, "dice", 700, false);
        RedeemActivity redeem = choose(openRedeem(), 1);
        String screen = AppDriver.screen(redeem);
        assertTrue(screen, screen.startsWith("== RedeemActivity ==\nBank Transfer\n700\nRedeem\nHistory\n"));
        assertTrue(screen, screen.contains("Transaction Charges are 5 INR\n"));

        redeem.findViewById(R.id.txtHistory).performClick();
        AppDriver.waitFor(() -> AppDriver.screen(redeem).contains("No History Found"));
        // The History tab removes the transfer form, and the Redeem tab brings it back.
        assertEquals(null, redeem.findViewById(R.id.btnTransfer));
        redeem.findViewById(R.id.txtRedeem).performClick();
        AppDriver.waitFor(() -> redeem.findViewById(R.id.btnTransfer) != null);
    }

    @Test
    public void transferVerifiesTheMobileUploadsTheBarcodeAndOpensTheHistory() throws Exception {
        server.addEarning(userId, "dice", 700, false);
        // Position 0 is Paytm, and its mobile number starts unverified.
        RedeemActivity redeem = choose(openRedeem(), 0);
        assertEquals("*Click here to verify now", text(redeem, R.id.txtMobileMessage));
        verifyMobile(redeem);

        pickAndUploadBarcode(redeem, "content://gallery/images/7", "/sdcard/DCIM/barcode.png");
        assertEquals("/sdcard/DCIM/barcode.png", text(redeem, R.id.txtPhotoName));
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();

        AppDriver.type(redeem, R.id.etPoint, "150");
        String screen = AppDriver.screen(redeem);
        // 150 points at 10 INR per 100 points gives 15.0 INR. Paytm's 2% charge is 0.3, leaving
        // 14.7.
        assertTrue(screen, screen.contains("150.0 Points = 15.0 INR\nTransaction Charges are 2%\n"));
        assertTrue(screen, screen.contains("Final amount are 14.7 INR\nFinal charges are 0.3 INR\n"));
        redeem.findViewById(R.id.btnTransfer).performClick();
        Activity history = AppDriver.next(redeem);
        // The transfer finishes the form and opens a RedeemActivity showing the history. The
        // points leave the balance at once: 700 - 150 = 550. TXN1001 is the first transaction id
        // on a fresh server.
        assertTrue(redeem.isFinishing());
        assertEquals("Your request for 150 Points to Paytm is received and pending. Transaction ID: TXN1001",
                ShadowToast.getTextOfLatestToast());
        assertEquals(550, server.getBalance(userId));
        AppDriver.waitFor(() -> AppDriver.screen(history).contains("Your Transaction is Pending"));
        assertTrue(AppDriver.screen(history).startsWith("== RedeemActivity ==\nPaytm\n550\n"));
    }

    @Test
    public void barcodeWithoutAFilePathIsNamedByItsAddressAndUploaded() {
        RedeemActivity redeem = choose(openRedeem(), 0);
        // With no file path from the cursor, the picture is named by its content address.
        pickAndUploadBarcode(redeem, "content://cloud/images/7", null);
        assertEquals("content://cloud/images/7", text(redeem, R.id.txtPhotoName));
    }

    @Test
    public void historyShowsTheRequestsReloadsOnPullDownAndSharesOnWhatsApp() throws Exception {
        server.addEarning(userId, "dice", 700, false);
        request("domestic_transfer_request", "Paytm", "150", "type", "self");
        // The first request, TXN1001, is rejected. The second, TXN1002, stays pending, so the
        // history holds one of each.
        server.setTransferStatus("TXN1001", "reject", "Wrong number");
        request("domestic_transfer_request", "Paytm", "200", "type", "self");
        RedeemActivity redeem = choose(openRedeem(), 0);
        redeem.findViewById(R.id.txtHistory).performClick();
        AppDriver.waitFor(() -> rows(redeem) == 2);
        ListView list = redeem.findViewById(R.id.listView);
        String rows = AppDriver.texts(list);
        // 200 points make 20 INR, and the 2% charge comes to 0.4.
        assertTrue(rows, rows.contains("Your Request for transfer 200 Points to\nPaytm with account number 9876543210\nYour Transaction is Pending\nAmount 20\nTransaction Charges are 2%\nCharge Amount 0.4\n"));
        assertTrue(rows, rows.contains("Your Transaction is Rejected\nReject Reason: Wrong number\nAmount 15\n"));
        assertTrue(rows, rows.contains("Transaction ID TXN1001\n"));

        // The first row is the later request, TXN1002, which is the one the share text names.
        View whatsApp = list.getChildAt(0).findViewById(R.id.layoutWhatsApp);
        whatsApp.performClick();
        // Without com.whatsapp installed the share shows a dialog. Once the package is registered,
        // the same click starts a chooser that wraps a send intent aimed at that package.
        assertTrue(AppDriver.screen(redeem).contains("-- dialog --\nNot Found\nWhatsApp Not Found In your Phone\n"));
        AppDriver.dialog().dismiss();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(redeem.getPackageManager()).installPackage(info);
        whatsApp.performClick();
        Intent chooser = shadowOf(redeem).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " com.whatsapp", chooser.getAction() + " " + send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("TransactionId: TXN1002\nAmount: 20\n"));

        // The third request exists only on the server until the list reloads.
        request("domestic_transfer_request", "Paytm", "300", "type", "self");
        View swipe = redeem.findViewById(R.id.swipe_refresh_layout);
        long now = SystemClock.uptimeMillis();
        // A touch that goes down near the top and lifts 590 pixels lower pulls the list down, and
        // the reload brings the count to three.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 50, 600, 0));
        AppDriver.waitFor(() -> rows(redeem) == 3);
    }

    @Test
    public void chargeIsAFlatAmountOrAPercentageInTheAppAndOnTheServer() throws Exception {
        server.addEarning(userId, "dice", 800, false);
        RedeemActivity redeem = choose(openRedeem(), 1);
        String screen = AppDriver.screen(redeem);
        assertTrue(screen, screen.contains("100 Points = 10 INR\nTransaction Charges are 5 INR\n"));
        EditText etPoint = redeem.findViewById(R.id.etPoint);
        etPoint.setText("600");
        screen = AppDriver.screen(redeem);
        // Bank Transfer's charge is a flat 5 INR: 600 points give 60.0 INR, less 5 leaves 55.0.
        assertTrue(screen, screen.contains("600.0 Points = 60.0 INR\nTransaction Charges are 5 INR\n"));
        assertTrue(screen, screen.contains("Final amount are 55.0 INR\nFinal charges are 5.0 INR\n"));
        // An empty points field falls back to the rate line and shows zero amounts.
        etPoint.setText("");
        screen = AppDriver.screen(redeem);
        assertTrue(screen, screen.contains("100 Points = 10 INR\nTransaction Charges are 5 INR\n"));
        assertTrue(screen, screen.contains("Final amount are 0 INR\nFinal charges are 0 INR\n"));

        // The same two transfers on the server must match the app's figures: Paytm's 15 - 0.3 =
        // 14.7 and the bank's 60 - 5 = 55.
        request("domestic_transfer_request", "Bank Transfer", "600", "type", "self");
        request("domestic_transfer_request", "Paytm", "150", "type", "self");
        String amounts = "";
        JSONArray content = new JSONObject(server.handle("domestic_transfer_history", form("user_id", userId)))
                .getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject t = content.getJSONObject(i);
            amounts += t.getString("amount") + " " + t.getString("charge_amount") + " " + t.getString("final_amount") + ";";
        }
        // The history lists the later Paytm request first.
        assertEquals("15 0.3 14.7;60 5 55;", amounts);
    }

    @Test
    public void appRefusesEachBadTransferWithItsToast() {
        // With self and referral points kept apart, the form shows each balance and a choice
        // between them.
        server.setSelfReferral(true);
        server.addEarning(userId, "dice", 3000, false);
        server.addEarning(userId, "referral", 3000, true);
        RedeemActivity redeem = choose(openRedeem(), 0);
        assertTrue(AppDriver.screen(redeem).contains("Self Points (3000)\nYou will get full amount of your self Points\nReferral Points (3000)\n"));
        // Each click below leaves exactly one check failing, and the toast names it. The order is:
        // empty id, empty points, unverified mobile, then 6001 above the total of 6000, 5001 above
        // the maximum, and 99 below the minimum of 100. After that, 3001 exceeds the 3000 referral
        // points, which are checked first, and then the 3000 self points once the self button is
        // chosen.
        EditText etId = redeem.findViewById(R.id.etId);
        etId.setText("");
        assertEquals("Please Enter the Paytm ID", toastAfterTransfer(redeem, "150"));
        etId.setText("9876543210");
        assertEquals("Please Enter the Points", toastAfterTransfer(redeem, ""));
        assertEquals("You need to verify your Mobile Number.", toastAfterTransfer(redeem, "150"));
        verifyMobile(redeem);
        assertEquals("You Don't Have a enough credit in your wallet.", toastAfterTransfer(redeem, "6001"));
        assertEquals("Maximum Transfer Points is: 5000", toastAfterTransfer(redeem, "5001"));
        assertEquals("Minimum Transfer Points is: 100", toastAfterTransfer(redeem, "99"));
        assertEquals("you have insufficient Referral Points", toastAfterTransfer(redeem, "3001"));
        redeem.findViewById(R.id.rbtnSelfCoin).performClick();
        assertEquals("you have insufficient Self Points", toastAfterTransfer(redeem, "3001"));
        // Every refusal stays local: no dialog opens and the server still holds all 6000 points.
        assertEquals(null, AppDriver.dialog());
        assertEquals(6000, server.getBalance(userId));
    }

    @Test
    public void serverRefusesEachBadTransferAndKeepsThePoints() throws Exception {
        server.addEarning(userId, "dice", 6000, false);
        String path = "domestic_transfer_request";
        // The server repeats the checks on its own: PayPal is not a domestic method, then it
        // refuses an empty id, a short wallet, and points outside 100 to 5000.
        assertEquals("PayPal cannot be used for this request", request(path, "PayPal", "1000").getString("message"));
        assertEquals("Please enter the Paytm ID", request(path, "Paytm", "150", "account_id", "").getString("message"));
        assertEquals("You don't have enough Points in your wallet", request(path, "Paytm", "6001").getString("message"));
        assertEquals("Minimum transfer Points is: 100", request(path, "Paytm", "99").getString("message"));
        assertEquals("Maximum transfer Points is: 5000", request(path, "Paytm", "5001").getString("message"));
        server.setSelfReferral(true);
        // In self and referral mode a request must name its type. A referral request then fails
        // because all 6000 points are self points, and the reply reports that balance unchanged.
        assertEquals("Please choose self or referral Points", request(path, "Paytm", "150").getString("message"));
        JSONObject reply = request(path, "Paytm", "150", "type", "referral");
        assertEquals("fail You have insufficient referral Points 6000",
                reply.getString("status") + " " + reply.getString("message") + " " + reply.getString("balance"));
        assertEquals(6000, server.getBalance(userId));
    }

    @Test
    public void internationalMethodPostsATransferRequestAndShowsItsHistory() {
        server.addEarning(userId, "dice", 2000, false);
        // Main is started first so that it can serve as the context for the intent that opens the
        // international list.
        Activity main = AppDriver.start();
        RedeemActivity redeem = choose(methods(AppDriver.launch(RedeemDetailActivity.class,
                new Intent(main, RedeemDetailActivity.class).putExtra("type", "international"))), 0);
        // Position 0 of the international list is PayPal, and choosing it marks the form as
        // international.
        assertTrue(RedeemActivity.isInternational);
        verifyMobile(redeem);
        AppDriver.type(redeem, R.id.etGmail, "bob@example.com");
        toastAfterTransfer(redeem, "1000");
        Activity history = AppDriver.next(redeem);
        // Of the 2000 points, 1000 are deducted, and the history shows the PayPal request.
        assertEquals(1000, server.getBalance(userId));
        AppDriver.waitFor(() -> AppDriver.screen(history).contains("1000 Points to\nPayPal with account number 9876543210\n"));
    }
}
