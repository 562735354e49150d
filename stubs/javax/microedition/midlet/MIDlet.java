// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.midlet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class MIDlet {
	private static Activity activity;

	// The Android start hands its Activity over before it creates the MIDlet.
	public static void setActivity(Activity a) {
		activity = a;
	}

	public static Activity getActivity() {
		return activity;
	}

	/**
	 * Public and without MIDletStateChangeException here, where MIDP declares startApp protected
	 * and able to throw it.
	 */
	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	// Opens the address in another app; false as MIDP does (the MIDlet need not exit first).
	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			throw new ConnectionNotFoundException(url);
		}
		return false;
	}

	// A J2ME runtime ends the MIDlet's virtual machine here, and the game's static state with it.
	public final void notifyDestroyed() {
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
