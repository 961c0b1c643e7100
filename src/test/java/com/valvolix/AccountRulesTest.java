/*
 * Checks the server's account replies straight through BackendServer.handle, with no screen
 * involved. Each test takes a freshly emptied server from AppDriver.server, signs users up with
 * AppDriver.signUp or raw forms, and reads status, message and content from the JSON reply.
 * message flattens a reply into one "status: message" string so that a refusal is compared in one
 * step. The first test covers sign-up codes, refusals and using a referral code; the second covers
 * log-in, a pending account, and init's balance and version check.
 */
package com.valvolix;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;

import static com.valvolix.AppDriver.form;
import static com.valvolix.AppDriver.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The server's account rules that sign-up, log-in and the splash rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AppStartTest's sandbox, whose server holds the port
public class AccountRulesTest {

    /**
     * Turns a reply into "status: message". optString yields "" when the reply has no message, so
     * such a reply reads "fail: " or "success: ".
     */
    private static String message(String reply) throws Exception {
        JSONObject r = new JSONObject(reply);
        return r.getString("status") + ": " + r.optString("message");
    }

    /**
     * AppDriver.server resets the server, so the first sign-up here gets user id "1" and the next
     * successful one gets "2".
     */
    @Test
    public void signUpGivesAnOwnReferralCodeAndRefusesTakenOrMissingDetails() throws Exception {
        BackendServer server = AppDriver.server();
        JSONObject alice = signUp(server, "alice", "9876543210");
        JSONObject content = alice.getJSONObject("content");
        assertEquals("1", content.getString("user_id"));
        // The code is the first three letters of the name in upper case, followed by three
        // characters from A–Z and 2–9.
        assertTrue(content.getString("referral_code").matches("ALI[A-Z2-9]{3}"));
        assertEquals("active", alice.getString("user_status"));
        assertEquals("0", alice.getString("balance"));
        assertEquals(5, alice.getJSONArray("full_screen_ids").length());

        // Name matching ignores case: "ALICE" is refused even with an unused mobile number. The
        // next line checks the mobile number alone, under a new name.
        assertEquals("fail: This user name is already taken", message(signUp(server, "ALICE", "9000000001").toString()));
        assertEquals("fail: This mobile number is already registered", message(signUp(server, "bob", "9876543210").toString()));
        assertEquals("fail: Please enter the user name, password and mobile number",
                message(server.handle("sign_up", form("username", "bob", "password", "secret1"))));
        // A failed sign-up uses no id: after these refusals, the sign-up with a valid code is
        // still user "2".
        assertEquals("fail: Invalid referral code", message(server.handle("sign_up",
                form("username", "bob", "password", "secret1", "mobile_no", "9000000001", "referral_code", "NOPE99"))));
        JSONObject bob = new JSONObject(server.handle("sign_up", form("username", "bob", "password", "secret1",
                "mobile_no", "9000000001", "referral_code", content.getString("referral_code"))));
        assertEquals("2", bob.getJSONObject("content").getString("user_id"));
    }

    @Test
    public void logInAndInitAnswerByPasswordStatusAndVersion() throws Exception {
        BackendServer server = AppDriver.server();
        signUp(server, "alice", "9876543210");
        // A wrong password and an unknown name give the same message. The successful log-in below
        // also shows that the name match ignores case.
        assertEquals("fail: Invalid user name or password", message(server.handle("login", form("username", "alice", "password", "secret2"))));
        assertEquals("fail: Invalid user name or password", message(server.handle("login", form("username", "nobody", "password", "secret1"))));
        JSONObject login = new JSONObject(server.handle("login", form("username", "Alice", "password", "secret1")));
        assertEquals("1", login.getJSONObject("content").getString("user_id"));

        // A pending status does not refuse log-in. The reply is a success carrying the waiting
        // message and user_status "pending".
        server.setUserStatus("1", "pending");
        JSONObject pending = new JSONObject(server.handle("login", form("username", "alice", "password", "secret1")));
        assertEquals("success: Your account is waiting for approval. Please log in again later.", message(pending.toString()));
        assertEquals("pending", pending.getString("user_status"));

        // An earning added on the server shows in init's balance as the string "12", and init
        // returns the email that the form sent.
        server.addEarning("1", "dice", 12, false);
        JSONObject init = new JSONObject(server.handle("init", form("user_id", "1", "email", "a@b.c", "version_code", "1")));
        assertEquals("pending", init.getString("user_status"));
        assertEquals("12", init.getString("balance"));
        assertEquals("a@b.c", init.getJSONObject("content").getString("email"));

        // Once the minimum is 2, a client at version_code 1 gets status "update" and PACKAGE_URL.
        // At version 2 the request goes on, and the unknown id "9" is refused.
        server.setMinVersionCode(2);
        JSONObject update = new JSONObject(server.handle("init", form("user_id", "1", "version_code", "1")));
        assertEquals("update", update.getString("status"));
        assertEquals(BackendServer.PACKAGE_URL, update.getString("package_name"));
        assertEquals("fail: User not found", message(server.handle("init", form("user_id", "9", "version_code", "2"))));
    }
}
