package org.selvevio;

final class PadMath {
    // Diagonals are the sum of the two neighbouring cardinal bits.
    private static final long RIGHT = 1L << 14, UP = 1L << 13,
            LEFT = 1L << 12, DOWN = 1L << 15;
    // Eight 45-degree sectors starting at +x; positive y points down.
    private static final long[] DIRECTIONS = {
            RIGHT, RIGHT | DOWN, DOWN, DOWN | LEFT, LEFT, LEFT | UP, UP, UP | RIGHT
    };

    static long direction(float x, float y) {
        double magnitude = Math.hypot(x, y);
        // Dead zone: a stick deflection of 0.25 or less produces no buttons.
        if (magnitude <= 0.25) return 0;
        double angle = Math.atan2(y, x);
        // Rounds to the nearest octant and wraps negative angles. For example, (0, −1) gives −2,
        // which becomes 6 (UP).
        int index = ((int) Math.round(angle / (Math.PI / 4)) + 8) % 8;
        return DIRECTIONS[index];
    }
}
