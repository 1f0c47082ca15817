/*
 * Builds a problem-report zip from a state folder of logs and crash files and checks its entries.
 * The device-and-settings text comes first, then the log files newest first, under numbered and
 * sanitised names, each cut to its last 2 MiB. The empty log and the .png file are left out.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProblemReportsTest {
    @Test
    public void reportKeepsTheTailsOfTheNewestLogsUnderSafeNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File state = new File(Ui.base(context), "state");
        // Five bytes over 2 MiB, with z as the last byte, so a kept tail must end in z where a
        // kept head would not.
        byte[] big = new byte[(2 << 20) + 5];
        big[big.length - 1] = 'z';
        Ui.write(new File(state, "logs/big.log"), big);
        Ui.write(new File(state, "crashes/deep/odd name!.txt"), "crash".getBytes(StandardCharsets.UTF_8));
        Ui.write(new File(state, "logs/empty.log"), new byte[0]);
        Ui.write(new File(state, "logs/picture.png"), new byte[3]);
        // Modification times set the order: the crash file, modified later, becomes entry 1.
        new File(state, "logs/big.log").setLastModified(1000);
        new File(state, "crashes/deep/odd name!.txt").setLastModified(2000);
        MobileConfig.put(context, "vsync", "false");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProblemReports.write(context, out);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        // The nested crashes/deep path is flattened, and "odd name!" becomes odd_name_.
        assertEquals(java.util.List.of("device-and-settings.txt", "logs/1-odd_name_.txt", "logs/2-big.log"), new java.util.ArrayList<>(entries.keySet()));
        assertTrue(new String(entries.get("device-and-settings.txt"), StandardCharsets.UTF_8).contains("vsync=false"));
        assertEquals(2 << 20, entries.get("logs/2-big.log").length);
        assertEquals('z', entries.get("logs/2-big.log")[(2 << 20) - 1]);
    }
}
