/*
 * Plays each game from Main against the server replacement. openGame signs up a user with a stored
 * log-in, runs from the splash to Main and opens the tile's screen. It keeps the emptied server in
 * the static field server, where the helpers read balances and the newest earning. Play is driven
 * by clicking buttons and moving the main looper with runFor or AppDriver.waitFor, and results are
 * read from screen and dialog texts. Several tests compare Volley's network-thread count before
 * and after a round. One test checks the wheel view on its own, and one destroys the quiz while an
 * answer is being checked.
 */
package com.valvolix;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvolix.logo.LogoActivity;
import com.valvolix.number.AbstractWheel;
import com.valvolix.number.OnWheelScrollListener;
import com.valvolix.number.adapters.NumericWheelAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.BackendServer;

import static com.valvolix.AppDriver.form;
import static com.valvolix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four games, each opened from its tile on Main with a logged-in user (id "1"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesTest {

    /**
     * Static so that the static helper earned can reach it. Each openGame, and the last test,
     * replace it with the freshly reset server.
     */
    public static BackendServer server;

    /** Signs up, stores the log-in, starts the app at Second, and opens the game behind the tile on Main. */
    public static Activity openGame(int tile) throws Exception {
        server = AppDriver.server();
        // On the emptied server this user gets id "1", which earned and getBalance("1") depend on.
        AppDriver.signUpAndStoreLogIn(server, "bob", "9876543210");
        return AppDriver.openTile(tile);
    }

    public static void waitForScreen(Activity game, String text) {
        // AppDriver.screen includes any showing dialog, so a result shown only in a dialog still
        // ends the wait.
        AppDriver.waitFor(() -> AppDriver.screen(game).contains(text));
    }

    /** Runs the main looper task by task (each frame moves the clock on) until ms have passed. */
    static void runFor(long ms) {
        // uptimeMillis is the looper's clock, not wall time, so the loop ends only once the tasks
        // it runs have moved that clock past end.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static String earned() throws Exception {
        // Element 0 is taken as the newest earning; MainTest's purse check shows the later earning
        // listed first. The result is "name amount", for example "dice 4".
        JSONObject last = new JSONObject(server.handle("purse", form("user_id", "1"))).getJSONArray("content").getJSONObject(0);
        return last.getString("name") + " " + last.getString("amount");
    }

    @Test
    public void luckyNumberPaysAMatchAndSaysTryAgainOnAMiss() throws Exception {
        Activity game = openGame(R.id.layoutLuckyNumber);
        game.findViewById(R.id.btnStart).performClick();
        // With the field empty, Start answers at once with a prompt and does not turn the wheel.
        assertTrue(AppDriver.screen(game).contains("Please Enter the Number First"));

        AbstractWheel wheel = (AbstractWheel) game.findViewById(R.id.wheelVerticalView);
        EditText etNumber = (EditText) game.findViewById(R.id.etNumber);
        etNumber.setText("5");
        // Counted before the round, so the final check shows that the round left no extra Volley
        // dispatcher threads running.
        long threads = AppDriver.volleyThreads();
        game.findViewById(R.id.btnStart).performClick();
        // Near the end of the 7 s turn the wheel already shows where it stops: enter that number
        runFor(6950);
        // The field is changed after Start was clicked and still decides the result, so the number
        // is read once the wheel stops, not when the turn begins.
        etNumber.setText("" + wheel.getCurrentItem());
        waitForScreen(game, "Congratulations! You won 10 points.");
        assertEquals("10", text(game, R.id.txtBalance));
        assertEquals(10, server.getBalance("1"));
        assertEquals("lucky_number 10", earned());
        assertEquals(threads, AppDriver.volleyThreads());

        // The result dialog is closed before the second round starts.
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();
        game.findViewById(R.id.btnStart).performClick();
        runFor(6950);
        // (current + 1) % 10 is always a different digit in 0–9; for example, a stop at 9 enters
        // 0. So this round misses and the balance stays at 10.
        etNumber.setText("" + (wheel.getCurrentItem() + 1) % 10);
        waitForScreen(game, "Try Again");
        assertEquals(10, server.getBalance("1"));
    }

    @Test
    public void wheelStopsOnTheStartItemPlusTheScrolledItemsCyclically() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each case is {start item, items scrolled, expected stop}, with the stop at (start +
        // scrolled) mod 10. From 3, -100 is ten whole turns and ends on 3. 7 - 51 = -44 ends on 6.
        // 0 - 1 wraps to 9. 9 + 3 = 12 ends on 2. 4 + 0 stays on 4.
        int[][] cases = {{3, -100, 3}, {7, -51, 6}, {0, -1, 9}, {9, 3, 2}, {4, 0, 4}};
        for (int[] c : cases) {
            AbstractWheel wheel = new AbstractWheel(a);
            wheel.setViewAdapter(new NumericWheelAdapter(a, 0, 9));
            wheel.setCurrentItem(c[0]);
            wheel.setCyclic(true);
            wheel.setInterpolator(new AnticipateOvershootInterpolator());
            int[] told = new int[2];
            wheel.addScrollingListener(new OnWheelScrollListener() {
                public void onScrollingStarted(AbstractWheel w) { told[0]++; }
                public void onScrollingFinished(AbstractWheel w) { told[1]++; }
            });
            wheel.scroll(c[1], 7000);
            // The start is reported synchronously inside scroll, but the finish only comes once
            // the 7000 ms turn has run on the looper.
            assertEquals(1, told[0]);
            assertEquals(0, told[1]);
            shadowOf(Looper.getMainLooper()).idle(); // frames move the clock on until the turn ends
            assertEquals(1, told[1]);
            assertEquals(c[2], wheel.getCurrentItem());
        }
    }

    @Test
    public void diceRollIsPaidUnderDice() throws Exception {
        Activity game = openGame(R.id.layoutDice);
        game.findViewById(R.id.btnRoll).performClick();
        // The face is already shown right after the click, before the payment reply, and the win
        // equals it, from 1 to 6.
        int face = Integer.parseInt(text(game, R.id.txtFace));
        assertTrue(face >= 1 && face <= 6);
        waitForScreen(game, "Congratulations! You won " + face + " points.");
        assertEquals("" + face, text(game, R.id.txtBalance));
        assertEquals(face, server.getBalance("1"));
        assertEquals("dice " + face, earned());
    }

    @Test
    public void quizShowsTheServersLogoAndPaysTheRightAnswer() throws Exception {
        Activity game = openGame(R.id.layoutQuiz);
        ImageView logo = (ImageView) game.findViewById(R.id.ivLogo);
        // Question 1: a red disc served by the server; options Red, Green, Blue, Yellow; answer a
        AppDriver.waitFor(() -> text(game, R.id.rbtnA).equals("Red") && logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 200);
        // The centre pixel of the 200-wide bitmap must match exactly, so the image is checked by
        // its content and not only by its size.
        assertEquals(0xFFE53935, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(100, 100));
        long threads = AppDriver.volleyThreads();

        game.findViewById(R.id.txtCheck).performClick();
        // Check with no option chosen only gives a toast, and the first question stays on screen.
        assertEquals("Please select at least one answer", ShadowToast.getTextOfLatestToast());

        // B is wrong for question 1. The toast names a as the right answer, the quiz moves to
        // question 2, and nothing is paid.
        game.findViewById(R.id.rbtnB).performClick();
        game.findViewById(R.id.txtCheck).performClick();
        // Question 2: Blue, Green, Red, Black; answer b
        AppDriver.waitFor(() -> text(game, R.id.rbtnA).equals("Blue"));
        assertEquals("Wrong Answer...! Right Answer is: a", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getBalance("1"));

        game.findViewById(R.id.rbtnB).performClick();
        game.findViewById(R.id.txtCheck).performClick();
        waitForScreen(game, "Congratulations! You won 10 points.");
        // The right answer pays 10, recorded under the name "quiz".
        assertEquals("quiz 10", earned());
        AppDriver.dialog().findViewById(R.id.txtOkay).performClick();
        // Closing the dialog loads question 3, and the balance on screen is updated to 10.
        AppDriver.waitFor(() -> text(game, R.id.rbtnA).equals("Yellow") && text(game, R.id.txtBalance).equals("10"));

        // Next skips question 3 without an answer and loads question 4.
        game.findViewById(R.id.txtNext).performClick();
        AppDriver.waitFor(() -> text(game, R.id.rbtnA).equals("Orange"));
        assertEquals(threads, AppDriver.volleyThreads());
    }

    @Test
    public void quizLeftWhileTheAnswerIsCheckedShowsNothingMore() throws Exception {
        server = AppDriver.server();
        AppDriver.signUpAndStoreLogIn(server, "bob", "9876543210");
        Activity main = AppDriver.start();
        main.findViewById(R.id.layoutQuiz).performClick();
        // Built with a controller rather than AppDriver.next, so the test can take the quiz
        // through pause, stop and destroy itself.
        ActivityController<LogoActivity> quiz = Robolectric.buildActivity(LogoActivity.class, AppDriver.started(main)).setup();
        AppDriver.waitFor(() -> text(quiz.get(), R.id.rbtnA).equals("Red"));
        quiz.get().findViewById(R.id.rbtnA).performClick();
        quiz.get().findViewById(R.id.txtCheck).performClick();
        // Counts the dialogs shown so far, so the check below fails only if a dialog appears after
        // the screen is destroyed.
        int shown = ShadowDialog.getShownDialogs().size();
        quiz.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
