/*
 * Builds a Box already holding the given short value.
 */
package app.model;

public final class BoxFactory {
    public static final Box wrap(short v) { Box b = new Box(); b.value = v; return b; }
}
