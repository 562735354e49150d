/*
 * Shared static holder: the initializer sets values to two zeros and leaves flags, names and
 * counter empty, and reset does nothing.
 */
package app.game;

public final class GameData {
    public static int[] values;
    public static boolean[] flags;
    public static String[] names;
    public static short counter;

    public static final void reset() {
    }

    static {
        int[] initialValues = new int[2];
        initialValues[0] = 0;
        initialValues[1] = 0;
        values = initialValues;
        flags = null;
        names = null;
        counter = 0;
    }
}
