/*
 * Robolectric tests of LoginActivity and SignupActivity, reached from the app's start when no
 * log-in is stored. Users are created straight on the in-process BackendServer or through the
 * sign-up form. Because each test begins with an empty server, the first user gets id "1". The
 * helpers type into the form fields and click the submit view. The tests then check the toast, the
 * alert dialog, the next started activity, Constant.userId and the "userPref" shared preferences.
 * Input checks fail with a toast; refusals from the server show an alert with an okay button.
 */
package com.valvolix.login;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import com.valvolix.AppDriver;
import com.valvolix.Constant;
import com.valvolix.Main;
import com.valvolix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

import static com.valvolix.AppDriver.form;
import static com.valvolix.AppDriver.signUp;
import static com.valvolix.AppDriver.start;
import static com.valvolix.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log-in and sign-up screens, reached from the app's start without a stored log-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AppStartTest's sandbox, whose server holds the port
public class LogInSignUpTest {

    private static void logIn(Activity login, String name, String password) {
        type(login, R.id.etUserName, name);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.txtLogin).performClick();
    }

    /**
     * The checkbox is set on every call, so one attempt's terms choice never carries over into the
     * next.
     */
    private static void fillSignUp(Activity signup, String name, String mobile, String password, String confirm, boolean terms) {
        type(signup, R.id.etUserName, name);
        type(signup, R.id.etMobile, mobile);
        type(signup, R.id.etPassword, password);
        type(signup, R.id.etConfirmPassword, confirm);
        ((CheckBox) signup.findViewById(R.id.chkTermsAndCondition)).setChecked(terms);
        signup.findViewById(R.id.txtRegistration).performClick();
    }

    /** The alert's texts once one shows. */
    private static String alert() {
        // The wait also needs the okay button, so a dialog without one is not taken for the alert.
        AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.txtOkay) != null);
        return AppDriver.dialogTexts();
    }

    @Test
    public void logInOpensMainAsTheUser() throws Exception {
        BackendServer server = AppDriver.server();
        signUp(server, "bob", "9000000001");
        Activity login = start();

        logIn(login, "bob", "secret1");

        assertTrue(AppDriver.next(login) instanceof Main);
        // A successful log-in both opens Main and finishes the log-in screen, leaving nothing
        // behind it.
        assertTrue(login.isFinishing());
        assertEquals("1", Constant.userId);
        assertEquals("Welcome back, bob!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsFailsAndBlocks() throws Exception {
        BackendServer server = AppDriver.server();
        signUp(server, "bob", "9000000001");
        Activity login = start();

        // Each empty field is refused locally with a toast, before any request reaches the server.
        logIn(login, "", "secret1");
        assertEquals("Please Enter the User Name", ShadowToast.getTextOfLatestToast());
        logIn(login, "bob", "");
        assertEquals("Please Enter the Password", ShadowToast.getTextOfLatestToast());

        // A wrong password reaches the server and comes back as an alert. Its OK is clicked so
        // that the next attempt starts with no dialog open.
        logIn(login, "bob", "wrong1");
        assertEquals("Error in Login\nInvalid user name or password\nOK\n", alert());
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();

        // Blocking the only user, id "1", makes a correct password show the blocked alert. Its
        // button reads Exit here, and it opens no activity.
        server.setUserStatus("1", "block");
        logIn(login, "bob", "secret1");
        assertEquals("You Are Blocked\nYour account has been blocked. Please contact support.\nExit\n", alert());
        assertNull(shadowOf(login).getNextStartedActivity());
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();
        // The Exit button closes the log-in screen, and the false flag shows that a blocked log-in
        // is never stored.
        assertTrue(login.isFinishing());
        assertFalse(login.getSharedPreferences("userPref", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false));
    }

    @Test
    public void signUpFromTheLogInLinkOpensMain() throws Exception {
        BackendServer server = AppDriver.server();
        Activity login = start();
        // The sign-up link on the log-in screen opens SignupActivity.
        login.findViewById(R.id.txtSignup).performClick();
        Activity signup = AppDriver.next(login);
        assertTrue(signup instanceof SignupActivity);

        fillSignUp(signup, "carol", "9000000002", "secret1", "secret1", true);

        assertTrue(AppDriver.next(signup) instanceof Main);
        assertEquals("Registration successful. Welcome, carol!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Constant.userId);
        // A successful sign-up stores the log-in, so the next start would skip the log-in screen.
        assertTrue(signup.getSharedPreferences("userPref", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false));
        // The server accepts the new credentials directly, which shows the sign-up created the
        // account under id "1".
        assertTrue(server.handle("login", form("username", "carol", "password", "secret1")).contains("\"user_id\":\"1\""));
    }

    @Test
    public void signUpRefusesBadInputAndTakenNamesAndGoesBackToLogIn() throws Exception {
        BackendServer server = AppDriver.server();
        signUp(server, "bob", "9000000001");
        Activity login = start();
        login.findViewById(R.id.txtSignup).performClick();
        Activity signup = AppDriver.next(login);

        // Each attempt has exactly one bad field, so the toast shows the check that field fails.
        // Here they are an empty name, a nine-digit mobile number, a five-character password,
        // passwords that differ, and terms left unchecked.
        fillSignUp(signup, "", "9000000002", "secret1", "secret1", true);
        assertEquals("Please Enter the User Name", ShadowToast.getTextOfLatestToast());
        fillSignUp(signup, "carol", "900000000", "secret1", "secret1", true);
        assertEquals("Please Enter the Valid Mobile Number", ShadowToast.getTextOfLatestToast());
        fillSignUp(signup, "carol", "9000000002", "secre", "secre", true);
        assertEquals("Password Should be minimum 6 Character", ShadowToast.getTextOfLatestToast());
        fillSignUp(signup, "carol", "9000000002", "secret1", "secret2", true);
        assertEquals("Password Do Not Match", ShadowToast.getTextOfLatestToast());
        fillSignUp(signup, "carol", "9000000002", "secret1", "secret1", false);
        assertEquals("Please Read the Terms and Condition and Accept the Term and Condition", ShadowToast.getTextOfLatestToast());

        // "BOB" is refused because "bob" already exists, and the refusal comes from the server as
        // an alert. Nothing opens.
        fillSignUp(signup, "BOB", "9000000002", "secret1", "secret1", true);
        assertEquals("Error in Registration\nThis user name is already taken\nOK\n", alert());
        assertNull(shadowOf(signup).getNextStartedActivity());

        // Back from sign-up opens LoginActivity and finishes the sign-up screen.
        signup.onBackPressed();
        assertTrue(AppDriver.next(signup) instanceof LoginActivity);
        assertTrue(signup.isFinishing());
    }
}
