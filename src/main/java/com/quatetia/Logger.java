/*
 * Writes an error message to the Android log under the tag Game.
 */
package com.quatetia;

import android.util.Log;

public final class Logger {
    public static void error(String message) {
        Log.e("Game", message);
    }
}
