/*
 * Saves and restores two RMS stores, each holding its payload as record 1. The role store keeps
 * the player, difficulty and action values; the score store keeps slot scores, unlocks, item
 * counts, the bonus and the full-version flag. writeState and readState must handle fields in the
 * same order for each key. loaded is set from the role store by loadSession, set by any successful
 * save and cleared by deleteSave.
 */
package app.game;

import app.game2.Hero;
import app.data.ActionMap;
import app.scene.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
    public static boolean loaded = false;
    private static final String KEY_ROLE = "YHZJ_ROL";
    private static final String KEY_SCORE = "YHZJ_SCORE";

    /**
     * Only the role store is deleted; the score store survives. The store is closed first because
     * an open store cannot be deleted, and a missing store throws on open, which is ignored.
     */
    public static void deleteSave() {
        try {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(KEY_ROLE, false);
                if (store != null) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(KEY_ROLE);
                }
            } catch (final Exception e) {
            }

            loaded = false;
        } catch (final Exception e) {
        }

    }

    public static boolean save(String key) {
        boolean success = true;
        try {
            ByteArrayOutputStream bas;
            DataOutputStream dos = new DataOutputStream(bas = new ByteArrayOutputStream());
            // An unknown key makes writeState return null, which writeRecord reports as failure.
            success = writeRecord(key, writeState(key, bas, dos));
            bas.close();
            // loaded is set only once writeRecord has stored the payload.
            if (success)
                loaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    public static void saveAll() {
        // The results are ignored, so a failed role save does not stop the score save.
        save(KEY_ROLE);
        save(KEY_SCORE);
    }

    private static boolean readState(String key, DataInputStream dis) throws Exception {
        int count;
        int i;
        if (key.equals(KEY_ROLE)) {
            // Fields are read in the order writeState wrote them, and the action count comes from
            // the record itself.
            GameCanvas.player = Hero.load(dis);
            GameCanvas.difficulty = dis.readByte();
            count = dis.readInt();
            for (i = 0; i < count; ++i)
                ActionMap.actionValues[i] = dis.readShort();
            return true;
        } else if (key.equals(KEY_SCORE)) {
            // Slot scores and ids are read in pairs, matching the write loop, and array lengths
            // come from the current arrays, not the record.
            for (i = 0; i < GameCanvas.slotScores.length; ++i) {
                GameCanvas.slotScores[i] = dis.readInt();
                GameCanvas.slotIds[i] = dis.readInt();
            }
            for (i = 0; i < GameScreen.stageOpened.length; ++i)
                GameScreen.stageOpened[i] = dis.readBoolean();
            for (i = 0; i < GameScreen.towerLevels.length; ++i) {
                GameScreen.towerLevels[i] = dis.readByte();
            }
            Hero.itemCounts[4] = dis.readInt();
            Hero.itemCounts[6] = dis.readInt();
            Hero.itemCounts[8] = dis.readInt();
            Hero.itemCounts[12] = dis.readInt();
            Hero.itemCounts[20] = dis.readInt();
            Hero.itemCounts[22] = dis.readInt();
            Hero.itemCounts[24] = dis.readInt();
            GameCanvas.scoreBonus = dis.readLong();
            GameScreen.fullVersion = dis.readBoolean();
            return true;
        }
        // An unknown key reads nothing and still counts as success.
        return true;
    }

    private static boolean writeRecord(String key, byte[] arr) {
        boolean success = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(key, true);
            if (rs != null) {
                // A new store gets a one-byte placeholder so record id 1 exists before setRecord
                // replaces it.
                while (rs.getNumRecords() <= 0) {
                    rs.addRecord(new byte[1], 0, 1);
                }
                // setRecord replaces record 1 whole, so a shorter payload leaves no old bytes
                // behind.
                rs.setRecord(1, arr, 0, arr.length);
                rs.closeRecordStore();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    private static byte[] writeState(String key, ByteArrayOutputStream bas, DataOutputStream dos) throws Exception {
        int i;
        if (key.equals(KEY_ROLE)) {
            Hero.save(GameCanvas.player, dos);
            dos.writeByte(GameCanvas.difficulty);
            // The count is written first so readState knows how many shorts follow.
            dos.writeInt(ActionMap.actionValues.length);
            for (i = 0; i < ActionMap.actionValues.length; ++i)
                dos.writeShort(ActionMap.actionValues[i]);
            return bas.toByteArray();
        } else if (key.equals(KEY_SCORE)) {
            // Score layout is score and stage int pairs, stage flags, tower level bytes, seven item
            // counts, the scoreBonus long, and the full-version flag.
            for (i = 0; i < GameCanvas.slotScores.length; ++i) {
                dos.writeInt(GameCanvas.slotScores[i]);
                dos.writeInt(GameCanvas.slotIds[i]);
            }
            for (i = 0; i < GameScreen.stageOpened.length; ++i) {
                dos.writeBoolean(GameScreen.stageOpened[i]);
            }
            for (i = 0; i < GameScreen.towerLevels.length; ++i) {
                dos.writeByte(GameScreen.towerLevels[i]);
            }
            dos.writeInt(Hero.itemCounts[4]);
            dos.writeInt(Hero.itemCounts[6]);
            dos.writeInt(Hero.itemCounts[8]);
            dos.writeInt(Hero.itemCounts[12]);
            dos.writeInt(Hero.itemCounts[20]);
            dos.writeInt(Hero.itemCounts[22]);
            dos.writeInt(Hero.itemCounts[24]);
            dos.writeLong(GameCanvas.scoreBonus);
            dos.writeBoolean(GameScreen.fullVersion);
            return bas.toByteArray();
        } else return null;
    }

    public static final void loadSession() {
        // loaded is replaced by the result, so a failed read also clears it.
        loaded = loadRecord(KEY_ROLE);
    }

    public static boolean loadRecord(String key) {
        boolean success = true;
        try {
            byte[] arr = readRecord(key);
            // A missing store or the one-byte placeholder counts as no save.
            if (arr == null || arr.length <= 1) {
                success = false;
                return success;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(arr));
            success = readState(key, dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    private static byte[] readRecord(String key) {
        byte[] result = null;
        try {
            // Opening with create set means that reading a key that was never saved creates an
            // empty store and returns null.
            RecordStore rs = RecordStore.openRecordStore(key, true);
            if (rs != null && rs.getNumRecords() > 0) {
                result = rs.getRecord(1);
            }
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
