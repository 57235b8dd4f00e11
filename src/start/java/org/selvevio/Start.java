/*
 * The start: runs the app under Robolectric as a user starts it from the launcher, with the
 * stand-ins of stubs/, prints the engine's and the app's log lines and writes a PNG of each window
 * on screen under target/. Run by the README's start command, never by the plain test run.
 *   -Dstart.activity=GameActivity (default) or KeyboardExternalActivity (an external display is
 *   then connected)
 *   -Dstart.data=<a data folder or ZIP>: on the import screen that a launch without data opens,
 *   imports it as the user does (Import folder or Import ZIP, then the pick), closes the app and
 *   launches it again.
 */
package org.selvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.Documents;
import standin.ExternalScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h380dp-land")
public class Start {
    private int shots;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        boolean external = System.getProperty("start.activity", "")
                .equals("KeyboardExternalActivity");
        Class<? extends Activity> type = external
                ? KeyboardExternalActivity.class : GameActivity.class;
        String data = System.getProperty("start.data", "");
        int display = external ? ExternalScreen.connect() : -1;
        ActivityController<? extends Activity> game = launch(type);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            ActivityController<DataImportActivity> screen =
                    Robolectric.buildActivity(DataImportActivity.class, next).setup();
            if (!data.isEmpty()) {
                File source = new File(data);
                find(screen.get(), source.isDirectory() ? "Import folder" : "Import ZIP")
                        .performClick();
                Documents.pick(screen.get(), source);
                TextView message = find(screen.get(), "");
                while (!message.getText().toString().matches("(?s)Import (complete|failed).*")) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("import screen: " + message.getText());
                screenshots();
                if (message.getText().toString().startsWith("Import complete")) {
                    find(screen.get(), "Close app").performClick();
                    // Close app ends the task: the system destroys its activities.
                    screen.pause().stop().destroy();
                    game.pause().stop().destroy();
                    System.out.println("launching again");
                    launch(type);
                }
            }
        }
        screenshots();
        if (display != -1) {
            ExternalScreen.disconnect(display);
        }
    }

    private static ActivityController<? extends Activity> launch(Class<? extends Activity> type) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.selvevio").setClass(
                        RuntimeEnvironment.getApplication(), type);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (type == KeyboardExternalActivity.class) {
            ExternalScreen.createSurfaces();
        }
        return controller;
    }

    /** The first text view of the activity's window whose text starts with prefix. */
    private static TextView find(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        for (int index = 0; view instanceof ViewGroup
                && index < ((ViewGroup) view).getChildCount(); index++) {
            TextView found = find(((ViewGroup) view).getChildAt(index), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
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
