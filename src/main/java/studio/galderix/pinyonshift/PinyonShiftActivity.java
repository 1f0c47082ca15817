package studio.galderix.pinyonshift;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * The game: hands the launcher's choices to the native engine, which SDL runs in the ":game"
 * process. Back opens the in-game settings menu.
 */
public final class PinyonShiftActivity extends SDLActivity {
    private ParcelFileDescriptor disc;

    @Override protected String[] getLibraries() { return new String[]{"fh4droid_android"}; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        GameSession.record(this, true);
        // Each "env." extra becomes an environment variable named after the prefix.
        Bundle extras = getIntent().getExtras();
        if (extras != null) for (String key : extras.keySet())
            if (key.startsWith("env.")) nativeSetenv(key.substring(4), String.valueOf(extras.get(key)));
        // An ISO install keeps only a few files, so the engine reads the rest from the disc image.
        String iso = getSharedPreferences("mobile", MODE_PRIVATE).getString("iso_uri", "");
        if (iso.isEmpty()) return;
        try { disc = getContentResolver().openFileDescriptor(Uri.parse(iso), "r"); }
        catch (IOException | SecurityException error) { disc = null; }
        if (disc == null) {
            Toast.makeText(this, "The selected ISO is unavailable. Choose the supported disc image again.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override protected String[] getArguments() {
        List<String> arguments = new ArrayList<>(List.of("--data", MobileConfig.base(this).getPath(), "--config", MobileConfig.file(this).getPath()));
        if (getIntent().getBooleanExtra("debug_report", false)) arguments.add("--debug-report");
        String driver = getIntent().getStringExtra("verified_driver");
        if (driver != null && !driver.isEmpty()) arguments.addAll(List.of("--driver", driver));
        if (disc != null) arguments.addAll(List.of("--disc-fd", String.valueOf(disc.getFd())));
        return arguments.toArray(new String[0]);
    }

    /** The in-game menu: live options reach the running engine, next-launch options only the file. */
    @Override public void onBackPressed() {
        MobileSettings.show(this, PinyonShiftActivity::nativeSetting,
                () -> startActivity(new Intent(this, TouchEditorActivity.class)),
                () -> Toast.makeText(this, "Quit the game before changing files, saves or drivers.", Toast.LENGTH_LONG).show());
    }

    /** SDL finishes the activity when the engine's main returns, which is a normal end. */
    @Override public void finish() {
        GameSession.record(this, false);
        super.finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        try { if (disc != null) disc.close(); } catch (IOException ignored) {}
    }

    static native void nativeSetting(String key, String value);
}
