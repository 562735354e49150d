package com.game.data;

import java.io.DataInputStream;

public final class ResourcePaths {
   public static String configPath = "/bin/config.bin";
   public static String mapPath = "/bin/map.bin";
   public static String scenesPath = "/bin/scenes.bin";
   public static String animationPath = "/bin/animation.bin";
   public static String scriptPath = "/bin/script.bin";
   public static String questVarPath = "/bin/questvar.bin";
   public static String stringPath = "/bin/string.bin";
   public static String resPath = "/bin/res.bin";
   public static String choicePath = "/bin/choice.bin";
   public static String uiFormPath = "/bin/uiform.bin";
   public static String uiResPath = "/bin/uires.bin";
   public static String gameDataPath = "/bin/gameData.bin";
   public static String splitPath = "/bin/split/";
   public static String scriptDirPath = "/bin/Script/";
   public static String flyerPath = "/bin/flyer.bin";
   public static String cssPath = "CSS.bin";
   public static String loadPath = "load.bin";
   public static String keyArrayPath = "keyArray.bin";
   /**
    * Raw signed byte from "/bin/type"; stays 0 if that read fails.
    */
   public static int pathType = 0;

   /**
    * splitPath and scriptDirPath are never switched, so section files keep the same location under
    * both layouts.
    */
   public static void chooseDataPaths() {
      try {
         DataInputStream f = DataLoader.openStream("/bin/type");
         pathType = f.readByte();
         f.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Any type byte other than '0' switches to the packed data file names
      if (pathType != 48) {
         configPath = "/bin/datac";
         mapPath = "/bin/datam";
         scenesPath = "/bin/datas";
         animationPath = "/bin/dataa";
         scriptPath = "/bin/datass";
         stringPath = "/bin/datasss";
         flyerPath = "/bin/dataf";
         questVarPath = "/bin/dataq";
         gameDataPath = "/bin/datag";
         cssPath = "/bin/dataCC";
         choicePath = "/bin/dataccc";
         uiFormPath = "/bin/datau";
         uiResPath = "/bin/datauu";
         loadPath = "/bin/load";
         resPath = "/bin/datacg";
         keyArrayPath = "/bin/datak";
      }

   }
}
