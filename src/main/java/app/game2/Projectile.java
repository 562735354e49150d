/*
 * Spawns and runs the shots that actors fire. spawnFromTable turns each spec row of a spawn-table
 * entry into one projectile stored in a GameCanvas slot, then places and aims it by kind: kinds 0
 * and 6 fly at a fixed angle with acceleration, kind 1 steers toward the player for a while, and
 * kind 5 homes on a target point. update counts down any delay, advances the animation, and
 * releases shots that leave the camera area widened upward. Phase 1 moves the shot and checks
 * collisions; phase 2 plays the hit animation and releases the shot when it ends. Player-owned
 * shots hit visible actors with attribute 1, other shots hit GameCanvas.player, and shot
 * cancellers only stop opposing shots.
 */
package app.game2;

import app.game.GameCanvas;
import app.scene.GameScreen;
import app.sound.SoundManager;
import com.tables.StartupLoader;
import com.quatetia.GfxUtil;
import com.game.data.DataLoader;
import com.game.data.SceneData;

import javax.microedition.lcdui.Graphics;

public final class Projectile {
    public int velX;
    public int velY;
    /**
     * These six booleans mirror bits 32, 16, 8, 4, 2 and 1 of spec[11]; the update code reads
     * flags through hasFlag, and of these fields it reads only cancelsShots.
     */
    public boolean cancelsShots = false;
    public boolean bounces = false;
    public boolean stopsAtWall = false;
    public boolean splashes = false;
    public boolean homes = false;
    public boolean oneShot = false;
    /**
     * Picks the collision side: player-owned shots look for visible actors, the others look for
     * GameCanvas.player.
     */
    private boolean isPlayerOwned = false;
    public byte animStep = 0;
    public byte hitCount = 0;
    /**
     * Sequence and frame cursor, as in Actor; set to null by release.
     */
    private byte[] animState;
    public short age;
    public int speed;
    public short worldX;
    public short worldY;
    /**
     * Spawn offset; flag-4 shots keep this offset from their owner on every move.
     */
    public short localX;
    public short localY;
    public short accelX;
    public short accelY;
    public short damage;
    public short animStart;
    public short hitAnim;
    public short delay;
    public short kind;
    public short[] hitBox;
    /**
     * Slot number returned by GameCanvas.addProjectile and passed back to removeProjectile on
     * release.
     */
    public short slotHandle;
    private Actor owner;
    private boolean tracking = false;
    /**
     * Kind-1 steering lasts while trackTimer is positive and trackDir is nonzero; trackDir 2 means
     * the shot started with a larger y than the player, 1 otherwise.
     */
    private int trackTimer = 0;
    private int trackDir = 0;
    /**
     * For kind 5 the target y is kept relative to cameraY, and move adds cameraY back, so the
     * target scrolls with the camera.
     */
    public int targetX;
    public int targetY;
    /**
     * Counts ticks and wraps from 1000 to 0.
     */
    private int frameCounter = 0;
    public short animId;
    public short flags;
    public short phase;
    private SceneData sprites;
    /**
     * Same test as Actor.overlaps, but using this projectile's hitBox against the actor's bounds,
     * including the 50-unit widening around a Hero.
     */
    private boolean overlapsEntity(Actor other) {
        boolean result = true;
        if (other instanceof Hero &&
                Hero.itemDurations[6] > 0) {
            if (hitBox[0] > other.bounds[2] + 50 ||
                    other.bounds[0] - 50 > hitBox[2] ||
                    hitBox[1] > other.bounds[3] + 50 ||
                    other.bounds[1] - 50 > hitBox[3]) {
                result = false;
            }
        } else if (hitBox[0] > other.bounds[2] ||
                other.bounds[0] > hitBox[2] ||
                hitBox[1] > other.bounds[3] ||
                other.bounds[1] > hitBox[3]) {
            result = false;
        }
        return result;
    }
    /**
     * Plain box test with touching edges counted as overlap and no widening.
     */
    private boolean overlapsBox(short[] box) {
        return hitBox[0] <= box[2] && box[0] <= hitBox[2] &&
                hitBox[1] <= box[3] && box[1] <= hitBox[3];
    }
    /**
     * Spec layout: 0 kind, 1 sprite section, 2 start animation, 3 base damage, 4-5 passed to
     * cosScaled/sinScaled (5 is also the kind-1 speed), 6 hit animation, 7-8 acceleration, 9-10
     * offset, 11 flags, 12 delay.
     */
    public static void spawnFromTable(Actor owner, short tableRow, boolean isPlayerOwned) {
        short[][] rows = StartupLoader.spawnTable[tableRow];
        // Computed for the first kind-1 row and reused by the later rows of the same entry.
        int angle = -1;
        for (short row = 0; row < rows.length; row++) {
            short[] spec = rows[row];
            Projectile proj = new Projectile();
            proj.owner = owner;
            proj.isPlayerOwned = isPlayerOwned;
            proj.sprites = DataLoader.sections[spec[1]];
            // Owner stats must be built, because the owner's stats[4] is added to the base damage.
            proj.damage = (short) (spec[3] + owner.stats[4]);
            proj.animStart = spec[2];
            proj.hitAnim = spec[6];
            proj.delay = spec[12];
            proj.localX = spec[9];
            proj.localY = spec[10];
            proj.accelX = spec[7];
            proj.accelY = spec[8];
            proj.flags = spec[11];
            // With bit 1 the shot starts on the animation just before animStart; update can later
            // switch it to animStart.
            proj.animId = (proj.flags & 1) == 0 ? proj.animStart
                    : (short) (proj.animStart - 1);
            proj.cancelsShots = (spec[11] & 32) != 0;
            proj.bounces = (spec[11] & 16) != 0;
            proj.stopsAtWall = (spec[11] & 8) != 0;
            proj.splashes = (spec[11] & 4) != 0;
            proj.homes = (spec[11] & 2) != 0;
            proj.oneShot = (spec[11] & 1) != 0;
            proj.phase = 1;
            proj.animState = new byte[2];
            // The shot is stored in its slot before its position and hitBox are set further down
            // this loop body.
            proj.slotHandle = (short) GameCanvas.addProjectile(proj, isPlayerOwned ? 499 : 299);
            proj.kind = spec[0];
            switch (spec[0]) {
                default:
                    break;
                case 1:
                    // Kind 1 starts at the owner plus the spec offset and uses spec[5] as both
                    // velocity components and speed; move steers it toward the player for at most
                    // 20 ticks.
                    proj.worldX = (short) (proj.localX + owner.posX);
                    proj.worldY = (short) (proj.localY + owner.posY);
                    angle = angle < 0 ? GfxUtil.computeAngle(
                            GameCanvas.player.posX -
                                    proj.worldX,
                            GameCanvas.player.posY -
                                    proj.worldY - 60) :
                            angle;
                    proj.velX = spec[5];
                    proj.velY = spec[5];
                    proj.speed = spec[5];
                    proj.tracking = true;
                    // Records which side of the player's y the shot starts on; move ends steering
                    // once the shot crosses that y.
                    if (proj.worldY > GameCanvas.player.posY) {
                        proj.trackDir = 2;
                    } else {
                        proj.trackDir = 1;
                    }
                    proj.trackTimer = 20;
                    break;
                case 5:
                    proj.worldX = (short) (proj.localX + owner.posX);
                    proj.worldY = (short) (proj.localY + owner.posY);
                    proj.velX = (short) GfxUtil.cosScaled(spec[5], spec[4]);
                    proj.velY = (short) GfxUtil.sinScaled(spec[5], spec[4]);
                    proj.velY += GameCanvas.scrollSpeed;
                    // Shots from the hero's sprite aim straight ahead at a point 500 units lower
                    // in y than the spawn point, stored relative to the camera.
                    if (owner == GameScreen.heroSprite) {
                        proj.targetX = proj.worldX;
                        proj.targetY = proj.worldY - GameCanvas.cameraY - 500;
                    } else {
                        // Home in on the nearest enemy within 640 units.
                        int bestDist = 640;
                        // Scans the visible actors from last to first. bestDist only shrinks when
                        // a nearer attribute-1 actor is found, so the target set last is the
                        // nearest one; with distances 300 and then 200 the target ends at the 200
                        // actor. An actor that does not qualify, or any actor during game state
                        // 11, gives a fallback point 640 ahead if no target is set yet.
                        int idx = GameCanvas.visibleCount - 1;
                        while (idx >= 0) {
                            Actor target = GameCanvas.objects[GameCanvas.visibleIndices[idx]];
                            int dist;
                            if (target.hasAttr(1) &&
                                    GameCanvas.gameState != 11) {
                                int dx = Math.abs(proj.worldX - target.posX);
                                int dy = Math.abs(proj.worldY - target.posY);
                                dist = (int) Math.sqrt(dx * dx + dy * dy);
                                if (dist < bestDist) {
                                    proj.targetX = target.posX;
                                    proj.targetY = target.posY - GameCanvas.cameraY;
                                } else {
                                    dist = bestDist;
                                }
                            } else {
                                if (proj.targetX == 0 &&
                                        proj.targetY == 0) {
                                    proj.targetX = proj.worldX;
                                    proj.targetY = proj.worldY -
                                            GameCanvas.cameraY - 640;
                                }
                                dist = bestDist;
                            }
                            idx--;
                            bestDist = dist;
                        }
                        // With at most one visible object the fallback point replaces any target
                        // found above.
                        if (GameCanvas.visibleCount <= 1) {
                            proj.targetX = proj.worldX;
                            proj.targetY = proj.worldY -
                                    GameCanvas.cameraY - 640;
                        }
                    }
                    break;
                case 6:
                    // Kind 6 is placed relative to the camera origin rather than the owner.
                    proj.worldX = (short) (proj.localX + GameCanvas.cameraX + 192);
                    proj.worldY = (short) (proj.localY + GameCanvas.cameraY + 320);
                    proj.velX = (short) GfxUtil.cosScaled(spec[5], spec[4]);
                    proj.velY = (short) GfxUtil.sinScaled(spec[5], spec[4]);
                    proj.velY += GameCanvas.scrollSpeed;
                    break;
                case 0:
                    proj.worldX = (short) (proj.localX + owner.posX);
                    proj.worldY = (short) (proj.localY + owner.posY);
                    proj.velX = (short) GfxUtil.cosScaled(spec[5], spec[4]);
                    proj.velY = (short) GfxUtil.sinScaled(spec[5], spec[4]);
                    // The scroll speed is added once at spawn and then again during any delay.
                    proj.velY += GameCanvas.scrollSpeed;
                    break;
            }
            // hitBox is allocated last; updateBounds needs sprites and animState, both set above.
            proj.hitBox = new short[4];
            proj.updateBounds();
        }
    }
    /**
     * age goes back to 0, so isReady is false until update counts the new animation for at least
     * one tick.
     */
    private final void setAnim(short n) {
        this.animId = n;
        this.animState[1] = 0;
        this.animState[0] = 0;
        this.age = 0;
    }
    /**
     * Targets in state 1 or with a positive cooldown are skipped. Both Hero branches apply the
     * same steps, with the gauge taking damage before HP.
     */
    private void applyHitTo(Actor target) {
        if (target.state != 1 && target.cooldown <= 0) {
            if (target instanceof Hero) {
                if (!overlapsEntity(GameCanvas.player)) {
                    // Time warp blocks all damage. The projectile plays its hit animation unless it
                    // has flag 2.
                    if (Hero.timeWarpActive) {
                        if (!hasFlag(2)) {
                            setAnim(hitAnim);
                            phase = 2;
                        }
                        return;
                    }
                    if (GameScreen.fedGauge > 0) {
                        // The gauge absorbs 30 per damage point and the ship takes the rest. Gauge
                        // 100 and damage 5 give -50, then adjustHp(-50 / 30) = adjustHp(-1), because
                        // int division truncates toward zero.
                        GameScreen.fedGauge -= damage * 30;
                        Hero.flashOnHit = true;
                        if (GameScreen.fedGauge <= 0) {
                            // fedGauge is zero or negative here, so the leftover is passed as a
                            // negative HP change.
                            target.adjustHp(GameScreen.fedGauge / 30);
                            GameScreen.fedGauge = 0;
                            Hero.partialDimScreen = true;
                        }
                    } else {
                        target.adjustHp(-damage);
                        Hero.partialDimScreen = true;
                    }
                } else {
                    if (Hero.timeWarpActive) {
                        if (!hasFlag(2)) {
                            setAnim(hitAnim);
                            phase = 2;
                        }
                        return;
                    }
                    if (GameScreen.fedGauge > 0) {
                        GameScreen.fedGauge -= damage * 30;
                        Hero.flashOnHit = true;
                        if (GameScreen.fedGauge <= 0) {
                            target.adjustHp(GameScreen.fedGauge / 30);
                            GameScreen.fedGauge = 0;
                            Hero.partialDimScreen = true;
                        }
                    } else {
                        target.adjustHp(-damage);
                        Hero.partialDimScreen = true;
                    }
                }
            } else {
                // A SimpleEnemy whose extraStats[18] equals slotIndex + 1 takes no damage, and the
                // shot keeps its phase.
                if ((target instanceof SimpleEnemy) && target.extraStats[18] == target.slotIndex + 1) {
                    return;
                }
                target.adjustHp(-damage);
            }
            // Flag-2 projectiles never switch to their hit animation, so they can hit again.
            if (this.phase != 2 && !hasFlag(2)) {
                setAnim(hitAnim);
                this.phase = 2;
            }
        }
    }
    /**
     * Needs sprites and animState, so it must not run after release.
     */
    private final void updateBounds() {
        sprites.getBounds(animId, animState[0], hitBox);
        hitBox[0] += worldX;
        hitBox[1] += worldY;
        hitBox[2] += worldX;
        hitBox[3] += worldY;
    }
    public final void update() {
        // While delayed, the projectile only drifts with the scroll: no animation, culling or
        // collisions.
        if (delay > 0) {
            delay--;
            worldY += GameCanvas.scrollSpeed;
            updateBounds();
        } else {
            age++;
            advanceAnim();

            // The camera rectangle is widened by 640 on its min-y edge, so shots in that band stay
            // alive.
            if (!GfxUtil.intersects(hitBox, new int[]{
                    GameCanvas.cameraBounds[0], GameCanvas.cameraBounds[1] - 640,
                    GameCanvas.cameraBounds[2], GameCanvas.cameraBounds[3]
            })) {
                release();
            } else {
                switch (this.phase) {
                    case 1:
                        // The hero's ripple stops enemy shots: flag-2 shots vanish at once, and
                        // the others switch to their hit animation.
                        if (Hero.showRipple && !isPlayerOwned &&
                                Hero.isHitByRipple(worldX - GameCanvas.cameraX,
                                        worldY - GameCanvas.cameraY)) {
                            if (hasFlag(2)) {
                                release();
                            } else {
                                setAnim(hitAnim);
                                this.phase = 2;
                            }
                        } else if (!hasFlag(16) && isReady()) {
                            if (hasFlag(1)) {
                                setAnim(hitAnim);
                                this.phase = 2;
                            } else {
                                release();
                            }
                        } else {
                            if (hasFlag(1) && isReady()) {
                                setAnim(animStart);
                            }
                            move();
                            checkCollisions();
                        }
                        break;
                    case 2:
                        // Flag-2 shots go straight back to flight, so they keep hitting.
                        if (hasFlag(2)) {
                            setAnim(animStart);
                            this.phase = 1;
                        }
                        // A frame action of 3 plays sound 0 when music is on.
                        if (sprites.hasFrameAction(animId,
                                animState[0]) &&
                                sprites.getFrameAction(animId,
                                        animState[0]) == 3) {
                            if (SoundManager.musicOn) {
                                SoundManager.playSound(0);
                            }
                        }
                        // The shot is released when the hit animation finishes; before that it
                        // only checks collisions on frames that carry an action.
                        if (isReady()) {
                            release();
                        } else {
                            if (this.sprites != null &&
                                    this.sprites.hasFrameAction(this.animId,
                                            this.animState[0])) {
                                checkCollisions();
                            }
                        }
                        break;
                }
            }
        }
    }

