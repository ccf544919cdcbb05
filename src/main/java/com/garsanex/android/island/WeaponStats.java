/*
 * Holds one weapon's combat numbers and usage timing, read from a property map and written back to
 * one by toMap. Remaining cooldown is worked out in seconds from the stored usage time, the
 * cooldown and the current clock, and isExpired turns that into a ready check.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;

import java.util.HashMap;

public class WeaponStats {
	/**
	 * When true, getRemainingTime treats usageTime as the end time itself and ignores cooldown.
	 */
	private static boolean useAbsoluteTime = false;
	private long usageTime;
	private long cooldown;
	private int damage;
	private int minDamage;
	private int maxDamage;
	private int heal;
	private int minHeal;
	private int maxHeal;
	private int hits;
	private int reduceDamage;
	private int increaseDamage;
	private int lifesteal;
	private String id;
	private String weaponType;
	private boolean enabled;

	/**
	 * Every key is optional, and missing ones stay zero or null. damage and heal fall back to the
	 * integer mean of their min and max: min_damage 3 and max_damage 8 give 5.
	 */
	public WeaponStats (final HashMap<String, Object> props) {
		this.enabled = true;
		if(props.containsKey("id")) {
			this.id = String.valueOf(props.get("id"));
		}
		if(props.containsKey("weapon_type")) {
			this.weaponType = String.valueOf(props.get("weapon_type"));
		}
		if(props.containsKey("cooldown")) {
			cooldown = CommonUtils.toLong(props.get("cooldown"));
		}
		if(props.containsKey("usageTime")) {
			usageTime = CommonUtils.toLong(props.get("usageTime"));
		}
		if(props.containsKey("min_damage")) {
			minDamage = CommonUtils.toInt(props.get("min_damage"));
		}
		if(props.containsKey("max_damage")) {
			maxDamage = CommonUtils.toInt(props.get("max_damage"));
		}
		if(props.containsKey("min_heal")) {
			minHeal = CommonUtils.toInt(props.get("min_heal"));
		}
		if(props.containsKey("max_heal")) {
			maxHeal = CommonUtils.toInt(props.get("max_heal"));
		}
		if(props.containsKey("hits")) {
			hits = CommonUtils.toInt(props.get("hits"));
		}
		if(props.containsKey("reduce_damage")) {
			reduceDamage = CommonUtils.toInt(props.get("reduce_damage"));
		}
		if(props.containsKey("increase_damage")) {
			increaseDamage = CommonUtils.toInt(props.get("increase_damage"));
		}
		if(props.containsKey("lifesteal")) {
			lifesteal = CommonUtils.toInt(props.get("lifesteal"));
		}
		if(props.containsKey("damage")) {
			damage = CommonUtils.toInt(props.get("damage"));
		} else {
			damage = (minDamage + maxDamage) / 2;
		}
		if(props.containsKey("heal")) {
			heal = CommonUtils.toInt(props.get("heal"));
		} else {
			heal = (minHeal + maxHeal) / 2;
		}
	}

	public long getRemainingTime () {
		// Seconds left: a usage time of 1000, a cooldown of 300 and a clock of 1200 seconds leave
		// 100.
		final long time = usageTime + cooldown - System.currentTimeMillis() / 1000L;
		return useAbsoluteTime ? (usageTime - System.currentTimeMillis() / 1000L) : time;
	}

	public void setCooldown (final long time) {
		cooldown = time;
	}

	/**
	 * With a usage time of 0, the remaining time becomes the cooldown minus the current epoch
	 * seconds. That stays at or below zero unless the cooldown is at least that large, so the
	 * weapon reads as expired.
	 */
	public void resetUsage () {
		usageTime = 0;
	}

	public HashMap<String, Object> toMap () {
		// id and usageTime are always written, and other fields only when non-zero or non-null,
		// matching the constructor's optional keys. A zero damage with non-zero min and max is not
		// written, so reloading yields the mean again: damage 0 with 3 and 8 comes back as 5.
		final HashMap<String, Object> modifications = new HashMap<String, Object>();
		modifications.put("id", id);
		modifications.put("usageTime", usageTime);
		if(weaponType != null) {
			modifications.put("weapon_type", weaponType);
		}
		if(damage != 0) {
			modifications.put("damage", damage);
		}
		if(heal != 0) {
			modifications.put("heal", heal);
		}
		if(cooldown != 0) {
			modifications.put("cooldown", cooldown);
		}
		if(minDamage != 0) {
			modifications.put("min_damage", minDamage);
		}
		if(maxDamage != 0) {
			modifications.put("max_damage", maxDamage);
		}
		if(minHeal != 0) {
			modifications.put("min_heal", minHeal);
		}
		if(maxHeal != 0) {
			modifications.put("max_heal", maxHeal);
		}
		if(hits != 0) {
			modifications.put("hits", hits);
		}
		if(reduceDamage != 0) {
			modifications.put("reduce_damage", reduceDamage);
		}
		if(increaseDamage != 0) {
			modifications.put("increase_damage", increaseDamage);
		}
		if(lifesteal != 0) {
			modifications.put("lifesteal", lifesteal);
		}
		return modifications;
	}

	public String getId () {
		return id;
	}

	public int getDamage () {
		return damage;
	}

	public void setUsageTime (final long time) {
		usageTime = time;
	}

	public long getCooldown () {
		return cooldown;
	}

	public long getUsageTime () {
		return usageTime;
	}

	public void setDamage (final int nDamage) {
		damage = nDamage;
	}

	/**
	 * Ready once the remaining time reaches zero or goes below it.
	 */
	public boolean isExpired () {
		return getRemainingTime() <= 0;
	}
}
