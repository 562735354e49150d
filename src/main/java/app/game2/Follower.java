package app.game2;

import app.game.GameCanvas;
import com.tables.StartupLoader;
import com.game.data.DataLoader;
import javax.microedition.lcdui.Graphics;

public final class Follower extends Actor {
    private Actor target;
    public short[] timers;
    public short layoutIndex = -1;

    public Follower(Actor target) {
        stats = new short[12];
        animState = new byte[2];

        this.target = target;
        level = 0;
        spriteId = 8;

        // Timer count comes from layout startVariant * 3 + 16 + level. For example, variant 2 at
        // level 0 uses layout 22.
        timers = new short[StartupLoader.layouts[GameCanvas.startVariant * 3 + 16 + this.level].length];
    }

    public final void render(Graphics g) {
        DataLoader.sections[spriteId].drawFrame(g, 0, animState[0], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, false);
    }

    /**
     * Resetting layoutIndex makes the next firing timer rebuild the layout index from the new
     * animId.
     */
    public final void selectAnim(short anim) {
        animId = anim;
        layoutIndex = -1;
    }

    public final void updateFollow() {
        int deltaX = target.posX - posX;
        int deltaY = target.posY - posY;

        // Moves a quarter of the gap per call, rounded away from zero. A gap of 10 steps 3, a gap
        // of -10 steps -4, a gap of 1 still steps 1, and no gap stays put.
        posX = (short)(posX + (deltaX >= 0 ? deltaX + 3 >> 2 : deltaX - 3 >> 2));
        posY = (short)(posY + (deltaY >= 0 ? deltaY + 3 >> 2 : deltaY - 3 >> 2));

        DataLoader.sections[spriteId].advance(animId, animState);
        for (int seg = 0; seg < timers.length; seg++) {
            // Timers fire only once below zero. This is one tick later than in Timeline.
            if (timers[seg] < 0) {
                // A negative layoutIndex means the layout index and timer array are rebuilt from
                // animId before the first spawn; a segment past the new layout's rows spawns nothing.
                if (layoutIndex < 0) {
                    layoutIndex = (short) (animId * 3 + 16 + level);
                    timers = new short[StartupLoader.layouts[animId * 3 + 16 + level].length];
                    if (seg >= timers.length)
                        break;
                }
                Projectile.spawnFromTable(this, StartupLoader.layouts[layoutIndex][seg][0], true);
                timers[seg] = StartupLoader.layouts[layoutIndex][seg][1];
            } else {
                timers[seg]--;
            }
        }
        if (animState[1] == 0) {
            DataLoader.sections[spriteId].setFrame(animId, animState[0]);
        }
    }

    /**
     * Stores the level and forces the next firing timer to rebuild its layout index.
     */
    public final void setLevel(short level) {
        this.level = level;
        layoutIndex = -1;
    }
}
