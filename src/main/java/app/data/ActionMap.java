/*
 * Runs the stage scripts that drive events while the game is in state 8. init and load read the
 * quest variable and choice dialog tables once. loadStage reads one stage's dialog texts and
 * scripts. addActor picks the actor and enter starts or resumes its script. tick then steps
 * opcodes until one hands control to another state or waits. exit either keeps a handed-over
 * script for resuming or clears everything once it has ended. All of these share the static script
 * position, timer and variable arrays.
 */
package app.data;

import app.game.GameCanvas;
import app.game2.Actor;

import com.game.data.DataLoader;
import com.game.data.ResourcePaths;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡脚本（游戏状态 8）。A linked actor (linkIndex >= 0) registers through addActor, which runs
 * script stageScripts[linkIndex] of the stage. A script is a list of shorts: an opcode, then its
 * fixed number of arguments (argCounts). Dialogs, choices, teleports and script messages hand
 * over to game states 9, 13, 12 and the message box; the script goes on when state 8 returns.
 */
public final class ActionMap
{
	/** 每条指令的参数个数，按操作码 */
	private static final byte[] argCounts = { 0, 3, 1, 4, 1, 1, 1, 3, 4, 1 };
	/**
	 * Index in activeScript of the next opcode. tick moves it past an opcode and its arguments
	 * before running it, so jumps and waits overwrite it.
	 */
	public static int scriptIndex;
	/**
	 * Calls spent so far on the current wait opcode. It is reset to 0 when a script starts and
	 * when a wait ends.
	 */
	public static int scriptTimer;
	/** 0 没有脚本，1 运行中，2 交给对话、选项、传送或提示 */
	public static byte scriptState;
	/** 组变量：新关卡清零类型非 0 的，传送只清零类型 2 的；[6] 总被置为 1 */
	public static short[] groupValues;
	public static byte[] groupTypes;
	/** 任务变量，随主角存档 */
	public static short[] actionValues;
	public static String[] choiceTitles;
	public static String[][] choiceItems;
	/**
	 * The answer last given to each choice dialog, read by opcode 8 with kind 2. All answers are
	 * zeroed whenever load runs.
	 */
	public static int[] choiceSelections;

	public Actor moveTarget;
	/**
	 * The actor whose linkIndex enter uses to pick the script. It must be set before state 8 is
	 * entered, and exit clears it together with moveTarget once the script is over.
	 */
	public Actor pendingActor;
	/**
	 * The running script. The end opcode sets it to null, which tells exit that the script is
	 * finished rather than handed over.
	 */
	public short[] activeScript;
	/** 关卡的脚本，按 linkIndex */
	public short[][] stageScripts;
	/** Released with the stage; the scripts draw no sprites of their own. */
	public Object spriteCache;
	public String[] dialogTexts;
	/** 每段文字的标记，三个一组：字符序号，类型（0 换行，1 图标，2 调色板颜色，3 白色），参数 */
	public short[][] dialogSigns;

	/** 读任务变量表：组的个数和类型，任务变量的个数 */
	public static void init()
	{
		try
		{
			// The file holds a short group count, one type byte per group, then a short quest
			// variable count. All values start at 0.
			DataInputStream in = DataLoader.openStream(ResourcePaths.questVarPath);
			groupTypes = new byte[in.readShort()];
			in.readFully(groupTypes);
			groupValues = new short[groupTypes.length];
			actionValues = new short[in.readShort()];
			in.close();
		}
		catch (Exception e)
		{
			// Errors are only printed, so any array not yet created stays null.
			e.printStackTrace();
		}
	}

