/*
 * Holds one weapon's combat stats (damage, heal, their min/max ranges, damage-change hits, damage
 * reduction and increase, lifesteal, type) and its cooldown timing, built from or restored into a
 * string-keyed map. The constructor and load parse the same keys, and save writes them back,
 * skipping zero values. Timing works in seconds: usage time plus cooldown is compared against the
 * current clock divided by 1000. A single static flag, shared by every instance, changes that
 * comparison for all weapons at once.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;

import java.util.HashMap;

public class Weapon {
    /**
     * Static, so it applies to every Weapon; when true, timeLeftToReset ignores the cooldown and
     * measures only from the usage time.
     */
    private static boolean CHEAT_FLAG = false;

    private String mId;
    private int mDamage;
    private int mMinDamage;
    private int mMaxDamage;
    private int mHeal;
    private int mMinHeal;
    private int mMaxHeal;
    /**
     * Cooldown and usage time share the unit of System.currentTimeMillis()/1000, i.e. seconds; a
     * usage time of 0 marks the weapon as reset.
     */
    private long mCooldown;
    private long mUsageTime;
    private boolean _needPlaySoundClick = true;

    private int mChangeDamageHits;
    private int mReduceDamageValue;
    private int mIncreaseDamageValue;
	private int mLifesteal;
	private String mWeaponType;

	/**
	 * Only keys present in the map are assigned; absent numeric fields stay 0 and absent strings
	 * stay null.
	 */
	public Weapon(HashMap<String, Object> map)
    {
        if(map.containsKey("id"))
            mId = String.valueOf(map.get("id"));
        if(map.containsKey("weapon_type"))
            mWeaponType = String.valueOf(map.get("weapon_type"));
        if(map.containsKey("cooldown"))
            mCooldown = AndroidHelpers.getLongValue(map.get("cooldown"));
        if(map.containsKey("usageTime"))
            mUsageTime = AndroidHelpers.getLongValue(map.get("usageTime"));
        if(map.containsKey("min_damage"))
            mMinDamage = AndroidHelpers.getIntValue(map.get("min_damage")) ;
        if(map.containsKey("max_damage"))
            mMaxDamage = AndroidHelpers.getIntValue( map.get("max_damage"));
        if(map.containsKey("min_heal"))
            mMinHeal = AndroidHelpers.getIntValue(map.get("min_heal"));
        if(map.containsKey("max_heal"))
            mMaxHeal = AndroidHelpers.getIntValue(map.get("max_heal"));
        if(map.containsKey("hits"))
            mChangeDamageHits = AndroidHelpers.getIntValue(map.get("hits"));
        if(map.containsKey("reduce_damage"))
            mReduceDamageValue = AndroidHelpers.getIntValue(map.get("reduce_damage"));
        if(map.containsKey("increase_damage"))
            mIncreaseDamageValue = AndroidHelpers.getIntValue(map.get("increase_damage"));
		if (map.containsKey("lifesteal"))
			mLifesteal = AndroidHelpers.getIntValue((map.get("lifesteal")));

        // This must run after min/max parsing, because the fallback is their integer midpoint: min
        // 3 and max 8 give (3+8)/2 = 5, and with neither key present damage becomes 0.
        if (map.containsKey("damage"))
            mDamage = AndroidHelpers.getIntValue(map.get("damage"));
        else
            mDamage = (mMinDamage + mMaxDamage) / 2;
        if (map.containsKey("heal"))
            mHeal = AndroidHelpers.getIntValue(map.get("heal"));
        else
            mHeal = (mMinHeal + mMaxHeal) / 2;
    }

    /**
     * Returns seconds until the weapon can be used again; a value of zero or less means ready.
     * Example: usage 1000, cooldown 60, now 1030 gives 1000+60-1030 = 30. With the static flag
     * set, the same numbers give 1000-1030 = -30, so the weapon is ready at once.
     */
    public long timeLeftToReset() {
        long timeLeft = mUsageTime + mCooldown - (System.currentTimeMillis() /1000);
        if(!CHEAT_FLAG)
            return timeLeft;
        else
            return mUsageTime - (System.currentTimeMillis() / 1000);
    }

    /**
     * Zeroing usage time makes timeLeftToReset return cooldown minus the current time in seconds,
     * which is negative for any cooldown smaller than the present clock value, so the weapon reads
     * as ready.
     */
    public void reset() {
        mUsageTime = 0;
    }

    /**
     * Changes the timing rule for every Weapon instance, not just one.
     */
    static public void setCheatFlag(boolean cheat) {
        CHEAT_FLAG = cheat;
    }

    static public boolean getCheatFlag() { return CHEAT_FLAG; }

    /**
     * Unlike the constructor, fields whose keys are absent keep their current values, except
     * damage and heal, which are always reassigned from the map or from the min/max midpoint.
     */
    public void load(HashMap<String, Object> map) {
        if(map.containsKey("id"))
            mId = String.valueOf(map.get("id"));
        // Usage time is read here even without the key; when the key exists it is read again below
        // as a long, which replaces this value.
        mUsageTime = AndroidHelpers.getIntValue(map.get("usageTime"));

        if(map.containsKey("weapon_type"))
            mWeaponType = String.valueOf(map.get("weapon_type"));
        if(map.containsKey("cooldown"))
            mCooldown = AndroidHelpers.getLongValue(map.get("cooldown"));
        if(map.containsKey("usageTime"))
            mUsageTime = AndroidHelpers.getLongValue(map.get("usageTime"));
        if (map.containsKey("min_damage"))
            mMinDamage = AndroidHelpers.getIntValue(map.get("min_damage"));
        if (map.containsKey("max_damage"))
            mMaxDamage = AndroidHelpers.getIntValue(map.get("max_damage"));
        if (map.containsKey("min_heal"))
            mMinHeal = AndroidHelpers.getIntValue(map.get("min_heal"));
        if (map.containsKey("max_heal"))
            mMaxHeal = AndroidHelpers.getIntValue(map.get("max_heal"));
        if (map.containsKey("hits"))
            mChangeDamageHits = AndroidHelpers.getIntValue(map.get("hits"));
        if (map.containsKey("reduce_damage"))
            mReduceDamageValue = AndroidHelpers.getIntValue(map.get("reduce_damage"));
        if (map.containsKey("increase_damage"))
            mIncreaseDamageValue = AndroidHelpers.getIntValue(map.get("increase_damage"));
		if (map.containsKey("lifesteal"))
			mLifesteal = AndroidHelpers.getIntValue((map.get("lifesteal")));

        // A map without "damage" recomputes the midpoint, so a value set earlier through setDamage
        // is replaced on load.
        if (map.containsKey("damage"))
            mDamage = AndroidHelpers.getIntValue(map.get("damage"));
        else
            mDamage = (mMinDamage + mMaxDamage) / 2;
        if (map.containsKey("heal"))
            mHeal = AndroidHelpers.getIntValue(map.get("heal"));
        else
            mHeal = (mMinHeal + mMaxHeal) / 2;
    }

    /**
     * id and usageTime are always written; every other field is written only when non-zero or
     * non-null. Because a damage or heal of 0 is left out, loading the map back derives it from
     * min and max. For example, damage 0 with min 4 and max 6 loads as 5.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", mId);
        map.put("usageTime", mUsageTime);
        if (mWeaponType != null) map.put("weapon_type", mWeaponType);
        if (mDamage != 0) map.put("damage", mDamage);
        if (mHeal != 0) map.put("heal", mHeal);
        if (mCooldown != 0) map.put("cooldown", mCooldown);

        if (mMinDamage != 0) map.put("min_damage", mMinDamage);
        if (mMaxDamage != 0) map.put("max_damage", mMaxDamage);
        if (mMinHeal != 0) map.put("min_heal", mMinHeal);
        if (mMaxHeal != 0) map.put("max_heal", mMaxHeal);
        if (mChangeDamageHits != 0) map.put("hits", mChangeDamageHits);
        if (mReduceDamageValue != 0) map.put("reduce_damage", mReduceDamageValue);
        if (mIncreaseDamageValue != 0) map.put("increase_damage", mIncreaseDamageValue);
		if (mLifesteal != 0) map.put("lifesteal", mLifesteal);

        return map;
    }

    public String id() {
        return mId;
    }

    public int damage() {
        return mDamage;
    }
    public int min_damage() {
        return mMinDamage;
    }
    public int max_damage() {return mMaxDamage;}
    public int heal() {
        return mHeal;
    }
    public int min_heal() {
        return mMinHeal;
    }
    public int max_heal() {
        return mMaxHeal;
    }

    public int getChangeDamageHits() {
        return mChangeDamageHits;
    }
    public int getReduceDamageValue() {
        return mReduceDamageValue;
    }
    public int getIncreaseDamageValue() {
        return mIncreaseDamageValue;
    }

    public long coolDown() {
        return mCooldown;
    }

    public void setUsageTime(long time) {
        mUsageTime = time;
    }

    public long usageTime() {
        return mUsageTime;
    }

    public void setDamage(int damage) {mDamage = damage;}
    public void setMinDamage(int minDamage) {mMinDamage = minDamage;}
    public void setMaxDamage(int maxDamage) {mMaxDamage = maxDamage;}
    public void setHeal(int heal) {mHeal = heal;}
    public void setMinHeal(int minHeal) {mMinHeal = minHeal;}
    public void setMaxHeal(int maxHeal) {mMaxHeal = maxHeal;}
    public void setCoolDown(long coolDown) {mCooldown = coolDown;}

    /**
     * True once timeLeftToReset is zero or less, that is, when the cooldown has run out, or, with
     * the static flag set, whenever usage time is not in the future.
     */
    public boolean isNeedPlaySoundClick() {
        long timeLeft = timeLeftToReset();
        return timeLeft <= 0;
    }

    public void setReduceDamageValue(int value) {mReduceDamageValue = value;}
    public void setIncreaseDamageValue(int value) {mIncreaseDamageValue = value;}
    public void setChangeDamageHits(int hits) {mChangeDamageHits = hits;}


    public String getWeaponType() {
        return mWeaponType;
    }

    public void setWeaponType(String weaponType) {
        this.mWeaponType = weaponType;
    }

    public int getLifesteal() {
        return mLifesteal;
    }

    public void setLifesteal(int lifesteal) {
        this.mLifesteal = lifesteal;
    }
}
