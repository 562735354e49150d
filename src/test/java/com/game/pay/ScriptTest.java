/*
 * Checks stage scripts both in the live app and in ActionMap's interpreter alone. The first test
 * plays stage 0: script 0's dialog and message, then script 1's dialog, choice and teleport, and
 * finally reads the quest value back after a restart. The second test builds a fresh ActionMap
 * with empty static arrays, loads a short program of opcodes and operands, and calls tick by hand
 * to follow each command's effect. The @After method puts back heroFrozen and the frame delay,
 * both statics.
 */
package com.game.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.data.ActionMap;
import app.game.GameCanvas;
import app.scene.GameScreen;

import com.text.GameConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Stage scripts and the script engine's commands. */
@RunWith(GameRunner.class)
public class ScriptTest {
	private Play play;

	@After
	public void stop() {
		// The interpreter test never starts the app.
		if (play != null)
			play.stop();
		GameCanvas.heroFrozen = false;
		GameCanvas.defaultFrameDelay = 30;
	}

	/** A tap on row i of the state-13 choice box. */
	private void tapChoice(int i) {
		short[] r = GameCanvas.dialogRect;
		// Row i's centre is 9 px of top padding, then i + 1 line pitches of lineHeight + 3, then
		// half a line. For example, with a lineHeight of 20, row 0 is 9 + 23 + 10 = 42 px below
		// the box's top.
		play.tap(r[0] + r[2] / 2, r[1] + 9 + (GameConstants.lineHeight + 3) * (i + 1) + GameConstants.lineHeight / 2);
	}

	@Test
	public void stageScriptsShowDialogAndMessageAskChoiceTeleportAndKeepQuestValue() {
		play = Play.start();
		GameCanvas.defaultFrameDelay = 10; // the game's frames take a few ms: wait less between them
		play.toMenu();
		play.toStage0();
		// script 0: the dialog, with an icon and a colour sign, types out its text
		play.waitFor("the dialog", () -> GameCanvas.gameState == 9);
		// The signs of the dialog on show: index 1 holds 1 and index 4 holds 2.
		short[] signs = GameCanvas.actionMap.dialogSigns[GameCanvas.dialogIndex];
		assertEquals(1, signs[1]);
		assertEquals(2, signs[4]);
		// dialogReveal grows as the text types out, so more than 3 shows that the typing is under
		// way.
		play.waitFor("the text revealed", () -> GameCanvas.dialogReveal > 3);
		// then the script message, which waits for a tap
		play.waitFor("the script message", () -> GameCanvas.messageState == 1, 30);
		// The message shows the map's second dialog text.
		assertEquals(GameCanvas.actionMap.dialogTexts[1], GameCanvas.messageText);
		play.tap(192, 320);
		play.waitFor("play", () -> GameCanvas.gameState == 3 && GameCanvas.messageState <= 0);
		// Script 0 leaves groupValues[1] at 1.
		assertEquals(1, ActionMap.groupValues[1]);
		GameCanvas.player.setShield((short) 30000); // the ship lives on to script 1
		// script 1: the dialog, then the choice, answered by touch (a tap selects, a tap on the selection confirms)
		play.waitFor("the choice", () -> GameCanvas.gameState == 13 && GameCanvas.dialogReady, 60);
		// A tap on row 1 only moves the selection there.
		tapChoice(1);
		assertEquals(1, GameCanvas.menuIndex);
		// Row 0 is tapped twice: select, then confirm.
		tapChoice(0);
		tapChoice(0);
		play.waitFor("the teleport", () -> GameCanvas.gameState == 12);
		// The answer to choice 1 is kept as row 0.
		assertEquals(0, ActionMap.choiceSelections[1]);
		play.waitFor("play at the teleport's target", () -> GameCanvas.gameState == 3, 40);
		// The ship lands within 60 px of the teleport's target y.
		assertTrue(Math.abs(GameCanvas.player.posY - GameCanvas.transitionY) < 60);
		// The quest value set by the script is 1.
		assertEquals(1, ActionMap.actionValues[7]);
		// the quest value was saved with the ship when the stage reloaded: a restart reads it back
		play.stop();
		play = Play.start();
		assertEquals(1, ActionMap.actionValues[7]);
	}

	@Test
	public void scriptCommandsSetJumpFreezeWaitAndEnd() {
		// A fresh map and zeroed arrays, so every read in the program starts from 0.
		ActionMap map = GameCanvas.actionMap = new ActionMap();
		ActionMap.groupValues = new short[8];
		ActionMap.actionValues = new short[16];
		ActionMap.choiceSelections = new int[2];
		// Each command is an opcode followed by its operands, and the jump targets are indices
		// into this array, as the comments give them.
		map.activeScript = new short[] { 7, 1, 2, 9, // 0 SET action[2] = 9
				8, 1, 2, 9, 24, // 4 JUMPNE action[2] != 9 -> END: not taken
				8, 2, 1, 4, 18, // 9 JUMPNE choice[1] != 4 -> 18: taken
				7, 0, 0, 1, // 14 SET group[0] = 1: skipped
				6, 1, // 18 FREEZE on
				9, 2, // 20 WAIT 2 frames
				6, 0, // 22 FREEZE off
				0 }; // 24 END
		// State 8 is the state the interpreter runs in. At END it is set to 3, as checked below.
		GameCanvas.gameState = 8;
		// The first tick runs SET, the JUMPNE that is not taken, and the JUMPNE to 18, taken
		// because choice[1] is 0 and not 4. It then runs FREEZE on and stops at the WAIT, index
		// 20.
		map.tick();
		assertEquals(9, ActionMap.actionValues[2]);
		assertEquals(0, ActionMap.groupValues[0]);
		assertTrue(GameCanvas.heroFrozen);
		assertEquals(20, ActionMap.scriptIndex);
		// The WAIT of 2 still holds on the second tick.
		map.tick();
		assertTrue(GameCanvas.heroFrozen);
		// On the third tick the wait is over: FREEZE off and END run, the state goes back to 3 and
		// the script is dropped.
		map.tick();
		assertFalse(GameCanvas.heroFrozen);
		assertEquals(3, GameCanvas.gameState);
		assertNull(map.activeScript);
	}
}
