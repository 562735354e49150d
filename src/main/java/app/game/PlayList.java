/*
 * Fixed-capacity list of playback entries: frames holds five shorts per slot and frameData two
 * bytes, both set up elsewhere with the same length. A null frames slot is free. add fills the
 * lowest free slot, remove frees one slot and ignores out-of-range indexes, and clear frees all of
 * them.
 */
package app.game;

import com.quatetia.Logger;

public final class PlayList {
    public short[][] frames = null;
    public byte[][] frameData = null;

    /** Stores the five values in the first free slot and returns its index, or -1 when the list is full. */
    public final byte add(final short section, final short animation, final short x, final short y, final short flags) {
        for (byte index = 0; index < this.frames.length; ++index) {
            if (this.frames[index] == null) {
                this.frames[index] = new short[]{section, animation, x, y, flags};
                // Each new entry gets a fresh two-byte state of zeros.
                this.frameData[index] = new byte[]{0, 0};
                return index;
            }
        }

        Logger.error("AniPlayer >> playList 已满!");
        return -1;
    }

    public final void clear() {
        for (byte index = 0; index < this.frames.length; ++index) {
            this.frames[index] = null;
            this.frameData[index] = null;
        }

    }

    public final void remove(final int index) {
        if (index >= 0 && index < this.frames.length) {
            this.frames[index] = null;
            this.frameData[index] = null;
        }

    }
}
