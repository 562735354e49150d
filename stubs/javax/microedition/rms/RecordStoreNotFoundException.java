// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException {
	public RecordStoreNotFoundException(String s) {
		super(s);
	}
}
