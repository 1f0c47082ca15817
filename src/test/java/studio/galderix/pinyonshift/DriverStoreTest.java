package studio.galderix.pinyonshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) { zip.putNextEntry(new ZipEntry(entries[i])); zip.write(entries[i + 1].getBytes("ISO-8859-1")); }
        }
        return bytes.toByteArray();
    }

    private String refusal(byte[] zip) {
        return assertThrows(IOException.class, () -> DriverStore.importZip(context, new ByteArrayInputStream(zip))).getMessage();
    }

    @Test
    public void importRefusesEscapesForeignLibrariesAndUnclearPackagesLeavingNoChoice() throws Exception {
        String arm = "\u007fELF\u0002\u0001" + "\0".repeat(12) + "\u00b7\0", x86 = arm.replace('\u00b7', '>');
        assertEquals("Invalid driver package path.", refusal(zip("../libescape.so", arm)));
        assertEquals("Invalid driver package path.", refusal(zip("a\\libvulkan.so", arm)));
        assertEquals("This driver is not an ARM64 library.", refusal(zip("libvulkan.so", x86)));
        assertEquals("The driver package must identify one Vulkan library.", refusal(zip("liba.so", arm, "libb.so", arm)));
        assertEquals("Invalid driver library name.", refusal(zip("meta.json", "{\"libraryName\":\"../libvulkan.so\"}", "x.so", arm)));
        assertEquals("Invalid driver metadata.", refusal(zip("meta.json", "{", "x.so", arm)));
        assertArrayEquals(new String[]{"", "auto"}, DriverStore.choices(context));
        assertEquals(0, new File(DriverStore.root(context), "").list().length);
        String id = DriverStore.importZip(context, new ByteArrayInputStream(zip("meta.json", "{\"libraryName\":\"b.so\"}", "a.so", x86, "b.so", arm)));
        assertArrayEquals(new String[]{"", "auto", id}, DriverStore.choices(context));
    }
}
