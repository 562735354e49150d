// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.io;

public class ConnectionNotFoundException extends java.io.IOException {
	public ConnectionNotFoundException(String s) {
		super(s);
	}
}
