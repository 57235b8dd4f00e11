/*
 * Stand-in for the engine's side of ExternalActivity's native methods: it records and logs what the
 * Java code hands to the engine (the external display's surface and its size, or its loss, the
 * touch controls' state and the chosen audio output).
 */
package standin;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.selvevio.ExternalActivity;

@Implements(value = ExternalActivity.class, isInAndroidSdk = false)
public class EngineExternal extends Engine {
    @Implementation
    public void surfaceChanged(Surface next, int nextWidth, int nextHeight) {
        surface = next;
        width = nextWidth;
        height = nextHeight;
        surfaceLost = false;
        log("surfaceChanged(" + next + ", " + nextWidth + ", " + nextHeight + ")");
    }

    @Implementation
    public void surfaceLost() {
        surface = null;
        surfaceLost = true;
        log("surfaceLost()");
    }

    @Implementation
    protected void controlsChanged(long nextButtons, float nextStickX, float nextStickY) {
        buttons = nextButtons;
        stickX = nextStickX;
        stickY = nextStickY;
        log("controlsChanged(" + Long.toBinaryString(nextButtons) + ", " + nextStickX + ", "
                + nextStickY + ")");
    }

    @Implementation
    protected void audioOutputChosen(int device) {
        audioOutput = device;
        log("audioOutputChosen(" + device + ")");
    }
}
