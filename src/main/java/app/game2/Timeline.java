/*
 * Fires projectiles from a layout table on per-row countdown timers for an owner actor. create
 * sizes the timers from the layout, tick counts each row down and, on expiry, spawns that row's
 * projectile and reloads its timer and value, and release drops the references.
 */
package app.game2;

import com.tables.StartupLoader;

public final class Timeline {
    private Actor owner;
    private byte[] buffer;
    public short[] timers;
    public short[] values;
    public short index;
    public short sectionId;
    public short phase;
    public byte state;
    public byte mode;
    public byte flag;
    public int tickCount = 0;

    public static final short[][] table = {
        {0, 0, 0, 1, 2, 1, 2, 1, 2},
        {3, 3, 3, 4, 5, 4, 5, 4, 5}};

    /**
     * One timer and one value slot per layout row; sectionId is read from row 0, column 3, so the
     * layout needs at least one row.
     */
    public static final Timeline create(int layoutId, Actor owner) {
        Timeline timeline = new Timeline();
        timeline.owner = owner;
        timeline.timers = new short[StartupLoader.layouts[layoutId].length];
        timeline.values = new short[StartupLoader.layouts[layoutId].length];
        timeline.sectionId = StartupLoader.layouts[layoutId][0][3];
        timeline.index = (short) layoutId;
        timeline.buffer = new byte[2];
        return timeline;
    }

    public final void tick() {
        tickCount++;
        // Only mode 0 runs the timers; other modes just count ticks.
        switch (mode) {
            case 0:
                for (int seg = timers.length - 1; seg >= 0; seg--) {
                    // Fresh timers are 0, so every row fires on the first tick; a reload of 3 then
                    // fires every fourth tick. Rows are walked last to first.
                    if (timers[seg] <= 0) {
                        // While Hero.pendingUse is set, timers still reload but nothing spawns.
                        if (!Hero.pendingUse) {
                            Projectile.spawnFromTable(owner, StartupLoader.layouts[index][seg][0], true);
                        }
                        timers[seg] = StartupLoader.layouts[index][seg][1];
                        values[seg] = StartupLoader.layouts[index][seg][2];
                        state = 0;
                    } else {
                        timers[seg]--;
                    }
                }
            break;
        }
    }

    public final void release() {
        owner = null;
        timers = null;
        buffer = null;
    }
}
