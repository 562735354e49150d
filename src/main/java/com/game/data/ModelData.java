/*
 * Holds one image loaded by path: read takes the path string from the stream and creates the
 * image, and dispose drops the reference so the image can be collected.
 */
package com.game.data;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * One image that sections draw from, read from splitPath + id + ".m": the file holds the image's
 * path as a UTF string, for example "/bin/split/3.png".
 */
public final class ModelData {
   public Image image;

   public static ModelData read(DataInputStream f) throws Exception {
      ModelData m = new ModelData();
      m.image = Image.createImage(f.readUTF());
      return m;
   }

   public void dispose() {
      image = null;
   }
}
