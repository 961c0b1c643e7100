/*
 * Robolectric tests of the splash activity Second when a log-in is already stored, each run
 * against the in-process BackendServer that AppDriver supplies. A test prepares the server,
 * launches the app and checks where the splash goes next: to Main showing the balance, to
 * LoginActivity, or to a dialog whose button finishes the splash. splashDialog is the shared
 * helper for the dialog cases. In splashFollowsEachInitReply the launches run one after another
 * against the same stored user, with the server's status, minimum version or availability changed
 * between them.
 */
package com.valvolix;

import android.app.Activity;
import android.os.Looper;

import com.valvolix.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import server.BackendServer;

import static com.valvolix.AppDriver.signUp;
import static com.valvolix.AppDriver.start;
import static com.valvolix.AppDriver.text;
import static com.valvolix.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash (Second) with a stored log-in: API_INIT and where its reply leads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AppStartTest's sandbox, whose server holds the port
public class SplashTest {

    /** Starts the app until the splash shows a dialog; returns its texts after its button closed the app. */
    private static String splashDialog() {
        Activity splash = AppDriver.launch(Second.class, null);
        AppDriver.waitFor(() -> AppDriver.dialog() != null);
        // The texts are read before the click, because the click is what ends the splash.
        String texts = AppDriver.dialogTexts();
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();
        assertTrue(splash.isFinishing());
        return texts;
    }

    @Test
    public void storedActiveUserStartsOnMainWithTheBalance() throws Exception {
        BackendServer server = AppDriver.server();
        // The earning is added after sign-up and before launch, so the 40 that Main shows can only
        // come from the server.
        String id = AppDriver.signUpAndStoreLogIn(server, "alice", "9876543210").getString("user_id");
        server.addEarning(id, "dice", 40, false);

        Activity main = start();

        assertTrue(main instanceof Main);
        assertEquals("40", text(main, R.id.txtBalance));
    }

    @Test
    public void splashFollowsEachInitReply() throws Exception {
        BackendServer server = AppDriver.server();
        AppDriver.signUpAndStoreLogIn(server, "alice", "9876543210");

        // "1" is the id of the one user signed up on this fresh server.
        server.setUserStatus("1", "block");
        assertEquals("You Are Blocked\nYour account has been blocked. Please contact support.\nExit App\n", splashDialog());

        server.setUserStatus("1", "pending");
        // A pending account shows no dialog; the splash sends the user back to log-in instead.
        assertTrue(start() instanceof LoginActivity);

        server.setUserStatus("1", "active");
        // Once the status is active again, raising the minimum version code to 2 makes the splash
        // ask for an update instead of opening Main.
        server.setMinVersionCode(2);
        assertEquals("Update the App\nA new version of Valvolix is available. Please update the app to continue.\nUpdate Now\n",
                splashDialog());

        server.stop();
        // With the server stopped the request fails, and the splash shows the app's generic
        // exception message.
        try {
            assertEquals("Error\n" + Constant.exceptionErrorMessage + "\nExit App\n", splashDialog());
        } finally {
            // The server is restarted in finally, so the next launch, and any later test, finds
            // one running even if the assertion above fails.
            server = AppDriver.server();
        }
        // The server started again, empty: the stored user is unknown to it.
        assertEquals("Error\nUser not found\nExit App\n", splashDialog());
    }

    @Test
    public void splashLeftWithinItsSecondOpensNothing() {
        // setup() brings the splash up and the next line tears it straight down. Advancing the
        // main looper by two seconds then runs any work it left queued, and none of that work may
        // start an activity.
        ActivityController<Second> splash = Robolectric.buildActivity(Second.class).setup();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void storedLogInAfterLoggingInLeadsStraightToMain() throws Exception {
        BackendServer server = AppDriver.server();
        // The user is only created on the server, so the log-in below stores it through the real
        // LoginActivity.
        String id = signUp(server, "alice", "9876543210").getJSONObject("content").getString("user_id");
        Activity login = start();
        type(login, R.id.etUserName, "alice");
        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.txtLogin).performClick();
        assertTrue(AppDriver.next(login) instanceof Main);
        server.addEarning(id, "dice", 7, false);
        // Clearing the id proves that the next start sets it again from the stored log-in, rather
        // than from the value the log-in left behind.
        Constant.userId = "";

        Activity main = start();

        assertTrue(main instanceof Main);
        assertEquals(id, Constant.userId);
        assertEquals("7", text(main, R.id.txtBalance));
    }
}
