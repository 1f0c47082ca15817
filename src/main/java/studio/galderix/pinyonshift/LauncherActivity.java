/*
 * Runs the launcher home screen: it builds a full-screen layout of play, settings and game-file
 * buttons plus a row of text links, and keeps the headline, summary and note in step with the
 * installed files and the last session. Long file jobs (verifying, installing a disc image,
 * exporting, importing or restoring saves, importing drivers) all go through work(), which runs
 * them on a background thread behind a modal dialog and guards them with the shared busy flag.
 * Playing runs as a chain: play() verifies the executables, probe() tests the configured driver in
 * a separate activity, probeResult() stores the outcome, and startGame() opens the game activity.
 * The driver under test and whether to launch afterwards are kept in fields that are saved across
 * recreation, because the probe result can come back to a new instance. Document pickers return
 * through onActivityResult, which dispatches on the request code.
 */
package studio.galderix.pinyonshift;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class LauncherActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the document pickers and
     * the driver probe apart by these values.
     */
    private static final int ISO = 310, SAVE_OUT = 311, SAVE_IN = 312, DRIVER_ZIP = 313, PROBE = 314;
    private Button play;
    private TextView title, summary, note;
    /**
     * The wait dialog opened by work(); endWork clears it so that onDestroy only dismisses a
     * dialog that is still showing.
     */
    private AlertDialog progress;
    /** Shared by every instance, so a launcher recreated while a task runs starts no second one. */
    private static boolean busy;
    /**
     * Set by probe(), then read and cleared at the start of probeResult; it goes into the saved
     * state so a recreated launcher still knows whether to start the game after the test.
     */
    private boolean playAfterProbe;
    /**
     * The driver being tested, set by probe() or by the driver ZIP import task; null is stored
     * later as the empty string, which the driver list labels "System driver".
     */
    private String pendingDriver;

    /**
     * Unlike Runnable, it may throw checked exceptions, so work() can catch any failure in one
     * place and show its message.
     */
    interface Task { void run() throws Exception; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores the probe state, since the probe activity may return its result to a recreated
        // launcher.
        if (saved != null) {
            pendingDriver = saved.getString("driver");
            playAfterProbe = saved.getBoolean("play_after_probe");
        }
        build();
        FestivalUi.immersive(this);
        // Installs the bundled drivers on every creation without blocking the UI; an IOException
        // is ignored, so a failure only leaves those drivers out of the list.
        new Thread(() -> { try { DriverStore.installBundled(this); } catch (IOException ignored) {} }, "BundledDrivers").start();
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("driver", pendingDriver);
        state.putBoolean("play_after_probe", playAfterProbe);
    }
    /**
     * refresh() runs first so the screen shows the interruption note before recovery() may open
     * its dialog.
     */
    @Override protected void onResume() { super.onResume(); refresh(); recovery(); }
    /**
     * Closing a dialog returns window focus to the activity without a resume, so this keeps the
     * texts current after the Game files, Saves and driver sheets close.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) { FestivalUi.immersive(this); refresh(); } }

    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.addView(new FestivalUi.Artwork(this), new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout home = FestivalUi.column(this);
        int side = FestivalUi.dp(this, 24);
        home.setPadding(side, FestivalUi.dp(this,18), side, FestivalUi.dp(this,14));
        root.addView(home, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Each inset pass adds the cutout insets to the fixed base padding rather than to the
        // current padding, so repeated passes never stack; the insets are returned unconsumed.
        home.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets cutouts = insets.getInsets(WindowInsets.Type.displayCutout());
            home.setPadding(cutouts.left + side, FestivalUi.dp(this,18) + cutouts.top,
                    side + cutouts.right, FestivalUi.dp(this,14) + cutouts.bottom);
            return insets;
        });
        TextView brand = FestivalUi.text(this, "FH4DROID  /  ANDROID", 16, FestivalUi.TEXT);
        brand.setLetterSpacing(.12f); brand.setTypeface(Typeface.DEFAULT_BOLD);
        home.addView(brand, new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        LinearLayout body = FestivalUi.column(this); body.setGravity(Gravity.BOTTOM);
        // A screen under 430dp tall is treated as landscape; for example a height of 400dp gives a
        // 36sp headline instead of 48sp.
        boolean landscape = getResources().getConfiguration().screenHeightDp < 430;
        title = FestivalUi.text(this, "Ready to drive", landscape ? 36 : 48, FestivalUi.TEXT); title.setTypeface(Typeface.DEFAULT_BOLD);
        summary = FestivalUi.text(this, "", 14, FestivalUi.MUTED); summary.setPadding(0,FestivalUi.dp(this,8),0,0);
        note = FestivalUi.text(this, "", 13, 0xffffbca5); note.setPadding(0,FestivalUi.dp(this,8),0,0);
        body.addView(title); body.addView(summary); body.addView(note);
        home.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        HorizontalScrollView actionsScroll = new HorizontalScrollView(this); actionsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        play = FestivalUi.button(this, "▶  Play", true); play.setOnClickListener(view -> play(false));
        actions.addView(play, new LinearLayout.LayoutParams(FestivalUi.dp(this,170), FestivalUi.dp(this,56)));
        // Settings are refused while the game runs; otherwise the settings sheet gets callbacks
        // that open the controls editor and the driver list.
        navButton(actions, "Settings", () -> {
            if (GameFiles.running(this)) toast("Use the in-game menu to change settings while the game is running.");
            else MobileSettings.show(this, null, this::controls, this::drivers);
        });
        navButton(actions, "Game files", this::files);
        // The buttons sit in a horizontal scroller so they can overflow narrow screens instead of
        // being squeezed.
        actionsScroll.addView(actions); LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); buttons.topMargin = FestivalUi.dp(this,18); home.addView(actionsScroll, buttons);
        HorizontalScrollView linksScroll = new HorizontalScrollView(this); linksScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout links = new LinearLayout(this); link(links, "Saves", this::saves); link(links, "Controls", this::controls);
        link(links, "Drivers", this::drivers); link(links, "Reports", this::reports);
        link(links, "GitHub ↗", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-dev/launcher"))));
        linksScroll.addView(links); home.addView(linksScroll, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        setContentView(root); FestivalUi.enter(home);
    }
    private void navButton(LinearLayout actions, String label, Runnable action) {
        Button button = FestivalUi.button(this, label, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, FestivalUi.dp(this,56));
        params.leftMargin = FestivalUi.dp(this,10);
        actions.addView(button, params);
        button.setOnClickListener(view -> action.run());
    }
    private void link(LinearLayout parent, String label, Runnable action) {
        TextView link = FestivalUi.text(this,label,13,FestivalUi.MUTED); link.setGravity(Gravity.CENTER);
        link.setPadding(FestivalUi.dp(this,12),0,FestivalUi.dp(this,12),0); link.setMinHeight(FestivalUi.dp(this,48));
        link.setFocusable(true); parent.addView(link); link.setOnClickListener(view -> action.run());
    }

    /**
     * Returns early if build() has not created the views yet; otherwise it sets the texts from
     * whether the game files are ready.
     */
    private void refresh() {
        if (title == null) return;
        boolean ready = GameFiles.ready(this);
        title.setText(ready ? "Ready to drive" : "Your next drive awaits");
        play.setText(ready ? "▶  Play" : "Set up game");
        summary.setText(MobileSettings.summary(this));
        note.setText(ready ? "Your own Forza Horizon Xbox 360 game files." : "Add your Forza Horizon Xbox 360 disc image or extracted folder.");
        // Any nonzero interruption count replaces the note, whatever the readiness state.
        if (GameSession.interrupted(this) > 0) note.setText("The last game stopped unexpectedly. Try the system driver or share a report.");
    }
    private void recovery() {
        long interrupted = GameSession.interrupted(this);
        // Skips when there is no interruption, while a task is running, or when this exact value
        // was already shown; the value is saved before the dialog opens, so each interruption is
        // offered once even if the user leaves without choosing.
        if (interrupted == 0 || busy || getSharedPreferences("mobile",MODE_PRIVATE).getLong("recovery_seen",0) == interrupted) return;
        getSharedPreferences("mobile",MODE_PRIVATE).edit().putLong("recovery_seen", interrupted).apply();
        new AlertDialog.Builder(this).setTitle("The last game stopped unexpectedly")
                .setMessage("This may be a driver problem, a game crash or Android freeing memory. A report can help identify the cause.")
                .setNegativeButton("Back", null).setNeutralButton("Share report", (dialog, option) -> ProblemReports.share(this))
                .setPositiveButton("Try system driver", (dialog, option) -> {
                    // Stores the quoted empty string, which selects the system driver, and then
                    // plays, which probes that driver before launching.
                    try { MobileConfig.put(this, "android_gpu_driver", "\"\""); play(false);
                    } catch (IOException error) { error(error.getMessage()); }
                }).show();
    }
    /**
     * Gate for actions that change files: it returns false silently while a task runs, and false
     * with a toast while the game is running.
     */
    private boolean canManage() {
        if (busy) return false;
        if (GameFiles.running(this)) { toast("Quit the game before changing files, saves or drivers."); return false; }
        return true;
    }
    /**
     * Runs the task off the UI thread behind a non-cancelable progress dialog. A second call while
     * busy is dropped silently, and the done callback runs only on success; failures show the
     * exception message instead, unless this activity was destroyed meanwhile.
     */
    private void work(String label, Task task, Runnable done) {
        // The flag is read and set on the UI thread; a call while another task runs is simply
        // dropped.
        if (busy) return; busy = true;
        LinearLayout content = FestivalUi.column(this); content.addView(FestivalUi.text(this,label,16,FestivalUi.TEXT));
        content.addView(new ProgressBar(this)); progress = FestivalUi.dialog(this, "Please wait", content);
        progress.setCancelable(false); progress.show();
        new Thread(() -> {
            // endWork runs before done so the callback can start another task or a probe, and
            // refresh runs last so the screen reflects the task's result.
            try { task.run(); runOnUiThread(() -> { endWork(); done.run(); refresh(); });
            } catch (Exception failure) { runOnUiThread(() -> { endWork(); if (!isDestroyed()) error(failure.getMessage()); }); }
        }, "FH4DroidFiles").start();
    }
    /**
     * Clears busy first, then closes and forgets the wait dialog if there is one.
     */
    private void endWork() { busy = false; if (progress != null) { progress.dismiss(); progress = null; } }

    /**
     * Order matters: a call while busy is dropped, missing files open the setup sheet, a running
     * game is brought forward without a new driver test, and only then is the debug flag stored in
     * preferences so it survives the probe round trip.
     */
    private void play(boolean debug) {
        if (busy) return;
        if (!GameFiles.ready(this)) { files(); return; }
        if (GameFiles.running(this)) { startGame(debug); return; }
        getSharedPreferences("mobile",MODE_PRIVATE).edit().putBoolean("next_debug", debug).apply();
        // Probes the configured driver, "auto" if none is set, and asks for a launch once the test
        // passes.
        work("Checking the game executables…", () -> GameFiles.verify(this),
                () -> probe(MobileConfig.get(this, "android_gpu_driver", "auto"), true));
    }
    private void startGame(boolean debug) {
        // Passes the driver name recorded by the last passing probe, or an empty string if none
        // has passed.
        Intent intent = new Intent(this, PinyonShiftActivity.class); intent.putExtra("debug_report", debug);
        intent.putExtra("verified_driver", getSharedPreferences("mobile",MODE_PRIVATE).getString("verified_driver", ""));
        intent.putExtra("env.PINYON_SHIFT_ANDROID_LAUNCHER", "1"); startActivity(intent);
    }
    private void files() {
        LinearLayout content = FestivalUi.column(this);
        content.addView(FestivalUi.text(this, "Use your own Xbox 360 copy of Forza Horizon (2012). This build uses base-game executables; TU4 saves require a separate TU4 build.", 14, FestivalUi.MUTED));
        // Each choice checks canManage again when tapped, since the sheet can stay open while a
        // task starts or the game launches.
        FestivalUi.action(this, content, "Choose game ISO", () -> { if (canManage()) pick(ISO,"*/*",false); });
        FestivalUi.action(this, content, "Choose extracted game folder", () -> { if (canManage()) startActivity(new Intent(this, SetupActivity.class).putExtra("setup", true).putExtra("choose_folder", true)); });
        FestivalUi.action(this, content, "Copy from PC over Wi-Fi", () -> { if (canManage()) startActivity(new Intent(this, SetupActivity.class).putExtra("setup", true)); });
        FestivalUi.action(this, content, "Check installed game files", () -> { if (canManage()) work("Checking all game files. Large games can take several minutes…", () -> GameFiles.verifyComplete(this), () -> toast("All supported game files verified.")); });
        FestivalUi.dialog(this, "Game files", content).show();
    }
    private void controls() { startActivity(new Intent(this, TouchEditorActivity.class)); }
    private void saves() {
        LinearLayout content = FestivalUi.column(this);
        content.addView(FestivalUi.text(this, "Save-only backups for this base-game build. Quit the game before importing or restoring.", 14, FestivalUi.MUTED));
        FestivalUi.action(this, content, "Export saves", () -> { if (canManage()) pick(SAVE_OUT,"application/zip",true); });
        // The picker opens without a further check, because onActivityResult runs canManage again
        // when the ZIP comes back.
        FestivalUi.action(this, content, "Import saves", () -> { if (canManage()) new AlertDialog.Builder(this).setTitle("Import saves?").setMessage("Current saves are kept as a local backup before replacement.").setNegativeButton("Cancel", null).setPositiveButton("Choose ZIP", (dialog, option) -> pick(SAVE_IN,"application/zip",false)).show(); });
        FestivalUi.action(this, content, "Restore previous saves", () -> { if (canManage()) new AlertDialog.Builder(this).setTitle("Restore previous saves?").setMessage("Your current saves are also kept before the restore.").setNegativeButton("Cancel", null).setPositiveButton("Restore", (dialog, option) -> work("Restoring saves…", () -> SaveArchive.restore(new File(MobileConfig.base(this), "state")), () -> toast("Previous saves restored."))).show(); });
        FestivalUi.dialog(this, "Saves", content).show();
    }
    private void drivers() {
        LinearLayout content = FestivalUi.column(this);
        content.addView(FestivalUi.text(this, "Drivers are tested before activation and apply on the next launch. Gameplay still depends on your device. Only import packages from a source you trust.", 14, FestivalUi.MUTED));
        // The empty choice is shown as the system driver and "auto" as automatic; tapping any
        // choice tests it without launching the game.
        for (String choice : DriverStore.choices(this))
            FestivalUi.action(this, content, choice.isEmpty() ? "System driver" : choice.equals("auto") ? "Automatic" : choice, () -> { if (canManage()) probe(choice,false); });
        FestivalUi.action(this, content, "Import driver ZIP", () -> { if (canManage()) pick(DRIVER_ZIP,"*/*",false); });
        FestivalUi.dialog(this, "Graphics driver", content).show();
    }
    private void reports() {
        LinearLayout content = FestivalUi.column(this);
        content.addView(FestivalUi.text(this, "Reports include device details, settings and recent logs. Review them before sharing.", 14, FestivalUi.MUTED));
        FestivalUi.action(this, content, "Play with logs", () -> play(true));
        FestivalUi.action(this, content, "Share latest problem report", () -> ProblemReports.share(this));
        FestivalUi.dialog(this, "Logs & troubleshooting", content).show();
    }
    /**
     * The test runs in its own activity; its result comes back to onActivityResult under PROBE and
     * is handled by probeResult.
     */
    private void probe(String driver, boolean thenPlay) {
        pendingDriver = driver; playAfterProbe = thenPlay;
        startActivityForResult(new Intent(this, DriverProbeActivity.class).putExtra("driver", driver), PROBE);
    }
    private void pick(int request,String type,boolean create) {
        Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        // Only a save export creates a document, so only it gets a suggested file name.
        if (create) intent.putExtra(Intent.EXTRA_TITLE, "FH4Droid-saves.zip");
        // Asks for read and persistable grants; only the disc image path later takes a persistable
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, request);
    }
    @Override protected void onActivityResult(int request,int code,Intent data) {
        super.onActivityResult(request,code,data);
        // The probe is handled before the RESULT_OK check because probeResult treats a cancelled
        // or crashed test as a failure rather than ignoring it.
        if (request == PROBE) { probeResult(code, data); return; }
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        // canManage is checked again on return, since the game may have started while the picker
        // was open.
        Uri uri = data.getData(); if (!canManage()) return;
        if (request == ISO) {
            // The persistable grant is taken before any copying, so a provider that cannot keep
            // access is refused at once and nothing is extracted.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (SecurityException e) { error("This file provider cannot keep access. Choose an ISO in local storage."); return; }
            // installIso runs on the worker thread started by work().
            work("Inspecting your disc and verifying the game…", () -> installIso(uri), () -> toast("Disc image ready."));
        } else if (request == SAVE_OUT) work("Exporting saves…", () -> { try (OutputStream stream = getContentResolver().openOutputStream(uri)) { if (stream == null) throw new IOException("Cannot create backup."); SaveArchive.export(new File(MobileConfig.base(this), "state/user"), stream); } }, () -> toast("Saves exported."));
        else if (request == SAVE_IN) work("Importing saves…", () -> { try (InputStream stream = getContentResolver().openInputStream(uri)) { if (stream == null) throw new IOException("Cannot open backup."); SaveArchive.importInto(new File(MobileConfig.base(this), "state"), stream); } }, () -> toast("Saves imported."));
        else if (request == DRIVER_ZIP) work("Importing driver…", () -> { try (InputStream stream = getContentResolver().openInputStream(uri)) { if (stream == null) throw new IOException("Cannot open driver ZIP."); pendingDriver = DriverStore.importZip(this, stream); } }, () -> probe(pendingDriver,false));
    }
    /**
     * A cancelled or failed probe leaves report null, which is parsed as "{}"; optBoolean("ok") is
     * then false and the default error text is shown.
     */
    private void probeResult(int code, Intent data) {
        boolean playNow = playAfterProbe; playAfterProbe = false;
        String report = code == RESULT_OK && data != null ? data.getStringExtra("report") : null;
        try {
            JSONObject result = new JSONObject(report == null ? "{}" : report);
            // The raw report, or null, is stored as last_probe before it is judged, so a failed
            // test is kept too.
            getSharedPreferences("mobile",MODE_PRIVATE).edit().putString("last_probe", report).apply();
            if (!result.optBoolean("ok", false)) throw new IOException(result.optString("error", "The graphics driver test stopped unexpectedly."));
            // The chosen driver is written only after the test passes; a null pendingDriver
            // becomes the system driver.
            MobileConfig.put(this, "android_gpu_driver", MobileConfig.quote(pendingDriver == null ? "" : pendingDriver));
            // commit writes synchronously, so the verified name is saved before startGame reads it
            // and the game activity opens.
            getSharedPreferences("mobile",MODE_PRIVATE).edit().putString("verified_driver", result.optString("effective_driver", "")).commit();
            // Uses the debug flag that play() stored before the test began.
            if (playNow) startGame(getSharedPreferences("mobile",MODE_PRIVATE).getBoolean("next_debug", false));
            else toast("Driver passed and selected for the next launch.");
        } catch (Exception failure) {
            // Retrying with the system driver keeps the same launch choice, so a test started from
            // Play can still go on to the game.
            new AlertDialog.Builder(this).setTitle("Graphics driver could not start")
                    .setMessage(failure.getMessage() + "\nTry the device's system driver.")
                    .setNegativeButton("Back", null).setPositiveButton("Test system driver", (dialog, option) -> probe("", playNow)).show();
        }
        // Refreshes after success and after failure alike.
        refresh();
    }
    /**
     * Checks the image against the catalog, extracts the executables and four assets into a
     * temporary directory, then moves them into game/base.
     */
    private void installIso(Uri source) throws Exception {
        File base = MobileConfig.base(this), gameDir = new File(base, "game/base");
        // The parent must exist so the temporary directory can be created next to game/base and
        // the moves stay within that folder.
        gameDir.getParentFile().mkdirs();
        // Files are extracted into a temporary directory first and only moved into place once the disc checks out.
        File inspected = Files.createTempDirectory(gameDir.getParentFile().toPath(), ".iso-inspect-").toFile();
        // The finally block deletes the temporary directory whether installation succeeds or
        // fails, so a rejected disc leaves nothing behind.
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(source, "r")) {
            if (descriptor == null) throw new IOException("Cannot open this ISO.");
            try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
                // The image is read through the file channel; its files map is looked up by
                // lower-case path.
                DiscImage image = new DiscImage(input.getChannel());
                // Every catalog entry must exist with the exact size; a single missing file or
                // wrong size stops the install before anything is copied.
                for (GameFiles.Expected expected : GameFiles.catalog(this).values()) {
                    DiscImage.Entry entry = image.files.get(expected.path.toLowerCase(Locale.ROOT));
                    if (entry == null || entry.size != expected.size)
                        throw new IOException("Missing or unexpected " + expected.path + " in this disc image.");
                }
                // Each executable is copied with the value paired with it in EXECUTABLES, which
                // copy() receives as its third argument.
                for (Map.Entry<String,String> executable : GameFiles.EXECUTABLES.entrySet())
                    image.copy(executable.getKey(), new File(inspected, executable.getKey()), executable.getValue());
                // These four assets are copied with the hash taken from the catalog entry for
                // their lower-case path.
                for (String path : new String[]{"media/ui/Fonts.zip","media/ui/textures/Horizon.zip","media/audio/AudioEngineConfig.xml","media/audio/AudioMixerSnapshots.xml"}) {
                    GameFiles.Expected expected = GameFiles.catalog(this).get(path.toLowerCase(Locale.ROOT));
                    image.copy(path, new File(inspected, path), expected.hash);
                }
            }
            // The marker is created before anything in game/base is replaced and deleted only
            // after every move and the saved URI, so an interrupted install leaves it in place.
            new File(base, "game/.copy-incomplete").createNewFile();
            gameDir.mkdirs();
            // REPLACE_EXISTING lets a new disc overwrite files from an earlier install.
            for (String executable : GameFiles.EXECUTABLES.keySet())
                Files.move(new File(inspected, executable).toPath(), new File(gameDir, executable).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            for (String generated : new String[]{"media/ui/Fonts.zip","media/ui/textures/Horizon.zip","media/audio/AudioEngineConfig.xml","media/audio/AudioMixerSnapshots.xml"}) {
                File output = new File(gameDir, generated); output.getParentFile().mkdirs();
                Files.move(new File(inspected, generated).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The source URI is saved synchronously before the marker is removed.
            getSharedPreferences("mobile",MODE_PRIVATE).edit().putString("iso_uri", source.toString()).commit();
            new File(base, "game/.copy-incomplete").delete();
        } finally { SaveArchive.delete(inspected); }
    }
    private void toast(String message) { Toast.makeText(this,message,Toast.LENGTH_LONG).show(); }
    /**
     * Falls back to a generic message when an exception has no message.
     */
    private void error(String message) { new AlertDialog.Builder(this).setTitle("FH4Droid").setMessage(message == null ? "The operation could not finish." : message).setPositiveButton("Back", null).show(); }
    /**
     * Closes a wait dialog that is still open so it is not left attached to a destroyed window.
     */
    @Override protected void onDestroy() { if (progress != null) progress.dismiss(); super.onDestroy(); }
}
