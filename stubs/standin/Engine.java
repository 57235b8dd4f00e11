/*
 * Stand-in for the game engine, the native library "main" that NativeActivity loads. The engine is
 * not rebuilt here: this Robolectric shadow of android.app.NativeActivity runs Activity's own
 * onCreate instead of loading the library, then makes the calls the engine makes into the Java
 * code when it starts, logging each call and its result under the tag "engine" and recording them
 * for the start and the tests.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.selvevio.ImportActivity;
import org.selvevio.RuntimeBundle;

@Implements(NativeActivity.class)
public class Engine extends ShadowActivity {
    /** DM_ROMFS_OVERLAY as the engine finds it in its environment: set means an overlay is active. */
    public static String environmentOverlay = System.getenv("DM_ROMFS_OVERLAY");

    /** What the engine got back at its last start. */
    public static Boolean dataValid;
    public static String runtime;
    public static String overlay;
    public static Exception failure;
    /** The external display's surface and size as ExternalActivity hands them on, or its loss. */
    public static Surface surface;
    public static int width, height;
    public static boolean surfaceLost;
    /** The touch controls' state and the chosen audio output's id. */
    public static long buttons;
    public static float stickX, stickY;
    public static Integer audioOutput;

    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle state) {
        reflector(DirectActivity.class, activity).onCreate(state);
        dataValid = null;
        runtime = overlay = null;
        failure = null;
        surface = null;
        width = height = 0;
        surfaceLost = false;
        buttons = 0;
        stickX = stickY = 0;
        audioOutput = null;
        try {
            String requested = new File(activity.getExternalFilesDir(null), "RomFS").getPath();
            dataValid = RuntimeBundle.checkData(activity, requested);
            log("checkData(" + requested + ") -> " + dataValid);
            if (!dataValid) {
                return;
            }
            runtime = RuntimeBundle.prepare(activity);
            log("prepare() -> " + runtime);
            boolean active = environmentOverlay != null;
            overlay = ((ImportActivity) activity).startMods(active);
            log("startMods(" + active + ") -> " + overlay);
        } catch (Exception error) {
            failure = error;
            Log.e("engine", "start failed: " + error);
        }
    }

    static void log(String line) {
        Log.i("engine", line);
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        void onCreate(Bundle state);
    }
}
