/*
 * Common enemy that runs up to three movement scripts in turn, hurts the player on contact and
 * drops pickups when it dies. loadFromArray takes script slots, level and drop settings from the
 * data row. updateState advances the scripts through slotIndex and handles contact and ripple
 * hits. updateMovement pays out score and experience and creates up to three pickups from the
 * level prototype.
 */
package app.game2;

import app.game.GameCanvas;
import app.scene.GameScreen;
import app.sound.SoundManager;
import com.quatetia.GfxUtil;
import com.game.data.DataLoader;

public final class SimpleEnemy extends Actor {
    /**
     * Threshold for the random drop: 70, or 85 on an opened stage, lowered by 20 per rewardSlot.
     */
    public int dropChance = 70;

    @Override
    public final void loadFromArray(short[] data) {
        super.loadFromArray(data);
        extraStats = new short[20];
        // Script slots are extraStats[6] to [8] with [9] as a repeat count; [4] and [5] choose
        // extra drops, and [11] serves as both table index and drop style.
        System.arraycopy(data, 15, extraStats, 0, 20);
        slotIndex = 0;
        scriptId = extraStats[6];
        addFlags(1024);
        level = extraStats[10];
        tableIndex = extraStats[11];
        sequenceCount = DataLoader.sections[spriteId].getSequenceCount(0);
        animLength = DataLoader.sections[spriteId].getFrameLength(0);
        cooldown = 5;
    }

    @Override
    public final boolean updateState() {
        applyActionEffect();
        if (super.updateState()) {
            updateBounds();
        } else if (extraStats[2] >= 0 && GameCanvas.objects[extraStats[2]].stats[0] <= 0 && state != 1) {
            setState((byte) 1);
            GameCanvas.killCount++;
        } else {
            if (extraStats[3] == 0) {
                posY = (short)(posY + GameCanvas.scrollSpeed);
            }
            if (hasFlag(1024) && advanceScript(true)) {
                // Moves to the next slot with a non-negative script, checking extraStats[7] then
                // [8]; running out leaves slotIndex at 3.
                while (slotIndex < 3 && extraStats[++slotIndex + 6] < 0) {
                    // skip unset script slots
                }
                if (slotIndex < 3) {
                    // A nonzero repeat count sends slot 2 back to slot 1: with extraStats[9] = 2,
                    // script [7] runs three times before [8].
                    if (extraStats[9] != 0 && slotIndex == 2) {
                        extraStats[9]--;
                        slotIndex = 1;
                        scriptId = extraStats[7];
                        advanceScript(true);
                    } else {
                        scriptId = extraStats[slotIndex + 6];
                    }
                } else {
                    // With no slots left, scripting stops and the enemy goes idle.
                    clearFlags(1024);
                    setIdleState();
                }
            }
            updateBounds();
            if (hasAttr(1) && overlaps(GameCanvas.player)) {
                // Contact deals 50 to this enemy. Unless time warp is active, the player loses a
                // quarter of max HP plus 2: max 100 costs 27.
                adjustHp(-50);
                if (Hero.timeWarpActive) {
                    return true;
                }
                // Each hit that gets past time warp also sets Hero.partialDimScreen.
                GameCanvas.player.adjustHp(-(GameCanvas.player.stats[1] / 4 + 2));
                Hero.partialDimScreen = true;
            }
            if (Hero.showRipple && stats[0] > 0
                    && Hero.isHitByRipple(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY) && hasAttr(1)) {
                adjustHp(-5);
            }
        }
        return true;
    }

    @Override
    public final void activate() {
        addFlags(4096);
    }

    @Override
    public final void onTick() {
        setAnimId(defaults[state][0]);
    }

    @Override
    public final void updateMovement() {
        if (canAct() && getAnimType() == 3) {
            SoundManager.playSound(0);
        }
        if (ageTicks > 0 && isReady()) {
            GameCanvas.tallyScoreTarget += stats[11];
            GameCanvas.player.pendingExp += stats[11];
            dropChance = 70;
            if (GameScreen.stageOpened[GameCanvas.currentStage]) {
                dropChance = 85;
            }
            // With rewardSlot 1 on an opened stage the threshold is 65, so a roll above 65 drops a
            // pickup.
            if (GfxUtil.randomByte(100) > dropChance - GameScreen.rewardSlot * 20) {
                Actor dropItem = GameCanvas.createObject(GameCanvas.level.prototype, posX, posY);
                // A failed create ends the payout early and skips the remaining drops.
                if (dropItem == null) {
                    setIdleState();
                    return;
                }
                dropItem.addFlags(16);
                dropItem.addFlags(8);
                dropItem.extraStats[1] = extraStats[5];
                dropItem.extraStats[0] = 0;
                dropItem.scriptId = 0;
                // Style 2 (extraStats[11]) gives animation 2 worth 5; any other style gives
                // animation 0 worth 2.
                if (extraStats[11] == 2) {
                    dropItem.setAnimId((short) 2);
                    dropItem.extraStats[1] = 5;
                } else {
                    dropItem.setAnimId((short) 0);
                    dropItem.extraStats[1] = 2;
                }
            }
            // A non-negative extraStats[5] adds a second pickup using it as the animation, worth
            // 20 when it is 2 and 5 otherwise.
            if (extraStats[5] >= 0) {
                Actor dropItem = GameCanvas.createObject(GameCanvas.level.prototype, posX, posY);
                if (dropItem == null) {
                    setIdleState();
                    return;
                }
                dropItem.addFlags(16);
                dropItem.addFlags(8);
                dropItem.extraStats[1] = extraStats[5];
                dropItem.extraStats[0] = 0;
                dropItem.scriptId = 0;
                dropItem.setAnimId(extraStats[5]);
                if (extraStats[5] == 2) {
                    dropItem.extraStats[1] = 20;
                } else {
                    dropItem.extraStats[1] = 5;
                }
            }
            // A non-negative extraStats[4] adds an item pickup (type 1) carrying that item id and
            // animation.
            if (extraStats[4] >= 0) {
                Actor dropItem = GameCanvas.createObject(GameCanvas.level.prototype, posX, posY);
                if (dropItem != null) {
                    dropItem.addFlags(16);
                    dropItem.addFlags(8);
                    dropItem.extraStats[2] = extraStats[4];
                    dropItem.extraStats[0] = 1;
                    dropItem.scriptId = 0;
                    dropItem.setAnimId(extraStats[4]);
                }
            }
            setIdleState();
        }
    }
}
