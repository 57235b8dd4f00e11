package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.selvevio.Fixtures.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Documents;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class ModsTest {
    /**
     * Each test gets a fresh folder, so archives from different tests never collide even though
     * every one is named Brighter.zip.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private File zip(String... names) throws Exception {
        // A new folder per call lets one test build several archives under the same name, which
        // the tests expect as the mod's display name.
        File file = new File(temp.newFolder(), "Brighter.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name's bytes in the default charset, so no entry is
                // empty.
                out.write(name.getBytes());
            }
        }
        return file;
    }

    /**
     * The cast throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** importModZip() as the engine calls it, answered by the picker; returns the notice. */
    private static String importMod(ImportActivity game, File zip) throws Exception {
        // Kept so the wait below matches only a dialog shown after this import.
        AlertDialog before = dialog();
        game.importModZip();
        idle();
        // The ZIP is a file, so the picker request gets a document URI rather than a tree URI.
        Documents.pick(game, zip);
        // The title check tells the import notice apart from other dialogs that may appear first.
        await(() -> dialog() != before && shadowOf(dialog()).getTitle().equals("Mod import"));
        return message();
    }

    /** Taps the first view of the latest dialog whose text starts with prefix. */
    private static void tap(String prefix) {
        text(dialog().getWindow().getDecorView(), prefix).performClick();
        idle();
    }

    private static SharedPreferences selection() {
        return app().getSharedPreferences("mod-selection", 0);
    }

    private static File usermods() {
        return new File(external(), "usermods");
    }

    @Test
    public void importedModIsStoredNamedAndOffered() throws Exception {
        GameActivity game = launch(GameActivity.class).get();
        String notice = importMod(game, zip("pack/romfs/data.bin"));
        // This test imports once, so the folder's only entry is the new mod's id.
        String id = usermods().list()[0];
        File mod = new File(usermods(), id);
        assertTrue(new File(mod, "pack/romfs/data.bin").isFile());
        // The stored name is the ZIP's file name, and the stored path is the folder holding romfs,
        // relative to the mod folder: "pack/romfs" for this archive.
        assertEquals("Brighter.zip", selection().getString("name." + id, ""));
        assertEquals("pack/romfs", selection().getString("path." + id, ""));
        assertTrue(notice.startsWith("Imported to:\n" + mod.getAbsolutePath()));
        assertEquals("Manage mods", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void modsAreSelectedClearedAndDeletedFromTheManager() throws Exception {
        installData();
        GameActivity game = launch(GameActivity.class).get();
        importMod(game, zip("romfs/a.bin"));
        String id = usermods().list()[0];
        game.manageMods();
        idle();
        tap("Brighter.zip");
        assertEquals(id, selection().getString("selected", ""));
        tap("Off");
        assertEquals("", selection().getString("selected", ""));
        // Removing the path key makes the mod count as unvalidated, so the manager lists it as
        // "(unavailable)" and refuses to enable it.
        selection().edit().remove("path." + id).commit();
        tap("Off");
        tap("Brighter.zip (unavailable)");
        assertEquals("Cannot enable: Mod not validated; reimport ZIP", message());
        assertEquals("", selection().getString("selected", ""));
        tap("OK");

        tap("Delete");
        assertEquals("Delete Brighter.zip?", message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion finishes after the click returns, so the test waits until both the folder is
        // gone and the manager is shown again before checking that both keys were removed.
        await(() -> !new File(usermods(), id).exists() && shadowOf(dialog()).getTitle()
                .equals("Manage mods"));
        assertFalse(selection().contains("name." + id));
        assertFalse(selection().contains("path." + id));
    }

    @Test
    public void selectedModIsAppliedAtTheNextLaunchUnlessAnOverlayIsActive() throws Exception {
        installData();
        GameActivity game = launch(GameActivity.class).get();
        importMod(game, zip("x/romfs/a.bin"));
        String id = usermods().list()[0];
        selection().edit().putString("selected", id).commit();
        game = launch(GameActivity.class).get();
        // The overlay is the mod folder joined with the stored path, here id + "/x/romfs".
        assertEquals(new File(usermods(), id + "/x/romfs").getAbsolutePath(), Engine.overlay);

        game.manageMods();
        idle();
        // The mod selected for this launch cannot be deleted from the manager.
        tap("Delete");
        assertEquals("Select Off and restart before deleting this mod.", message());

        Engine.environmentOverlay = "/overlay";
        try {
            launch(GameActivity.class);
            assertNull(Engine.overlay);
        } finally {
            // Reset in finally because the field is static and shared by every later test in the
            // same JVM.
            Engine.environmentOverlay = null;
        }
    }

    @Test
    public void badModZipsFailAndLeaveNothing() throws Exception {
        GameActivity game = launch(GameActivity.class).get();
        // Both no romfs folder and two romfs folders fail with this message, while a path climbing
        // out with ".." is refused as invalid.
        assertEquals("Import failed: Expected one romfs folder", importMod(game, zip("a/b.bin")));
        assertEquals("Import failed: Expected one romfs folder",
                importMod(game, zip("a/romfs/x", "b/romfs/y")));
        assertEquals("Import failed: Invalid ZIP path", importMod(game, zip("romfs/../../x")));
        assertEquals(0, usermods().list().length);

        // A second import started while the first still waits on the picker is refused with a
        // notice; the first request then completes when the picker answers.
        game.importModZip();
        idle();
        game.importModZip();
        idle();
        assertEquals("A mod import is already in progress.", message());
        Documents.pick(game, zip("romfs/a.bin"));
        await(() -> message().startsWith("Imported"));
    }
}
