/*
 * Drives the player's hero actor: each tick it turns held and pressed keys into a direction code,
 * moves the hero by its velocity plus the scroll speed, and runs state-specific logic for death,
 * pause, normal play, the skill and respawn. In normal play it ticks the attack or transform
 * timeline and the sub-skill timelines, and it switches animation only when the key code changes.
 * HP, shield, equipment-derived stats, item counts and timed item effects live partly in instance
 * fields and partly in statics shared with the screen and canvas code. Each frame, draw advances
 * the ripple wave, the pickup and hit animations and the frame counters. load must read fields in
 * exactly the order save writes them, and equipment and stats must be set, by load or resetStats,
 * before recomputeStats runs.
 */
package app.game2;

import app.game.GameCanvas;
import app.model.Box;
import app.model.BoxFactory;
import app.scene.GameScreen;
import app.sound.SoundManager;
import com.game.data.DataLoader;
import com.quatetia.GfxUtil;
import com.input.Tracker;
import com.tables.ItemTables;
import com.tables.StartupLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State 1 means dead: adjustHp sets it at zero HP, and isAlive tests it. onPause moves other
 * states to 2 and onResume returns 2 to 3. Key code 9 with a skill charge enters 4, and onRespawn
 * and respawn set 5, which waits for isReady before returning to 3.
 */
public final class Hero extends Actor {
    public static boolean fullDimScreen;
    public static boolean flashOnHit;
    public static boolean showDimEffect;
    public static boolean timeWarpActive;
    public static boolean partialDimScreen;
    public static boolean showRipple;
    /**
     * Set in onRespawn from the first frame length of a data section; setShield uses it after the
     * skill starts and again when it ends.
     */
    public static short shieldSkillTicks;
    public static int sleepState = 0;
    /**
     * Indices into subSkills: overdriveSkillSlot is ticked while item 4 runs and lightSkillSlot
     * while item 6 runs, and both also index the tower level and range arrays.
     */
    public static int firstSubSkillSlot = 1;
    public static int overdriveSkillSlot = 3;
    public static int lightSkillSlot = 4;
    /**
     * While transformTicks is above zero and this timeline exists, updateState ticks it instead of
     * the attack timeline. Items 20, 22 and 24 set it to 155 ticks.
     */
    public static Timeline transformTimeline = null;
    public static int transformTicks = 0;
    /**
     * While tiltHeld is set, key reading is suspended; tiltTicks counts down, and at zero the tilt
     * ends and the shadow frame returns to 0.
     */
    public static boolean tiltHeld = false;
    public static int tiltTicks = 0;
    public static int lockTicks = 5;
    public static int frameCounter = 0;
    /**
     * Three shadow frames are loaded lazily in stages 1 and 4; shadowFrameIndex picks the frame
     * that draw shows.
     */
    public static Image[] shadowImages = null;
    public static int shadowFrameIndex = 0;
    /**
     * Ripple wave state: rippleOffset starts at 0 and grows by rippleSpeed on every drawn frame.
     * rippleType -1 means no wave, so isHitByRipple returns false.
     */
    public static int rippleSpeed = 0;
    public static int rippleType = -1;
    public static short rippleX = 0;
    public static short rippleY = 0;
    public static int rippleOffset = 0;
    /**
     * Set whenever addItem accepts an item; draw plays the pickup animation and clears the flag
     * once both effectState bytes return to 0.
     */
    private static boolean effectActive = false;
    public static int overdriveCounter = 100;
    /**
     * Indexed directly by item id, so every id passed to addItem or useItem must be below 36.
     * itemDurations counts down the timed items 4 and 6.
     */
    public static int[] itemCounts = new int[36];
    public static boolean[] itemActive = new boolean[36];
    public static int[] itemDurations = new int[36];
    public static int overdriveDuration = 0;
    public static boolean[] itemFeedbackFlags = new boolean[7];
    public static boolean isNeedKeyHint = false;
    public static boolean pendingUse = false;
    public static boolean lowHealth = false;
    /**
     * Per-kind stack caps used by addItem: entries 0, 1 and 6 cap items 4, 6 and 8, and entry 5 is
     * shared by items 12, 20, 22 and 24.
     */
    public static int[] itemLimits = {20, 5, 10, 10, 10, 10, 3};
    public int experience;
    public int pendingExp;
    public short typeId2;
    public byte phase;
    /**
     * Direction or action code 0 to 11 computed in updateState; lastKeyState keeps the previous
     * tick's final code, so a change can trigger onTick.
     */
    public short keyState;
    public short lastKeyState;
    /**
     * Counts down once per updateState; while it is above zero, damage passed to adjustHp is
     * ignored and draw shows the shield animation.
     */
    public short shieldTicks;
    public boolean facingRight = false;
    public Timeline attack = null;
    /**
     * Five timeline slots: 0 and 1 tick whenever their tower level is above zero, while 3 and 4
     * tick only while items 4 and 6 run. resetStats never creates slot 2.
     */
    public Timeline[] subSkills = new Timeline[5];
    public Follower companion = null;
    public Box[] equipment = null;
    /**
     * Two-byte animation cursors for drawAnimation; an animation counts as finished when both
     * bytes are back at 0. hurtFxState is shared by the hit flash and the shield animation.
     */
    private byte[] hurtFxState = new byte[2];
    private byte[] effectState = new byte[2];
    private byte[] dimFxState = new byte[2];

