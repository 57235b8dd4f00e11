/*
 * Stand-in for an external display (a device): a 1920x1080 presentation display added to
 * Robolectric's DisplayManager. Robolectric never creates a SurfaceView's surface by itself, so
 * createSurfaces() does what the device's compositor does: it hands each SurfaceView shown on a
 * presentation a surface and the display's size through its holder's callbacks.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

public final class ExternalScreen {
    private ExternalScreen() {}

    /** Plugs the display in; returns its id. */
    public static int connect() {
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = RuntimeEnvironment.getApplication()
                .getSystemService(DisplayManager.class);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    public static void disconnect(int id) {
        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void createSurfaces() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof Presentation) || !dialog.isShowing()) {
                continue;
            }
            Point size = new Point();
            ((Presentation) dialog).getDisplay().getRealSize(size);
            for (SurfaceView view : surfaceViews(dialog.getWindow().getDecorView(),
                    new ArrayList<>())) {
                ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
                Surface surface = new Surface(new SurfaceTexture(0));
                SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                        SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                        (proxy, method, arguments) -> method.getName().equals("getSurface")
                                ? surface : method.invoke(fake, arguments));
                for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    // The format is always RGBX_8888 here, whatever the display reports.
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, size.x, size.y);
                }
            }
        }
    }

    private static ArrayList<SurfaceView> surfaceViews(View view, ArrayList<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                surfaceViews(((ViewGroup) view).getChildAt(index), found);
            }
        }
        return found;
    }
}
