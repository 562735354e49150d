/*
 * Draws two optional overlay effects, clouds as effect 0 and fireflies as effect 1, each switched
 * by a byte in enabled. render handles both each frame. The first call while an effect is enabled
 * but inactive loads its image and seeds its sprites, and later calls draw and move them. disable
 * clears only the enabled byte, so re-enabling resumes the sprites where they stopped instead of
 * seeding them again.
 */
package app.game;

import com.quatetia.GfxUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectRenderer {
    public static byte[] enabled = new byte[2];
    public static Image cloudImage = null;
    public static int[][] cloudPos = new int[2][2];
    public static int[] cloudSpeed = new int[2];
    public static boolean cloudActive = false;
    private static int cloudX = 0;
    private static int cloudY = 0;
    public static Image fireflyImage = null;
    public static int frameIndex = 0;
    public static int[][] fireflyPos = new int[10][2];
    public static int[][] fireflySpeed = new int[10][2];
    public static int[][] fireflyTrail = new int[10][2];
    public static boolean fireflyActive = false;

    /**
     * Valid effects are 0 and 1; negative values, such as a level's unset -1, are ignored.
     */
    public static void enable(final byte effect) {
        if (effect >= 0) enabled[effect] = 1;
    }

    // Firefly positions and speeds are fixed point values with 8 fractional bits.
    private static void resetFirefly(final int index) {
        // Half the fireflies start on the bottom edge at 163840 >> 8 = y 640 with a random x, and
        // the rest on the right edge at 98304 >> 8 = x 384 with a random y. Speeds of 512 to 2048
        // are 2 to 8 pixels per frame and are negated, so fireflies drift up and left.
        if (GfxUtil.randomRange(1, 2) % 2 == 0) {
            fireflyPos[index][0] = GfxUtil.randomRange(0, 384) << 8;
            fireflyPos[index][1] = 163840;
            fireflySpeed[index][0] = -GfxUtil.randomRange(512, 2048);
            fireflySpeed[index][1] = -GfxUtil.randomRange(512, 2048);
        } else {
            fireflyPos[index][0] = 98304;
            fireflyPos[index][1] = GfxUtil.randomRange(0, 640) << 8;
            fireflySpeed[index][0] = -GfxUtil.randomRange(512, 2048);
            fireflySpeed[index][1] = -GfxUtil.randomRange(512, 2048);
        }
    }

    public static void render(final Graphics graphics) {
        int index;
        if (enabled[1] > 0) {
            if (!fireflyActive) {
                fireflyActive = true;
                if (fireflyImage == null) {
                    fireflyImage = GfxUtil.loadImage("firefly");
                }

                for (index = 0; index < 10; ++index) {
                    fireflyPos[index][0] = fireflyPos[index][1] = fireflySpeed[index][0] = fireflySpeed[index][1] = fireflyTrail[index][1] = fireflyTrail[index][0] = 0;
                }

                for (index = 0; index < 10; ++index) {
                    resetFirefly(index);
                }
            }

            for (index = 0; index < 10; ++index) {
                // The image holds two 12 by 13 frames side by side, and frameIndex % 2 picks the
                // one at x 0 or 12, so all fireflies flicker in step. Each firefly is drawn before
                // it moves.
                graphics.drawRegion(fireflyImage, frameIndex % 2 * 12, 0, 12, 13, 0, fireflyPos[index][0] >> 8, fireflyPos[index][1] >> 8, 0);
                fireflyPos[index][0] += fireflySpeed[index][0];
                fireflyPos[index][1] += fireflySpeed[index][1];
                // Speeds are never positive, so only the top or left edge can be crossed, and the
                // firefly then respawns.
                if (fireflyPos[index][0] < 0 || fireflyPos[index][1] < 0) {
                    resetFirefly(index);
                }
            }

            ++frameIndex;
        }

        if (enabled[0] > 0) {
            if (!cloudActive) {
                cloudActive = true;
                cloudImage = GfxUtil.loadImage("cloud");

                for (index = 0; index < 2; ++index) {
                    cloudSpeed[index] = GfxUtil.randomRange(1, 3);
                }

                for (index = 0; index < 2; ++index) {
                    cloudPos[index][1] = GfxUtil.randomRange(GameCanvas.cameraBoundsWide[1], GameCanvas.cameraBoundsWide[3]);
                }

                // A failed load turns the effect off and leaves it inactive, so a later enable
                // tries the load again.
                if (cloudImage == null) {
                    disable((byte) 0);
                    cloudActive = false;
                    return;
                }
            }

            for (index = 0; index < 2; ++index) {
                cloudX = cloudPos[index][0] - GameCanvas.cameraX;
                cloudY = cloudPos[index][1] - GameCanvas.cameraY;
                // Anchor 3 centres the cloud on its point, and it is drawn only while it lies
                // within x -24 to 408 and y -36 to 676 of the camera.
                if (cloudX >= -24 && cloudX <= 408 && cloudY >= -36 && cloudY <= 676) {
                    graphics.drawImage(cloudImage, cloudX, cloudY, 3);
                }

                cloudPos[index][0] += cloudSpeed[index];
                // Once a cloud is 50 pixels past the right camera bound, it restarts at x 0 with a
                // new random row and speed.
                if (cloudPos[index][0] > GameCanvas.cameraBoundsWide[2] + 50) {
                    cloudPos[index][1] = GfxUtil.randomRange(GameCanvas.cameraBoundsWide[1], GameCanvas.cameraBoundsWide[3]);
                    cloudPos[index][0] = 0;
                    cloudSpeed[index] = GfxUtil.randomRange(1, 3);
                }
            }
        }

    }

    public static void disable(final byte effect) {
        if (effect >= 0) enabled[effect] = 0;
    }
}
