/*
 * Plays stage 0 in the live app to check death and revive, stage clear and the tally, purchases
 * made through Billing, the trial lock, and the score record that is saved and read back.
 * Billing.setPaid decides whether an order is paid, and confirmPurchase checks that one OK tap
 * makes exactly one order. The @After method undoes every static that these tests change,
 * including a table of eight 1000 scores, so that tests do not leak into each other. Several tests
 * stop and restart the app after clearing fields in memory, to show that the values come back from
 * the saved record.
 */
package com.game.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameCanvas;
import app.game2.Actor;
import app.game2.PathEnemy;
import app.scene.GameScreen;
import app.scene.SceneLayout;

import com.billing.Billing;
import com.text.GameConstants;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Death and revive, stage clear and tally, purchases and the trial lock, saving and loading, and their rules. */
@RunWith(GameRunner.class)
public class ProgressTest {
	private Play play;

	@After
	public void stop() {
		play.stop();
		Billing.setPaid(false);
		GameScreen.fullVersion = false;
		// Stages 1 to 6 are locked again; index 0 is always left open.
		Arrays.fill(GameScreen.stageOpened, 1, 7, false);
		Arrays.fill(GameScreen.towerLevels, (byte) 0);
		// The default ranking: eight scores of 1000, with id 3 in two slots.
		GameCanvas.slotScores = new int[] { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };
		GameCanvas.slotIds = new int[] { 0, 1, 2, 3, 4, 5, 3, 6 };
		GameCanvas.scoreBonus = 0;
		GameScreen.selectedStage = 0;
		GameScreen.fadeActive = false; // a fade or a message cut off by the stop
		GameCanvas.messageState = -1;
		// Back to the game's normal frame delay after the faster one some tests set.
		GameCanvas.defaultFrameDelay = 30;
	}

	/** New game into stage 0, past its opening dialog and script message. */
	private void toStage0() {
		play = Play.start();
		GameCanvas.defaultFrameDelay = 10; // the game's frames take a few ms: wait less between them
		play.toMenu();
		play.toStage0();
		// Stage 0's script shows its message after the opening dialog, so the limit is 30 s.
		play.waitFor("the script message", () -> GameCanvas.messageState == 1, 30);
		// A tap in the middle dismisses the script message.
		play.tap(192, 320);
		play.waitFor("play", () -> GameCanvas.gameState == 3 && GameCanvas.messageState <= 0);
	}

	/** Waits for the purchase confirm and taps its OK: one order, and none before the tap. */
	private void confirmPurchase() {
		play.waitFor("the purchase confirm", () -> GameCanvas.messageState == 2 && GameCanvas.messageType == 2 && !GameScreen.fadeActive, 60);
		// Orders counted before the wait, so that an order placed without the tap would show.
		int orders = Billing.orders.size();
		play.idle(300);
		assertEquals("no order before the tap", orders, Billing.orders.size());
		// OK sits at the box's lower left: x 10, and 10 px above its bottom edge (top
		// messageBox[1] plus height messageBox[3]).
		play.tap(10, GameCanvas.messageBox[1] + GameCanvas.messageBox[3] - 10);
		play.waitFor("the order", () -> Billing.orders.size() > orders);
		// A second pause, so that a duplicate order from the same tap would be caught.
		play.idle(300);
		assertEquals("one order per tap", orders + 1, Billing.orders.size());
	}

