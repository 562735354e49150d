/*
 * Reads the game's static tables from one file in a fixed order: layouts, scripts, the byte
 * scriptData, actionTable and spawnTable, then the stat table and the two item tables held by
 * other classes. The order of reads is the file's layout, so changing one means changing the
 * other. A failure is only printed, and every table not yet reached stays null.
 */
package com.tables;

import com.game.data.DataLoader;
import com.game.data.ResourcePaths;

import java.io.DataInputStream;

/**
 * The tables behind weapons, companions, enemy moves and projectiles, read once at startup from
 * ResourcePaths.gameDataPath. Every array is stored with a short length before its elements.
 */
public final class StartupLoader {
    /** Firing layouts: rows {spawn row, timer, value, section id (row 0 only)} */
    public static short[][][] layouts;
    /** Movement scripts: rows {scriptData index, pass count, animation} */
    public static short[][][] scripts;
    /** Signed (dx, dy) offset pairs */
    public static byte[][] scriptData;
    /** [0][0] of an entry is the spawn row of an enemy's frame action */
    public static short[][][] actionTable;
    /** Projectile specs, one or more per spawn row */
    public static short[][][] spawnTable;

    public static void initialize() {
        try {
            DataInputStream f = DataLoader.openStream(ResourcePaths.gameDataPath);
            layouts = readTable(f);
            scripts = readTable(f);
            // scriptData rows are signed bytes read whole with readFully, not shorts like the
            // other tables.
            scriptData = new byte[f.readShort()][];
            for (int i = 0; i < scriptData.length; i++) {
                scriptData[i] = new byte[f.readShort()];
                f.readFully(scriptData[i]);
            }
            actionTable = readTable(f);
            spawnTable = readTable(f);
            StatTable.table = readTable(f);
            ItemTables.boxTable = readRows(f);
            ItemTables.boxStats = readRows(f);
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static short[][][] readTable(DataInputStream f) throws Exception {
        // A table is a short count of entries, each of them a readRows block.
        short[][][] table = new short[f.readShort()][][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readRows(f);
        }
        return table;
    }

    private static short[][] readRows(DataInputStream f) throws Exception {
        // A short row count, then each row as a short length and that many shorts. A length of 0
        // gives an empty row.
        short[][] rows = new short[f.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[f.readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = f.readShort();
            }
        }
        return rows;
    }
}
