/*
 * Turns raw key states and touch presses into per-frame masks of held and pressed keys. The canvas
 * writes keys as keys go up and down, and touches call press. Once a frame, update folds both into
 * pressed (new this frame) and held (down now), and the query methods only read those two.
 * Everything is static, so all screens share one input state.
 */
package com.input;

/**
 * Key and touch input as bit masks: 1/2/4/8 up/down/left/right, 16 fire, 32/64/256/512 the
 * diagonals, 128 bomb, 1024/2048 skills, 4096 left soft key (OK), 8192 right soft key (back),
 * 16384 select. The canvas keeps keys up to date, update() runs once a frame before it is painted.
 */
public final class Tracker {
    /** Keys held down now, kept by GameCanvas.keyPressed/keyReleased */
    public static int keys = 0;
    /** Keys that went down since the last update, touch presses included */
    private static int down = 0;
    /** Keys held at the last update */
    private static int held = 0;
    /** Keys that went down at the last update; they count for one frame */
    private static int pressed = 0;

    /** Maps a key code (negative codes already folded by Math.abs) to its mask; 0 for other keys */
    public static int keyMask(int keyCode) {
        switch (keyCode) {
            case 1:     // up
            case 50:    // 2
                return 1;
            case 2:     // down
            case 56:    // 8
                return 2;
            case 3:     // left
            case 52:    // 4
                return 4;
            case 4:     // right
            case 54:    // 6
                return 8;
            case 5:     // select
            case 53:    // 5
                // Select and 5 both report fire and select at once.
                return 16 | 16384;
            case 49:    // 1
                return 32;
            case 51:    // 3
                return 64;
            case 48:    // 0
                return 128;
            case 55:    // 7
                return 256;
            case 57:    // 9
                return 512;
            case 42:    // *
                return 1024;
            case 35:    // #
                return 2048;
            case 6:     // left soft key
                return 4096;
            case 7:     // right soft key, the back key
                return 8192;
            default:
                return 0;
        }
    }

    /** Takes the held keys; keys that were not held at the last update count as pressed */
    public static void setKeys(int k) {
        // Only keys not held at the last update are recorded. keys itself is not changed here.
        down |= k & ~held;
    }

    /** Once a frame: keys gone down since the last update are pressed for this frame */
    public static void update() {
        // Example: held was up (1) and keys is up plus fire (17), so pressed becomes 16 and held
        // becomes 17. A touch press of a key still held from the last frame is masked out.
        pressed = (keys | down) & ~held;
        held = keys;
        down = 0;
    }

    /** A touch press of the keys in mask, seen for one frame at the next update */
    public static void press(int mask) {
        down |= mask;
    }

    /** True if any key of mask was pressed this frame */
    public static boolean isKey(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isPressed(int mask) {
        return isKey(mask);
    }

    public static boolean anyKey() {
        return pressed != 0;
    }

    /** True if any key of mask is held down */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Forgets the keys pressed and held, so a key still down counts again only when pressed again */
    public static void reset() {
        // down is kept, so a press recorded since the last update still counts at the next one.
        keys = 0;
        held = 0;
        pressed = 0;
    }

    /** Drops this frame's presses */
    public static void clear() {
        pressed = 0;
    }

    /** Drops every key, also the presses not yet seen */
    public static void clearAll() {
        reset();
        down = 0;
    }
}
