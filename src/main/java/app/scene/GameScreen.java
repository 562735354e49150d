/*
 * Runs the game's full-screen menus (stage select 1, equipment upgrade 2, pause 5, item shop 12,
 * revive prompt 13), together with the in-game HUD, the result panel and the screen fade. All of
 * it is static state shared with GameCanvas. setScreen changes screenState: it first clears the
 * screen being left and then sets up the one being entered. onTouch hit-tests taps against
 * SceneLayout rectangles, identified by layer and cell. A tap either changes state at once or
 * records a deferred actionId. paint draws the current screen each frame and, after five frames of
 * pressed-button highlight, runs the deferred action. Most actions call startFade, and drawFade
 * then performs the real transition at full black, or at once on screens 320 pixels wide or
 * narrower.
 */
package app.scene;

import app.game.GameCanvas;
import app.game2.Follower;
import app.game2.Hero;
import app.game2.Timeline;
import app.sound.SoundManager;

import com.game.data.DataLoader;
import com.game.data.ResourcePaths;
import com.quatetia.GfxUtil;
import com.text.GameConstants;
import com.tracking.Tracker;
import com.game.pay.ItemPurchase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Has only static members, so every caller reads and writes one shared copy of this screen state.
 */
public final class GameScreen {
	public static byte mode;
	private static int pendingTimer;
	public static Hero heroSprite;

	/*
	 * 绘图辅助
	 */
	private static short heroX;
	private static short heroY;
	/**
	 * Written by updateHpWidth as the bar width scaled by the owner's current-to-maximum stat
	 * ratio.
	 */
	private static short scaledWidth;
	/**
	 * Replaced by each SceneLayout.getRect call in drawHud and drawResult, so the initial
	 * four-element array is only a placeholder.
	 */
	private static short[] drawRect = new short[4];
	/**
	 * Zeroed, together with bufferB, by clearBuffers.
	 */
	private static byte[] bufferA = new byte[2];
	private static byte[] bufferB = new byte[2];

	/**
	 * Filled in by loadResources from the hp image, and only when that image loaded.
	 */
	public static int hpBarHeight;// 血条高度
	public static int hpBarWidth;// 血条宽度
	public static Image hpImage = null;// 血条图片

	public static int fedHeight;
	public static int fedWidth;
	public static Image fedImage = null;

	public static int clearHeight;
	public static int clearWidth;
	public static Image clearImage = null;

	/**
	 * Five gauge segment images named bit0 to bit4, drawn by drawHud on both sides of the screen.
	 */
	public static Image[] bitImages = null;

	public static int pcHeight;
	public static int pcWidth;
	public static Image pcImage = null;

	public static byte selectedSlot = 0;
	public static byte selectedTier = 0;

	// 当前界面
	public static int screenState = 0;

	public static int resumeScreen = 0;

	/**
	 * Captured by setScreen before screenState changes, so the first switch there can reset the
	 * state of the screen being left.
	 */
	public static int previousScreen = 0;// 前一个界面

	/**
	 * While true, paint draws the pressed cell for five frames and then runs actionId. Some
	 * buttons test this flag so that a second tap is ignored until the action has run.
	 */
	private static boolean actionPending = false;

	/**
	 * Action codes 1 to 16 are dispatched at the end of paint. The value is not cleared after it
	 * runs, because drawFade reads it later to reset subMenuState for actions 2 and 7.
	 */
	private static int actionId = -1;

	/**
	 * Frames counted since the deferred action was queued. paint resets it to 0 when the action
	 * runs.
	 */
	private static int actionTimer = 0;

	/**
	 * Layout layer and cell (pressedCell below) of the button drawn as the pressed highlight while
	 * the action is pending.
	 */
	private static short pressedGroup = 0;

	private static short pressedCell = 0;

	/**
	 * Loads the layout, then each image only while its field is null, so repeated calls reuse
	 * images already loaded. Width and height fields are updated only when the image is non-null.
	 * The bitImages array is created and filled only on the first call.
	 */
	public static void loadResources() {
		SceneLayout.load(ResourcePaths.uiFormPath);

		if (hpImage == null)
			hpImage = GfxUtil.loadImage("hp");
		if (hpImage != null) {
			hpBarHeight = hpImage.getHeight();
			hpBarWidth = hpImage.getWidth();
		}

		if (fedImage == null)
			fedImage = GfxUtil.loadImage("fed");
		if (fedImage != null) {
			fedHeight = fedImage.getHeight();
			fedWidth = fedImage.getWidth();
		}

		if (bitImages == null) {
			bitImages = new Image[5];
			for (int i = 0; i < bitImages.length; i++) {
				bitImages[i] = GfxUtil.loadImage("bit" + i);
			}
		}

		if (clearImage == null)
			clearImage = GfxUtil.loadImage("clear");
		if (clearImage != null) {
			clearHeight = clearImage.getHeight();
			clearWidth = clearImage.getWidth();
		}

		if (pcImage == null)
			pcImage = GfxUtil.loadImage("pc");
		if (pcImage != null) {
			pcHeight = pcImage.getHeight();
			pcWidth = pcImage.getWidth();
		}
	}

	/**
	 * Switches the canvas to game state 11 before setScreen, so the menus run under that state. It
	 * then resets pendingTimer and reports to the tracker.
	 */
	public static final void show(byte screen) {
		GameCanvas.changeGameState((byte) 11);
		pendingTimer = 0;
		setScreen(screen);
		Tracker.report();
	}

	/**
	 * Two switches run in order: the first cleans up previousScreen and the second initialises the
	 * new screenState. When the same screen is set again, both run for it.
	 */
	public static void setScreen(int screen) {
		previousScreen = GameScreen.screenState;
		GameScreen.screenState = screen;
		// 切换逻辑
		switch (previousScreen) {
		// Leaving stage select drops the briefing typing progress and the stage image. paint
		// reloads the image on the next visit.
		case 1:
			typedCount = 0;
			stageImage = null;
			break;
		case 12:
			abilityCursor = 0;
			abilityMenuOpen = false;
			abilityPage = 0;
			break;
		default:
			break;
		}

		switch (GameScreen.screenState) {

		// Entering stage select restarts the briefing typewriter, clears the coin and reward
		// prompt, and resets the player's attack index when a player with an attack exists.
		case 1:
			typedCount = 0;
			rewardSlot = 0;
			showingCoinPrompt = false;
			rewardPending = false;
			if (GameCanvas.player != null && GameCanvas.player.attack != null) {
				GameCanvas.player.attack.index = 0;
			}
			stageImage = null;
			break;
		case 2:
			// Entering the upgrade screen loads data sections 8 and 7. It then resets the camera
			// to the full 384 by 640 area, so a later return to the pause screen has to restore it
			// from savedCamera.
			DataLoader.loadSection((short) 8);
			DataLoader.loadSection((short) 7);

			GameCanvas.cameraX = 0;
			GameCanvas.cameraY = 0;
			GameCanvas.cameraBounds[0] = 0;
			GameCanvas.cameraBounds[1] = 0;
			GameCanvas.cameraBounds[2] = 384;
			GameCanvas.cameraBounds[3] = 640;
			// The preview hero is built only once, from a 15-element init array whose slot 6 comes
			// from fixedIds. Later visits reuse it.
			if (heroSprite == null) {
				heroSprite = new Hero();
				short[] init = new short[15];
				init[6] = GameCanvas.fixedIds[GameCanvas.startTableIndex];
				heroSprite.initAndRegister(init);
				heroSprite.addFlags(16);
				heroSprite.addFlags(8);
				heroSprite.companion = new Follower(heroSprite);
			}

			// Removes leftover projectiles and picks a random tip with GfxUtil.randomByte(5) for
			// the tip panel.
			GameCanvas.clearProjectiles();
			GameCanvas.tipIndex = GfxUtil.randomByte(5);
			break;

		// The pause screen always opens on its plain list, with no options, help or return panel
		// showing.
		case 5:
			showingOptionsMenu = false;
			showingHelp = false;
			showingReturnPrompt = false;
			break;
		case 12:
			abilityCursor = 0;
			abilityMenuOpen = false;
			abilityPage = 0;
			break;
		default:

		}

	}

