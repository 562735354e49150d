/*
 * Holds shared tables and flags for a class test. checkClass compares an object's runtime class
 * with the class named by the bytes in keyTable[0] and records a mismatch in bit 0 of flagBits.
 */
package app.game;

public final class ClassCheck {
    public static byte[][] keyTable = null;
    public static byte flagBits = 0;
    public static boolean ready = true;
    public static boolean checked = false;
    public static short[][] shortTable = null;
    public static short shortValue = 0;
    public static byte[] buffer = null;
    public static String[] nameTable = null;
    public static String[] nameTable2 = null;

    /** Sets bit 0 of flagBits when the object is null or not of the class named by keyTable[0]. */
    public static final void checkClass(final Object target) {
        // Bit 0 is sticky: once it is set, later calls skip the test. An exception, such as a
        // class that cannot be found, leaves the bits unchanged.
        if ((flagBits & 1) == 0) {
            try {
                byte mismatch;
                if (target != null && target.getClass().equals(Class.forName(new String(keyTable[0])))) {
                    mismatch = 0;
                } else {
                    mismatch = 1;
                }

                if (mismatch != 0) {
                    flagBits = (byte) (flagBits | 1);
                }
            } catch (final Exception ignored) {
            }
        }

    }
}
