/*
 * Exports and imports the game's user save folder as a zip and keeps timestamped backups of the
 * saves it replaces. export writes a marker entry and then every regular file under user/ in name
 * order, within file-count and byte limits. importInto unpacks into a new temp folder and checks
 * the marker, entry names and limits. Only then does it swap the temp folder in for root/user,
 * moving the old folder into backups. restore swaps the newest backup back in.
 */
package studio.galderix.pinyonshift;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class SaveArchive {
    /**
     * The trailing newline is part of the marker. importInto compares the whole decoded entry
     * against it exactly.
     */
    private static final String MARKER = "FH4Droid base-game saves v1\n";
    /**
     * A cap of 512 MiB on total file bytes, applied on export and on import.
     */
    private static final long LIMIT = 512L << 20;
    private static final int FILES = 8192;

    static void export(File user, OutputStream out) throws IOException {
        if (!user.isDirectory()) throw new IOException("No saves found yet.");
        try (var z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("fh4droid-save.txt"));
            z.write(MARKER.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            // count[0] holds files and count[1] holds bytes. An array is used so that every
            // recursive call adds to the same totals.
            var count = new long[]{0, 0};
            write(user, user, z, count);
            // A user folder that holds only empty subfolders also counts as having no saves.
            if (count[0] == 0) throw new IOException("No saves found yet.");
        }
    }

    private static void write(File root, File directory, ZipOutputStream z, long[] count) throws IOException {
        var entries = directory.listFiles();
        if (entries == null) throw new IOException("Cannot read save folder.");
        // Sorting by name gives the same entry order on every export.
        Arrays.sort(entries, Comparator.comparing(File::getName));
        for (var entry : entries) {
            // One symbolic link anywhere aborts the whole export rather than being skipped.
            if (Files.isSymbolicLink(entry.toPath())) throw new IOException("Save links are not supported.");
            if (entry.isDirectory()) write(root, entry, z, count);
            else if (entry.isFile()) {
                count[0]++; count[1] += entry.length();
                // The limits are checked before the entry is added, so the 8193rd file, or the
                // file that crosses 512 MiB, is never written.
                if (count[0] > FILES || count[1] > LIMIT)
                    throw new IOException("Save data exceeds the export limit.");
                // Paths are made relative to the user root and use forward slashes. For example,
                // slot1/data under user becomes "user/slot1/data".
                z.putNextEntry(new ZipEntry("user/" + root.toPath().relativize(entry.toPath())
                        .toString().replace(File.separatorChar, '/')));
                Files.copy(entry.toPath(), z);
                z.closeEntry();
            }
        }
    }

    static void importInto(File root, InputStream input) throws IOException {
        var target = new File(root, "user");
        root.mkdirs();
        // The temp folder sits inside root, so the final atomic move stays on one file system.
        var temp = Files.createTempDirectory(root.toPath(), "save-import-").toFile();
        var validMarker = false;
        var files = 0;
        long bytes = 0;
        var names = new HashSet<String>();
        var buffer = new byte[65536];
        // The finally block removes the temp folder in every outcome. After a successful swap the
        // temp path no longer exists, and delete returns at once.
        try {
            try (var z = new ZipInputStream(input)) {
                ZipEntry entry;
                while ((entry = z.getNextEntry()) != null) {
                    var name = entry.getName();
                    // Repeated names are rejected, including a second marker entry.
                    if (!names.add(name)) throw new IOException("Duplicate save entry.");
                    if (name.equals("fh4droid-save.txt")) {
                        var marker = new ByteArrayOutputStream();
                        for (int read; (read = z.read(buffer)) != -1;) {
                            // A marker longer than 1024 bytes is rejected while it is being read,
                            // before all of it is buffered.
                            if (marker.size() + read > 1024) throw new IOException("Invalid save information.");
                            marker.write(buffer, 0, read);
                        }
                        if (!MARKER.equals(new String(marker.toByteArray(), StandardCharsets.UTF_8)))
                            throw new IOException("This backup is not for the base-game build.");
                        validMarker = true;
                        // The marker may appear anywhere in the archive. Whether one was seen is
                        // checked only after the loop.
                        continue;
                    }
                    // Every other entry must sit under "user/" and contain no backslash or NUL
                    // character.
                    if (!name.startsWith("user/") || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)
                        throw new IOException("Choose an FH4Droid save export.");
                    var relative = name.substring(5);
                    // The path is normalized before the containment check. For example,
                    // "user/../x" resolves outside temp, fails startsWith and is rejected.
                    // Directory entries also count toward the file limit.
                    var destination = temp.toPath().resolve(relative).normalize();
                    if (relative.isEmpty() || destination.equals(temp.toPath()) ||
                            !destination.startsWith(temp.toPath()) || ++files > FILES)
                        throw new IOException("Invalid save path or too many files.");
                    if (entry.isDirectory()) { Files.createDirectories(destination); continue; }
                    Files.createDirectories(destination.getParent());
                    // CREATE_NEW makes two names that normalize to the same path, such as
                    // "user/a/b" and "user/a/./b", fail instead of overwriting each other.
                    try (var out = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                        for (int read; (read = z.read(buffer)) != -1;) {
                            bytes += read;
                            // The count uses bytes actually decompressed, not the sizes declared
                            // in entry headers.
                            if (bytes > LIMIT) throw new IOException("Save archive is too large.");
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            // An import needs the marker and at least one byte of file content.
            if (!validMarker || bytes == 0) throw new IOException("The archive contains no compatible saves.");
            var old = new File(root, "backups/android-import-" + System.currentTimeMillis());
            old.getParentFile().mkdirs();
            // The current saves are moved into a timestamped backup before the new folder takes
            // their place.
            if (target.exists()) Files.move(target.toPath(), old.toPath(), StandardCopyOption.ATOMIC_MOVE);
            try { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE); }
            catch (IOException e) {
                // If the swap fails, the old saves are moved back, but only when nothing has taken
                // the user folder's place.
                if (old.exists() && !target.exists())
                    Files.move(old.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                throw e;
            }
        } finally { delete(temp); }
    }

    /**
     * Returns the backup folder whose name sorts last, or null when there is no backups folder or
     * no matching entry.
     */
    static File latest(File root) {
        var backups = new File(root, "backups").listFiles(file -> file.isDirectory()
                && file.getName().startsWith("android-import-"));
        if (backups == null || backups.length == 0) return null;
        // Names are compared as strings. Suffixes in milliseconds that have the same number of
        // digits therefore sort from oldest to newest.
        Arrays.sort(backups, Comparator.comparing(File::getName));
        return backups[backups.length - 1];
    }

    static void restore(File root) throws IOException {
        var backup = latest(root);
        if (backup == null) throw new IOException("No previous imported-save backup found.");
        var target = new File(root, "user");
        // The current saves become the newest backup. Calling restore again therefore swaps them
        // back.
        var currentBackup = new File(root, "backups/android-import-" + System.currentTimeMillis());
        if (target.exists()) Files.move(target.toPath(), currentBackup.toPath(),
                StandardCopyOption.ATOMIC_MOVE);
        try { Files.move(backup.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException e) {
            // This rolls back in the same way as importInto. The displaced saves return only if
            // the user folder is still empty.
            if (currentBackup.exists() && !target.exists())
                Files.move(currentBackup.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            throw e;
        }
    }

    /**
     * Deletes recursively without following links. A symbolic link is removed itself, and its
     * target is left alone.
     */
    static void delete(File file) throws IOException {
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            var children = file.listFiles();
            // An unreadable folder throws instead of leaving a partial delete unreported.
            if (children == null) throw new IOException("Cannot read temporary folder.");
            for (var child : children) delete(child);
        }
        Files.delete(file.toPath());
    }

    private SaveArchive() {}
}
