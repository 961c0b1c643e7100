/*
 * Drives the Today Offer flow under Robolectric against the in-memory BackendServer. Each test
 * sets the server's daily quotas, opens the tile and starts a task. It then hands the task
 * screen's result back to WageActivity by hand and checks the counts, dialogs and balance that
 * follow. The server's task() gives impressions first, then installs (alternating full-screen and
 * banner), then videos, then "complete". The last test calls BackendServer.handle directly to
 * check that order and the counting without any screen.
 */
package com.valvolix.wage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvolix.AIBR;
import com.valvolix.AppDriver;
import com.valvolix.Constant;
import com.valvolix.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import server.BackendServer;

import static com.valvolix.AppDriver.form;
import static com.valvolix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Today Offer: Main's tile, the counts, and one task of each kind through ViewWageActivity. Same
 * graphics mode as AppStartTest, so both share one sandbox and so one server on the port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodayOfferTest {

    private BackendServer server;
    private String userId;

    @Before
    public void logIn() throws Exception {
        server = AppDriver.server();
        // One second keeps the impression timer short enough for the first test's waitFor, and
        // that test's message reads "1 seconds" from this value.
        server.setImpressionTime(1);
        // The flag is static, so a value left by an earlier test in the same sandbox is cleared
        // before each run.
        AIBR.isSuccessfulInstall = false;
        // The user_id from the sign-up reply is kept for the direct server calls and balance
        // checks below.
        userId = AppDriver.signUpAndStoreLogIn(server, "ann", "9876543210").getString("user_id");
    }

    /** From the app's start to Main, then the Today Offer tile, until the counts show. */
    private WageActivity openOffer() {
        WageActivity wage = (WageActivity) AppDriver.openTile(R.id.layoutTodayOffer);
        // "----" is the placeholder before the counts are filled in, so this waits until the
        // server's counts have been applied.
        AppDriver.waitFor(() -> !text(wage, R.id.txtTotalImpression).equals("----"));
        return wage;
    }

    /** Start, then the task screen until the server's task is shown. */
    private ViewWageActivity start(WageActivity wage) {
        wage.findViewById(R.id.btnStart).performClick();
        ViewWageActivity view = (ViewWageActivity) AppDriver.next(wage);
        // The message starts with "Loading" until the server's task reply is shown.
        AppDriver.waitFor(() -> !text(view, R.id.txtMessage).startsWith("Loading"));
        return view;
    }

    /** Hands the task screen's result to WageActivity, as the system does; returns the task named. */
    private String deliver(WageActivity wage, ViewWageActivity view, int expectedCode) {
        ShadowActivity shadow = shadowOf(view);
        assertTrue(view.isFinishing());
        assertEquals(expectedCode, shadow.getResultCode());
        // Robolectric does not pass a finished activity's result on by itself, so WageActivity's
        // result handling runs only through this call.
        shadowOf(wage).receiveResult(view.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        return shadow.getResultIntent().getStringExtra("task");
    }

    private static void waitForDialog(String message) {
        AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(message));
    }

    @Test
    public void impressionCountsDownAndIsCreditedOrFailedOnBack() {
        server.setQuotas(2, 1, 1);
        WageActivity wage = openOffer();
        // Quota 2 for impressions and nothing done yet, so the total is 2 and success and fail are
        // 0.
        assertEquals("2 0 0", text(wage, R.id.txtTotalImpression) + " " + text(wage, R.id.txtSuccessImpression) + " " + text(wage, R.id.txtFailImpression));
        // The install counts share one view as "total - success - fail".
        assertEquals("1 - 0 - 0", text(wage, R.id.txtTotalInstall));
        assertEquals("1 0 0", text(wage, R.id.txtTotalVideo) + " " + text(wage, R.id.txtSuccessVideo) + " " + text(wage, R.id.txtFailVideo));

        ViewWageActivity view = start(wage);
        // Built by the server's task() from impressionTime 1 and IMPRESSION_REWARD 2.
        assertEquals("Stay on this page for 1 seconds to earn 2 points.", text(view, R.id.txtMessage));
        assertTrue(view.findViewById(R.id.layoutTimer).isShown() && !text(view, R.id.txtTimer).isEmpty());
        AppDriver.waitFor(view::isFinishing);
        assertEquals("impression", deliver(wage, view, Activity.RESULT_OK));
        waitForDialog("Impression successful! You earned 2 points.");
        assertEquals("1", text(wage, R.id.txtSuccessImpression));
        assertEquals("2", text(wage, R.id.txtBalance));

        // One of the two impressions is done, and 1 < 2, so the server hands out another
        // impression.
        view = start(wage);
        // Leaving before the timer ends gives RESULT_CANCELED, which is counted as a fail; the
        // balance stays at 2.
        view.onBackPressed();
        assertEquals("impression", deliver(wage, view, Activity.RESULT_CANCELED));
        waitForDialog("Impression failed");
        assertEquals("1", text(wage, R.id.txtFailImpression));
        assertEquals(2, server.getBalance(userId));
    }

    @Test
    public void realInstallIsReportedAndPaidThenAClickWithoutInstallFailsAndVideoFollows() {
        // With no impressions, the first task is an install; 0 installs done is even, so it is the
        // full-screen kind.
        server.setQuotas(0, 2, 1);
        WageActivity wage = openOffer();
        ViewWageActivity view = start(wage);
        TextView full = view.findViewById(R.id.txtFullScreen);
        assertTrue(full.isShown());
        // Robolectric registers the manifest's AIBR without its package data scheme, so the
        // system's package:x broadcast finds no receiver there; it is handed over as the system would.
        new AIBR().onReceive(view, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")));
        // The install is paid as soon as the broadcast is handled, before the button is tapped: 0
        // + INSTALL_REWARD 5 = 5.
        AppDriver.waitFor(() -> server.getBalance(userId) == 5);
        full.performClick();
        AppDriver.waitFor(view::isFinishing);
        assertEquals("install", deliver(wage, view, Activity.RESULT_OK));
        // Total 2, one success, no fail yet.
        AppDriver.waitFor(() -> text(wage, R.id.txtTotalInstall).equals("2 - 1 - 0"));
        assertEquals("5", text(wage, R.id.txtBalance));

        // The next install task opens a banner; this time nothing is installed.
        view = start(wage);
        // One install done is odd, so the server asks for a banner and the full-screen button
        // stays hidden.
        assertFalse(view.findViewById(R.id.txtFullScreen).isShown());
        ((ViewGroup) view.findViewById(R.id.adView1)).getChildAt(0).performClick();
        AppDriver.waitFor(view::isFinishing);
        assertEquals("install", deliver(wage, view, Activity.RESULT_OK));
        waitForDialog("Invalid click: no app was installed");
        assertEquals("2 - 1 - 1", text(wage, R.id.txtTotalInstall));
        // Both installs are done and 0 < 1 video, so the next task is the video.
        assertEquals("Watch Video", text(start(wage), R.id.txtFullScreen));
    }

    @Test
    public void rewardedVideoIsCredited() {
        server.setQuotas(0, 0, 1);
        WageActivity wage = openOffer();
        ViewWageActivity view = start(wage);
        TextView watch = view.findViewById(R.id.txtFullScreen);
        assertEquals("Watch Video", watch.getText().toString());
        watch.performClick();
        // The reward ends the screen; the system keeps that first result, so it is read at once.
        for (int i = 0; i < 50 && !view.isFinishing(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("video", deliver(wage, view, Activity.RESULT_OK));
        // VIDEO_REWARD is 3, so the balance goes from 0 to 3.
        waitForDialog("Video successful! You earned 3 points.");
        assertEquals("1", text(wage, R.id.txtSuccessVideo));
        assertEquals(3, server.getBalance(userId));
    }

    @Test
    public void completeShowsMessageAndBackReturnsOk() {
        // All quotas are zero, so task() goes straight to "complete".
        server.setQuotas(0, 0, 0);
        WageActivity wage = openOffer();
        ViewWageActivity view = start(wage);
        assertEquals("You have completed all of today's tasks. Come back tomorrow!", text(view, R.id.txtMessage));
        view.onBackPressed();
        assertEquals("complete", deliver(wage, view, Activity.RESULT_OK));
    }

    @Test
    public void taskThatFailsToLoadShowsTheErrorAndBackLeaves() {
        WageActivity wage = openOffer();
        // stop() also drops this server from BackendServer's registry, so a later start on this
        // port builds a new server with seed data.
        server.stop();
        wage.findViewById(R.id.btnStart).performClick();
        ViewWageActivity view = (ViewWageActivity) AppDriver.next(wage);
        waitForDialog(Constant.exceptionErrorMessage);
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();
        view.onBackPressed();
        // No task was loaded, so the result carries an empty task name.
        assertEquals("", deliver(wage, view, Activity.RESULT_CANCELED));
    }

    private JSONObject call(String path, String... kv) throws Exception {
        Map<String, String> f = form(kv);
        // Put after the given pairs, so it replaces any user_id among them.
        f.put("user_id", userId);
        return new JSONObject(server.handle(path, f));
    }

    /**
     * Balance, then total, success and fail for impression, install and video: the order of the
     * ten numbers checked below.
     */
    private static String counts(JSONObject r) throws Exception {
        StringBuilder out = new StringBuilder(r.getString("balance"));
        for (String kind : new String[]{"Impression", "Install", "Video"})
            for (String part : new String[]{"total", "success", "fail"}) out.append(' ').append(r.getString(part + kind));
        return out.toString();
    }

    @Test
    public void serverHandsOutTasksInOrderAndCountsEachReport() throws Exception {
        server.setQuotas(1, 2, 1);
        server.setImpressionTime(7);
        // task() ignores the type field, and impressions come first while 0 < 1.
        JSONObject t = call("task", "type", "install");
        assertEquals("impression 7", t.getString("task") + " " + t.getString("impression_time"));
        // "2" is neither "1" nor "0", so it is refused and not counted.
        assertEquals("fail", call("impression", "impression_status", "2").getString("status"));
        // "0" records a fail yet the reply's status is "success"; this uses up the one impression.
        assertEquals("success", call("impression", "impression_status", "0").getString("status"));
        // 1 done >= quota 1, so further reports are refused.
        JSONObject late = call("impression", "impression_status", "1");
        assertEquals("fail Today's impression tasks are already complete", late.getString("status") + " " + late.getString("message"));

        t = call("task");
        assertEquals("install full", t.getString("task") + " " + t.getString("clickOn"));
        // Counts a failed install; the server reads no package_name.
        call("ads_app", "click_status", "0", "package_name", "invalid");
        t = call("task");
        assertEquals("install banner", t.getString("task") + " " + t.getString("clickOn"));
        call("ads_app", "click_status", "1");
        assertEquals("video", call("task").getString("task"));
        // The video is paid 3, so the balance is 5 + 3 = 8.
        assertEquals("Video successful! You earned 3 points.", call("video_task", "video_status", "1").getString("message"));
        t = call("task");
        assertEquals("complete", t.getString("task"));
        // Balance 8; impressions 1 total, 0 success, 1 fail; installs 2, 1, 1; videos 1, 1, 0.
        assertEquals("8 1 0 1 2 1 1 1 1 0", counts(t));
        // click_config returns the same counts with no task fields.
        assertEquals(counts(t), counts(call("click_config", "name", "Task")));
        // The one video is already done, so even a fail report is refused.
        assertEquals("fail", call("video_task", "video_status", "0").getString("status"));
    }
}
