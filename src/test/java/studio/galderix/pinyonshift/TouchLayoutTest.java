/*
 * Checks that TouchLayout.parse clamps numbers into range, skips lines it cannot read without
 * losing defaults, and that serialize then parse reproduces the same layout text.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchLayoutTest {
    @Test
    public void parseClampsValuesAndSkipsWhatItCannotRead() {
        TouchLayout layout = new TouchLayout();
        // One line per case: opacity below range, an out-of-range RT, a NaN in LT, a tiny A size,
        // an unreadable number in X, an unknown name ZZ, and B with too few fields.
        layout.parse("opacity 0.05\nauto_hide 0\nRT 1.5 -2 0.9 1\nLT NaN 0.5 0.1 1\nA 0.1 0.2 0.001 0\nX 0.3 zero 0.1 0\nZZ 0.5 0.5 0.1 1\nB 0.4 0.4\n");
        assertEquals(.2f, layout.opacity, 0f);
        assertFalse(layout.autoHide);
        // RT's 1.5 and -2 come back as 1 and 0, its 0.9 as .24, and its last field 1 sets hidden.
        assertArrayEquals(new float[]{1, 0, .24f}, layout.values[0], 0f);
        assertTrue(layout.hidden[0]);
        assertArrayEquals(TouchLayout.DEFAULTS[1], layout.values[1], 0f);
        // LT's line was rejected whole, so its hidden field 1 is not applied either.
        assertFalse(layout.hidden[1]);
        assertEquals(.035f, layout.values[2][2], 0f);
        assertArrayEquals(TouchLayout.DEFAULTS[4], layout.values[4], 0f);
        assertArrayEquals(TouchLayout.DEFAULTS[3], layout.values[3], 0f);
        layout.parse("opacity 7");
        assertEquals(1f, layout.opacity, 0f);

        // A fresh instance must rebuild the clamped layout exactly from its text.
        TouchLayout copy = new TouchLayout();
        copy.parse(layout.serialize());
        assertEquals(layout.serialize(), copy.serialize());
    }
}
