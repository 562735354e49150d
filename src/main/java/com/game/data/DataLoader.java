/*
 * Loads the game's startup tables and, on demand, scene sections with the models they use, keeping
 * everything in shared static arrays. loadAll reads the config stream once: the stage count, its
 * offsets, four bounds, three counts that size the section, object and model caches, a
 * section-index list per stage, and a table of per-entry values held in parallel arrays. It then
 * hands off to StartupLoader.initialize. loadSection depends on the caches that loadAll sized,
 * fills a section slot and any model slots it names that are still empty, and skips slots already
 * filled. hasFlag reads the per-entry flags table.
 */
package com.game.data;

import com.tables.StartupLoader;
import com.quatetia.GfxUtil;
import java.io.DataInputStream;

public final class DataLoader {
   public static byte stageCount;
   public static short entryCount;
   public static short objectCount;
   public static short sectionCount;
   public static short modelCount;
   public static int[] offsets;
   public static short[] entryIds;
   public static short[] entryParams;
   /**
    * One array of section indices per stage, each sized by a short read just before its contents.
    */
   public static short[][] stageSections;
   public static byte[] kinds;
   public static byte[] flags;
   public static byte[] states;
   public static ModelData[] models;
   /**
    * These four hold -1 from the static block until loadAll reads them, and keep -1 if the config
    * read fails first.
    */
   public static short minX;
   public static short minY;
   public static short maxX;
   public static short maxY;
   public static ModelData[] objects;
   public static SceneData[] sections;

   /**
    * Callers own the returned stream and close it themselves.
    */
   public static final DataInputStream openStream(String path) throws Exception {
      return new DataInputStream(GfxUtil.openResource(path));
   }

   static {
      minX = -1;
      minY = -1;
      maxX = -1;
      maxY = -1;
   }

   public static void loadAll() {
      try {
         DataInputStream f = openStream(ResourcePaths.configPath);
         stageCount = f.readByte();
         // One more offset than stageCount is read, so stageCount 3 reads four ints.
         offsets = new int[stageCount + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = f.readInt();
         }

         // Reads follow the file layout exactly, so reordering any two reads shifts every later
         // value.
         minX = f.readShort();
         minY = f.readShort();
         maxX = f.readShort();
         maxY = f.readShort();
         sectionCount = f.readShort();
         objectCount = f.readShort();
         modelCount = f.readShort();
         sections = new SceneData[sectionCount];
         objects = new ModelData[objectCount];
         models = new ModelData[modelCount];
         stageSections = new short[stageCount][];

         int i;
         for(i = 0; i < stageCount; ++i) {
            stageSections[i] = new short[f.readShort()];

            for(int j = 0; j < stageSections[i].length; ++j) {
               stageSections[i][j] = f.readShort();
            }
         }

         // The entry count is a single signed byte, like stageCount.
         entryCount = f.readByte();
         entryIds = new short[entryCount];
         entryParams = new short[entryCount];
         kinds = new byte[entryCount];
         flags = new byte[entryCount];
         states = new byte[entryCount];

         // Each entry record is seven bytes: two shorts then three bytes, all stored at the same
         // index i.
         for(i = 0; i < entryCount; ++i) {
            entryIds[i] = f.readShort();
            entryParams[i] = f.readShort();
            kinds[i] = f.readByte();
            flags[i] = f.readByte();
            states[i] = f.readByte();
         }

         f.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs whether or not the config read above succeeded.
      StartupLoader.initialize();
   }

   /**
    * Needs loadAll first, since sections and models are sized there; index must also be below
    * sectionCount, and negative indices do nothing.
    */
   public static void loadSection(short index) {
      if (index >= 0) {
         if (sections[index] == null) {
            if (sections[index] == null) {
               try {
                  // With the default splitPath, index 5 opens "/bin/split/5.a"; its models come
                  // from "/bin/split/<id>.m".
                  DataInputStream f = openStream(ResourcePaths.splitPath + index + ".a");
                  sections[index] = SceneData.read(f);
                  f.close();
                  short[] modelIds = sections[index].modelIds;

                  // A model shared by several sections is read only once, because filled slots are
                  // skipped.
                  for(int i = 0; i < modelIds.length; ++i) {
                     if (models[modelIds[i]] == null) {
                        short modelIndex = modelIds[i];
                        if (models[modelIndex] == null) {
                           // Each model has its own try, so one failed model file does not stop
                           // the rest from loading.
                           try {
                              f = openStream(ResourcePaths.splitPath + modelIndex + ".m");
                              models[modelIndex] = ModelData.read(f);
                              f.close();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               System.gc();
            }
         }
      }
   }

   /**
    * All bits of flag must be set: flags 6 with flag 6 is true, with flag 3 false (6 & 3 = 2), and
    * flag 0 is always true.
    */
   public static final boolean hasFlag(int index, int flag) {
      return (flags[index] & flag) == flag;
   }
}