    /**
     * Each slot is nulled before the array itself, so the images are released; the next time a
     * stage 1 or 4 frame is drawn, all three are loaded again.
     */
    private static void clearShadows() {
        if (shadowImages != null) {
            for (int i = 0; i < shadowImages.length; i++) {
                shadowImages[i] = null;
            }
        }
        shadowImages = null;
    }

    /**
     * Skipped while dialogLocked so moveByPhysics can lift the hero past the top edge. Otherwise
     * the hero is kept 15 inside the horizontal bounds and 25 inside the vertical ones; with
     * bounds 0,0,384,640 that means x from 15 to 369 and y from 25 to 615.
     */
    private final void clampPosition() {
        if (GameCanvas.dialogLocked) {
            return;
        }
        short minX = (short) (GameCanvas.cameraBounds[0] + 15);
        short maxX = (short) (GameCanvas.cameraBounds[2] - 15);
        short minY = (short) (GameCanvas.cameraBounds[1] + 25);
        short maxY = (short) (GameCanvas.cameraBounds[3] - 25);
        if (this.posX < minX) {
            this.posX = minX;
        } else if (this.posX > maxX) {
            this.posX = maxX;
        }
        if (this.posY < minY) {
            this.posY = minY;
        } else if (this.posY > maxY) {
            this.posY = maxY;
        }
    }

