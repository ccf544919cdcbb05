/*
 * Detects changes to tracked values and flags certain installed packages. Values are kept in
 * mVariables only in encoded form: getLongCode swaps a Long's 32-bit halves and XORs it with
 * sXorValue, and getLongVar XORs and swaps back. checkVarialbleIntegrity compares a caller's value
 * with the stored code, either exactly or, given an offset, by allowing limited growth, and logs
 * each mismatch through LogManager. checkAndUpdateVar checks the previous value and then stores
 * the new one. testCheatApps scans installed packages against three static lists and returns a bit
 * mask.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VarChecker {
    
    /**
     * Matched by exact package name in testCheatApps, except the third list, which is matched by
     * prefix.
     */
    private static ArrayList<String> sCheatPackages = new ArrayList<String>();
    private static ArrayList<String> sFakePaymentsPackages = new ArrayList<String>();
    private static ArrayList<String> sBlueStacksPackages = new ArrayList<String>();
    
    private static final long sXorValue = 0x976a7ee263dd513aL;
    
    public static final int FLAG_HAS_CHEAT_APPS = 1;
    public static final int FLAG_HAS_FAKE_PAYS_APPS = 1 << 1;
    public static final int FLAG_HAS_BLUESTACKS_APPS = 3;
    
    
    static
    {
        sCheatPackages.add("com.cih.gamecih");
        sCheatPackages.add("com.cih.gamecih2");
        sCheatPackages.add("idv.aqua.bulldog");
        sCheatPackages.add("de.gonzo.paradise_trainer");
        sCheatPackages.add("stericson.busybox");
        sCheatPackages.add("org.reverse.android.pitrainer");
        sCheatPackages.add("com.dimonvideo.luckypatcher");
        sCheatPackages.add("com.cih.game_cih");
        sCheatPackages.add("com.hexview.android.gamespector");
        sCheatPackages.add("pl.aqua.gameguardian");
        sCheatPackages.add("modded.haxplorer.bySPARDA");
        sCheatPackages.add("cn.mc1.sq");
        sCheatPackages.add("org.sbtools.gamehack");
        sCheatPackages.add("pl.Nyki.DaX");
        sCheatPackages.add("com.slash.gamebuster");
        sCheatPackages.add("org.jajaz.cheater_demo");
        sCheatPackages.add("com.gmd.speedtimelite");
        sCheatPackages.add("com.gmd.speedtime");
        sCheatPackages.add("com.felixheller.sharedprefseditor");
       
        sFakePaymentsPackages.add("cc.cz.madkite.freedom");
        
        sBlueStacksPackages.add("com.bluestacks");        
    }
    
    /**
     * Deterministic, so putVariable and the exact comparison in checkVarialbleIntegrity always
     * produce the same code for equal Longs.
     */
    private Long getLongCode(long val)
    {
        // the high word is shifted down with sign extension, unlike in getLongVar
        long a = (val << 32) | (val >> 32);
        return a ^ sXorValue;
    }
    
    private Object getVariableCode(Object obj)
    {
        if(obj instanceof Long)
            return getLongCode((Long)obj);
        return null;
    }
    
    private Long getLongVar(long val)
    {
        // Undoes the XOR before swapping, and masks the shifted high half so that sign bits cannot
        // spread into the upper word.
        val = val ^ sXorValue;
        long a = (val << 32) | ((val >> 32) & 0XFFFFFFFFL);        
        return  a;
    }
    
    private Object getVariable(Object obj)
    {
        if(obj instanceof Long)
            return getLongVar((Long)obj);
        return null;
    }
    
    private Activity mActivity;
    private HashMap<String, Object> mVariables;
    
    public VarChecker(Activity activity)
    {
        mActivity = activity;
        mVariables = new HashMap<String, Object>();
    }
    
    /**
     * Returns the live map rather than a copy, so later puts also change what the caller holds.
     */
    public HashMap<String, Object> save()
    {
        return mVariables;
    }
    
    /**
     * Null keeps the current map; otherwise the given map is adopted as is, and its values must
     * already be encoded.
     */
    public void load(HashMap<String, Object> vars)
    {
        if(vars != null)
            mVariables = vars;
    }
    
    public void reset()
    {
        mVariables.clear();
    }
    
    private void addLogEntry(String name, Object value, Object valueReal)
    {
        LogManager.instance().logEvent("cheatActivity", 
                "param", name, 
                "expectedValue", value, 
                "realValue", valueReal);
    }
    
    public int testCheatApps()
    {
        PackageManager packageManager = mActivity.getPackageManager();
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        
        int result = 0;
        
        for (ApplicationInfo applicationInfo : apps) {

            String appName = applicationInfo.packageName;
            // Skips system and updated system apps, so only user-installed packages can set a
            // flag.
            if((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0)
            {
                if (sCheatPackages.contains(appName))
                    result |= FLAG_HAS_CHEAT_APPS;
                
                if (sFakePaymentsPackages.contains(appName))
                    result |= FLAG_HAS_FAKE_PAYS_APPS;
                
                // Cutting the name to the length of the list's first entry turns contains into a
                // prefix match; names shorter than that entry are compared whole.
                String appNameStart = appName.substring(0, Math.min(appName.length(), sBlueStacksPackages.get(0).length()));
                if (sBlueStacksPackages.contains(appNameStart))
                    result |= FLAG_HAS_BLUESTACKS_APPS;
            }   
        }
        
        return result;
    }
    
    public boolean checkVarialbleIntegrity(String key, Object value)
    {
        return checkVarialbleIntegrity(key, value, Long.MIN_VALUE);
    }
    
    /**
     * Long.MIN_VALUE selects an exact match of encoded codes; any other offset decodes the stored
     * Long and passes when value minus stored is below offset, e.g. stored 100 with offset 10
     * passes 105 and fails 115. A missing key or a class mismatch fails, and value must be
     * non-null.
     */
    public boolean checkVarialbleIntegrity(String key, Object value, long offset)
    {
        Object savedValue = mVariables.get(key);
       
        boolean check = false;
        if(savedValue != null && savedValue.getClass().equals(value.getClass()))
        {
            if(offset == Long.MIN_VALUE)
                check = savedValue.equals(getVariableCode(value));
            else
                check = compareVariables(savedValue, value, offset);
        }                
        
        // Logs the decoded stored value, or null when none was stored, next to the value supplied.
        if (!check)
            addLogEntry(key, getVariable(savedValue), value);                       
        
        return check;
    }

    private boolean compareVariables(Object backupValue, Object newValue, long offset) {
        boolean check = true;
        if(backupValue instanceof Long)
        {
            Long backupVal = getLongVar((Long)backupValue);
            long val = (Long)newValue - backupVal;
            check = val < offset;
        }
        return check;        
    }
    
    public boolean checkAndUpdateVar(String key, Object prevVal, Object val)
    {        
        return checkAndUpdateVar(key, prevVal, val, Long.MIN_VALUE);
    }
    
    /**
     * Stores val even when the check fails, so later checks compare against the new value.
     */
    public boolean checkAndUpdateVar(String key, Object prevVal, Object val, long offset)
    {        
        boolean check = checkVarialbleIntegrity(key, prevVal, offset);
        putVariable(key, val);
        return check;
    }
    
    /**
     * Non-Long values are stored as null, so hasVariable reports the key while every integrity
     * check on it fails.
     */
    public void putVariable(String key, Object value)
    {
        mVariables.put(key, getVariableCode(value));
    }
    
    public void removeVariable(String key)
    {
        mVariables.remove(key);
    }
    
    public boolean hasVariable(String key)
    {
        return mVariables.containsKey(key);
    }
}
