package com.valvolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: starts the server replacement on this machine, launches
 * screens, lets the main looper and the network run, follows the screens each one opens, and
 * reads or draws what is shown.
 */
public class AppDriver {

    /**
     * The server replacement on the port that DataAPI names, emptied of users. Each Robolectric
     * sandbox loads its own copy of the server, so a copy left by another sandbox is stopped first.
     */
    public static BackendServer server() {
        // The port defaults to 18089 and has to match the one DataAPI uses.
        int port = Integer.parseInt(System.getProperty("valvolix.port", "18089"));
        BackendServer server;
        try {
            // This fails with UncheckedIOException while another sandbox's copy still holds the
            // port.
            server = BackendServer.start(port);
        } catch (UncheckedIOException e) {
            ((Runnable) System.getProperties().get("valvolix.server.stop")).run();
            server = BackendServer.start(port);
        }
        // Stored after every start, so the next sandbox can stop this copy.
        System.getProperties().put("valvolix.server.stop", (Runnable) server::stop);
        // Runs even on a fresh start, so user ids always begin again at "1".
        server.reset();
        return server;
    }

    /** A request's form from its keys and values in turn. */
    public static Map<String, String> form(String... kv) {
        Map<String, String> f = new HashMap<>();
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) f.put(kv[i], kv[i + 1]);
        return f;
    }

    /** Signs a user up on the server (password "secret1") and returns the reply. */
    public static JSONObject signUp(BackendServer server, String name, String mobile) throws JSONException {
        return new JSONObject(server.handle("sign_up", form("username", name, "password", "secret1", "mobile_no", mobile)));
    }

    /**
     * Signs a user up and stores the log-in as Constant.setUserDetail and setLoginDetail leave it;
     * returns the user, the reply's content.
     */
    public static JSONObject signUpAndStoreLogIn(BackendServer server, String name, String mobile) throws JSONException {
        JSONObject user = signUp(server, name, mobile).getJSONObject("content");
        // These keys must stay the ones Constant writes. commit() writes before returning, so an
        // activity launched next already sees the log-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("userPref", Context.MODE_PRIVATE).edit()
                .putString("userIdKey", user.getString("user_id")).putString("emailKey", user.getString("email"))
                .putString("mobileNoKey", user.getString("mobile_no")).putBoolean("isLoggedIn", true).commit();
        return user;
    }

    /** Creates the activity with the intent and runs it until it is resumed and shown. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper, with time passing, until the condition holds or 15 s have gone. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock because idleFor moves only the looper's clock.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass moves the looper 100 ms and runs what falls due. The sleep gives Volley's
            // real threads time to deliver replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many of Volley's network threads are running. */
    public static long volleyThreads() {
        // Tests compare this before and after requests to see that no request queue is left
        // running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Waits until the activity opens another screen; returns the intent it started. */
    public static Intent started(Activity from) {
        // This is a one-slot array because the lambda can only capture effectively final locals.
        // The intent is kept from the pass that found it, because getNextStartedActivity hands
        // each intent out once.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Waits until the activity opens another screen, then launches that screen. */
    public static Activity next(Activity from) {
        Intent started = started(from);
        try {
            // This needs an explicit component. An intent without one, such as a chooser, throws
            // NullPointerException.
            Class<? extends Activity> target = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(target, started);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's start: the splash (Second) and the screen it opens. */
    public static Activity start() {
        return next(launch(Second.class, null));
    }

    /** From the app's start to Main (a log-in stored), then the screen behind the tile. */
    public static Activity openTile(int tile) {
        Activity main = start();
        main.findViewById(tile).performClick();
        return next(main);
    }

    /** The dialog shown last, while it is still showing, else null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dismissed dialog, so isShowing screens it out.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the dialog showing, else "". */
    public static String dialogTexts() {
        return dialog() == null ? "" : texts(dialog().getWindow().getDecorView());
    }

    /** The text of the TextView with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into the EditText with the id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The texts of the visible views under a view, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown also checks the ancestors, so a hidden parent drops its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so the output has no blank lines. Order is depth-first in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The screen as a person sees it: the activity's name, its texts and any dialog's texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        out.append(texts(activity.getWindow().getDecorView()));
        Dialog dialog = dialog();
        // A dialog's window can be null, and then only the activity's texts are returned.
        if (dialog != null && dialog.getWindow() != null) {
            out.append("-- dialog --\n").append(texts(dialog.getWindow().getDecorView()));
        }
        return out.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Before layout the size is 0, which createBitmap refuses, so each side is at least 1
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // This creates target/screens on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