    // Phase 2 wears down the first equipment slot, phase 4 lowers the companion level.
    private void updateStatusEffects() {
        // done stays true only if the phase's decrement happened. If nothing could be lowered,
        // phase keeps its value; the equipment array must have at least one slot, and the
        // companion must exist.
        boolean done = true;
        switch (this.phase) {
            case 2: {
                // An empty slot or a value already at 0 leaves the stats untouched; otherwise the
                // lower value feeds the bonus lookup in recomputeStats.
                Box box = this.equipment[0];
                if (box != null && box.value > 0) {
                    box.value--;
                } else {
                    done = false;
                }
                if (done) {
                    this.recomputeStats();
                    this.phase = 0;
                }
                break;
            }
            case 4: {
                Follower follower = this.companion;
                // The timers array is resized to the layout for the new level, and layoutIndex -1
                // makes the next firing rebuild the layout index.
                if (follower.level > 0) {
                    follower.level--;
                    follower.layoutIndex = -1;
                    follower.timers = new short[StartupLoader.layouts[follower.animId * 3 + 16 + follower.level].length];
                } else {
                    done = false;
                }
                if (done) {
                    this.phase = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the fields in the order save writes them, drawOrder included at both of its positions.
     * An equipment value of -1 is an empty slot. recomputeStats runs last and needs stats and
     * equipment, and it rebuilds stats 1 to 4 while keeping the saved stats[0].
     */
    public static final Hero load(DataInputStream stream) throws Exception {
        Hero hero = new Hero();
        hero.typeId2 = stream.readShort();
        hero.phase = stream.readByte();
        hero.experience = stream.readInt();
        hero.kind = stream.readShort();
        hero.spriteId = stream.readShort();
        hero.drawOrder = stream.readShort();
        hero.typeId = stream.readShort();
        hero.velocityX = stream.readShort();
        hero.velocityY = stream.readShort();
        hero.level = stream.readShort();
        hero.drawOrder = stream.readShort();
        hero.tableIndex = stream.readShort();
        hero.stats = GfxUtil.readShortArray(stream);
        // The slot count is stored as one byte, and the loop reads one short per slot.
        byte count = stream.readByte();
        hero.equipment = new Box[count];
        for (int i = 0; i < count; i++) {
            short value = stream.readShort();
            hero.equipment[i] = value == -1 ? null : BoxFactory.wrap(value);
        }
        // A fresh companion is built and given the saved animation, level and layout index in that
        // order; setLevel comes before layoutIndex, so the saved index is the value that stays.
        hero.companion = new Follower(hero);
        hero.companion.selectAnim(stream.readShort());
        hero.companion.setLevel(stream.readShort());
        hero.companion.layoutIndex = stream.readShort();
        hero.recomputeStats();
        return hero;
    }

    /**
     * rippleOffset restarts at 0 so the wave grows outward from x,y, which useItem passes in
     * screen coordinates.
     */
    private static void useRipple(int type, int speed, short x, short y) {
        rippleSpeed = speed;
        rippleType = type;
        rippleOffset = 0;
        showRipple = true;
        rippleX = x;
        rippleY = y;
    }

    /**
     * Must stay in step with load field for field. A null equipment slot is written as -1, and the
     * slot count is written as one byte.
     */
    public static final void save(Hero hero, DataOutputStream stream) throws Exception {
        stream.writeShort(hero.typeId2);
        stream.writeByte(hero.phase);
        stream.writeInt(hero.experience);
        stream.writeShort(hero.kind);
        stream.writeShort(hero.spriteId);
        stream.writeShort(hero.drawOrder);
        stream.writeShort(hero.typeId);
        stream.writeShort(hero.velocityX);
        stream.writeShort(hero.velocityY);
        stream.writeShort(hero.level);
        stream.writeShort(hero.drawOrder);
        stream.writeShort(hero.tableIndex);
        GfxUtil.writeShortArray(stream, hero.stats);
        stream.writeByte(hero.equipment.length);
        for (int i = 0; i < hero.equipment.length; i++) {
            Box box = hero.equipment[i];
            if (box == null) {
                stream.writeShort(-1);
            } else {
                stream.writeShort(box.value);
            }
        }
        stream.writeShort(hero.companion.animId);
        stream.writeShort(hero.companion.level);
        stream.writeShort(hero.companion.layoutIndex);
    }

    /**
     * Type 0 is a vertical wave that spreads sideways and type 1 a horizontal one that spreads up
     * and down. For example, with type 0, rippleX 100 and rippleOffset 30, x 120 gives a distance
     * of 20, which is a hit, while x 140 is not.
     */
    public static boolean isHitByRipple(int x, int y) {
        switch (rippleType) {
            case 0:
                if (Math.abs(x - rippleX) <= rippleOffset) {
                    return true;
                }
                break;
            case 1:
                if (Math.abs(y - rippleY) <= rippleOffset) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public static void resetStatics() {}

    @Override
    public final void adjustHp(int amount) {
        // Damage path: it is dropped entirely while shielded, and the HP bar is not updated
        // either. Otherwise the screen effect fires, damageAccum grows by the damage, and the
        // first equipment slot and then the companion level are each lowered by one.
        if (amount < 0) {
            if (this.shieldTicks > 0) {
                return;
            }
            GameCanvas.addScreenEffect(new int[]{6, 6, 6});
            this.stats[0] += amount;
            GameCanvas.damageAccum -= amount;
            this.phase = 2;
            this.updateStatusEffects();
            this.phase = 4;
            this.updateStatusEffects();
            if (this.stats[0] <= 0) {
                // In game states 8 and 9, HP is held at 1 instead of killing the hero; in any
                // other state the hero enters state 1.
                if (GameCanvas.gameState != 8 && GameCanvas.gameState != 9) {
                    this.stats[0] = 0;
                    this.setState((byte) 1);
                } else {
                    this.stats[0] = 1;
                }
            }
        } else {
            // Healing is capped at stats[1]; for example, 80 HP with a maximum of 100 healed by 50
            // ends at 100.
            this.stats[0] += amount;
            if (this.stats[0] > this.stats[1]) {
                this.stats[0] = this.stats[1];
            }
        }
        // The HP bar is refreshed after both the damage and the heal path.
        GameScreen.updateHpWidth(this, (byte) 0);
    }

    @Override
    public final void draw(Graphics graphics, int x, int y) {
        // Shadow images are loaded only in stages 1 and 4 and dropped in other stages.
        if (GameCanvas.currentStage != 1 && GameCanvas.currentStage != 4) {
            if (shadowImages != null) {
                clearShadows();
            }
        } else {
            if (shadowImages == null) {
                if (shadowImages == null) {
                    shadowImages = new Image[3];
                }
                for (int i = 0; i < shadowImages.length; i++) {
                    shadowImages[i] = GfxUtil.loadImage("shadow" + (i + 1));
                }
            }
            // The shadow is anchored 25 left of and 15 below the hero's draw point.
            if (shadowImages[shadowFrameIndex] != null) {
                graphics.drawImage(shadowImages[shadowFrameIndex], x - 25, y + 15, 3);
            }
        }
        if (showRipple && GameScreen.clearImage != null) {
            // Each case splits the screen with a clip at the wave line and draws the clear image
            // on both sides, moving outward by rippleOffset from that line.
            switch (rippleType) {
                case 0:
                    graphics.setClip(0, 0, rippleX, 640);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 2, rippleX - rippleOffset - 18, 0, 20);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 3, rippleX - rippleOffset - 18, 320, 20);
                    graphics.setClip(rippleX, 0, 384, 640);
                    graphics.drawImage(GameScreen.clearImage, rippleX + rippleOffset + 18, 0, 24);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 1, rippleX + rippleOffset + 18, 320, 24);
                    if (rippleX - rippleOffset + GameScreen.clearWidth <= 0 && rippleX + rippleOffset - GameScreen.clearWidth >= 384) {
                        showRipple = false;
                    }
                    break;
                case 1:
                    graphics.setClip(0, rippleY, 384, 640);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 5, GameScreen.clearHeight - 5, rippleY + rippleOffset + 16, 36);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 4, -5, rippleY + rippleOffset + 16, 36);
                    graphics.setClip(0, 0, 384, rippleY);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 7, GameScreen.clearHeight - 5, rippleY - rippleOffset - 20, 20);
                    graphics.drawRegion(GameScreen.clearImage, 0, 0, GameScreen.clearWidth, GameScreen.clearHeight, 6, -5, rippleY - rippleOffset - 20, 20);
                    if (rippleY - rippleOffset + GameScreen.clearWidth <= 0 && rippleY + rippleOffset - GameScreen.clearWidth >= 640) {
                        showRipple = false;
                    }
                    break;
                default:
                    break;
            }
            // The wave line moves with the scroll, and its spread grows by rippleSpeed on every
            // drawn frame; the clip is then reset to the 384 by 640 screen.
            rippleY += GameCanvas.scrollSpeed;
            rippleOffset += rippleSpeed;
            graphics.setClip(0, 0, 384, 640);
        }
        if (DataLoader.sections[5] != null && effectActive) {
            DataLoader.sections[5].drawAnimation(graphics, 36, this.effectState, x, y, false);
            if (this.effectState[0] == 0 && this.effectState[1] == 0) {
                effectActive = false;
            }
        }
        // Both counters advance once per drawn frame rather than per update tick.
        frameCounter++;
        if (GameScreen.fedGauge < 3000) {
            GameScreen.fedGauge++;
        }
        // frameCounter wraps to 0 after 30000, and fedGauge stops at 3000.
        if (frameCounter > 30000) {
            frameCounter = 0;
        }
        super.draw(graphics, x, y);
        // The overlays below are skipped while the hero is dead.
        if (this.state != 1) {
            if (flashOnHit) {
                // The hit flash and the dim effect each end by clearing their own flag once their
                // cursor is back at 0,0.
                DataLoader.sections[6].drawAnimation(graphics, 19, this.hurtFxState, x, y, false);
                if (this.hurtFxState[0] == 0 && this.hurtFxState[1] == 0) {
                    flashOnHit = false;
                }
            }
            if (partialDimScreen) {
                DataLoader.sections[6].drawAnimation(graphics, 20, this.dimFxState, x, y, false);
                if (this.dimFxState[0] == 0 && this.dimFxState[1] == 0) {
                    partialDimScreen = false;
                }
            }
            // The companion is drawn only when tower slot 2 has a level, which is the same
            // condition updateState uses to move it.
            if (GameScreen.towerLevels[2] > 0) {
                this.companion.render(graphics);
            }
            if (this.shieldTicks > 0) {
                DataLoader.sections[6].drawAnimation(graphics, 1, this.hurtFxState, x, y, false);
            }
            if (this.canAct() && GameCanvas.gameState == 3) {
                this.getAnimType();
            }
        }
    }

