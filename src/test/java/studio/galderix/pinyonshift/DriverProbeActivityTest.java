/*
 * Runs DriverProbeActivity under Robolectric for each driver choice and reads back the JSON report
 * it returns. Every run must finish with RESULT_OK and kill its own process. The cases are an
 * installed library picked by "auto", the system driver for an empty choice, and a driver folder
 * with no library in it.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DriverProbeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JSONObject probe(String driver) throws Exception {
        ActivityController<DriverProbeActivity> controller = Robolectric.buildActivity(DriverProbeActivity.class,
                new Intent(context, DriverProbeActivity.class).putExtra("driver", driver)).setup();
        // The probe finishes on its own, so the test waits for isFinishing before it reads the
        // result.
        Ui.until(controller.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        controller.destroy();
        // Checked after destroy: by then the probe must have killed its own process id.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        return new JSONObject(shadowOf(controller.get()).getResultIntent().getStringExtra("report"));
    }

    @Test
    public void probeReportsTheDriverThatLoadedOrWhyNoneDid() throws Exception {
        File store = DriverStore.root(context);
        new File(store, "a-empty").mkdirs();
        // Twenty bytes of an ELF header, zero-padded, with the machine field at offset 18 set.
        // This is enough for "auto" to pick libb.so, while a-empty holds no library, so probing it
        // fails.
        byte[] arm = java.util.Arrays.copyOf(new byte[]{0x7f, 'E', 'L', 'F', 2, 1}, 20);
        arm[18] = (byte) 183;
        Ui.write(new File(store, "b-driver/libb.so"), arm);
        assertEquals(new File(store, "b-driver/libb.so").getPath(), probe("auto").getString("effective_driver"));
        assertEquals("system", probe("").getString("effective_driver"));
        JSONObject failed = probe("a-empty");
        assertEquals(false, failed.getBoolean("ok"));
        assertEquals("IOException: driver could not be tested.", failed.getString("error"));
    }
}
