package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File game = new File(Ui.base(context), "game/base");

    private String verify() { return assertThrows(IOException.class, () -> GameFiles.verify(context)).getMessage(); }

    @Test
    public void checksRefuseMissingWrongAndUnfinishedGames() throws Exception {
        assertEquals("Missing default.xex. Import your complete game.", verify());
        Map<String, byte[]> files = Ui.game(context);
        Ui.install(game, files);
        assertTrue(GameFiles.ready(context));
        assertEquals("Unsupported or damaged default.xex. This build uses the supported base-game disc.", verify());
        new File(game, "default.xex").delete();
        assertEquals("Missing or damaged default.xex. Import the folder again to repair it.",
                assertThrows(IOException.class, () -> GameFiles.verifyComplete(context)).getMessage());
        new File(game.getParentFile(), ".copy-incomplete").createNewFile();
        assertFalse(GameFiles.ready(context));
        assertEquals("Game import is incomplete. Resume it in Game files.", verify());
    }

    @Test
    public void onlyTheGameProcessCountsAsRunningAndHidesAnInterruption() {
        GameSession.record(context, true);
        assertTrue(GameSession.interrupted(context) > 0);
        ActivityManager.RunningAppProcessInfo launcher = new ActivityManager.RunningAppProcessInfo(), game = new ActivityManager.RunningAppProcessInfo();
        launcher.processName = context.getPackageName();
        game.processName = context.getPackageName() + ":game";
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(launcher));
        assertFalse(GameFiles.running(context));
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(launcher, game));
        assertTrue(GameFiles.running(context));
        assertEquals(0, GameSession.interrupted(context));
    }
}
