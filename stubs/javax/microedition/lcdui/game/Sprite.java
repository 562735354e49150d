// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.lcdui.game;

public class Sprite {
	public static final int TRANS_NONE = 0;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_ROT270 = 6;
	public static final int TRANS_MIRROR = 2;
}
