package com.valvolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.valvolix.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash (Second) with a stored log-in: API_INIT and where its reply leads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AppStartTest's sandbox, whose server holds the port
public class SplashTest {

    public static Map<String, String> form(String... kv) {
        Map<String, String> f = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) f.put(kv[i], kv[i + 1]);
        return f;
    }

    /** Signs a user up on the server (password "secret1") and returns the reply. */
    public static JSONObject signUp(BackendServer server, String name, String mobile) throws Exception {
        return new JSONObject(server.handle("sign_up", form("username", name, "password", "secret1", "mobile_no", mobile)));
    }

    /** A stored log-in as Constant.setUserDetail and setLoginDetail leave it. */
    static void storeLogin(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userPref", Context.MODE_PRIVATE).edit()
                .putString("userIdKey", userId).putBoolean("isLoggedIn", true).commit();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The app's start: the splash and the screen it opens. */
    public static Activity start() {
        return AppDriver.next(AppDriver.launch(Second.class, null));
    }

    /** Starts the app until the splash shows a dialog; returns its texts after its button closed the app. */
    private static String splashDialog() {
        Activity splash = AppDriver.launch(Second.class, null);
        AppDriver.waitFor(() -> AppDriver.dialog() != null);
        Dialog dialog = AppDriver.dialog();
        String texts = AppDriver.texts(dialog.getWindow().getDecorView());
        dialog.findViewById(R.id.txtOkay).performClick();
        assertTrue(splash.isFinishing());
        return texts;
    }

    @Test
    public void storedActiveUserStartsOnMainWithTheBalance() throws Exception {
        BackendServer server = AppDriver.server();
        String id = signUp(server, "alice", "9876543210").getJSONObject("content").getString("user_id");
        server.addEarning(id, "dice", 40, false);
        storeLogin(id);

        Activity main = start();

        assertTrue(main instanceof Main);
        assertEquals("40", ((TextView) main.findViewById(R.id.txtBalance)).getText().toString());
    }

    @Test
    public void splashFollowsEachInitReply() throws Exception {
        BackendServer server = AppDriver.server();
        storeLogin("1");
        signUp(server, "alice", "9876543210");

        server.setUserStatus("1", "block");
        assertEquals("You Are Blocked\nYour account has been blocked. Please contact support.\nExit App\n", splashDialog());

        server.setUserStatus("1", "pending");
        assertTrue(start() instanceof LoginActivity);

        server.setUserStatus("1", "active");
        server.setMinVersionCode(2);
        assertEquals("Update the App\nA new version of Valvolix is available. Please update the app to continue.\nUpdate Now\n",
                splashDialog());

        server.stop();
        try {
            assertEquals("Error\n" + Constant.exceptionErrorMessage + "\nExit App\n", splashDialog());
        } finally {
            server = AppDriver.server();
        }
        // The server started again, empty: the stored user is unknown to it.
        assertEquals("Error\nUser not found\nExit App\n", splashDialog());
    }

    @Test
    public void storedLogInAfterLoggingInLeadsStraightToMain() throws Exception {
        BackendServer server = AppDriver.server();
        String id = signUp(server, "alice", "9876543210").getJSONObject("content").getString("user_id");
        Activity login = start();
        type(login, R.id.etUserName, "alice");
        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.txtLogin).performClick();
        assertTrue(AppDriver.next(login) instanceof Main);
        server.addEarning(id, "dice", 7, false);
        Constant.userId = "";

        Activity main = start();

        assertTrue(main instanceof Main);
        assertEquals(id, Constant.userId);
        assertEquals("7", ((TextView) main.findViewById(R.id.txtBalance)).getText().toString());
    }
}
