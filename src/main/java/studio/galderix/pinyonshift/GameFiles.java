/*
 * Checks that the game data matches its expected content before launch, reading either extracted
 * files or a disc image the user chose. Expected hashes come from the fixed EXECUTABLES map and
 * from a catalog parsed from the bundled "supported-game.json" asset. The "iso_uri" value in the
 * "mobile" preferences picks the source: if empty, files under game/base in MobileConfig.base are
 * read; otherwise that content URI is opened and read through DiscImage. verify is the lighter
 * check, and verifyComplete hashes every catalog entry; both report problems as IOException with a
 * message for the user.
 */
package studio.galderix.pinyonshift;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameFiles {
    /**
     * One catalog entry: the path as the catalog spells it, its size in bytes and its lowercase
     * SHA-256 hex.
     */
    static final class Expected {
        final String path;
        final long size;
        final String hash;

        Expected(String path, long size, String hash) {
            this.path = path;
            this.size = size;
            this.hash = hash;
        }
    }

    /**
     * Insertion order is kept, so checks walk the executables in this order and the first failing
     * one is the one reported.
     */
    static final Map<String, String> EXECUTABLES = new LinkedHashMap<>();
    static {
        EXECUTABLES.put(
                "default.xex",
                "db40df605ade49a612b35a7a24c38f6004bcb17a88ed6b48288de16df9e3987c");
        EXECUTABLES.put(
                "SpeechFacade_default.xex",
                "d54f6aae6ae2fd6da9b8c37d48f0a6bb295caa18ad82d0d9df66026141a41594");
        EXECUTABLES.put(
                "XMediaFacade_default.xex",
                "ed285beefeafcdc90cf64d6085d19c874e3f1e15072c12cdf9ba2237c88e2ce5");
    }

    /**
     * True only if a process named after the package plus ":game" is listed; a missing service or
     * null list gives false.
     */
    static boolean running(Context context) {
        final ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName() + ":game")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only checks that default.xex exists and that no incomplete-copy marker is present; nothing
     * is hashed, so damaged content still counts as ready.
     */
    static boolean ready(Context context) {
        final File base = MobileConfig.base(context);
        return new File(base, "game/base/default.xex").isFile()
                && !new File(base, "game/.copy-incomplete").exists();
    }

    /**
     * Keys are lowercased paths so lookups ignore case, while each value keeps the original
     * spelling for opening files. If two paths differ only in case, the later one wins. Malformed
     * JSON or a missing field becomes an IOException that keeps the cause.
     */
    static Map<String, Expected> catalog(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("supported-game.json")) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[65_536];
            // The whole asset is read into memory in 64 KiB chunks before parsing.
            for (int count; (count = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            final JSONArray files =
                    new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                            .getJSONArray("files");
            final Map<String, Expected> result = new LinkedHashMap<>();
            for (int index = 0; index < files.length(); index++) {
                final JSONObject item = files.getJSONObject(index);
                final String path = item.getString("guest_path");
                result.put(
                        path.toLowerCase(Locale.ROOT),
                        new Expected(
                                path,
                                item.getLong("size_bytes"),
                                item.getString("sha256").toLowerCase(Locale.ROOT)));
            }
            return result;
        } catch (JSONException error) {
            throw new IOException("The game catalog is unavailable.", error);
        }
    }

    /**
     * Feeds the stream through SHA-256 in 64 KiB chunks and returns DiscImage.hex of the digest;
     * the caller keeps ownership of the stream. Java platforms must provide SHA-256, hence
     * AssertionError.
     */
    static String hash(InputStream input) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[65_536];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
            return DiscImage.hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    static void verifyComplete(Context context) throws IOException {
        final String uri =
                context.getSharedPreferences("mobile", Context.MODE_PRIVATE)
                        .getString("iso_uri", "");
        if (!uri.isEmpty()) {
            // A null descriptor yields a null input; try-with-resources skips null resources on
            // close, so the null is handled inside the block.
            try (ParcelFileDescriptor descriptor =
                            context.getContentResolver()
                                    .openFileDescriptor(Uri.parse(uri), "r");
                    FileInputStream input =
                            descriptor == null
                                    ? null
                                    : new FileInputStream(descriptor.getFileDescriptor())) {
                if (input == null) {
                    throw new IOException("The ISO is unavailable.");
                }
                final DiscImage image = new DiscImage(input.getChannel());
                for (Expected item : catalog(context).values()) {
                    if (!image.hash(item.path).equalsIgnoreCase(item.hash)) {
                        throw new IOException("Missing or damaged " +
                                item.path);
                    }
                }
            }
            // In disc-image mode the extracted folder is never examined.
            return;
        }
        final File base = new File(MobileConfig.base(context), "game/base");
        for (Expected item : catalog(context).values()) {
            final File file = new File(base, item.path);
            // The short-circuit order rejects a missing or wrong-sized file before reading it
            // fully for the hash.
            if (!file.isFile() ||
                    file.length() != item.size ||
                    !DiscImage.hash(file).equals(item.hash)) {
                throw new IOException("Missing or damaged " + item.path +
                        ". Import the folder again to repair it.");
            }
        }
    }

    static void verify(Context context) throws IOException {
        final File base = new File(MobileConfig.base(context), "game/base");
        // The incomplete marker is checked first, so a partial import gets the resume message
        // instead of a missing-file error.
        if (new File(MobileConfig.base(context), "game/.copy-incomplete").exists()) {
            throw new IOException("Game import is incomplete. Resume it in Game files.");
        }
        // The executables are always hashed from the extracted folder, in both modes; in
        // disc-image mode they are checked again against the disc below.
        for (Map.Entry<String, String> executable : EXECUTABLES.entrySet()) {
            final File file = new File(base, executable.getKey());
            if (!file.isFile()) {
                throw new IOException(
                        "Missing " + executable.getKey() + ". Import your complete game."
                );
            }
            if (!DiscImage.hash(file).equals(executable.getValue())) {
                throw new IOException(
                        "Unsupported or damaged " + executable.getKey() +
                                ". This build uses the supported base-game disc."
                );
            }
        }
        final String uri =
                context.getSharedPreferences("mobile", Context.MODE_PRIVATE)
                        .getString("iso_uri", "");
        if (uri.isEmpty()) {
            // In folder mode these three files are only size-checked against the catalog, with no
            // hashing; the lookup lowercases the path to match the catalog keys.
            final String[] required = {"media/db/gamedb.slt", "media/gamemodes.zip", "media/ui/Fonts.zip"};
            for (String path : required) {
                final Expected item =
                        catalog(context).get(path.toLowerCase(Locale.ROOT));
                final File file = new File(base, path);
                if (!file.isFile() || file.length() != item.size) {
                    throw new IOException(
                            "Missing or incomplete " + path +
                                    ". Import the complete game folder."
                    );
                }
            }
            return;
        }
        try (ParcelFileDescriptor descriptor =
                        context.getContentResolver()
                                .openFileDescriptor(Uri.parse(uri), "r");
                FileInputStream input =
                        descriptor == null
                                ? null
                                : new FileInputStream(descriptor.getFileDescriptor())) {
            if (input == null) {
                throw new IOException("The selected ISO is unavailable.");
            }
            final DiscImage image = new DiscImage(input.getChannel());
            // The disc's executables must still match, so if different content now sits behind the
            // saved URI, the check fails.
            for (Map.Entry<String, String> executable : EXECUTABLES.entrySet()) {
                if (!image.hash(executable.getKey()).equals(executable.getValue())) {
                    throw new IOException(
                            "The selected ISO has changed. Choose the supported disc image again."
                    );
                }
            }
        }
    }

    private GameFiles() {}
}