	/**
	 * The not-enough-energy dialog takes priority over every screen. Throughout, cell 2 of layer
	 * 10 is the accept button and cell 3 the cancel button. Most accepted buttons only queue an
	 * actionId, which paint runs five frames later.
	 */
	public static final void onTouch(int x, int y) {
		touchHandled = false;
		// Cancel restores the dialog text saved by action 15. Accept requests the energy block
		// purchase and then restores the same text.
		if (confirmPurchase) {
			if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 3))) {
				confirmPurchase = false;
				SoundManager.playSound(4);
				dialogText = dialogTextBackup;
			} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 2))) {
				confirmPurchase = false;
				// Appending currentTimeMillis to the billing name gives each purchase request a
				// distinct identifier.
				ItemPurchase
						.pay("能量块"
								+ System.currentTimeMillis(),
								"PAY_CODE_18",
								"可以兑换强力道具。花费2元您将获得 2000 个能量块， 是否确认购买？",
								"恭喜发送成功，你获得2000个能量块，你兑换心仪的道具吧！", 5);
				SoundManager.playSound(5);
				dialogText = dialogTextBackup;
			}
		} else {
			switch (screenState) {
			case 1:
				// Either reward slot marks the reward pending with a five-frame timer. paint then
				// highlights the chosen slot and starts the fade to screen 2.
				if (showingCoinPrompt) {
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(13, 2))) {
						rewardSlot = 0;
						rewardPending = true;
						rewardTimer = 5;
						break;
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(13, 3))) {
						rewardSlot = 1;
						rewardPending = true;
						rewardTimer = 5;
					}
				} else {
					// Set once a stage cell was hit, so the start and back button tests below are
					// skipped.
					boolean paid = false;
					// Stage cells are 12 to 18. Tapping another stage selects it and loads its
					// image. Tapping the selected stage again fades to screen 2 when it is open.
					// Stages above 0 without fullVersion raise the PAY_CODE_01 request instead,
					// and the inner break skips the click sound.
					for (byte i = 0; i < 7; i++) {
						if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(1, 12 + i))) {
							if (selectedStage == i) {
								if (stageOpened[selectedStage]) {
									if (!fullVersion && selectedStage > 0) {
										ItemPurchase
												.pay("购买硬卡",
														"PAY_CODE_01",
														"激活正版，畅玩游戏， 更多激情与刺激等待着你，点击确定将会发送一条4元短信,不含信息费.",
														"恭喜游戏已激活，请尽情的畅玩游戏吧！",
														6);
										paid = true;
										break;
									}
									startFade(2, 1);
								} else {
									GameCanvas.showMessage("此关卡尚未开启，请选择上一关卡进行游戏!");
								}
							} else {
								selectedStage = i;
								typedCount = 0;
								stageImage = null;
								// Loaded here so the new banner appears on the next frame. paint
								// would also load it lazily.
								stageImage = GfxUtil.loadImage(stageImageNames[selectedStage]);
							}
							SoundManager.playSound(5);
							paid = true;
							break;
						}
					}
					if (paid) {
						break;
					}
					// Cell 20 (start) applies the same open and fullVersion gate as a second stage
					// tap, then queues action 1, which fades to screen 2. Cell 21 queues action 2,
					// which changes the game state to 1 and clears subMenuState.
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(1, 20))) {
						if (stageOpened[selectedStage]) {
							if (fullVersion || selectedStage <= 0) {
								if (!actionPending) {
									actionPending = true;
									actionId = 1;
									pressedGroup = 1;
									pressedCell = 20;
									SoundManager.playSound(5);
								}
							} else {
								ItemPurchase
										.pay("购买硬卡",
												"PAY_CODE_01",
												"激活正版，畅玩游戏， 更多激情与刺激等待着你，点击确定将会发送一条4元短信,不含信息费.",
												"恭喜游戏已激活，请尽情的畅玩游戏吧！",
												6);
							}
						} else {
							GameCanvas.showMessage("此关卡尚未开启，请选择上一关卡进行游戏!");
							SoundManager.playSound(5);
						}
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(1, 21))) {
						if (!actionPending) {
							actionPending = true;
							actionId = 2;
							pressedGroup = 1;
							pressedCell = 21;
							SoundManager.playSound(4);
						}
					}
				}
				break;
			case 2:
				// While the upgrade dialog is open, only its two buttons respond: cancel queues
				// action 10 and accept queues action 9. These do not test actionPending.
				if (upgradePending) {
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 3))) {
						actionPending = true;
						actionId = 10;
						pressedGroup = 10;
						pressedCell = 3;
						SoundManager.playSound(4);
						break;
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 2))) {
						actionPending = true;
						actionId = 9;
						pressedGroup = 10;
						pressedCell = 2;
						SoundManager.playSound(5);
						break;
					}
				} else {
					boolean choseTower = false;
					// Tower cells are 15 to 19. The first tap selects a tower and a second tap on
					// it opens the upgrade dialog if its level is below 3. For example, tower 0 at
					// level 1 shows 1-->2 at upgradeCosts[0][1] = 2.
					for (byte i = 0; i < 5; i++) {
						if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(2, 15 + i))) {
							if (selectedTower != i) {
								selectedTower = i;
							} else {
								if (towerLevels[selectedTower] < 3) {
									upgradePending = true;
									dialogText = towerNames[i]
											+ towerDescs[i]
											+ "提升等级 [C=6]"
											+ towerLevels[selectedTower]
											+ "[/C]-->[C=2]"
											+ (towerLevels[selectedTower] + 1)
											+ "[/C]花费 [C=6]"
											+ upgradeCosts[i][towerLevels[selectedTower]]
											+ "[/C] 元（不含通信费）是否购买？";
								} else {
									GameCanvas.showMessage("装甲已达最高级！");
								}
							}
							SoundManager.playSound(5);
							choseTower = true;
							break;
						}
					}
					if (choseTower) {
						break;
					}
					// Cell 20 queues action 3, which opens the same dialog after the press delay.
					// Cell 21 queues action 4 (back) and cell 47 queues action 13. Both restore
					// the camera when the screen was entered from pause.
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(2, 20))) {
						if (!actionPending) {
							if (towerLevels[selectedTower] < 3) {
								actionPending = true;
								actionId = 3;
								pressedGroup = 2;
								pressedCell = 20;
								SoundManager.playSound(5);
							} else {
								GameCanvas.showMessage("装甲已达最高级！");
							}
						}
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(2, 21))) {
						if (!actionPending) {
							actionPending = true;
							actionId = 4;
							pressedGroup = 2;
							pressedCell = 21;
							SoundManager.playSound(4);
						}
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(2, 47))) {
						if (!actionPending) {
							actionPending = true;
							actionId = 13;
							pressedGroup = 2;
							pressedCell = 47;
							SoundManager.playSound(5);
						}
					}
				}

				break;
			case 5:
				// Cell 6 closes the options panel through action 6, that is startFade(3, 6).
				if (showingOptionsMenu) {
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(6, 6))) {
						actionPending = true;
						actionId = 6;
						pressedGroup = 6;
						pressedCell = 6;
						SoundManager.playSound(4);
						break;
					}
					// 两个选项都会检查，命中后不提前退出循环
					for (byte i = 0; i < 2; i++) {
						if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(6, 4 + i))) {
							// The first tap moves the cursor. Tapping the selected option applies
							// it: 0 turns music on with the level's track, or track 7 without a
							// level, and 1 stops it. The panel then fades away.
							if (GameCanvas.soundOption != i) {
								GameCanvas.soundOption = i;
							} else {
								switch (GameCanvas.soundOption) {
								case 0:
									if (!SoundManager.musicOn) {
										SoundManager.musicOn = true;
										if (GameCanvas.level != null)
											SoundManager.playBgm(GameCanvas.level.musicId);
										else
											SoundManager.playBgm(7);
									}
									break;
								case 1:
									if (SoundManager.musicOn) {
										SoundManager.stopBgm();
										SoundManager.musicOn = false;
									}

									break;
								default:

								}

								startFade(3, 6);
							}
							SoundManager.playSound(5);
						}
					}
				} else if (showingHelp) {
					// The help panel has only a close button, which queues action 5 to hide help
					// through a mode 6 fade.
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(7, 3))) {
						actionPending = true;
						actionId = 5;
						pressedGroup = 7;
						pressedCell = 3;
						SoundManager.playSound(4);
					}
				} else if (showingReturnPrompt) {
					// Cancel (action 8) only closes the prompt. Accept (action 7) changes the game
					// state to 1 and then clears subMenuState.
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 3))) {
						actionPending = true;
						actionId = 8;
						pressedGroup = 10;
						pressedCell = 3;
						SoundManager.playSound(4);
						break;
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 2))) {
						actionPending = true;
						actionId = 7;
						pressedGroup = 10;
						pressedCell = 2;
						SoundManager.playSound(5);
						break;
					}
				} else {
					// Pause entries are cells 3 to 7. The first tap moves pauseCursor and a second
					// tap runs the entry: 0 changes the game state to 3, 1 opens the upgrade
					// screen, 2 opens options, 3 opens help, and 4 shows the return prompt without
					// a fade.
					for (byte i = 0; i < 5; i++) {
						if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(5, 3 + i))) {
							if (pauseCursor != i) {
								pauseCursor = i;
							} else {
								switch (pauseCursor) {
								case 0:
									startFade(3, 4);
									break;
								case 1:
									// The camera is saved because entering screen 2 resets it.
									// Actions 4 and 13 restore it and fade back to screen 5.
									resumeFromPause = true;
									savedCamera[0] = GameCanvas.cameraX;
									savedCamera[1] = GameCanvas.cameraY;
									savedCamera[2] = GameCanvas.cameraBounds[0];
									savedCamera[3] = GameCanvas.cameraBounds[1];
									savedCamera[4] = GameCanvas.cameraBounds[2];
									savedCamera[5] = GameCanvas.cameraBounds[3];
									startFade(2, 1);
									break;
								case 2:
									// Syncs the options cursor with the current music state before
									// the panel appears, so the highlight matches.
									GameCanvas.soundOption = SoundManager.musicOn ? (byte) 0 : (byte) 1;
									startFade(1, 6);
									break;
								case 3:
									startFade(2, 6);
									break;
								case 4:
									dialogText = "是否返回主菜单？";
									showingReturnPrompt = true;
									break;
								}
							}

							SoundManager.playSound(5);
							break;
						}
					}
				}
				break;

			case 12:
				// While an item dialog is open, cancel queues action 16 and accept queues action
				// 15.
				if (abilityMenuOpen) {
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 3))) {
						actionPending = true;
						actionId = 16;
						pressedGroup = 10;
						pressedCell = 3;
						SoundManager.playSound(4);
						break;
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 2))) {
						actionPending = true;
						actionId = 15;
						pressedGroup = 10;
						pressedCell = 2;
						SoundManager.playSound(5);
						break;
					}
				} else {
					// Cell 19 queues action 14. Cell 24 flips between pages 0 and 1 and moves the
					// cursor back to 0.
					if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(12, 19))) {
						actionPending = true;
						actionId = 14;
						pressedGroup = 12;
						pressedCell = 19;
						SoundManager.playSound(4);
						break;
					} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(12, 24))) {
						if (abilityPage == 0) {
							abilityPage = 1;
						} else {
							abilityPage = 0;
						}
						abilityCursor = 0;
						SoundManager.playSound(4);
						break;
					}
					// Item cells start at 4, and the item index is i + abilityPage *
					// abilityColumns. Page 1 holds only indices 5 to 8, so its fifth cell is
					// ignored. The first tap moves the cursor and a second tap opens the dialog.
					// Index 0 on page 0 is the paid energy block offer.
					for (byte i = 0; i < abilityColumns; i++) {
						if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(12, 4 + i))) {
							if (abilityPage == 1 && i == 4) {
								break;
							}
							if (abilityCursor == i) {
								abilityMenuOpen = true;
								if (abilityCursor == 0 && abilityPage == 0) {
									dialogText = abilityNames[i]
											+ "&点击确认您将获得 2000 个能量块，可以兑换强力道具。信息费2元（不含通信费），是否确认购买？";
								} else
									dialogText = abilityNames[i + abilityPage
											* abilityColumns]
											+ "&"
											+ abilityInfos[i + abilityPage
													* abilityColumns]
											+ "&兑换此道具将消耗  [C=2]"
											+ abilityPrices[i + abilityPage
													* abilityColumns]
											+ "[/C]个能量块,是否确认兑换？";
							} else
								abilityCursor = i;
							SoundManager.playSound(5);
							break;
						}
					}
				}
				break;

			// Revive prompt: cancel queues action 12, which sets scoreSaved and changes the game
			// state to 4. Accept queues action 11, the PAY_CODE_17 revive request.
			case 13:
				if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 3))) {
					actionPending = true;
					actionId = 12;
					pressedGroup = 10;
					pressedCell = 3;
					SoundManager.playSound(4);
					break;
				} else if (GameCanvas.isInsideRect(x, y, SceneLayout.getRect(10, 2))) {
					actionPending = true;
					actionId = 11;
					pressedGroup = 10;
					pressedCell = 2;
					SoundManager.playSound(5);
					break;
				}
			default:
			}
		}
	}

	/**
	 * Only type 0 is handled, using integer math. For example, a 100-pixel bar with stats 30 of
	 * 120 gives 25. A stats[1] of 0 throws ArithmeticException.
	 */
	public static void updateHpWidth(Hero owner, byte type) {
		switch (type) {
		case 0:
			scaledWidth = (short) (hpBarWidth * owner.stats[0] / owner.stats[1]);
			break;
		}
	}

	public static void setDialogText(String text) {
		dialogText = text;
	}

	public static void paint(Graphics g) {
		scrollIndex = 0; // 每帧的滚动文字从第一个槽位开始
		switch (screenState) {
		case 1: {
			GameCanvas.fillScreen(g, 0);
			SceneLayout.drawLayer(g, (short) 1);

			// setScreen clears the image when stage select is left or entered, so it is reloaded
			// here on the first frame.
			if (stageImage == null)
				stageImage = GfxUtil.loadImage(stageImageNames[selectedStage]);
			SceneLayout.drawBanner(g, stageImage);

			for (byte i = 0; i < 7; i++) {
				// 关卡顺序编号
				SceneLayout.drawCell(g, (short) 1, i + 12);
			}
			// Stages 0 to 6 use number cells 22 to 28. Any higher index would use cell 35 + 2 *
			// (stage - 7).
			if (selectedStage < 7) {
				// 关卡编号
				SceneLayout.drawCell(g, (short) 1, selectedStage + 22);
			} else {
				SceneLayout.drawCell(g, (short) 1,
						35 + (selectedStage - 7) * 2);
			}
			// 锁
			if (!stageOpened[selectedStage])
				SceneLayout.drawCell(g, (short) 1, 31);
			SceneLayout.drawCell(g, (short) 1, 30);
			SceneLayout.drawCell(g, (short) 1, 29);

			// 介绍（逐字显示）
			if (typedCount < briefings[selectedStage].length()) {
				if ((GameCanvas.screenWidth > 320) && (typedCount % 2 == 0)) {
					SoundManager.playSound(7);
				}
				typedCount++;
				typedText = null;
				typedText = briefings[selectedStage].substring(0, typedCount);
			}
			drawScrollText(g, typedText, 1, 19, 6);
			if (showingCoinPrompt) {
				SceneLayout.drawLayer(g, (short) 13);
			}

			// Counts down five frames with the chosen slot highlighted, then fades to screen 2 and
			// closes the prompt.
			if (rewardPending && rewardTimer > 0) {
				rewardTimer--;
				SceneLayout.drawCell(g, (short) 13, rewardSlot + 2);
				if (rewardTimer <= 0) {
					startFade(2, 1);
					rewardPending = false;
					showingCoinPrompt = false;
				}
			}

			break;
		}
		case 2:
			GameCanvas.fillScreen(g, 0);
			SceneLayout.drawLayer(g, (short) 2);
			// Each level is drawn as a pip: tower i at level L draws cells 32 + 3i up to 32 + 3i +
			// L - 1. For example, tower 1 at level 2 draws cells 35 and 36.
			for (int i = 0; i < towerLevels.length; i++) {
				if (towerLevels[i] > 0) {
					for (int j = 0; j < towerLevels[i]; j++)
						SceneLayout.drawCell(g, (short) 2, 32 + i
								* 3 + j);
				}
			}

			// The preview hero is centred on cell 3, offset 10 pixels right and 80 pixels down.
			heroX = (short) (SceneLayout.getCenterX(2, 3) + 10);
			heroY = (short) (SceneLayout.getCenterY(2, 3) + 80);

			short slot = (short) selectedTower;
			// The animation id is the tower's base plus its level, with level 3 reusing level 2's
			// offset. Tower 0 at level 3 gives 3 + 2 = 5.
			int animId = towerRanges[selectedTower];
			animId += towerLevels[selectedTower] < 3 ? towerLevels[selectedTower]
					: towerLevels[selectedTower] - 1;
			short startX = heroX;
			short startY = heroY;
			heroSprite.companion.posX = startX;
			heroSprite.posX = startX;
			heroSprite.companion.posY = startY;
			heroSprite.posY = startY;
			heroSprite.spriteId = 9;
			heroSprite.tableIndex = 0;

			heroSprite.recomputeStats();
			heroSprite.attack.tick();

			// Slot 2 is previewed through the hero's companion. The other slots each create one
			// Timeline on first use and reuse it on later frames.
			if (slot != 2) {
				if (slotSprites[slot] == null) {
					slotSprites[slot] = Timeline.create(animId, heroSprite);
				}
				slotSprites[slot].index = (short) animId;
				slotSprites[slot].tick(); // 播放动画。
			}
			if (slot == 2) {
				if (GameCanvas.player != null)
					heroSprite.companion.selectAnim((byte) GameCanvas.player.companion.animId);
				else
					heroSprite.companion.selectAnim((short) 0);
				heroSprite.companion.setLevel((byte) (towerLevels[2] < 3 ? towerLevels[2]
						: towerLevels[2] - 1));
				heroSprite.companion.layoutIndex = -1;
				heroSprite.companion.updateFollow();
				heroSprite.companion.render(g);
			}
			heroSprite.draw(g, startX, startY);
			heroSprite.advanceAge();
			// Scans all 500 projectile slots from the top. A projectile is released and its slot
			// nulled when it lacks flag 16 and is ready, or when its hit box no longer meets
			// cameraBounds. Otherwise it is updated, animated, drawn and aged.
			for (int i = 499; i >= 0; --i) {
				if (GameCanvas.projectiles[i] != null) {
					if (!GameCanvas.projectiles[i].hasFlag(16)
							&& GameCanvas.projectiles[i].isReady()) {
						GameCanvas.projectiles[i].release();
						GameCanvas.projectiles[i] = null;
					} else if (!GfxUtil.intersects(
									GameCanvas.projectiles[i].hitBox,
									GameCanvas.cameraBounds)) {
						GameCanvas.projectiles[i].release();
						GameCanvas.projectiles[i] = null;
					} else {
						GameCanvas.projectiles[i].update();
						GameCanvas.projectiles[i].advanceAnim();
						GameCanvas.projectiles[i].draw(g);
						GameCanvas.projectiles[i].age++;
					}
				}
			}
			SceneLayout.drawCell(g, (short) 2, selectedTower + 15);
			for (int i = 0; i < towerLevels.length; i++) {
				if (towerLevels[i] > 0) {
					SceneLayout.drawCell(g, (short) 2, 5 + i * 2);
				}
			}
			SceneLayout.drawCell(g, (short) 2, 6 + selectedTower * 2);
			SceneLayout.drawCell(g, (short) 2, 48);
			GfxUtil.drawNumber(g, String.valueOf(GameCanvas.scoreBonus),
					SceneLayout.getRect(2, 25), 6, (byte) 5);
			if (upgradePending) {
				drawDialog(g);
			}
			SceneLayout.drawCell(g, (short) 2, 27);
			SceneLayout.drawCell(g, (short) 2, 26);
			// 16777215 is opaque white, and anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.setColor(16777215);
			g.drawString("提示：", 10, 40, 20);
			// 教学提示
			GfxUtil.drawMarkedText(g, GameCanvas.tipTexts[GameCanvas.tipIndex],
					(short) 4, panelBox, 16777215);
			break;
		case 5:
			SceneLayout.drawLayer(g, (short) 5);
			SceneLayout.drawCell(g, (short) 5, pauseCursor + 3);
			SceneLayout.drawCell(g, (short) 5, 8);
			if (showingOptionsMenu) {
				drawOptions(g);
			} else if (showingHelp) {
				drawHelp(g);
			} else if (showingReturnPrompt) {
				drawDialog(g);
			}
			break;
		case 12:
			// Only indices below 9 are drawn, so page 1 shows four items. Page 1 icons come from
			// drawItem, pairing cell i + 9 with cell i + 25.
			SceneLayout.drawLayer(g, (short) 12);
			SceneLayout.drawCell(g, (short) 12, 4 + abilityCursor);

			for (int i = 0; i < abilityColumns; i++) {
				if (i + abilityPage * abilityColumns < 9) {
					if (abilityPage == 0) {
						SceneLayout.drawCell(g, (short) 12, 9 + i);
					} else {
						SceneLayout.drawItem(g, i + 9, i + 25);
					}
					drawScrollText(g, abilityNames[i + abilityPage
							* abilityColumns]
							+ "&"
							+ abilityInfos[i + abilityPage * abilityColumns],
							12, i + 14, 20);
				}

			}
			if (abilityPage == 0) {
				SceneLayout.drawCell(g, (short) 12, 24);
			} else {
				SceneLayout.drawCell(g, (short) 12, 23);
			}
			if (abilityMenuOpen)
				drawDialog(g);
			SceneLayout.drawCell(g, (short) 12, 21);
			GfxUtil.drawNumber(g, String.valueOf(GameCanvas.scoreBonus),
					SceneLayout.getRect(12, 22), 3, (byte) 3);
			break;
		case 13:
			GameCanvas.level.render(g);
			drawDialog(g);

			break;
		}
		// The not-enough-energy dialog is drawn last, over whichever screen is current.
		if (confirmPurchase) {
			drawDialog(g);
		}
		if (actionPending) {
			// 按钮按下效果持续几帧后再执行动作
			if (++actionTimer <= 5) {
				SceneLayout.drawCell(g, pressedGroup, pressedCell);
				return;
			}

			switch (actionId) {
			case 1:
				startFade(2, 1);
				break;
			case 2:
				startFade(1, 4);
				break;
			// Builds the same upgrade dialog text that a second tap on the selected tower builds
			// in onTouch.
			case 3:
				upgradePending = true;
				dialogText = towerNames[selectedTower]
						+ towerDescs[selectedTower]
						+ "提升等级  [C=6]"
						+ towerLevels[selectedTower]
						+ "[/C]-->[C=2]"
						+ (towerLevels[selectedTower] + 1)
						+ "[/C]花费   ["
						+ "C=6]"
						+ upgradeCosts[selectedTower][towerLevels[selectedTower]]
						+ "[/C] 元（不含通信费）是否购买？";

				break;
			// Back from the upgrade screen: it returns to the pause screen with the camera
			// restored when entered from pause, and to stage select otherwise.
			case 4:
				if (resumeFromPause) {
					GameCanvas.cameraX = savedCamera[0];
					GameCanvas.cameraY = savedCamera[1];
					GameCanvas.cameraBounds[0] = savedCamera[2];
					GameCanvas.cameraBounds[1] = savedCamera[3];
					GameCanvas.cameraBounds[2] = savedCamera[4];
					GameCanvas.cameraBounds[3] = savedCamera[5];
					startFade(5, 1);
					resumeFromPause = false;
				} else
					startFade(1, 1);
				break;
			case 5:
				startFade(4, 6);
				break;
			case 6:
				startFade(3, 6);
				break;
			case 7:
				startFade(1, 4);
				break;
			case 8:
				showingReturnPrompt = false;
				break;
			// Requests the next level of the selected tower. The billing id is the short name plus
			// the current time, and the pay code and price are both indexed by tower and current
			// level.
			case 9:
				if (towerLevels[selectedTower] < 3) {
					String billingId = towerShortNames[selectedTower]
							+ System.currentTimeMillis();
					String smsCode = smsCodes[selectedTower][towerLevels[selectedTower]];
					String successMsg = towerDetails[selectedTower]
							+ "等级  " + towerLevels[selectedTower]
							+ " 提升到 " + (towerLevels[selectedTower] + 1)
							+ " 级花费"
							+ upgradeCosts[selectedTower][towerLevels[selectedTower]]
							+ "元，不含信息费.";
					String content = "恭喜短信发送成功" + towerShortNames[selectedTower]
							+ "等级提高，威力更加强大！";

					ItemPurchase.pay(billingId, smsCode, // 计费点ID和计费代码。
							successMsg, content, selectedTower); // 发送提示和发送成功的内容。
					upgradePending = false;
				} else {
					GameCanvas.showMessage("装甲已达最高级！");
					return;
				}
				break;
			case 10:
				upgradePending = false;
				break;
			case 11:
				ItemPurchase
						.pay("死亡复活"
								+ System.currentTimeMillis(),
								"PAY_CODE_17",
								"指挥官阁下怎能在这里失败？爆发吧！支付2元,不含信息费，立刻满血复活！",
								"恭喜发送成功，你复活成功，让可恶的敌人尝尝惹上你的厉害吧！", 7);
				break;
			case 12:
				GameCanvas.scoreSaved = true;
				startFade(4, 4);
				break;
			case 13:
				if (resumeFromPause) {
					GameCanvas.cameraX = savedCamera[0];
					GameCanvas.cameraY = savedCamera[1];
					GameCanvas.cameraBounds[0] = savedCamera[2];
					GameCanvas.cameraBounds[1] = savedCamera[3];
					GameCanvas.cameraBounds[2] = savedCamera[4];
					GameCanvas.cameraBounds[3] = savedCamera[5];
					startFade(5, 1);
					resumeFromPause = false;
				} else
					startFade(-1, 2);
				break;
			case 14:
				// When a revive was offered, it clears the offer and fades to screen 2. Otherwise
				// it changes the game state to 3.
				if (reviveOffered) {
					reviveOffered = false;
					startFade(2, 1);
					break;
				}
				startFade(3, 4);
				break;
			// Index 0 on page 0 buys energy blocks. Cursor 4 is refused once the player's attack
			// index reaches 2. When scoreBonus is below the price, the current dialog text is
			// saved and the purchase prompt opens. Otherwise the price is deducted and the item
			// granted: page 1, cursor 1 gives index 6, price 500 and item value 8.
			case 15:
				if (abilityCursor == 0 && abilityPage == 0) {
					ItemPurchase
							.pay("能量块"
									+ System.currentTimeMillis(),
									"PAY_CODE_18",
									"可以兑换强力道具。花费2元您将获得 2000 个能量块， 是否确认购买？",
									"恭喜发送成功，你获得2000个能量块，你兑换心仪的道具吧！", 5);
					abilityMenuOpen = false;
				} else if (abilityCursor == 4 && GameCanvas.player.attack.index >= 2) {
					GameCanvas.showMessage("主武器等级满级！");
					abilityMenuOpen = false;
				} else if (GameCanvas.scoreBonus < abilityPrices[abilityPage
						* abilityColumns + abilityCursor]) {
					dialogTextBackup = dialogText;
					dialogText = "能量块不足，是否购买？";
					confirmPurchase = true;
				} else {
					GameCanvas.scoreBonus -= abilityPrices[abilityPage
							* abilityColumns + abilityCursor];
					GameCanvas.player.addItem(abilityValues[abilityPage
							* abilityColumns + abilityCursor]);
					abilityMenuOpen = false;
				}
				break;
			case 16:
				abilityMenuOpen = false;
				break;
			}
			// Ends the press. actionId is left unchanged for drawFade to read.
			actionPending = false;
			actionTimer = 0;
			return;
		}
	}

	/**
	 * Each scrolling call uses the next slot of scrollOffsets, so every frame must make its
	 * scrolling calls in the same order (paint resets scrollIndex). A non-scrolling call zeroes
	 * the current slot without advancing. Using more than 12 scrolling slots in a frame would
	 * overflow the array.
	 */
	private static void drawScrollText(Graphics g, String text, int layer,
			int item, int style) {
		short[] box = SceneLayout.getRect(layer, item);
		switch (SceneLayout.getAnchor(layer, item)) {
		// Anchor 0 scrolls horizontally when the text is wider than the box. With a 200-pixel box
		// and a 300-pixel text, the offset falls by one each frame from 0 to -300, then jumps to
		// 200, and the text is drawn at offset + 100.
		case 0: {
			short width = GameConstants.measureText(text);
			if (box[2] < width) {
				GfxUtil.drawTextAt(g, text,
						(short) (scrollOffsets[scrollIndex] + (box[2] >> 1)),
						box, style);
				if (scrollOffsets[scrollIndex] > -width) {
					scrollOffsets[scrollIndex]--;
				} else {
					scrollOffsets[scrollIndex] = box[2];
				}

				scrollIndex++;
			} else {
				scrollOffsets[scrollIndex] = 0;
				GfxUtil.drawTextAt(g, text, scrollOffsets[scrollIndex],
						box, style);
			}
			break;
		}
		// Anchor 1 draws first to learn the text's height, then scrolls upward by one pixel per
		// frame while the text is taller than the box, wrapping to the box height.
		case 1: {
			int height = GfxUtil.drawMarkedText(g, text,
					scrollOffsets[scrollIndex], box, 16777215);
			if (box[3] < height) {

				if (scrollOffsets[scrollIndex] > -height) {
					scrollOffsets[scrollIndex]--;
				} else {
					scrollOffsets[scrollIndex] = box[3];
				}
				scrollIndex++;
			} else {
				scrollOffsets[scrollIndex] = 0;
			}
			break;
		}
		default:
			GfxUtil.drawText(g, text, box, style);
		}

	}

	public static final void pause() {
	}

	/**
	 * arg is the target and mode is what happens at full black: 1 sets screen arg (skipped when
	 * arg is -1), 2 starts selectedStage, 4 changes the game state to arg, 5 sets subMenuState,
	 * and 6 opens or closes the options or help panel by arg 1 to 4. Mode 3 starts opaque and only
	 * fades out.
	 */
	public static void startFade(int arg, int mode) {
		fadeMode = mode;
		fadeIn = true;
		fadeActive = true;
		fadeArg = arg;
		fadeAlpha = 0;
		switch (fadeMode) {
		case 3:
			fadeAlpha = 255;
			fadeIn = false;
			break;

		default:
			break;
		}
	}

	/**
	 * The options and return highlights last one frame, because their canvas flags are cleared
	 * once drawn. The two skill icons appear once the tower slots named by Hero are upgraded.
	 */
	public static void drawHud(Graphics g) {
		SceneLayout.drawLayer(g, (short) 4);
		if (GameCanvas.optionsOpened) {
			SceneLayout.drawCell(g, (short) 4, 10);
			GameCanvas.optionsOpened = false;
		}
		if (GameCanvas.menuReturn) {
			SceneLayout.drawCell(g, (short) 4, 16);
			GameCanvas.menuReturn = false;
		}
		if (towerLevels[Hero.overdriveSkillSlot] > 0) {
			SceneLayout.drawCell(g, (short) 4, 4);
		}
		if (towerLevels[Hero.lightSkillSlot] > 0) {
			SceneLayout.drawCell(g, (short) 4, 5);
		}
		GfxUtil.drawNumber(g, String.valueOf(GameCanvas.player.experience),
				SceneLayout.getRect(4, 9), 6, (byte) 3);

		drawRect = SceneLayout.getRect(4, 13);
		// The visible width is current stat times bar width divided by the maximum stat, cut from
		// the right end of the image and right-aligned to the rect. A 120-pixel bar at 50 of 200
		// shows 30 pixels starting at source x 90.
		g.drawRegion(hpImage,// 绘制血条图片
				hpBarWidth - GameCanvas.player.stats[0] * hpBarWidth
						/ GameCanvas.player.stats[1],// 源图片截取的x
				0,// 源图片截取的y
				GameCanvas.player.stats[0] * hpBarWidth
						/ GameCanvas.player.stats[1],// 源图片截取的宽度
				hpBarHeight, 0, drawRect[0] + drawRect[2], drawRect[1],
				Graphics.VCENTER | Graphics.RIGHT);

		drawRect = SceneLayout.getRect(4, 14);
		// Same cut against a full value of 3000. A fedGauge of 1500 on an 80-pixel bar shows 40
		// pixels.
		g.drawRegion(fedImage,
				fedWidth - fedGauge * fedWidth / 3000,// 源图片截取的x
				0,// 源图片截取的y
				fedGauge * fedWidth / 3000,// 源图片截取的宽度
				fedHeight, 0, drawRect[0] + drawRect[2], drawRect[1],
				Graphics.VCENTER | Graphics.RIGHT);
		GfxUtil.drawNumber(g, String.valueOf(GameCanvas.scoreBonus),
				SceneLayout.getRect(4, 8), 3, (byte) 3);

		short id;
		// hudValueIds selects counters in Hero.itemCounts, and hudIconIds gives the cell for each
		// one at the same index, so the two arrays must stay the same length.
		for (int i = 0; i < hudValueIds.length; i++) {
			id = hudValueIds[i];
			GfxUtil.drawNumber(g, String.valueOf(Hero.itemCounts[id]),
					SceneLayout.getRect(4, hudIconIds[i]),
					33, (byte) 0);
		}

		// Restores the full 384 by 640 clip before the gauge images are drawn.
		g.setClip(0, 0, 384, 640);

		for (int i = 0; i < bitImages.length; i++) {
			// Image i is drawn while the remaining duration is above i fifths of the full
			// duration. With overdriveDuration 100 and itemDurations[6] 50, the thresholds are 0, 20,
			// 40, 60 and 80, so images 0 to 2 are shown.
			if (Hero.itemDurations[6] > Hero.overdriveDuration * i / 5) {
				g.drawImage(bitImages[i],// 源图片
						hudPositions[i][0], // 绘制的x
						hudPositions[i][1], // 绘制的y
						Graphics.HCENTER | Graphics.VCENTER// 居中对齐方式
				);
			}
			// The right-hand gauge uses itemDurations[4], mirrored images and positions 5 to 9.
			if (Hero.itemDurations[4] > Hero.overdriveDuration * i / 5) {
				g.drawRegion(bitImages[i],// 源图片
						0, 0,// 源图片截取的x、y
						bitImages[i].getWidth(),// 源图片截取的宽度
						bitImages[i].getHeight(),// 源图片截取的高度
						Sprite.TRANS_MIRROR,
						// 转换
						hudPositions[i + 5][0], // 绘制的x
						hudPositions[i + 5][1], // 绘制的y
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Each raised item feedback flag restarts the flash and is then cleared. If several are
		// raised together, the last one's icon wins. itemFeedbackFlags must be no longer than
		// hudIconIds.
		for (int i = 0; i < Hero.itemFeedbackFlags.length; i++) {
			if (Hero.itemFeedbackFlags[i]) {
				flashing = true;
				flashTimer = 0;
				flashIcon = hudIconIds[i];
				Hero.itemFeedbackFlags[i] = false;
			}
		}

		// A flash lasts 20 frames, drawing the chosen icon's rect each frame.
		if (flashing) {
			flashTimer++;
			if (flashTimer >= 20) {
				flashTimer = 0;
				flashing = false;
			}
			SceneLayout.drawAt(g, SceneLayout.getRect(4, flashIcon));
		}
	}

	public static final void resetPendingTimer() {
		pendingTimer = 0;
	}

	/**
	 * Highlights cell 4 for music on or cell 5 for music off, matching GameCanvas.soundOption.
	 */
	public static void drawOptions(Graphics g) {
		SceneLayout.drawLayer(g, (short) 6);
		SceneLayout.drawCell(g, (short) 6, 4
				+ GameCanvas.soundOption);
		SceneLayout.drawCell(g, (short) 6, 7);
	}

	public static void update() {
		switch (screenState) {
		case 2:
			break;
		case 5:
			break;
		default:

		}
	}

	/**
	 * Clears the screen and lazily loads the help image into GameCanvas.panelImage, which is
	 * shared, then centres it on the 384 by 640 screen.
	 */
	public static void drawHelp(Graphics g) {
		GameCanvas.fillScreen(g, 0);

		if (GameCanvas.panelImage == null)
			GameCanvas.panelImage = GfxUtil.loadImage("help");
		if (GameCanvas.panelImage != null)
			g.drawImage(GameCanvas.panelImage, 192, 320,
					Graphics.VCENTER | Graphics.HCENTER);
	}

	public static void resume() {
	}

	/**
	 * Two clipped bars show the kill and HP-lost ratios, each followed by its percentage. For
	 * example, 30 kills of 40 with a 200-pixel bar shows 150 pixels and 75.
	 */
	public static void drawResult(Graphics g) {

		SceneLayout.drawLayer(g, (short) 9);

		// Writes 1 into the shared total so that the divisions below cannot divide by zero.
		if (GameCanvas.tallyTotal == 0) {
			GameCanvas.tallyTotal = 1;
		}
		drawRect = SceneLayout.getRect(9, 9);
		g.setClip(drawRect[0], drawRect[1] - 2, pcWidth
				* GameCanvas.shownKills / GameCanvas.tallyTotal, pcHeight + 4);
		g.drawImage(pcImage, drawRect[0], drawRect[1], Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, 384, 640);
		GfxUtil.drawNumber(g, GameCanvas.shownKills * 100
				/ GameCanvas.tallyTotal + "", SceneLayout.getRect(9, 10), 3,
				(byte) 1);
		drawRect = SceneLayout.getRect(9, 11);
		g.setClip(drawRect[0],
				drawRect[1] - 2,// 裁剪的y
				pcWidth * GameCanvas.shownHpLost / GameCanvas.player.stats[1], pcHeight + 4);
		g.drawImage(pcImage, drawRect[0], drawRect[1], Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, 384, 640);
		GfxUtil.drawNumber(g, GameCanvas.shownHpLost * 100
				/ GameCanvas.player.stats[1] + "", SceneLayout.getRect(9, 12),
				3, (byte) 1);

		GfxUtil.drawNumber(g, GameCanvas.shownBonus + "", SceneLayout.getRect(9, 13), 3, (byte) 1);
		GfxUtil.drawNumber(g, GameCanvas.shownScore + "", SceneLayout.getRect(9, 14), 3, (byte) 1);
		GfxUtil.drawNumber(g, GameCanvas.shownFinalScore + "", SceneLayout.getRect(9, 18), 3, (byte) 1);

		// The rank badge is frame rankLevel + 99 of data section 1, advanced each frame through
		// rankAnimState.
		if (GameCanvas.rankLevel != 0) {
			rankX = SceneLayout.getCenterX(9, 15);
			rankY = SceneLayout.getCenterY(9, 15);
			DataLoader.sections[1].drawFrame(g,
					GameCanvas.rankLevel + 99, rankAnimState[0],
					rankX, rankY, false);
			DataLoader.sections[1].advance(
					GameCanvas.rankLevel + 99, rankAnimState);
		}
	}

	public static void hide() {

	}

	/**
	 * Fading animates only when GameCanvas.screenWidth is above 320. Otherwise the else branch runs the
	 * target action at once and ends the fade.
	 */
	public static void drawFade(Graphics g) {
		// Alpha moves by fadeStep (16) per frame, so a fade from 0 reaches black after 16 frames.
		// Modes 1, 4, 5 and 6 then clamp at 255, act, and fade back out until alpha reaches 0.
		// Mode 2 acts and ends at black.
		if (GameCanvas.screenWidth > 320) {
			switch (fadeMode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				if (fadeIn) {
					fadeAlpha += fadeStep;
				} else
					fadeAlpha -= fadeStep;
				break;
			}
			if (fadeAlpha <= 0) {
				switch (fadeMode) {
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
					fadeAlpha = 0;
					fadeActive = false;
					break;
				}
			} else if (fadeAlpha >= 255) {
				// 完全变黑时执行切换
				switch (fadeMode) {
				case 1:
					fadeAlpha = 255;
					fadeIn = false;
					if (fadeArg != -1) {
						setScreen(fadeArg);
					}
					break;
				case 2:
					fadeAlpha = 255;
					fadeActive = false;
					fadeIn = false;
					GameCanvas.startStage(selectedStage);
					break;
				case 4:
					fadeAlpha = 255;
					fadeIn = false;
					GameCanvas.changeGameState((byte) fadeArg);
					// Actions 2 and 7 also reset GameCanvas.subMenuState after the state change. The
					// same rule is repeated in the instant branch below.
					switch (actionId) {
					case 2:
					case 7:
						GameCanvas.subMenuState = 0;
						break;
					}
					break;
				case 5:
					fadeAlpha = 255;
					fadeIn = false;
					GameCanvas.subMenuState = (byte) fadeArg;
					break;
				case 6:
					fadeAlpha = 255;
					fadeIn = false;
					if (fadeArg == 1) {
						showingOptionsMenu = true;
					} else if (fadeArg == 2) {
						showingHelp = true;
					} else if (fadeArg == 3) {
						showingOptionsMenu = false;
					} else if (fadeArg == 4) {
						showingHelp = false;
					}
					break;
				default:
				}
			}
			// Covers the screen in four 192 by 320 quarters with black, putting fadeAlpha in the
			// top byte of the ARGB colour.
			GfxUtil.fillTiled(g, 0, 0, 192, 320, fadeAlpha << 24);
			GfxUtil.fillTiled(g, 192, 0, 192, 320, fadeAlpha << 24);
			GfxUtil.fillTiled(g, 0, 320, 192, 320, fadeAlpha << 24);
			GfxUtil.fillTiled(g, 192, 320, 192, 320, fadeAlpha << 24);
		}

		else {
			switch (fadeMode) {
			case 1:
				if (fadeArg != -1) {
					setScreen(fadeArg);
				}
				break;
			case 2:
				GameCanvas.startStage(selectedStage);
				break;
			case 4:
				GameCanvas.changeGameState((byte) fadeArg);
				switch (actionId) {
				case 2:
				case 7:
					GameCanvas.subMenuState = 0;
					break;
				}
				break;
			case 5:
				GameCanvas.subMenuState = (byte) fadeArg;
				break;
			case 6:
				if (fadeArg == 1) {
					showingOptionsMenu = true;
				} else if (fadeArg == 2) {
					showingHelp = true;
				} else if (fadeArg == 3) {
					showingOptionsMenu = false;
				} else if (fadeArg == 4) {
					showingHelp = false;
				}
				break;
			default:
			}
			fadeAlpha = 0;
			fadeActive = false;
		}
	}

	public static final void clearBuffers() {
		bufferA[0] = 0;
		bufferA[1] = 0;
		bufferB[0] = 0;
		bufferB[1] = 0;
	}

	/**
	 * Draws the shared dialog frame from layer 10 and scrolls dialogText in cell 4 when it is set.
	 */
	private static void drawDialog(Graphics g) {
		SceneLayout.drawLayer(g, (short) 10);
		if (dialogText != null) {
			drawScrollText(g, dialogText, 10, 4, 17);
		}
	}

	/**
	 * Returns a fresh array on every call, so callers may modify it.
	 */
	public static final short[] getRect() {
		return new short[] { 24, 520, 336, 24 }; // 脚本对话框：一行一页
	}

	public static final void release() {
	}

	public static boolean hasSavedState = false;
	/**
	 * Has six entries, while stageOpened, which the stage screen reads, has seven.
	 */
	public static boolean[] stageUnlocked = new boolean[] { true, false, false,
			false, false, false };// 关卡解锁状态
	public static boolean[] modeUnlocked = new boolean[] { true, false, false };// 模式解锁状态
	/**
	 * The coin counts are joined into these strings once, when the class initialises, so later
	 * changes to coinCount do not appear.
	 */
	public static String[] storyTexts = new String[] {
			"开启本僚机需要5个硬币，您当前的硬币数为" + GameCanvas.coinCount + "，是否开启？",
			"开启本飞机需要5个硬币，您当前的硬币数为" + GameCanvas.coinCount + "，是否开启？",
			"破解成功！（小林破解）",
			"您目前剩余" + GameCanvas.coinCount + "，个硬币，无法开启此项目，是否购买硬币" };
	public static int pendingAction = -1;
	public static int selectedIndex = 0;
	public static int selectedRow = 0;
	public static int targetIndex = -1;
	public static int lastIndex = -1;
	public static boolean touchHandled = false;
	/**
	 * One preview Timeline per tower slot. paint never fills slot 2.
	 */
	public static Timeline[] slotSprites = new Timeline[5];
	/**
	 * The full value is 3000, the divisor drawHud uses for the gauge.
	 */
	public static int fedGauge = 3000;
	/**
	 * Rows 0 to 4 place the left gauge segments and rows 5 to 9 the mirrored right ones.
	 */
	private static int[][] hudPositions = new int[][] { { 9, 608 }, { 8, 599 },
			{ 6, 591 }, { 6, 583 }, { 6, 576 }, { 375, 608 }, { 376, 599 },
			{ 378, 591 }, { 378, 583 }, { 378, 576 } };
	public static short[] hudIconIds = new short[] { 11, 12, 17, 18, 19, 20, 21 };
	public static short[] hudValueIds = new short[] { 6, 4, 24, 20, 22, 12, 8 };
	private static boolean flashing = false;
	private static int flashTimer = 0;
	private static int flashIcon = 0;
	public static final String[] EMPTY_TEXTS = new String[0];
	private static boolean layoutReady = false;
	/**
	 * One scroll position per scrolling text in a frame, which caps each frame at 12 scrolling
	 * calls.
	 */
	private static short[] scrollOffsets = new short[12];
	private static byte scrollIndex = 0;
	public static byte selectedStage = 0;// 当前选择的关卡
	/**
	 * Indexed by selectedStage. Only stage 0 starts open.
	 */
	public static boolean[] stageOpened = new boolean[] { true, false, false,
			false, false, false, false };// 关卡开启状态
	public static boolean showingCoinPrompt = false;
	public static boolean rewardPending = false;
	public static int rewardTimer = 5;
	public static int rewardSlot = 0;
	public static boolean fullVersion = false;// 是否为完整版本
	/**
	 * One briefing per stage index 0 to 6, revealed character by character on the stage screen.
	 */
	public static String briefings[] = new String[] {
			"星历2270年，任务简报：&这里是塔沙星联军指挥部。我们得到情报，强大的地球联邦政府已经凭借强大的军事力量统一了整个阿尔法星系，我们塔沙星人将是他们最后的障碍。用不了多久，他们强大的舰队就会来到这里。我们要摧毁他们的前沿基地，为接下来的战争拖延时间。",
			"星历2274年，任务简报：&指挥官，塔沙星联军指挥部，终于解决了他们的信号干扰。请立刻返航！那个前哨基地其实就是个圈套，该死的地球联盟军队绕开了你们，直接向我们发动了进攻。他们动用了数千艘战舰对我们星球狂轰滥炸。请立刻返回联军指挥部！我们的人民需要你！",
			"星历2279年，任务简报：&塔沙星联军指挥部，呼叫雷神号。指挥官阁下，希望您追击敌军顺利，我们有个好消息告诉您，联军指挥部和议会已经决定授予您塔沙星最高荣誉勋章和军事统帅勋章。不过还有一件事，我们的侦察舰发现阿尔法星云有大批溃逃的地球联盟舰队，这会是消灭他们最好的机会。",
			"星历2284年，任务简报：&这里是塔沙星联军指挥部，指挥官阁下。指挥部并没想到表面强大的联邦军队会这么不堪一击。这将是彻底摧毁他们最佳的时机，所以指挥部已经授权您可以指挥任何塔沙星军队。地球联邦总部有他们以此为傲的近卫舰队驻守，这可能会是您强硬的对手。",
			"星历2293年，任务简报：&指挥官，我们与异形的谈判已经结束，战争无法避免，地球联邦的铁血统治让异形主星的原居民长期被奴役，在他们眼中，我们霸占了宇宙资源，霸占了他们的领土，我们就是一群冷酷的侵略者。我们唯有保护我们的人民。",
			"星历2294年，任务简报：&这里是塔沙星联军指挥部，很抱歉打搅您的军事部署，我们遇到了一个麻烦。我们的科学家接管了克苏恩空间站，那里有极其宝贵的数据资料，可是前段时间，我们遭到了敌军的突袭，护卫舰队已经无法阻止有效的突围。指挥官阁下，请务必让他们活着回来！",
			"星历2295年，任务简报：&指挥官阁下，所有人都没想到克苏恩空行星遭到了清洗，鉴于这种极度野蛮的战争恶行，指挥部无法容忍他们的挑衅，指挥官阁下，我们通知您和您的军队，立刻进攻异形主星。我们寄望于和平的光辉普照在宇宙的各个角落。" };

	/**
	 * 逐字显示的简报文字
	 */
	private static String typedText = "";
	/**
	 * The number of briefing characters shown so far, reset whenever stage select is entered or
	 * left.
	 */
	private static int typedCount = 0;
	private static Image stageImage = null;
	private static String[] stageImageNames = new String[] { "b0", "b1", "b2",
			"b3", "b4", "b5", "b6" };

	// 从暂停菜单进入时需恢复镜头
	private static boolean resumeFromPause = false;

	public static int selectedTower = 0;// 当前选择的武器。
	/**
	 * The base animation id for each tower. paint adds the tower's level to it.
	 */
	public static byte towerRanges[] = new byte[] { 3, 6, 0, 9, 12 };

	/**
	 * Levels run from 0 to 3. The current level indexes upgradeCosts and smsCodes, so both are
	 * read only while the level is below 3.
	 */
	public static byte towerLevels[] = new byte[5];// 武器等级列表。
	private static boolean upgradePending = false;// 是否显示升级对话框。
	private static String towerNames[] = new String[] { "[C=9]恶火离子炮[/C]&",
			"[C=9]铁鸦导弹[/C]&", "[C=9]雷神推进器[/C]&", "[C=9]镭射光束[/C]&", "[C=9]扭曲时空[/C]&", };
	private static String[] towerDescs = new String[] {
			"机体正下方的离子炮，可跟踪击毁敌人。&",
			"悬挂于机体侧翼的飞弹。&",
			"机体专属推进系统，威力巨大。&",
			"释放强大的镭射光束毁灭敌人。&",
			"进入异空间，处于无敌状态。&", };
	private static String[] towerShortNames = new String[] {
			"恶火离子炮",
			"铁鸦导弹",
			"雷神推进器",
			"镭射光束",
			"扭曲时空", };
	private static String[] towerDetails = new String[] {
			"恶火离子炮：机体正下方的离子炮，可跟踪击毁敌人。",
			"铁鸦导弹：悬挂于机体侧翼的飞弹。",
			"雷神推进器：机体专属推进系统，威力巨大。",
			"镭射光束：释放强大的镭射光束毁灭敌人。",
			"扭曲时空：进入异空间，处于无敌状态。", };

	/**
	 * 升级费用（元）
	 */
	private static int upgradeCosts[][] = new int[][] { { 1, 2, 4 },
			{ 1, 2, 4 },
			{ 1, 2, 4 },
			{ 2, 2, 2 },
			{ 2, 2, 2 },
	};

	/**
	 * 计费代码
	 */
	private static String[][] smsCodes = new String[][] {
			{ "PAY_CODE_02",
					"PAY_CODE_03",
					"PAY_CODE_04", },
			{ "PAY_CODE_05",
					"PAY_CODE_06",
					"PAY_CODE_07", },
			{ "PAY_CODE_08",
					"PAY_CODE_09",
					"PAY_CODE_10", },
			{ "PAY_CODE_11",
					"PAY_CODE_12",
					"PAY_CODE_13", },
			{ "PAY_CODE_14",
					"PAY_CODE_15",
					"PAY_CODE_16", } };

	public static boolean reviveOffered = false;
	/**
	 * Box x, y, width and height for the tip text on the upgrade screen.
	 */
	private static short[] panelBox = new short[] { 20, 60, 290, 160 };

	/**
	 * 选择的菜单项索引
	 */
	private static int pauseCursor = 0;
	private static boolean showingOptionsMenu = false;
	private static boolean showingHelp = false;

	private static boolean showingReturnPrompt = false;
	/**
	 * Holds cameraX, cameraY and then cameraBounds 0 to 3, in that order.
	 */
	private static int savedCamera[] = new int[6];// 保存的镜头状态
	private static int rankX;
	private static int rankY;
	private static byte[] rankAnimState = new byte[2];
	private static String dialogText = null;
	private static String dialogTextBackup = null;

	private static int abilityCursor = 0;
	private static boolean abilityMenuOpen = false;
	private static boolean confirmPurchase = false;
	/**
	 * Parallel to abilityNames, abilityInfos and abilityPrices. All are indexed by page *
	 * abilityColumns + cursor over nine entries.
	 */
	private static short[] abilityValues = new short[] { 0, 24, 20, 22, 10,
			12, 8, 6, 4 };
	private static String[] abilityNames = new String[] { "[C=9]能量块：[/C]",
			"[C=9]雷神变换-耀光：[/C]", "[C=9]雷神变换-散花：[/C]", "[C=9]镭神变换-核武：[/C]",
			"[C=9]火力升级：[/C]", "[C=9]生命恢复：[/C]", "[C=9]离子风暴：[/C]", "[C=9]扭曲核心：[/C]",
			"[C=9]镭射核心：[/C]" };
	private static String[] abilityInfos = new String[] {
			"游戏中获得，也可以购买获得。用于兑换强力道具。",
			"赋予雷神耀光的力量，武器变为蓝色光束，给予强力打击。持续5秒。",
			"赋予雷神散花的力量，武器变为黄色粒子，攻击范围扩大。持续5秒。",
			"赋予雷神核武的力量，武器变为绿色粒子，攻击力激增。持续5秒。",
			"主武器火力升级，死亡后消失。",
			"修复机体，恢复50%   的生命值。",
			"汇聚雷神的力量，释放毁灭性的离子风暴，给与全屏敌人巨大伤害。",
			"使战机四周的时空扭曲，从而得到强大的防护力量，免疫所有伤害。",
			"人类最顶级的科技制造的武器，可释放威力强大的镭射光束。" };
	private static int abilityPrices[] = new int[] { 2000, 300, 300, 300, 300,
			300, 500, 300, 300 };
	/**
	 * The number of item cells per page, also the stride between pages.
	 */
	private static int abilityColumns = 5;
	private static int abilityPage = 0;

	/**
	 * The alpha change per frame for animated fades.
	 */
	public static int fadeStep = 16;

	public static int fadeAlpha = 0;

	public static int fadeMode = 0;

	public static boolean fadeIn = false;

	public static boolean fadeActive = false;

	public static int fadeArg = 0;
}
