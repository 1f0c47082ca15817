package studio.galderix.pinyonshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.galderix.pinyonshift.Ui.*;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    private void launch() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        idle();
    }

    private void resume() { controller.pause().resume(); idle(); }

    /** Hands back what a picker returns for the request the launcher made last. */
    private void answer(Uri uri) throws InterruptedException {
        until(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Runs the driver probe the launcher started and hands its report back. */
    private Intent probe() throws InterruptedException {
        until(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(DriverProbeActivity.class.getName(), request.getComponent().getClassName());
        DriverProbeActivity probe = Robolectric.buildActivity(DriverProbeActivity.class, request).setup().get();
        until(probe::isFinishing);
        shadowOf(launcher).receiveResult(request, shadowOf(probe).getResultCode(), shadowOf(probe).getResultIntent());
        idle();
        return request;
    }

    /** Checks that the launcher started the game with these choices and the launcher's environment. */
    private void gameStarted(boolean debug, String driver) {
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PinyonShiftActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(debug, game.getBooleanExtra("debug_report", !debug));
        assertEquals(driver, game.getStringExtra("verified_driver"));
        assertEquals("1", game.getStringExtra("env.PINYON_SHIFT_ANDROID_LAUNCHER"));
    }

    private String preference(String key) { return context.getSharedPreferences("mobile", 0).getString(key, null); }

    private void refused(String prefix) throws InterruptedException { until(() -> message().startsWith(prefix)); }

    @Test
    public void homeShowsTitleSummaryNoteAndPlay() throws Exception {
        launch();
        assertNotNull(shown(launcher, "Your next drive awaits"));
        assertNotNull(shown(launcher, "Add your"));
        assertNotNull(shown(launcher, "Set up game"));
        install(new File(base(context), "game/base"), game(context));
        MobileConfig.put(context, "fh1_render_scale_percent", "75");
        resume();
        assertNotNull(shown(launcher, "Ready to drive"));
        assertNotNull(shown(launcher, "Vulkan  ·  75% (960 × 540)  ·  30 FPS  ·  Automatic driver"));
        assertNotNull(shown(launcher, "▶  Play"));
    }

    @Test
    public void playOpensGameFilesWithoutAGameChecksTheExecutablesWithOneAndReturnsToARunningGame() throws Exception {
        launch();
        tap(launcher, "Set up game");
        assertNotNull(shown(launcher, "Choose game ISO"));
        install(new File(base(context), "game/base"), game(context));
        resume();
        tap(launcher, "▶  Play");
        refused("Unsupported or damaged default.xex. This build uses the supported base-game disc.");
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = context.getPackageName() + ":game";
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
        tap(launcher, "▶  Play");
        gameStarted(false, "");
    }

    @Test
    public void settingsWritesPresetPageOptionsMsaaAndAnimations() throws Exception {
        launch();
        tap(launcher, "Settings");
        tap(launcher, "Performance preset");
        tap(launcher, "Lower power");
        Map<String, String> config = MobileConfig.read(context);
        assertEquals("50", config.get("fh1_render_scale_percent"));
        assertEquals("256", config.get("vulkan_texture_max_size"));
        assertEquals("false", config.get("pinyon_shift_fh1_shadows"));
        tap(launcher, "Graphics");
        tap(launcher, "MSAA · next launch: Off");
        tap(launcher, "2×");
        tap(launcher, "Post-process anti-aliasing: none");
        tap(launcher, "fxaa_extreme");
        assertNotNull(shown(launcher, "MSAA · next launch: 2×"));
        String file = new String(java.nio.file.Files.readAllBytes(MobileConfig.file(context).toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("fh1_msaa_single_sample = false\n") && file.contains("fh1_msaa_2x = true\n"));
        assertTrue(file.contains("swap_post_effect = \"fxaa_extreme\"\n"));
        tap(launcher, "Back");
        tap(launcher, "Display");
        ((Switch) shown(launcher, "Menu animations")).performClick();
        assertFalse(context.getSharedPreferences("mobile", 0).getBoolean("animations", true));
    }

    @Test
    public void chooseIsoReadsTheDiscAndRefusesUnsupportedExecutables() throws Exception {
        File iso = new File(context.getCacheDir(), "game.iso");
        write(iso, disc(0, game(context)));
        launch();
        tap(launcher, "Game files");
        tap(launcher, "Choose game ISO");
        answer(Uri.fromFile(iso));
        refused("Unsupported default.xex. Use the supported base-game disc.");
        assertFalse(new File(base(context), "game/base/default.xex").exists());
        assertNull(preference("iso_uri"));
    }

    @Test
    public void isoWithoutEveryCatalogFileIsRefusedBeforeCopying() throws Exception {
        Map<String, byte[]> files = game(context);
        files.put("media/gamemodes.zip", new byte[10]);
        File iso = new File(context.getCacheDir(), "short.iso");
        write(iso, disc(0, files));
        launch();
        tap(launcher, "Game files");
        tap(launcher, "Choose game ISO");
        answer(Uri.fromFile(iso));
        refused("Missing or unexpected media/gamemodes.zip in this disc image.");
        assertFalse(new File(base(context), "game/.copy-incomplete").exists());
    }

    @Test
    public void checkInstalledGameFilesHashesEveryCatalogFile() throws Exception {
        install(new File(base(context), "game/base"), game(context));
        launch();
        tap(launcher, "Game files");
        tap(launcher, "Check installed game files");
        refused("Missing or damaged default.xex. Import the folder again to repair it.");
    }

    @Test
    public void aRecreatedLauncherStartsNoSecondCheckAndTheOldOneShowsNoDialog() throws Exception {
        File iso = new File(context.getCacheDir(), "game.iso");
        new ProcessBuilder("mkfifo", iso.getPath()).start().waitFor();
        context.getSharedPreferences("mobile", 0).edit().putString("iso_uri", "file://" + iso).commit();
        launch();
        tap(launcher, "Game files");
        tap(launcher, "Check installed game files");
        launcher = controller.recreate().get();
        tap(launcher, "Set up game");
        tap(launcher, "Check installed game files");
        assertNull(shown(launcher, "Checking all"));
        new java.io.RandomAccessFile(iso, "rw").close();
        iso.delete();
        write(iso, disc(0, game(context)));
        until(() -> Thread.getAllStackTraces().keySet().stream().map(Thread::getName).noneMatch("FH4DroidFiles"::equals));
        tap(launcher, "Set up game");
        tap(launcher, "Check installed game files");
        until(() -> message().equals("Missing or damaged default.xex"));
        assertNull(shown(launcher, "Not a supported"));
    }

    @Test
    public void exportSavesWritesTheMarkerAndEverySave() throws Exception {
        write(new File(base(context), "state/user/profile/save.dat"), new byte[]{1, 2});
        File zip = new File(context.getCacheDir(), "out.zip");
        launch();
        tap(launcher, "Saves");
        tap(launcher, "Export saves");
        answer(Uri.fromFile(zip));
        until(() -> "Saves exported.".equals(ShadowToast.getTextOfLatestToast()));
        List<String> names = new ArrayList<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) names.add(entry.getName());
        }
        assertEquals(List.of("fh4droid-save.txt", "user/profile/save.dat"), names);
    }

    static byte[] saves(String marker, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fh4droid-save.txt"));
            zip.write(marker.getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) { zip.putNextEntry(new ZipEntry(entry)); zip.write(7); }
        }
        return bytes.toByteArray();
    }

    @Test
    public void importSavesReplacesTheSavesAndKeepsTheOldOnes() throws Exception {
        File state = new File(base(context), "state");
        write(new File(state, "user/old.dat"), new byte[]{1});
        File zip = new File(context.getCacheDir(), "in.zip");
        write(zip, saves("FH4Droid base-game saves v1\n", "user/new.dat"));
        launch();
        tap(launcher, "Saves");
        tap(launcher, "Import saves");
        tap(launcher, "Choose ZIP");
        answer(Uri.fromFile(zip));
        until(() -> "Saves imported.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[]{"new.dat"}, new File(state, "user").list());
        assertTrue(new File(SaveArchive.latest(state), "old.dat").isFile());
    }

    @Test
    public void restorePreviousSavesSwapsInTheNewestBackup() throws Exception {
        File state = new File(base(context), "state");
        write(new File(state, "user/current.dat"), new byte[]{1});
        write(new File(state, "backups/android-import-1/older.dat"), new byte[]{2});
        write(new File(state, "backups/android-import-2/newest.dat"), new byte[]{3});
        launch();
        tap(launcher, "Saves");
        tap(launcher, "Restore previous saves");
        tap(launcher, "Restore");
        until(() -> "Previous saves restored.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[]{"newest.dat"}, new File(state, "user").list());
        assertTrue(new File(SaveArchive.latest(state), "current.dat").isFile());
    }

    @Test
    public void driversProbeTheSystemDriverAndStoreIt() throws Exception {
        launch();
        tap(launcher, "Drivers");
        tap(launcher, "System driver");
        assertEquals("", probe().getStringExtra("driver"));
        assertEquals("", MobileConfig.get(context, "android_gpu_driver", "auto"));
        assertEquals("system", preference("verified_driver"));
        assertEquals("Driver passed and selected for the next launch.", ShadowToast.getTextOfLatestToast());
    }

    static byte[] driver(String library, byte machine) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(library));
            byte[] elf = new byte[64];
            elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[18] = machine;
            zip.write(elf);
        }
        return bytes.toByteArray();
    }

    @Test
    public void importedDriverIsProbedAndAMissingLibraryFailsIntoTheSystemDriverDialog() throws Exception {
        File zip = new File(context.getCacheDir(), "driver.zip");
        write(zip, driver("libvulkan_test.so", (byte) 183));
        launch();
        tap(launcher, "Drivers");
        tap(launcher, "Import driver ZIP");
        answer(Uri.fromFile(zip));
        String id = probe().getStringExtra("driver");
        assertTrue(id.startsWith("imported-"));
        assertEquals(id, MobileConfig.get(context, "android_gpu_driver", "auto"));
        File library = new File(DriverStore.root(context), id + "/libvulkan_test.so");
        assertEquals(library.getPath(), preference("verified_driver"));
        assertTrue(library.delete());
        tap(launcher, "Drivers");
        tap(launcher, id);
        probe();
        assertEquals("Graphics driver could not start", String.valueOf(shadowOf(alert()).getTitle()));
        assertEquals("IOException: driver could not be tested.\nTry the device's system driver.", message());
        assertEquals(id, MobileConfig.get(context, "android_gpu_driver", "auto"));
        tap(launcher, "Test system driver");
        assertEquals("", probe().getStringExtra("driver"));
        assertEquals("", MobileConfig.get(context, "android_gpu_driver", "auto"));
    }

    @Test
    public void playWithLogsRemembersTheDebugChoiceForAGameStartedAfterTheProbe() throws Exception {
        install(new File(base(context), "game/base"), game(context));
        launch();
        tap(launcher, "Reports");
        tap(launcher, "Play with logs");
        refused("Unsupported or damaged default.xex.");
        // The probe that a passed check starts may return to a launcher recreated meanwhile.
        Bundle saved = new Bundle();
        saved.putString("driver", "");
        saved.putBoolean("play_after_probe", true);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup(saved).get();
        launcher.onActivityResult(314, Activity.RESULT_OK, new Intent().putExtra("report", "{\"ok\":true,\"effective_driver\":\"system\"}"));
        gameStarted(true, "system");
    }

    @Test
    public void shareProblemReportServesTheZipThroughTheProvider() throws Exception {
        write(new File(base(context), "state/logs/engine.log"), "engine started\n".getBytes(StandardCharsets.UTF_8));
        launch();
        tap(launcher, "Reports");
        tap(launcher, "Share latest problem report");
        until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent share = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://studio.galderix.pinyonshift.reports/fh4droid-report.zip", uri.toString());
        List<String> names = new ArrayList<>();
        try (InputStream stream = context.getContentResolver().openInputStream(uri); ZipInputStream input = new ZipInputStream(stream)) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) names.add(entry.getName());
        }
        assertEquals(List.of("device-and-settings.txt", "logs/1-engine.log"), names);
    }

    @Test
    public void githubLinkOpensTheProjectPage() {
        launch();
        tap(launcher, "GitHub");
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://github.com/example-dev/launcher", view.getDataString());
    }

    @Test
    public void recoveryDialogShowsOncePerInterruptedGame() throws Exception {
        GameSession.record(context, true);
        launch();
        android.app.AlertDialog recovery = alert();
        assertEquals("The last game stopped unexpectedly", String.valueOf(shadowOf(recovery).getTitle()));
        assertNotNull(shown(launcher, "The last game stopped unexpectedly. Try the system driver"));
        recovery.dismiss();
        resume();
        assertSame(recovery, alert());
        GameSession.record(context, false);
        GameSession.record(context, true);
        new File(base(context), "state/logs/android-session.txt").setLastModified(System.currentTimeMillis() + 5000);
        resume();
        assertEquals("The last game stopped unexpectedly", String.valueOf(shadowOf(alert()).getTitle()));
        tap(launcher, "Try system driver");
        assertEquals("", MobileConfig.get(context, "android_gpu_driver", "auto"));
    }
}
