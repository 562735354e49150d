/*
 * Loads startup resources beyond the data files. It zeroes one animation state per dialog icon,
 * loads the four corner images by name, then reads the message texts: a short count followed by
 * that many UTF strings.
 */
package com.loader;

import app.game.GameCanvas;
import com.game.data.DataLoader;
import com.game.data.ResourcePaths;
import com.quatetia.GfxUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads what DataLoader.loadAll leaves out: the message texts (ResourcePaths.resPath), the
 * animation states of the dialog icons and the corner images of the choice frame.
 */
public final class Preloader {
    public static void init() {
        // One {keyframe, tick} state for each of the five dialog icons
        GameCanvas.dialogFrames = new byte[5][2];
        GfxUtil.cornerImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            GfxUtil.cornerImages[i] = GfxUtil.loadImage("corner" + i);
        }
        try {
            DataInputStream f = DataLoader.openStream(ResourcePaths.resPath);
            GameCanvas.messageTexts = new String[f.readShort()];
            // A read failure is only printed. The array then keeps the texts read so far and null
            // for the rest.
            for (int i = 0; i < GameCanvas.messageTexts.length; i++) {
                GameCanvas.messageTexts[i] = f.readUTF();
            }
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
