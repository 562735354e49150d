/*
 * Opens game data files from the app's assets through the activity stored in GameCanvas, which
 * GameActivity.onCreate sets.
 */
package com.resource;

import app.game.GameCanvas;

import java.io.InputStream;

/**
 * Opens the game's data files. They live in the app's assets: "/bin/x" is the asset "bin/x".
 */
public final class ResourceLoader {
    /** Returns null for a missing file, like getResourceAsStream; reading it then throws */
    public static InputStream openStream(String path) {
        try {
            // Asset names are relative, so a leading slash is dropped. Any failure, including an
            // unset activity, yields null.
            return GameCanvas.activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        } catch (Exception e) {
            return null;
        }
    }
}
