/*
 * Stand-in for SDL's generic-motion listener (part of SDL's Java layer, which no package registry
 * serves): it hands stylus and eraser events, with the pen's device type, to the engine.
 */
package org.libsdl.app;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

class SDLGenericMotionListener_API26 implements View.OnGenericMotionListener {
    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        final int tool = event.getToolType(0);
        // Only pens pass here; SDL's own listener also takes joystick and mouse motion.
        if (tool != MotionEvent.TOOL_TYPE_STYLUS && tool != MotionEvent.TOOL_TYPE_ERASER) {
            return false;
        }
        SDLActivity.onNativePen(
                event.getPointerId(0),
                getPenDeviceType(event.getDevice()),
                event.getButtonState(),
                event.getActionMasked(),
                event.getX(),
                event.getY(),
                event.getPressure());
        return true;
    }

    /** Before API 29 the device type of a pen is not known. */
    int getPenDeviceType(InputDevice device) {
        return 0;
    }
}
