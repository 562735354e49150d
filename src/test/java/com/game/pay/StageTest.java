/*
 * Walks the live app through stage select, the weapons screen, loading, play, the pause menu and
 * the item shop, checking screens and the numbers behind them. The helpers build on one another:
 * toStageSelect, then toWeapons, then toPlay or toShop. GameScreen's private typedCount and
 * dialogText are read by reflection. The @After method only stops the app, so tests that set
 * towerLevels put them back in finally blocks.
 */
package com.game.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.game.GameCanvas;
import app.game2.Hero;
import app.game2.Projectile;
import app.scene.GameScreen;
import app.sound.SoundManager;

import com.billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Stage select, weapons, loading, play, pause menu, item shop, and the rules they rest on. */
@RunWith(GameRunner.class)
public class StageTest {
	private Play play;

	@After
	public void stop() {
		play.stop();
	}

	/** From the start to stage select: new game on the main menu. */
	private void toStageSelect() {
		play = Play.start();
		play.idle(600);
		play.toMenu();
		play.tap(192, 102);
		play.tap(192, 102);
		// Two taps on row 102 select and confirm the new game.
		play.waitFor("stage select", () -> GameScreen.screenState == 1 && GameCanvas.gameState == 11 && !GameScreen.fadeActive);
	}

	private void toWeapons() {
		toStageSelect();
		// START on stage select opens the weapons screen.
		play.tap(100, 595);
		play.waitFor("the weapons screen", () -> GameScreen.screenState == 2 && !GameScreen.fadeActive);
	}

	/** On to stage 0 past its script's opening dialog and message (the story before it is another test's). */
	private void toPlay() {
		toWeapons();
		GameCanvas.startPressed = false;
		play.tap(192, 601);
		// Loading comes first, so the limit is 40 s.
		play.waitFor("the script's message", () -> GameCanvas.messageState == 1, 40);
		play.tap(192, 320);
		play.waitFor("play", () -> GameCanvas.gameState == 3 && GameCanvas.messageState <= 0 && !GameScreen.fadeActive);
	}

	/**
	 * Counts the used slots of the projectile array, which also holds nulls.
	 */
	private static int projectiles() {
		int n = 0;
		for (Object p : GameCanvas.projectiles)
			if (p != null)
				n++;
		return n;
	}

	@Test
	public void stageSelectTypesBriefingAndKeepsLockedStagesShut() {
		toStageSelect();
		// More than 20 characters of the briefing typed.
		play.waitFor("the briefing typing out", () -> typed() > 20);
		// The second cell is index 1; this first tap changes the selection and its picture.
		play.tap(88, 218); // stage 2: first tap selects it and its picture
		play.waitFor("stage 2 selected", () -> GameScreen.selectedStage == 1);
		play.tap(88, 218); // second tap: not opened yet
		// The exact text of the locked-stage message.
		play.waitFor("the locked message", () -> "此关卡尚未开启，请选择上一关卡进行游戏!".equals(GameCanvas.messageText));
		play.tap(100, 595); // START on a locked stage
		// START on a locked stage stays on stage select (state 11, screen 1).
		play.idle(500);
		assertEquals(11, GameCanvas.gameState);
		assertEquals(1, GameScreen.screenState);
		play.tap(36, 218); // stage 1 again (the choice outlives the test)
		play.waitFor("stage 1 selected", () -> GameScreen.selectedStage == 0);
		play.tap(284, 595); // BACK
		play.waitFor("the main menu", () -> GameCanvas.gameState == 1 && GameCanvas.subMenuState == 0);
	}

