/*
 * Holds two short tables that StartupLoader.initialize fills as its last two reads. They stay null
 * until then, or if an earlier read fails.
 */
package com.tables;

/**
 * boxTable[row]: columns 3, 5 and 7 hold the starting equipment of a hero table row; boxStats[id]:
 * columns 1 to 4 are added to stats 1 to 4. Loaded by StartupLoader.
 */
public final class ItemTables {
    public static short[][] boxTable;
    public static short[][] boxStats;
}
