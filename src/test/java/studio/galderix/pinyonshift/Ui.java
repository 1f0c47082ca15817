/*
 * Drives Robolectric tests by running the main looper, searching dialogs and the activity for
 * views by their text, writing made-up game files and packing them into a disc image. The disc
 * builder turns slash-separated paths into a folder tree, then writes it depth-first, with one
 * sector counter shared across the recursion. The volume descriptor is written last, because it
 * needs the root listing's sector and size.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the main looper, views found by their text, made-up game files and disc images. */
final class Ui {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until work on another thread has made the condition true. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) { idle(); Thread.sleep(10); }
        // One more idle runs whatever the other thread posted just before the condition turned
        // true.
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Depth-first search that returns the first shown TextView whose text matches; views under a
     * hidden parent are not shown, so they are skipped too.
     */
    static View find(View view, String text, boolean exact) {
        if (view instanceof TextView && view.isShown()) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    /** The view showing this text, or else starting with it, in the newest open dialog that has one. */
    static View shown(Activity activity, String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Exact matches are tried everywhere before prefix matches, so an exact label in an older
        // dialog wins over a prefix match in a newer one.
        for (boolean exact : new boolean[]{true, false}) {
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                View view = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text, exact) : null;
                if (view != null) return view;
            }
            View view = find(activity.getWindow().getDecorView(), text, exact);
            if (view != null) return view;
        }
        return null;
    }

    static void tap(Activity activity, String text) {
        View view = shown(activity, text);
        assertNotNull("no view " + text, view);
        view.performClick();
        idle();
    }

    static AlertDialog alert() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String message() { return String.valueOf(shadowOf(alert()).getMessage()); }

    static File base(Context context) { return MobileConfig.base(context); }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A made-up game: every catalog file with its catalog size, none with its catalog hash. */
    static Map<String, byte[]> game(Context context) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        // Contents are zero-filled; the size is cast to int, so it must fit in an int.
        for (GameFiles.Expected item : GameFiles.catalog(context).values()) files.put(item.path, new byte[(int) item.size]);
        return files;
    }

    static void install(File folder, Map<String, byte[]> files) throws IOException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) write(new File(folder, file.getKey()), file.getValue());
    }

    /**
     * A disc image as DiscImage reads one: the volume descriptor 0x10000 bytes into the partition,
     * then directories whose entries are chained through their right links.
     */
    static byte[] disc(int partition, Map<String, byte[]> files) {
        Map<String, Object> root = new TreeMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String[] parts = file.getKey().split("/");
            Map<String, Object> node = root;
            for (int i = 0; i < parts.length - 1; i++) //noinspection unchecked
                node = (Map<String, Object>) node.computeIfAbsent(parts[i], name -> new TreeMap<String, Object>());
            node.put(parts[parts.length - 1], file.getValue());
        }
        // Room for 4 MiB after the partition; more data makes a put overflow the buffer.
        ByteBuffer image = ByteBuffer.allocate(partition + (4 << 20)).order(ByteOrder.LITTLE_ENDIAN);
        // Held in an array so the recursive calls advance the same counter; data starts at sector
        // 34, past the descriptor at sector 32 (0x10000 / 2048).
        int[] next = {34};
        int[] listing = directory(image, partition, next, root);
        image.position(partition + 0x10000);
        image.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
        // The root listing's sector and byte size go at offsets 20 and 24 of the descriptor.
        image.putInt(partition + 0x10000 + 20, listing[0]).putInt(partition + 0x10000 + 24, listing[1]);
        // The image ends after the last sector that was used.
        return Arrays.copyOf(image.array(), partition + next[0] * 2048);
    }

    private static int[] place(ByteBuffer image, int partition, int[] next, byte[] data) {
        int sector = next[0];
        // Rounds up to whole 2048-byte sectors and takes at least one, even for empty data; 2049
        // bytes take 2 sectors.
        next[0] += Math.max(1, (data.length + 2047) / 2048);
        image.position(partition + sector * 2048);
        image.put(data);
        return new int[]{sector, data.length};
    }

    private static int[] directory(ByteBuffer image, int partition, int[] next, Map<String, Object> node) {
        // A single directory's listing must fit in 8192 bytes.
        ByteBuffer listing = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        // Counts down so that the last entry gets a right link of 0, ending the chain.
        int left = node.size();
        for (Map.Entry<String, Object> child : node.entrySet()) {
            boolean folder = child.getValue() instanceof Map;
            //noinspection unchecked
            int[] at = folder ? directory(image, partition, next, (Map<String, Object>) child.getValue())
                    : place(image, partition, next, (byte[]) child.getValue());
            byte[] name = child.getKey().getBytes(StandardCharsets.US_ASCII);
            // Each entry is a 14-byte header plus the name, padded to 4 bytes; a 5-byte name at 0
            // ends at 20, and the right link stores 20 / 4 = 5.
            int start = listing.position(), end = (start + 14 + name.length + 3) & ~3;
            // Left link 0, right link, sector, size, attribute 0x10 for a folder, name length,
            // then the name.
            listing.putShort((short) 0).putShort((short) (--left == 0 ? 0 : end / 4)).putInt(at[0]).putInt(at[1])
                    .put((byte) (folder ? 0x10 : 0)).put((byte) name.length).put(name).position(end);
        }
        // Children are placed before their parent's listing, so a listing always sits at a higher
        // sector than its contents.
        return place(image, partition, next, Arrays.copyOf(listing.array(), listing.position()));
    }

    private Ui() {}
}
