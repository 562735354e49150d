/*
 * Frees the loaded models and asks the VM to collect garbage.
 */
package com.game.data;

/**
 * The loaded sections and models live in DataLoader; this frees what is left of them.
 */
public final class ResourceCache {
   /** The camera's focus changed, so what the old view used may go. */
   public static void clearCache() {
      // Only requests a collection; nothing is removed from DataLoader here.
      System.gc();
   }

   /** On exit: disposes every model still loaded. */
   public static void releaseAll() {
      for(int i = 0; i < DataLoader.modelCount; ++i) {
         // Each model is disposed and its slot cleared, leaving every entry below modelCount null.
         if (DataLoader.models[i] != null) {
            DataLoader.models[i].dispose();
            DataLoader.models[i] = null;
         }
      }

      System.gc();
   }
}
