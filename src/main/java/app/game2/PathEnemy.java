/*
 * Boss-style enemy that runs a chain of movement scripts, one per path, and moves to the next path
 * when its HP falls past a per-path percentage. loadFromArray unpacks path starts, HP thresholds
 * and turn animations from the data row. updateState either runs the current path's script or,
 * while turning, glides the enemy to a fixed screen column and its home height before selectPath
 * loads the next script. adjustHp quarters all damage, is what starts a turn, and ignores damage
 * during one. Once dead and ready, updateMovement pays out score and experience, spawns the drop
 * range and schedules a purchase prompt.
 */
package app.game2;

import app.game.GameCanvas;
import app.scene.GameScreen;
import app.sound.SoundPlayer;
import com.quatetia.GfxUtil;
import com.quatetia.Logger;
import com.game.data.DataLoader;
import javax.microedition.lcdui.Graphics;

public final class PathEnemy extends Actor {
    /**
     * Script id for each path, with one extra trailing entry; index 0 is the opening script and
     * equals the initial scriptId.
     */
    private short[] pathStart;
    /**
     * Percent of max HP below which path idx + 1 hands over to the next path.
     */
    private short[] pathHpPercents;
    private short[] turnAnims;
    private byte pathIndex;
    private int walkTicks = 0;
    /**
     * While true, scripts pause, damage is ignored and the enemy glides toward the screen column;
     * turnTicks counts the glide.
     */
    private boolean turning = false;
    /**
     * Per-tick glide steps, computed on first use and recomputed whenever they are zero.
     */
    private int stepX = 0;
    private int stepY = 0;
    private int turnTicks = 0;
    /**
     * Screen-relative position taken when path 1 starts; the glide brings Y back to screenHomeY.
     */
    private short screenHomeY = 0;
    private short screenHomeX = 0;

