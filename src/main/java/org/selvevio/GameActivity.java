/*
 * Lets callers read one line of text through GameKeyboard, passing and receiving UTF-8 bytes, and
 * gates that keyboard on the activity lifecycle.
 */
package org.selvevio;

import java.nio.charset.StandardCharsets;

public class GameActivity extends ImportActivity {
    private final GameKeyboard keyboard = new GameKeyboard(this);

    private static String text(byte[] bytes) {
        // Null arguments become empty, so a missing title shows "Input" and a missing detail shows
        // no message.
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] readKeyboard(byte[] title, byte[] detail, byte[] hint, byte[] initial,
            int minimumLength, int maximumLength) {
        return keyboard.read(text(title), text(detail), text(hint), text(initial),
                minimumLength, maximumLength);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only after resuming may read open a dialog.
        keyboard.pause(false);
    }

    @Override
    protected void onPause() {
        // Dismissing before super.onPause releases any thread blocked in read with a null result.
        keyboard.pause(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        keyboard.pause(true);
        super.onDestroy();
    }
}