    public final void draw(Graphics g) {
        // draw counts delay down as well, just as update and move do.
        if (delay > 0) {
            delay--;
        } else {
            sprites.drawFrame(g, animId, animState[0],
                    worldX - GameCanvas.cameraX,
                    worldY - GameCanvas.cameraY, false);
        }
    }
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
    /**
     * Drops the sprite, cursor and box and frees the slot; the shot must not be updated, moved or
     * drawn after this.
     */
    public final void release() {
        animState = null;
        sprites = null;
        hitBox = null;
        trackDir = 0;
        trackTimer = 0;
        tracking = false;
        GameCanvas.removeProjectile(slotHandle);
    }
    /**
     * Movement is picked in order: kind-1 steering, kind-5 homing, flag-4 riding on the owner, or
     * straight flight with acceleration.
     */
    public final void move() {
        if (delay > 0) {
            delay--;
            worldY += GameCanvas.scrollSpeed;
            this.updateBounds();
        } else {
            if (tracking) {
                trackTimer--;
                if (trackDir == 1) {
                    if (worldY > GameCanvas.player.posY) {
                        trackDir = 0;
                    }
                } else if (trackDir == 2) {
                    if (worldY < GameCanvas.player.posY) {
                        trackDir = 0;
                    }
                }
                if (trackTimer <= 0) {
                    trackTimer = 0;
                    trackDir = 0;
                }
                // After steering ends, the shot moves at twice its velocity each tick.
                if (trackDir == 0) {
                    this.worldX += velX * 2;
                    this.worldY += velY * 2;
                    velX += accelX;
                    velY += accelY;
                } else {
                    // Velocity is set to about 5 along the line from the player to the shot, then
                    // each component is flipped to point at the player: offset 30, 40 gives
                    // distance 50 and (3, 4), flipped to (-3, -4). If the y values are equal, the
                    // old velocity is kept.
                    if (worldY != GameCanvas.player.posY) {
                        float newVelX = (float) (
                                ((this.worldX - GameCanvas.player.posX) * 5) /
                                Math.sqrt(
                                        ((worldY -
                                                GameCanvas.player.posY) *
                                                (worldY -
                                                        GameCanvas.player.posY) +
                                                (this.worldX -
                                                        GameCanvas.player.posX) *
                                                        (this.worldX -
                                                                GameCanvas.player.posX))));
                        float newVelY = (float) (
                                ((worldY - GameCanvas.player.posY) * 5) /
                                Math.sqrt(
                                        ((worldY -
                                                GameCanvas.player.posY) *
                                                (worldY -
                                                        GameCanvas.player.posY) +
                                                (this.worldX -
                                                        GameCanvas.player.posX) *
                                                        (this.worldX -
                                                                GameCanvas.player.posX))));
                        velX = (short) (int)
                                Math.floor(newVelX);
                        velY = (short) (int)
                                Math.floor(newVelY);
                        if ((velY <= 0 ||
                                worldY >= GameCanvas.player.posY) &&
                                (velY >= 0 ||
                                        worldY <= GameCanvas.player.posY)) {
                            velY = -velY;
                        }
                        if ((velX <= 0 ||
                                this.worldX >= GameCanvas.player.posX) &&
                                (velX >= 0 ||
                                        this.worldX <= GameCanvas.player.posX)) {
                            velX = -velX;
                        }
                    }
                    this.worldX += velX;
                    this.worldY += velY;
                    velX += accelX;
                    velY += accelY;
                }
            } else if (kind == 5) {
                int dx = targetX - this.worldX;
                // targetY is stored relative to the camera, so cameraY is added back to compare it
                // with worldY.
                int dy = targetY + GameCanvas.cameraY - worldY;
                // Within 4 by 30 units the projectile plays its hit animation. Within 30 by 40 it
                // snaps onto the target.
                if (Math.abs(dx) <= 4 && Math.abs(dy) <= 30) {
                    setAnim(hitAnim);
                    phase = 2;
                }
                // Inside 30 by 40 units the shot snaps onto the target and skips the step below.
                if (Math.abs(dx) <= 30 && Math.abs(dy) <= 40) {
                    this.worldX = (short) targetX;
                    worldY = (short)
                            ((short) targetY + GameCanvas.cameraY);
                } else {
                    short oldX = this.worldX;
                    int step;
                    // Each step covers about an eighth of the remaining distance: dx 20 gives (20
                    // + 7) >> 3 = 3, and dx -20 gives -27 >> 3 = -4.
                    if (dx > 0) {
                        dx += 7;
                        step = dx >> 3;
                    } else {
                        dx += -7;
                        step = dx >> 3;
                    }
                    this.worldX = (short) (step + oldX);
                    worldY = (short)
                            ((dy > 0 ? (dy + 7 >> 3) : (dy + -7 >> 3)) +
                                    worldY);
                }
            } else if (hasFlag(4)) {
                // Flag-4 shots stay at their spawn offset from the owner and ignore velocity.
                this.worldX = (short) (owner.posX + localX);
                worldY = (short) (owner.posY + localY);
            } else {
                this.worldX += velX;
                worldY += velY;
                velX += accelX;
                velY += accelY;
            }
            this.updateBounds();
        }
    }
    public final boolean isReady() {
        // age is set back to 0 by setAnim and counted by update, so a shot is ready only after at
        // least one tick on its current animation.
        return age > 0 && animState[0] == 0 && animState[1] == 0;
    }
    public final void advanceAnim() {
        frameCounter++;
        if (frameCounter >= 1000) frameCounter = 0;

        // A negative animId skips animation.
        if (animId >= 0) {
            sprites.advance(animId, animState);
        }
    }
    private void checkCollisions() {
        if (isPlayerOwned) {
            // Shot-cancelling projectiles only cancel opposing projectiles not already in their hit
            // animation; they never damage actors. The scan covers slots 499 down to 0.
            if (cancelsShots) {
                int idx = 499;
                while (idx >= 0) {
                    if (GameCanvas.projectiles[idx] != null &&
                            !GameCanvas.projectiles[idx].isPlayerOwned &&
                            this.overlapsBox(GameCanvas.projectiles[idx].hitBox) &&
                            GameCanvas.projectiles[idx] != this &&
                            GameCanvas.projectiles[idx].animId !=
                                    GameCanvas.projectiles[idx].hitAnim) {
                        GameCanvas.projectiles[idx].setAnim(
                                GameCanvas.projectiles[idx].hitAnim);
                        GameCanvas.projectiles[idx].phase = 2;
                    }
                    idx--;
                }
            } else {
                // One other shot can hit every overlapping visible actor with attribute 1
                // in the same tick.
                int idx = GameCanvas.visibleCount - 1;
                while (idx >= 0) {
                    Actor target = GameCanvas.objects[GameCanvas.visibleIndices[idx]];
                    if (target.hasAttr(1) &&
                            overlapsEntity(target)) {
                        applyHitTo(target);
                    }
                    idx--;
                }
            }
        } else {
            // Enemy shot cancellers mirror the player-owned case and stop player-owned shots that
            // are not yet in their hit animation.
            if (cancelsShots) {
                int idx = 499;
                while (idx >= 0) {
                    if (GameCanvas.projectiles[idx] != null &&
                            GameCanvas.projectiles[idx].isPlayerOwned &&
                            this.overlapsBox(GameCanvas.projectiles[idx].hitBox) &&
                            GameCanvas.projectiles[idx] != this &&
                            GameCanvas.projectiles[idx].animId !=
                                    GameCanvas.projectiles[idx].hitAnim) {
                        GameCanvas.projectiles[idx].setAnim(
                                GameCanvas.projectiles[idx].hitAnim);
                        GameCanvas.projectiles[idx].phase = 2;
                    }
                    idx--;
                }
            } else if (overlapsEntity(GameCanvas.player)) {
                applyHitTo(GameCanvas.player);
            }
        }
    }
}
