/*
 * Manages graphics driver packages kept as subdirectories of state/drivers under the app's base
 * directory. installBundled copies asset folders there, and importZip unpacks a user ZIP into a
 * hidden temporary directory and renames it into place only after library validates it. choices
 * lists the selectable names. library picks the .so to load, from meta.json or the single .so
 * present, and checks its ELF header; DriverProbeActivity uses the same call to get the name
 * passed to the native probe.
 */
package studio.galderix.pinyonshift;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Package format: one arm64 Vulkan library plus optional meta.json. */
final class DriverStore {
    static File root(Context context) {
        return new File(MobileConfig.base(context), "state/drivers");
    }

    /**
     * Each asset is copied only when its destination file is absent, so files already installed
     * are never overwritten.
     */
    static void installBundled(Context context) throws IOException {
        String[] packages = context.getAssets().list("drivers");
        if (packages == null) return;
        for (String packageName : packages) {
            File directory = new File(root(context), packageName);
            directory.mkdirs();
            String[] assets = context.getAssets().list("drivers/" + packageName);
            if (assets == null) continue;
            for (String asset : assets) {
                File destination = new File(directory, asset);
                if (destination.isFile()) continue;
                // The temporary file lives in the destination directory, so the atomic move stays
                // on one filesystem and a partly written destination never appears.
                File temp = File.createTempFile("driver-", ".install-part", directory);
                try (InputStream input = context.getAssets().open("drivers/" + packageName + "/" + asset);
                     OutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[1 << 16];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, count);
                    }
                }
                Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }

    static String[] choices(Context context) {
        // Fixed "" and "auto" entries first, then installed driver directories sorted by name.
        File[] directories = root(context).listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        ArrayList<String> values = new ArrayList<>();
        values.add("");
        values.add("auto");
        if (directories != null) {
            Arrays.sort(directories, Comparator.comparing(File::getName));
            for (File directory : directories) values.add(directory.getName());
        }
        return values.toArray(new String[0]);
    }

    static String importZip(Context context, InputStream stream) throws IOException {
        root(context).mkdirs();
        Path temp = Files.createTempDirectory(root(context).toPath(), ".import-");
        File directory = temp.toFile();
        try {
            Set<String> names = new HashSet<>();
            byte[] buffer = new byte[1 << 16];
            int entries = 0;
            long unpacked = 0;
            try (ZipInputStream zip = new ZipInputStream(stream)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // The count includes directory entries, so a ZIP with more than 64 entries of
                    // any kind is refused.
                    if (++entries > 64) throw new IOException("Too many driver files.");
                    String relative = entry.getName();
                    // Resolving and then normalizing exposes "..": for example, "../x.so"
                    // normalizes outside temp and fails startsWith. An entry naming the root
                    // itself, or two entries mapping to one path, are refused too.
                    Path output = temp.resolve(relative).normalize();
                    if (relative.indexOf('\\') >= 0 || relative.indexOf('\0') >= 0 ||
                            output.equals(temp) || !output.startsWith(temp) ||
                            !names.add(output.toString())) {
                        throw new IOException("Invalid driver package path.");
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(output);
                        continue;
                    }
                    Files.createDirectories(output.getParent());
                    // CREATE_NEW fails if the path already exists, so no entry can overwrite
                    // another.
                    try (OutputStream out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                        for (int count; (count = zip.read(buffer)) != -1; ) {
                            unpacked += count;
                            // The 256 MiB cap counts uncompressed bytes across all entries
                            // combined, not per file.
                            if (unpacked > 256 * 1024 * 1024L) throw new IOException("Driver ZIP is too large.");
                            out.write(buffer, 0, count);
                        }
                    }
                }
            }
            // Called only to validate; an invalid package throws here, and the catch below removes
            // the unpacked files.
            library(directory);
            // The id is "imported-" followed by the first 8 characters of a random UUID.
            String id = "imported-" + UUID.randomUUID().toString().substring(0, 8);
            Files.move(temp, new File(root(context), id).toPath(), StandardCopyOption.ATOMIC_MOVE);
            return id;
        } catch (Throwable error) {
            SaveArchive.delete(directory);
            throw error;
        }
    }

    static String library(File directory) throws IOException {
        File metadata = new File(directory, "meta.json");
        String libraryName = null;
        if (metadata.isFile()) {
            // meta.json over 64 KiB is refused before it is read into memory.
            if (metadata.length() > 64 * 1024L) throw new IOException("Driver metadata is too large.");
            try {
                libraryName = new JSONObject(new String(Files.readAllBytes(metadata.toPath()),
                        StandardCharsets.UTF_8)).optString("libraryName", "");
            } catch (Exception ignored) {
                throw new IOException("Invalid driver metadata.");
            }
        }
        if (libraryName == null || libraryName.isEmpty()) {
            // Without a name from metadata, the top level must hold exactly one .so file; zero or
            // several is an error.
            File[] libraries = directory.listFiles(file -> file.isFile() && file.getName().endsWith(".so"));
            if (libraries == null || libraries.length != 1) {
                throw new IOException("The driver package must identify one Vulkan library.");
            }
            libraryName = libraries[0].getName();
        }
        // The name must be a single file name, so the library stays inside the package directory.
        if (libraryName.contains("/") || libraryName.contains("\\") || libraryName.equals(".") ||
                libraryName.equals("..")) {
            throw new IOException("Invalid driver library name.");
        }
        File library = new File(directory, libraryName);
        // readFully throws for files shorter than 20 bytes, and a missing file also throws, so
        // both end as IOException.
        try (DataInputStream input = new DataInputStream(new FileInputStream(library))) {
            byte[] header = new byte[20];
            input.readFully(header);
            // The ELF checks require the magic bytes, class 2 (64-bit), data 1 (little-endian),
            // and machine 183 (AArch64) in bytes 18–19.
            if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F' ||
                    header[4] != 2 || header[5] != 1 || (header[18] & 0xff) != 183 || header[19] != 0) {
                throw new IOException("This driver is not an ARM64 library.");
            }
        }
        return libraryName;
    }

    /**
     * Only static methods exist, so instances are prevented.
     */
    private DriverStore() {}
}
