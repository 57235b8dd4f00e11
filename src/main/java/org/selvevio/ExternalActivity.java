package org.selvevio;

import android.os.Bundle;
import android.view.Surface;

/**
 * Plays the game on an external display: the engine draws on the surface that ExternalDisplay
 * reports.
 */
public class ExternalActivity extends ImportActivity implements ExternalDisplay.Listener {
    private ExternalDisplay display;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        display = new ExternalDisplay(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        display.start();
    }

    @Override
    protected void onPause() {
        display.stop();
        super.onPause();
    }

    @Override
    public native void surfaceChanged(Surface surface, int width, int height);

    @Override
    public native void surfaceLost();
}
