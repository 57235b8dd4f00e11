/*
 * Shows a text-entry AlertDialog on behalf of a background thread and returns what was typed. read
 * posts dialog construction to the UI thread and waits on the Request latch, which the dialog's
 * dismiss listener releases. The OK handler stores the UTF-8 bytes before dismissal, so cancel,
 * back, pause or failure yield null. pause, driven by the activity lifecycle, decides whether a
 * new dialog may open and closes the open one; at most one dialog exists at a time.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

final class GameKeyboard {
    /**
     * One per read call; result is written on the UI thread before countDown, and await makes that
     * write visible to the reader. Counting down twice is harmless.
     */
    private static final class Request {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] result;
    }

    private final Activity activity;
    private AlertDialog dialog;
    /**
     * Starts true, so read returns null until the first pause(false).
     */
    private boolean paused = true;

    GameKeyboard(Activity activity) {
        this.activity = activity;
    }

    void pause(boolean paused) {
        this.paused = paused;
        if (paused && dialog != null) {
            dialog.dismiss();
        }
    }

    // Blocks the calling thread until the dialog closes; returns null on the main thread.
    byte[] read(String title, String detail, String hint, String initial,
            int minimumLength, int maximumLength) {
        // Waiting here on the main thread would deadlock, since the dialog is built on that
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }

        // maximumLength > 0 caps the UTF-8 byte limit, otherwise 1002; 16 gives 16, 5000 or 0
        // gives 1002.
        final int maximum_utf8 = maximumLength > 0 ? Math.min(maximumLength, 1002) : 1002;
        final int minimum = Math.max(0, minimumLength);
        // A negative minimumLength counts as 0; a minimum above the cap could never enable OK, so
        // it returns null at once.
        if (minimum > maximum_utf8) return null;

        final Request request = new Request();
        activity.runOnUiThread(() -> {
            // A second concurrent read returns null at once rather than stacking dialogs.
            if (paused || dialog != null || activity.isFinishing() ||
                    activity.isDestroyed()) {
                request.done.countDown();
                return;
            }

            try {
                final EditText input = new EditText(activity);
                input.setSingleLine(true);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE |
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // Keeps the text within maximum_utf8 bytes of UTF-8, cutting only between code
                // points.
                input.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) -> {
                    // Budget for the insertion: with cap 16 and 14 ASCII bytes kept, room is 2;
                    // pasting "é!" spends 2 on é, then ! drives room to -1, so only "é" is
                    // inserted.
                    int room = maximum_utf8 - new StringBuilder(dest).delete(dstart, dend)
                            .toString().getBytes(StandardCharsets.UTF_8).length;
                    for (int at = start; at < end; ) {
                        final int point = Character.codePointAt(source, at);
                        room -= point < 0x80 ? 1 : point < 0x800 ? 2 : point < 0x10000 ? 3 : 4;
                        if (room < 0) return source.subSequence(start, at);
                        at += Character.charCount(point);
                    }
                    return null;
                } });
                input.setHint(hint);
                // setText passes through the filter, so an initial text longer than the cap is
                // cut.
                input.setText(initial);
                input.setSelection(input.length());

                // The OK handler runs before the dialog's own dismissal, so result is set when the
                // latch is released.
                final AlertDialog next = new AlertDialog.Builder(activity)
                        .setTitle(title.isEmpty() ? "Input" : title)
                        .setMessage(detail.isEmpty() ? null : detail)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, (current, which) ->
                                request.result = input.getText().toString()
                                        .getBytes(StandardCharsets.UTF_8))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // Fires on every close path, including OK, cancel, back, pause and the catch
                // below; the identity check leaves a newer dialog untouched.
                next.setOnDismissListener(current -> {
                    if (dialog == next) {
                        dialog = null;
                    }
                    request.done.countDown();
                });
                dialog = next;
                next.show();
                next.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                final Runnable validate = () -> next.getButton(
                        AlertDialog.BUTTON_POSITIVE).setEnabled(
                        input.length() >= minimum);
                validate.run();
                input.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s,
                            int start, int count, int after) {
                    }

                    @Override public void onTextChanged(CharSequence s,
                            int start, int before, int count) {
                        validate.run();
                    }

                    @Override public void afterTextChanged(Editable s) {
                    }
                });
                // The Done key submits only valid text and returns true either way, so an invalid
                // Done is consumed without closing.
                input.setOnEditorActionListener((current, action, event) -> {
                    if (action != EditorInfo.IME_ACTION_DONE) return false;
                    if (input.length() >= minimum) {
                        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    return true;
                });
                input.requestFocus();
            } catch (RuntimeException unavailable) {
                // A failure partway closes any dialog already shown and releases the waiting
                // thread with a null result.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                request.done.countDown();
            }
        });
        // An interrupt does not end the wait, because the dialog would still write result later;
        // the flag is restored afterwards.
        boolean interrupted = false;
        while (true) {
            try {
                request.done.await();
                break;
            } catch (InterruptedException retry) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return request.result;
    }
}
