/*
 * Builds Xbox 360 disc images in memory with Ui.disc, writes them to temporary files and opens
 * them as DiscImage. The tests check file lookup, hashing, hash-checked copying and the message
 * for each kind of malformed image. The entry helper finds raw directory entries, so a test can
 * patch bytes of a built image and expect the open to be refused.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class DiscImageTest {
    /**
     * Goes through a real temporary file because DiscImage reads from a FileChannel; deleteOnExit
     * removes the file when the JVM ends.
     */
    private static DiscImage open(byte[] image) throws IOException {
        File file = File.createTempFile("disc", ".iso");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        return new DiscImage(FileChannel.open(file.toPath()));
    }

    /**
     * Each file's content is its own name as bytes, so sizes and hashes are known in advance;
     * default.xex is 11 bytes. The TreeMap keeps the names sorted.
     */
    private static Map<String, byte[]> files(String... names) {
        Map<String, byte[]> files = new TreeMap<>();
        for (String name : names) files.put(name, name.getBytes());
        return files;
    }

    /** The offset of a root directory entry, walking the right links from the first. */
    private static int entry(ByteBuffer image, int partition, int index) {
        // Start of the root directory: a 32-bit value read 0x10000 + 20 bytes past the partition
        // start, multiplied by 2048, using the buffer's byte order.
        int at = partition + image.getInt(partition + 0x10000 + 20) * 2048;
        // Each step goes back to the directory start and adds the 16-bit link at offset 2 of the
        // current entry, counted in 4-byte units, so index 1 is the entry that the first entry
        // links to.
        for (int i = 0; i < index; i++) at = partition + image.getInt(partition + 0x10000 + 20) * 2048 + image.getShort(at + 2) * 4;
        return at;
    }

    @Test
    public void findsAPartitionAtALaterOffsetAndCopiesOnlyMatchingFiles() throws Exception {
        // An offset of 132608 puts the partition well past the start of the image, so opening must
        // find a partition that is not at offset 0.
        DiscImage image = open(Ui.disc(132608, files("default.xex", "Media/Sub/File.bin")));
        assertEquals(11, image.files.get("default.xex").size);
        // Names are keyed in lower case, so the mixed-case Media/Sub/File.bin is stored as
        // media/sub/file.bin, and hash accepts DEFAULT.XEX in upper case.
        assertTrue(image.files.containsKey("media/sub/file.bin"));
        assertEquals(GameFiles.hash(new java.io.ByteArrayInputStream("default.xex".getBytes())), image.hash("DEFAULT.XEX"));
        File output = File.createTempFile("copy", ".bin");
        // The expected value is the SHA-256 of the file's content, in the hex form that
        // DiscImage.hex gives.
        image.copy("media/sub/file.bin", output, DiscImage.hex(java.security.MessageDigest.getInstance("SHA-256").digest("Media/Sub/File.bin".getBytes())));
        assertEquals("Media/Sub/File.bin", new String(Files.readAllBytes(output.toPath())));
        // A wrong expected hash fails with the unsupported message and removes the output file,
        // although the copy just before had filled it.
        IOException wrong = assertThrows(IOException.class, () -> image.copy("default.xex", output, "00"));
        assertEquals("Unsupported default.xex. Use the supported base-game disc.", wrong.getMessage());
        assertFalse(output.exists());
        assertEquals("Missing nothing.bin on this disc.", assertThrows(IOException.class, () -> image.hash("nothing.bin")).getMessage());
    }

    private static String refusal(byte[] image) {
        return assertThrows(IOException.class, () -> open(image)).getMessage();
    }

    @Test
    public void refusesMalformedImages() {
        // An all-zero image of 0x10800 bytes carries no header that open accepts.
        assertEquals("Not a supported Xbox 360 disc image.", refusal(new byte[0x10800]));
        assertEquals("The disc contains no default.xex.", refusal(Ui.disc(0, files("other.xex"))));
        assertEquals("Invalid disc filename.", refusal(Ui.disc(0, files("..", "default.xex"))));
        // The two names differ only in case, so they collide after lower-casing and count as
        // duplicates.
        assertEquals("Duplicate or excessive disc files.", refusal(Ui.disc(0, files("DEFAULT.XEX", "default.xex"))));

        ByteBuffer looped = ByteBuffer.wrap(Ui.disc(0, files("a", "default.xex"))).order(ByteOrder.LITTLE_ENDIAN);
        // Writes 4 into entry 1's link, a link that open must refuse as an invalid entry.
        looped.putShort(entry(looped, 0, 1) + 2, (short) 4);
        assertEquals("Invalid disc directory entry.", refusal(looped.array()));

        ByteBuffer cycle = ByteBuffer.wrap(Ui.disc(0, files("default.xex", "sub/x"))).order(ByteOrder.LITTLE_ENDIAN);
        // Copies the root directory's own start value into offset 4 of entry 1, so the tree refers
        // back to the root, which open must refuse.
        cycle.putInt(entry(cycle, 0, 1) + 4, cycle.getInt(0x10000 + 20));
        assertEquals("Invalid disc directory.", refusal(cycle.array()));

        ByteBuffer outside = ByteBuffer.wrap(Ui.disc(0, files("default.xex"))).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 8 of the only entry gets 1 << 30, a value far past the image's length, so reading
        // the file would run off the end.
        outside.putInt(entry(outside, 0, 0) + 8, 1 << 30);
        assertEquals("Disc image has missing data.", refusal(outside.array()));
    }
}
