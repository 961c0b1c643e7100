package com.valvolix;

import android.app.Activity;
import android.content.Intent;

import com.valvolix.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * The app's start, as the README's start command runs it: the launcher's screen, with the server
 * replacement on this machine, until the splash has moved on; prints that screen and draws it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void newUserStartsOnTheLogInScreen() throws Exception {
        // Called for its effect: it starts or empties the server that the splash talks to.
        AppDriver.server();
        // This is the intent the launcher itself would send.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valvolix");
        Activity splash = AppDriver.launch(Second.class, launcher);
        Activity shown = AppDriver.next(splash);

        System.out.println(AppDriver.screen(shown));
        File png = new File("target/screens/start.png");
        AppDriver.screenshot(shown, png);
        System.out.println("screenshot: " + png.getAbsolutePath());

        assertTrue(shown instanceof LoginActivity);
        // The splash closes itself once it has opened the next screen.
        assertTrue(splash.isFinishing());
        // A non-empty file shows that the draw and the PNG write both happened.
        assertTrue(png.length() > 0);
    }
}
