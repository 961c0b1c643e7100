/*
 * Runs Main and the screens behind its tiles against a server that setUp empties before each test.
 * start signs up a user and stores the log-in so the splash goes to Main, can credit earnings
 * first, and then launches from the splash. Child screens are opened with AppDriver.next. Where
 * Main's balance matters, they are closed with back so that Main receives its activity result. The
 * referral rules are also checked straight on the server through verify. Texts are read from the
 * view tree in order, so the expected strings follow screen order.
 */
package com.valvolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.valvolix.faq.FAQActivity;
import com.valvolix.notification.NotificationActivity;
import com.valvolix.purse.Purse;
import com.valvolix.support.SupportActivity;
import com.valvolix.verify.VerifyActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static com.valvolix.AppDriver.form;
import static com.valvolix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen and what its tiles open, from the app's start with a logged-in user. Same
 * graphics mode as AppStartTest, so both share one sandbox and so one server on the port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

    private BackendServer server;
    /**
     * Set by start, for tests that need the signed-up user's id or referral code.
     */
    private JSONObject user;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    private JSONObject verify(JSONObject who, String code) throws JSONException {
        // Sends the verify request for who with the given code. The reply carries status, message
        // and the balance as a string.
        return new JSONObject(server.handle("verify", form("user_id", who.getString("user_id"), "referral_code", code)));
    }

    private Main start() throws JSONException {
        return start(0);
    }

    /** Signs bob up, stores his log-in, credits him and runs the app from its launcher screen to Main. */
    private Main start(int earned) throws JSONException {
        // The stored log-in makes the splash open Main; AppStartTest shows that a new user without
        // one lands on the log-in screen.
        user = AppDriver.signUpAndStoreLogIn(server, "bob", "9876543210");
        // Credited before Main launches, so Main's first balance already includes it. Zero or less
        // adds nothing.
        if (earned > 0) server.addEarning(user.getString("user_id"), "dice", earned, false);
        return (Main) AppDriver.start();
    }

    private static String shown(Activity activity) {
        // Reads only the activity's own window, leaving out any dialog, unlike AppDriver.screen.
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    /** Closes a screen that Main opened and hands Main its result, as the framework does. */
    private static void back(Main main, Activity child) {
        // Finishes the child first, then delivers RESULT_CANCELED with the child's own intent. The
        // tests then assert that Main shows the new balance after this.
        child.finish();
        shadowOf(main).receiveResult(child.getIntent(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void homeShowsEveryTileAndTheBalanceAndExitsOnTheSecondBack() throws Exception {
        // The 7 credited before launch is shown as "7" on Main.
        Main main = start(7);
        for (String tile : "TodayOffer CheckIn Verify Invite Redeem Wheel Dice LuckyNumber Quiz Rate Notification Faq Support".split(" ")) {
            // Each tile name builds three resource ids; for example, "Dice" gives imageViewDice,
            // txtDice and lblDice. All three must exist, be shown and carry content.
            ImageView icon = main.findViewById(main.getResources().getIdentifier("imageView" + tile, "id", "com.valvolix"));
            assertTrue(tile, icon.isShown() && icon.getDrawable() != null);
            assertFalse(tile, text(main, main.getResources().getIdentifier("txt" + tile, "id", "com.valvolix")).isEmpty());
            assertFalse(tile, text(main, main.getResources().getIdentifier("lbl" + tile, "id", "com.valvolix")).isEmpty());
        }
        assertEquals("7", text(main, R.id.txtBalance));

        // The first back shows the hint and keeps Main open.
        main.onBackPressed();
        assertEquals("Tap back button in order to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(2100); // Main reads the wall clock: too late, only the hint again
        // Once the time window has passed, this press counts as a first press again. The immediate
        // next press then finishes Main.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void inviteSharesTheServersMessageWithTheOwnCodeAndShowsTheErrorWithTheServerDown() throws Exception {
        Main main = start();
        main.findViewById(R.id.layoutInvite).performClick();
        // Invite starts a chooser wrapping an ACTION_SEND share, whose text includes the user's
        // own referral code.
        Intent chooser = AppDriver.started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(user.getString("referral_code")));

        // With the server stopped, the same click shows the error dialog and starts no screen.
        server.stop();
        main.findViewById(R.id.layoutInvite).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(Constant.exceptionErrorMessage));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageOfTheApp() throws Exception {
        Main main = start();
        main.findViewById(R.id.layoutRate).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valvolix", intent.getDataString());
    }

    @Test
    public void checkInAsksForAnInterstitialWithTheFirstFullScreenId() throws Exception {
        Main main = start();
        List<String> asked = new ArrayList<>();
        // Replaces the ids with a copy that records each value read. This shows that check-in
        // reads only index 0, "full-0".
        Constant.fullScreenIds = new JSONArray(Constant.fullScreenIds.toString()) {
            @Override
            public String getString(int index) throws JSONException {
                asked.add(super.getString(index));
                return super.getString(index);
            }
        };
        main.findViewById(R.id.layoutCheckIn).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the stand-in loads, shows and closes the ad
        assertEquals(List.of("full-0"), asked);
        // Check-in opens no screen and leaves Main running.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void verifyCreditsTheParentCodeOnceAndMainShowsTheNewBalance() throws Exception {
        // A second user is signed up first, so there is a parent code that belongs to someone
        // else.
        String parentCode = AppDriver.signUp(server, "alice", "9000000001").getJSONObject("content").getString("referral_code");
        Main main = start();
        main.findViewById(R.id.layoutVerify).performClick();
        VerifyActivity verify = (VerifyActivity) AppDriver.next(main);
        verify.findViewById(R.id.txtVerify).performClick();
        // An empty code is refused with a toast.
        assertEquals("Please Enter Parent Code", ShadowToast.getTextOfLatestToast());

        AppDriver.type(verify, R.id.etPoint, parentCode);
        long threads = AppDriver.volleyThreads();
        // A valid code shows 10 points on the screen. Pressing again gets "already verified", the
        // balance stays at 10, and no Volley threads are left over.
        verify.findViewById(R.id.txtVerify).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogTexts().contains("Your account is verified. You got 10 points."));
        assertEquals("10", text(verify, R.id.txtBalance));
        verify.findViewById(R.id.txtVerify).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogTexts().contains("Your account is already verified"));
        assertEquals("10", text(verify, R.id.txtBalance));
        assertEquals(threads, AppDriver.volleyThreads());

        // Main shows the 10 earned on the child screen once it gets the result.
        back(main, verify);
        assertEquals("10", text(main, R.id.txtBalance));
    }

    @Test
    public void verifyRulesOnTheServer() throws Exception {
        JSONObject ann = AppDriver.signUp(server, "ann", "9000000001").getJSONObject("content");
        JSONObject ben = AppDriver.signUp(server, "ben", "9000000002").getJSONObject("content");
        // Each pair is {code sent, expected message}: an empty code, the user's own code, and an
        // unknown code. Each one fails and leaves the balance at "0".
        String[][] fails = {{"", "Please enter the parent code"}, {ben.getString("referral_code"), "You cannot use your own referral code"},
                {"ZZZZZZ", "Invalid parent code"}};
        for (String[] f : fails) {
            JSONObject reply = verify(ben, f[0]);
            assertEquals("fail", reply.getString("status"));
            assertEquals(f[1], reply.getString("message"));
            assertEquals("0", reply.getString("balance"));
        }
        // A success gives 10 to the user who verifies and 5 to the owner of the code, as the
        // getBalance checks show.
        JSONObject ok = verify(ben, ann.getString("referral_code"));
        assertEquals("success", ok.getString("status"));
        assertEquals("10", ok.getString("balance"));
        assertEquals("Your account is already verified", verify(ben, ann.getString("referral_code")).getString("message"));
        // The owner of a code may not verify with the code of a user who verified with theirs.
        assertEquals("You cannot use the code of a friend you referred", verify(ann, ben.getString("referral_code")).getString("message"));
        assertEquals(10, server.getBalance(ben.getString("user_id")));
        assertEquals(5, server.getBalance(ann.getString("user_id")));
    }

    @Test
    public void purseShowsTheEarningsAndMainTheBalanceItRead() throws Exception {
        Main main = start();
        // These earnings are added after Main launched, so Main still shows 0 until it reads the
        // balance again.
        server.addEarning(user.getString("user_id"), "dice", 4, false);
        server.addEarning(user.getString("user_id"), "spinner", 6, false);
        assertEquals("0", text(main, R.id.txtBalance));
        main.findViewById(R.id.txtBalance).performClick();
        Purse purse = (Purse) AppDriver.next(main);
        AppDriver.waitFor(() -> shown(purse).contains("dice"));
        String shown = shown(purse);
        // Expected order: the title, the total 10, then each earning as name, amount, and today's
        // date with an HH:MM time. The later "spinner" earning comes first.
        assertTrue(shown, shown.matches("(?s)Purse\n10\nspinner\n6\n" + LocalDate.now() + " \\d\\d:\\d\\d\ndice\n4\n.*"));

        back(main, purse);
        // The purse read the new total, and Main shows it after the result.
        assertEquals("10", text(main, R.id.txtBalance));
    }

    @Test
    public void faqShowsTheServersQuestionsAndAnswers() throws Exception {
        Main main = start();
        main.findViewById(R.id.layoutFaq).performClick();
        FAQActivity faq = (FAQActivity) AppDriver.next(main);
        AppDriver.waitFor(() -> shown(faq).contains("How do I earn points?"));
        // The "0" after the title is this screen's balance for a user with no earnings.
        assertTrue(shown(faq).startsWith("FAQ\n0\nHow do I earn points?\nPlay the games"));
    }

    @Test
    public void notificationsShowTitleMessageAndDate() throws Exception {
        Main main = start();
        main.findViewById(R.id.layoutNotification).performClick();
        NotificationActivity notes = (NotificationActivity) AppDriver.next(main);
        AppDriver.waitFor(() -> shown(notes).contains("Refer and earn"));
        // Each notification appears as title, message and today's date, in the order the server
        // sends them.
        assertTrue(shown(notes).startsWith("Notification\n0\nRefer and earn\nShare your referral code: a friend who verifies with it gets 10 points and you get 5.\n"
                + LocalDate.now() + "\nDaily tasks\n"));
    }

    @Test
    public void supportRefusesAnEmptyMessageAndShowsTheReplyToAMessage() throws Exception {
        Main main = start();
        main.findViewById(R.id.layoutSupport).performClick();
        SupportActivity support = (SupportActivity) AppDriver.next(main);
        support.findViewById(R.id.txtSend).performClick();
        assertEquals("Please Enter Your Message", ShadowToast.getTextOfLatestToast());
        // An empty message is refused with a toast, and nothing is stored on the server.
        assertTrue(server.getSupportMessages(user.getString("user_id")).isEmpty());

        AppDriver.type(support, R.id.etMessage, "Where is my payment?");
        support.findViewById(R.id.txtSend).performClick();
        // On the emptied server this is the first stored message, so the dialog names ticket #1.
        AppDriver.waitFor(() -> AppDriver.dialogTexts().contains("We received your message (ticket #1)"));
        assertEquals(List.of("Where is my payment?"), server.getSupportMessages(user.getString("user_id")));
    }
}