	/** 读选项对话：标题和选项 */
	public static void load()
	{
		try
		{
			DataInputStream in = DataLoader.openStream(ResourcePaths.choicePath);
			choiceTitles = new String[in.readShort()];
			choiceItems = new String[choiceTitles.length][];
			choiceSelections = new int[choiceTitles.length];
			for (int i = 0; i < choiceTitles.length; i++)
			{
				choiceTitles[i] = in.readUTF();
				// The item count is a single signed byte, so a choice holds at most 127 items.
				choiceItems[i] = new String[in.readByte()];
				for (int j = 0; j < choiceItems[i].length; j++)
					choiceItems[i][j] = in.readUTF();
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** 读关卡的对话文字（带标记）和脚本 */
	public void loadStage(byte stage)
	{
		try
		{
			// For example, stage 3 reads scriptDirPath followed by "3.bin".
			DataInputStream in = DataLoader.openStream(ResourcePaths.scriptDirPath + stage + ".bin");
			dialogTexts = new String[in.readShort()];
			dialogSigns = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; i++)
			{
				dialogTexts[i] = in.readUTF();
				// Each mark is three shorts, so a stored count of 2 reads 6 shorts.
				dialogSigns[i] = readShorts(in, in.readShort() * 3);
			}
			stageScripts = new short[in.readShort()][];
			for (int i = 0; i < stageScripts.length; i++)
				stageScripts[i] = readShorts(in, in.readShort());
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads count big-endian shorts in order. A count of 0 gives an empty array.
	 */
	private static short[] readShorts(DataInputStream in, int count) throws Exception
	{
		short[] values = new short[count];
		for (int i = 0; i < count; i++)
			values[i] = in.readShort();
		return values;
	}

	/** 关卡没有这个脚本时断开链接（也包括还没载入关卡时建的主角） */
	public static void checkLink(Actor actor)
	{
		short[][] scripts = GameCanvas.actionMap.stageScripts;
		// A negative linkIndex already means unlinked and is left as it is. An index past the last
		// script is set to -1, so only indexes that name a script of this stage remain.
		if (scripts == null || actor.linkIndex >= scripts.length)
			actor.linkIndex = -1;
	}

	/** 链接的角色登记一次，然后运行它的脚本 */
	public void addActor(Actor actor)
	{
		actor.addFlags(2048);
		// enter reads pendingActor, so both fields are set before the state change.
		pendingActor = moveTarget = actor;
		GameCanvas.changeGameState((byte) 8);
	}

	public static void enter()
	{
		ActionMap map = GameCanvas.actionMap;
		// State 0 means no script is running, so the pending actor's script starts at its first
		// opcode. State 2 means a handed-over script is coming back; its index and timer are kept,
		// and it resumes where it stopped.
		if (scriptState == 0)
		{
			map.activeScript = map.stageScripts[map.pendingActor.linkIndex];
			scriptIndex = 0;
			scriptTimer = 0;
		}
		scriptState = 1;
	}

	public static void exit()
	{
		ActionMap map = GameCanvas.actionMap;
		// A script that is still set was handed to a dialog, choice or teleport state and resumes
		// on re-entry. A null script has finished, so the actors are dropped.
		if (map.activeScript != null)
		{
			scriptState = 2;
		}
		else
		{
			scriptState = 0;
			map.moveTarget = null;
			map.pendingActor = null;
		}
	}

	/** 执行指令，直到脚本交出游戏状态或等待 */
	public void tick()
	{
		// The condition is checked before every opcode. Once an opcode changes the game state or a
		// message is showing, the loop stops and the rest of the script waits for a later call.
		while (GameCanvas.gameState == 8 && GameCanvas.messageState <= 0)
		{
			short[] s = activeScript;
			int at = scriptIndex;
			// Example: dialog opcode 1 at index 4 has 3 arguments, so the next opcode is at index
			// 8.
			scriptIndex += argCounts[s[at]] + 1;
			switch (s[at])
			{
			case 0: // 结束
				activeScript = null;
				GameCanvas.changeGameState((byte) 3);
				break;
			case 1: // 对话：角色 id，文字序号，模式
				GameCanvas.dialogObjectId = s[at + 1];
				GameCanvas.dialogIndex = s[at + 2];
				GameCanvas.dialogMode = s[at + 3];
				GameCanvas.changeGameState((byte) 9);
				break;
			case 2: // 选项对话，回答存入 choiceSelections
				GameCanvas.choiceIndex = (byte) s[at + 1];
				GameCanvas.changeGameState((byte) 13);
				break;
			case 3: // 传送：关卡，x，y，位置；重新载入关卡，脚本就此结束
				GameCanvas.transitionStage = (byte) s[at + 1];
				GameCanvas.transitionX = s[at + 2];
				GameCanvas.transitionY = s[at + 3];
				GameCanvas.transitionPos = (byte) s[at + 4];
				GameCanvas.changeGameState((byte) 12);
				break;
			case 4: // 剧情提示：文字序号
				GameCanvas.messageTexts[6] = dialogTexts[s[at + 1]];
				GameCanvas.showScriptMessage();
				break;
			case 5: // 关卡音乐
				GameCanvas.setLevelMusic((byte) s[at + 1]);
				break;
			case 6: // 冻结：非 0 时只有主角行动
				GameCanvas.heroFrozen = s[at + 1] != 0;
				break;
			case 7: // 赋值：种类（0 组变量，1 任务变量），序号，值
				(s[at + 1] == 0 ? groupValues : actionValues)[s[at + 2]] = s[at + 3];
				break;
			case 8: // 不等时跳转：种类（0 组变量，1 任务变量，2 选项回答），序号，值，位置
				// Kinds other than 0 and 1 read a choice answer. When the value differs, execution
				// goes on at the absolute index given in the fifth short; otherwise it falls
				// through.
				if ((s[at + 1] == 0 ? groupValues[s[at + 2]] : s[at + 1] == 1 ? actionValues[s[at + 2]]
						: choiceSelections[s[at + 2]]) != s[at + 3])
					scriptIndex = s[at + 4];
				break;
			case 9: // 等待帧数
				// With a count of 2, the first two calls return and leave the index on this
				// opcode. The third call finds 2 is not below 2, resets the timer and goes on.
				if (scriptTimer++ < s[at + 1])
				{
					scriptIndex = at;
					return;
				}
				scriptTimer = 0;
				break;
			default:
				break;
			}
		}
	}

	public static void draw(Graphics g)
	{
		// Painting is left entirely to the canvas.
		GameCanvas.paintScreen(g);
	}
}
