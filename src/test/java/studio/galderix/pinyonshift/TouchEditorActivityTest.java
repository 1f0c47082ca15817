/*
 * Opens the touch layout editor from the launcher's Controls entry and uses it as a user would:
 * drag the first control, make it larger, hide it, change opacity and turn off auto-hide, then
 * save and read the stored TouchLayout back. A second session resets and then cancels, and the
 * layout file must be left byte-for-byte unchanged.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.galderix.pinyonshift.Ui.*;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TouchEditorActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TouchEditorActivity open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tap(launcher, "Controls");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(TouchEditorActivity.class, intent).setup().visible().get();
    }

    /**
     * Calls the canvas's x or y method for control 0 by reflection, giving that control's current
     * position.
     */
    private static float at(View editor, String axis) {
        return ReflectionHelpers.callInstanceMethod(editor, axis, ClassParameter.from(int.class, 0));
    }

    @Test
    public void editorDragsResizesHidesAndSavesTheLayoutOrCancels() throws Exception {
        TouchEditorActivity editor = open();
        ArrayList<View> found = new ArrayList<>();
        // The canvas is found by its content description, not by an id.
        editor.getWindow().getDecorView().findViewsWithText(found, "Touch controller layout editor", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View canvas = found.get(0);
        float x = at(canvas, "x"), y = at(canvas, "y");
        // Press on control 0, move 40 left and 30 up, then lift; the control must follow by the
        // same offset, within half a pixel.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 40, y - 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - 40, y - 30, 0));
        assertEquals(x - 40, at(canvas, "x"), 0.5f);
        tap(editor, "Larger");
        tap(editor, "Hide / show");
        tap(editor, "Opacity");
        tap(editor, "Hide with controller");
        tap(editor, "Save");
        assertTrue(editor.isFinishing());
        TouchLayout saved = new TouchLayout();
        saved.load(context);
        // The drag has moved the first stored value of control 0 away from its default.
        assertNotEquals(TouchLayout.DEFAULTS[0][0], saved.values[0][0], 0.01f);
        // One Larger tap leaves .143 in values[0][2].
        assertEquals(.143f, saved.values[0][2], 0.0001f);
        assertTrue(saved.hidden[0]);
        // One Opacity tap leaves .70, and the Hide with controller tap has turned auto-hide off.
        assertEquals(.70f, saved.opacity, 0.0001f);
        assertFalse(saved.autoHide);

        String file = new String(Files.readAllBytes(TouchLayout.file(context).toPath()), StandardCharsets.UTF_8);
        TouchEditorActivity again = open();
        // After two Reset taps, the editor's in-memory layout holds the defaults, while nothing
        // has been saved yet.
        tap(again, "Reset");
        tap(again, "Reset");
        TouchLayout reset = ReflectionHelpers.getField(again, "layout");
        assertArrayEquals(TouchLayout.DEFAULTS[0], reset.values[0], 0f);
        tap(again, "Cancel");
        assertTrue(again.isFinishing());
        // Cancel leaves the file exactly as the earlier Save wrote it.
        assertEquals(file, new String(Files.readAllBytes(TouchLayout.file(context).toPath()), StandardCharsets.UTF_8));
    }
}
