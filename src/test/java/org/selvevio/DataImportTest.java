package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.selvevio.Fixtures.*;

import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Documents;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class DataImportTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * unknown.txt lies outside the data roots and assertImported expects it not to be copied,
     * while each other path must arrive.
     */
    private static final String[] DATA = {"RomFS/a/b.bin", "aoc/c.bin", "sysdata/d.bin",
            "settings.txt", "unknown.txt"};

    static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Each file holds its own path as text, next to a manifest from validData so the data matches
     * the bundled runtime.
     */
    private File dataFolder() throws Exception {
        File folder = temp.newFolder();
        write(folder, "nx2a-data.json", validData().toString());
        for (String path : DATA) {
            write(folder, path, path);
        }
        return folder;
    }

    /** A ZIP of name, text pairs; a name ending in / is a directory. */
    private File zip(String... entries) throws Exception {
        File file = new File(temp.newFolder(), "data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come as name, text pairs, so an odd count throws; a directory entry gets
            // zero bytes of text.
            for (int index = 0; index < entries.length; index += 2) {
                out.putNextEntry(new ZipEntry(entries[index]));
                out.write(entries[index + 1].getBytes());
            }
        }
        return file;
    }

    /**
     * Uses the intent of the next activity the game launch started; with no data installed that is
     * DataImportActivity.
     */
    private static DataImportActivity importScreen() {
        launch(GameActivity.class);
        return Robolectric.buildActivity(DataImportActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
    }

    /** Taps the button, picks the source and waits until the import has ended; returns the text. */
    private static String importFrom(DataImportActivity screen, String button, File source)
            throws Exception {
        text(screen, button).performClick();
        Documents.pick(screen, source);
        return finished(screen);
    }

    private static String finished(DataImportActivity screen) throws Exception {
        View progress = views(screen.getWindow().getDecorView(), ProgressBar.class,
                new ArrayList<>()).get(0);
        // Waits up to 2000 rounds of 5 ms, running main-looper work each round, then returns the
        // status text whether or not the bar is gone.
        for (int wait = 0; progress.getVisibility() != View.GONE && wait < 2000; wait++) {
            Thread.sleep(5);
            idle();
        }
        return text(screen, "Import").getText().toString();
    }

    private static void assertImported() {
        File root = external();
        for (String path : DATA) {
            // unknown.txt must be absent and each other path present, so exactly the known roots
            // were copied.
            assertEquals(!path.equals("unknown.txt"), new File(root, path).isFile());
        }
        launch(GameActivity.class);
        assertTrue(Engine.dataValid);
    }

    @Test
    public void folderImportCopiesTheDataRootsAndPublishesTheManifest() throws Exception {
        DataImportActivity screen = importScreen();
        assertTrue(importFrom(screen, "Import folder", dataFolder()).startsWith("Import complete"));
        // A finished import turns the Close button into Close app.
        assertEquals("Close app", text(screen, "Close").getText().toString());
        assertImported();
    }

    @Test
    public void zipImportExtractsDataInsideOneWrappingFolder() throws Exception {
        ArrayList<String> entries = new ArrayList<>(java.util.List.of(
                "pack/", "", "pack/nx2a-data.json", validData().toString()));
        for (String path : DATA) {
            entries.add("pack/" + path);
            entries.add(path);
        }
        assertTrue(importFrom(importScreen(), "Import ZIP", zip(entries.toArray(new String[0])))
                .startsWith("Import complete"));
        assertImported();
    }

    @Test
    public void badFoldersFailBeforeTheOldDataIsTouched() throws Exception {
        // Installed data plus an extra RomFS file must survive two failed folder imports: one with
        // no manifest, and one whose manifest lists a dlc entry while aoc is deleted.
        installData();
        write(external(), "RomFS/old.bin", "old");
        File noManifest = dataFolder();
        new File(noManifest, "nx2a-data.json").delete();
        File noAoc = dataFolder();
        write(noAoc, "nx2a-data.json", validData().put("dlc", new JSONArray().put("x")).toString());
        Files.delete(new File(noAoc, "aoc/c.bin").toPath());
        Files.delete(new File(noAoc, "aoc").toPath());
        DataImportActivity screen = importScreen();
        assertTrue(importFrom(screen, "Import folder", noManifest).startsWith(
                "Import failed: The selected folder must contain nx2a-data.json"));
        assertTrue(importFrom(screen, "Import folder", noAoc).startsWith(
                "Import failed: Source is missing aoc"));
        assertTrue(new File(external(), "nx2a-data.json").isFile());
        assertTrue(new File(external(), "RomFS/old.bin").isFile());
    }

    @Test
    public void badZipsFailWithTheirReasonAndLeaveNoManifest() throws Exception {
        String data = validData().toString();
        // Each row is the expected reason followed by name, text pairs: a path climbing out with
        // .., a name that is both file and directory, two top folders, and no manifest at all.
        String[][] zips = {
                {"Invalid ZIP path", "nx2a-data.json", data, "RomFS/../x", "x"},
                {"ZIP file/directory collision", "nx2a-data.json", data, "RomFS/a", "x",
                        "RomFS/a/b", "x"},
                {"Multiple ZIP data roots", "one/nx2a-data.json", data, "two/RomFS/a", "x"},
                {"ZIP must contain nx2a-data.json", "RomFS/a", "x"}};
        DataImportActivity screen = importScreen();
        for (String[] zip : zips) {
            // Data is installed before each ZIP, and unlike the folder case the installed manifest
            // is expected to be gone after the failure.
            installData();
            String[] entries = java.util.Arrays.copyOfRange(zip, 1, zip.length);
            String message = importFrom(screen, "Import ZIP", zip(entries));
            assertTrue(message, message.startsWith("Import failed: " + zip[0]));
            assertFalse(new File(external(), "nx2a-data.json").exists());
        }
    }

    @Test
    public void closeAndBackAreIgnoredWhileCopying() throws Exception {
        DataImportActivity screen = importScreen();
        // Close and back are tried right after the pick, before finished() lets the copy end, so
        // both land while the copy is still running.
        text(screen, "Import folder").performClick();
        Documents.pick(screen, dataFolder());
        text(screen, "Close").performClick();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(finished(screen).startsWith("Import complete"));
        // Once the copy is done, Close app does finish the screen.
        text(screen, "Close app").performClick();
        assertTrue(screen.isFinishing());
    }
}
