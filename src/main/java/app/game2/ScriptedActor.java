package app.game2;

import app.game.GameCanvas;
import app.game.LevelLoader;

/**
 * Actor driven by its kind: kind 100 only registers, and kind 104 steers the scroll speed and
 * the sky and cloud scroll speeds.
 */
public final class ScriptedActor extends Actor {
    public boolean extraFlag = false;
    @Override
    public final void loadFromArray(short[] values) {
        super.loadFromArray(values);
        switch (kind) {
            case 104:
                extraStats = new short[4];
                // Row entries 15-18 are target scroll speed, step, sky and cloud scroll speeds.
                System.arraycopy(values, 15, extraStats, 0, 4);
                break;
            default:
                break;
        }
    }
    @Override
    public final boolean updateState() {
        switch (kind) {
            case 100:
                registerWithManager();
                break;
            case 104:
                // Goes idle only on exact equality. With scroll speed 0, target 6 and step 2, it
                // moves 2, 4, 6, then the actor goes idle; a step that would pass the target stops
                // on it. A step of 0 moves by 1.
                if (GameCanvas.scrollSpeed == extraStats[0]) {
                    setIdleState();
                } else if (GameCanvas.scrollSpeed < extraStats[0]) {
                    if (extraStats[1] != 0) {
                        GameCanvas.scrollSpeed += extraStats[1];
                        if (GameCanvas.scrollSpeed > extraStats[0])
                            GameCanvas.scrollSpeed = extraStats[0];
                    } else {
                        GameCanvas.scrollSpeed++;
                    }
                } else {
                    if (extraStats[1] != 0) {
                        GameCanvas.scrollSpeed -= extraStats[1];
                        if (GameCanvas.scrollSpeed < extraStats[0])
                            GameCanvas.scrollSpeed = extraStats[0];
                    } else {
                        GameCanvas.scrollSpeed--;
                    }
                }
                if (extraStats[2] != 0) {
                    // A zero scroll value leaves the current scroll unchanged.
                    LevelLoader.skyScrollSpeed = extraStats[2];
                }
                if (extraStats[3] != 0) {
                    LevelLoader.cloudScrollSpeed = extraStats[3];
                }
                break;
            default:
                break;
        }
        return true;
    }
}
