package org.selvevio;

import android.app.AlertDialog;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Plays the game on an external display: the engine draws on the surface that ExternalDisplay
 * reports, while the phone's own screen shows the touch controls.
 */
public class ExternalActivity extends ImportActivity implements ExternalDisplay.Listener {
    private ExternalDisplay display;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The phone's window is taken back from the engine for the controls.
        getWindow().takeSurface(null);
        getWindow().takeInputQueue(null);
        setContentView(new TouchControls(this));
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

    /** Lets the player choose the audio output; devices with no label are left out. */
    public void chooseAudio() {
        runOnUiThread(() -> {
            ArrayList<AudioDeviceInfo> devices = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (AudioDeviceInfo device : getSystemService(AudioManager.class)
                    .getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                String label = AudioChoices.name(device);
                if (label != null) {
                    devices.add(device);
                    labels.add(label);
                }
            }
            new AlertDialog.Builder(this)
                    .setTitle("Audio output")
                    .setItems(labels.toArray(new String[0]),
                            (dialog, which) -> audioOutputChosen(devices.get(which).getId()))
                    .show();
        });
    }

    @Override
    public native void surfaceChanged(Surface surface, int width, int height);

    @Override
    public native void surfaceLost();

    /** The touch controls' state: button bits, stick x and y in -1..1. */
    native void controlsChanged(long buttons, float stickX, float stickY);

    native void audioOutputChosen(int deviceId);
}
