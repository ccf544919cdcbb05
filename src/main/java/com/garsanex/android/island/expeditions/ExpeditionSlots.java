/*
 * Keeps four on/off slot flags whose pattern is chosen by the level, and lets the pattern be
 * rotated in place, counting each rotation. setLevel is the only place that fills the flags from a
 * level, while rotate shifts them and clears the sent flag; getSlotFlags hands out the live array,
 * so callers' changes reach this object.
 */
package com.garsanex.android.island.expeditions;

public class ExpeditionSlots
{
	private Integer[] slotFlags;
	private int typeId;
	private int duration;
	private boolean sent;
	private int level;
	private int bonus;
	private int rotations;
	private boolean locked;

	public ExpeditionSlots(final int typeId, final int duration, final int level)
	{
		this.bonus = 0;
		this.slotFlags = new Integer[4];
		this.typeId = typeId;
		this.duration = duration;
		this.level = level;
		// Flags start all zero whatever level is passed; they only take a pattern once setLevel is
		// called.
		this.slotFlags = new Integer[]{ 0, 0, 0, 0 };
	}

	public int getTypeId()
	{
		return this.typeId;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public void setSent(final boolean sent)
	{
		this.sent = sent;
	}

	public void levelUp()
	{
		this.setLevel(this.level + 1);
	}

	public int getLevel()
	{
		return this.level;
	}

	public void setLevel(final int level)
	{
		if(level <= 4)
		{
			this.level = level;
		}
		// Patterns: level 1 gives 1,0,1,0, level 2 gives 1,0,0,1, level 3 gives 1,0,1,1 and level
		// 4 turns all four on; any other value clears them.
		switch(level)
		{
		case 1:
			this.slotFlags[0] = 1;
			this.slotFlags[1] = 0;
			this.slotFlags[2] = 1;
			this.slotFlags[3] = 0;
			break;
		case 2:
			this.slotFlags[0] = 1;
			this.slotFlags[1] = 0;
			this.slotFlags[2] = 0;
			this.slotFlags[3] = 1;
			break;
		case 3:
			this.slotFlags[0] = 1;
			this.slotFlags[1] = 0;
			this.slotFlags[2] = 1;
			this.slotFlags[3] = 1;
			break;
		case 4:
			this.slotFlags[0] = 1;
			this.slotFlags[1] = 1;
			this.slotFlags[2] = 1;
			this.slotFlags[3] = 1;
			break;
		default:
			this.slotFlags[0] = 0;
			this.slotFlags[1] = 0;
			this.slotFlags[2] = 0;
			this.slotFlags[3] = 0;
			break;
		}
	}

	public Integer[] getSlotFlags()
	{
		return this.slotFlags;
	}

	public int getBonus()
	{
		return this.bonus;
	}

	public void setBonus(final int bonus)
	{
		this.bonus = bonus;
	}

	// Shifts the flags one place to the right, the last one wrapping to the front.
	public void rotate()
	{
		// For 1,0,1,1 the last flag wraps to the front, giving 1,1,0,1.
		final int val = this.slotFlags[3];
		for(int i = 3; i > 0; --i)
		{
			this.slotFlags[i] = this.slotFlags[i - 1];
		}
		this.slotFlags[0] = val;
		++this.rotations;
		// A rotation makes the slot sendable again by clearing the sent flag.
		this.sent = false;
	}

	public int getRotations()
	{
		return this.rotations;
	}

	public boolean isLocked()
	{
		return this.locked;
	}

	public void setLocked(final boolean locked)
	{
		this.locked = locked;
	}
}
