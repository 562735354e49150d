/*
 * Runs the whole game on one canvas: the constructor loads shared data and starts a thread whose
 * run loop polls input and repaints at a paced frame rate. Each paint goes through paintState,
 * which updates and draws whatever mode gameState names, and changeGameState moves between modes
 * by tearing down the old one and setting up the new one. A stage is loaded step by step through
 * loadStep while mode 2 draws progress, then actors live in the objects pool, projectiles in a
 * 500-slot array and screen effects in three slots. Each frame updateObjects rebuilds the sorted
 * update list and the draw-ordered visible list that the other methods walk. Nearly all state is
 * static and shared between the loop thread, the pointer and key callbacks, and the helpers.
 */
package app.game;

import app.game2.Actor;
import app.game2.Follower;
import app.game2.Hero;
import app.game2.PathEnemy;
import app.game2.PatrolEnemy;
import app.game2.Projectile;
import app.game2.ScriptedActor;
import app.game2.SimpleEnemy;
import app.data.ActionMap;
import app.data.ItemInfo;
import app.scene.GameScreen;
import app.scene.SceneLayout;
import app.sound.SoundManager;
import app.sound.SoundPlayer;

import android.app.Activity;

import com.quatetia.GfxUtil;
import com.quatetia.Logger;
import com.game.data.DataLoader;
import com.game.data.ResourceCache;
import com.game.data.ResourcePaths;
import com.game.data.SceneData;
import com.input.Tracker;
import com.loader.Preloader;
import com.tables.StartupLoader;
import com.text.GameConstants;
import com.game.pay.ItemPurchase;
import com.yicai.work.plugin.ui.text.TextPaint;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.apache.http.HttpResponse;