	@Test
	public void deathOffersPaidReviveThenGivingUpGoesToTally() {
		toStage0();
		// stats[0] is the hit points (adjustHp changes it) and stats[1] the maximum.
		GameCanvas.player.stats[0] = 1; // the next hit is fatal
		// An empty gauge absorbs none of the hit.
		GameScreen.fedGauge = 0;
		play.waitFor("the death dialog", () -> GameScreen.screenState == 13 && GameCanvas.gameState == 11 && !GameScreen.fadeActive, 60);
		// Revive at 112, 442 asks for a purchase; with Billing unpaid it must not revive.
		play.tap(112, 442); // revive: a paid purchase, unpaid
		confirmPurchase();
		play.idle(500);
		// Unpaid: still on the death dialog, with the ship still at 0 hit points.
		assertEquals(13, GameScreen.screenState);
		assertEquals(0, GameCanvas.player.stats[0]);
		Billing.setPaid(true);
		play.tap(112, 442); // revive, paid
		confirmPurchase();
		play.waitFor("play again", () -> GameCanvas.gameState == 3 && !GameScreen.fadeActive);
		// A paid revive restores the hit points to their maximum.
		assertEquals(GameCanvas.player.stats[1], GameCanvas.player.stats[0]);
		app.data.ActionMap.groupValues[2] = 1; // script 1's guard: no warp in this run
		// Shield off and 1 hit point, so that the next hit kills the ship again.
		GameCanvas.player.shieldTicks = 0;
		GameCanvas.player.stats[0] = 1;
		GameScreen.fedGauge = 0;
		play.waitFor("the death dialog", () -> GameScreen.screenState == 13 && GameCanvas.gameState == 11 && !GameScreen.fadeActive, 60);
		play.tap(272, 442); // give up
		play.waitFor("the tally", () -> GameCanvas.gameState == 4, 30);
		// Set while the tally counts, so that the rank is worked out from 5000.
		GameCanvas.finalScore = 5000; // rank 2 reaches 5000
		play.waitFor("the counters counted up", () -> GameCanvas.scoreShown, 30);
		assertEquals(2, GameCanvas.rankLevel);
		play.tap(192, 320);
		play.waitFor("stage select", () -> GameScreen.screenState == 1 && GameCanvas.gameState == 11);
		// 5000 goes to the top of the eight 1000s once the tally is left.
		assertEquals(5000, GameCanvas.slotScores[0]);
		assertFalse(GameScreen.stageOpened[1]); // a run given up opens nothing
	}

	@Test
	public void fullVersionBoughtAtFirstBossLetsShipFlyOffToTallyThatRanksAndOpensStage1() {
		// Paid before the start, so the full-version purchase asked for at the boss goes through.
		Billing.setPaid(true);
		toStage0();
		GameCanvas.player.setShield((short) 30000); // the ship lives to the boss
		play.waitFor("script 1's warp choice", () -> GameCanvas.gameState == 13 && GameCanvas.dialogReady, 60);
		short[] r = GameCanvas.dialogRect;
		// Row 0 of the choice box, by the same formula as ScriptTest.tapChoice(0). One tap takes
		// the warp here.
		play.tap(r[0] + r[2] / 2, r[1] + 9 + (GameConstants.lineHeight + 3) + GameConstants.lineHeight / 2);
		// Scrolling stops at the boss.
		play.waitFor("the warp", () -> GameCanvas.gameState == 3 && GameCanvas.scrollSpeed == 0, 60);
		// The boss is found as the PathEnemy with a positive extraStats[22], and left with 1 hit
		// point.
		for (Actor a : GameCanvas.objects)
			if (a instanceof PathEnemy && a.extraStats[22] > 0)
				a.stats[0] = 1; // the boss falls at the first hit
		GameCanvas.defaultFrameDelay = 30; // at the game's pace the ship's flight off the screen takes a second
		confirmPurchase(); // the boss fell: the full version is asked for once, and paid
		assertTrue(GameScreen.fullVersion);
		play.waitFor("the ship flying off", () -> GameCanvas.dialogLocked);
		// The table is set before the tally, so the place where the new score lands is known.
		GameCanvas.slotScores = new int[] { 9000, 3000, 1000, 900, 800, 700, 600, 500 };
		GameCanvas.slotIds = new int[] { 6, 5, 4, 3, 2, 1, 0, 0 };
		play.waitFor("the tally", () -> GameCanvas.gameState == 4, 30);
		play.waitFor("the counters counted up", () -> GameCanvas.scoreShown, 30);
		int score = GameCanvas.finalScore;
		// This run scores between 1000 and 2000, below the 2000 that rank 2 starts at.
		assertTrue(score > 1000 && score < 2000);
		assertEquals(1, GameCanvas.rankLevel); // rank 1 below 2000
		play.tap(192, 320);
		play.waitFor("stage select", () -> GameScreen.screenState == 1 && GameCanvas.gameState == 11);
		// The score goes third, after 9000 and 3000 and above 1000, with id 0. Everything below it
		// moves down one place, and the old last entry, 500 with id 0, drops out.
		assertArrayEquals(new int[] { 9000, 3000, score, 1000, 900, 800, 700, 600 }, GameCanvas.slotScores);
		assertArrayEquals(new int[] { 6, 5, 0, 4, 3, 2, 1, 0 }, GameCanvas.slotIds);
		assertTrue(GameScreen.stageOpened[1]);
		// Clearing a stage opens the next one and selects it.
		assertEquals(1, GameScreen.selectedStage);
		play.stop(); // the tap saved the YHZJ_SCORE record
		// Cleared in memory only, so the true below can come only from the record read at start.
		GameScreen.stageOpened[1] = false;
		play = Play.start();
		assertTrue(GameScreen.stageOpened[1]);
	}