	private static int typed() {
		try {
			// The count is private, so it is read by reflection.
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("typedCount");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void weaponsScreenPreviewsFiringAndOpensUpgradeDialog() {
		toWeapons();
		// The weapons screen fires the preview ship's shots by itself.
		play.waitFor("the preview ship firing", () -> projectiles() > 0);
		play.tap(119, 262); // MSL: first tap selects
		play.waitFor("missiles selected", () -> GameScreen.selectedTower == 1);
		play.tap(66, 601); // UPGRADE
		// The dialog's text holds the selected weapon's name.
		play.waitFor("the upgrade dialog", () -> dialogText() != null && dialogText().contains("铁鸦导弹"));
		int orders = Billing.orders.size();
		// CANCEL places no order and leaves the weapon at level 0.
		play.tap(272, 442); // CANCEL
		play.idle(500);
		assertEquals(orders, Billing.orders.size());
		assertEquals(0, GameScreen.towerLevels[1]);
		// ION is selected again for the next test, since the selection is static.
		play.tap(47, 262);
		play.waitFor("ION selected again", () -> GameScreen.selectedTower == 0);
		play.tap(318, 601); // BACK
		play.waitFor("stage select", () -> GameScreen.screenState == 1 && !GameScreen.fadeActive);
	}

	private static String dialogText() {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("dialogText");
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void loadingFillsTheBarThenStartsTheStageAroundTheShip() {
		toWeapons();
		GameCanvas.startPressed = false;
		play.tap(192, 601);
		play.waitFor("loading", () -> GameCanvas.gameState == 2);
		play.waitFor("the stage", () -> GameCanvas.gameState != 2, 40);
		// A level has been loaded, stage 0 is current, and the stage's music is playing.
		assertNotNull(GameCanvas.level);
		assertEquals(0, GameCanvas.currentStage);
		assertEquals(0, SoundManager.bgmTrack); // the stage's own music (m1) from its start
		assertTrue(SoundManager.bgmPlayer.isPlaying());
		// the camera was placed on the loaded ship (480 px down the screen), not on a ship still being loaded
		int y = GameCanvas.player.posY - GameCanvas.cameraY;
		// The screen is 640 high, and the ship must sit in its lower half.
		assertTrue("ship at screen y " + y, y > 320 && y < 640);
	}

	@Test
	public void playShipFollowsFingerFiresAndFightsEnemies() {
		toPlay();
		// A negative scroll speed means the stage is moving.
		assertTrue(GameCanvas.scrollSpeed < 0);
		int x = GameCanvas.player.posX;
		// A drag of 38 game px to the right moves the ship more than 10 px to the right.
		play.touch(MotionEvent.ACTION_DOWN, 192, 500);
		play.touch(MotionEvent.ACTION_MOVE, 200, 500);
		play.touch(MotionEvent.ACTION_MOVE, 230, 500);
		play.touch(MotionEvent.ACTION_UP, 230, 500);
		assertTrue(GameCanvas.player.posX > x + 10);
		play.waitFor("the ship's shots", () -> projectiles() > 0);
		GameScreen.towerLevels[2] = 1; // the companion, bought, comes to rest on the still ship
		try {
			Hero hero = GameCanvas.player;
			// Waits until the companion's x matches the ship's.
			play.waitFor("the companion on the ship", () -> hero.companion.posX == hero.posX);
			// Across five 37 ms spans the companion stays on the ship and does not drift.
			for (int i = 0; i < 5; i++) {
				play.idle(37);
				assertEquals(hero.posX, hero.companion.posX);
			}
		} finally {
			GameScreen.towerLevels[2] = 0;
		}
		// Experience, counted or still pending, shows that an enemy was shot down.
		play.waitFor("an enemy shot down", () -> GameCanvas.player.pendingExp + GameCanvas.player.experience > 0, 30);
		// Hit points below the maximum show that the ship was hit.
		play.waitFor("the ship hit", () -> GameCanvas.player.stats[0] < GameCanvas.player.stats[1], 30);
	}

	@Test
	public void pauseMenuContinuesAndReturnsToMainMenuAfterConfirm() {
		toPlay();
		play.back();
		play.waitFor("the pause menu", () -> GameCanvas.gameState == 11 && GameScreen.screenState == 5 && !GameScreen.fadeActive);
		int y = GameCanvas.cameraY;
		play.idle(500);
		// The camera does not move while the pause menu is up.
		assertEquals(y, GameCanvas.cameraY); // the stage stands still
		// CONTINUE is selected and then confirmed.
		play.tap(192, 175);
		play.tap(192, 175); // CONTINUE
		play.waitFor("play again", () -> GameCanvas.gameState == 3 && !GameScreen.fadeActive);
		// The HUD's pause button opens the same menu that the back key opens.
		play.tap(348, 58); // the HUD's PAUSE button
		play.waitFor("the pause menu", () -> GameScreen.screenState == 5 && GameCanvas.gameState == 11 && !GameScreen.fadeActive);
		play.tap(192, 455);
		play.tap(192, 455); // MAIN MENU asks first
		play.waitFor("the confirm", () -> "是否返回主菜单？".equals(dialogText()));
		// The confirm keeps the game in state 11 until OK.
		assertEquals(11, GameCanvas.gameState);
		play.tap(112, 442); // OK
		play.waitFor("the main menu", () -> GameCanvas.gameState == 1 && GameCanvas.subMenuState == 0);
	}

	/** Opens the shop from the HUD; the stage stands still behind it. */
	private void toShop() {
		toPlay();
		// The HUD's shop button is just below its pause button.
		play.tap(348, 90);
		play.waitFor("the shop", () -> GameScreen.screenState == 12 && GameCanvas.gameState == 11 && !GameScreen.fadeActive);
	}

	/** Taps a shop row twice (select, then open its dialog) and then OK. */
	private void buy(int row) {
		// Shop rows are 96 px apart from y 114, so row 0 is at 114 and row 1 at 210.
		play.tap(192, 114 + 96 * row);
		play.tap(192, 114 + 96 * row);
		play.waitFor("the shop dialog", () -> dialogText() != null && dialogText().contains("是否确认"));
		// OK, then 600 ms for the purchase to take effect.
		play.tap(112, 442);
		play.idle(600);
	}

	@Test
	public void shopSellsForEnergyAndOffersTheBundleWhenShort() {
		toShop();
		// No energy, so any energy after this comes from the bundle.
		GameCanvas.scoreBonus = 0;
		int orders = Billing.orders.size();
		buy(0); // the energy bundle is paid with money: the confirm box asks first
		play.waitFor("the purchase confirm", () -> GameCanvas.messageState == 2);
		// OK on the purchase confirm, at the box's lower left.
		play.tap(10, GameCanvas.messageBox[1] + GameCanvas.messageBox[3] - 10);
		play.waitFor("the order", () -> Billing.orders.size() == orders + 1);
		// Unpaid, so the bundle adds no energy.
		assertEquals(0, GameCanvas.scoreBonus); // unpaid
		play.tap(66, 605); // NEXT page: items 5-8
		// STORM costs 500, and the energy is 0.
		buy(1); // STORM (500 energy) with none
		play.waitFor("the offer of the bundle", () -> "能量块不足，是否购买？".equals(dialogText()));
		// The first cancel turns down the bundle and the second closes the item.
		play.tap(272, 442); // no thanks
		play.tap(272, 442); // close the item
		play.tap(318, 605); // BACK to the stage
		play.waitFor("play again", () -> GameCanvas.gameState == 3);
		// Only the one bundle order, with none added by the offer that was turned down.
		assertEquals(orders + 1, Billing.orders.size());
	}

	@Test
	public void shopChargesThePriceOnlyWhenEnergyCoversIt() {
		toShop();
		// The count of item 24 before buying.
		int flares = Hero.itemCounts[24];
		// One short of the 300 price.
		GameCanvas.scoreBonus = 299;
		buy(1); // 耀光, 300 energy
		// Short: the bundle is offered and the energy is untouched.
		assertEquals("能量块不足，是否购买？", dialogText());
		assertEquals(299, GameCanvas.scoreBonus);
		play.tap(272, 442); // not the bundle
		play.tap(272, 442); // nor the item
		// Exactly the price: after the purchase, 300 - 300 = 0 is left.
		GameCanvas.scoreBonus = 300;
		buy(1);
		play.waitFor("the item bought", () -> Hero.itemCounts[24] == flares + 1);
		assertEquals(0, GameCanvas.scoreBonus);
	}

	@Test
	public void pickUpsCountToLimitsKillsTurnIntoExperienceAndHitsCostHp() throws ReflectiveOperationException {
		toPlay();
		play.back();
		play.waitFor("the pause menu", () -> GameScreen.screenState == 5 && !GameScreen.fadeActive);
		Hero hero = GameCanvas.player;
		// Two more than the limit in itemLimits[6] are added, and the count in itemCounts[8] stops
		// at that limit.
		for (int i = 0; i < Hero.itemLimits[6] + 2; i++)
			hero.addItem(8); // ion storms stop at their limit
		assertEquals(Hero.itemLimits[6], Hero.itemCounts[8]);
		Hero.itemCounts[8] = 0;
		int attack = hero.attack.index, exp = hero.experience, pendingExp = hero.pendingExp;
		// Adds one power-up for each level from the current index to 3. For example, from 0 it
		// adds three: 0 becomes 1, then 2, and the third, at the top, gives 100 experience
		// instead.
		for (int i = attack; i < 3; i++)
			hero.addItem(10); // fire power up to 2, then 100 experience to come
		assertEquals(2, hero.attack.index);
		assertEquals(pendingExp + 100, hero.pendingExp);
		play.tap(192, 175);
		play.tap(192, 175); // CONTINUE: play moves the pending experience into experience
		// Play moves the pending experience into experience and leaves the pending amount at 0.
		play.waitFor("the experience counted in", () -> hero.pendingExp == 0 && hero.experience >= exp + pendingExp + 100);
		play.back();
		play.waitFor("the pause menu", () -> GameScreen.screenState == 5 && !GameScreen.fadeActive);
		// No shield, so that adjustHp acts on the hit points.
		hero.shieldTicks = 0;
		hero.adjustHp(1000); // healing stops at the maximum
		// damageAccum adds up the damage the ship takes.
		int max = hero.stats[1], dealt = GameCanvas.damageAccum;
		assertEquals(max, hero.stats[0]);
		hero.adjustHp(-30);
		assertEquals(max - 30, hero.stats[0]);
		assertEquals(dealt + 30, GameCanvas.damageAccum);
		// With a shield up, the 30 damage leaves the hit points where they were.
		hero.setShield((short) 10);
		hero.adjustHp(-30); // the shield takes it
		assertEquals(max - 30, hero.stats[0]);
		hero.shieldTicks = 0;
		hero.adjustHp(1000);
		GameScreen.fedGauge = 90; // the gauge takes 3 of a shot's 10 damage points, the ship the other 7
		// The shot is built by hand and applied through the private applyHitTo, found by
		// reflection.
		Projectile shot = new Projectile();
		shot.damage = 10;
		shot.phase = 2;
		shot.hitBox = new short[4];
		java.lang.reflect.Method hit = Projectile.class.getDeclaredMethod("applyHitTo", app.game2.Actor.class);
		hit.setAccessible(true);
		hit.invoke(shot, hero);
		// 10 damage with a gauge of 90: the gauge takes 3 and drops to 0, and the ship loses 7.
		assertEquals(max - 7, hero.stats[0]);
		assertEquals(0, GameScreen.fedGauge);
		// Losing all hit points leaves 0 and sets state 1.
		hero.adjustHp(-max);
		assertEquals(0, hero.stats[0]);
		assertEquals(1, hero.state); // dead
	}

	@Test
	public void weaponLevelsStopAtThreeAndPriceByLevel() {
		toWeapons();
		// ION at 3, the top level; LASER at 1.
		GameScreen.towerLevels[0] = 3;
		GameScreen.towerLevels[3] = 1;
		try {
			play.tap(47, 262);
			play.tap(47, 262); // ION: a second tap asks to upgrade
			// The second tap on a weapon at the top gives the top-level message and no upgrade
			// dialog.
			play.waitFor("the top-level message", () -> "装甲已达最高级！".equals(GameCanvas.messageText));
			assertFalse(dialogText() != null && dialogText().contains("恶火离子炮"));
			play.tap(263, 262);
			play.tap(263, 262); // LASER at level 1
			play.waitFor("the upgrade dialog", () -> dialogText() != null && dialogText().contains("镭射光束"));
			// At level 1 the dialog offers 1 to 2 for a cost of 2, with the colour markup in the
			// text.
			assertTrue(dialogText(), dialogText().contains("1[/C]-->[C=2]2[/C]花费 [C=6]2[/C]"));
			play.tap(272, 442); // CANCEL
			play.tap(47, 262);
			play.waitFor("ION selected again", () -> GameScreen.selectedTower == 0);
		} finally {
			// Put back even on failure, since the levels are static.
			GameScreen.towerLevels[0] = 0;
			GameScreen.towerLevels[3] = 0;
		}
	}
}
