/*
 * Tests readKeyboard on two activities under Robolectric, with the call blocking on a separate
 * thread while the test answers, on the main thread, the dialog it shows. read() starts the call
 * and returns once a new alert dialog appears, input() finds that dialog's EditText, and answer()
 * clicks a button and collects the returned bytes. The first test checks the dialog's texts, the
 * minimum length gating OK and the byte cap. The second checks null results on the main thread, on
 * Cancel and on pause.
 */
package org.selvevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.selvevio.Fixtures.*;

import android.app.AlertDialog;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * Expected values are UTF-8 bytes so they compare byte by byte with what readKeyboard returns,
     * which the byte-cap check depends on.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Calls readKeyboard from an engine thread and waits for its dialog. */
    private static CompletableFuture<byte[]> read(Supplier<byte[]> call) throws Exception {
        // Remembered so the wait below ends only on a dialog shown by this call, not one left from
        // an earlier read.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The executor starts a fresh thread for each call, so readKeyboard never runs on the main
        // thread; the second test shows it returns null there.
        CompletableFuture<byte[]> result = CompletableFuture.supplyAsync(call,
                engine -> new Thread(engine, "engine").start());
        // The future is still pending here; the caller fills in the dialog and then answers it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return result;
    }

    private static EditText input() {
        return views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                EditText.class, new ArrayList<>()).get(0);
    }

    /**
     * The result is read only after the future reports done, so get() returns at once with the
     * engine thread's value.
     */
    private static byte[] answer(AlertDialog dialog, int button, CompletableFuture<byte[]> result)
            throws Exception {
        dialog.getButton(button).performClick();
        await(result::isDone);
        return result.get();
    }

    @Test
    public void gameTextInputReturnsTheTypedTextOnceLongEnough() throws Exception {
        GameActivity game = launch(GameActivity.class).get();
        CompletableFuture<byte[]> result = read(() -> game.readKeyboard(bytes("Name"),
                bytes("Your hero"), bytes("3 or more letters"), bytes("Al"), 3, 16));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name", shadowOf(dialog).getTitle());
        assertEquals("Your hero", shadowOf(dialog).getMessage());
        assertEquals("3 or more letters", input().getHint().toString());
        assertEquals("Al", input().getText().toString());
        // The prefilled "Al" is below the minimum of 3, so OK starts disabled; "Aléa" meets it
        // whether counted in characters (4) or UTF-8 bytes (5).
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input().setText("Aléa");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertArrayEquals(bytes("Aléa"), answer(dialog, AlertDialog.BUTTON_POSITIVE, result));

        // The cap counts UTF-8 bytes: 16 holds eight two-byte letters.
        result = read(() -> game.readKeyboard(null, null, null, null, 0, 16));
        input().setText("é".repeat(16));
        assertArrayEquals(bytes("é".repeat(8)), answer(ShadowAlertDialog.getLatestAlertDialog(),
                AlertDialog.BUTTON_POSITIVE, result));
    }

    @Test
    public void externalActivityInputIsCancelledByCancelAndPauseAndRefusedOnTheMainThread()
            throws Exception {
        ActivityController<KeyboardExternalActivity> controller =
                launch(KeyboardExternalActivity.class);
        KeyboardExternalActivity game = controller.get();
        // A call made directly on the main thread gets null instead of input.
        assertNull(game.readKeyboard(null, null, null, null, 0, 0));

        CompletableFuture<byte[]> result = read(() -> game.readKeyboard(null, null, null,
                bytes("text"), 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a null title the dialog falls back to "Input".
        assertEquals("Input", shadowOf(dialog).getTitle());
        // Cancel yields null, not the prefilled "text".
        assertNull(answer(dialog, AlertDialog.BUTTON_NEGATIVE, result));

        result = read(() -> game.readKeyboard(null, null, null, bytes("text"), 0, 0));
        // Pausing the activity while the dialog is open completes the pending call with null, so
        // the calling thread returns.
        controller.pause();
        await(result::isDone);
        assertNull(result.get());
    }
}
