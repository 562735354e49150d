/*
 * Reads one stage's map width and height: load opens the size file, skips to the stage's pair and
 * reads two shorts.
 */
package com.game.data;

import java.io.DataInputStream;

/**
 * A stage's map size in pixels, read from mapPath: one short width and one short height per
 * stage, stage 0 first. The looping levels wrap the camera to height - 640.
 */
public final class TileSet {
   public short width;
   public short height;

   public static TileSet load(byte stage) throws Exception {
      DataInputStream f = DataLoader.openStream(ResourcePaths.mapPath);
      // Each stage takes four bytes, so stage 2 starts at byte 8.
      f.skip(stage * 4);
      TileSet t = new TileSet();
      t.width = f.readShort();
      t.height = f.readShort();
      f.close();
      return t;
   }

   /** The sizes are all a map holds, so there is no tile state to reset. */
   public void clear() {
   }

   /** Nothing is held beyond the two sizes. */
   public void dispose() {
   }
}
