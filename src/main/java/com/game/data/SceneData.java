/*
 * Holds the animation tables of one sprite section, and draws and steps its animations. read fills
 * the model ids, the velocity of each animation and the keyframes. Callers keep each animation's
 * progress in their own two-byte state, which drawAnimation draws and then moves on through
 * advance. The images come from DataLoader.models by the model ids stored in each keyframe, so
 * those models must be loaded before anything is drawn.
 */
package com.game.data;

import com.quatetia.GfxUtil;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One section of animated sprites, read from splitPath + id + ".a". An animation is a list of
 * keyframes, and an animation state is a byte[2] of {keyframe, tick inside the keyframe}.
 */
public final class SceneData {
   /**
    * The models this section draws from, as used by markUsed.
    */
   public short[] modelIds;
   public short animationCount;
   // Per animation: {deltaX, deltaY}, the velocity that goes with it.
   private short[][] deltas;
   // Per animation and keyframe: {length in ticks, left, top, right, bottom, action, param, tag},
   // then {model id, dx, dy} for each image drawn, centred at dx, dy from the origin.
   private short[][][] frames;

   /**
    * Stream order: model ids, animation count, then for each animation its deltas array, a short
    * keyframe count, and each keyframe as a length-prefixed short array.
    */
   public static SceneData read(DataInputStream f) throws Exception {
      SceneData s = new SceneData();
      s.modelIds = GfxUtil.readShortArray(f);
      s.animationCount = f.readShort();
      s.deltas = new short[s.animationCount][];
      s.frames = new short[s.animationCount][][];

      for(int i = 0; i < s.animationCount; ++i) {
         s.deltas[i] = GfxUtil.readShortArray(f);
         s.frames[i] = new short[f.readShort()][];

         for(int j = 0; j < s.frames[i].length; ++j) {
            s.frames[i][j] = GfxUtil.readShortArray(f);
         }
      }

      return s;
   }

   /**
    * Draws keyframe k of anim at x, y. Mirrored, each image is flipped and its dx negated.
    */
   public void drawFrame(Graphics g, int anim, int k, int x, int y, boolean mirror) {
      short[] frame = frames[anim][k];

      // Images start after the eight header shorts and take three shorts each, so a keyframe of
      // exactly eight shorts draws nothing.
      for(int i = 8; i < frame.length; i += 3) {
         Image image = DataLoader.models[frame[i]].image;
         // Mirrored at x 100 with dx 10, the image is centred at 90 instead of 110. dy is applied
         // the same way in both cases.
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
               mirror ? x - frame[i + 1] : x + frame[i + 1], y + frame[i + 2], Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   /** Draws the keyframe that state is on, then advances state by one tick. */
   public void drawAnimation(Graphics g, int anim, byte[] state, int x, int y, boolean mirror) {
      drawFrame(g, anim, state[0], x, y, mirror);
      advance(anim, state);
   }

   /**
    * One tick: at the end of a keyframe the next one starts, and after the last keyframe the state
    * is back at {0, 0}, which callers take as the end of the animation.
    */
   public void advance(int anim, byte[] state) {
      // With keyframes of 3 and 2 ticks, {0, 2} becomes {1, 0}, and {1, 1} becomes {0, 0}.
      if (++state[1] >= frames[anim][state[0]][0]) {
         state[1] = 0;
         if (++state[0] >= frames[anim].length) {
            state[0] = 0;
         }
      }
   }

   /**
    * A section keeps no playing position of its own (the caller's state holds it), so there is
    * nothing to set.
    */
   public void setFrame(int anim, int k) {
   }

   public short getSequenceCount(int anim) {
      return (short) frames[anim].length;
   }

   /**
    * Returns keyframe k's length in ticks, the first short of its row.
    */
   public short getFrameCount(int anim, int k) {
      return frames[anim][k][0];
   }

   /** The length of the whole animation in ticks. */
   public short getFrameLength(int anim) {
      short n = 0;

      // With keyframes of 3 and 2 ticks the sum is 5. The total is kept in a short.
      for(int k = 0; k < frames[anim].length; ++k) {
         n += frames[anim][k][0];
      }

      return n;
   }

   /** Copies {left, top, right, bottom} about the origin into bounds. */
   public void getBounds(int anim, int k, short[] bounds) {
      System.arraycopy(frames[anim][k], 1, bounds, 0, 4);
   }

   /** True when the keyframe carries an action (an action of -1 means none). */
   public boolean hasFrameAction(int anim, int k) {
      // Any negative action counts as none.
      return frames[anim][k][5] >= 0;
   }

   public short getFrameAction(int anim, int k) {
      return frames[anim][k][5];
   }

   public short getFrameParam(int anim, int k) {
      return frames[anim][k][6];
   }

   public short getFrameTag(int anim, int k) {
      return frames[anim][k][7];
   }

   public short getDeltaX(int anim) {
      return deltas[anim][0];
   }

   public short getDeltaY(int anim) {
      return deltas[anim][1];
   }

   /** Sets the bit of every model this section draws from: model id m is word m / 64, bit m % 64. */
   public void markUsed(long[] used) {
      for(int i = 0; i < modelIds.length; ++i) {
         // Model id 70 sets bit 6 of word 1, so used needs at least largest id / 64 + 1 words.
         used[modelIds[i] / 64] |= 1L << modelIds[i] % 64;
      }
   }

   /** Drops the animation tables; the models are disposed by whoever releases them. */
   public void release() {
      deltas = null;
      frames = null;
   }
}
