/*
 * Drives the whole game through Play to check pausing and resuming, the menu music, the sound pool
 * on wide and narrow screens, and the exit path. Each test starts the game itself and the After
 * method stops it, so no running game carries over between tests.
 */
package com.game.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.game.GameCanvas;
import app.sound.SoundManager;

import com.game.data.DataLoader;

import java.util.Arrays;
import java.util.Objects;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** Leaving and coming back, sound, exit. */
@RunWith(GameRunner.class)
public class LifecycleTest {
	private Play play;

	@After
	public void stop() {
		// Tests that have already stopped the game set play to null, so it is not stopped twice.
		if (play != null)
			play.stop();
	}

	private void toMenu() {
		play = Play.start();
		play.toMenu();
	}

	/** The colour the screen shows at game point x, y. */
	private int pixel(int x, int y) {
		View view = play.screen();
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// Game points are in a 384 by 640 space scaled to the view, so on a 768 pixel wide view x
		// 192 reads pixel 384. Alpha is masked off, so black reads as 0.
		return shot.getPixel(x * view.getWidth() / 384, y * view.getHeight() / 640) & 0xffffff;
	}

	@Test
	public void leavingPausesAndStopsTheMusicATapResumesBoth() {
		toMenu();
		assertNotEquals(0, pixel(192, 30)); // the menu's title bar
		play.controller.pause();
		assertTrue(GameCanvas.paused);
		assertNull(SoundManager.bgmPlayer);
		play.controller.resume();
		// Resuming the Activity alone must not unpause; the game stays paused until it is tapped.
		play.idle(300);
		assertTrue(GameCanvas.paused);
		assertEquals(0, pixel(192, 30)); // the paused screen is black but for its text
		play.tap(192, 320);
		play.waitFor("the game to go on", () -> !GameCanvas.paused);
		assertTrue(SoundManager.bgmPlayer.isPlaying());
		assertEquals(0, GameCanvas.subMenuState);
	}

	@Test
	public void wideScreensPlayTheMenuMusicFromTheIntroOnAndLoadTheEffectsPool() {
		play = Play.start();
		assertEquals(0, GameCanvas.gameState);
		assertTrue(SoundManager.ready);
		assertEquals(7, SoundManager.bgmTrack);
		assertTrue(SoundManager.bgmPlayer.isPlaying());
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-port-mdpi")
	public void narrowScreensGetNoEffectsPool() {
		SoundManager.ready = false; // as in a fresh process
		play = Play.start();
		assertEquals(320, GameCanvas.screenWidth);
		assertFalse(SoundManager.ready);
	}

	@Test
	public void theExitMessageEndsTheLoopReleasesAllAndFinishes() {
		toMenu();
		play.back();
		play.waitFor("the exit message", () -> GameCanvas.messageState == 0 && GameCanvas.messageType == 7);
		play.waitFor("the Activity to finish", () -> play.activity.isFinishing());
		play.waitFor("the process to end, as a J2ME runtime ends its VM", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(GameCanvas.running);
		// By the time the game ends, releaseAll has cleared every model slot.
		assertTrue(Arrays.stream(DataLoader.models).allMatch(Objects::isNull));
		// The music player is released only once play is stopped.
		play.stop();
		play = null;
		assertNull(SoundManager.bgmPlayer);
	}
}
