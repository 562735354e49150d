// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.wireless.messaging;

public interface MessageConnection {
}
