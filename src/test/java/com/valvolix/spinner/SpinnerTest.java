/*
 * Robolectric tests of the spinner game and its SpinnerView. The first plays a round through
 * GamesTest's helpers and checks that the prize message, the shown balance and the server balance
 * all match the text of the item under the wheel's pointer. The second builds a standalone
 * twelve-item wheel and runs spins one after another. For each it checks the listener's index, the
 * item under the pointer, the number of full turns and the pixel drawn under the pointer.
 */
package com.valvolix.spinner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.valvolix.AppDriver;
import com.valvolix.GamesTest;
import com.valvolix.R;
import com.valvolix.spinner.model.SpinnerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox that runs the server
public class SpinnerTest {

    @Test
    public void playPaysTheTextOfTheItemUnderThePointer() throws Exception {
        SpinnerActivity game = (SpinnerActivity) GamesTest.openGame(R.id.layoutWheel);
        SpinnerView wheel = (SpinnerView) game.findViewById(R.id.luckyWheel);
        game.findViewById(R.id.play).performClick();
        GamesTest.waitForScreen(game, "Response");
        // The text of the item under the pointer is the prize, and 0 means no win.
        int amount = Integer.parseInt(game.data.get(wheel.itemIndexAt(wheel.getWheelRotation())).text);
        assertTrue(AppDriver.screen(game).contains(amount == 0 ? "Better luck next time!" : "Congratulations! You won " + amount + " points."));
        assertEquals("" + amount, AppDriver.text(game, R.id.txtBalance));
        assertEquals(amount, GamesTest.server.getBalance("1"));
    }

    @Test
    public void spinStopsWithTheTargetUnderThePointerAfterTheRounds() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<SpinnerItem> data = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            SpinnerItem item = new SpinnerItem();
            // Each item gets its own red level, so a sampled pixel identifies the sector.
            item.color = Color.rgb(20 * i, 100, 200);
            data.add(item);
        }
        SpinnerView wheel = new SpinnerView(a);
        wheel.setData(data);
        wheel.setRound(3);
        // A 400 by 400 layout puts the centre at (200, 200), so (200, 50) lies just below the top
        // edge, under the pointer.
        wheel.layout(0, 0, 400, 400);
        Bitmap shown = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        int[] told = {-1};
        // The listener's index is one-based: a spin to target 5 reports 6.
        wheel.setLuckyRoundItemSelectedListener(index -> told[0] = index);
        // One after another, so each spin starts where the last stopped
        for (int target : new int[]{0, 5, 11, 3, 3}) {
            float before = wheel.getWheelRotation();
            wheel.startLuckyWheelWithTargetIndex(target);
            // Idling for the full spin duration lets the animation finish and call the listener.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpinnerView.SPIN_DURATION_MS));
            assertEquals(target + 1, told[0]);
            assertEquals(target, wheel.itemIndexAt(wheel.getWheelRotation()));
            // With setRound(3), the rotation must end at least 1080 degrees past the start angle
            // reduced to within one turn.
            assertTrue(wheel.getWheelRotation() - before % 360 >= 3 * 360);
            // and that item's sector is the one drawn just under the pointer
            wheel.draw(new Canvas(shown));
            assertEquals(data.get(target).color, shown.getPixel(200, 50));
        }
        // 30° sectors clockwise from the top: turning the wheel back brings later items under the pointer
        assertEquals(0, wheel.itemIndexAt(-29f));
        // -31° crosses one 30° sector boundary, so item 1 sits under the pointer. +1° turns the
        // wheel forward, which brings the last item, 11, there.
        assertEquals(1, wheel.itemIndexAt(-31f));
        assertEquals(11, wheel.itemIndexAt(1f));
    }
}
