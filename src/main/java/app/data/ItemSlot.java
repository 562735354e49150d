/*
 * Holds one slot's title, text, type and cursor, with fifteen equip bytes that start empty at -1.
 */
package app.data;

public final class ItemSlot
{
	public String title;
	public String text;
	public byte type;
	public short cursor;
	public byte[] equips;
	public static short count;
	public static ItemSlot[] slots;

	public ItemSlot()
	{
		equips = new byte[15];
		cursor = 0;
		for (int i = 0; i < equips.length; ++i) equips[i] = -1;
	}
}
