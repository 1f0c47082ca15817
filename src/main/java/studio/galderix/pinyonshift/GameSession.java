/*
 * Keeps a two-line marker, a status word and a time in milliseconds, recording whether the game
 * was last marked running or closed. A later check can then spot a session that never recorded
 * closing.
 */
package studio.galderix.pinyonshift;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class GameSession {
    private static File file(Context context) {
        return new File(MobileConfig.base(context), "state/logs/android-session.txt");
    }

    /**
     * The text is written to a .part file, synced to disk, then moved over the marker atomically,
     * so a reader sees the old or new marker whole, never half written.
     */
    static void record(Context context, boolean running) {
        final File marker = file(context);
        marker.getParentFile().mkdirs();
        final File writing = new File(marker.getPath() + ".part");
        try {
            try (FileOutputStream output = new FileOutputStream(writing)) {
                output.write(((running ? "running" : "closed") + '\n' +
                                System.currentTimeMillis() + '\n')
                        .getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(
                    writing.toPath(),
                    marker.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            // Failures are ignored.
        }
    }

    /**
     * Returns 0 while the game process is alive, or when the marker is missing, unreadable or says
     * closed; otherwise returns the marker's last-modified time in milliseconds.
     */
    static long interrupted(Context context) {
        if (GameFiles.running(context)) {
            return 0;
        }
        try {
            final File marker = file(context);
            final String status =
                    new String(
                            Files.readAllBytes(marker.toPath()),
                            StandardCharsets.UTF_8);
            return status.startsWith("running\n") ? marker.lastModified() : 0;
        } catch (IOException error) {
            return 0;
        }
    }

    private GameSession() {}
}
