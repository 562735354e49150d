/*
 * Tracks one SMS charge for the billing state. The flags are static, so every instance shares
 * them, and reset clears them before a new attempt.
 */
package com.game.pay;

import com.billing.Billing;

/**
 * 短信计费流程（游戏状态 15，GameController 轮询）：pause() 经计费服务发出一次计费，isRunning() 为已发出，
 * isSuccess() 为付费成功，stop() 结束本次发送。计费服务当场应答，所以没有等待中的发送，isPaused() 总为假。
 */
public final class GameState {
	private static boolean running = false;
	private static boolean success = false;

	public static void reset() {
		running = false;
		success = false;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isPaused() {
		return false;
	}

	public void pause() {
		running = true;
		// running is set first, so it stays true even when pay fails. The order id adds the
		// current time in milliseconds so that each charge is distinct.
		success = Billing.pay("ARP_FEE" + System.currentTimeMillis(), "ARP_FEE");
	}

	public void stop() {
		running = false;
	}
}
