/*
 * Builds the overlay settings for one named layout from tab-separated text lines. An "alpha" line
 * applies to every layout, while "layout" and "sprite" lines are used only when their second field
 * equals the given name. Sprite lines give a control, direction, state, source rectangle and
 * position. After reading, the theme is rejected unless it has an image, positive design height
 * and scale, and at least one sprite.
 */
package org.selvevio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

final class OverlayTheme {
    static final class Sprite {
        String control;
        String direction;
        String state;
        float u, v, width, height, x, y;
    }

    float alpha = 1f;
    float designHeight;
    String image;
    float scale;
    float travel;
    final ArrayList<Sprite> sprites = new ArrayList<>();

    static OverlayTheme read(Reader source, String name) throws IOException {
        OverlayTheme theme = new OverlayTheme();
        BufferedReader file = new BufferedReader(source);
        try {
            for (String line; (line = file.readLine()) != null; ) {
                // split drops trailing empty strings, so a line ending in an empty field has too
                // few fields and is skipped. Unknown tags and other layouts' lines are ignored.
                String[] fields = line.split("\\t");
                if (fields.length == 2 && fields[0].equals("alpha")) {
                    theme.alpha = Float.parseFloat(fields[1]);
                    continue;
                }
                // fields[2] is not read. If several layout lines match, the last one wins.
                if (fields.length == 7 && fields[0].equals("layout") && fields[1].equals(name)) {
                    theme.designHeight = Float.parseFloat(fields[3]);
                    theme.image = fields[4];
                    theme.scale = Float.parseFloat(fields[5]);
                    theme.travel = Float.parseFloat(fields[6]);
                    continue;
                }
                if (fields.length == 11 && fields[0].equals("sprite") && fields[1].equals(name)) {
                    Sprite sprite = new Sprite();
                    sprite.control = fields[2];
                    sprite.direction = fields[3];
                    sprite.state = fields[4];
                    sprite.u = Float.parseFloat(fields[5]);
                    sprite.v = Float.parseFloat(fields[6]);
                    sprite.width = Float.parseFloat(fields[7]);
                    sprite.height = Float.parseFloat(fields[8]);
                    sprite.x = Float.parseFloat(fields[9]);
                    sprite.y = Float.parseFloat(fields[10]);
                    theme.sprites.add(sprite);
                }
            }
        } catch (NumberFormatException e) {
            // Any unparsable number fails the whole read.
            throw new IOException("Invalid overlay theme", e);
        }
        // alpha and travel are not range-checked.
        if (theme.image == null || theme.designHeight <= 0f || theme.scale <= 0f
                || theme.sprites.isEmpty()) throw new IOException("Missing overlay theme layout: " + name);
        return theme;
    }
}
