/*
 * Runs a scene whose progress lives in the GameState helper sceneHelper and whose index is state.
 * update is polled each frame. When the helper reports success while running, update marks
 * doneFlags[state], applies that state's outcome through applyAction, and writes settings and
 * unlocks through saveRecord. Key 8192 cancels back to the previous game state, and input is
 * cleared at the end of every update.
 */
package app.game;

import app.data.ActionMap;
import app.scene.GameScreen;
import com.input.Tracker;
import com.game.pay.GameState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameController {
    public static int[] scores;
    public static boolean[] hitFlags;
    public static String[] labels;
    public static GameState sceneHelper;
    private static String levelPath = "/bin/l1.bin";
    private static boolean loaded = false;
    public static byte state = 0;
    public static boolean[] doneFlags = new boolean[9];
    private static byte[] stateBuffer = new byte[9];
    private static String recordName = "ARP_FEE";
    private static int counter = 0;
    public static MessageConnection connection = null;
    public static TextMessage message = null;
    public static String hintText = null;
    public static String titleText = null;
    public static String subText = null;
    public static String footerText = null;
    public static String detailText = null;
    public static byte pendingAction = -1;
    private static byte pendingState = -1;
    public static boolean paused = false;
    private static int levelLimit = 6;
    private static int stageLimit = 7;
    public static int pressCount = 0;
    private static short[] shortBuffer = null;
    private static short shortCounter = 0;
    private static short shortIndex = 0;

    public static void reset() {
        state = 0;
        pendingState = 0;
        shortIndex = 0;

        GameState helper = sceneHelper;
        int[] currentScores = scores;
        String[] currentLabels = labels;
        byte currentState = state;
        GameState.reset();

        // state was just reset to 0, so only hitFlags[0] and doneFlags[0] decide whether a script
        // message is shown or game state 15 is entered.
        if (hitFlags[state]) {
            if (doneFlags[0]) {
                GameCanvas.showScriptMessage();
            } else {
                GameCanvas.changeGameState((byte) 15);
            }

            Tracker.clear();
        }
    }

    public static void paint(Graphics graphics) {
        GameCanvas.fillScreen(graphics, 0);
    }

    public static void update() {
        // Success is checked before any input, so the result is committed even when no key is
        // pressed.
        if (sceneHelper.isSuccess() && sceneHelper.isRunning()) {
            doneFlags[state] = true;
            applyAction();
            saveRecord();
        }

        // With key 4096, a helper that is not running is paused; a running, unpaused one is
        // committed if successful and then stopped.
        if (Tracker.isPressed(4096)) {
            if (!sceneHelper.isRunning()) {
                sceneHelper.pause();
            }

            if (!sceneHelper.isPaused() && sceneHelper.isRunning()) {
                if (sceneHelper.isSuccess()) {
                    doneFlags[state] = true;
                    applyAction();
                    saveRecord();
                }

                sceneHelper.stop();
            }
        }

        if (Tracker.isPressed(8192)) {
            Tracker.clear();
            doneFlags[state] = false;

            GameCanvas.changeGameState(GameCanvas.previousGameState);
            // For state 0, the previous game state is replaced at once by game state 1.
            switch (state) {
            case 0:
                GameCanvas.changeGameState((byte) 1);
                break;
            default:
                break;
            }

            Tracker.clear();
        }

        Tracker.clear();
        pressCount = 0;

    }

    private static void saveRecord() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(recordName, false);
        } catch (final Exception e) {
            store = null;
        }

        // A missing store is created with a one-byte placeholder so that record 1 exists for
        // setRecord below. If creation fails, store stays null and the write below throws into the
        // catch.
        if (store == null) {
            try {
                (store = RecordStore.openRecordStore(recordName, true)).addRecord(new byte[1], 0, 1);
            } catch (final Exception e) {
            }
        }

        try {
            ByteArrayOutputStream bytes;
            DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
            // Record layout is the sound flag, the total score int, three mode flags and six stage
            // flags, 14 bytes in all.
            out.writeBoolean(GameCanvas.soundEnabled);
            out.writeInt(GameCanvas.totalScore);

            int i;
            for (i = 0; i < 3; ++i) {
                out.writeBoolean(GameScreen.modeUnlocked[i]);
            }

            for (i = 0; i < 6; ++i) {
                out.writeBoolean(GameScreen.stageUnlocked[i]);
            }

            out.close();
            byte[] data;
            store.setRecord(1, data = bytes.toByteArray(), 0, data.length);
            store.closeRecordStore();
            bytes.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    private static void applyAction() {
        // The class check on connection runs before each outcome is applied.
        ClassCheck.checkClass(connection);
        switch (state) {
        case 0:
            ActionMap.actionValues[6] = 1;
            GameCanvas.changeGameState(GameCanvas.previousGameState);
            break;
        // State 1 respawns the player and jumps to pendingAction rather than back to the previous
        // game state.
        case 1:
            GameCanvas.player.respawn();
            GameCanvas.changeGameState(pendingAction);
            break;
        case 2:
            GameCanvas.player.facingRight = true;
            GameCanvas.changeGameState(GameCanvas.previousGameState);
            break;
        case 3:
        case 4:
            GameCanvas.changeGameState(GameCanvas.previousGameState);
            break;
        default:
            break;
        }

        Tracker.clear();
    }
}
