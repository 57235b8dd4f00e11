/*
 * Shows a SurfaceView on the first presentation-category display and reports that view's surface
 * to a Listener. start registers for display events on the main looper and runs update; each later
 * add, remove or change event runs update again, which keeps, rebuilds or tears down the
 * Presentation to match the first such display. Surface callbacks reach the listener only while
 * their own presentation is still current, and surfaceLive pairs each surfaceLost with an earlier
 * surfaceChanged. stop unregisters and tears down.
 */
package org.selvevio;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class ExternalDisplay implements DisplayManager.DisplayListener {
    /**
     * surfaceChanged can arrive several times for one surface, once per size or format change;
     * surfaceLost arrives once after it, whether the surface is destroyed or the presentation is
     * dismissed.
     */
    public interface Listener {
        void surfaceChanged(Surface surface, int width, int height);
        void surfaceLost();
    }

    private final Activity activity;
    private final Listener listener;
    private final DisplayManager displays;

    /**
     * True between start and stop; update and surfaceChanged do nothing while it is false.
     */
    private boolean active;
    private Presentation presentation;
    /**
     * -1 while no presentation exists, otherwise the id of the display the current presentation
     * was built for.
     */
    private int displayId = -1;
    /**
     * Set when surfaceChanged is delivered and cleared when surfaceLost is sent, so a later
     * surfaceDestroyed after dismiss stays silent.
     */
    private boolean surfaceLive;

    public ExternalDisplay(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        displays = (DisplayManager) activity.getSystemService(
                Context.DISPLAY_SERVICE);
    }

    public void start() {
        // A null DisplayManager leaves the object inert, and stop then returns early because
        // active stays false.
        if (active || displays == null) {
            return;
        }

        active = true;
        displays.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        // Picks up a display that is already connected, since the listener only reports later
        // events.
        update();
    }

    public void stop() {
        if (!active) {
            return;
        }

        active = false;
        displays.unregisterDisplayListener(this);
        dismiss();
    }

    /**
     * Fields are cleared before the listener and Presentation.dismiss run, so the surfaceDestroyed
     * caused by dismissing sees presentation != next and surfaceLive false.
     */
    private void dismiss() {
        final Presentation current = presentation;
        presentation = null;
        displayId = -1;

        if (surfaceLive) {
            surfaceLive = false;
            listener.surfaceLost();
        }

        if (current != null) {
            current.dismiss();
        }
    }

    private void update() {
        if (!active) {
            return;
        }

        final Display[] candidates = displays.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // With two presentation displays, only index 0 is used.
        final Display target = candidates.length == 0 ? null : candidates[0];
        if (target == null) {
            dismiss();
            return;
        }

        // Same display already shown: change events for it do not rebuild the presentation.
        if (presentation != null && target.getDisplayId() == displayId) {
            return;
        }

        // The old presentation goes first, so surfaceLost for it precedes surfaceChanged for the
        // new one.
        dismiss();
        final Presentation next = new Presentation(activity, target);
        final SurfaceView view = new SurfaceView(next.getContext());
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (presentation != next || !active) {
                    return;
                }

                surfaceLive = true;
                listener.surfaceChanged(holder.getSurface(), width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (presentation != next || !surfaceLive) {
                    return;
                }

                surfaceLive = false;
                listener.surfaceLost();
            }
        });
        next.setContentView(view);
        // Assigned before show, because the surface callbacks accept only the presentation stored
        // here.
        presentation = next;
        displayId = target.getDisplayId();
        try {
            next.show();
        } catch (RuntimeException display_unavailable) {
            // A failed show resets to no presentation; the next display event tries again through
            // update.
            dismiss();
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // Every event rescans all displays instead of using the id passed in.
        update();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        update();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        update();
    }
}
