/*
 * Holds the stat curve table, which StartupLoader reads right after spawnTable; it is null until
 * then.
 */
package com.tables;

/**
 * Stat curves: table[tableIndex][stat] = {a, b, c, d}, the stat at level lv + 1 being
 * a*lv^3/100 + b*lv^2/100 + c*lv/100 + d/100. Loaded by StartupLoader.
 */
public final class StatTable {
    public static short[][][] table;
}
