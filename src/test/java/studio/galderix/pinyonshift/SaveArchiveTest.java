package studio.galderix.pinyonshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SaveArchiveTest {
    /**
     * Archives built by LauncherActivityTest.saves carry this text, and import accepts only
     * archives that match it.
     */
    private static final String MARKER = "FH4Droid base-game saves v1\n";

    private static String refusal(File root, byte[] zip) {
        return assertThrows(IOException.class, () -> SaveArchive.importInto(root, new ByteArrayInputStream(zip))).getMessage();
    }

    @Test
    public void importRefusesForeignEscapingOrDuplicateEntriesAndKeepsTheSavesWithoutABackup() throws Exception {
        File root = Files.createTempDirectory("state").toFile();
        Ui.write(new File(root, "user/save.dat"), new byte[]{9});
        assertEquals("This backup is not for the base-game build.", refusal(root, LauncherActivityTest.saves("other\n", "user/a")));
        assertEquals("Invalid save path or too many files.", refusal(root, LauncherActivityTest.saves(MARKER, "user/../escape")));
        assertEquals("Choose an FH4Droid save export.", refusal(root, LauncherActivityTest.saves(MARKER, "other/a")));
        // ISO-8859-1 maps each byte to one char and back, so the zip bytes survive the replace.
        // Both names have the same length, so the zip offsets stay valid.
        byte[] twice = new String(LauncherActivityTest.saves(MARKER, "user/a", "user/b"), StandardCharsets.ISO_8859_1)
                .replace("user/b", "user/a").getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("Duplicate save entry.", refusal(root, twice));
        assertEquals("The archive contains no compatible saves.", refusal(root, LauncherActivityTest.saves(MARKER)));
        // After every refused import the existing save is untouched and no backup directory was
        // made.
        assertArrayEquals(new String[]{"save.dat"}, new File(root, "user").list());
        assertArrayEquals(new String[]{"user"}, root.list());
        assertEquals("No previous imported-save backup found.", assertThrows(IOException.class, () -> SaveArchive.restore(root)).getMessage());
        assertEquals("No saves found yet.", assertThrows(IOException.class,
                () -> SaveArchive.export(new File(root, "backups"), new ByteArrayOutputStream())).getMessage());
    }
}
