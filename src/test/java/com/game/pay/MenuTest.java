/*
 * Drives the live app through the title page, the main menu and each screen the menu opens, using
 * Play's taps and back presses, and then checks the static state left in GameCanvas, GameScreen,
 * SoundManager and Tracker. Each test starts its own Play, mostly through toMenu, and the @After
 * method stops it so that the next test gets a new Activity. Statics that a test changes, such as
 * the slot arrays, the update.server property and Tracker's keys, are put back in finally blocks
 * because they outlive the test. The update test starts a local HTTP server and points the
 * property at it before the app starts.
 */
package com.game.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.game.GameCanvas;
import app.scene.GameScreen;
import app.sound.SoundManager;

import com.input.Tracker;
import com.sun.net.httpserver.HttpServer;
import com.update.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The title page, the main menu and the screens it opens; the input masks they rest on. */
@RunWith(GameRunner.class)
public class MenuTest {
	/**
	 * Stays null in a test that never starts the app, such as the input-mask test.
	 */
	private Play play;

	@After
	public void stop() {
		// The input-mask test never starts the app, so there is nothing to stop.
		if (play != null)
			play.stop();
	}

	/**
	 * Starts a fresh app and brings it to the main menu, where most tests here begin.
	 */
	private void toMenu() {
		play = Play.start();
		play.toMenu();
	}

	/** A first tap on a menu item selects it, a second one confirms it. */
	private void open(int y, int subMenu) {
		// x 192 is the middle of the 384-wide game area; the two taps at the same row select and
		// then confirm.
		play.tap(192, y);
		play.tap(192, y);
		// The sub-menu number alone is not enough: the test waits for the fade to end too, so that
		// the next tap lands on the new screen.
		play.waitFor("menu screen " + subMenu, () -> GameCanvas.subMenuState == subMenu && !GameScreen.fadeActive);
	}

	/**
	 * Each screen has its own back control, so the caller passes its spot. In settings the tap on
	 * a music row also closes the screen, which is why the same row is passed there.
	 */
	private void backTo(int x, int y) {
		play.tap(x, y);
		play.waitFor("the main menu", () -> GameCanvas.subMenuState == 0 && !GameScreen.fadeActive);
	}

	@Test
	public void titleTapOpensMenuWhereFirstTapSelectsAndSecondConfirms() {
		toMenu();
		// The title page has a tip picked out by tipIndex.
		assertNotNull(GameCanvas.tipTexts[GameCanvas.tipIndex]);
		// Row 280 is menu item 3 (help, as open(280, 3) shows); one tap only selects it, so
		// subMenuState stays 0.
		play.tap(192, 280);
		play.idle(300);
		assertEquals(3, GameCanvas.menuSelection);
		assertEquals(0, GameCanvas.subMenuState);
		// Row 100 is item 0; the first tap moves the selection there, and the second (65) confirms
		// the new game and reaches stage select (state 11, screen 1).
		play.tap(192, 100);
		play.idle(300);
		assertEquals(0, GameCanvas.menuSelection);
		play.tap(192, 100);
		play.waitFor("the stage select", () -> GameCanvas.gameState == 11 && GameScreen.screenState == 1 && !GameScreen.fadeActive);
	}

	@Test
	public void rankingSortsRowsByScoreAnimatesBadgesAndGoesBack() {
		// The ranking sorts these static arrays in place, so copies are taken to restore them
		// afterwards.
		int[] scores = GameCanvas.slotScores.clone(), ids = GameCanvas.slotIds.clone();
		try {
			toMenu();
			// Unsorted scores, with id 1 used twice to show that equal ids are carried along and
			// not merged.
			System.arraycopy(new int[] { 300, 900, 100, 800, 500, 0, 700, 200 }, 0, GameCanvas.slotScores, 0, 8);
			System.arraycopy(new int[] { 0, 1, 2, 3, 4, 5, 6, 1 }, 0, GameCanvas.slotIds, 0, 8);
			open(160, 1);
			// Sorting is descending and each id moves with its score: 900 had id 1, 800 had 3, 700
			// had 6, 500 had 4, 300 had 0, 200 had 1, 100 had 2 and 0 had 5, which gives the id
			// row on the next line.
			assertArrayEquals(new int[] { 900, 800, 700, 500, 300, 200, 100, 0 }, GameCanvas.slotScores);
			assertArrayEquals(new int[] { 1, 3, 6, 4, 0, 1, 2, 5 }, GameCanvas.slotIds);
			// The badge keyframe in slotBuffers[7][0] goes 0, 1 and back to 0, which shows that
			// the animation loops rather than stopping on its last frame.
			play.waitFor("the badges' second keyframe", () -> GameCanvas.slotBuffers[7][0] == 1);
			play.waitFor("the badges' first keyframe again", () -> GameCanvas.slotBuffers[7][0] == 0);
			backTo(192, 585);
		} finally {
			// Restored even on failure, since later tests read the same static table.
			System.arraycopy(scores, 0, GameCanvas.slotScores, 0, 8);
			System.arraycopy(ids, 0, GameCanvas.slotIds, 0, 8);
		}
	}

