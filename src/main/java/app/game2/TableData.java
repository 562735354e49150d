/*
 * Constant lookup tables shared by implementing classes: three orderings of the indexes 0 to 3, a
 * ten-row table of nine animation ids per row, and two one-element defaults.
 */
package app.game2;

public interface TableData
{
	static final byte[] orderA = {
		1, 0, 3, 2
	};
	static final byte[] orderB = {
		3, 2, 0, 1
	};
	static final byte[] orderC = {
		2, 3, 1, 0
	};
	static final short[][] stateKeyAnims = {
		{ 0, 0, 0, 1, 2, 1, 2, 1, 2 },
		{ 6, 6, 6, 6, 6, 6, 6, 6, 6 },
		{ 0, 0, 0, 1, 2, 1, 2, 1, 2 },
		{ 3, 3, 3, 4, 5, 31, 32, 33, 34 },
		{ 3, 3, 3, 4, 5, 4, 5, 4, 5 },
		{ 0, 0, 0, 1, 2, 1, 2, 1, 2 },
		{ 31, 31, 31, 31, 31, 31, 31, 31, 31 },
		{ 32, 32, 32, 32, 32, 32, 32, 32, 32 },
		{ 33, 33, 33, 33, 33, 33, 33, 33, 33 },
		{ 34, 34, 34, 34, 34, 34, 34, 34, 34 }
	};
	static final short[][] defaults = {
		new short[] { 0 },
		new short[] { 1 }
	};
}
