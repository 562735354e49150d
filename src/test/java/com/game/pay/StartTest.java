/*
 * Starts the game through Play and follows the intro in order: it checks the state right after
 * start (width 480, state 0, sound ready, first logo loaded), then waits for splashTicks to drop
 * below 75 and reach 0, and finally taps until gameState is 1.
 */
package com.game.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.GameCanvas;
import app.sound.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Start and intro. */
@RunWith(GameRunner.class)
public class StartTest {
	private Play play;

	@After
	public void stop() {
		play.stop();
	}

	@Test
	public void introShowsLogosThenStoryThenSkipsToTitle() {
		play = Play.start();
		assertEquals(480, GameCanvas.screenWidth);
		assertNotNull(GameCanvas.activity);
		assertTrue(SoundManager.ready);
		assertEquals(0, GameCanvas.gameState);
		assertNotNull(GameCanvas.logoImage1);
		play.waitFor("logo 2", () -> GameCanvas.splashTicks < 75);
		play.waitFor("the story", () -> GameCanvas.splashTicks == 0);
		play.idle(600);
		play.tap(360, 620);
		play.waitFor("the title page", () -> GameCanvas.gameState == 1);
	}
}
