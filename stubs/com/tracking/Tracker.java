// Stand-in for the usage reporting service the app shipped with: it reports nothing.
package com.tracking;

public class Tracker {
	public static void report() {
	}
}
