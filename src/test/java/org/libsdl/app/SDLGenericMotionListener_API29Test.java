/*
 * Checks the pen device type reported by SDL's API 29 motion listener: 1 for a built-in device, 2
 * once the same Robolectric shadow device is marked external, and 0 when there is no device at
 * all.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SDLGenericMotionListener_API29Test {
    @Test
    public void penDeviceTypeIsTwoForExternalOneForBuiltInAndZeroWithoutADevice() {
        SDLGenericMotionListener_API29 listener = new SDLGenericMotionListener_API29();
        InputDevice pen = ShadowInputDevice.makeInputDeviceNamed("pen");
        assertEquals(1, listener.getPenDeviceType(pen));
        // Only the private external flag changes between the two checks, so the change from 1 to 2
        // comes from that flag alone.
        ReflectionHelpers.setField(pen, "mIsExternal", true);
        assertEquals(2, listener.getPenDeviceType(pen));
        assertEquals(0, listener.getPenDeviceType(null));
    }
}
