/*
 * Turns the phone's screen into a controller: each touch is tested against the idle sprites of the
 * overlay theme's "external" layout, folded into one button mask and one stick position, and sent
 * to ExternalActivity.controlsChanged when that state changes or a gesture ends. Positions are in
 * design units, turned into pixels by the view's height over the design height, so drawing and hit
 * tests both go through place(). onTouchEvent writes buttons, stickX and stickY, and onDraw reads
 * them to pick pressed sprites and move the stick knob.
 */
package org.selvevio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's screen as the controller while the game plays on an external display: draws the
 * overlay theme's sprites and hands the buttons, d-pad and stick to the engine through
 * ExternalActivity.
 */
@SuppressLint("ViewConstructor")
final class TouchControls extends View {
    /** Button controls in the order of their bits: a, b, x, y on 0-3, l to minus on 6-11. */
    private static final List<String> BUTTONS = Arrays.asList(
            "a", "b", "x", "y", "", "", "l", "r", "zl", "zr", "plus", "minus");
    /**
     * Directions in the order of their mask bits 12 to 15, so left is 1 << 12 and down is 1 << 15.
     */
    private static final List<String> DIRECTIONS = Arrays.asList("left", "up", "right", "down");

    private final ExternalActivity activity;
    final OverlayTheme theme;
    private final Bitmap atlas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The d-pad or stick that each pointer went down on, by pointer id. */
    private final SparseArray<String> owners = new SparseArray<>();
    private long buttons;
    private float stickX, stickY;

    TouchControls(ExternalActivity activity) {
        super(activity);
        this.activity = activity;
        try (Reader reader = new InputStreamReader(activity.getAssets().open("overlay.tsv"),
                StandardCharsets.UTF_8)) {
            theme = OverlayTheme.read(reader, "external");
            try (InputStream image = activity.getAssets().open(theme.image)) {
                atlas = BitmapFactory.decodeStream(image);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // The theme's alpha is a fraction scaled to the 0..255 range, so 0.5 gives
        // Math.round(127.5) = 128, applied alike to every sprite.
        paint.setAlpha(Math.round(theme.alpha * 255));
    }

    private float unit() {
        // Pixels per design unit: a design height of 1080 on a view 540 pixels high gives 0.5.
        return getHeight() / theme.designHeight;
    }

    /** Where a sprite stands on the view, in pixels. */
    private RectF place(OverlayTheme.Sprite sprite) {
        // Only the size is multiplied by the theme's scale: x 100, width 64, scale 2 and unit 0.5
        // give left 50 and right (100 + 128) * 0.5 = 114.
        float unit = unit();
        return new RectF(sprite.x * unit, sprite.y * unit,
                (sprite.x + sprite.width * theme.scale) * unit,
                (sprite.y + sprite.height * theme.scale) * unit);
    }

    /** The control's idle sprite: the button, the pad or the stick's base. */
    private OverlayTheme.Sprite base(String control) {
        for (OverlayTheme.Sprite sprite : theme.sprites) {
            if (sprite.control.equals(control) && sprite.state.equals("idle")) {
                return sprite;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rows draw in theme order, later ones over earlier ones; idle stick and d-pad sprites
        // always draw, and so does the stick's pressed sprite.
        for (OverlayTheme.Sprite sprite : theme.sprites) {
            boolean pressed = sprite.state.equals("pressed");
            RectF target = place(sprite);
            if (sprite.control.equals("stick")) {
                // The knob is drawn moved by the stick's position.
                if (pressed) {
                    target.offset(stickX * theme.travel * unit(), stickY * theme.travel * unit());
                }
            } else if (sprite.control.equals("dpad")) {
                if (pressed && (buttons & (1L << (12 + DIRECTIONS.indexOf(sprite.direction)))) == 0) {
                    continue;
                }
            } else if (pressed != ((buttons & bit(sprite.control)) != 0)) {
                continue;
            }
            canvas.drawBitmap(atlas, new Rect((int) sprite.u, (int) sprite.v,
                    (int) (sprite.u + sprite.width), (int) (sprite.v + sprite.height)),
                    target, paint);
        }
    }

    private static long bit(String control) {
        int index = BUTTONS.indexOf(control);
        return index < 0 ? 0 : 1L << index;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = event.getActionIndex();
            // A new pointer claims the d-pad or the stick whose idle area it lands in; where both
            // areas contain it, the stick, tried last, replaces the d-pad.
            for (String control : new String[] {"dpad", "stick"}) {
                OverlayTheme.Sprite sprite = base(control);
                if (sprite != null && place(sprite).contains(event.getX(index), event.getY(index))) {
                    owners.put(event.getPointerId(index), control);
                }
            }
        }
        // State is rebuilt from every pointer still down, so lifting one finger releases only what
        // it held, and a cancel drops them all.
        long nextButtons = 0;
        float nextX = 0, nextY = 0;
        for (int index = 0; index < event.getPointerCount(); index++) {
            if (index == lifted || action == MotionEvent.ACTION_CANCEL) {
                owners.remove(event.getPointerId(index));
                continue;
            }
            float x = event.getX(index), y = event.getY(index);
            String owner = owners.get(event.getPointerId(index));
            if (owner != null) {
                RectF area = place(base(owner));
                float offsetX = x - area.centerX(), offsetY = y - area.centerY();
                if (owner.equals("dpad")) {
                    // Dividing by half the pad's size makes each axis read -1..1 across the pad;
                    // PadMath turns that into direction bits, so 0.26 to the right gives 1 << 14.
                    nextButtons |= PadMath.direction(offsetX / (area.width() / 2),
                            offsetY / (area.height() / 2));
                } else {
                    // Offset over travel in pixels, clamped to the unit circle: a drag of 4 *
                    // travel straight down gives (0, 4), which its length of 4 scales to (0, 1).
                    nextX = offsetX / (theme.travel * unit());
                    nextY = offsetY / (theme.travel * unit());
                    float length = (float) Math.hypot(nextX, nextY);
                    if (length > 1) {
                        nextX /= length;
                        nextY /= length;
                    }
                }
                // A pointer holding the d-pad or the stick never presses buttons, even when it
                // crosses one.
                continue;
            }
            for (String control : BUTTONS) {
                OverlayTheme.Sprite sprite = control.isEmpty() ? null : base(control);
                if (sprite != null && place(sprite).contains(x, y)) {
                    nextButtons |= bit(control);
                }
            }
        }
        // Up and cancel always report, even when nothing changed, so each gesture ends with a sent
        // state; otherwise only changes reach the engine and cause a redraw.
        if (nextButtons != buttons || nextX != stickX || nextY != stickY
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            buttons = nextButtons;
            stickX = nextX;
            stickY = nextY;
            activity.controlsChanged(buttons, stickX, stickY);
            invalidate();
        }
        return true;
    }
}
