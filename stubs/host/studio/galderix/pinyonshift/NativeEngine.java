/*
 * Stand-in for the native library fh4droid_android, the game engine with SDL's native half and
 * its GPU driver probe, which is not rebuilt here. On the Robolectric host its native methods are
 * answered by these shadows (listed in src/test/resources/robolectric.properties). The engine's
 * main writes what it was handed, and each live setting and pen event, to state/logs/engine.log
 * under its data folder, and returns when the player quits (quit()) or SDL sends quit.
 */
package studio.galderix.pinyonshift;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class NativeEngine {
    private static final Map<String, String> environment = new TreeMap<>();
    private static volatile File log;
    private static volatile CountDownLatch running = new CountDownLatch(0);

    /** The player quits from the game's own menu: the engine's main returns. */
    public static void quit() {
        running.countDown();
    }

    private static synchronized void write(String line) {
        if (log == null) return;
        try (Writer writer = new FileWriter(log, true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
        }
    }

    @Implements(value = DriverProbeActivity.class, isInAndroidSdk = false)
    public static class Probe extends ShadowActivity {
        /** The system driver always loads; a custom one loads when its library file is there. */
        @Implementation
        protected static String nativeProbe(String nativeDir, String driverDir, String libraryName)
                throws JSONException {
            File library = null;
            if (libraryName.equals("auto")) {
                File[] packages = new File(driverDir).listFiles(File::isDirectory);
                if (packages != null) Arrays.sort(packages);
                for (File folder : packages == null ? new File[0] : packages) {
                    if (folder.getName().startsWith(".")) continue;
                    try {
                        library = new File(folder, DriverStore.library(folder));
                        break;
                    } catch (IOException unusable) {
                        // The next package is tried.
                    }
                }
            } else if (!driverDir.isEmpty()) {
                library = new File(driverDir, libraryName);
                if (!library.isFile()) {
                    return new JSONObject().put("ok", false)
                            .put("error", "Cannot load " + libraryName + ".").toString();
                }
            }
            return new JSONObject().put("ok", true)
                    .put("effective_driver", library == null ? "system" : library.getPath()).toString();
        }
    }

    @Implements(value = SDLActivity.class, isInAndroidSdk = false)
    public static class Sdl extends ShadowActivity {
        @Implementation
        protected static void nativeSetenv(String name, String value) {
            synchronized (environment) {
                environment.put(name, value);
            }
        }

        @Implementation
        protected static int nativeRunMain(String library, String function, Object arguments)
                throws InterruptedException {
            String[] values = (String[]) arguments;
            int data = Arrays.asList(values).indexOf("--data");
            File logs = new File(values[data + 1], "state/logs");
            logs.mkdirs();
            running = new CountDownLatch(1);
            log = new File(logs, "engine.log");
            write("main " + library + " " + function);
            write("arguments " + String.join(" ", values));
            int disc = Arrays.asList(values).indexOf("--disc-fd");
            if (disc >= 0) write("disc " + new File("/proc/self/fd/" + values[disc + 1]).length() + " bytes");
            synchronized (environment) {
                environment.forEach((name, value) -> write("env " + name + "=" + value));
            }
            running.await();
            write("main returned");
            log = null;
            synchronized (environment) {
                environment.clear();
            }
            return 0;
        }

        @Implementation
        protected static void nativeSendQuit() {
            quit();
        }

        @Implementation
        protected static void onNativePen(int penId, int deviceType, int button, int action,
                float x, float y, float pressure) {
            write("pen " + penId + " device " + deviceType + " action " + action + " at " + x + "," + y);
        }
    }

    @Implements(value = PinyonShiftActivity.class, isInAndroidSdk = false)
    public static class Game extends Sdl {
        @Implementation
        protected static void nativeSetting(String key, String value) {
            write("setting " + key + "=" + value);
        }
    }

    private NativeEngine() {}
}