	@Test
	public void trialLockHoldsAtStageSelectAndAfterFirstBoss() {
		play = Play.start();
		play.toMenu();
		GameScreen.stageOpened[1] = true; // as a cleared stage 0 leaves it
		play.tap(192, 102);
		play.tap(192, 102);
		play.waitFor("stage select", () -> GameScreen.screenState == 1 && GameCanvas.gameState == 11 && !GameScreen.fadeActive);
		// Cells of stage select come from SceneLayout by screen and index. Two taps on this cell
		// select it and then try to start it.
		short[] cell = SceneLayout.getRect(1, 13);
		play.tap(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
		play.tap(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2); // stage 2 asks for the full version
		// Unpaid, so this order does not unlock anything.
		confirmPurchase();
		play.tap(100, 595); // START asks again
		play.waitFor("the purchase confirm", () -> GameCanvas.messageState == 2);
		int orders = Billing.orders.size();
		// Cancel sits at the box's lower right, and it must place no order.
		play.tap(370, GameCanvas.messageBox[1] + GameCanvas.messageBox[3] - 10); // cancel
		play.idle(500);
		assertEquals(orders, Billing.orders.size());
		assertFalse(GameScreen.fullVersion);
		// Still on stage select after the cancel.
		assertEquals(1, GameScreen.screenState);
		GameScreen.stageOpened[1] = false;
		cell = SceneLayout.getRect(1, 12);
		play.tap(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2); // back to stage 1 (index 0)
		// BACK on stage select returns to the main menu.
		play.tap(284, 595); // BACK
		play.waitFor("the main menu", () -> GameCanvas.gameState == 1 && GameCanvas.subMenuState == 0 && !GameScreen.fadeActive);
		play.toStage0();
		play.waitFor("the script message", () -> GameCanvas.messageState == 1, 30);
		play.tap(192, 320);
		play.waitFor("play", () -> GameCanvas.gameState == 3 && GameCanvas.messageState <= 0 && !GameScreen.fadeActive);
		GameCanvas.purchaseDelay = 1; // as the first boss's fall sets them
		GameCanvas.purchasePending = true;
		confirmPurchase();
		// With the full version still unpaid, the game goes to state 18 after the boss purchase.
		play.waitFor("the trial's end", () -> GameCanvas.gameState == 18);
		assertFalse(GameScreen.fullVersion);
		// A tap leaves the trial's end for the main menu.
		play.tap(192, 320);
		play.waitFor("the main menu", () -> GameCanvas.gameState == 1);
	}

	@Test
	public void paidProductsGrantTheirEffectsAndRestartKeepsTheRecord() {
		play = Play.start();
		play.toMenu();
		Billing.setPaid(true);
		GameCanvas.player = null; // as on a fresh install, before any stage
		// stderr is captured so that an exception printed by a purchase handler, while player is
		// null, fails the test.
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		java.io.PrintStream err = System.err;
		System.setErr(new java.io.PrintStream(log, true));
		try {
			for (int product = 0; product < 7; product++) {
				// Products 0 to 6 in turn, each followed by its confirm and OK.
				com.game.pay.ItemPurchase.pay("order" + product, "CODE" + product, "?", "ok", product);
				confirmPurchase();
			}
		} finally {
			System.setErr(err);
		}
		// The log is the failure message, so it shows what was thrown.
		assertFalse(log.toString(), log.toString().contains("Exception"));
		// Together the purchases leave all five weapons at level 1, 2000 energy and the full
		// version.
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1 }, GameScreen.towerLevels);
		assertEquals(2000, GameCanvas.scoreBonus);
		assertTrue(GameScreen.fullVersion);
		// the YHZJ_SCORE record, saved with each purchase, is read at the next start
		play.stop();
		// Cleared in memory, including the last table entry, so that each value after the restart
		// must come from the saved record.
		Arrays.fill(GameScreen.towerLevels, (byte) 0);
		GameCanvas.scoreBonus = 0;
		GameScreen.fullVersion = false;
		GameCanvas.slotScores[7] = 0;
		play = Play.start();
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1 }, GameScreen.towerLevels);
		assertEquals(2000, GameCanvas.scoreBonus);
		assertTrue(GameScreen.fullVersion);
		assertEquals(1000, GameCanvas.slotScores[7]);
		// a store that can't be written: the save says it failed
		java.io.File store = new java.io.File(play.activity.getFilesDir(), "rms_YHZJ_SCORE");
		// A directory with the file's name makes the write fail.
		assertTrue(store.delete() && store.mkdir());
		assertFalse(app.game.SaveManager.save("YHZJ_SCORE"));
	}
}