    /**
     * A shield only ever lengthens: shieldTicks 50 raised to 200 restarts the shield animation,
     * while a request for 30 changes nothing.
     */
    public final void setShield(short ticks) {
        if (this.shieldTicks < ticks) {
            this.shieldTicks = ticks;
            this.hurtFxState[0] = 0;
            this.hurtFxState[1] = 0;
        }
    }

    public final void applyValue(short value, byte slot) {
        // Slot 0 replaces the attack timeline unless it already has that index, releasing the old
        // one and loading its data section; slot 1 writes stats[3].
        switch (slot) {
            case 0:
                if (this.attack != null) {
                    if (this.attack.index == value) {
                        break;
                    }
                    this.attack.release();
                    this.attack = null;
                }
                this.attack = Timeline.create(value, this);
                DataLoader.loadSection(this.attack.sectionId);
                break;
            case 1:
                this.stats[3] = value;
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean updateState() {
        // At 30% or less, for example 30 of 100 HP giving 30, the warning effect is queued and
        // lowHealth is set. The empty-slot check keeps it from being queued again while one is
        // showing.
        if (this.stats[0] * 100 / this.stats[1] <= 30 && GameCanvas.screenEffects[0] == null) {
            GameCanvas.addScreenEffect(new int[]{6, 6, 6});
            lowHealth = true;
        }
        // Combined keys are tested first, so a diagonal wins over its single keys. 32 or 1+4 gives
        // 5, 64 or 1+8 gives 6, 256 or 2+4 gives 7, and 512 or 2+8 gives 8. Then 1, 2, 4 and 8
        // give 1 to 4. Held 128, 2048 and 1024 give 9, 10 and 11, and nothing gives 0. While
        // tiltHeld, keys are not read and tiltTicks counts down instead.
        if (!tiltHeld) {
            // Key combinations map to directions, diagonals and special actions.
            this.keyState = !Tracker.isHeld(32) && !Tracker.isPressed(32) && (!Tracker.isHeld(1) || !Tracker.isHeld(4))
                    && (!Tracker.isPressed(1) || !Tracker.isPressed(4))
                    ? !Tracker.isHeld(64) && !Tracker.isPressed(64) && (!Tracker.isHeld(1) || !Tracker.isHeld(8))
                    && (!Tracker.isPressed(1) || !Tracker.isPressed(8))
                    ? !Tracker.isHeld(256) && !Tracker.isPressed(256) && (!Tracker.isHeld(2) || !Tracker.isHeld(4))
                    && (!Tracker.isPressed(2) || !Tracker.isPressed(4))
                    ? !Tracker.isHeld(512) && !Tracker.isPressed(512) && (!Tracker.isHeld(2) || !Tracker.isHeld(8))
                    && (!Tracker.isPressed(2) || !Tracker.isPressed(8))
                    ? !Tracker.isHeld(1) && !Tracker.isPressed(1)
                    ? !Tracker.isHeld(2) && !Tracker.isPressed(2)
                    ? !Tracker.isHeld(4) && !Tracker.isPressed(4)
                    ? !Tracker.isHeld(8) && !Tracker.isPressed(8)
                    ? Tracker.isHeld(128) ? (short) 9
                    : Tracker.isHeld(2048) ? (short) 10 : Tracker.isHeld(1024) ? (short) 11 : (short) 0 : (short) 4
                    : (short) 3 : (short) 2 : (short) 1 : (short) 8 : (short) 7 : (short) 6 : (short) 5;
        } else if (tiltTicks > 0) {
            tiltTicks--;
        } else {
            tiltTicks = 0;
            tiltHeld = false;
            shadowFrameIndex = 0;
        }
        // Code 9 starts the skill, so it is cleared in game state 9.
        if (this.keyState == 9 && GameCanvas.gameState == 9) {
            this.keyState = 0;
        }
        // Movement happens before the state logic, so clampPosition sees this tick's position.
        this.moveByPhysics();
        // ageTicks stops at Short.MAX_VALUE instead of wrapping negative.
        if (this.ageTicks < Short.MAX_VALUE) {
            ++this.ageTicks;
        }
        if (this.shieldTicks > 0) {
            --this.shieldTicks;
        }
        switch (this.state) {
            case 1: {
                this.clampPosition();
                this.updateMovement();
                break;
            }
            case 2: {
                this.clampPosition();
                if (this.keyState != this.lastKeyState) {
                    this.onTick();
                }
                break;
            }
            case 3: {
                Tracker.isHeld(16);
                if (GameScreen.towerLevels[2] > 0) {
                    // The companion level follows the tower 2 level minus one, and it is set only
                    // when they differ.
                    if (this.companion.level != GameScreen.towerLevels[2] - 1) {
                        this.companion.setLevel((short) (GameScreen.towerLevels[2] - 1));
                    }
                    this.companion.updateFollow();
                }
                this.clampPosition();
                if (transformTicks > 0 && transformTimeline != null) {
                    transformTicks--;
                    transformTimeline.tick();
                } else {
                    this.attack.tick();
                }
                // Sub-skills 0 and 1 use the index range plus level minus one; for example, range
                // 10 at level 3 gives 12. The index is written only when it differs.
                for (int i = 0; i < 2; i++) {
                    if (GameScreen.towerLevels[i] > 0) {
                        if (this.subSkills[i].index != GameScreen.towerRanges[i] + GameScreen.towerLevels[i] - 1) {
                            this.subSkills[i].index = (short) (GameScreen.towerRanges[i] + GameScreen.towerLevels[i] - 1);
                        }
                        this.subSkills[i].tick();
                    }
                }
                // Items 4 and 6 tick their skill slots once per tick until their durations, set in
                // useItem, reach 0.
                if (itemActive[4] && itemDurations[4] > 0) {
                    itemDurations[4]--;
                    if (this.subSkills[overdriveSkillSlot].index != GameScreen.towerRanges[overdriveSkillSlot] + GameScreen.towerLevels[overdriveSkillSlot] - 1) {
                        this.subSkills[overdriveSkillSlot].index = (short) (GameScreen.towerRanges[overdriveSkillSlot] + GameScreen.towerLevels[overdriveSkillSlot] - 1);
                    }
                    this.subSkills[overdriveSkillSlot].tick();
                }
                if (itemActive[6] && itemDurations[6] > 0) {
                    itemDurations[6]--;
                    if (this.subSkills[lightSkillSlot].index != GameScreen.towerRanges[lightSkillSlot] + GameScreen.towerLevels[lightSkillSlot] - 1) {
                        this.subSkills[lightSkillSlot].index = (short) (GameScreen.towerRanges[lightSkillSlot] + GameScreen.towerLevels[lightSkillSlot] - 1);
                    }
                    this.subSkills[lightSkillSlot].tick();
                }
                switch (this.keyState) {
                    case 9: {
                        // The skill needs a charge in stats[5]; it clears enemy projectiles,
                        // grants the shield and enters state 4, where updateSkillState spends the
                        // charge.
                        if (this.stats[5] > 0) {
                            GameCanvas.clearEnemyProjectiles();
                            this.setShield(shieldSkillTicks);
                            this.setState((byte) 4);
                        }
                        break;
                    }
                    case 10:
                    case 11: {
                        break;
                    }
                    default: {
                        // The codes are rewritten before onTick. 5 after 3 or 7 after 4 keeps the
                        // current animation. A release to 0 after 3 or 4 becomes 6 or 8. When
                        // isReady holds, 5 becomes 3, 7 becomes 4, and 6 or 8 become 0. Any other
                        // change of code calls onTick directly.
                        if (this.keyState == 5 && this.lastKeyState == 3 || this.keyState == 7 && this.lastKeyState == 4) break;
                        if (this.keyState == 0 && (this.lastKeyState == 3 || this.lastKeyState == 4)) {
                            this.keyState = this.lastKeyState == 3 ? (short) 6 : 8;
                            this.onTick();
                            break;
                        }
                        if (this.keyState == 5 && this.isReady()) {
                            this.keyState = 3;
                            this.onTick();
                            break;
                        }
                        if (this.keyState == 7 && this.isReady()) {
                            this.keyState = 4;
                            this.onTick();
                            break;
                        }
                        if (!(this.keyState == 6 || this.keyState == 8) || !this.isReady()) {
                            if (this.keyState == this.lastKeyState) break;
                            this.onTick();
                            break;
                        }
                        this.keyState = 0;
                        this.onTick();
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.clampPosition();
                this.updateSkillState();
                break;
            }
            case 5: {
                if (this.isReady()) {
                    this.setState((byte) 3);
                }
                break;
            }
            default:
                break;
        }
        // lastKeyState stores the rewritten code, so the next tick compares against what was
        // actually applied.
        this.lastKeyState = this.keyState;
        return true;
    }

    public final void useItem(int item) {
        switch (item) {
            case 4: {
                // Items 4 and 6 need their skill slot unlocked. A use lasts level times 20 plus 10
                // ticks, for example 50 at level 2. If the count is not positive, nothing is used,
                // and a negative count is reset to 0.
                if (GameScreen.towerLevels[overdriveSkillSlot] <= 0) {
                    GameCanvas.showMessage("\u956d\u5c04\u5149\u675f\u5c1a\u672a\u5f00\u542f,\u5f00\u542f\u540e\u4f7f\u7528!");
                    break;
                }
                if (itemCounts[4] > 0) {
                    itemActive[4] = true;
                    itemCounts[4]--;
                    itemDurations[4] = GameScreen.towerLevels[overdriveSkillSlot] * 20 + 10;
                    overdriveDuration = itemDurations[4];
                    SoundManager.playSound(3);
                    break;
                }
                if (itemCounts[4] < 0) {
                    itemCounts[4] = 0;
                }
                break;
            }
            case 6: {
                if (GameScreen.towerLevels[lightSkillSlot] <= 0) {
                    GameCanvas.showMessage("\u626d\u66f2\u65f6\u5149\u5c1a\u672a\u5f00\u542f,\u5f00\u542f\u540e\u4f7f\u7528!");
                    break;
                }
                if (itemCounts[6] > 0) {
                    timeWarpActive = true;
                    itemActive[6] = true;
                    itemCounts[6]--;
                    itemDurations[6] = GameScreen.towerLevels[lightSkillSlot] * 20 + 10;
                    overdriveDuration = itemDurations[6];
                    overdriveCounter = itemDurations[6];
                    SoundManager.playSound(3);
                    break;
                }
                if (itemCounts[6] < 0) {
                    itemCounts[6] = 0;
                }
                break;
            }
            case 8: {
                if (itemCounts[8] <= 0) {
                    GameCanvas.showMessage("\u79bb\u5b50\u98ce\u66b4\u9053\u5177\u4e3a\u96f6!");
                    break;
                }
                itemCounts[8]--;
                // The ripple starts at the hero's screen position, which is its world position
                // minus the camera offset. One branch gives a sideways wave of speed 8 and the
                // other an up-and-down wave of speed 12.
                GameCanvas.setFrameRate();
                if (GfxUtil.randomByte(100) > 50) {
                    useRipple(0, 8, (short) (this.posX - GameCanvas.cameraX), (short) (this.posY - GameCanvas.cameraY));
                } else {
                    useRipple(1, 12, (short) (this.posX - GameCanvas.cameraX), (short) (this.posY - GameCanvas.cameraY));
                }
                SoundManager.playSound(1);
                break;
            }
            case 12: {
                if (itemCounts[12] <= 0) {
                    GameCanvas.showMessage("\u751f\u547d\u6062\u590d\u9053\u5177\u4e3a\u96f6!");
                    break;
                }
                // Refused when HP is already full; otherwise it heals half of the maximum, and
                // clampHp is called after the heal.
                if (this.stats[0] == this.stats[1]) {
                    GameCanvas.showMessage("\u751f\u547d\u6062\u590d\u503c\u5df2\u6ee1!");
                    break;
                }
                itemCounts[12]--;
                this.stats[0] += this.stats[1] / 2;
                this.clampHp();
                break;
            }
            case 20: {
                if (itemCounts[20] <= 0) {
                    GameCanvas.showMessage("\u96f7\u795e\u53d8\u6362-\u6563\u82b1\u9053\u5177\u4e3a\u96f6!");
                    break;
                }
                itemCounts[20]--;
                // The transform timeline is created and its section loaded only the first time;
                // later uses only change its index to 25, 26 or 27. Each use resets the run to 155
                // ticks.
                if (transformTimeline == null) {
                    transformTimeline = Timeline.create(25, this);
                    DataLoader.loadSection(transformTimeline.sectionId);
                } else {
                    transformTimeline.index = 25;
                }
                transformTicks = 155;
                break;
            }
            case 22: {
                if (itemCounts[22] <= 0) {
                    GameCanvas.showMessage("\u96f7\u795e\u53d8\u6362-\u6838\u6b66\u9053\u5177\u4e3a\u96f6!");
                    break;
                }
                itemCounts[22]--;
                if (transformTimeline == null) {
                    transformTimeline = Timeline.create(26, this);
                    DataLoader.loadSection(transformTimeline.sectionId);
                } else {
                    transformTimeline.index = 26;
                }
                transformTicks = 155;
                break;
            }
            case 24: {
                if (itemCounts[24] <= 0) {
                    GameCanvas.showMessage("\u96f7\u795e\u53d8\u6362-\u8000\u5149\u9053\u5177\u4e3a\u96f6!");
                    break;
                }
                itemCounts[24]--;
                if (transformTimeline == null) {
                    transformTimeline = Timeline.create(27, this);
                    DataLoader.loadSection(transformTimeline.sectionId);
                } else {
                    transformTimeline.index = 27;
                }
                transformTicks = 155;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keys below 9 set the attack flag and take the animation from stateKeyAnims[state][key],
     * along with that animation's velocity. Keys 9 and above use column 0 and keep the current velocity.
     */
    @Override
    public final void onTick() {
        if (this.keyState < 9) {
            this.attack.flag = (byte) this.keyState;
            this.setAnimId(stateKeyAnims[this.state][this.keyState]);
            this.velocityX = DataLoader.sections[this.spriteId].getDeltaX(this.animId);
            this.velocityY = DataLoader.sections[this.spriteId].getDeltaY(this.animId);
        } else {
            this.setAnimId(stateKeyAnims[this.state][0]);
        }
    }

    /**
     * Counted items stop at their itemLimits entry. Items 4, 6 and 8 use entries 0, 1 and 6, while
     * items 12, 20, 22 and 24 all use entry 5. Item 10 raises the attack index up to 2, and after
     * that adds 100 to the player's pendingExp. Items 14, 16 and 18 set the companion kind to 0,
     * 1 and 2.
     */
    public final void addItem(int item) {
        switch (item) {
            case 4: {
                // The count is checked against the cap before incrementing, so a cap of 20 allows
                // at most 20.
                if (itemLimits[0] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u956d\u5c04\u5149\u675f\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                // Every accepted item starts the pickup animation, and counted items also set a
                // feedback flag. The usage hint is shown only in stage 0 while isNeedKeyHint is
                // set.
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[1] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            case 6: {
                if (itemLimits[1] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u626d\u66f2\u65f6\u5149\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[0] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            case 8: {
                if (itemLimits[6] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u79bb\u5b50\u98ce\u66b4\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[6] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            case 10: {
                effectActive = true;
                if (this.attack.index < 2) {
                    this.attack.index++;
                    break;
                }
                // pendingExp is added to the hero held by GameCanvas.player, which need not be
                // this instance.
                GameCanvas.player.pendingExp += 100;
                break;
            }
            case 12: {
                if (itemLimits[5] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u751f\u547d\u6062\u590d\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[5] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            case 14: {
                effectActive = true;
                this.companion.selectAnim((short) 0);
                break;
            }
            case 16: {
                effectActive = true;
                this.companion.selectAnim((short) 1);
                break;
            }
            case 18: {
                effectActive = true;
                this.companion.selectAnim((short) 2);
                break;
            }
            case 20: {
                if (itemLimits[5] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u96f7\u795e\u53d8\u6362-\u6563\u82b1\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[3] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            case 22: {
                if (itemLimits[5] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u96f7\u795e\u53d8\u6362-\u6838\u6b66\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[4] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            case 24: {
                if (itemLimits[5] <= itemCounts[item]) {
                    GameCanvas.showMessage("\u96f7\u795e\u53d8\u6362-\u8000\u5149\u5df2\u8fbe\u4e0a\u9650!");
                    break;
                }
                effectActive = true;
                itemCounts[item]++;
                itemFeedbackFlags[2] = true;
                if (GameCanvas.currentStage == 0 && isNeedKeyHint) {
                    GameCanvas.showMessage("\u70b9\u51fb\u5bf9\u5e94\u56fe\u6807\u4f7f\u7528!");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void updateMovement() {
        // Runs only while the hero is dead. At ageTicks 0 flag 64 is added; once the death
        // animation reports ready, the attack index returns to 0 and screen 13 opens with the
        // dialog text.
        this.applyActionEffect();
        if (this.canAct() && this.getAnimType() == 3) {
            SoundManager.playSound(0);
        }
        if (this.ageTicks == 0) {
            this.addFlags(64);
        } else if (this.ageTicks > 0 && this.isReady()) {
            this.attack.index = 0;
            GameScreen.setDialogText("\u6307\u6325\u5b98\u9601\u4e0b\u600e\u80fd\u5728\u8fd9\u91cc\u5931\u8d25\uff1f\u7206\u53d1\u5427\uff01\u652f\u4ed82\u5143,\u4e0d\u542b\u4fe1\u606f\u8d39\uff0c\u7acb\u523b\u6ee1\u8840\u590d\u6d3b\uff01\u8ba9\u53ef\u6076\u7684\u654c\u4eba\u5c1d\u5c1d\u60f9\u4e0a\u4f60\u7684\u5389\u5bb3\uff01");
            GameScreen.show((byte) 13);
        }
    }

    @Override
    public final void resetStats() {
        // Starting equipment comes from columns 3, 5 and 7 of this row, which are slots 0, 1 and
        // 2; a negative entry leaves that slot empty.
        byte tableRow = (byte) this.tableIndex;
        Box[] boxes = new Box[3];
        for (int i = 0; i < 3; i++) {
            if (ItemTables.boxTable[tableRow][i * 2 + 3] >= 0) {
                boxes[i] = BoxFactory.wrap(ItemTables.boxTable[tableRow][i * 2 + 3]);
            }
        }
        this.equipment = boxes;
        this.stats = buildStatTable(this.level, this.tableIndex);
        this.recomputeStats();
        // Healing by the full maximum fills HP, because the heal path caps at stats[1].
        this.adjustHp(this.stats[1]);
        // Only missing slots are created, and slot 2 is skipped. Each one starts at its range plus
        // level minus one, or at the range itself while the level is 0.
        for (int i = 0; i < this.subSkills.length; i++) {
            if (this.subSkills[i] == null && i != 2) {
                byte range = GameScreen.towerRanges[i];
                this.subSkills[i] = Timeline.create((GameScreen.towerLevels[i] > 0 ? GameScreen.towerLevels[i] - 1 : 0) + range, this);
            }
        }
        transformTicks = 0;
    }

    /**
     * shieldSkillTicks is taken from a section length and later serves as the shield duration
     * given by setShield.
     */
    public final void onRespawn() {
        GameCanvas.heroFrozen = false;
        this.setState((byte) 5);
        this.updateBounds();
        if (DataLoader.sections[this.spriteId] != null) {
            this.velocityX = DataLoader.sections[this.spriteId].getDeltaX(this.animId);
            this.velocityY = DataLoader.sections[this.spriteId].getDeltaY(this.animId);
        }
        // The animation cursor and bounds array are created only if missing, before bounds are
        // computed again.
        if (this.animState == null) {
            this.animState = new byte[2];
        }
        if (this.bounds == null) {
            this.bounds = new short[4];
        }
        this.updateBounds();
        shieldSkillTicks = DataLoader.sections[DataLoader.maxY].getFrameLength(0);
    }

    public final void onPause() {
        // Dead and respawning heroes keep their state; any other state pauses to 2. The attack
        // phase is reset in every case.
        switch (this.state) {
            case 1:
            case 5:
                break;
            default:
                this.setState((byte) 2);
                break;
        }
        this.attack.phase = 0;
    }

    public final void onResume() {
        // Only a paused hero resumes, so a dead or respawning one stays as it is.
        if (this.state == 2) {
            this.setState((byte) 3);
        }
    }

    /**
     * The scroll speed is added every tick. While dialogLocked, the hero is lifted 16 per tick
     * until it is 50 above the camera top, which clears the lock and starts a fade.
     */
    public final void moveByPhysics() {
        this.posX += this.velocityX;
        this.posY += this.velocityY + GameCanvas.scrollSpeed;
        if (GameCanvas.dialogLocked) {
            this.posY -= 16;
        }
        // This test runs even when no lift is active, so any hero more than 50 above the camera
        // top starts the fade.
        if (this.posY < GameCanvas.cameraY - 50) {
            GameCanvas.dialogLocked = false;
            GameScreen.startFade(4, 4);
        }
        this.updateBounds();
    }

    /**
     * When the skill animation finishes, one stats[5] charge is spent, the hero returns to state 3
     * and gets a shieldSkillTicks shield.
     */
    public final void updateSkillState() {
        this.attack.phase = 0;
        if (this.isReady()) {
            this.stats[5]--;
            this.setState((byte) 3);
            this.setShield(shieldSkillTicks);
        }
        this.applyActionEffect();
        // While not frozen, a change among codes 0 to 8 swaps the animation without resetting its
        // frame; codes 9 to 11 leave the animation alone.
        if (!GameCanvas.heroFrozen) {
            this.shieldTicks++;
            switch (this.keyState) {
                case 9:
                case 10:
                case 11:
                    break;
                default:
                    if (this.keyState != this.lastKeyState) {
                        // Switching action must not restart the current animation frame.
                        byte frame = this.animState[1];
                        byte seq = this.animState[0];
                        this.onTick();
                        this.animState[1] = frame;
                        this.animState[0] = seq;
                    }
                    break;
            }
        }
    }

    /**
     * True in every state except 1, which adjustHp sets when HP reaches 0.
     */
    public final boolean isAlive() {
        return this.state != 1;
    }

    /**
     * Only stats 1 to 4 are rebuilt from the base table plus equipment bonuses. stats[0], the
     * current HP, is kept. An empty equipment slot adds nothing.
     */
    public final void recomputeStats() {
        // Elements 1 to 4 of the base table overwrite stats 1 to 4. Each filled slot then adds its
        // box bonus; for example, a base maximum of 100 plus a bonus of 20 gives 120.
        System.arraycopy(buildStatTable(this.level, this.tableIndex), 1, this.stats, 1, 4);
        for (int i = 0; i < this.equipment.length; i++) {
            Box box = this.equipment[i];
            if (box == null)
                continue;
            short[] bonus = ItemTables.boxStats[box.value];
            this.stats[1] += bonus[1];
            this.stats[2] += bonus[2];
            this.stats[3] += bonus[3];
            this.stats[4] += bonus[4];
        }
        // In game state 11 the attack index is copied from GameCanvas.player's attack; otherwise
        // stats[2] picks the attack timeline.
        if (GameCanvas.gameState == 11 && GameCanvas.player != null) {
            this.applyValue(GameCanvas.player.attack.index, (byte) 0);
            this.applyValue(this.stats[3], (byte) 1);
        } else {
            this.applyValue(this.stats[2], (byte) 0);
            this.applyValue(this.stats[3], (byte) 1);
        }
    }

    public final void respawn() {
        // Grants three skill charges, heals to full and gives a 200-tick shield.
        this.stats[5] += 3;
        this.adjustHp(this.stats[1]);
        this.setShield((short) 200);
        pendingUse = true;
        this.addFlags(16);
        this.addFlags(8);
        this.addFlags(4);
        // The hero is centred horizontally between the bounds and placed 50 below the bottom
        // bound; for example, 0 and 384 give x 192. State 5 holds it until isReady, then it
        // returns to 3.
        this.posX = (short) (GameCanvas.cameraBounds[0] + GameCanvas.cameraBounds[2] >> 1);
        this.posY = (short) (GameCanvas.cameraBounds[3] + 50);
        this.setState((byte) 5);
    }
}
