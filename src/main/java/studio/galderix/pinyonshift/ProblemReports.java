/*
 * Builds a zip problem report and hands it to Android's share chooser. write puts one text entry
 * first, with device, memory, game-process exit history, thermal status, settings and the last
 * driver test. It then adds the newest log and crash files found under the app's state folder,
 * each cut down to its tail. share runs write on a background thread into a fixed cache file. Back
 * on the UI thread it sends a content URI whose path is the single one that ReportProvider accepts
 * and maps to that same cache file. Failures are shown as toasts.
 */
package studio.galderix.pinyonshift;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ProblemReports {
    /**
     * Closing the ZipOutputStream also closes the stream it wraps, so the caller's stream is
     * finished when this returns.
     */
    static void write(Context context, OutputStream out) throws IOException {
        try (var z = new ZipOutputStream(out)) {
            var text = new StringBuilder("FH4Droid problem report\n")
                    .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append("\nAndroid ").append(Build.VERSION.RELEASE)
                    .append(" (").append(Build.VERSION.SDK_INT).append(")")
                    .append("\nABIs ").append(Arrays.toString(Build.SUPPORTED_ABIS));
            // If the package info lookup fails, the App line is simply left out and the rest of
            // the report is still written.
            try { text.append("\nApp ").append(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName); } catch (Exception ignored) {}
            var manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                var memory = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(memory);
                text.append("\nRAM total ").append(memory.totalMem)
                        .append(", available ").append(memory.availMem)
                        .append(", pressure ").append(memory.lowMemory);
                // Exit records are requested for this package with no pid filter and a cap of 20.
                // Of those, only the ones whose process name ends in ":game" are listed.
                for (var exit : manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 20))
                    if ((context.getPackageName() + ":game").equals(exit.getProcessName()))
                        text.append("\nGame exit at ").append(exit.getTimestamp()).append(": ")
                                .append(reason(exit.getReason()))
                                .append(", status ").append(exit.getStatus())
                                .append(", PSS KiB ").append(exit.getPss());
            }
            var power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power != null) text.append("\nThermal severity ").append(power.getCurrentThermalStatus()).append(" (not degrees)");
            // The driver test text comes from the "last_probe" key in the "mobile" preferences.
            // When nothing was stored there, a fixed placeholder is used.
            text.append("\nSettings\n").append(MobileConfig.read(context))
                    .append("\nDriver test\n")
                    .append(context.getSharedPreferences("mobile", Context.MODE_PRIVATE).getString("last_probe", "No driver test recorded"))
                    .append("\n");
            z.putNextEntry(new ZipEntry("device-and-settings.txt"));
            z.write(text.toString().getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            var logs = new ArrayList<File>();
            var state = new File(MobileConfig.base(context), "state");
            // Logs and crashes go into one list, so the sort below orders them together, newest
            // first.
            collect(new File(state, "logs"), logs, 0);
            collect(new File(state, "crashes"), logs, 0);
            logs.sort((first, second) -> Long.compare(second.lastModified(), first.lastModified()));
            // Newest logs first; only the tail of each file is kept, within a total size budget.
            long budget = 16 << 20; int written = 0;
            for (var file : logs) {
                // At most 12 log entries are written, and none once the 16 MiB budget is used up.
                if (written >= 12 || budget <= 0) break;
                // Each entry takes at most the last 2 MiB of its file and never more than the
                // budget left. For example, a 5 MiB log with 1 MiB of budget left yields its final
                // 1 MiB. Empty files give 0 and are skipped without using an entry number.
                var limit = (int) Math.min(Math.min(file.length(), 2 << 20), budget);
                if (limit <= 0) continue;
                // The running number keeps entry names unique when logs and crashes hold files
                // with the same name. Any character other than a letter, digit, dot, underscore or
                // dash becomes an underscore.
                z.putNextEntry(new ZipEntry("logs/" + ++written + "-" + file.getName().replaceAll("[^a-zA-Z0-9._-]", "_")));
                // The planned length is kept for the budget because limit is counted down during
                // the copy.
                long size = limit;
                try (var r = new RandomAccessFile(file, "r")) {
                    // Seeking to length minus limit makes the copy cover only the end of the file.
                    r.seek(Math.max(0, file.length() - limit));
                    var buffer = new byte[65536];
                    while (limit > 0) {
                        var read = r.read(buffer, 0, Math.min(limit, buffer.length));
                        // If the file shrank after its length was read, the copy ends early
                        // instead of looping forever.
                        if (read < 0) break;
                        z.write(buffer, 0, read);
                        limit -= read;
                    }
                }
                z.closeEntry();
                budget -= size;
            }
        }
    }

    private static void collect(File directory, List<File> files, int depth) {
        // A directory is not listed if it is nested more than 3 levels deep, is a symbolic link,
        // or is reached after more than 300 files have been gathered.
        if (depth > 3 || files.size() > 300 || Files.isSymbolicLink(directory.toPath())) return;
        // listFiles gives null for a missing or unreadable folder, such as a crashes folder that
        // was never created; that folder is then skipped.
        var entries = directory.listFiles();
        if (entries == null) return;
        for (var entry : entries) {
            if (Files.isSymbolicLink(entry.toPath())) continue;
            // Subfolders are searched recursively. Of the plain files, only names ending in log,
            // txt, csv, json or jsonl are kept.
            if (entry.isDirectory()) collect(entry, files, depth + 1);
            else if (entry.getName().matches(".*\\.(log|txt|csv|json|jsonl)$")) files.add(entry);
        }
    }

    /**
     * Maps the common exit reasons to readable labels. Any other code is reported by its number.
     */
    private static String reason(int code) {
        return switch (code) {
            case ApplicationExitInfo.REASON_LOW_MEMORY -> "Android low-memory kill";
            case ApplicationExitInfo.REASON_CRASH -> "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "Native crash";
            case ApplicationExitInfo.REASON_ANR -> "App not responding";
            case ApplicationExitInfo.REASON_USER_REQUESTED -> "User requested exit";
            default -> "Android exit reason " + code;
        };
    }

    static void share(Activity activity) {
        new Thread(() -> {
            try {
                var dir = new File(activity.getCacheDir(), "reports");
                // The result of mkdirs is ignored. If the folder is missing, FileOutputStream
                // throws and the error toast below shows the message.
                dir.mkdirs();
                var file = new File(dir, "fh4droid-report.zip");
                // Each report overwrites the previous one at the same path, which is the only path
                // the provider serves.
                try (OutputStream out = new FileOutputStream(file)) { write(activity, out); }
                activity.runOnUiThread(() -> {
                    var uri = Uri.parse("content://" + activity.getPackageName() + ".reports/fh4droid-report.zip");
                    // The read grant applies to the stream extra and to the clip data set below,
                    // so the chosen app can open the URI.
                    var intent = new Intent(Intent.ACTION_SEND).setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("FH4Droid report", uri));
                    try { activity.startActivity(Intent.createChooser(intent, "Share problem report")); }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "No app available for sharing.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                // Only IOException is caught here. Its message is shown on the UI thread because
                // toasts must be posted there.
                activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "ReportExport").start();
    }

    private ProblemReports() {}
}
