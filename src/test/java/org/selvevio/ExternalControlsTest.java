package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.selvevio.Fixtures.*;

import android.app.AlertDialog;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class ExternalControlsTest {
    private TouchControls controls;

    /**
     * dx and dy are in design units, added to the centre of the control's idle sprite with the
     * same unit and scale as TouchControls.place.
     */
    private void touch(int action, String control, float dx, float dy) {
        float unit = controls.getHeight() / controls.theme.designHeight;
        for (OverlayTheme.Sprite sprite : controls.theme.sprites) {
            if (sprite.control.equals(control) && sprite.state.equals("idle")) {
                float x = (sprite.x + sprite.width * controls.theme.scale / 2) * unit + dx * unit;
                float y = (sprite.y + sprite.height * controls.theme.scale / 2) * unit + dy * unit;
                long now = SystemClock.uptimeMillis();
                // A single-pointer event at that spot with no meta state; the test fails when the
                // theme has no idle sprite for the control.
                controls.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
                return;
            }
        }
        fail("no " + control);
    }

    @Test
    public void touchControlsReachTheEngine() throws Exception {
        KeyboardExternalActivity game = launch(KeyboardExternalActivity.class).get();
        controls = (TouchControls) ((android.view.ViewGroup) game.findViewById(
                android.R.id.content)).getChildAt(0);
        String rows = new String(app().getAssets().open("overlay.tsv").readAllBytes());
        // Counts the lines that start a sprite row of the external layout; each match needs a
        // newline before it, so the file's first line never counts.
        assertEquals(rows.split("\nsprite\texternal\t").length - 1,
                controls.theme.sprites.size());

        touch(MotionEvent.ACTION_DOWN, "a", 0, 0);
        // Button a is bit 0 of the mask.
        assertEquals(1, Engine.buttons);
        touch(MotionEvent.ACTION_UP, "a", 0, 0);
        assertEquals(0, Engine.buttons);

        touch(MotionEvent.ACTION_DOWN, "dpad", 40, -40);
        // 40 design units right and up from the pad's centre sets up, bit 13, and right, bit 14,
        // together.
        assertEquals(1 << 13 | 1 << 14, Engine.buttons);
        touch(MotionEvent.ACTION_UP, "dpad", 40, -40);

        touch(MotionEvent.ACTION_DOWN, "stick", 0, 0);
        // Four travels down is past full tilt, so the stick is clamped to (0, 1).
        touch(MotionEvent.ACTION_MOVE, "stick", 0, 4 * controls.theme.travel);
        assertEquals(0, Engine.stickX, 1e-6);
        assertEquals(1, Engine.stickY, 1e-6);
        // Lifting reports an all-zero state even though the stick had moved.
        touch(MotionEvent.ACTION_UP, "stick", 0, 4 * controls.theme.travel);
        assertEquals(0, Engine.buttons);
        assertEquals(0, Engine.stickX + Engine.stickY, 0);
    }

    /** An output with its own id and no name of its own (Robolectric's builder gives neither). */
    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Reflection reaches into the framework's port to give each device an empty name and its
        // own id.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", "");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void chosenAudioOutputReachesTheEngine() {
        KeyboardExternalActivity game = launch(KeyboardExternalActivity.class).get();
        // The earpiece is expected to be left out, leaving two labels; item 1 is then the
        // Bluetooth output, whose id 9 must reach the engine although it was third in the device
        // list.
        ShadowBuild.setModel("");
        shadowOf(app().getSystemService(AudioManager.class)).setOutputDevices(List.of(
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2),
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 3),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 9)));
        game.chooseAudio();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio output", shadowOf(dialog).getTitle());
        assertEquals(List.of("Phone speaker", "Bluetooth audio"),
                List.of(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        assertEquals(Integer.valueOf(9), Engine.audioOutput);
    }

    @Test
    public void overlayThemeRowsAreCheckedAndFilteredByLayout() throws Exception {
        String layout = "layout\texternal\t-\t1080\tatlas.png\t2\t50\n";
        String sprite = "sprite\texternal\ta\t-\tidle\t0\t0\t10\t10\t5\t5\n";
        // Two alpha rows, of which the later 0.7 wins; the other layout's row and its sprite are
        // dropped.
        OverlayTheme theme = OverlayTheme.read(new StringReader("alpha\t0.5\n" + layout
                + "layout\tother\t-\t720\tother.png\t1\t9\n" + sprite
                + "sprite\tother\tb\t-\tidle\t0\t0\t1\t1\t1\t1\nalpha\t0.7\n"), "external");
        assertEquals(0.7f, theme.alpha, 0);
        assertEquals("atlas.png", theme.image);
        assertEquals(1080, theme.designHeight, 0);
        assertEquals(1, theme.sprites.size());
        // A non-numeric design height must be rejected, and a sprite with no layout row for
        // external must fail naming that layout.
        String[] broken = {layout.replace("1080", "tall") + sprite, sprite};
        String[] reasons = {"Invalid overlay theme", "Missing overlay theme layout: external"};
        for (int index = 0; index < broken.length; index++) {
            try {
                OverlayTheme.read(new StringReader(broken[index]), "external");
                fail(reasons[index]);
            } catch (IOException expected) {
                assertEquals(reasons[index], expected.getMessage());
            }
        }
    }

    @Test
    public void padDirectionHasADeadZoneAndWrapsNegativeAngles() {
        // 0.25 to the right still sits in the dead zone while 0.26 gives right, 1 << 14; straight
        // up is y = -1 and gives 1 << 13.
        assertEquals(0, PadMath.direction(0.25f, 0));
        assertEquals(1 << 14, PadMath.direction(0.26f, 0));
        assertEquals(1 << 13, PadMath.direction(0, -1));
    }
}
