/*
 * Launches PinyonShiftActivity under Robolectric and checks, through the engine log, what reaches
 * the native side: launch arguments, the disc descriptor, env extras, live settings from the
 * in-game menu and stylus motion. The session file reads running while the game is up and closed
 * once it ends, including when the saved ISO cannot be opened.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static studio.galderix.pinyonshift.Ui.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PinyonShiftActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String read(File file) {
        // A missing file reads as empty, so until can poll before the engine has written anything.
        try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); } catch (IOException missing) { return ""; }
    }

    @Test
    public void gameHandsTheEngineTheLaunchersChoicesLiveSettingsAndPenEvents() throws Exception {
        File iso = new File(context.getCacheDir(), "game.iso");
        // The activity only opens this file and passes its descriptor on, so zero bytes are
        // enough; the engine log reports the 6144-byte size.
        write(iso, new byte[6144]);
        context.getSharedPreferences("mobile", 0).edit().putString("iso_uri", Uri.fromFile(iso).toString()).commit();
        Intent intent = new Intent(context, PinyonShiftActivity.class).putExtra("debug_report", true)
                .putExtra("verified_driver", "system").putExtra("env.PINYON_SHIFT_ANDROID_LAUNCHER", "1");
        PinyonShiftActivity game = Robolectric.buildActivity(PinyonShiftActivity.class, intent).setup().get();
        File log = new File(base(context), "state/logs/engine.log"), session = new File(base(context), "state/logs/android-session.txt");
        // Waits for the engine's env line before reading the rest of the log.
        until(() -> read(log).contains("env "));
        // The descriptor number can vary, so the check stops at --disc-fd.
        assertTrue(read(log).contains("arguments --data " + base(context) + " --config " + MobileConfig.file(context)
                + " --debug-report --driver system --disc-fd "));
        assertTrue(read(log).contains("disc 6144 bytes\nenv PINYON_SHIFT_ANDROID_LAUNCHER=1\n"));
        // GameSession.record(this, true) in onCreate has marked the session running.
        assertTrue(read(session).startsWith("running\n"));

        // Back opens the settings menu, and idle lets it appear before the taps.
        game.onBackPressed();
        idle();
        tap(game, "Graphics");
        tap(game, "Shadows: On");
        tap(game, "Off");
        tap(game, "Rendering resolution");
        tap(game, "50%");
        // Shadows is a live option and reaches the engine at once; rendering resolution applies
        // only on the next launch, so it goes to the file and never shows in the log.
        assertTrue(read(log).contains("setting pinyon_shift_fh1_shadows=false\n"));
        assertFalse(read(log).contains("fh1_render_scale_percent"));

        InputDevice pen = ShadowInputDevice.makeInputDeviceNamed("pen");
        ReflectionHelpers.setField(pen, "mIsExternal", true);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 40; coords.y = 30;
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(pen);
        ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).dispatchGenericMotionEvent(event);
        // Action 7 is MotionEvent.ACTION_HOVER_MOVE, and device 2 is the external-pen type from
        // the SDL listener.
        assertTrue(read(log).contains("pen 0 device 2 action 7 at 40.0,30.0\n"));

        // When the engine's main returns, SDL finishes the activity, and the overridden finish
        // records closed.
        NativeEngine.quit();
        until(game::isFinishing);
        assertTrue(read(session).startsWith("closed\n"));
    }

    @Test
    public void aDiscImageThatNoLongerOpensEndsTheGameAsClosed() {
        // The URI names a file that was never created, so opening it fails, and onCreate shows the
        // toast and finishes.
        context.getSharedPreferences("mobile", 0).edit().putString("iso_uri", Uri.fromFile(new File(context.getCacheDir(), "gone.iso")).toString()).commit();
        PinyonShiftActivity game = Robolectric.buildActivity(PinyonShiftActivity.class).setup().get();
        assertTrue(game.isFinishing());
        assertEquals("The selected ISO is unavailable. Choose the supported disc image again.", ShadowToast.getTextOfLatestToast());
        // The failed open also goes through finish, so the session is recorded as closed.
        assertTrue(read(new File(base(context), "state/logs/android-session.txt")).startsWith("closed\n"));
    }
}
