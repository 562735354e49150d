// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.lcdui;

import android.app.Activity;

import javax.microedition.midlet.MIDlet;

public class Display {
	public static Display getDisplay(MIDlet m) {
		// New Display each call; MIDP returns one per MIDlet.
		return new Display();
	}

	// Shows the canvas as the Activity's content (on its UI thread; at once when already there).
	public void setCurrent(final Canvas c) {
		final Activity a = MIDlet.getActivity();
		a.runOnUiThread(new Runnable() {
			public void run() {
				a.setContentView(c);
				c.requestFocus();
			}
		});
	}
}
