/*
 * Finds a game partition in a disc image by probing a fixed list of offsets for the volume
 * signature. It then walks the directory tables from the volume's root into a flat map from
 * lowercase path to byte offset and size. Construction fails unless default.xex is among the
 * files. Afterwards, copy and the instance hash stream a listed file through read in 64 KiB chunks
 * into SHA-256; copy also writes the bytes out and deletes the output when the digest differs from
 * the expected one. The static hex and hash(File) produce the same lowercase hex form for
 * comparison.
 */
package studio.galderix.pinyonshift;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DiscImage {
    /**
     * Offset is absolute within the image file, with the partition start already added; size is
     * the file's length in bytes.
     */
    static final class Entry {
        final long offset;
        final long size;
        Entry(long offset, long size) { this.offset = offset; this.size = size; }
    }

    /**
     * Directory and file start positions are stored as sector numbers and multiplied by this.
     */
    private static final long SECTOR = 2048L;

    private final FileChannel channel;
    private final long partition;
    private final long size;
    /**
     * Keys are slash-separated lowercase paths, kept in discovery order, and are filled only by
     * directory during construction.
     */
    final Map<String, Entry> files = new LinkedHashMap<>();

    DiscImage(FileChannel channel) throws IOException {
        this.channel = channel;
        size = channel.size();
        // Candidates are tried in order, and the first one carrying the signature wins.
        long[] candidates = {0L, 64288L, 132608L, 34078720L, 265879552L};
        long found = -1;
        for (long candidate : candidates) {
            // The bound check skips candidates too close to the end of the image, so read does not
            // throw for them; a mismatch just moves on to the next candidate.
            if (candidate + 0x10800 <= size && "MICROSOFT*XBOX*MEDIA".equals(new String(read(candidate + 0x10000, 20), StandardCharsets.US_ASCII))) {
                found = candidate;
                break;
            }
        }
        if (found < 0) {
            throw new IOException("Not a supported Xbox 360 disc image.");
        }
        partition = found;
        // The volume descriptor holds the root directory's sector at byte 20 and its table length
        // at byte 24, both little-endian and read as unsigned.
        ByteBuffer volume = ByteBuffer.wrap(read(partition + 0x10000, 32)).order(ByteOrder.LITTLE_ENDIAN);
        long root = Integer.toUnsignedLong(volume.getInt(20));
        // An empty prefix makes top-level files map to bare names such as default.xex.
        directory(root, Integer.toUnsignedLong(volume.getInt(24)), "", 0, new HashSet<>());
        if (!files.containsKey("default.xex")) {
            throw new IOException("The disc contains no default.xex.");
        }
    }

    private byte[] read(long offset, int bytes) throws IOException {
        // The bound is written as offset > size - bytes rather than offset + bytes > size, so a
        // huge offset cannot overflow; with size 1000 and bytes 20, offset 980 passes and 981
        // throws.
        if (offset < 0 || bytes < 0 || offset > size - bytes) {
            throw new IOException("Disc image is truncated.");
        }
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        // Positional reads do not move the channel's position, and a read may return fewer bytes,
        // so the loop continues from buffer.position(); a return of -1 or 0 is treated as failure
        // so the loop cannot spin.
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, offset + buffer.position());
            if (read <= 0) {
                throw new IOException("Cannot read this disc image.");
            }
        }
        return buffer.array();
    }

    /**
     * Each directory table is a binary tree of entries whose left and right child links are stored
     * in 4-byte units, walked breadth-first from offset 0.
     */
    private void directory(long root, long length, String prefix, int depth, Set<Long> seenRoots) throws IOException {
        // Rejects nesting deeper than 32, tables shorter than one 14-byte entry header or larger
        // than 32 MiB, and a root sector already on the current ancestor chain, which would be a
        // cycle.
        if (depth > 32 || length < 14 || length > 32 * 1024 * 1024 || !seenRoots.add(root)) {
            throw new IOException("Invalid disc directory.");
        }
        // The cast to int is in range because length was capped at 32 MiB above.
        byte[] bytes = read(partition + root * SECTOR, (int) length);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Deque<Integer> pending = new ArrayDeque<>();
        // The visited set rejects any entry that the links reach twice, so a looping tree fails
        // instead of running forever.
        Set<Integer> visited = new HashSet<>();
        pending.add(0);
        while (!pending.isEmpty()) {
            int offset = pending.removeFirst();
            // bytes.length - 14 ensures that the whole fixed header fits before it is read.
            if (!visited.add(offset) || offset < 0 || offset > bytes.length - 14) {
                throw new IOException("Invalid disc directory entry.");
            }
            // For example, a stored link of 3 points to byte 12; zero means no child.
            int left = Short.toUnsignedInt(buffer.getShort(offset)) * 4;
            int right = Short.toUnsignedInt(buffer.getShort(offset + 2)) * 4;
            if (left != 0) pending.add(left);
            if (right != 0) pending.add(right);
            // Entry layout: start sector at 4, size at 8, attribute byte at 12, name length at 13,
            // and the name from 14.
            long fileRoot = Integer.toUnsignedLong(buffer.getInt(offset + 4));
            long fileSize = Integer.toUnsignedLong(buffer.getInt(offset + 8));
            int attributes = bytes[offset + 12] & 0xff;
            int nameBytes = bytes[offset + 13] & 0xff;
            if (nameBytes == 0 || offset + 14 + nameBytes > bytes.length) {
                throw new IOException("Invalid disc filename.");
            }
            String name = new String(bytes, offset + 14, nameBytes, StandardCharsets.US_ASCII);
            // Names that could create empty, relative or separator-containing path parts are
            // rejected, because the path is built by plain concatenation.
            if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 ||
                    name.indexOf('\0') >= 0) {
                throw new IOException("Invalid disc filename.");
            }
            String path = prefix + name.toLowerCase(Locale.ROOT);
            long absolute = partition + fileRoot * SECTOR;
            // Written as absolute > size - fileSize, so the file's whole extent must lie inside
            // the image before it is recorded.
            if (absolute < 0 || absolute > size - fileSize) {
                throw new IOException("Disc image has missing data.");
            }
            // Attribute bit 0x10 marks a subdirectory whose size is its table length; empty ones
            // are skipped. Each child gets its own copy of seenRoots, so only its ancestors count
            // toward the cycle check.
            if ((attributes & 0x10) != 0) {
                if (fileSize > 0) directory(fileRoot, fileSize, path + '/', depth + 1, new HashSet<>(seenRoots));
            } else if (files.size() >= 100000 || files.put(path, new Entry(absolute, fileSize)) != null) {
                throw new IOException("Duplicate or excessive disc files.");
            }
        }
    }

    void copy(String path, File output, String expectedHash) throws IOException {
        // The lookup is lowercased the same way the keys were, so callers may pass any case.
        Entry entry = files.get(path.toLowerCase(Locale.ROOT));
        if (entry == null) {
            throw new IOException("Missing " + path + " on this disc.");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            output.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(output)) {
                // Chunks are at most 65536 bytes; a 150000-byte file is read as 65536, 65536 and
                // then 18928.
                for (long copied = 0; copied < entry.size; ) {
                    byte[] chunk = read(entry.offset + copied, (int) Math.min(1 << 16, entry.size - copied));
                    digest.update(chunk);
                    out.write(chunk);
                    copied += chunk.length;
                }
            }
            // hex yields lowercase, so the comparison ignores case to accept an uppercase expected
            // hash.
            if (!hex(digest.digest()).equalsIgnoreCase(expectedHash)) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
                throw new IOException("Unsupported " + path + ". Use the supported base-game disc.");
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this case is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Uses the same chunked walk as copy, but only digests the bytes.
     */
    String hash(String path) throws IOException {
        Entry entry = files.get(path.toLowerCase(Locale.ROOT));
        if (entry == null) {
            throw new IOException("Missing " + path + " on this disc.");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (long copied = 0; copied < entry.size; ) {
                byte[] chunk = read(entry.offset + copied, (int) Math.min(1 << 16, entry.size - copied));
                digest.update(chunk);
                copied += chunk.length;
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Produces two lowercase hex digits per byte; byte -1 becomes "ff", and a 32-byte digest
     * becomes 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Digests an existing file in 64 KiB reads, so it can be compared with hash(String) results.
     */
    static String hash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] chunk = new byte[1 << 16];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    digest.update(chunk, 0, read);
                }
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
