/*
 * The start: runs the app under Robolectric as a user starts it from the launcher, with the
 * stand-ins of stubs/, prints the engine's and the app's log lines and writes a PNG of each window
 * on screen under target/. Run by the README's start command, never by the plain test run.
 *   -Dstart.activity=GameActivity (default) or KeyboardExternalActivity (an external display is
 *   then connected)
 */
package org.selvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.ExternalScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h380dp-land")
public class Start {
    private int shots;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String name = System.getProperty("start.activity", "");
        Class<? extends Activity> type = name.equals("KeyboardExternalActivity")
                ? KeyboardExternalActivity.class : GameActivity.class;
        int display = type == KeyboardExternalActivity.class ? ExternalScreen.connect() : -1;
        launch(type);
        if (type == KeyboardExternalActivity.class) {
            ExternalScreen.createSurfaces();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            Robolectric.buildActivity(DataImportActivity.class, next).setup();
        }
        screenshots();
        if (display != -1) {
            ExternalScreen.disconnect(display);
        }
    }

    private static void launch(Class<? extends Activity> type) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.selvevio").setClass(
                        RuntimeEnvironment.getApplication(), type);
        Robolectric.buildActivity(type, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screenshots() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            View root = windows.getRootView(window);
            if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
                continue;
            }
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            String[] parts = window.split("/");
            String owner = parts.length > 2 ? parts[1] : "";
            File file = new File("target", "start-" + (++shots) + "-" + (owner.isEmpty()
                    ? "display" + root.getDisplay().getDisplayId() : owner) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window " + window + " -> " + file);
        }
    }
}