	@Test
	public void settingsMusicOffStopsAndMusicOnRestartsTheMenuMusic() {
		toMenu();
		// The menu music is already playing when the menu opens.
		assertTrue(SoundManager.bgmPlayer.isPlaying());
		open(220, 2);
		// Option 0 is the row chosen while music is on.
		assertEquals(0, GameCanvas.soundOption);
		// The first tap on row 315 only selects "off": musicOn stays true until the second tap in
		// backTo confirms it and returns to the main menu.
		play.tap(192, 315);
		assertTrue(SoundManager.musicOn);
		backTo(192, 315);
		assertFalse(SoundManager.musicOn);
		// Turning the music off releases the player completely, leaving null rather than a paused
		// player.
		assertNull(SoundManager.bgmPlayer);
		open(220, 2);
		// The settings screen now opens with option 1, matching the music being off.
		assertEquals(1, GameCanvas.soundOption);
		// Row 245 is "on": a select tap here, and the confirming tap in backTo.
		play.tap(192, 245);
		backTo(192, 245);
		assertTrue(SoundManager.musicOn);
		// The music comes back on the menu's own track, 7, and is playing again.
		assertEquals(7, SoundManager.bgmTrack);
		assertTrue(SoundManager.bgmPlayer.isPlaying());
	}

	@Test
	public void helpShowsItsPictureAndGoesBack() {
		toMenu();
		open(280, 3);
		// The help picture is loaded while the screen runs, so the test polls for it.
		play.waitFor("the help picture", () -> GameCanvas.panelImage != null);
		backTo(192, 585);
		open(280, 3);
		// The back key on help skips the main menu and returns to the title page (subMenuState
		// -1).
		play.back();
		play.waitFor("the title page", () -> GameCanvas.subMenuState == -1);
	}

	@Test
	public void aboutLinksAndMoreGamesOpenTheirAddressesInTheBrowser() {
		toMenu();
		open(340, 4);
		// The first download link on the about screen sends a VIEW intent carrying
		// downloadUrls[0], which Robolectric records instead of starting a browser.
		play.tap(101, 462);
		Intent link = shadowOf(play.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(GameCanvas.downloadUrls[0], link.getDataString());
		// The about screen's back control sits at the lower right.
		backTo(318, 600);
		// Row 400 on the main menu opens promoUrl, and the menu stays open (state 0).
		play.tap(192, 400);
		assertEquals(GameCanvas.promoUrl, shadowOf(play.activity).getNextStartedActivity().getDataString());
		assertEquals(0, GameCanvas.subMenuState);
	}

	/** The upgrade dialog: the start asks the update server (the stand-in); only a newer version opens the dialog, with its text. */
	@Test
	public void updateCheckOpensTheUpgradeDialogWhenTheServerOffersANewerVersion() throws Exception {
		// Saved so that the finally block can restore it for the other tests.
		String setting = System.getProperty("update.server");
		// Port 0 lets the system choose a free port. The server offers version 13001 with a
		// download link and a dialog text.
		HttpServer server = UpdateServer.start(0, "13001", "http://127.0.0.1/yhzj.apk", "新版本 13001");
		try {
			// Set before Play.start, because the check runs when the app starts.
			System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
			play = Play.start();
			play.waitFor("the upgrade dialog", () -> GameCanvas.showUpgradeDialog);
			// The server's text is what the dialog shows, held in emptyDataMessage.
			assertEquals("新版本 13001", GameCanvas.emptyDataMessage);
			short[] r = GameCanvas.upgradeDialogRect;
			// A tap 10 px inside the dialog's lower right corner (x + width, y + height) opens the
			// download link, and the dialog stays up.
			play.tap(r[0] + r[2] - 10, r[1] + r[3] - 10);
			assertEquals("http://127.0.0.1/yhzj.apk", shadowOf(play.activity).getNextStartedActivity().getDataString());
			assertTrue(GameCanvas.showUpgradeDialog);
			// The lower left corner closes the dialog.
			play.tap(r[0] + 10, r[1] + r[3] - 10);
			assertFalse(GameCanvas.showUpgradeDialog);
			play.toMenu(); // the game goes on
			play.stop();
			server.stop(0);
			// Second run: the server offers 13000 with an empty text, and this must open no
			// dialog.
			server = UpdateServer.start(0, "13000", "http://127.0.0.1/yhzj.apk", "");
			System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
			// Cleared so that the wait below sees this run's answer and not the previous one.
			GameCanvas.httpResponseText = null;
			play = Play.start();
			play.waitFor("the up-to-date answer", () -> "".equals(GameCanvas.httpResponseText));
			// Extra time in which a dialog would have appeared if the answer opened one.
			play.idle(300);
			assertFalse(GameCanvas.showUpgradeDialog);
		} finally {
			server.stop(0);
			System.setProperty("update.server", setting);
		}
	}

	@Test
	public void touchesAndKeysBecomeMasksSeenForOneFrame() {
		try {
			// keyMask turns key codes into bits: 7 gives 8192 and 6 gives 4096.
			assertEquals(8192, Tracker.keyMask(Math.abs(-7))); // the back key, as the canvas hands it on
			assertEquals(4096, Tracker.keyMask(6));
			// 16512 is 16384 + 128.
			Tracker.press(16512); // a second tap on a menu item
			// The release comes before the frame, yet the press must still be seen once.
			Tracker.reset(); // the finger lifted before the next frame
			Tracker.update();
			// 20608 is 16384 + 4096 + 128. The call is true although 4096 was never pressed, so a
			// match on any bit of the mask is enough, while 8192 shares no bit with the press.
			assertTrue(Tracker.isKey(20608)); // what the menu confirms with
			assertFalse(Tracker.isKey(8192));
			// A second frame with nothing pressed clears the press.
			Tracker.update();
			assertFalse(Tracker.anyKey());
			// The keys field is changed directly and then handed to setKeys, the way a held
			// hardware key is fed in.
			Tracker.keys |= Tracker.keyMask(7);
			Tracker.setKeys(Tracker.keys);
			Tracker.update();
			assertTrue(Tracker.isKey(8192));
			Tracker.update();
			assertFalse(Tracker.isKey(8192)); // held down, pressed only once
			assertTrue(Tracker.isHeld(8192));
		} finally {
			// Tracker's masks are static, so they are cleared for the next test.
			Tracker.clearAll();
		}
	}
}
