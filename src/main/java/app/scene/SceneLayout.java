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
	private static byte[][] paletteIndex;
	public static final int[] offsets;
	
	static {
		offsets = new int[] { 20, 6, 36, 17, 3, 65, 33, 24, 10, 40 };
	}
	
	private static void readLabels(final DataInputStream dataInputStream) throws IOException {
		// Each label record: a count, that many shorts, then a UTF string; labels and bounds share
		// the index.
		final int short1 = dataInputStream.readShort();
		SceneLayout.labels = new String[short1];
		SceneLayout.bounds = new short[short1][];
		for (int i = 0; i < short1; ++i) {
			final int short2 = dataInputStream.readShort();
			SceneLayout.bounds[i] = new short[short2];
			for (int j = 0; j < short2; ++j) {
				SceneLayout.bounds[i][j] = dataInputStream.readShort();
			}
			SceneLayout.labels[i] = dataInputStream.readUTF();
		}
	}
	
	public static final void load(final String s) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(GfxUtil.openResource(s));
			// Labels come before cells in the file, so this order must match the stream.
			readLabels(dataInputStream);
			readCells(dataInputStream);
			DataLoader.loadSection((short)1);
			SceneLayout.sprites = DataLoader.sections[1];
			if (SceneLayout.paletteIndex == null) {
				// Sized once from the first loaded sprite section and reused by later loads; one
				// two-byte entry per animation id.
				SceneLayout.paletteIndex = new byte[SceneLayout.sprites.animationCount][2];
			}
			DataLoader.loadSection((short)51);
			SceneLayout.overlaySprites = DataLoader.sections[51];
			dataInputStream.close();
		} catch (Exception ex) {
			// Any failure is only logged; fields read before it keep their new values.
			ex.printStackTrace();
		}
	}
	
	public static void drawHud(final Graphics graphics) {
		final short n = SceneLayout.cells[11][4][16];
		final short n2 = SceneLayout.cells[11][4][4];
		final short n3 = SceneLayout.cells[11][4][2];
		// Draws only when field 15 is non-negative; field 2 equal to 1 picks the overlay set, and
		// field 4 of -1 plays the animation instead of a fixed frame.
		if (SceneLayout.cells[11][4][15] >= 0) {
			final short[] rect = getRect(11, 4);
			// Centre is x plus half the width, e.g. x 100 and width 41 give 120.
			final int n4 = rect[0] + (rect[2] >> 1);
			final int n5 = rect[1] + (rect[3] >> 1);
			if (n3 == 1) {
				if (n2 == -1) {
					SceneLayout.overlaySprites.drawAnimation(graphics, n, SceneLayout.paletteIndex[n], n4, n5, false);
				} else {
					SceneLayout.overlaySprites.drawFrame(graphics, n, n2, n4, n5, false);
				}
			} else {
				if (n2 == -1) {
					SceneLayout.sprites.drawAnimation(graphics, n, SceneLayout.paletteIndex[n], n4, n5, false);
				} else {
					SceneLayout.sprites.drawFrame(graphics, n, n2, n4, n5, false);
				}
			}
		}
	}
	
	public static void drawItem(final Graphics graphics, final int n, final int n2) {
		// The sprite id comes from cell n2, while frame, set and visibility come from cell n; a
		// sprite id of -1 draws nothing.
		final short n3 = SceneLayout.cells[12][n2][16];
		final short n4 = SceneLayout.cells[12][n][4];
		final short n5 = SceneLayout.cells[12][n][2];
		if (n3 != -1 && SceneLayout.cells[12][n][15] >= 0) {
			final short[] rect = getRect(12, n);
			final int n6 = rect[0] + (rect[2] >> 1);
			final int n7 = rect[1] + (rect[3] >> 1);
			if (n5 == 1) {
				if (n4 == -1) {
					SceneLayout.overlaySprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n6, n7, false);
				} else {
					SceneLayout.overlaySprites.drawFrame(graphics, n3, n4, n6, n7, false);
				}
			} else {
				if (n4 == -1) {
					SceneLayout.sprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n6, n7, false);
				} else {
					SceneLayout.sprites.drawFrame(graphics, n3, n4, n6, n7, false);
				}
			}
		}
	}
	
	public static void drawBanner(final Graphics graphics, final Image image) {
		final short[] rect = getRect(1, 5);
		final int n = rect[0] + (rect[2] >> 1);
		final short n2 = rect[1];
		// Anchor 3 is HCENTER | VCENTER, so the image is centred on the cell's middle.
		graphics.drawImage(image, n, n2 + (rect[3] >> 1), 3);
	}
	
	public static void drawLayer(final Graphics graphics, final short n) {
		for (short n2 = 0; n2 < SceneLayout.cells[n].length; ++n2) {
			if (n2 == -1) {
				System.out.println("ui数据已经被逻辑删除");
			} else {
				// Here field 2 being non-negative gates drawing, and field 3, not 16, holds the
				// animation id.
				if (SceneLayout.cells[n][n2][2] >= 0) {
					final short n3 = SceneLayout.cells[n][n2][3];
					final short n4 = SceneLayout.cells[n][n2][4];
					final short n5 = SceneLayout.cells[n][n2][2];
					if (SceneLayout.cells[n][n2][2] >= 0) {
						final short[] rect = getRect(n, n2);
						final int n6 = rect[0] + (rect[2] >> 1);
						final int n7 = rect[1] + (rect[3] >> 1);
						if (n5 == 1) {
							if (n4 == -1) {
								SceneLayout.overlaySprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n6, n7, false);
							} else {
								SceneLayout.overlaySprites.drawFrame(graphics, n3, n4, n6, n7, false);
							}
						} else {
							if (n4 == -1) {
								SceneLayout.sprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n6, n7, false);
							} else {
								SceneLayout.sprites.drawFrame(graphics, n3, n4, n6, n7, false);
							}
						}
					}
				}
				final short[][][] cells = SceneLayout.cells;
			}
		}
	}
	
	public static void drawCell(final Graphics graphics, final short n, final int n2) {
		// Same drawing rules as drawHud, for any group and cell.
		final short n3 = SceneLayout.cells[n][n2][16];
		final short n4 = SceneLayout.cells[n][n2][4];
		final short n5 = SceneLayout.cells[n][n2][2];
		if (SceneLayout.cells[n][n2][15] >= 0) {
			final short[] rect = getRect(n, n2);
			final int n6 = rect[0] + (rect[2] >> 1);
			final int n7 = rect[1] + (rect[3] >> 1);
			if (n5 == 1) {
				if (n4 == -1) {
					SceneLayout.overlaySprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n6, n7, false);
				} else {
					SceneLayout.overlaySprites.drawFrame(graphics, n3, n4, n6, n7, false);
				}
			} else {
				if (n4 == -1) {
					SceneLayout.sprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n6, n7, false);
				} else {
					SceneLayout.sprites.drawFrame(graphics, n3, n4, n6, n7, false);
				}
			}
		}
	}
	
	public static void drawAt(final Graphics graphics, final short[] array) {
		// Centres on the given x, y, width, height; e.g. {10, 20, 30, 40} gives 25, 40. Cell 27 of
		// group 4 only supplies the sprite, and field 15 is not checked.
		final short n = (short)(array[0] + (array[2] >> 1));
		final short n2 = (short)(array[1] + (array[3] >> 1));
		final short n3 = SceneLayout.cells[4][27][16];
		final short n4 = SceneLayout.cells[4][27][4];
		if (SceneLayout.cells[4][27][2] == 1) {
			if (n4 == -1) {
				SceneLayout.overlaySprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n, n2, false);
			} else {
				SceneLayout.overlaySprites.drawFrame(graphics, n3, n4, n, n2, false);
			}
		} else {
			if (n4 == -1) {
				SceneLayout.sprites.drawAnimation(graphics, n3, SceneLayout.paletteIndex[n3], n, n2, false);
			} else {
				SceneLayout.sprites.drawFrame(graphics, n3, n4, n, n2, false);
			}
		}
	}
	
	// Returns x, y, width and height of a cell (entries 9 to 12), or null if the cell does not exist
	public static short[] getRect(final int n, final int n2) {
		final short[] array = new short[4];
		short[] array2;
		if (n2 >= SceneLayout.cells[n].length) {
			array2 = null;
		} else {
			// Copies into a new array, so changing the result leaves the cell untouched.
			System.arraycopy(SceneLayout.cells[n][n2], 9, array, 0, 4);
			array2 = array;
		}
		return array2;
	}
	
	public static short getCenterX(final int n, final int n2) {
		// Uses the shifted x, so it matches getRect centres.
		return (short)(SceneLayout.cells[n][n2][9] + (SceneLayout.cells[n][n2][11] >> 1));
	}
	
	private static void readCells(final DataInputStream dataInputStream)
		throws IOException {
		final int short1 = dataInputStream.readShort();
		SceneLayout.cells = new short[short1][][];
		for (int i = 0; i < short1; ++i) {
			final int short2 = dataInputStream.readShort();
			SceneLayout.cells[i] = new short[short2][];
			for (int j = 0; j < short2; ++j) {
				// Every cell is a fixed 18 shorts; fields used here: 2 sprite set, 3 or 16
				// animation, 4 frame, 9 to 12 rect, 14 anchor, 15 draw gate.
				SceneLayout.cells[i][j] = new short[18];
				for (int k = 0; k < 18; ++k) {
					SceneLayout.cells[i][j][k] = dataInputStream.readShort();
				}
				final short[] array = SceneLayout.cells[i][j];
				final int n = 9;
				// Stored x is shifted by 72 and y by 160 at load, so rects, centres and drawing
				// all see screen positions; e.g. file x 10, y 20 become 82, 180.
				array[n] += 72;
				final short[] array2 = SceneLayout.cells[i][j];
				final int n2 = 10;
				array2[n2] += 160;
			}
		}
	}
	
	public static short getCenterY(final int n, final int n2) {
		return (short)(SceneLayout.cells[n][n2][10] + (SceneLayout.cells[n][n2][12] >> 1));
	}
	
	public static short getAnchor(final int n, final int n2) {
		return SceneLayout.cells[n][n2][14];
	}
}
