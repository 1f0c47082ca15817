/*
 * Tests how MobileConfig reads and writes its settings file. read keeps key = value lines, drops
 * comments outside quotes and keeps the last value of a repeated key. put seeds a missing file
 * from the defaults, rewrites every line of a key and refuses values or keys that would break the
 * format.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readTakesSimplePairsAndTheLastOfARepeatedKey() throws Exception {
        // Before any file exists, read returns an empty map.
        assertTrue(MobileConfig.read(context).isEmpty());
        Ui.write(MobileConfig.file(context), ("[section]\nname = \"a # b\" # note\nscale = 75 # percent\nscale=50\nlist = [1, 2]\nbad line\n")
                .getBytes(StandardCharsets.UTF_8));
        Map<String, String> values = MobileConfig.read(context);
        assertEquals("a # b", values.get("name"));
        assertEquals("50", values.get("scale"));
        assertEquals("[1, 2]", values.get("list"));
        // Three keys in all: the section header and "bad line" give nothing, and scale counts once
        // with its later value 50.
        assertEquals(3, values.size());
    }

    @Test
    public void putSeedsTheDefaultsRewritesEveryCopyAndRefusesLineBreaks() throws Exception {
        MobileConfig.put(context, "vsync", "false");
        String text = new String(Files.readAllBytes(MobileConfig.file(context).toPath()), StandardCharsets.UTF_8);
        // put on a missing file first writes the defaults, then changes only the vsync line.
        assertEquals(MobileConfig.defaults().replace("vsync = true", "vsync = false"), text);
        Files.write(MobileConfig.file(context).toPath(), "a = 1\n  a=2\nb = 3\n".getBytes(StandardCharsets.UTF_8));
        MobileConfig.put(context, "a", "9");
        MobileConfig.put(context, "c", MobileConfig.quote("say \"hi\" \\o/"));
        // Both copies of a, the indented one included, become "a = 9"; the new key c is added
        // after a blank line, with its quotes and backslash escaped by quote.
        assertEquals("a = 9\na = 9\nb = 3\n\nc = \"say \\\"hi\\\" \\\\o/\"\n",
                new String(Files.readAllBytes(MobileConfig.file(context).toPath()), StandardCharsets.UTF_8));
        assertEquals("Invalid setting", assertThrows(IOException.class, () -> MobileConfig.put(context, "a", "1\nb = 2")).getMessage());
        // A dotted key is refused too.
        assertThrows(IOException.class, () -> MobileConfig.put(context, "a.b", "1"));
    }
}
