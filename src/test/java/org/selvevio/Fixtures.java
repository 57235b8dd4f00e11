/*
 * Shared test helpers: the app and its external files folder, a data manifest built to match the
 * bundled runtime, a launch as the launcher does it, searches through a window's views and runs of
 * the main looper. Tests use these so that data setup, launches and waits follow the same steps
 * everywhere.
 */
package org.selvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers shared by the tests: the app's context, its data and a launch from the launcher. */
final class Fixtures {
    private Fixtures() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File external() {
        // Where imported game data is installed; installData and the tests' file checks all use
        // this folder.
        return app().getExternalFilesDir(null);
    }

    static byte[] bundledManifest() throws Exception {
        try (InputStream input = app().getAssets().open("runtime/manifest.json")) {
            return input.readAllBytes();
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive and %064x pads to 64 lowercase hex digits, so leading
        // zero bytes aren't lost.
        return String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    /** An nx2a-data.json that matches the bundled runtime. */
    static JSONObject validData() throws Exception {
        JSONObject manifest = new JSONObject(new String(bundledManifest(), "UTF-8"));
        // title_id, version and profile_h are copied from the bundled manifest, and runtime_bundle
        // is the SHA-256 of that manifest's bytes.
        return new JSONObject().put("title_id", manifest.getString("title_id"))
                .put("version", manifest.getString("version"))
                .put("profile_h", manifest.getString("profile_h"))
                .put("package", "org.selvevio")
                .put("runtime_bundle", sha256(bundledManifest()));
    }

    static void installData() throws Exception {
        // Writes the manifest and an empty RomFS folder, which a game launch accepts as valid
        // data.
        Files.writeString(new File(external(), "nx2a-data.json").toPath(), validData().toString());
        new File(external(), "RomFS").mkdirs();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // The launcher's intent retargeted to the given class; setup creates, starts and resumes
        // the activity, and idle then runs the main-thread work it posted.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage("org.selvevio")
                .setClass(app(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Pre-order and depth-first: a parent comes before its children, so text() returns the
        // earliest match in that order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                views(((ViewGroup) view).getChildAt(index), type, found);
            }
        }
        return found;
    }

    /** The first TextView (Buttons are TextViews) of a window whose text starts with a prefix. */
    static TextView text(View root, String prefix) {
        for (TextView view : views(root, TextView.class, new ArrayList<>())) {
            if (view.getText().toString().startsWith(prefix)) {
                return view;
            }
        }
        throw new AssertionError("no text starting with " + prefix);
    }

    static TextView text(Activity activity, String prefix) {
        return text(activity.getWindow().getDecorView(), prefix);
    }

    /** Runs the main looper until the condition holds, for work that a worker thread posts. */
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls up to 2000 times, 5 ms apart, running the main looper each time, then fails with
        // timed out.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait == 2000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
