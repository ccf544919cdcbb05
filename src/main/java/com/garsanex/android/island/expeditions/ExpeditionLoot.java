/*
 * A plain record for one expedition loot entry, holding a name, type, time and value plus a flag
 * marking it applied, which toMap and fromMap turn into and back from a string-keyed map for
 * saving.
 */
package com.garsanex.android.island.expeditions;

import com.garsanex.android.common.CommonUtils;

import java.util.HashMap;

public class ExpeditionLoot
{
	public boolean visible;
	private String name;
	private String type;
	private float time;
	private float value;
	private boolean applied;

	public ExpeditionLoot()
	{
		// The name is left null here; only the type gets the "empty" placeholder.
		this.type = "empty";
		this.time = 0.0f;
		this.value = 0.0f;
		this.applied = false;
	}

	public ExpeditionLoot(final String name, final String type, final float time, final float value)
	{
		this.name = name;
		this.type = type;
		this.time = time;
		this.value = value;
		this.applied = false;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public float getTime()
	{
		return this.time;
	}

	public void setTime(final float time)
	{
		this.time = time;
	}

	public float getValue()
	{
		return this.value;
	}

	public void setValue(final float value)
	{
		this.value = value;
	}

	public HashMap<String, Object> toMap()
	{
		final HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("name", this.getName());
		data.put("type", this.getType());
		data.put("time", this.getTime());
		data.put("value", this.getValue());
		// The applied flag is saved under the key "apply", which fromMap reads back.
		data.put("apply", this.applied);
		return data;
	}

	public void fromMap(final HashMap<String, Object> data)
	{
		// Expects the keys written by toMap; name and type must be strings or the cast fails.
		this.name = (String) data.get("name");
		this.type = (String) data.get("type");
		this.time = CommonUtils.toFloat(data.get("time"));
		this.value = CommonUtils.toFloat(data.get("value"));
		this.applied = CommonUtils.toBoolean(data.get("apply"));
	}

	/**
	 * Nothing here clears the flag again except loading a map whose "apply" is false.
	 */
	public void markApplied()
	{
		this.applied = true;
	}

	public boolean isApplied()
	{
		return this.applied;
	}
}
