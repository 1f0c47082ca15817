/*
 * Stand-in for SDL's Java layer (org.libsdl.app), which no package registry serves. It holds only
 * what this app calls: it loads the libraries it is given, shows the game's view with a pen-aware
 * generic-motion listener, runs the engine's main on a thread of its own and finishes when main
 * returns. The native methods belong to the engine library; on the Robolectric host they are
 * answered by the engine stand-in in stubs/host.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {
    private Thread main;

    /** Libraries loaded in this order; the last one holds the engine's main function. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    /** Command-line arguments handed to the engine's main. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String library : getLibraries()) {
            // A library that fails to load throws here; SDL's own SDLActivity catches that and
            // shows an error dialog.
            System.loadLibrary(library);
        }
        final View surface = new View(this);
        surface.setFocusable(true);
        surface.setOnGenericMotionListener(new SDLGenericMotionListener_API29());
        setContentView(surface);
    }

    /**
     * Main starts once the activity is resumed, so a subclass can hand the engine its environment
     * in onCreate after the libraries are loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (main != null || isFinishing()) {
            return;
        }
        final String[] libraries = getLibraries();
        final String[] arguments = getArguments();
        main = new Thread(() -> {
            nativeRunMain(libraries[libraries.length - 1], "SDL_main", arguments);
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    finish();
                }
            });
        }, "SDLThread");
        main.start();
    }

    @Override
    protected void onDestroy() {
        if (main != null) {
            nativeSendQuit();
        }
        super.onDestroy();
    }

    public static native void nativeSetenv(String name, String value);

    static native int nativeRunMain(String library, String function, Object arguments);

    static native void nativeSendQuit();

    static native void onNativePen(
            int penId, int deviceType, int button, int action, float x, float y, float pressure);
}