/**
 * The constructor stores the new canvas in the static instance field, and the other methods work
 * on static fields rather than on the object.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static int screenWidth = 0;
	public static int unusedCounter = 0;
	/**
	 * stageBgm is the music id that mode 2 passes to setLevelMusic once a stage has finished
	 * loading.
	 */
	public static short objectCount, maxActors, stageBgm;
	public static byte difficulty;
	public static boolean soundEnabled, effectActive;
	public static int totalScore, coinCount, damageAccum;
	/**
	 * Assigned by loadStep at progress 96; releaseResources releases it and sets it back to null.
	 */
	public static LevelLoader level = null;
	public static ActionMap actionMap = null;
	private SoundManager soundManager;
	/**
	 * Assigned at the end of the constructor.
	 */
	public static GameCanvas instance = null;
	public static Activity activity = null;
	public static MIDlet midlet;

	/**
	 * Step counter driven by loadStep: 0 clears assets, 5 to 90 load stage sections, 91 to 99
	 * build the player, scripts, level and actors. drawLoadingScreen sets it to 101 once loading
	 * may finish.
	 */
	static short loadProgress;

	private static Image cgImage1, cgImage2, skipImage;

	// game state fields
	/** 当前游戏模式 */
	public static byte gameState;
	/** 进入当前模式前的模式 */
	public static byte previousGameState;
	/** 当前关卡 */
	public static byte currentStage;
	/** 进入当前关卡前的关卡 */
	public static byte previousStage;
	/** 在当前模式下度过的帧数 */
	public static int stateTicks;
	/**
	 * Counts down once per paint call; when it reaches zero paint restores frameDelay to
	 * defaultFrameDelay.
	 */
	public static int frameDelayCounter;
	/** 游戏循环是否运行 */
	public static boolean running;
	/** 两帧之间的默认等待时间 */
	public static byte defaultFrameDelay = 30;
	/** 两帧之间的等待时间 */
	public static byte frameDelay = 30;
	private static byte[] spareBytes = new byte[2];

	public static Image logoImage1, logoImage2;

	public static String curVersion = "13000";
	public static String gameId = "600005";
	public static String platform = "android";
	public static String promoter = "50008";
	public static String screenSize = "480x320";
	public static String deviceMode = "HTC_G6";
	public static String sysVersion = "2.1";
	public static String imei = "358517043080713";
	public static String imsi = "a100002304cecc";
	public static String iccid = "359353040526063";

	/**
	 * Evaluated once during class initialisation from the fields declared above it, so changing
	 * those fields later does not change this string.
	 */
	public static String updateUrl = "http://update.game.example/mobile/android/update.php" + "?cur_ver="
			+ curVersion + "&gameid=" + gameId + "&platform=" + platform + "&promoter=" + promoter + "&screen="
			+ screenSize + "&mode=" + deviceMode + "&sys_ver=" + sysVersion + "&imei=" + imei + "&imsi=" + imsi
			+ "&iccid=" + iccid;
	public static String httpResponseText = null;
	public static HttpResponse httpResponse = null;

	public static String emptyDataMessage = "获取后台数据为空";

	public static boolean showUpgradeDialog = false;
	public static String statusText = "";
	public static String statusDetail = "";
	public static String upgradeUrl = "http://update.game.example/mobile/android/update.php";

	/**
	 * Layout is {x, y, width, height}; paint draws the dialog from it and pointerPressed tests its
	 * bottom corners for the two buttons.
	 */
	public static short[] upgradeDialogRect = { 22, 50, 340, 540 };
	public static short[] upgradeDialogTextRect = { 32, 90, 320, 460 };

	public static long lastFrameMillis = 0L;
	public static Image upgradeImage = null;

	public static boolean paused = false;
	public static boolean exitRequested = false;
	public static boolean menuReturn = false;
	public static boolean optionsOpened = false;

	// 技能UI的x/y轴方向的间隔
	public static int hudPadX = 15;
	public static int hudPadY = 15;

	public static String homeUrl = "http://a.9game.cn/";
	public static String promoUrl = "http://wapgame.189.cn/hd/yx?CAF=20110041";
	/**
	 * A value of -1 in both means no drag is in progress; pointerReleased puts them back to -1.
	 */
	public static int pointerLastX = -1;
	public static int pointerLastY = -1;

	public static boolean gameplayInput;
	/**
	 * Filled in before mode 12 runs; at its eighth frame mode 12 hands these values to
	 * startTransition.
	 */
	public static byte transitionStage;
	public static short transitionX;
	public static short transitionY;
	public static byte transitionPos;
	public static byte transitionMode;

	public static boolean reservedFlagA = false;
	public static boolean reservedFlagB = false;
	public static short shownKills = 0;
	public static short shownHpLost = 0;
	public static int shownBonus = 0;
	public static int shownScore = 0;
	public static int shownFinalScore = 0;
	public static int rankLevel = 0;
	public static short tallyTotal = 0;
	public static short killCount = 0;
	public static short tallyHpLost = 0;
	public static long scoreBonus = 0L;
	public static int tallyScoreTarget = 0;
	public static int finalScore = 0;
	private static int savedColor;
	public static boolean scoreSaved = false;
	public static int rowHeight = 45;
	public static int scrollSpeed;
	public static int cameraX;
	public static int cameraY;
	public static int cameraCenterX;
	public static int cameraQuarterY;
	public static int cameraCenterY;
	/**
	 * Unlike the {x, y, w, h} rectangles, these hold {left, top, right, bottom}, the layout
	 * GfxUtil.intersects is given for culling and activation tests.
	 */
	public static int[] cameraBounds = new int[4];
	public static int[] cameraBoundsWide = new int[4];
	/**
	 * Horizontal camera origin in the wrapping layouts: starts at 128 and grows by 608 each time
	 * the camera wraps back to the bottom of the level.
	 */
	private static int scrollOffset = 128;
	private static int scrollCount = 0;
	public static Actor focusObject;
	public static boolean reservedFlagN = false;
	public static short[] unusedShorts = new short[4];
	public static boolean holdingFire = false;
	/**
	 * Index into sortedObjects at which updateSortedObjects resumes after a mode change
	 * interrupted it; -1 means start from the beginning.
	 */
	static int resumeIndex = -1;
	/**
	 * Section ids that stay loaded across stages; startStage also picks the hero sprite from here
	 * by startTableIndex.
	 */
	public static final byte[] fixedIds = { 9, 10, 11 };
	public static final byte[] secondaryIds = { 1, 2, 0 };
	public static short lastCreatedIndex;
	/**
	 * Slots below level.actorCount belong to actors placed by the level; createObject only fills
	 * slots at or above it, and updateObjects only frees flagged actors in that upper range.
	 */
	public static Actor[] objects;
	public static short sortedCount;
	/**
	 * Capacity 400 for the per-frame update list and 300 for the draw list; entries past either
	 * limit are silently dropped for that frame.
	 */
	public static short[] sortedObjects = new short[400];
	public static short visibleCount;
	public static short[] visibleIndices = new short[300];
	/**
	 * Fixed 500-slot pool; addProjectile scans downward from the start index its caller passes,
	 * and null marks a free slot.
	 */
	public static Projectile[] projectiles = new Projectile[500];
	/**
	 * Up to three concurrent effects; each int[] has its effect type in [0] and type-specific
	 * counters in [1] to [3].
	 */
	public static int[][] screenEffects = new int[3][];
	public static boolean blankScreen = false;
	public static short dialogObjectId;
	public static short dialogIndex;
	public static short dialogMode;
	public static short dialogSelection;
	public static short dialogFlag;
	private static String dialogText;
	private static int dialogSignCount;
	private static short[] dialogSigns;
	public static Actor currentObject;
	public static String messageText = null;
	public static short[] messageBox = new short[4];
	/**
	 * -1 for no box, 0 for a box that closes by itself, 1 for one that closes on any key, 2 for a
	 * two-button confirm box.
	 */
	public static byte messageState = -1;
	private static byte messageTicks = 0;
	public static byte messageType = -1;
	public static String[] messageTexts = null;
	public static byte choiceResult = -1;
	private static int dialogColor;
	private static int dialogPageStart;
	private static int dialogEnd;
	/**
	 * Subtraction binds tighter than the shift, so with a lineHeight of 14 this is (18 - 14) >> 1
	 * = 2. It is fixed at class initialisation, so later lineHeight changes do not move it.
	 */
	public static final byte dialogTopPad = (byte) (18 - GameConstants.lineHeight >> 1);
	public static byte dialogMaxLine = 18;
	public static short dialogWait = 0;
	public static short dialogReveal = 0;
	public static boolean dialogReady = false;
	public static byte[][] dialogFrames;
	private static String choiceTitle;
	public static short[] dialogRect;
	public static String[] menuItems;
	public static byte choiceIndex;
	public static int menuIndex;
	public static boolean startPressed;
	public static boolean dragMode;
	public static Image storyImage;
	public static boolean scoreShown;
	public static int introTicks;
	private static String storyText = "二十一世纪的末叶，人类的文明经历了巨大而且难以想像的进步。随着科技的进步及扩张，人口增加的速度也开始飙升。燃料的耗竭更是火上浇油，第三次世界大战不可避免的爆发，战争彻底摧毁了地球上的生态系统，当人们意识到自己愚蠢的行为时一切为时已晚，但是次曲速引擎”的出现使人类的飞船可以自由的探索银河系以外的星域，一批又一批的人们离开了地球去寻找新的家园，在经过二十八年的曲速旅行之后，这些巨大的船只重新出现在三度空间中，靠近一个可居住星系的边缘。人们称之为“阿尔法星系”，但是围绕着资源的争斗并未结束，星系中最强的殖民地克苏恩凭借其强大的铁血统治和军事实力一举扫平其余星球，并成立了一个新的联合政府，为纪念地球而命名为地球联邦。处于星系边缘的塔沙星则是其最后的目标。而王牌机师卡尔则是塔沙行星的最后希望。只有当失去自由的时候，人们才知道自己到底想要什么。";
	private static int targetX, targetY;
	private static byte targetMode;
	public static short fadeLevel = 255;
	public static int pendingUseTicks;
	public static int overdriveTicks;
	public static Image storyOverlay;
	public static Hero player;
	public static boolean heroFrozen = false;
	public static byte startTableIndex;
	public static byte startVariant;
	public static boolean stageLoaded = false;
	public static PlayList playList;
	private static Image passImage = null;
	private static Image backImage = null;
	/**
	 * Frames of logo display: values 75 and above show the first logo, 1 to 74 the second, then
	 * the intro scroll starts.
	 */
	public static int splashTicks = 150;
	/**
	 * Counts downward from 0 while the intro runs; its negated half is the number of story
	 * characters shown.
	 */
	private static int storyRevealTicks = 0;
	private static int cgImage1X = 0;
	/**
	 * The two intro images start one screen width apart so that, scrolling left together, they
	 * form a continuous band.
	 */
	private static int cgImage2X = 384;
	private static String storyVisible = "";
	private static short[] storyRect = { 30, 120, 304, 560 };

	static int menuScroll = 0;

	public static byte soundOption = 0;
	public static short[] emptyRect = new short[4];
	public static final String[] menuLabels = { "新游戏", "排行榜", "设置", "帮助", "关于", "更多游戏" };
	public static String[] downloadUrls = { "http://www.game.example/download/download.php?place=45",
			"http://www.game.example/download/download.php?place=51",
			"http://www.game.example/download/download.php?place=44",
			"http://www.game.example/download/download.php?place=61" };

	public static byte menuSelection = 0;
	public static byte subMenuState = -1;
	public static boolean itemsDirty = false;
	/**
	 * A tapped back button is highlighted for six frames through these fields, then mode 1 fades
	 * to pendingOp.
	 */
	public static byte pendingOp = -1;
	public static byte pendingCol = -1;
	public static byte pendingRow = -1;
	public static boolean pendingWait = false;
	public static int pendingTicks = 0;
	private static byte[][] cachedTexts = null;
	public static int lineLimit = 10;

	public static boolean menuActive = true;
	public static boolean helpOpened = false;
	public static boolean aboutMode = false;

	public static byte tipMode = 0;
	public static Image pageImage = null;
	private static short[] tipRect = { 30, 490, 324, 560 };
	public static String[] tipTexts = { "反复研究敌机出现的规律是您通关的制胜关键。", "多使用技能让通关变得更通畅。", "及时升级装备，让你的战机火力更猛烈些吧。",
			"在飞机周围的空白区域滑动来操控飞机，可以不遮挡飞机视线。", "通过强化机体和购买商城内道具让您的座驾所向睥睨." };
	public static int tipIndex = 0;
	public static Image aboutImage = null;

	/**
	 * One two-byte animation state per leaderboard row, advanced each frame the leaderboard is
	 * drawn.
	 */
	public static byte[][] slotBuffers = { new byte[2], new byte[2], new byte[2], new byte[2], new byte[2],
			new byte[2], new byte[2], new byte[2] };
	public static int badgeAnimBase = 103;
	public static int slotX = 0;
	public static int slotY = 0;
	/**
	 * Parallel eight-entry arrays of leaderboard stage ids and scores; opening the leaderboard
	 * sorts them by score, and finishing a stage inserts a new score.
	 */
	public static int[] slotIds = { 0, 1, 2, 3, 4, 5, 3, 6 };
	public static int[] slotScores = { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };

	public static Image panelImage = null;

	private static byte[] loadStatus = new byte[2];

	/**
	 * purchaseDelay counts frames down before the purchase prompt; -1 means the prompt has already
	 * been shown once.
	 */
	public static boolean purchasePending = false;
	public static int purchaseDelay = 0;
	/**
	 * While set, pointerPressed and pointerDragged ignore touches, except that pointerPressed
	 * still handles the paused screen.
	 */
	public static boolean dialogLocked = false;

	static {
		// paintScreen walks frames and reads frameData at the same index, so both arrays must
		// exist with the same length; 50 slots are supplied when PlayList did not create them.
		PlayList list = new PlayList();
		if (list.frames == null)
			list.frames = new short[50][];
		if (list.frameData == null)
			list.frameData = new byte[50][];
		playList = list;
	}

	/**
	 * Order matters: data paths are chosen before any data is loaded, and the shared sections are
	 * loaded before the loop thread starts painting.
	 */
	public GameCanvas(MIDlet game) {
		ResourcePaths.chooseDataPaths();
		gameState = -1;
		previousGameState = -1;
		DataLoader.loadAll();
		Preloader.init();
		ActionMap.init();
		ActionMap.load();
		GameScreen.loadResources();
		GfxUtil.loadNumberImages();
		GfxUtil.reset();
		menuActive = true;
		SaveManager.loadSession();
		SaveManager.loadRecord("YHZJ_SCORE");
		soundManager = new SoundManager(activity);
		SoundManager.musicOn = true;
		// gameState is still -1 here, so the teardown switch matches nothing and only the intro
		// setup runs, loading the logo and intro images and resetting splashTicks.
		changeGameState((byte) 0);
		setFullScreenMode(true);
		GameConstants.init();
		midlet = game;
		DataLoader.loadSection(DataLoader.minX);
		DataLoader.loadSection(DataLoader.minY);
		DataLoader.loadSection(DataLoader.maxX);
		DataLoader.loadSection(DataLoader.maxY);
		for (byte i = 0; i < fixedIds.length; i++)
			DataLoader.loadSection(fixedIds[i]);
		// From here run() executes on its own thread and calls paint each frame.
		new Thread(this).start();
		instance = this;
		actionMap = new ActionMap();
	}

	/**
	 * Returns the highest free slot at or below startIndex, or -1 when every slot from startIndex
	 * down to 0 is taken; for example startIndex 299 keeps the shot inside slots 0 to 299.
	 */
	public final static int addProjectile(Projectile item, int startIndex) {
		for (int i = startIndex; i >= 0; i--) {
			if (projectiles[i] == null) {// 寻找空位
				projectiles[i] = item;
				return i;
			}
		}
		return -1;
	}

	/**
	 * A negative id returns null without logging; an id at or past the end of objects, or an empty
	 * slot, logs an error and returns null.
	 */
	public final static Actor getObject(int actorId) {
		Actor object = null;
		if (actorId >= 0) {
			if (actorId < objects.length)
				object = objects[actorId];
			if (object == null)
				Logger.error("runScript()->getObject(): 角色没有创建,请检测是否为全局激活！actorID=" + actorId);
		}
		return object;
	}

	/**
	 * New actors go in the first free slot at or after level.actorCount, so level actors never
	 * lose their slots. The result is null when the pool is full or template is null. objectIndex is
	 * set to the slot index, which the sorted and visible lists store.
	 */
	public static final Actor createObject(Actor template, short templateId, short entry) {
		int index = level.actorCount;
		while (true) {
			// Reaching the end of the pool means no free slot was found, so -1 makes the method
			// return null.
			if (index >= objects.length) {
				Logger.error("CGame.createObject():扩展对象已超：480");
				index = -1;
				break;
			}
			if (objects[index] == null) {// 寻找空位
				// lastCreatedIndex changes only when a free slot is found.
				lastCreatedIndex = (short) index;
				break;
			}
			index++;
		}
		Actor created;
		if (index != -1 && template != null) {
			objects[index] = Actor.copyAt(template, templateId, entry);// 创建新角色
			objects[index].objectIndex = (short) index;
			created = objects[index];
		} else {
			created = null;
		}
		return created;
	}

	/**
	 * Slows frames to 60 ms for the next 30 paint calls, after which paint restores
	 * defaultFrameDelay.
	 */
	public static void setFrameRate() {
		frameDelay = 60;
		frameDelayCounter = 30;
	}

	/**
	 * 创建主角并进入关卡
	 */
	public static void startStage(byte stageId) {
		// Mode 16 plays the story and then calls startStage(0) again; startPressed is already
		// false then, so the second call creates the hero.
		if (startPressed && stageId == 0) { // 新游戏从第一关开始：先看故事
			startPressed = false;
			changeGameState((byte) 16);
			return;
		}
		// A fresh Hero is built on every call, so its stats start from the table row
		// startTableIndex selects.
		Hero hero = new Hero();
		hero.tableIndex = startTableIndex;
		hero.initAndRegister(new short[15]);
		hero.companion = new Follower(hero);
		hero.companion.selectAnim(startVariant);
		hero.spriteId = fixedIds[startTableIndex];
		player = hero;
		// Mode 0 makes the loading mode run resetObjectFlags, the full reset of group values and
		// item groups.
		transitionMode = 0;
		setPendingState(stageId);
	}

	/**
	 * Mode 2 makes the loading mode move the player to (x, y) and then run the lighter flag reset.
	 */
	public static void startTransition(byte stageId, int x, int y, byte posId) {
		targetX = x;
		targetY = y;
		targetMode = posId;
		transitionMode = 2; // 当前关卡内传送
		setPendingState(stageId);
	}

	/**
	 * 设置镜头跟随的角色
	 */
	public static void setFocus(Actor focus) {
		// focus must not be null, because its posY is read below. The cache is cleared only when
		// the focus changes.
		if (focus != null && focus != focusObject)
			ResourceCache.clearCache();
		focusObject = focus;
		// centerCameraY subtracts another 320, so the camera top becomes posY - 480 and the hero
		// sits 480 px down the 640 px view; other focus actors sit in the vertical centre.
		if (focus instanceof Hero)
			centerCameraY(focus.posY - 160);
		else
			centerCameraY(focus.posY);
	}

	/**
	 * Opens a box that closes by itself: drawMessageBox counts messageTicks and dismisses it after
	 * 21 frames.
	 */
	public static void showMessage(String text) {
		messageText = text;
		messageState = 0;
		messageTicks = 0;
		// The comparison applies to the whole quotient: a text 800 px wide gives 800 / 384 = 2 and
		// four lines, while widths of 500 or 1200 give 1 or 3 and two lines.
		int lines = GameConstants.measureText(messageText) / 384 + 0 == 2 ? 4 : 2;
		messageBox[3] = (short) (lines * GameConstants.lineHeight);
		messageBox[2] = 384;
		messageBox[1] = (short) (320 - messageBox[3] / 2);
		messageBox[0] = 0;
	}

	/**
	 * Draws one frame of play: level, actors, projectiles, blanking, screen effects, HUD, effect
	 * renderer and queued animations, in that order, so later layers cover earlier ones.
	 */
	public static void paintScreen(Graphics g) {
		if (level != null)
			level.render(g);
		// visibleIndices holds actors in descending drawOrder, so walking it from the end draws
		// the lowest drawOrder first and the highest on top.
		for (int i = visibleCount - 1; i >= 0; i--) {
			Actor actor = objects[visibleIndices[i]];
			if (!(actor instanceof PatrolEnemy))
				actor.draw(g, actor.posX - cameraX, actor.posY - cameraY);
		}
		// PatrolEnemy actors are skipped in the first pass and drawn in this second pass, so they
		// appear above every other actor whatever their drawOrder.
		for (int i = visibleCount - 1; i >= 0; i--) {
			Actor actor = objects[visibleIndices[i]];
			if (actor instanceof PatrolEnemy)
				actor.draw(g, actor.posX - cameraX, actor.posY - cameraY);
		}
		// Projectiles are drawn after all actors, so shots appear above them.
		for (int i = 499; i >= 0; i--) {
			if (projectiles[i] != null)
				projectiles[i].draw(g);
		}
		// Set at the end of a fade-out and cleared by a fade-in, so the screen stays black between
		// the two effects.
		if (blankScreen)
			fillScreen(g, 0);
		for (byte i = 0; i < 3; i++) {
			if (screenEffects[i] == null)
				continue;
			// Shake effects move cameraY directly during painting and subtract their accumulated
			// offset when they end, leaving the camera where scrolling alone would put it.
			switch (screenEffects[i][0]) {
			// [1] is frames left, [2] the step, [3] the accumulated offset. The step's sign is
			// turned against the offset, so a step of 4 gives offsets 4, 0, -4, 0 and so on.
			case 0: // 震屏
				if (screenEffects[i][1]-- > 0) {
					if (screenEffects[i][3] != 0) {
						if (screenEffects[i][3] > 0) {
							if (screenEffects[i][2] > 0)
								screenEffects[i][2] = -screenEffects[i][2];
						} else if (screenEffects[i][2] < 0)
							screenEffects[i][2] = -screenEffects[i][2];
					}
					cameraY += screenEffects[i][2];
					screenEffects[i][3] += screenEffects[i][2];
				} else {
					cameraY -= screenEffects[i][3];
					screenEffects[i] = null;
				}
				break;

			// Each time the offset returns to 0 the step shrinks by one toward zero. With a step
			// of 3 the offsets run 2, 0, -1, 0, 0, and the effect ends once the step is 0.
			case 1: // 衰减震屏
				if (screenEffects[i][2] != 0) {
					if (screenEffects[i][3] == 0) {
						if (screenEffects[i][2] > 0)
							screenEffects[i][2]--;
						else
							screenEffects[i][2]++;
					} else if (screenEffects[i][3] > 0) {
						if (screenEffects[i][2] > 0)
							screenEffects[i][2] = -screenEffects[i][2];
					} else if (screenEffects[i][2] < 0)
						screenEffects[i][2] = -screenEffects[i][2];
					cameraY += screenEffects[i][2];
					screenEffects[i][3] += screenEffects[i][2];
				} else {
					cameraY -= screenEffects[i][3];
					screenEffects[i] = null;
				}
				break;

			// [1] is decremented first; odd values fill the screen with the colour in [2] and even
			// values draw nothing. Starting at 4 this fills at 3 and 1 and removes the effect at
			// 0.
			case 2: // 闪屏
				screenEffects[i][1]--;
				if ((screenEffects[i][1] & 1) != 0)
					fillScreen(g, screenEffects[i][2]);
				else if (screenEffects[i][1] <= 0)
					screenEffects[i] = null;
				break;

			// Odd counts fill with [2] and positive even counts with [3], so the two colours
			// alternate until the count reaches 0.
			case 3: // 双色闪屏
				screenEffects[i][1]--;
				if ((screenEffects[i][1] & 1) != 0)
					fillScreen(g, screenEffects[i][2]);
				else if (screenEffects[i][1] > 0)
					fillScreen(g, screenEffects[i][3]);
				else
					screenEffects[i] = null;
				break;

			// [1] is an alpha from 0 that grows by [2] per frame and is shifted into the top byte
			// of the fill colour; at 255 or more the screen is left blanked.
			case 4: // 淡出
				if (screenEffects[i][1] < 255) {
					GfxUtil.fillTiled(g, 0, 0, 384, 640, screenEffects[i][1] << 24);
					screenEffects[i][1] += screenEffects[i][2];
				} else {
					fillScreen(g, 0);
					blankScreen = true;
					screenEffects[i] = null;
				}
				break;

			// [1] counts the alpha down by [2] per frame; blankScreen is cleared straight away so
			// the scene shows through the thinning overlay.
			case 5: // 淡入
				if (screenEffects[i][1] > 0) {
					blankScreen = false;
					GfxUtil.fillTiled(g, 0, 0, 384, 640, screenEffects[i][1] << 24);
					screenEffects[i][1] -= screenEffects[i][2];
				} else {
					blankScreen = false;
					screenEffects[i] = null;
				}
				break;

			// [1] counts down from the total in [2]. The number of nested one-pixel rectangles
			// rises during the first half and falls during the second; with a total of 20, [1] =
			// 18 gives 2 and [1] = 6 gives 6.
			case 6: // 红框
				if (screenEffects[i][1] <= 0) {
					screenEffects[i] = null;
					break;
				}
				g.setColor(16711680);
				int drawStep;
				// The halfway point is [2] >> 1, so a total of 20 switches from rising to falling
				// thickness at 10.
				if (screenEffects[i][1] > screenEffects[i][2] >> 1)
					drawStep = screenEffects[i][2] - screenEffects[i][1];
				else
					drawStep = screenEffects[i][1];
				for (; drawStep > 0; drawStep--)
					g.drawRect(drawStep, drawStep, 384 - (drawStep << 1), 640 - (drawStep << 1));
				screenEffects[i][1]--;
				break;

			default:
				break;
			}
		}
		GameScreen.drawHud(g);
		EffectRenderer.render(g);
		// Each entry holds a section id in [0], an animation id in [1], x in [2], y in [3] and
		// flags in [4]; the flag bit 2 is passed through as the drawing flag.
		PlayList list = playList;
		for (byte i = 0; i < list.frames.length; i++) {
			if (list.frames[i] == null)
				continue;
			short[] data = list.frames[i];
			SceneData section = DataLoader.sections[data[0]];
			if (section == null) {
				Logger.error("AniPlayer >> 动画没有载入！animationID = " + data[0]);
				list.remove(i);
			} else {
				// Flag bit 4 puts the animation in world coordinates: it is drawn relative to the
				// camera and its y moves by scrollSpeed each frame.
				if ((data[4] & 4) != 0) {// 跟随滚屏
					if (data.length > 5) {// 多个动画，每5个一组
						// Longer entries hold several groups of five, all drawn with the same
						// frame of frameData; advance runs once per frame for the entry as a
						// whole.
						for (byte j = 0; j < data.length; j += 5) {
							section.drawFrame(g, data[j + 1], list.frameData[i][0], data[j + 2] - cameraX,
									data[j + 3] - cameraY, (data[4] & 2) != 0);
							data[j + 3] += scrollSpeed;
						}
						section.advance(data[1], list.frameData[i]);
					} else {
						section.drawAnimation(g, data[1], list.frameData[i], data[2] - cameraX, data[3] - cameraY,
								(data[4] & 2) != 0);
						data[3] += scrollSpeed;
					}
				} else {
					section.drawAnimation(g, data[1], list.frameData[i], data[2], data[3], (data[4] & 2) != 0);
				}
				// Without flag bit 1 the animation plays once: the entry is removed when both
				// frameData bytes are back at 0 after drawing.
				if ((data[4] & 1) == 0 && list.frameData[i][0] == 0 && list.frameData[i][1] == 0)
					list.remove(i);
			}
		}
	}

	/**
	 * The logical screen is 384 by 640, the size every full-screen fill and layout constant in
	 * this class assumes.
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 384, 640);
	}

	/**
	 * Icons are frames of section maxX, which the constructor loads and the asset release always
	 * keeps.
	 */
	public static final void drawPublicIcon(Graphics g, int iconId, short x, short y) {
		if (iconId < 0)
			Logger.error("drawPublicIcon() iconId < 0");
		else
			DataLoader.sections[DataLoader.maxX].drawFrame(g, iconId, 0, x, y, false);
	}

	/**
	 * Draws one page of dialog text starting at dialogPageStart, revealing up to dialogReveal more
	 * characters. The first wrap, whether forced by a sign or by width, sets dialogEnd to that
	 * character and ends the page there. Reaching the last character sets dialogEnd to the full
	 * length, which marks the final page.
	 */
	private static void drawDialogText(Graphics g, short[] rect) {
		short x = rect[0];
		int y = rect[1] + dialogTopPad;
		g.setColor(dialogColor);
		int charIndex = dialogPageStart;
		byte iconCount = 0;
		int row = 0;
		int col = x;
		// The bound is inclusive, so dialogReveal 0 still visits the page's first character.
		for (; charIndex <= dialogPageStart + dialogReveal; charIndex++) {
			int off = 0;
			boolean newLine = false;
			// Each sign triple is compared with the current character; the scan stops once
			// iconCount goes past dialogMaxLine.
			for (int n = 0; n < dialogSignCount && iconCount <= dialogMaxLine; n++) {
				if (charIndex == dialogSigns[off + 0]) {
					switch (dialogSigns[off + 1]) {
					case 0: // 换行
						newLine = true;
						break;
					case 1: { // 图标
						byte iconId = (byte) (dialogSigns[off + 2] - 1);
						if (col + 16 > rect[0] + rect[2] - 2) {
							row++;
							col = rect[0] + 2;
							y += GameConstants.lineHeight + 4;
							if (row > 0) {
								dialogEnd = charIndex;
								break;
							}
						}
						int iconX = (short) col;
						short iconY = (short) y;
						byte nextCount = (byte) (iconCount + 1);
						// Icons take 16 px each, but only the first five are animated, each with
						// its own dialogFrames entry; later icons just reserve the space.
						if (iconCount < 5) {
							iconX += 8;
							DataLoader.sections[DataLoader.minX].drawAnimation(g, iconId, dialogFrames[iconCount],
									(short) iconX, (short) (iconY + 8), false);
						}
						col += 16;
						iconCount = nextCount;
						break;
					}
					case 2: { // 调色板颜色
						g.setColor(GfxUtil.palette[dialogSigns[off + 2]]);
						break;
					}
					case 3:
						g.setColor(16777215);
						break;
					default:
						System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[off + 1]);
						break;
					}
				}
				off += 3;
			}
			// Once a wrap has pulled dialogEnd down to the current character, this test fails for
			// the rest of the loop, so nothing past the page break is drawn.
			if (charIndex < dialogEnd) {
				char text = dialogText.charAt(charIndex);
				if (newLine || GameConstants.measureChar(text) + col > rect[0] + rect[2]) {
					row++;
					col = rect[0];
					y += 18;
					if (row > 0) {
						dialogEnd = charIndex;
						continue;
					}
				}
				GameConstants.drawText(g, String.valueOf(text), col, y, 20, g.getColor());
				// Characters below 0x7f advance by asciiWidth and all others by fontSize, which
				// assumes a fixed-width font for each group.
				col += text < '\u007f' ? GameConstants.asciiWidth : GameConstants.fontSize;
				if (charIndex == dialogText.length() - 1)
					dialogEnd = dialogText.length();
			}
		}
		// Kept so that mode 9 can start the next page in the colour the last sign left active.
		savedColor = g.getColor();
	}

	public static final void removeProjectile(short slot) {
		projectiles[slot] = null;
	}

	/**
	 * With all false, the shared sections and fixedIds stay loaded for the menu; with all true
	 * every section is released, as run() does on exit.
	 */
	private static void releaseResources(boolean all) {
		focusObject = null;
		if (level != null) {
			level.release();
			level = null;
		}
		// One bit per section, 64 per long: section 70, for example, is bit 6 of keep[1].
		long[] keep = new long[DataLoader.sectionCount / 64 + 1]; // 需要保留的资源
		if (!all) {
			// These set the bits for sections 1 and 51; the leaderboard draws from section 51.
			keep[0] |= 2L;
			keep[0] |= 0x8000000000000L;
			keep[DataLoader.minX / 64] |= 1L << DataLoader.minX % 64;
			keep[DataLoader.minY / 64] |= 1L << DataLoader.minY % 64;
			keep[DataLoader.maxX / 64] |= 1L << DataLoader.maxX % 64;
			keep[DataLoader.maxY / 64] |= 1L << DataLoader.maxY % 64;
			for (byte i = 0; i < fixedIds.length; i++)
				keep[fixedIds[i] / 64] |= 1L << fixedIds[i] % 64;
		}
		releaseUnusedAssets(keep);
		if (objects != null) {
			// Clearing the slots one by one drops every actor reference before the array itself is
			// dropped.
			for (int i = objects.length - 1; i >= 0; i--)
				objects[i] = null;
			objects = null;
			visibleCount = 0; // the weapons preview's shots walk the visible list
		}
		actionMap.spriteCache = null;
		actionMap.stageScripts = null;
		actionMap.dialogTexts = null;
		if (level != null)
			level.names = null;
		clearProjectiles();
		playList.clear();
	}

	/**
	 * Only one effect of each type can run: a new effect of the same type replaces the old one in
	 * its slot. Otherwise it takes the first free slot, and with all three slots holding other
	 * types it is logged and dropped.
	 */
	public static final void addScreenEffect(int[] effect) {
		int free = -1;
		for (int i = 0; i < 3; i++) {
			if (screenEffects[i] == null) {
				if (free < 0)
					free = i;
			} else if (screenEffects[i][0] == effect[0]) {
				screenEffects[i] = null;
				screenEffects[i] = effect;
				return;
			}
		}
		if (free >= 0)
			screenEffects[free] = effect;
		else
			Logger.error("屏幕特效已满，最大同时可以共存数量:3");
	}

	/**
	 * First every kept section marks the models it uses, and every unkept section is released;
	 * then every model no kept section marked is disposed. A model shared by a kept and a released
	 * section therefore survives.
	 */
	private static final void releaseUnusedAssets(long[] keep) {
		long[] usedModels = new long[DataLoader.modelCount / 64 + 1];
		for (int i = 0; i < DataLoader.sectionCount; i++) {
			if ((keep[i / 64] & 1L << i % 64) != 0L) {
				if (DataLoader.sections[i] != null)
					DataLoader.sections[i].markUsed(usedModels);
			} else if (DataLoader.sections[i] != null) {
				DataLoader.sections[i].release();
				DataLoader.sections[i] = null;
			}
		}
		// This pass must follow the section pass, because usedModels is complete only after every
		// kept section has marked its models.
		for (int i = 0; i < DataLoader.modelCount; i++) {
			if (DataLoader.models[i] != null && (usedModels[i / 64] & 1L << i % 64) == 0L) {
				DataLoader.models[i].dispose();
				DataLoader.models[i] = null;
			}
		}
	}

	/**
	 * rect is {x, y, width, height} and both edges are inclusive: {10, 20, 30, 40} accepts x from
	 * 10 to 40 and y from 20 to 60.
	 */
	public static boolean isInsideRect(int x, int y, short[] rect) {
		return x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
	}

	/**
	 * The class is chosen by the template's entryParams value; -11 and 0 give null, and any value
	 * not listed gives a plain Actor.
	 */
	public static final Actor newObjectByType(int templateId) {
		Actor entity = null;
		switch (DataLoader.entryParams[templateId]) {
		case -11:
		case 0:
			break;
		case -10:
			entity = new PatrolEnemy();
			break;
		case 30:
			entity = new SimpleEnemy();
			break;
		case 60:
		case 109:
			entity = new PatrolEnemy();
			break;
		case 90:
			entity = new PathEnemy();
			break;
		case 100:
		case 103:
		case 104:
			entity = new ScriptedActor();
			break;
		default:
			entity = new Actor();
			break;
		}
		return entity;
	}

	public static void stopMusic() {
		SoundManager.stopBgm();
	}

	/**
	 * The first switch tears down the mode being left and the second sets up the mode named by
	 * action. stateTicks is reset for every change.
	 */
	public static void changeGameState(byte action) {
		stateTicks = 0;
		// Several teardowns are skipped when the new mode is 15, so a trip to mode 15 and back
		// keeps menus, input and script state intact.
		switch (gameState) {
		case 0:
			cgImage1 = null;
			cgImage2 = null;
			skipImage = null;
			logoImage1 = null;
			logoImage2 = null;
			GfxUtil.lineSpacing = 3;
			break;
		case 1:
			// Keeping the menu images when going to mode 15 pairs with the mode 1 setup below,
			// which skips its reset when coming back from 15.
			if (action != 15) {
				storyImage = null;
				cachedTexts = null;
				subMenuState = -1;
				pageImage = null;
				panelImage = null;
				aboutImage = null;
			}
			break;
		case 3:
			if (action != 15) {
				GameScreen.lastIndex = -1;
				Tracker.clearAll();
			}
			break;
		case 4:
			resetScoreState();
			break;
		case 6:
			passImage = null;
			backImage = null;
			break;
		case 8:
			if (action != 15)
				ActionMap.exit();
			break;
		case 9:
			currentObject = null;
			dialogText = null;
			dialogSignCount = 0;
			dialogSigns = null;
			GfxUtil.stepCount = 1;
			dialogReady = false;
			break;
		case 11:
			if (action != 15)
				GameScreen.resume();
			break;
		case 13:
			choiceTitle = null;
			menuItems = null;
			dialogRect = null;
			GfxUtil.stepCount = 0;
			dialogReady = false;
			break;
		case 14:
			storyImage = null;
			break;
		case 15: // 后台 --> 前台
			SoundPlayer.resumeMusic();
			GameController.connection = null;
			GameController.message = null;
			GameController.hintText = null;
			GameController.titleText = null;
			break;
		case 16:
			storyImage = null;
			break;
		default:
			break;
		}
		// Setups for modes 1, 3, 8 and 11 skip their initialisation when the mode being left is
		// 15, so returning from mode 15 resumes rather than restarts.
		switch (action) {
		case 0:
			logoImage1 = GfxUtil.loadImage("logo1");
			logoImage2 = GfxUtil.loadImage("logo2");
			cgImage1 = GfxUtil.loadImage("cg1");
			cgImage2 = GfxUtil.loadImage("cg2");
			skipImage = GfxUtil.loadImage("skip");
			storyRevealTicks = 0;
			cgImage1X = 0;
			cgImage2X = 384;
			storyVisible = "";
			GfxUtil.lineSpacing = 8;
			introTicks = 0;
			SoundManager.playBgm(7);
			splashTicks = 150;
			break;
		case 1:
			if (gameState != 15) {
				currentStage = -1;
				previousStage = -1;
				GfxUtil.lineSpacing = 3;
				Tracker.reset();
				if (SoundManager.musicOn)
					SoundManager.playBgm(7);
				releaseResources(false); // 释放关卡所占内存
				menuSelection = 0;
				if (pageImage == null)
					pageImage = GfxUtil.loadImage("page");
				subMenuState = -1;
				tipIndex = GfxUtil.randomByte(5);
			}
			break;
		case 2:
			// soundOption is reused as the stage-section cursor: loadStep pre-increments it, so -1
			// makes the first section loaded index 0.
			loadProgress = 0;
			SoundManager.stopBgm();
			// The stage loading runs on a new LoopThread, separate from the paint loop.
			soundOption = -1;
			new LoopThread().start(); // 载入线程
			break;
		case 3:
			if (gameState != 15) {
				Tracker.clearAll();
				GameScreen.startFade(-1, 3);
			}
			break;
		case 4:
			scoreShown = false;
			shownKills = 0;
			shownHpLost = 0;
			shownBonus = 0;
			rankLevel = 0;
			shownScore = 0;
			shownFinalScore = 0;
			clearProjectiles();
			// tallyHpLost is stats[1] minus stats[0]. stats[1] must be non-zero because it is used
			// as a divisor below.
			tallyHpLost = (short) (player.stats[1] - player.stats[0]);
			// The kill term is killCount * 1000 / tallyTotal, so 30 kills out of 40 add 750.
			// finalScore uses +=, so it relies on resetScoreState having cleared it for the stage.
			if (tallyTotal > 0)
				finalScore += killCount * 1000 / tallyTotal;
			// For example, with stats {300, 400}, tallyHpLost is 100 and this term adds 1000 -
			// 100*1000/400 = 750.
			finalScore += 1000 - tallyHpLost * 1000 / player.stats[1];
			finalScore += tallyScoreTarget;
			break;
		case 6:
			passImage = GfxUtil.loadImage("pass");
			backImage = GfxUtil.loadImage("back");
			break;
		case 8:
			if (gameState != 15)
				ActionMap.enter();
			break;
		case 9: {
			currentObject = getObject(dialogObjectId);
			dialogText = actionMap.dialogTexts[dialogIndex];
			dialogSigns = actionMap.dialogSigns[dialogIndex];
			// dialogSigns is a flat list of triples: character index, sign type and argument.
			dialogSignCount = dialogSigns.length / 3;
			dialogPageStart = 0;
			dialogEnd = dialogText.length();
			dialogColor = 16777215;
			dialogWait = 0;
			switch (dialogMode) {
			case 0:
				dialogReveal = 0;
				dialogRect = null;
				break;
			case 1:
				dialogSelection = 2;
				dialogRect = null;
				dialogReveal = 0;
				break;
			default:
				break;
			}
			GameScreen.clearBuffers();
			break;
		}
		case 11:
			if (gameState != 15) {
				Tracker.reset();
				GameScreen.resetPendingTimer();
			}
			break;
		case 12:
			stateTicks = 0;
			break;
		case 13: {
			choiceTitle = ActionMap.choiceTitles[choiceIndex];
			menuItems = ActionMap.choiceItems[choiceIndex];
			dialogPageStart = 0;
			dialogEnd = choiceTitle.length();
			menuIndex = 0;
			Tracker.reset();
			// Height is one row per item plus one for the title, each lineHeight + 3, plus 8; with
			// three items and lineHeight 14 that is 4 * 17 + 8 = 76. The box is centred on (192,
			// 320).
			short height = (short) ((menuItems.length + 1) * (GameConstants.lineHeight + 3) + 8);
			short width = GameConstants.measureText(choiceTitle);
			dialogRect = new short[] { (short) (192 - (width >> 1)), (short) (320 - (height >> 1)), width, height };
			GfxUtil.stepCount = 0;
			dialogReady = false;
			break;
		}
		case 14:
			storyImage = GfxUtil.loadImage("music");
			break;
		case 15: // 前台 --> 后台
			SoundManager.stopBgm();
			GameController.pendingAction = previousGameState;
			break;
		case 16:
			storyImage = GfxUtil.loadImage("story1");
			storyOverlay = GfxUtil.loadImage("toum");
			break;
		default:
			break;
		}
		// Leaving mode 15 sets previousGameState from GameController.pendingAction, which the mode
		// 15 setup filled with the previousGameState in force when mode 15 was entered.
		previousGameState = gameState;
		previousGameState = gameState == 15 ? GameController.pendingAction : gameState;
		gameState = action;
	}

	/**
	 * Once 400 actors are listed, later actors are left out of this frame's updates.
	 */
	private static void addSortedIndex(Actor actor) {
		if (sortedCount < sortedObjects.length)
			sortedObjects[sortedCount++] = actor.objectIndex;
	}

	/**
	 * At 100 (the loader thread has finished step 99) the screen waits until both loadStatus bytes are 0, then sets 101.
	 * paintState case 2 waits for 101 before entering the stage.
	 */
	private static void drawLoadingScreen(Graphics g) {
		// The dot count cycles through loadProgress % 4, so the dots animate as loading advances.
		fillScreen(g, 0);
		if (loadProgress > 100)
			loadProgress = 100;
		GameConstants.drawText(g, "载入中", 384 - GameConstants.asciiWidth * 7, 640, 40, 16777215);
		// Values above 100 are clamped first, so 101 is never shown.
		for (int i = 0; i < loadProgress % 4; i++)
			GameConstants.drawText(g, ".", 384 - GameConstants.asciiWidth * 7 + i * 6, 640, 36, 16777215);
		GameConstants.drawText(g, new StringBuilder(String.valueOf(loadProgress)).append("%").toString(), 384, 640,
				40, 16777215);
		if (loadProgress < 100) {
			SceneLayout.drawCell(g, (short) 11, 3);
		} else {
			SceneLayout.drawLoadingReady(g);
			if (loadStatus[0] == 0 && loadStatus[1] == 0)
				loadProgress = 101;
		}
	}

	/**
	 * Row i of the menu is drawn at rect[1] + 9 + (lineHeight + 3) * (i + 1), the formula
	 * pointerPressed inverts for mode 13 taps.
	 */
	private static void drawChoiceMenu(Graphics g, short[] rect) {
		GameConstants.drawText(g, choiceTitle, rect[0], rect[1] + 4, 20, 0);
		g.setColor(16777215);
		g.drawLine(rect[0] + 6, rect[1] + GameConstants.fontSize + 4, rect[0] + rect[2] - 6,
				rect[1] + GameConstants.fontSize + 4);
		// The item at menuIndex is drawn in a different colour from the rest.
		for (int i = 0; i < menuItems.length; i++) {
			if (menuIndex == i)
				GameConstants.drawText(g, menuItems[i], (rect[2] >> 1) + rect[0],
						(GameConstants.lineHeight + 3) * (i + 1) + rect[1] + 9, 17, 16711680);
			else
				GameConstants.drawText(g, menuItems[i], (rect[2] >> 1) + rect[0],
						(GameConstants.lineHeight + 3) * (i + 1) + rect[1] + 9, 17, 16777215);
		}
	}

	/**
	 * Called once per updating frame; the bounds used for culling and activation follow the new
	 * cameraY straight away.
	 */
	public static void scrollCameraDown() {
		cameraY += scrollSpeed;
		updateCameraBounds();
	}

	/**
	 * level must already be loaded, because the music id is stored on it for the resume paths.
	 */
	public static void setLevelMusic(byte music) {
		SoundManager.playBgm(music);
		level.musicId = music;
	}

	/**
	 * y becomes the vertical centre of the 640 px view.
	 */
	private static void centerCameraY(int y) {
		cameraY = y - 320;
		updateCameraBounds();
	}

	/** 按绘制顺序把角色插入可见列表（二分查找插入位置） */
	private static void addVisibleObject(Actor actor) {
		// Only actors with flag 16 are listed. The list is kept in descending drawOrder, so with
		// orders [9, 5, 2], inserting 7 goes to index 1 and inserting 1 goes to the end.
		if (actor.hasFlag(16) && visibleCount < visibleIndices.length) {
			if (visibleCount > 0) {
				short order = actor.drawOrder;
				short[] indexPool = visibleIndices;
				short count = visibleCount;
				int left = 0;
				int right = count - 1;
				int middle = -1;
				// The search stops at the position just before the first element with a smaller
				// drawOrder; an actor equal to an existing one goes in front of it, so inserting 5
				// into [9, 5, 2] gives [9, 5 (new), 5, 2].
				while (left <= right) {
					middle = left + right >> 1;
					if (order > objects[indexPool[middle]].drawOrder) {
						if (middle != 0 && order >= objects[indexPool[middle - 1]].drawOrder) {
							right = middle - 1;
							continue;
						}
					} else if (order < objects[indexPool[middle]].drawOrder) {
						if (middle != count - 1 && order <= objects[indexPool[middle + 1]].drawOrder) {
							left = middle + 1;
							continue;
						}
						middle++;
					}
					break;
				}
				short position = (short) middle;
				// Entries from the insertion point on shift up one place to open the slot.
				if (position != visibleCount) {
					for (int c = visibleCount; c > position; c--)
						visibleIndices[c] = visibleIndices[c - 1];
				}
				visibleIndices[position] = actor.objectIndex;
				visibleCount++;
				return;
			}
			visibleIndices[visibleCount++] = actor.objectIndex;
		}
	}

	/**
	 * Modes above 0 are drawn by paint instead of the game, which stops updating; mode 0 is drawn
	 * over the running game after paintState.
	 */
	private static void drawMessageBox(Graphics g) {
		switch (messageState) {
		case 0: { // 提示语句
			// The timed box counts messageTicks up to 21 and then closes.
			GfxUtil.fillArea(g, messageBox, -1072942748);
			GfxUtil.drawWrappedText(g, messageText, GameConstants.textTop, messageBox, 17);
			if (messageTicks <= 20)
				messageTicks++;
			if (messageTicks > 20)
				dismissMessage();
			break;
		}
		case 1: { // 剧情提示语句
			// The background is filled only during the first three frames; after that only the
			// text is redrawn.
			if (messageTicks++ <= 2) {
				GfxUtil.fillArea(g, messageBox, -2146684572);
				g.setColor(48127);
				g.drawLine(messageBox[0], messageBox[1] - 1, messageBox[0] + messageBox[2], messageBox[1] - 1);
				g.drawLine(messageBox[0], messageBox[1] + messageBox[3], messageBox[0] + messageBox[2],
						messageBox[1] + messageBox[3]);
			}
			GfxUtil.drawWrappedText(g, messageText, GameConstants.textTop, messageBox, 17);
			if (Tracker.anyKey())
				dismissMessage();
			break;
		}
		case 2: { // 确认对话框
			if (messageTicks <= 3)
				GfxUtil.fillArea(g, messageBox, -267636380);
			GfxUtil.drawWrappedText(g, messageText, GameConstants.textTop, messageBox, 17);
			int baseY = messageBox[1] + messageBox[3] - 2;
			GameConstants.drawText(g, "取消", messageBox[2] + messageBox[0], baseY, 40, 16777215);
			GameConstants.drawText(g, "确定", messageBox[0], baseY, 36, 16777215);
			// Key mask 4096 gives choiceResult 1 and 8192 gives 0; when both are down in one frame
			// the second test wins. choiceResult keeps its value after the box closes.
			if (Tracker.isKey(4096)) {
				choiceResult = 1;
				dismissMessage();
			}
			if (Tracker.isKey(8192)) {
				choiceResult = 0;
				dismissMessage();
			}
			// Input is cleared every frame the confirm box is up, so key presses aimed at it do
			// not reach the game.
			Tracker.reset();
			break;
		}
		default:
			break;
		}
	}

	public static final void clearProjectiles() {
		for (int i = 499; i >= 0; i--)
			projectiles[i] = null;
	}

	/**
	 * Records the stage being left and enters the loading mode for the new one.
	 */
	private static void setPendingState(byte stage) {
		previousStage = currentStage;
		currentStage = stage;
		changeGameState((byte) 2);
	}

	/**
	 * Clears only slots 0–299, where enemy shots go (player shots only once 300–499 are full).
	 * Slots 300–499 are left in place.
	 */
	public static final void clearEnemyProjectiles() {
		for (int i = 299; i >= 0; i--)
			projectiles[i] = null;
	}

	/**
	 * Rebuilds both lists from scratch, walking the pool from the highest slot down. Each actor's
	 * kind decides whether it is updated, drawn or only activated.
	 */
	public static void updateObjects() {
		sortedCount = 0;
		visibleCount = 0;
		for (int j = objects.length - 1; j >= 0; j--) {
			Actor actor = objects[j];
			if (actor == null)
				continue;
			// A flag-128 actor is skipped; if it was created at runtime its slot is freed, while a
			// level-placed actor keeps its slot.
			if (actor.hasFlag(128)) {
				if (j >= level.actorCount)
					objects[j] = null;
				continue;
			}
			switch (actor.kind) {
			// Player actors are always updated and always drawn.
			case 0: // 玩家角色
				actor.advanceAge();
				addSortedIndex(actor);
				addVisibleObject(actor);
				break;

			case 30: // 普通怪
			case 90: // 路线飞怪
				// Until flag 4096 is set, these enemies are kept off both lists. extraStats[1]
				// selects the camera-relative Y line, with an X window of 308 px on either side of
				// cameraCenterX, at which activate is called.
				if (!actor.hasFlag(4096)) {
					if (actor.hasFlag(4)) {
						actor.activate();
						break;
					}
					switch (actor.extraStats[1]) {
					case 0:
						if (actor.posY >= cameraY && actor.posX < cameraCenterX + 308 && actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					// cameraCenterY is 160 below cameraQuarterY, so this case activates once posY
					// passes cameraY + 320.
					case 1:
						if (actor.posY > cameraQuarterY && actor.posY > cameraCenterY && actor.posX < cameraCenterX + 308
								&& actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					case 2:
						if (actor.posY > cameraBounds[3] && actor.posX < cameraCenterX + 308
								&& actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					case 3:
						if (actor.posY > cameraY + rowHeight && actor.posX < cameraCenterX + 308
								&& actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					case 4:
						if (actor.posY > cameraY + rowHeight * 2 && actor.posX < cameraCenterX + 308
								&& actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					case 5:
						if (actor.posY > cameraY + rowHeight * 4 && actor.posX < cameraCenterX + 308
								&& actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					case 6:
						if (actor.posY > cameraY + rowHeight * 5 && actor.posX < cameraCenterX + 308
								&& actor.posX > cameraCenterX - 308)
							actor.activate();
						break;
					default:
						break;
					}
					break;
				}
				actor.advanceAge();
				addSortedIndex(actor);
				if (GfxUtil.intersects(actor.bounds, cameraBounds))
					addVisibleObject(actor);
				break;

			// On screen these actors are updated and drawn; off screen, flag 4 keeps them updated
			// but not drawn.
			case 60:
				if (GfxUtil.intersects(actor.hitBox, cameraBounds)) {
					actor.advanceAge();
					addSortedIndex(actor);
					addVisibleObject(actor);
				} else if (actor.hasFlag(4))
					addSortedIndex(actor);
				break;

			// These kinds are never drawn through the visible list; they are only updated, either
			// always (flag 4) or while their hit box overlaps the camera.
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
				if (actor.hasFlag(4)) {
					addSortedIndex(actor);
					break;
				}
				if (GfxUtil.intersects(actor.hitBox, cameraBounds))
					addSortedIndex(actor);
				break;

			// Activated on the first frame its bounds overlap the camera. Off screen it goes idle
			// when either extraStats entry is negative.
			case 109:
				if (GfxUtil.intersects(actor.bounds, cameraBounds)) {
					if (!actor.hasFlag(4096))
						actor.activate();
					actor.advanceAge();
					addSortedIndex(actor);
					addVisibleObject(actor);
				} else if (actor.extraStats[2] < 0 || actor.extraStats[1] < 0)
					actor.setIdleState();
				break;

			default:
				if (GfxUtil.intersects(actor.bounds, cameraBounds)) {
					actor.advanceAge();
					addSortedIndex(actor);
					addVisibleObject(actor);
				} else if (actor.hasFlag(4))
					addSortedIndex(actor);
				break;
			}
		}
	}

	/**
	 * Opens the text in messageTexts[6] as a box that waits for any key.
	 */
	public static void showScriptMessage() {
		messageType = 6;
		messageText = messageTexts[6];
		messageState = 1;
		messageTicks = 0;
		// Here 1 is added before the comparison, so four lines are used only when width / 384 is
		// 1, meaning widths 384 to 767.
		int lines = GameConstants.measureText(messageTexts[6]) / 384 + 1 == 2 ? 4 : 2;
		messageBox[3] = (short) (lines * GameConstants.lineHeight);
		messageBox[2] = 384;
		messageBox[1] = (short) (320 - messageBox[3] / 2);
		messageBox[0] = 0;
	}

	/** 分步载入关卡，每次调用执行一步并返回当前进度 */
	static int loadStep() throws Exception {
		// Each call does one step and returns loadProgress before incrementing it. Steps 1 to 4
		// only collect garbage.
		if (loadProgress == 0) {
			byte stage = currentStage;
			// Step 0 keeps the stage's own sections plus the ones shared across stages, releases
			// everything else and resets script state before any new data is loaded.
			long[] keep = new long[DataLoader.sectionCount / 64 + 1];
			for (int i = DataLoader.stageSections[stage].length - 1; i >= 0; i--) {
				short section = DataLoader.stageSections[stage][i];
				keep[section / 64] |= 1L << section % 64;
			}
			keep[0] |= 2L;
			keep[0] |= 0x8000000000000L;
			keep[DataLoader.minX / 64] |= 1L << DataLoader.minX % 64;
			keep[DataLoader.minY / 64] |= 1L << DataLoader.minY % 64;
			keep[DataLoader.maxX / 64] |= 1L << DataLoader.maxX % 64;
			keep[DataLoader.maxY / 64] |= 1L << DataLoader.maxY % 64;
			for (int i = 0; i < fixedIds.length; i++)
				keep[fixedIds[i] / 64] |= 1L << fixedIds[i] % 64;
			releaseUnusedAssets(keep);
			actionMap.spriteCache = null;
			actionMap.stageScripts = null;
			actionMap.dialogTexts = null;
			if (actionMap.pendingActor != null) {
				actionMap.pendingActor.clearFlags(2048);
				actionMap.pendingActor = null;
			}
			ActionMap.scriptIndex = 0;
			ActionMap.scriptTimer = 0;
			ActionMap.scriptState = 0;
			actionMap.activeScript = null;
			resumeIndex = -1;
			System.gc();
		} else if (loadProgress >= 5 && loadProgress <= 90) {
			if (++soundOption < DataLoader.stageSections[currentStage].length) {
				short section = DataLoader.stageSections[currentStage][soundOption];
				if (section != fixedIds[0] && section != fixedIds[1] && section != fixedIds[2]) {
					DataLoader.loadSection(section);
					// A load at step 90 steps back to 89, so the counter stays at 90 until the
					// cursor runs past the list. A three-section stage loads at steps 5 to 7, and
					// at step 8 the counter jumps to 90 and then 91.
					loadProgress = loadProgress == 90 ? 89 : loadProgress;
				}
			} else {
				loadProgress = 90;
			}
		} else if (loadProgress == 91) {
			if (player != null) {
				DataLoader.loadSection(player.spriteId);
				DataLoader.loadSection(player.attack.sectionId);
			}
		} else if (loadProgress == 95) {
			SoundManager.playSound(2);
			(actionMap = new ActionMap()).loadStage(currentStage);
		} else if (loadProgress == 96) {
			level = LevelLoader.load(currentStage);
		} else if (loadProgress == 99) {
			level.produceActors();
		}
		// Collection also runs at the end of every step, so memory freed by releases is reclaimed
		// before the next load.
		System.gc();
		return loadProgress++;
	}

	/**
	 * Full reset for a new stage: every group value whose type is non-zero goes to 0, and every
	 * item's group goes back to 0; group 6 is always set to 1.
	 */
	private static void resetObjectFlags() {
		for (int i = 0; i < ActionMap.groupValues.length; i++) {
			if (ActionMap.groupTypes[i] != 0)
				ActionMap.groupValues[i] = 0;
		}
		ActionMap.groupValues[6] = 1;
		for (int i = 0; i < ItemInfo.entries.length; i++) {
			if (ItemInfo.entries[i] != null)
				ItemInfo.entries[i].groupId = 0;
		}
	}

	/**
	 * Reset for a move within the same stage: only type-2 group values are cleared, and item
	 * groups stay as they were.
	 */
	private static void resetObjectFlagsLite() {
		for (int i = 0; i < ActionMap.groupValues.length; i++) {
			if (ActionMap.groupTypes[i] == 2)
				ActionMap.groupValues[i] = 0;
		}
		ActionMap.groupValues[6] = 1;
	}

	/**
	 * Level flags 0 and 1 wrap the camera: at the top of the map it jumps back to the bottom and
	 * shifts 608 px right. Other flags use cameraX as it stands.
	 */
	private static void updateCameraBounds() {
		if (level.flags == 0) {
			// For flags 0 the wrap happens twice at most, when cameraY reaches 0. For example,
			// with a tileSet height of 3000 and the player 400 px below the camera top, cameraY
			// becomes 2360, the player's y 2760 and scrollOffset goes from 128 to 736.
			if (cameraY <= 0 && scrollCount < 2) {
				int offsetY = player.posY - cameraY;
				scrollOffset += 608;
				scrollCount++;
				cameraY = level.tileSet.height - 640;
				player.posX += 608;
				player.posY = (short) (cameraY + offsetY);
				if (player.companion != null) {
					player.companion.posX += 608;
					player.companion.posY = (short) (offsetY + cameraY);
				}
			}
			// The +192 and -192 cancel, so cameraX equals scrollOffset and cameraCenterX is the
			// horizontal centre of the view.
			cameraCenterX = (cameraX = scrollOffset + 192 - 192) + 192;
			cameraQuarterY = cameraY + 160;
			cameraCenterY = cameraY + 320;
			cameraBounds[0] = (short) cameraX;
			cameraBounds[1] = (short) cameraY;
			cameraBounds[2] = (short) (cameraX + 384);
			cameraBounds[3] = (short) (cameraY + 640);
			cameraBoundsWide[0] = (short) (cameraX - 384);
			cameraBoundsWide[1] = (short) (cameraY - 640);
			cameraBoundsWide[2] = (short) (cameraX + 384);
			cameraBoundsWide[3] = (short) (cameraY + 640);
		} else if (level.flags == 1) {
			// Flag 1 wraps earlier, at cameraY 512, and up to three times.
			if (cameraY <= 512 && scrollCount < 3) {
				int offsetY = player.posY - cameraY;
				scrollOffset += 608;
				scrollCount++;
				cameraY = level.tileSet.height - 640;
				player.posX += 608;
				player.posY = (short) (offsetY + cameraY);
				if (player.companion != null) {
					player.companion.posX += 608;
					player.companion.posY = (short) (offsetY + cameraY);
				}
			}
			cameraCenterX = (cameraX = scrollOffset + 192 - 192) + 192;
			cameraQuarterY = cameraY + 160;
			cameraCenterY = cameraY + 320;
			cameraBounds[0] = (short) cameraX;
			cameraBounds[1] = (short) cameraY;
			cameraBounds[2] = (short) (cameraX + 384);
			cameraBounds[3] = (short) (cameraY + 640);
			cameraBoundsWide[0] = (short) (cameraX - 384);
			cameraBoundsWide[1] = (short) (cameraY - 640);
			cameraBoundsWide[2] = (short) (cameraX + 384);
			cameraBoundsWide[3] = (short) (cameraY + 640);
		} else {
			cameraQuarterY = cameraY + 160;
			cameraCenterY = cameraY + 320;
			cameraBounds[0] = cameraX;
			cameraBounds[1] = cameraY;
			cameraBounds[2] = cameraX + 384;
			cameraBounds[3] = cameraY + 640;
			cameraBoundsWide[0] = cameraBounds[0] - 192;
			cameraBoundsWide[1] = cameraBounds[1] - 320;
			cameraBoundsWide[2] = cameraBounds[2] + 192;
			cameraBoundsWide[3] = cameraBounds[3] + 320;
		}
	}

	/** 更新角色逻辑；游戏模式改变时记下位置，下次从这里继续 */
	private static void updateSortedObjects() {
		// Only actors with flag 8 are updated. If one of them changes the mode, the loop stops and
		// the next call starts again at that same index, so that actor is updated once more.
		byte oldState = gameState;
		int current;
		if (resumeIndex >= 0)
			current = resumeIndex;
		else
			current = 0;
		// The saved index is applied to whatever sortedObjects holds at the next call, after any
		// updateObjects rebuild in between.
		for (; current < sortedCount; current++) {
			Actor actor = objects[sortedObjects[current]];
			if (actor != null && actor.hasFlag(8)) {
				actor.updateState();
				actor.decrementCooldown();
				// Stopping straight away keeps the other actors from updating under a mode they no
				// longer belong to.
				if (gameState != oldState) {
					resumeIndex = current;
					return;
				}
			}
		}
		resumeIndex = -1;
	}

	/**
	 * Walking from slot 499 down means a projectile added below the current slot during the pass
	 * is updated in the same pass, while one added above waits for the next frame.
	 */
	private static void updateProjectiles() {
		for (int i = 499; i >= 0; i--) {
			if (projectiles[i] != null)
				projectiles[i].update();
		}
	}

	private static void clearScreenEffects() {
		for (int i = 0; i < 3; i++)
			screenEffects[i] = null;
	}

	/**
	 * Closes the box and acts on messageType; the type and key state are cleared so the next box
	 * starts fresh.
	 */
	private static void dismissMessage() {
		switch (messageType) {
		case 1:
			if (choiceResult == 1) {
				SaveManager.saveAll();
				GameScreen.show((byte) 1);
			}
			break;
		case 7:
		case 8:
			// Types 7 and 8 end the run loop, which then releases everything and destroys the
			// MIDlet.
			running = false;
			break;
		default:
			break;
		}
		messageText = null;
		messageState = -1;
		// A confirmed box of type 2 completes the pending item purchase.
		if (messageType == 2 && choiceResult == 1)
			ItemPurchase.confirm();
		messageType = -1;
		Tracker.reset();
	}

	/**
	 * Clears the tallies that changeGameState(4) accumulates into; called when leaving the result
	 * mode and when an active stage starts.
	 */
	private static final void resetScoreState() {
		rankLevel = 0;
		tallyTotal = 0;
		killCount = 0;
		tallyHpLost = 0;
		tallyScoreTarget = 0;
		finalScore = 0;
		purchasePending = false;
		shownFinalScore = 0;
		shownScore = 0;
	}

	@Override
	protected final void hideNotify() {
		// In mode 21 hiding only delays the thread by 500 ms and changes no state.
		if (gameState == 21) {
			try {
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		} else {
			// Play is paused, and music stopped, only while the loop runs and the game is not in
			// mode 15.
			if (running && gameState != 15 && gameState != 21) {
				paused = true;
				SoundManager.stopBgm();
			}
			Tracker.reset();
		}
	}

	@Override
	protected final void keyPressed(int keyCode) {
		// Negative key codes are folded with Math.abs before mapping, and the mask accumulates
		// every key held down until keyReleased clears its bit.
		Tracker.keys |= Tracker.keyMask(Math.abs(keyCode));
		Tracker.setKeys(Tracker.keys);
	}

	@Override
	protected final void keyReleased(int keyCode) {
		keyCode = Math.abs(keyCode);
		Tracker.keys &= ~Tracker.keyMask(keyCode);
		Tracker.setKeys(Tracker.keys);
	}

	@Override
	public final void paint(Graphics g) {
		// Counting here means a setFrameRate slowdown lasts a number of frames rather than a span
		// of milliseconds.
		if (frameDelayCounter > 0)
			frameDelayCounter--;
		else
			frameDelay = defaultFrameDelay;
		// While paused nothing updates; key mask 8192, which pointerPressed also sends, restarts
		// the music and resumes.
		if (paused) {
			fillScreen(g, 0);
			GameConstants.drawText(g, "游戏暂停中..", 192, 320, 17, 16777215);
			GameConstants.drawText(g, "返回", 384, 640, 40, 16777215);
			SoundPlayer.playingId = -1;
			if (Tracker.isKey(8192)) {
				if (SoundManager.musicOn) {
					if (level != null)
						SoundPlayer.playEffect(level.musicId);
					else
						SoundManager.playBgm(7);
				}
				paused = false;
				Tracker.reset();
			}
		} else {
			// Boxes that wait for input take over the frame: returning here stops paintState, so
			// the game does not advance behind them.
			if (messageState > 0) {
				drawMessageBox(g);
				return;
			}
			// The upgrade dialog freezes the game the same way and draws on top of the last frame.
			if (showUpgradeDialog) {
				g.setColor(0);
				g.fillRect(upgradeDialogRect[0], upgradeDialogRect[1], upgradeDialogRect[2], upgradeDialogRect[3]);
				g.setColor(16777215);
				g.drawLine(upgradeDialogRect[0], upgradeDialogRect[1], upgradeDialogRect[0],
						upgradeDialogRect[1] + upgradeDialogRect[3]);
				g.drawLine(upgradeDialogRect[0], upgradeDialogRect[1], upgradeDialogRect[0] + upgradeDialogRect[2],
						upgradeDialogRect[1]);
				g.drawLine(upgradeDialogRect[0] + upgradeDialogRect[2], upgradeDialogRect[1],
						upgradeDialogRect[0] + upgradeDialogRect[2], upgradeDialogRect[1] + upgradeDialogRect[3]);
				g.drawLine(upgradeDialogRect[0], upgradeDialogRect[1] + upgradeDialogRect[3],
						upgradeDialogRect[0] + upgradeDialogRect[2], upgradeDialogRect[1] + upgradeDialogRect[3]);
				// Text sizes are raised to 18 only while the dialog is drawn and set back to 14
				// afterwards, which the rest of the UI assumes.
				GfxUtil.lineSpacing = 5;
				TextPaint.paint.setTextSize(18.0F);
				GameConstants.fontSize = 18;
				GameConstants.lineHeight = 18;
				g.setColor(16776960);
				g.drawString("升级提示：", upgradeDialogRect[0] + 6, upgradeDialogRect[1] + 6, 20);
				g.setColor(16777215);
				g.drawString("取消", upgradeDialogRect[0] + 6, upgradeDialogRect[1] + upgradeDialogRect[3] - 6, 36);
				g.drawString("升级", upgradeDialogRect[0] + upgradeDialogRect[2] - 6,
						upgradeDialogRect[1] + upgradeDialogRect[3] - 6, 40);
				GfxUtil.drawWrappedText(g, emptyDataMessage, GameConstants.textTop, upgradeDialogTextRect, 17);
				GfxUtil.lineSpacing = 3;
				TextPaint.paint.setTextSize(14.0F);
				GameConstants.fontSize = 14;
				GameConstants.lineHeight = 14;
			} else {
				// A timed box (state 0) is drawn after the frame so it sits on top.
				paintState(g);
				if (messageState == 0)
					drawMessageBox(g);
			}
		}
		// The fade is drawn last so it covers every mode.
		if (GameScreen.fadeActive)
			GameScreen.drawFade(g);
	}

	/** 按当前游戏模式更新并绘制 */
	private void paintState(Graphics g) {
		// Each case updates first and then draws; the repeated checks of gameState before drawing
		// skip the old mode's drawing when the update has just changed modes.
		switch (gameState) {
		case 0: // 介绍
			// Logos show for the first 150 frames, then the intro animation starts.
			if (splashTicks > 0) {
				splashTicks--;
			} else {
				// The story text and the fade timer advance only when an Android activity is
				// attached.
				if (activity != null) {
					storyRevealTicks--;
					introTicks++;
				}
				// Both images scroll one pixel per frame and wrap from -384 back to 384.
				cgImage1X--;
				cgImage2X--;
				if (cgImage1X <= -384)
					cgImage1X = 384;
				if (cgImage2X <= -384)
					cgImage2X = 384;
				if (storyRevealTicks <= -768)
					storyRevealTicks = -768;
				// One story character is revealed per two frames of storyRevealTicks, which stops at
				// -768, so at most 384 characters are shown.
				if (-storyRevealTicks / 2 <= storyText.length()) {
					storyVisible = "";
					storyVisible = storyText.substring(0, -storyRevealTicks / 2);
					if (screenWidth > 320 && storyRevealTicks % 2 == 0)
						SoundManager.playSound(7);
				}
				// After about 1000 intro frames the game fades to the menu by itself.
				if (introTicks > 1000) {
					introTicks = 0;
					GameScreen.startFade(1, 4);
				}
			}
			// GameScreen.startFade may have left mode 0 during the update above.
			if (gameState == 0) {
				if (splashTicks >= 75) {
					fillScreen(g, 16777215);
					g.drawImage(logoImage1, 192, 320, 3);
				} else if (splashTicks > 0 && splashTicks < 75) {
					fillScreen(g, 16777215);
					g.drawImage(logoImage2, 192, 320, 3);
				} else {
					g.drawImage(cgImage1, cgImage1X, 0, 20);
					g.drawImage(cgImage2, cgImage2X, 0, 20);
					GfxUtil.drawMarkedText(g, storyVisible, (short) 4, storyRect, 16776960);
					if (skipImage != null)
						g.drawImage(skipImage, 384, 640, 40);
				}
			}
			break;

		case 1: // 主菜单
			// Applies to the title page (-1) and the menu (0); other sub-menus handle this key
			// themselves.
			if (subMenuState < 1 && Tracker.isKey(8192)) { // 标题页与主菜单：返回键退出
				showMessage("退出游戏");
				messageType = 7;
			}
			switch (subMenuState) {
			case 0:
				if (Tracker.isKey(20608)) {
					switch (menuSelection) {
					case 0: // 新游戏
						startPressed = true;
						GameScreen.startFade(11, 4);
						GameScreen.setScreen(1);
						break;
					case 1: { // 排行榜：按分数从高到低排序
						// A selection sort from high to low that swaps ids with scores, keeping
						// each stage next to its score; for example scores [1000, 3000, 2000]
						// become [3000, 2000, 1000].
						int[] scores = slotScores;
						int[] ids = slotIds;
						for (int i = 0; i < scores.length - 1; i++) {
							int best = i;
							for (int j = i + 1; j < scores.length; j++) {
								if (scores[best] < scores[j])
									best = j;
							}
							if (best != i) {
								int tmpScore = scores[i];
								scores[i] = scores[best];
								scores[best] = tmpScore;
								int tmpId = ids[i];
								ids[i] = ids[best];
								ids[best] = tmpId;
							}
						}
						GameScreen.startFade(1, 5);
						break;
					}
					case 2: // 设置
						// soundOption here is the highlighted row of the settings page: 0 for
						// music on, 1 for off.
						soundOption = SoundManager.musicOn ? (byte) 0 : (byte) 1;
						GameScreen.startFade(2, 5);
						break;
					case 3: // 帮助
						GameScreen.startFade(3, 5);
						break;
					case 4: // 关于
					case 5: // 更多游戏
						GameScreen.startFade(4, 5);
						break;
					default:
						break;
					}
				}
				break;
			case 3: // 帮助
				if (Tracker.isKey(8192)) {
					subMenuState = -1;
					break;
				}
				if (Tracker.isKey(4))
					GfxUtil.helpPage--;
				if (Tracker.isKey(8))
					GfxUtil.helpPage++;
				break;
			case 4:
			case 5:
				if (Tracker.isKey(8192))
					subMenuState = -1;
				break;
			default:
				break;
			}
			if (1 == gameState) {
				// For six frames only the highlighted button is drawn; the break skips the
				// sub-menu until the fade starts.
				if (pendingWait) {
					pendingTicks++;
					SceneLayout.drawItem(g, pendingCol, pendingRow);
					if (pendingTicks < 6)
						break;
					pendingWait = false;
					pendingTicks = 0;
					GameScreen.startFade(pendingOp, 5);
				}
				switch (subMenuState) {
				case -1:
					if (pageImage != null)
						g.drawImage(pageImage, 192, 0, 17);
					break;

				case 0: // 主菜单选项
					fillScreen(g, 0);
					SceneLayout.drawLayer(g, (short) 0);
					// The sixth item uses cell 9 instead of 8, the same cell pointerPressed tests
					// for it.
					if (menuSelection == 5)
						SceneLayout.drawCell(g, (short) 0, menuSelection + 3 + 1);
					else
						SceneLayout.drawCell(g, (short) 0, menuSelection + 3);
					SceneLayout.drawCell(g, (short) 0, 8);
					TextPaint.paint.setTextSize(18.0F);
					GameConstants.fontSize = 18;
					g.setColor(16777215);
					g.drawString("提示：", 20, 460, 20);
					GfxUtil.drawMarkedText(g, tipTexts[tipIndex], (short) 4, tipRect, 16777215);
					TextPaint.paint.setTextSize(14.0F);
					GameConstants.fontSize = 14;
					break;

				case 1: // 排行榜
					SceneLayout.drawLayer(g, (short) 3);
					// Each of the eight rows takes its badge position from cells 12 to 19 and its
					// score rectangle from cells 20 to 27 of layout 3.
					for (int i = 0; i < 8; i++) {
						slotX = SceneLayout.getCenterX(3, i + 12);
						slotY = SceneLayout.getCenterY(3, i + 12);
						SceneData section = DataLoader.sections[51];
						int basePos = badgeAnimBase;
						section.drawFrame(g, slotIds[i] + basePos, slotBuffers[i][0], slotX, slotY, false);
						DataLoader.sections[51].advance((short) (badgeAnimBase + slotIds[i]), slotBuffers[i]);
						GfxUtil.drawNumber(g, new StringBuilder(String.valueOf(slotScores[i])).toString(),
								SceneLayout.getRect(3, i + 20), 3, (byte) 1);
					}
					break;

				case 2: // 设置
					GameScreen.drawOptions(g);
					break;

				case 3: // 帮助
					GameScreen.drawHelp(g);
					break;

				case 4: // 关于
				case 5: // 更多游戏
					fillScreen(g, 0);
					SceneLayout.drawLayer(g, (short) 8);
					if (aboutImage == null)
						aboutImage = GfxUtil.loadImage("about");
					if (aboutImage != null)
						g.drawImage(aboutImage, 192, 320, 3);
					SceneLayout.drawCell(g, (short) 8, 6);
					if (aboutMode) {
						SceneLayout.drawCell(g, (short) 8, 12);
					} else {
						SceneLayout.drawCell(g, (short) 8, 13);
						SceneLayout.drawCell(g, (short) 8, 14);
					}
					break;

				default:
					break;
				}
			}
			break;

		case 2: // 载入
			// Entry runs only after drawLoadingScreen has set 101, which means both loadStatus
			// bytes are 0.
			if (loadProgress >= 101) {
				// Case 2 falls through to case 1, so a move within the stage also gets the lighter
				// flag reset.
				switch (transitionMode) {
				case 0: // 新关卡
					resetObjectFlags();
					break;
				case 2: // 同关卡传送到指定位置
					player.setPosition((short) targetX, (short) targetY);
				case 1:
					resetObjectFlagsLite();
					break;
				default:
					break;
				}
				// The level can name a focus actor; when that slot is empty the camera follows the
				// player.
				if (level.focusObjectId >= 0 && objects[level.focusObjectId] != null)
					setFocus(objects[level.focusObjectId]);
				else
					setFocus(player);
				if (player.attack != null)
					player.attack.phase = 0;
				if (Hero.transformTimeline != null)
					Hero.transformTimeline = null;
				clearScreenEffects();
				clearProjectiles();
				playList.clear();
				Tracker.reset();
				// Score state is saved and reset only when the loaded level reports itself active.
				if (level.isActive()) {
					SaveManager.save("YHZJ_ROL");
					resetScoreState();
					player.facingRight = false;
				}
				// tallyTotal adds each entered level's enemy count, so kill percentages cover
				// every level since the last reset.
				tallyTotal += level.enemyCount;
				GameScreen.updateHpWidth(player, (byte) 1);
				GameScreen.updateHpWidth(player, (byte) 0);
				// The player is healed to the maximum held in stats[1].
				player.adjustHp(player.stats[1]);
				player.onRespawn();
				updateObjects();
				// The horizontal wrap state is reset so each stage starts at the first strip.
				scrollOffset = 128;
				scrollCount = 0;
				if (currentStage == 0)
					Hero.itemFeedbackFlags = new boolean[7];
				setLevelMusic((byte) stageBgm);
				changeGameState((byte) 3);
			}
			if (2 == gameState)
				drawLoadingScreen(g);
			break;

		case 3: // 游戏中
			gameLogic: {
				// The purchase check runs after purchaseDelay frames. If the full version is not
				// active, the first pass shows the purchase prompt and sets -1, and the next pass
				// ends the trial in mode 18.
				if (purchasePending) {
					if (purchaseDelay > 0) {
						purchaseDelay--;
					} else {
						if (!GameScreen.fullVersion) {
							// A delay of -1 means the prompt was already shown and the game is
							// still not activated.
							if (purchaseDelay < 0) { // 已询问过仍未激活：试玩结束
								purchasePending = false;
								changeGameState((byte) 18);
								break gameLogic;
							}
							ItemPurchase.pay("购买硬卡", "PAYMENT_CODE_PLACEHOLDER",
									"激活正版，畅玩游戏， 更多激情与刺激等待着你，点击确定将会发送一条4元短信,不含信息费.",
									"恭喜游戏已激活，请尽情的畅玩游戏吧！", 6);
							purchaseDelay = -1;
							break gameLogic;
						}
						purchasePending = false;
						dialogLocked = true;
					}
				}
				updateObjects();
				// The pending-use flag clears itself after 201 frames.
				if (Hero.pendingUse) {
					if (pendingUseTicks++ > 200) {
						Hero.pendingUse = false;
						pendingUseTicks = 0;
					}
				}
				// Time warp lasts Hero.overdriveCounter + 1 frames, counted by overdriveTicks.
				if (Hero.timeWarpActive && overdriveTicks++ > Hero.overdriveCounter) {
					overdriveTicks = 0;
					Hero.timeWarpActive = false;
				}
				// A low-health event spawns the skill named by StartupLoader.scripts[15][0][0]
				// once, then clears the flag.
				if (Hero.lowHealth) {
					short skillId = StartupLoader.scripts[15][0][0];
					Projectile.spawnFromTable(player, skillId, true);
					Hero.lowHealth = false;
				}
				// While frozen only the player moves; other actors, projectiles and the camera
				// scroll stop.
				if (heroFrozen) {
					player.advanceAge();
					player.updateState();
				} else {
					updateSortedObjects();
					updateProjectiles();
					scrollCameraDown();
					if (player.state != 1) {
						if (Tracker.isKey(8192)) {
							GameScreen.startFade(11, 4);
							GameScreen.setScreen(5);
						}
						if (player.pendingExp > 0) {
							// Above 8, one eighth of pendingExp moves into experience each frame; for
							// example, 80 gives 10. At 8 or below it moves one point per frame.
							if (player.pendingExp > 8) {
								int gain = player.pendingExp >> 3;
								player.pendingExp -= gain;
								player.experience += gain;
							} else {
								player.pendingExp--;
								player.experience++;
							}
						}
					}
				}
			}
			// The scene is drawn only if the update left the game in mode 3.
			if (3 == gameState) {
				paintScreen(g);
				GameScreen.release();
			}
			break;

		case 4: { // 结算
			scrollCameraDown();
			player.onPause();
			short killsLocal = killCount;
			short hpLostLocal = tallyHpLost;
			long bonusLocal = scoreBonus;
			int scoreLocal = tallyScoreTarget;
			// The displayed values catch up one at a time, in the order kills, HP lost, bonus,
			// stage score, final score. Each step adds the ceiling of the remaining gap over
			// eight, so a gap of 100 adds 13 and then 11.
			if (shownKills < killsLocal) {
				shownKills = (short) ((killsLocal - shownKills + 7 >> 3) + shownKills);
			} else if (shownHpLost < hpLostLocal) {
				shownHpLost += hpLostLocal - shownHpLost + 7 >> 3;
			} else if (shownBonus < bonusLocal) {
				shownBonus = (int) (shownBonus + (bonusLocal - shownBonus + 7L >> 3));
			} else if (shownScore < scoreLocal) {
				shownScore += scoreLocal - shownScore + 7 >> 3;
			} else if (shownFinalScore < finalScore) {
				shownFinalScore += finalScore - shownFinalScore + 7 >> 3;
				// The rank is set while the final score counts up: below 2000 gives 1, 2000 to
				// 5000 gives 2, above 5000 gives 3.
				if (finalScore < 2000)
					rankLevel = 1;
				else if (finalScore <= 5000)
					rankLevel = 2;
				else if (finalScore > 5000)
					rankLevel = 3;
			} else {
				// pointerPressed acts on a tap in mode 4 only once this is set.
				scoreShown = true;
			}
			if (4 == gameState)
				GameScreen.drawResult(g);
			break;
		}

		case 6: // 过关
			if (6 == gameState) {
				fillScreen(g, 0);
				if (passImage != null)
					g.drawImage(passImage, 192, 320, 3);
				if (backImage != null)
					g.drawImage(backImage, 384, 640, 40);
			}
			break;

		case 8: // 脚本
			actionMap.tick();
			if (8 == gameState)
				ActionMap.draw(g);
			break;

		case 9: // 对话
			updateObjects();
			updateSortedObjects();
			updateProjectiles();
			scrollCameraDown();
			stateTicks++;
			// Text reveal waits until the growing frame is fully open, which the drawing below
			// reports through dialogReady.
			if (dialogReady) {
				switch (dialogMode) {
				case 0:
				case 1:
					// After a page is fully revealed the game waits 20 frames, then shows the next
					// page, or returns to script mode 8 when the last page is done.
					if (dialogWait >= 20) {
						dialogWait = 0;
						dialogReveal = 0;
						if (dialogEnd == dialogText.length()) {
							changeGameState((byte) 8);
							break;
						}
						dialogPageStart = dialogEnd;
						dialogEnd = dialogText.length();
						dialogColor = savedColor;
						break;
					}
					// One more character is revealed every second frame until the page break set
					// by drawDialogText.
					if (dialogPageStart + dialogReveal < dialogEnd) {
						if ((stateTicks & 1) == 0)
							dialogReveal++;
						break;
					}
					dialogWait++;
					break;
				default:
					break;
				}
			}
			if (9 == gameState) {
				paintScreen(g);
				// The world keeps updating and drawing during dialog, with the text box drawn on
				// top.
				dialogReady = GfxUtil.drawGrowingFrame(g, GameScreen.getRect());
				switch (dialogMode) {
				case 0: {
					dialogRect = GameScreen.getRect();
					if (dialogReady && dialogRect != null)
						drawDialogText(g, dialogRect);
					break;
				}
				case 1: {
					dialogRect = GameScreen.getRect();
					if (dialogReady && dialogRect != null)
						drawDialogText(g, dialogRect);
					break;
				}
				default:
					break;
				}
			}
			break;

		case 11: // 暂停
			GameScreen.update();
			if (11 == gameState)
				GameScreen.paint(g);
			break;

		case 12: // 传送
			if (12 == gameState) {
				// On the first frame the scene is drawn and captured into an overlay; on frames 2
				// to 7 the overlay is drawn on even frames; on frame 8 the screen goes black and
				// the move begins.
				stateTicks++;
				if (stateTicks == 1) {
					paintScreen(g);
					GfxUtil.buildOverlay((byte) 2, fadeLevel);
					break;
				}
				if (stateTicks >= 8) {
					fillScreen(g, 0);
					startTransition(transitionStage, transitionX, transitionY, transitionPos);
					break;
				}
				if (stateTicks % 2 == 0)
					GfxUtil.drawOverlay(g);
			}
			break;

		case 13: // 选项对话
			if (dialogReady) {
				// Selection moves with key masks 1 and 2 and is clamped to the item range.
				if (Tracker.isKey(1)) {
					if (--menuIndex < 0)
						menuIndex = 0;
				} else if (Tracker.isKey(2) && ++menuIndex >= menuItems.length) {
					menuIndex = menuItems.length - 1;
				}
				// Key mask 8 steps through the title pages, starting again from the beginning
				// after the last one.
				if (Tracker.isKey(8)) {
					if (dialogEnd == choiceTitle.length()) {
						dialogPageStart = 0;
						dialogEnd = choiceTitle.length();
					} else {
						dialogPageStart = dialogEnd;
						dialogEnd = choiceTitle.length();
					}
				}
				// Confirming stores the selection where the scripts read it and returns to mode 8;
				// the reset stops the same press from acting again there.
				if (Tracker.isKey(16512)) {
					ActionMap.choiceSelections[choiceIndex] = menuIndex;
					changeGameState((byte) 8);
					Tracker.reset();
				}
			}
			if (13 == gameState) {
				paintScreen(g);
				if (GfxUtil.drawGrowingFrame(g, dialogRect)) {
					drawChoiceMenu(g, dialogRect);
					dialogReady = true;
				}
			}
			break;

		case 14:
			break;

		case 15: // 后台
			GameController.update();
			if (gameState == 15)
				GameController.paint(g);
			break;

		case 16: // 故事
			if (Tracker.isKey(8192))
				startStage((byte) 0);
			if (gameState == 16) {
				fillScreen(g, 0);
				stateTicks++;
				// The story image fades in over 63 frames and out over 63, then the second image
				// repeats this from frame 127. The overlay alpha is (63 - t) * 4, so frame 10 uses
				// 212.
				if (stateTicks < 63) {
					g.drawImage(storyImage, 192, 0, 17);
					GfxUtil.fillTiled(g, 0, 0, 384, 640, 63 - stateTicks << 2 << 24);
				} else if (stateTicks < 126) {
					g.drawImage(storyImage, 192, 0, 17);
					GfxUtil.fillTiled(g, 0, 0, 384, 640, stateTicks - 63 << 2 << 24);
				} else if (stateTicks == 126) {
					storyImage = null;
					storyImage = GfxUtil.loadImage("story2");
				} else if (stateTicks < 189) {
					g.drawImage(storyImage, 192, 0, 17);
					GfxUtil.fillTiled(g, 0, 0, 384, 640, 189 - stateTicks << 2 << 24);
				} else if (stateTicks < 252) {
					g.drawImage(storyImage, 192, 0, 17);
					GfxUtil.fillTiled(g, 0, 0, 384, 640, stateTicks - 189 << 2 << 24);
				} else if (stateTicks == 282) {
					startStage((byte) 0);
				}
				short[] rect = { 20, 335, 344, 290 };
				// The text starts at y 320 and scrolls up one pixel per frame.
				GfxUtil.drawWrappedText(g, messageTexts[0], (short) (320 - stateTicks), rect, 20);
				g.drawRegion(storyOverlay, 0, 0, 240, 98, 0, 0, 214, 0);
				g.drawRegion(storyOverlay, 0, 0, 240, 98, 3, 0, 640, 36);
				GameConstants.drawText(g, "跳过", 384, 640, 40, 16777215);
			}
			break;

		case 18: // 试玩结束
			// Confirming on the trial-end screen returns to the main menu.
			if (Tracker.isKey(16512)) {
				if (SoundManager.musicOn) {
					SoundPlayer.stopEffect(SoundPlayer.pending);
					SoundPlayer.playEffect(SoundPlayer.pending);
				}
				changeGameState((byte) 1);
			}
			if (gameState == 18) {
				fillScreen(g, 0);
				g.setColor(16711680);
				g.drawString("游戏试玩已结束", 152, 320, 0);
			}
			break;

		case 20:
		case 22:
			break;

		case 23:
			break;

		default:
			Logger.error("undefined game state: gameState=" + gameState);
			break;
		}
	}

	@Override
	protected final void pointer2Pressed(int x, int y) {
		// A second pointer clears the current input and is then treated as a primary press.
		Tracker.reset();
		pointerPressed(x, y);
	}

	@Override
	protected final void pointer2Released(int x, int y) {
		Tracker.reset();
		pointerReleased(x, y);
	}

	@Override
	public final void pointerDragged(int x, int y) {
		// In mode 11 a drag is passed on as a pause call instead of moving anything.
		if (dialogLocked)
			return;
		if (gameState == 11) {
			GameScreen.pause();
			return;
		}
		// Drags that start on the two item buttons do not move the player.
		if (isInsideRect(x, y, SceneLayout.getRect(4, 11)) || isInsideRect(x, y, SceneLayout.getRect(4, 12)))
			return;
		int dx;
		int dy = 0;
		// The first move of a drag only records its origin, so dx and dy are 0 for it.
		if (pointerLastX == -1 && pointerLastY == -1) {
			pointerLastX = x;
			pointerLastY = y;
			dx = 0;
		} else {
			dx = x - pointerLastX;
			dy = y - pointerLastY;
			// Jumps of more than 100 px are ignored and the origin stays where it was.
			if (Math.abs(dx) > 100 || Math.abs(dy) > 100)
				return;
		}
		// The player follows the finger during play, scripts and dialog.
		if (gameState == 3 || gameState == 8 || gameState == 9) {
			if (!dragMode) {
				player.posX += dx;
				player.posY += dy;
				// A vertical move is undone if it would leave the player below cameraY + 550 or
				// above cameraY + 65.
				if (player.posY > cameraY + 550)
					player.posY -= dy;
				if (player.posY - cameraY < 65)
					player.posY -= dy;
				// The tilt pose is used only for horizontal moves of more than 2 px.
				if (dx > 0) {
					if (dx > 2) {
						player.keyState = 7;
						Hero.tiltHeld = true;
						Hero.shadowFrameIndex = 2;
						Hero.tiltTicks = Hero.lockTicks;
					}
				} else if (dx < 0 && dx < -2) {
					player.keyState = 5;
					Hero.shadowFrameIndex = 1;
					Hero.tiltHeld = true;
					Hero.tiltTicks = Hero.lockTicks;
				}
			}
			// Drag mode moves only while the touch is on screen, with looser vertical limits of 50
			// to 580 and tilt on any horizontal move.
			if (x < 384 && y < 640 && dragMode) {
				player.posX += dx;
				player.posY += dy;
				if (player.posY > cameraY + 580)
					player.posY -= dy;
				if (player.posY - cameraY < 50)
					player.posY -= dy;
				if (dx > 0) {
					player.keyState = 7;
					Hero.tiltHeld = true;
					Hero.shadowFrameIndex = 2;
					Hero.tiltTicks = Hero.lockTicks;
				} else if (dx < 0) {
					player.keyState = 5;
					Hero.shadowFrameIndex = 1;
					Hero.tiltHeld = true;
					Hero.tiltTicks = Hero.lockTicks;
				}
			}
		}
		// The origin follows every accepted move, so dx and dy are per-event deltas.
		pointerLastX = x;
		pointerLastY = y;
	}

	@Override
	public final void pointerPressed(int x, int y) {
		// Touch is checked in priority order: pause screen, lock and fade, upgrade dialog, message
		// box, then the current mode.
		if (paused) {
			Tracker.press(8192);
			SoundManager.playSound(4);
		} else if (!dialogLocked && !GameScreen.fadeActive) {
			if (showUpgradeDialog) {
				// Each button has a 50 by 40 px hot zone around its bottom corner of the dialog.
				if (x > upgradeDialogRect[0] - 10 && x < upgradeDialogRect[0] + 40
						&& y > upgradeDialogRect[1] + upgradeDialogRect[3] - 30
						&& y < upgradeDialogRect[1] + upgradeDialogRect[3] + 10) {
					showUpgradeDialog = false;
				} else if (x > upgradeDialogRect[0] + upgradeDialogRect[2] - 40
						&& x < upgradeDialogRect[0] + upgradeDialogRect[2] + 10
						&& y > upgradeDialogRect[1] + upgradeDialogRect[3] - 30
						&& y < upgradeDialogRect[1] + upgradeDialogRect[3] + 10) {
					try {
						midlet.platformRequest(upgradeUrl);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else if (messageState > 0) {
				// A state-1 box closes on any tap, which is pressed here as key mask 20608.
				if (messageState == 1) {
					Tracker.press(20608);
				} else if (y > messageBox[1] + messageBox[3] - 20 && y < messageBox[1] + messageBox[3]) {
					if (x < 30)
						Tracker.press(4096);
					else if (x > 354)
						Tracker.press(8192);
				}
			} else {
				stateInput: switch (gameState) {
				case 0:
					if (x > 284 && y > 570 && x < 384 && y < 640) { // 跳过动画
						GameScreen.startFade(1, 4);
						SoundManager.playSound(5);
					}
					break;

				case 1:
					switch (subMenuState) {
					case -1:
						GameScreen.startFade(0, 5);
						SoundManager.playSound(5);
						break;

					case 0:
						aboutMode = false;
						// Index 5 is moved to 6, so the sixth label is tested against rect 9 and
						// opens the promotion link; the first tap on another item selects it and a
						// second tap confirms it.
						for (int i = 0; i < menuLabels.length; i++) {
							if (i == 5)
								i = 6;
							if (isInsideRect(x, y, SceneLayout.getRect(0, i + 3))) {
								if (i == 6) {
									try {
										midlet.platformRequest(promoUrl);
										break;
									} catch (ConnectionNotFoundException e) {
										e.printStackTrace();
										break;
									}
								}
								// Confirming item 4 sets aboutMode so the page hides its download
								// link.
								if (menuSelection == i) {
									if (i == 4)
										aboutMode = true;
									Tracker.press(16512);
								} else {
									menuSelection = (byte) i;
								}
								SoundManager.playSound(5);
							}
						}
						break;

					case 1:
						// The back button on these pages is highlighted for six frames before the
						// fade to the title page.
						if (isInsideRect(x, y, SceneLayout.getRect(3, 28)) && !pendingWait) {
							pendingOp = 0;
							pendingCol = 3;
							pendingRow = 28;
							pendingWait = true;
							SoundManager.playSound(4);
						}
						break;

					case 2:
						if (isInsideRect(x, y, SceneLayout.getRect(6, 6))) {
							if (!pendingWait) {
								pendingOp = 0;
								pendingCol = 6;
								pendingRow = 6;
								pendingWait = true;
								SoundManager.playSound(4);
							}
							break;
						}
						// The first tap on a music row selects it and a second tap applies it,
						// then returns to the title page.
						for (int i = 0; i < 2; i++) {
							if (isInsideRect(x, y, SceneLayout.getRect(6, i + 4))) {
								// Turning music on restarts the level's track when a level is
								// loaded, otherwise the menu track.
								if (soundOption == i) {
									switch (soundOption) {
									case 0:
										if (!SoundManager.musicOn) {
											SoundManager.musicOn = true;
											if (level != null) {
												SoundManager.playBgm(level.musicId);
												break;
											}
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
										break;
									}
									GameScreen.startFade(0, 5);
								} else {
									soundOption = (byte) i;
								}
								SoundManager.playSound(5);
							}
						}
						break;

					case 3:
						if (isInsideRect(x, y, SceneLayout.getRect(7, 3)) && !pendingWait) {
							pendingOp = 0;
							pendingCol = 7;
							pendingRow = 3;
							pendingWait = true;
							SoundManager.playSound(4);
						}
						break;

					case 4:
					case 5:
						if (isInsideRect(x, y, SceneLayout.getRect(8, 5)) && !pendingWait) {
							pendingOp = 0;
							pendingCol = 8;
							pendingRow = 5;
							pendingWait = true;
							SoundManager.playSound(4);
						}
						if (isInsideRect(x, y, SceneLayout.getRect(8, 14)) && !aboutMode) {
							try {
								midlet.platformRequest("http://www.game.example/download/download.php?place=86");
								break;
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
								break;
							}
						}
						for (int i = 0; i < downloadUrls.length; i++) {
							if (isInsideRect(x, y, SceneLayout.getRect(8, i + 7))) {
								try {
									midlet.platformRequest(downloadUrls[i]);
								} catch (ConnectionNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
						break;

					default:
						break;
					}
					break;

				case 3:
					gameplayInput = true;
					// The item buttons for items 6 and 4 only work while the matching duration is
					// at 0 or less, but the tap sound plays either way.
					if (isInsideRect(x, y, SceneLayout.getRect(4, 11))) {
						if (Hero.itemDurations[6] <= 0)
							player.useItem(6);
						SoundManager.playSound(5);
						break;
					}
					if (isInsideRect(x, y, SceneLayout.getRect(4, 12))) {
						if (Hero.itemDurations[4] <= 0)
							player.useItem(4);
						SoundManager.playSound(5);
						break;
					}
					// The other HUD icons, from index 2 on, map to items through hudValueIds and
					// use them at once.
					for (int key = 2; key < GameScreen.hudValueIds.length; key++) {
						if (isInsideRect(x, y, SceneLayout.getRect(4, GameScreen.hudIconIds[key]))) {
							player.useItem(GameScreen.hudValueIds[key]);
							SoundManager.playSound(5);
							break stateInput;
						}
					}
					// This button presses key mask 8192, which the mode 3 update answers by
					// opening screen 5.
					if (isInsideRect(x, y, SceneLayout.getRect(4, 10))) {
						Tracker.press(8192);
						optionsOpened = true;
						SoundManager.playSound(5);
						break;
					}
					// This button opens screen 12 and sets menuReturn.
					if (isInsideRect(x, y, SceneLayout.getRect(4, 16))) {
						GameScreen.startFade(11, 4);
						GameScreen.setScreen(12);
						menuReturn = true;
						SoundManager.playSound(5);
					}
					break;

				case 4:
					if (scoreShown) {
						// Past stage 6 without a saved score the pass screen follows; otherwise
						// the game goes back to the menu.
						if (currentStage >= 6 && !scoreSaved) {
							GameScreen.startFade(6, 4);
						} else {
							GameScreen.startFade(11, 4);
							GameScreen.setScreen(1);
						}
						// 把本次成绩插入排行榜
						int score = finalScore;
						byte stage = currentStage;
						// The score goes into the first slot holding a lower score and pushes the
						// rest down, dropping the last. For example, 4000 into [5000, 3000, ...]
						// takes slot 1; a score equal to an existing one goes below it.
						for (int i = 0; i < slotScores.length; i++) {
							if (slotScores[i] < score) {
								for (int j = slotScores.length - 1; j > i; j--) {
									slotScores[j] = slotScores[j - 1];
									slotIds[j] = slotIds[j - 1];
								}
								slotScores[i] = score;
								slotIds[i] = stage;
								break;
							}
						}
						if (SoundManager.musicOn)
							SoundManager.playBgm(7);
						// The next stage is unlocked and selected only on a normal finish below
						// stage 6; a finish with scoreSaved set just clears that flag.
						if (!scoreSaved) {
							if (currentStage < 6) {
								GameScreen.selectedStage = (byte) (currentStage + 1);
								GameScreen.stageOpened[currentStage + 1] = true;
							}
						} else {
							scoreSaved = false;
						}
						SaveManager.save("YHZJ_SCORE");
						scoreShown = false;
						SoundManager.playSound(5);
					}
					break;

				case 6:
					if (x > 284 && y > 570 && x < 384 && y < 640) {
						GameScreen.startFade(11, 4);
						GameScreen.setScreen(1);
						SoundManager.playSound(4);
					}
					break;

				case 11:
					GameScreen.onTouch(x, y);
					break;

				case 13: { // 选项对话：同主菜单，点一项选中，再点已选中的一项确认
					// Inverts the row formula of drawChoiceMenu: with lineHeight 14 and the box
					// top at 282, a tap at y 320 gives 29 / 17 - 1 = 0, the first item. A tap on
					// the selected row confirms it; a tap on another row selects it.
					int row = (y - dialogRect[1] - 9) / (GameConstants.lineHeight + 3) - 1;
					if (row == menuIndex)
						Tracker.press(16512);
					else if (row >= 0 && row < menuItems.length)
						menuIndex = row;
					break;
				}

				case 18:
					Tracker.press(16512);
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public final void pointerReleased(int x, int y) {
		// Ending a touch clears held input and the drag origin, so the next drag starts fresh.
		Tracker.reset();
		pointerLastX = -1;
		pointerLastY = -1;
		if (gameState == 11)
			GameScreen.hide();
		GameScreen.touchHandled = false;
	}

	// 游戏主循环：绘制一帧后按帧间隔休眠
	@Override
	public final void run() {
		// Each pass polls input, paints synchronously, then sleeps for what remains of frameDelay.
		running = true;
		lastFrameMillis = System.currentTimeMillis();
		while (running) {
			long startTime = System.currentTimeMillis();
			// The frame deadline is set before the work so that painting time counts against the
			// frame.
			long endTime = frameDelay + startTime;
			Tracker.update();
			repaint();
			serviceRepaints();
			long workTime = System.currentTimeMillis();
			// Any time left gives a sleep of at least 10 ms; with frameDelay 30, 12 ms of work
			// sleeps 18 ms, 25 ms of work sleeps 10 ms, and 35 ms of work does not sleep.
			if (endTime > workTime) {
				long sleepTime = endTime - workTime;
				try {
					if (sleepTime > 10L)
						Thread.sleep(endTime - workTime);
					else
						Thread.sleep(10L);
				} catch (Exception ex) {
				}
			}
			// Holds the work time of the last frame, without the sleep.
			lastFrameMillis = workTime - startTime;
		}
		// Once the loop ends, for example after a message of type 7 or 8, all assets are released
		// and the MIDlet is destroyed.
		if (!running) {
			releaseResources(true);
			ResourceCache.releaseAll();
			midlet.notifyDestroyed();
		}
	}
}
