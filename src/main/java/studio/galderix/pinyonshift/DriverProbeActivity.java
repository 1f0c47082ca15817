/*
 * Shows a progress screen while a background thread loads the native library, installs bundled
 * drivers and calls nativeProbe for the driver named in the "driver" extra. The JSON report string
 * is then returned as the "report" result extra. A 20-second timer posted first reports a timeout
 * instead, and the done flag lets only the first report through. Destroying the activity also
 * kills its whole process.
 */
package studio.galderix.pinyonshift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;

/** Loads the selected graphics driver, runs the native probe and returns its JSON report. */
public final class DriverProbeActivity extends Activity {
    /**
     * Both the timeout and the thread's result are posted to the main looper, so finish and done
     * run on one thread without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = FestivalUi.column(this);
        layout.setPadding(40, 40, 40, 40);
        layout.setBackgroundColor(FestivalUi.BG);
        layout.addView(FestivalUi.text(this, "Testing graphics driver…", 24, FestivalUi.TEXT));
        layout.addView(new ProgressBar(this));
        setContentView(layout);

        handler.postDelayed(() -> finish("{\"ok\":false,\"error\":\"Driver test timed out.\"}"), 20000);
        String selected = getIntent().getStringExtra("driver");
        new Thread(() -> {
            String result;
            try {
                System.loadLibrary("fh4droid_android");
                DriverStore.installBundled(this);
                // Null or empty means no custom driver, so empty strings are passed; "auto" passes
                // the whole driver root with library name "auto"; any other value names a package
                // directory, whose library name comes from DriverStore.library.
                File custom = selected == null || selected.isEmpty() ? null :
                        selected.equals("auto") ? DriverStore.root(this) :
                                new File(DriverStore.root(this), selected);
                result = nativeProbe(getApplicationInfo().nativeLibraryDir,
                        custom == null ? "" : custom.getAbsolutePath(),
                        custom == null ? "" : selected.equals("auto") ? "auto" : DriverStore.library(custom));
            } catch (Exception | LinkageError error) {
                result = "{\"ok\":false,\"error\":\"" + error.getClass().getSimpleName() +
                        ": driver could not be tested.\"}";
            }
            final String finalResult = result;
            handler.post(() -> finish(finalResult));
        }, "DriverPreflight").start();
    }

    private void finish(String report) {
        if (done) return;
        done = true;
        // Drops whichever of the timeout or the result post is still pending.
        handler.removeCallbacksAndMessages(null);
        setResult(RESULT_OK, new Intent().putExtra("report", report));
        finish();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Ends the whole process after teardown, including the probe thread if it is still
        // running.
        Process.killProcess(Process.myPid());
    }

    static native String nativeProbe(String nativeDir, String driverDir, String libraryName);
}
