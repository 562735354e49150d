/*
 * Pickup object that, for kind 109 only, follows a script, homes on or drifts toward the player,
 * or bounces around the screen, and pays out when touched. extraStats[0] picks the type: 0 runs
 * its script and then drifts toward the player, 1 runs its script and then bounces diagonally
 * between screen edges. While player.facingRight is set, both types home straight onto the player
 * instead. Touching the player adds extraStats[1] to the score bonus and grants an item for type
 * 1, then flag 64 pins the object to its screen spot until isReady lets it go idle.
 */
package app.game2;

import app.game.GameCanvas;
import app.sound.SoundManager;
import com.quatetia.GfxUtil;
import javax.microedition.lcdui.Graphics;

public final class PatrolEnemy extends Actor {
    /**
     * Bounce limit for type 1; a positive extraStats[3] overrides it.
     */
    private int maxTurns = 5;
    /**
     * Screen-relative Y recorded on pickup, so the collected object stays fixed on screen while
     * the camera scrolls.
     */
    private int baseY;

    /**
     * Per-tick speeds for the bouncing type: 3 sideways, 6 while rising and 4 while falling.
     */
    public static int SPEED_X = 3;
    public static int SPEED_Y = 6;
    public static int FALL_SPEED = 4;

    @Override
    public final void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);
    }

    @Override
    public final void loadFromArray(short[] data) {
        super.loadFromArray(data);
        switch (kind) {
            case 109:
                extraStats = new short[6];
                System.arraycopy(data, 15, extraStats, 0, 6);
                // data[15] is also extraStats[0], so scriptId starts as the type value, and
                // extraStats[4] replaces it unless that is -1.
                scriptId = data[15];
                // The score value starts at zero; SimpleEnemy sets extraStats[1] on the drops it
                // creates.
                extraStats[1] = 0;
                if (extraStats[4] != -1) {
                    scriptId = extraStats[4];
                }
                if (extraStats[3] > 0) {
                    maxTurns = extraStats[3];
                }
                // Once maxTurns is read, extraStats[3] becomes the bounce counter.
                extraStats[3] = 0;
                if (extraStats[2] != -1) {
                    setAnimId(extraStats[2]);
                }
                break;
        }
    }

    @Override
    public final boolean updateState() {
        switch (kind) {
            case 109:
                // Flag 64 marks a collected object: it is held at baseY on screen, and when
                // isReady the flag clears and the object goes idle.
                if (hasFlag(64)) {
                    posY = (short)(baseY + GameCanvas.cameraY);
                    if (isReady()) {
                        clearFlags(64);
                        setIdleState();
                    }
                    break;
                }
                // Pickup adds coins, and type 1 also grants item extraStats[2]. Hero.isNeedKeyHint
                // is held true only for the addItem call.
                if (overlaps(GameCanvas.player)) {
                    GameCanvas.scoreBonus += extraStats[1];
                    if (extraStats[0] == 0) {
                        if (SoundManager.musicOn && GameCanvas.screenWidth > 320) {
                            SoundManager.playSound(6);
                        }
                    } else if (extraStats[0] == 1) {
                        if (SoundManager.musicOn && GameCanvas.screenWidth > 320) {
                            SoundManager.playSound(6);
                        }
                        Hero.isNeedKeyHint = true;
                        GameCanvas.player.addItem(extraStats[2]);
                        Hero.isNeedKeyHint = false;
                        // A type 1 pickup near the top-left is pushed 45 down or 100 right, per
                        // axis, before its collected animation plays.
                        if (posY - GameCanvas.cameraY < 75) {
                            posY += 45;
                        }
                        if (posX - GameCanvas.cameraX < 100) {
                            posX += 100;
                        }
                    }
                    // Switches to the next animation id as the collected look and resets ageTicks
                    // to -1.
                    setAnimId((short)(animId + 1));
                    baseY = posY - GameCanvas.cameraY;
                    ageTicks = -1;
                    addFlags(64);
                    break;
                }
                // While player.facingRight is set, the object homes in. X moves a sixteenth of the
                // gap plus 1, so a gap of 64 steps 5, and it snaps within 2. Y snaps within 4.
                if (GameCanvas.player.facingRight) {
                    int deltaX = GameCanvas.player.posX - posX;
                    int deltaY = GameCanvas.player.posY - posY;
                    if (deltaX > 2 || deltaX < -2) {
                        posX = (short)(posX + (deltaX > 0 ? deltaX >> 4 : deltaX >> 4));
                        posX += deltaX > 0 ? 1 : -1;
                    } else {
                        posX = GameCanvas.player.posX;
                    }
                    if (deltaY > 4 || deltaY < -4) {
                        // Y steps a sixteenth of the gap rounded up, corrected for scroll: a gap
                        // of 32 with scrollSpeed 2 steps 1, and -32 steps -1.
                        posY = (short)(posY + (deltaY > 0
                                ? (deltaY + 15 >> 4) - GameCanvas.scrollSpeed + 1
                                : (deltaY >> 4) + GameCanvas.scrollSpeed - 1));
                    } else {
                        posY = GameCanvas.player.posY;
                    }
                } else {
                    // A positive extraStats[5] makes it drift with the scrolling screen.
                    if (extraStats[5] > 0) {
                        posY = (short)(posY + GameCanvas.scrollSpeed);
                    }
                    if (extraStats[0] == 0) {
                        // Type 0 runs its script first; once scriptId goes negative it drifts a
                        // quarter of the capped gap per tick.
                        advanceScript(false);
                        if (scriptId < 0) {
                            int deltaX = GameCanvas.player.posX - posX;
                            int deltaY = GameCanvas.player.posY - posY;
                            // Gaps past 60 become 20 and -20, giving X steps of 5 and -6; Y is
                            // capped at 40, giving steps of 10 and -11.
                            if (deltaX > 60) {
                                deltaX = 20;
                            }
                            if (deltaX < -60) {
                                deltaX = -20;
                            }
                            if (deltaY > 40) {
                                deltaY = 40;
                            }
                            if (deltaY < -40) {
                                deltaY = -40;
                            }
                            posX = (short)(posX + (deltaX >= 0 ? deltaX + 3 >> 2 : deltaX - 3 >> 2));
                            posY = (short)(posY + (deltaY >= 0 ? deltaY + 3 >> 2 : deltaY - 3 >> 2));
                        }
                    }
                    if (extraStats[0] == 1) {
                        // Type 1 runs its script while scriptId is positive; at zero or below it
                        // bounces.
                        if (scriptId > 0) {
                            advanceScript(false);
                        } else {
                            // The direction is drawn once from 5 to 8 and afterwards changes only
                            // on bounces.
                            if (!dirPicked) {
                                moveDir = GfxUtil.randomRange(5, 8);
                                dirPicked = true;
                            }
                            // Directions are 5 up-right, 6 up-left, 7 down-right and 8 down-left,
                            // bounded by screen X 12 to 372 and screen Y 580 at the bottom; the
                            // top limit is 0 going up-right and 60 going up-left.
                            switch (moveDir) {
                                case 5:
                                    posX = (short)(posX + SPEED_X);
                                    posY = (short)(posY - SPEED_Y);
                                    // Each edge hit counts a bounce; after maxTurns the direction
                                    // is kept and the object travels off screen. Both checks can
                                    // fire in one tick, adding 2 and leaving the second direction.
                                    if (extraStats[3] < maxTurns) {
                                        if (posX - GameCanvas.cameraX >= 372) {
                                            moveDir = 6;
                                            extraStats[3]++;
                                        }
                                        if (posY - GameCanvas.cameraY <= 0) {
                                            moveDir = 7;
                                            extraStats[3]++;
                                        }
                                    }
                                    break;
                                case 6:
                                    posX = (short)(posX - SPEED_X);
                                    posY = (short)(posY - SPEED_Y);
                                    if (extraStats[3] < maxTurns) {
                                        if (posX - GameCanvas.cameraX <= 12) {
                                            moveDir = 5;
                                            extraStats[3]++;
                                        }
                                        if (posY - GameCanvas.cameraY <= 60) {
                                            moveDir = 8;
                                            extraStats[3]++;
                                        }
                                    }
                                    break;
                                case 7:
                                    posX = (short)(posX + SPEED_X);
                                    posY = (short)(posY + FALL_SPEED);
                                    if (extraStats[3] < maxTurns) {
                                        if (posX - GameCanvas.cameraX >= 372) {
                                            moveDir = 8;
                                            extraStats[3]++;
                                        }
                                        if (posY - GameCanvas.cameraY >= 580) {
                                            moveDir = 5;
                                            extraStats[3]++;
                                        }
                                    }
                                    break;
                                case 8:
                                    posX = (short)(posX - SPEED_X);
                                    posY = (short)(posY + FALL_SPEED);
                                    if (extraStats[3] < maxTurns) {
                                        if (posX - GameCanvas.cameraX <= 12) {
                                            moveDir = 7;
                                            extraStats[3]++;
                                        }
                                        if (posY - GameCanvas.cameraY >= 580) {
                                            moveDir = 6;
                                            extraStats[3]++;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                // Runs for the moving cases only; the collected and just-touched cases break out
                // earlier.
                updateBounds();
                break;
            // Other kinds do nothing and still report true.
            default:
        }
        return true;
    }
}
