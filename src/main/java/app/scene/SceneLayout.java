/*
 * Loads a UI layout resource into static tables and draws its cells with sprites from two loaded
 * sprite sections. load reads labels with their bounds, then groups of 18-short cells, then takes
 * section 1 as the base sprites and section 51 as the overlay sprites, so it must run before any
 * draw or get method. The sprite draw methods centre a sprite in a rectangle and pick the set from
 * entry 2 of a cell, where 1 means overlay and any other value means base. Entry 4 is a frame, and
 * -1 plays the animation using shared per-animation state.
 */
package app.scene;

import com.quatetia.GfxUtil;
import com.game.data.DataLoader;
import com.game.data.SceneData;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneLayout
{
	public static short[][][] cells;
	public static String[] labels;
	public static short[][] bounds;
	public static SceneData sprites;
	public static SceneData overlaySprites;
	/**
	 * Holds one two-byte state per animation, created once from the base set's animation count and
	 * indexed by animation id for both sprite sets; later loads keep it.
	 */
	private static byte[][] animStates;
	public static final int[] offsets;
	
	static {
		offsets = new int[] { 20, 6, 36, 17, 3, 65, 33, 24, 10, 40 };
	}
	
	/**
	 * Reads a count, then for each label a count-prefixed list of shorts into bounds followed by
	 * the label's UTF string. It runs before readCells because the resource stores labels first.
	 */
	private static void readLabels(final DataInputStream dataInputStream) throws IOException {
		final int labelCount = dataInputStream.readShort();
		SceneLayout.labels = new String[labelCount];
		SceneLayout.bounds = new short[labelCount][];
		for (int i = 0; i < labelCount; ++i) {
			final int valueCount = dataInputStream.readShort();
			SceneLayout.bounds[i] = new short[valueCount];
			for (int j = 0; j < valueCount; ++j) {
				SceneLayout.bounds[i][j] = dataInputStream.readShort();
			}
			SceneLayout.labels[i] = dataInputStream.readUTF();
		}
	}
	
	/**
	 * Any failure is printed and swallowed, so tables read before the failure stay set and later
	 * ones keep their previous values.
	 */
	public static final void load(final String path) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(GfxUtil.openResource(path));
			readLabels(dataInputStream);
			readCells(dataInputStream);
			DataLoader.loadSection((short)1);
			SceneLayout.sprites = DataLoader.sections[1];
			if (SceneLayout.animStates == null) {
				// Sized only on the first load and only from section 1, so an animation id used
				// with the overlay set must also be below this count.
				SceneLayout.animStates = new byte[SceneLayout.sprites.animationCount][2];
			}
			DataLoader.loadSection((short)51);
			SceneLayout.overlaySprites = DataLoader.sections[51];
			dataInputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws the sprite of group 11, cell 4: entry 16 gives the animation id, and entry 15 must be
	 * non-negative for anything to be drawn. For example, a rect with x 40, y 200, width 31 and
	 * height 20 gives a centre of 55, 210, because the halving shift rounds down.
	 */
	public static void drawLoadingReady(final Graphics graphics) {
		final short animId = SceneLayout.cells[11][4][16];
		final short frame = SceneLayout.cells[11][4][4];
		final short spriteSet = SceneLayout.cells[11][4][2];
		if (SceneLayout.cells[11][4][15] >= 0) {
			final short[] rect = getRect(11, 4);
			final int centerX = rect[0] + (rect[2] >> 1);
			final int centerY = rect[1] + (rect[3] >> 1);
			if (spriteSet == 1) {
				if (frame == -1) {
					SceneLayout.overlaySprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
				} else {
					SceneLayout.overlaySprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
				}
			} else {
				if (frame == -1) {
					SceneLayout.sprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
				} else {
					SceneLayout.sprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
				}
			}
		}
	}
	
	public static void drawItem(final Graphics graphics, final int cell, final int spriteCell) {
		// The sprite id comes from spriteCell, while frame, set and visibility come from cell; a
		// sprite id of -1 draws nothing.
		final short animId = SceneLayout.cells[12][spriteCell][16];
		final short frame = SceneLayout.cells[12][cell][4];
		final short spriteSet = SceneLayout.cells[12][cell][2];
		if (animId != -1 && SceneLayout.cells[12][cell][15] >= 0) {
			final short[] rect = getRect(12, cell);
			final int centerX = rect[0] + (rect[2] >> 1);
			final int centerY = rect[1] + (rect[3] >> 1);
			if (spriteSet == 1) {
				if (frame == -1) {
					SceneLayout.overlaySprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
				} else {
					SceneLayout.overlaySprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
				}
			} else {
				if (frame == -1) {
					SceneLayout.sprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
				} else {
					SceneLayout.sprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
				}
			}
		}
	}
	
	/**
	 * Draws the image centred in group 1, cell 5; anchor 3 is HCENTER combined with VCENTER in the
	 * MIDP Graphics anchors.
	 */
	public static void drawBanner(final Graphics graphics, final Image image) {
		final short[] rect = getRect(1, 5);
		final int centerX = rect[0] + (rect[2] >> 1);
		graphics.drawImage(image, centerX, rect[1] + (rect[3] >> 1), 3);
	}
	
	/**
	 * Draws each cell of a group in index order, so later cells paint over earlier ones. Unlike
	 * the other draw methods it reads the animation id from entry 3 and skips cells whose entry 2
	 * is negative, so entry 2 serves for visibility as well as for choosing the sprite set.
	 */
	public static void drawLayer(final Graphics graphics, final short group) {
		for (short cell = 0; cell < SceneLayout.cells[group].length; ++cell) {
			if (cell == -1) {
				System.out.println("ui数据已经被逻辑删除");
			} else {
				if (SceneLayout.cells[group][cell][2] >= 0) {
					final short animId = SceneLayout.cells[group][cell][3];
					final short frame = SceneLayout.cells[group][cell][4];
					final short spriteSet = SceneLayout.cells[group][cell][2];
					if (SceneLayout.cells[group][cell][2] >= 0) {
						final short[] rect = getRect(group, cell);
						final int centerX = rect[0] + (rect[2] >> 1);
						final int centerY = rect[1] + (rect[3] >> 1);
						if (spriteSet == 1) {
							if (frame == -1) {
								SceneLayout.overlaySprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
							} else {
								SceneLayout.overlaySprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
							}
						} else {
							if (frame == -1) {
								SceneLayout.sprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
							} else {
								SceneLayout.sprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
							}
						}
					}
				}
			}
		}
	}
	
	public static void drawCell(final Graphics graphics, final short group, final int cell) {
		// Same drawing rules as drawLoadingReady, for any group and cell.
		final short animId = SceneLayout.cells[group][cell][16];
		final short frame = SceneLayout.cells[group][cell][4];
		final short spriteSet = SceneLayout.cells[group][cell][2];
		if (SceneLayout.cells[group][cell][15] >= 0) {
			final short[] rect = getRect(group, cell);
			final int centerX = rect[0] + (rect[2] >> 1);
			final int centerY = rect[1] + (rect[3] >> 1);
			if (spriteSet == 1) {
				if (frame == -1) {
					SceneLayout.overlaySprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
				} else {
					SceneLayout.overlaySprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
				}
			} else {
				if (frame == -1) {
					SceneLayout.sprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
				} else {
					SceneLayout.sprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
				}
			}
		}
	}
	
	/**
	 * Draws the sprite configured in group 4, cell 27, centred on the rectangle passed as x, y,
	 * width and height. There is no visibility check, and the centre is truncated to short.
	 */
	public static void drawAt(final Graphics graphics, final short[] array) {
		final short centerX = (short)(array[0] + (array[2] >> 1));
		final short centerY = (short)(array[1] + (array[3] >> 1));
		final short animId = SceneLayout.cells[4][27][16];
		final short frame = SceneLayout.cells[4][27][4];
		if (SceneLayout.cells[4][27][2] == 1) {
			if (frame == -1) {
				SceneLayout.overlaySprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
			} else {
				SceneLayout.overlaySprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
			}
		} else {
			if (frame == -1) {
				SceneLayout.sprites.drawAnimation(graphics, animId, SceneLayout.animStates[animId], centerX, centerY, false);
			} else {
				SceneLayout.sprites.drawFrame(graphics, animId, frame, centerX, centerY, false);
			}
		}
	}
	
	// Returns x, y, width and height of a cell (entries 9 to 12), or null if the cell does not exist
	public static short[] getRect(final int group, final int cell) {
		final short[] rect = new short[4];
		short[] result;
		// Only an index past the end yields null; a negative cell throws
		// ArrayIndexOutOfBoundsException.
		if (cell >= SceneLayout.cells[group].length) {
			result = null;
		} else {
			System.arraycopy(SceneLayout.cells[group][cell], 9, rect, 0, 4);
			result = rect;
		}
		return result;
	}
	
	/**
	 * Horizontal centre from entries 9 and 11. It matches the value the draw methods compute and
	 * already includes the load-time x shift.
	 */
	public static short getCenterX(final int group, final int cell) {
		return (short)(SceneLayout.cells[group][cell][9] + (SceneLayout.cells[group][cell][11] >> 1));
	}
	
	private static void readCells(final DataInputStream dataInputStream)
		throws IOException {
		final int groupCount = dataInputStream.readShort();
		SceneLayout.cells = new short[groupCount][][];
		for (int i = 0; i < groupCount; ++i) {
			final int cellCount = dataInputStream.readShort();
			SceneLayout.cells[i] = new short[cellCount][];
			for (int j = 0; j < cellCount; ++j) {
				SceneLayout.cells[i][j] = new short[18];
				for (int k = 0; k < 18; ++k) {
					SceneLayout.cells[i][j][k] = dataInputStream.readShort();
				}
				// The x and y offsets are added once at load, so every coordinate later read from
				// entries 9 and 10 is already shifted. The short compound assignment wraps
				// silently on overflow; for example, 32767 + 72 becomes -32697.
				SceneLayout.cells[i][j][9] += 72;
				SceneLayout.cells[i][j][10] += 160;
			}
		}
	}
	
	/**
	 * Vertical counterpart of getCenterX, from entries 10 and 12.
	 */
	public static short getCenterY(final int group, final int cell) {
		return (short)(SceneLayout.cells[group][cell][10] + (SceneLayout.cells[group][cell][12] >> 1));
	}
	
	public static short getAnchor(final int group, final int cell) {
		return SceneLayout.cells[group][cell][14];
	}
}
