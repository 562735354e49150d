/*
 * Holds one pending purchase between two calls: pay stores it and opens the confirm message, and
 * confirm charges it and grants the product. Each pay overwrites the stored order, so only the
 * last one before a confirm counts.
 */
package com.game.pay;

import app.game.GameCanvas;
import app.game.SaveManager;
import app.scene.GameScreen;

import com.billing.Billing;

/**
 * 计费点：pay 打开确认框（GameCanvas 的消息类型 2），点“确定”才把订单交给计费服务，一次点击一个订单。
 * 确认框打开时游戏逻辑停住，所以每帧调用 pay 的地方（游戏状态 3）也不会每帧下单。
 * 商品 0-4 为武器等级，5 为 2000 个能量块，6 为正版激活，7 为满血复活；付费成功才给予、存档并提示。
 */
public final class ItemPurchase {
	private static String order;
	private static String payCode;
	private static String successText;
	private static int product;

	public static void pay(String order, String payCode, String confirmText, String successText, int product) {
		ItemPurchase.order = order;
		ItemPurchase.payCode = payCode;
		ItemPurchase.successText = successText;
		ItemPurchase.product = product;
		GameCanvas.showMessage(confirmText);
		GameCanvas.messageState = 2;
		GameCanvas.messageType = 2;
	}

	/** 确认框点了“确定”。 */
	public static void confirm() {
		if (!Billing.pay(order, payCode))
			return;
		switch (product) {
		case 5:
			GameCanvas.scoreBonus += 2000;
			break;
		case 6:
			GameScreen.fullVersion = true;
			break;
		case 7:
			GameCanvas.player.respawn();
			GameScreen.startFade(3, 4);
			break;
		default:
			// Products 0 to 4 each raise the matching tower level by one.
			GameScreen.towerLevels[product]++;
			break;
		}
		// The grant is saved at once, so it survives a quit right after paying.
		SaveManager.save("YHZJ_SCORE");
		GameCanvas.showMessage(successText);
	}
}
