/*
 * Detects tampering in two ways: it scans installed non-system packages against fixed name lists
 * into a bit mask, and it keeps an in-memory map of long values held in an encoded form that are
 * later checked against expected values. Callers store a value with storeParam, or use
 * checkParamAndReport, which checks the old value and then stores a new one. Any failed check is
 * logged through EventLogger with the key and both values. The static lists are filled once when
 * the class loads, while the map belongs to each instance and can be replaced or cleared.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheatDetector
{
    private Activity activity;
    private static ArrayList<String> cheatPackages;

    private static ArrayList<String> trainerPackages;

    private static ArrayList<String> emulatorPackages;

    private HashMap<String, Object> cheatParams;

    // Swaps the 32-bit halves and XORs with a fixed mask
    private Long obfuscateLong( long source ) {
        // Worked example for a positive source before the XOR: 0x0000000100000002 shifted and
        // combined gives 0x0000000200000001.
        long obfuscated = ( ( (source >> 32) & 0x00000000ffffffff ) | ( ( source << 32 ) & 0xffffffff00000000L ) ) ^ 0x976a7ee263dd513aL;
        return obfuscated;
    }

    /**
     * Only Long values are encoded. Any other type, including null, becomes null, so storing a
     * non-Long puts null in the map.
     */
    private Object obfuscate( Object source ) {
        if ( source instanceof Long )
        {
            return obfuscateLong( (Long) source );
        }
        else
        {
            return null;
        }
    }

    private Long deobfuscateLong( long source ) {
        long obfuscated = source ^ 0x976a7ee263dd513aL;
        long deobfuscated = ( (obfuscated >> 32) & 0x00000000ffffffffL ) | ( ( obfuscated << 32 ) & 0xffffffff00000000L );
        return deobfuscated;
    }

    /**
     * Non-Long input, including null for a missing key, yields null, so reports about absent keys
     * carry null as the stored value.
     */
    private Object deobfuscate( Object source ) {
        if ( source instanceof Long )
        {
            return deobfuscateLong( (Long) source );
        }
        else
        {
            return null;
        }
    }

    /**
     * Packages in the first two lists match by exact name, while the emulator entry matches as a
     * prefix in scanInstalledCheats.
     */
    static
    {
        cheatPackages = new ArrayList<String>();
        cheatPackages.add("com.cih.gamecih");
        cheatPackages.add("com.cih.gamecih2");
        cheatPackages.add("idv.aqua.bulldog");
        cheatPackages.add("de.gonzo.paradise_trainer");
        cheatPackages.add("stericson.busybox");
        cheatPackages.add("org.reverse.android.pitrainer");
        cheatPackages.add("com.dimonvideo.luckypatcher");
        cheatPackages.add("com.cih.game_cih");
        cheatPackages.add("com.hexview.android.gamespector");
        cheatPackages.add("pl.aqua.gameguardian");
        cheatPackages.add("modded.haxplorer.bySPARDA");
        cheatPackages.add("cn.mc1.sq");
        cheatPackages.add("org.sbtools.gamehack");
        cheatPackages.add("pl.Nyki.DaX");
        cheatPackages.add("com.slash.gamebuster");
        cheatPackages.add("org.jajaz.cheater_demo");
        cheatPackages.add("com.gmd.speedtimelite");
        cheatPackages.add("com.gmd.speedtime");
        cheatPackages.add("com.felixheller.sharedprefseditor");
        trainerPackages = new ArrayList<String>();
        trainerPackages.add("cc.cz.madkite.freedom");
        emulatorPackages = new ArrayList<String>();
        emulatorPackages.add("com.bluestacks");
    }

    /**
     * The map starts empty, and the activity is used only to reach the package manager.
     */
    public CheatDetector(Activity main)
    {
        activity = main;
        cheatParams = new HashMap<String, Object>();
    }

    public HashMap<String, Object> getCheatParams()
    {
        return cheatParams;
    }
    public void setCheatParams(HashMap<String, Object> cheatParams)
    {
        // A null argument is ignored so the map is never null; the given map is kept by reference,
        // so later stores write into the caller's map.
        if (cheatParams != null) this.cheatParams = cheatParams;
    }
    public void clearCheatParams()
    {
        cheatParams.clear();
    }

    /**
     * checkParam passes the decoded stored value as the second argument and the expected value as
     * the third.
     */
    private void reportCheat(String param, Object space, Object defspace)
    {
        EventLogger.getInstance().logEvent("cheatActivity", "param", param, "expectedValue", space, "realValue", defspace);
    }

    /**
     * Returns 0 when nothing matches; only apps that are neither system apps nor updated system
     * apps are examined.
     */
    public int scanInstalledCheats()
    {
        int complexFlag = 0;
        int flags = PackageManager.GET_META_DATA;
        List<ApplicationInfo> applications = activity.getPackageManager().getInstalledApplications(flags);
        for (ApplicationInfo info : applications)
        {
            String packageName = info.packageName;
            if (((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) && ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0))
            {
                if (cheatPackages.contains(packageName))
                {
                    complexFlag |= 1;
                }
                if (trainerPackages.contains(packageName))
                {
                    complexFlag |= 2;
                }
                // The package name is cut to the length of the first emulator entry, so any
                // package starting with that entry matches, and shorter names are compared whole.
                if(emulatorPackages.contains(packageName.substring(0, Math.min(packageName.length(), emulatorPackages.get(0).length()))))
                {
                    // ORing 3 sets both low bits, the same result as a cheat match plus a trainer
                    // match.
                    complexFlag |= 3;
                }

            }
        }
        return complexFlag;
    }

    /**
     * Returns true only when the key is stored with the same class as space and the value passes
     * either an exact match, when maxError is Long.MIN_VALUE, or the tolerance test. Every false
     * result, including a missing key, is reported. If the key is present, space must not be null,
     * because its class is read.
     */
    public boolean checkParam(String key, Object space, long maxError)
    {
        boolean result = false;
        Object realObj = (Object)cheatParams.get(key);
        if (realObj != null)
        {
            // Stored values are encoded Longs or null, so space must be a Long for the comparison
            // to proceed.
            if (realObj.getClass().equals(space.getClass()))
            {
                if (maxError == Long.MIN_VALUE)
                {
                    // Encodes the expected value and compares the encoded forms, so the stored
                    // value never needs decoding here.
                    result = realObj.equals(obfuscate(space));
                }
                else
                {
                    result = isWithinTolerance(realObj, space, maxError);
                }
            }
        }
        if (!result)
        {
            reportCheat(key, deobfuscate(realObj), space);
        }
        return result;

    }

    /**
     * Fails only when the expected value minus the decoded stored value is at least maxError. With
     * expected 100 and maxError 10, a stored 95 gives delta 5 and passes, a stored 85 gives 15 and
     * fails, and a stored 200 gives -100 and passes. Non-Long values always pass.
     */
    private boolean isWithinTolerance(Object realObj, Object space, long maxError) {
        boolean result = true;
        if ( realObj instanceof Long )
        {
            long realDeObfuscated = deobfuscateLong( (Long) realObj );
            long delta = (Long)space - realDeObfuscated;
            if (delta >= maxError)
            {
                result = false;
            }
        }
        return result;
    }

    public boolean checkParamAndReport(String key, Object space, Object defspace, long maxError)
    {
        boolean result = checkParam(key, space, maxError);
        // The new value is stored whatever the check returned, so the next check on this key
        // compares against defspace.
        storeParam(key, defspace);
        return result;
    }

    public void storeParam( String key, Object defspace ) {
        // Overwrites any earlier value for the key.
        cheatParams.put(key, obfuscate( defspace ) );
    }

    public boolean hasParam( String key ) {
        // True even when the stored value is null.
        return cheatParams.containsKey( key );
    }

}