    @Override
    public final void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);
        // The bar is 140 pixels wide, 70 above and left of the draw point; the fill scales with
        // HP, so 50 of 200 fills 35.
        if (stats[0] > 0) {
            g.setColor(0xc2fb);
            g.drawRoundRect(x - 70, y - 70, 140, 5, 2, 2);
            g.setColor(0xff0000);
            g.fillRoundRect(x - 70, y - 70 + 1, stats[0] * 140 / stats[1], 4, 2, 2);
        }
    }

    @Override
    public final void loadFromArray(short[] data) {
        super.loadFromArray(data);
        extraStats = new short[25];
        // data must hold at least 40 entries, since 25 values are copied from index 15.
        System.arraycopy(data, 15, extraStats, 0, 25);
        level = extraStats[4];
        pathCount = extraStats[7];
        // pathStart holds one more entry than the other arrays. With 2 paths, starts come from 6,
        // 8 and 10, thresholds from 9 and 11, and animations from 18 and 19.
        if (pathCount > 0) {
            pathStart = new short[pathCount + 1];
            pathHpPercents = new short[pathCount];
            turnAnims = new short[pathCount];
            for (int idx = 0; idx < pathCount; idx++) {
                pathStart[idx] = extraStats[idx * 2 + 6];
                pathHpPercents[idx] = extraStats[idx * 2 + 9];
                turnAnims[idx] = extraStats[idx + 18];
            }
            pathStart[pathCount] = extraStats[pathCount * 2 + 6];
        }
        tableIndex = extraStats[5];
        sequenceCount = DataLoader.sections[spriteId].getSequenceCount(0);
        animLength = DataLoader.sections[spriteId].getFrameLength(0);
        scriptId = extraStats[6];

        walkTicks = 0;
        turning = false;
        pathIndex = 0;
        // Flag 1024 lets updateState run scripts; it is set on every load.
        addFlags(1024);

        stepX = 0;
        stepY = 0;
    }

    @Override
    public final boolean updateState() {
        // A dead linked object (extraStats[2]) kills this enemy and counts a kill once, since
        // state 1 blocks repeats; the rest of the update is skipped on that tick.
        if (extraStats[2] >= 0 && GameCanvas.objects[extraStats[2]].stats[0] <= 0 && state != 1) {
            setState((byte) 1);
            GameCanvas.killCount++;
        } else {
            // Unless extraStats[3] is set, the enemy drifts down with the scrolling screen.
            if (extraStats[3] == 0) {
                posY = (short)(posY + GameCanvas.scrollSpeed);
            }
            applyActionEffect();
            if (super.updateState()) {
                updateBounds();
            } else {
                if (turning) {
                    // The check comes before the increment, so the glide moves 17 times with
                    // turnTicks 0 to 16, and the 18th call snaps X to cameraX + 192 and loads the
                    // next path.
                    if (turnTicks > 16) {
                        turnTicks = 0;
                        turning = false;
                        pathIndex = (byte)(pathIndex + 1);
                        selectPath(pathIndex);
                        stepX = 0;
                        stepY = 0;
                        posX = (short)(GameCanvas.cameraX + 192);
                        return true;
                    }
                    turnTicks++;
                    if (stepX == 0) {
                        // A sixteenth of the gap to cameraX + 192: from 100 with camera 0 the step
                        // is 5. A gap under 16 gives 0, so it is recomputed each tick.
                        stepX = (GameCanvas.cameraX + 192 - posX) / 16;
                    }
                    if (stepY == 0) {
                        stepY = (screenHomeY - (posY - GameCanvas.cameraY)) / 16;
                    }
                    posX = (short)(posX + stepX);
                    posY = (short)(posY + stepY);
                } else if (hasFlag(1024)) {
                    if (pathIndex <= 0) {
                        // On the opening script, its completion (true from advanceScript) starts
                        // path 1 and records the home screen position.
                        if (advanceScript(true)) {
                            selectPath((byte)1);
                            screenHomeY = (short)(posY - GameCanvas.cameraY);
                            screenHomeX = (short)(posX - GameCanvas.cameraX);
                        }
                    } else {
                        // Later paths keep running and the result is not used; only a turn started
                        // in adjustHp moves past them.
                        advanceScript(true);
                    }
                }
                updateBounds();
                // Touching the player deals 3 to this enemy, which adjustHp quarters to 1. Unless
                // time warp is active, the gauge drops to zero and the player loses a full max-HP
                // worth.
                if (GameCanvas.player.state != 1 && bounds[2] - bounds[0] != 0
                        && hasAttr(1) && overlaps(GameCanvas.player)) {
                    adjustHp(-3);
                    if (Hero.timeWarpActive) {
                        return true;
                    }
                    GameScreen.fedGauge -= GameScreen.fedGauge;
                    GameCanvas.player.adjustHp(-GameCanvas.player.stats[1]);
                }
                if (Hero.showRipple && stats[0] > 0
                        && Hero.isHitByRipple(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY)) {
                    // adjustHp quarters this to -2, because -5 >> 2 rounds toward negative
                    // infinity.
                    adjustHp(-5);
                }
            }
        }
        return true;
    }

    @Override
    public final void adjustHp(int amount) {
        // Damage and healing are both ignored while the player has flag 64 or during a turn.
        if (GameCanvas.player.hasFlag(64) || turning) {
            return;
        }
        if (amount < 0) {
            // Damage is quartered with an arithmetic shift: -50 becomes -13, -5 becomes -2 and -1
            // stays -1.
            stats[0] += amount >> 2;
            if (stats[0] <= 0) {
                stats[0] = 0;
                // Reaching zero clamps HP, calls setFrameRate and enters state 1; the turn check
                // below still runs.
                GameCanvas.setFrameRate();
                setState((byte) 1);
            }
            // A turn starts when HP falls below pathHpPercents[idx] percent of max while on path
            // idx + 1, if a later path exists. With max 200 and a threshold of 50, it triggers
            // below 100.
            if (pathIndex < pathCount && pathCount > 1) {
                for (int idx = 0; idx < pathCount; idx++) {
                    if (stats[0] < stats[1] * pathHpPercents[idx] / 100
                            && pathIndex == idx + 1 && idx + 1 < pathCount) {
                        setAnimId(turnAnims[idx]);
                        turning = true;
                        return;
                    }
                }
            }
        } else {
            // Healing adds in full and is capped at max HP in stats[1].
            stats[0] = (short)(stats[0] + amount);
            if (stats[0] > stats[1]) {
                stats[0] = stats[1];
            }
        }
    }

    private void selectPath(byte pathIdx) {
        // A negative start logs an error and leaves the current path and script cursor unchanged.
        if (pathStart[pathIdx] < 0) {
            Logger.error("invalid pathID , pathIDX = " + pathIdx);
            return;
        }
        int[] shakeEffect = new int[4];
        shakeEffect[0] = 1;
        shakeEffect[2] = 8;
        // Each successful switch also queues a screen effect built from this four-value array.
        GameCanvas.addScreenEffect(shakeEffect);
        this.pathIndex = pathIdx;
        // The script cursor restarts at row 0, column 0, step 0 of the new path's script.
        scriptId = pathStart[pathIdx];
        scriptRow = 0;
        scriptCol = 0;
        scriptStep = 0;
    }

    @Override
    public final void activate() {
        // Activating also activates the linked object, if one is set.
        if (extraStats[2] >= 0) {
            GameCanvas.objects[extraStats[2]].activate();
        }
        addFlags(4096);
    }

    @Override
    public final void onTick() {
        setAnimId(defaults[state][0]);
    }

    @Override
    public final void updateMovement() {
        if (canAct() && getAnimType() == 3) {
            // The sound index is the frame tag times 3 plus a random offset.
            SoundPlayer.playSound((byte)(DataLoader.sections[spriteId].getFrameTag(animId,
                    animState[0]) * 3 + GfxUtil.randomRange(0, 2) + 1));
        }
        // Runs on each call, before the death check, so the player's shield is set to 200 while
        // this enemy updates.
        GameCanvas.player.setShield((short)200);
        drawOrder = 0;
        // Death payout: adds stats[11] to the score tally and pending experience, then resets Hero
        // statics and clears enemy projectiles.
        if (ageTicks > 0 && isReady()) {
            GameCanvas.tallyScoreTarget += stats[11];
            GameCanvas.player.pendingExp += stats[11];
            Hero.resetStatics();
            GameCanvas.clearEnemyProjectiles();
            if (extraStats[23] > 0 && extraStats[24] > 0 && extraStats[24] > extraStats[23]) {
                // Clones each existing object in the inclusive range extraStats[23] to
                // extraStats[24] at a random offset around this enemy; both ends must be positive
                // with the end above the start, and the range is set to -1 afterwards so drops
                // happen once.
                for (int objIdx = extraStats[23]; objIdx <= extraStats[24]; objIdx++) {
                    if (GameCanvas.objects[objIdx] != null) {
                        Actor dropItem = GameCanvas.createObject(GameCanvas.objects[objIdx],
                                (short)(posX + GfxUtil.randomByte(200) - 100),
                                (short)(posY + GfxUtil.randomByte(150) - 75));
                        dropItem.addFlags(16);
                        dropItem.addFlags(8);
                        dropItem.extraStats[0] = 1;
                        dropItem.extraStats[4] = GameCanvas.objects[objIdx].extraStats[4];
                        dropItem.setAnimId(GameCanvas.objects[objIdx].extraStats[2]);
                    }
                }
                extraStats[23] = -1;
                extraStats[24] = -1;
            }
            if (extraStats[22] > 0) {
                // A positive extraStats[22] schedules a purchase prompt with a delay of 100.
                GameCanvas.purchasePending = true;
                GameCanvas.purchaseDelay = 100;
            }
            setIdleState();
        }
    }
}
