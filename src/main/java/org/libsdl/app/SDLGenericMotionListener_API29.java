/*
 * Overrides the pen device type query so that a missing device yields 0, and otherwise the result
 * depends only on whether the device is external.
 */
package org.libsdl.app;

import android.view.InputDevice;

class SDLGenericMotionListener_API29 extends SDLGenericMotionListener_API26 {
    // External devices report 2, built-in devices report 1
    @Override
    int getPenDeviceType(InputDevice device) {
        if (device == null) {
            return 0;
        }

        if (device.isExternal()) {
            return 2;
        } else {
            return 1;
        }
    }
}
