/*
 * Reads item definitions from a binary stream into the static entries table, indexed by the id
 * stored in each record. Each record holds an id byte, a level byte and four UTF strings, followed
 * by four optional stat sections. Each section starts with a flag byte, and a section whose flag
 * is not 1 leaves the constructor's sentinel values in place.
 */
package app.data;

import java.io.DataInputStream;

public final class ItemInfo
{
	/**
	 * Slots are indexed by record id, so ids must be 0 to 126. A repeated id overwrites the
	 * earlier item, and ids absent from the stream keep whatever they held before.
	 */
	public static ItemInfo[] entries = new ItemInfo[127];
	public String name;
	public String description;
	public String icon;
	public String sprite;
	public byte level;
	public short attackBonus;
	public byte attackType;
	public short attackPower;
	public short defenseBonus;
	public byte defenseType;
	public short defensePower;
	public short speedBonus;
	public short speedPower;
	public short extraBonus;
	public short extraPower;
	public short groupId;
	
	public ItemInfo()
	{
		// A level of -1 and bonuses of Short.MIN_VALUE stay set only when load skips the matching
		// section.
		level = -1;
		attackBonus = Short.MIN_VALUE;
		defenseBonus = Short.MIN_VALUE;
		speedBonus = Short.MIN_VALUE;
		extraBonus = Short.MIN_VALUE;
	}

	public static void load(DataInputStream dis)
		throws Exception
	{
		int count = dis.readShort();
		for (int i = 0; i < count; ++i)
		{
			byte id = dis.readByte();
			byte level = dis.readByte();
			ItemInfo item = entries[id] = new ItemInfo();
			item.level = level;
			item.name = dis.readUTF();
			item.description = dis.readUTF();
			item.icon = dis.readUTF();
			item.sprite = dis.readUTF();
			if (dis.readByte() == 1)
			{
				item.attackBonus = dis.readShort();
				item.attackType = dis.readByte();
				item.attackPower = dis.readShort();
			}
			if (dis.readByte() == 1)
			{
				item.defenseBonus = dis.readShort();
				item.defenseType = dis.readByte();
				item.defensePower = dis.readShort();
			}
			if (dis.readByte() == 1)
			{
				item.speedBonus = dis.readShort();
				item.speedPower = dis.readShort();
			}
			if (dis.readByte() == 1)
			{
				item.extraBonus = dis.readShort();
				item.extraPower = dis.readShort();
			}
		}
	}
}
