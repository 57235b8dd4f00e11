/*
 * Provides the same UTF-8 keyboard reading as GameActivity, on top of ExternalActivity, opening
 * the dialog only while resumed.
 */
package org.selvevio;

import java.nio.charset.StandardCharsets;

public final class KeyboardExternalActivity extends ExternalActivity {
    private final GameKeyboard keyboard = new GameKeyboard(this);

    private static String text(byte[] bytes) {
        // Null becomes an empty string, which read treats as no title, detail, hint or initial
        // text.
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
        keyboard.pause(false);
    }

    @Override
    protected void onPause() {
        // Pausing first closes any open dialog, so a blocked read returns null before the base
        // class pauses.
        keyboard.pause(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        keyboard.pause(true);
        super.onDestroy();
    }
}
