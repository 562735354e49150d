/*
 * Mutable holder for one short value, starting at zero.
 */
package app.model;

public final class Box {
    public short value = 0;
}
