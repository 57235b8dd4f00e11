package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.selvevio.Fixtures.*;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;
import standin.EngineExternal;
import standin.ExternalScreen;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Test
    public void validDataStartsTheGameFromAVerifiedRuntimeCache() throws Exception {
        installData();
        launch(GameActivity.class);
        assertTrue(Engine.dataValid);
        // The cache folder is named by the SHA-256 of the bundled manifest, so a different bundle
        // gets a different folder.
        File runtime = new File(app().getFilesDir(), "runtime/" + sha256(bundledManifest()));
        assertEquals(runtime.getAbsolutePath(), Engine.runtime);
        assertTrue(new File(runtime, "mods/main.patched.bin").isFile());
        assertTrue(new File(runtime, "mods/main.fixups.tsv").isFile());
        assertEquals(new String(bundledManifest()),
                Files.readString(new File(runtime, "manifest.json").toPath()));
        assertNull(Engine.overlay);
        assertNull(Engine.failure);

        // A second launch must reuse the same cache folder.
        launch(GameActivity.class);
        assertEquals(runtime.getAbsolutePath(), Engine.runtime);

        // Changing a cached file after it was verified makes the next launch refuse the runtime
        // and name that file in the failure.
        Files.writeString(new File(runtime, "mods/main.fixups.tsv").toPath(), "tampered");
        launch(GameActivity.class);
        assertNull(Engine.runtime);
        assertTrue(Engine.failure.getMessage().contains("mods/main.fixups.tsv"));
    }

    @Test
    public void missingDataOpensTheImportScreenWithTheReason() {
        launch(GameActivity.class);
        assertFalse(Engine.dataValid);
        assertNull(Engine.runtime);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(DataImportActivity.class.getName(), next.getComponent().getClassName());
        DataImportActivity screen = Robolectric.buildActivity(DataImportActivity.class, next)
                .setup().get();
        String text = text(screen, "Game data").getText().toString();
        assertTrue(text.startsWith("Game data is missing"));
        // The message must name the external files folder where the data is expected.
        assertTrue(text.contains("Expected location: " + external().getAbsolutePath()));
    }

    @Test
    public void externalDisplayHandsItsSurfaceToTheEngineAndReportsItsRemoval() {
        int display = ExternalScreen.connect();
        launch(KeyboardExternalActivity.class);
        ExternalScreen.createSurfaces();
        assertNotNull(Engine.surface);
        assertEquals(1920, Engine.width);
        assertEquals(1080, Engine.height);
        // Removing the display must both report surfaceLost and clear the engine's surface.
        ExternalScreen.disconnect(display);
        assertTrue(Engine.surfaceLost);
        assertNull(Engine.surface);
    }

    @Test
    public void externalDataMustMatchTheBundledRuntimeIdentity() throws Exception {
        RuntimeBundle.validateData(app(), validData().toString().getBytes());
        JSONObject withoutBundle = validData();
        withoutBundle.remove("runtime_bundle");
        withoutBundle.remove("package");
        // runtime_bundle and package may be left out, but a present value must match, as title_id,
        // version and profile_h must.
        RuntimeBundle.validateData(app(), withoutBundle.toString().getBytes());
        String[][] wrong = {{"title_id", "other"}, {"version", "9.9"}, {"profile_h", "other"},
                {"package", "org.other"}, {"runtime_bundle", sha256(new byte[0])}};
        for (String[] change : wrong) {
            try {
                RuntimeBundle.validateData(app(),
                        validData().put(change[0], change[1]).toString().getBytes());
                fail("accepted a wrong " + change[0]);
            } catch (java.io.IOException expected) {
            }
        }
    }

    @Test
    public void runtimeManifestEntriesNeedAKnownPathAndALowercaseHash() throws Exception {
        // Entry is a private nested class reached by reflection, so its exceptions arrive wrapped
        // in InvocationTargetException and the message is read from the cause.
        Constructor<?> entry = Class.forName("org.selvevio.RuntimeBundle$Entry")
                .getDeclaredConstructor(JSONObject.class, boolean.class);
        entry.setAccessible(true);
        String hash = sha256(new byte[0]);
        entry.newInstance(new JSONObject().put("path", "mods/a.gates.tsv").put("sha256", hash)
                .put("size", 0), false);
        entry.newInstance(new JSONObject().put("path", "mods/a.sites.tsv").put("sha256", hash)
                .put("size", 0), true);
        // The flag changes which files pass: sites.tsv is accepted with true but not with false,
        // and patched.bin is rejected with true; the other rows fail on a .. in the path, an
        // uppercase hash and a hash one digit short.
        Object[][] bad = {{"mods/../x.patched.bin", hash, false}, {"mods/a.sites.tsv", hash, false},
                {"mods/a.patched.bin", hash, true}, {"mods/a.patched.bin", hash.toUpperCase(), false},
                {"fpslock.tsv", hash.substring(1), false}};
        for (Object[] values : bad) {
            try {
                entry.newInstance(new JSONObject().put("path", values[0]).put("sha256", values[1])
                        .put("size", 0), values[2]);
                fail("accepted " + values[0]);
            } catch (InvocationTargetException expected) {
                assertTrue(expected.getCause().getMessage().startsWith("Invalid runtime manifest entry"));
            }
        }
    }

    @Test
    public void prepareRemovesOnlyExternalCopiesThatMatchTheBundle() throws Exception {
        installData();
        File mods = new File(external(), "mods");
        mods.mkdirs();
        byte[] fixups = app().getAssets().open("runtime/mods/main.fixups.tsv").readAllBytes();
        Files.write(new File(mods, "main.fixups.tsv").toPath(), fixups);
        Files.writeString(new File(mods, "main.patched.bin").toPath(), "changed by the player");
        // A copy identical to the bundled file is removed, while one the player changed is kept.
        RuntimeBundle.prepare(app());
        assertFalse(new File(mods, "main.fixups.tsv").exists());
        assertTrue(new File(mods, "main.patched.bin").exists());

        new File(mods, "main.patched.bin").delete();
        Files.write(new File(mods, "main.fixups.tsv").toPath(), fixups);
        RuntimeBundle.prepare(app());
        // Once its last copy is removed, the emptied mods folder goes too.
        assertFalse(mods.exists());
    }
}
