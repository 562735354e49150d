/*
 * Represents a table-driven game object: position, flag bits, a twelve-entry stat array built from
 * a per-level cubic table, a two-byte animation cursor, a start-relative hit box and sprite
 * bounds. An instance is filled either from a data row by loadFromArray, usually through
 * initAndRegister, or by copyAt, which clones a template at a new start point; both allocate
 * animState and bounds only for a positive spriteId. updateState registers linked actors with the
 * action map and runs updateMovement only in state 1. advanceAge steps the animation cursor, and
 * updateBounds, canAct and applyActionEffect read it to place the actor and fire frame actions.
 */
package app.game2;

import app.game.GameCanvas;
import app.data.ActionMap;
import app.scene.GameScreen;
import com.tables.StartupLoader;
import com.tables.StatTable;
import com.game.data.DataLoader;

import javax.microedition.lcdui.Graphics;

public class Actor implements TableData {
    public static byte globalFlags;
    /**
     * Built by buildStatTable with twelve entries: index 0 is current HP and 1 is max HP, index 3
     * is used as a spawn-table row by action type 9, and index 4 is added to each projectile's
     * damage.
     */
    public short[] stats;
    /**
     * Optional per-type data, copied by copyAt; advanceScript reads index 1 at script end and, for
     * SimpleEnemy, an offset pair at slotIndex * 2 + 12.
     */
    public short[] extraStats;
    public byte prevState;
    /**
     * adjustHp sets state 1 when HP reaches 0; state 1 is the only state in which updateState
     * calls updateMovement and returns true.
     */
    public byte state;
    public short animId;
    public short posX;
    public short posY;
    public boolean dirPicked;
    public byte slotIndex;
    public int moveDir;
    public int cooldown;
    public short startX;
    public short startY;
    public short typeId;
    public short objectIndex;
    public short kind;
    public short spriteId;
    public short linkIndex;
    public short drawOrder;
    public short pathCount;
    public short tableIndex;
    public short level = 1;
    public short sequenceCount;
    public byte attrFlags = 0;
    public short animLength;
    public short flags;
    public short velocityX = 0;
    /**
     * Box in the same coordinates as startX and startY, taken from the data row; copyAt shifts it
     * by the distance between the two start points.
     */
    public short[] hitBox;
    public short velocityY = 0;
    /**
     * Sprite box for the current sequence offset by posX and posY, as min x, min y, max x, max y;
     * it changes only when updateBounds runs.
     */
    public short[] bounds;
    /**
     * Index 0 is the sequence and index 1 the frame within it, as initAnimFrames fills them;
     * allocated only when spriteId is positive.
     */
    public byte[] animState;
    public short reserved6;
    public byte[] reserved7;
    /**
     * Set to -1 by every setState; advanceAge counts it up and stops at Short.MAX_VALUE, and
     * isReady needs it positive.
     */
    public short ageTicks = -1;
    /**
     * Negative means no movement script; advanceScript sets -3 at the end of a script when
     * extraStats[1] is positive, which stops further runs.
     */
    public short scriptId = -1;
    /**
     * Cursor into the script: row, repeat of that row, and offset pair within the row's data; the
     * step starts at 1, so pair 0 of each data entry is never applied.
     */
    public short scriptRow = 0;
    public short scriptCol = 0;
    public short scriptStep = 1;
    public short offsetX = 0;
    public short offsetY = 0;
    /**
     * Type data, flags and script come from src, while level and tableIndex keep the values the
     * new object already has. linkIndex is set to -1, so registerWithManager never adds the copy
     * to the action map.
     */
    public static final Actor copyAt(Actor src, short startX, short startY) {
        Actor result = GameCanvas.newObjectByType(src.typeId);

        result.typeId = src.typeId;
        result.spriteId = src.spriteId;
        result.kind = src.kind;
        result.linkIndex = -1;
        result.drawOrder = src.drawOrder;
        result.flags = src.flags;
        result.attrFlags = src.attrFlags;
        result.posX = result.startX = startX;
        result.posY = result.startY = startY;
        result.scriptId = src.scriptId;
        result.hitBox = new short[4];
        // Each edge moves by the start-point difference: template start x 100 with left edge 90,
        // copied to start x 150, gives a left edge of 140.
        result.hitBox[0] = (short) (src.hitBox[0] + result.startX - src.startX);
        result.hitBox[1] = (short) (src.hitBox[1] + result.startY - src.startY);
        result.hitBox[2] = (short) (src.hitBox[2] + result.startX - src.startX);
        result.hitBox[3] = (short) (src.hitBox[3] + result.startY - src.startY);

        // A new array is filled, so later changes to the copy's extraStats leave the template's
        // array as it was.
        if (src.extraStats != null) {
            result.extraStats = new short[src.extraStats.length];
            System.arraycopy(src.extraStats, 0, result.extraStats, 0, src.extraStats.length);
        }

        // Stats are rebuilt from the new object's own level and tableIndex, which are not
        // copied from src. Current HP starts full.
        result.resetStats();

        // Without a positive spriteId there is no animState or bounds, so the animation and
        // collision methods may only be used on actors that have a sprite.
        if (result.spriteId > 0) {
            result.animState = new byte[2];
            result.bounds = new short[4];
            result.updateBounds();
        }
        return result;
    }
    // Each stat is a cubic in (level - 1) whose coefficients are stored in hundredths.
    public static short[] buildStatTable(short level, short tableIndex) {
        short[] stats = new short[12];
        // Table rows are indexed by level minus 1, so level 1 uses only the constant term d.
        short lv = (short) (level - 1);
        // Level 0 or below, or a negative tableIndex, returns all zeros, so max HP is 0.
        if (lv < 0 || tableIndex < 0) return stats;
        for (int i = 0; i < stats.length; i++) {
            short a = StatTable.table[tableIndex][i][0];
            short b = StatTable.table[tableIndex][i][1];
            short c = StatTable.table[tableIndex][i][2];
            short d = StatTable.table[tableIndex][i][3];
            // Math runs in int and each term is divided by 100 on its own, so fractions drop per
            // term: a = 0, b = 50, c = 250, d = 1000, lv = 3 give 450 / 100 = 4, 750 / 100 = 7 and
            // 10, so 21.
            stats[i] = (short) (a * lv * lv * lv / 100 + b * lv * lv / 100 + c * lv / 100 + d / 100);
        }
        // A negative max HP, for example after the short cast wraps, becomes Short.MAX_VALUE.
        if (stats[1] < 0) {
            stats[1] = Short.MAX_VALUE;
        }
        return stats;
    }
    public static void initStatics() {
    }
    /**
     * ageTicks goes to -1, so isReady stays false until advanceAge has run twice; onTick runs
     * after both state fields are set.
     */
    public final void setState(byte newState) {
        prevState = state;
        state = newState;
        ageTicks = -1;
        onTick();
    }
    /**
     * The compound assignments narrow to short. A positive delta is capped at max HP: 90 of 100
     * plus 25 gives 100.
     */
    public void adjustHp(int delta) {
        if (delta < 0) {
            stats[0] += delta;
            if (stats[0] <= 0) {
                stats[0] = 0;
                // Reaching zero HP moves the actor to state 1 and adds one to the global kill
                // count.
                setState((byte) 1);
                GameCanvas.killCount++;
            }
        } else {
            stats[0] += delta;
            if (stats[0] > stats[1]) {
                stats[0] = stats[1];
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        // Flag 16 gates drawing; setIdleState clears it.
        if (hasFlag(16)) {
            DataLoader.sections[spriteId]
                .drawFrame(g, animId, animState[0], x, y, false);
        }
    }
    public final void setPosition(short x, short y) {
        posX = x;
        posY = y;
    }
    /**
     * Row layout: 0 type, 1 object index, 2 flags, 4 draw order, 5 link, 6 sprite, 7 animation,
     * 8-9 start, 10-13 hit box. kind and attrFlags come from per-type tables, so typeId must index
     * them.
     */
    public void loadFromArray(short[] values) {
        typeId = values[0];
        objectIndex = values[1];
        spriteId = values[6];
        kind = DataLoader.entryParams[typeId];
        animId = values[7];
        linkIndex = values[5];
        flags = values[2];
        attrFlags = DataLoader.flags[typeId];
        posX = startX = values[8];
        posY = startY = values[9];
        drawOrder = values[4];
        hitBox = new short[4];
        hitBox[0] = values[10];
        hitBox[1] = values[11];
        hitBox[2] = values[12];
        hitBox[3] = values[13];
        if (spriteId > 0) {
            animState = new byte[2];
            bounds = new short[4];
            updateBounds();
        }
    }
    /**
     * Registration happens before the state check, so it runs in every state.
     */
    public boolean updateState() {
        registerWithManager();

        boolean result;
        switch (state) {
            case 1:
                updateMovement();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
    /**
     * Edges that only touch count as overlapping. Against a Hero while itemDurations[6] is
     * positive, the other box is widened by 50 on every side.
     */
    public final boolean overlaps(Actor other) {
        boolean result = true;
        if (other instanceof Hero &&
                Hero.itemDurations[6] > 0) {
            if (bounds[0] > other.bounds[2] + 50 ||
                    other.bounds[0] - 50 > bounds[2] ||
                    bounds[1] > other.bounds[3] + 50 ||
                    other.bounds[1] - 50 > bounds[3]) {
                result = false;
            }
        } else if (bounds[0] > other.bounds[2] ||
                other.bounds[0] > bounds[2] ||
                bounds[1] > other.bounds[3] ||
                other.bounds[1] > bounds[3]) {
            result = false;
        }
        return result;
    }
    // Applies one offset pair of the movement script per call; returns true once the whole script has run.
    public final boolean advanceScript(boolean apply) {
        boolean result = false;
        if (scriptId >= 0) {
            short[][] script = StartupLoader.scripts[scriptId];
            int sr = scriptRow;
            // Each script row is read as data index, repeat count and animation id; scriptCol
            // counts repeats of the current row.
            while (sr < script.length) {
                int sc = scriptCol;
                while (sc < script[sr][1]) {
                    if (apply) {
                        setAnimId(script[sr][2]);
                    }
                    byte[] data = StartupLoader.scriptData[script[sr][0]];
                    // data.length >> 1 is the number of offset pairs: 6 bytes hold 3 pairs, so
                    // steps 1 and 2 move the actor and step 3 starts the next repeat at step 1.
                    if (scriptStep >= data.length >> 1) {
                        scriptCol++;
                        sc = scriptCol;
                        scriptStep = 1;
                    } else {
                        offsetX = 0;
                        offsetY = 0;
                        // SimpleEnemy adds a per-slot offset pair from extraStats to every step.
                        if (this instanceof SimpleEnemy) {
                            offsetX = extraStats[slotIndex * 2 + 12];
                            offsetY = extraStats[slotIndex * 2 + 13];
                        }
                        posX += data[scriptStep << 1] + offsetX;
                        posY += data[(scriptStep << 1) + 1] + offsetY;
                        scriptStep++;
                        // Returns false after one step and keeps the cursor, so the next call
                        // continues from here.
                        return result;
                    }
                }
                scriptCol = 0;
                scriptRow++;
                sr = scriptRow;
            }
            // scriptCol was already reset, so with extraStats[1] at 0 or below the script starts
            // over on the next call; extraStats must not be null here.
            scriptRow = 0;
            if (extraStats[1] > 0) {
                scriptId = -3;
            }
            return true;
        }
        return result;
    }
    public void activate() {
        addFlags(4096);
    }
    /**
     * Fills the fields from the row, sets stats at full HP, and only then hands the complete actor
     * to ActionMap.checkLink.
     */
    public final void initAndRegister(short[] values) {
        loadFromArray(values);
        resetStats();
        ActionMap.checkLink(this);
    }
    public void onTick() {
    }
    /**
     * The cursor restarts only on a real change, so setting the current id again does not restart
     * the animation.
     */
    public final void setAnimId(short newAnim) {
        if (animId != newAnim) {
            animId = newAnim;
            animState[1] = 0;
            animState[0] = 0;
        }
    }
    /**
     * Resets drawOrder to 0 and goes idle once the animation cursor is back at its start after at
     * least one age tick.
     */
    public void updateMovement() {
        drawOrder = 0;
        if (ageTicks > 0 && isReady()) {
            setIdleState();
        }
    }
    public final void addFlags(int mask) {
        flags |= mask;
    }
    public void resetStats() {
        stats = buildStatTable(level, tableIndex);
        stats[0] = stats[1];
    }
    public final void clearFlags(int mask) {
        flags &= ~mask;
    }
    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }
    public final boolean hasAttr(int mask) {
        return (attrFlags & mask) != 0;
    }
    /**
     * Linked actors are added unless flag 2048 is set or the action map already has a moveTarget;
     * the result is always false.
     */
    public final boolean registerWithManager() {
        if (linkIndex >= 0 && !hasFlag(2048) &&
                GameCanvas.actionMap.moveTarget == null) {
            GameCanvas.actionMap.addActor(this);
        }
        return false;
    }
    public final void clampHp() {
        if (stats[0] < 0) {
            stats[0] = 0;
        } else if (stats[0] > stats[1]) {
            stats[0] =
                    stats[1];
        }
    }
    /**
     * Counts are turned into zero-based indices, so the cursor lands on the last frame of the last
     * sequence of animId.
     */
    public final void initAnimFrames() {
        byte seq = (byte)
                (DataLoader.sections[spriteId].getSequenceCount(
                        animId) - 1);
        byte frame = (byte)
                (DataLoader.sections[spriteId].getFrameCount(
                        animId, seq) - 1);
        animState[0] = seq;
        animState[1] = frame;
    }
    /**
     * True once age has counted past 0 and the cursor is at sequence 0, frame 0.
     */
    public final boolean isReady() {
        return ageTicks > 0 && animState[0] == 0 && animState[1] == 0;
    }
    public final void advanceAge() {
        if (ageTicks < Short.MAX_VALUE) {
            ageTicks++;
        }
        // Flag 512 freezes the animation while age keeps counting.
        if (!hasFlag(512)) {
            DataLoader.sections[spriteId].advance(
                    animId, animState);
        }
    }
    public final void updateBounds() {
        DataLoader.sections[spriteId].getBounds(
                animId, animState[0], bounds);
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
    }
    /**
     * An action fires only on frame 0 of a sequence whose frame carries an action, so it fires
     * once per visit to that sequence.
     */
    public final boolean canAct() {
        return animState[1] == 0 &&
                DataLoader.sections[spriteId].hasFrameAction(animId, animState[0]);
    }
    public final int getAnimType() {
        return DataLoader.sections[spriteId].getFrameAction(animId, animState[0]);
    }
    public final void applyActionEffect() {
        if (canAct()) {
            int type = getAnimType();
            // Types above 10 map onto 1 to 10, so type 12 acts like type 2.
            if (type > 10) {
                type -= 10;
            }
            switch (type) {
                default:
                    break;
                case 2:
                    GameCanvas.addScreenEffect(new int[]{1, 0, 8, 0});
                    break;
                case 4:
                    GameCanvas.addScreenEffect(new int[]{1, 0, 8, 0});
                    GameCanvas.addScreenEffect(new int[]{2, 2, -1});
                    break;
                case 5:
                    GameCanvas.effectActive = !GameCanvas.effectActive;
                    break;
                case 0:
                case 1:
                    int paramIdx =
                            DataLoader.sections[spriteId].getFrameParam(
                                    animId, animState[0]) & 255;
                    int setIdx;
                    // These two enemy types choose from the 48-entry set for the current reward
                    // slot: frame param 5 with rewardSlot 2 gives row 5 + 96 = 101.
                    if (((this instanceof SimpleEnemy) || (this instanceof PathEnemy))) {
                        setIdx = paramIdx + GameScreen.rewardSlot * 48;
                    } else {
                        setIdx = paramIdx;
                    }
                    Projectile.spawnFromTable(this, StartupLoader.actionTable[setIdx][0][0], false);
                    break;
                case 9:
                    // stats[3] serves as the spawn-table row, and the shots count as player-owned.
                    Projectile.spawnFromTable(this, stats[3], true);
                    break;
            }
        }
    }
    /**
     * Flag 16 is always cleared. A linked actor without flag 64 only gains 64; the next call, or
     * any call on an unlinked actor, clears 64 and 8 and sets 128.
     */
    public final void setIdleState() {
        clearFlags(16);
        if (linkIndex >= 0 && !hasFlag(64)) {
            addFlags(64);
        } else {
            clearFlags(64);
            clearFlags(8);
            addFlags(128);
        }
    }
    public final void decrementCooldown() {
        // Counts down by one per call; a negative value is reset to 0.
        if (cooldown > 0) {
            cooldown--;
        } else {
            cooldown = 0;
        }
    }
}
