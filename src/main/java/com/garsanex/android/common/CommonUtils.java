/*
 * Static helpers used across the game: lenient conversion of objects to numbers and booleans,
 * string-resource lookups that fall back instead of throwing, random values, number and time
 * formatting, small byte helpers, a value derived from the signing certificate and version code,
 * and reward filtering by name. The helpers are independent of each other except the time
 * formatters: formatTimeShort chooses between Helpers.timeStr and formatDuration, which takes its
 * unit suffixes from Game's localized strings.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.RewardItem;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;

public class CommonUtils
{
    public static int getVersionCode(Activity activity)
    {
        // Stays -1 when the package manager cannot find this package.
        int versionCode = -1;
        try
        {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}
        return versionCode;
    }

    /**
     * Null, unsupported types and unparsable strings all give 0. Numbers are narrowed by intValue,
     * so 3.9 becomes 3.
     */
    public static int toInt(Object object)
    {
        int value = 0;
        if(object != null)
        {
            if(object instanceof Number)
            {
                value = ((Number) object).intValue();
            }
            else if(object instanceof String)
            {
                try
                {
                    value = Integer.parseInt((String) object);
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        return value;
    }

    public static long toLong(Object object)
    {
        if(object != null)
        {
            if(object instanceof Number)
            {
                return ((Number) object).longValue();
            }
            else if(object instanceof String)
            {
                // Unlike toInt, a non-numeric string here throws NumberFormatException to the
                // caller.
                return Long.parseLong((String) object);
            }
        }
        return 0;
    }

    public static float toFloat(Object object)
    {
        if(object != null)
        {
            if(object instanceof Number)
            {
                return ((Number) object).floatValue();
            }
            else if(object instanceof String)
            {
                // A non-numeric string throws NumberFormatException here rather than giving 0.
                return Float.parseFloat((String) object);
            }
        }
        return 0.0f;
    }

    /**
     * Falls back to 0 in the same cases as toInt.
     */
    public static double toDouble(Object object)
    {
        double value = 0;
        if(object != null)
        {
            if(object instanceof Number)
            {
                value = ((Number) object).doubleValue();
            }
            else if(object instanceof String)
            {
                try
                {
                    value = Double.parseDouble((String) object);
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        return value;
    }

    public static boolean toBoolean(Object object)
    {
        boolean value = false;
        if(object != null)
        {
            if(object instanceof Boolean)
            {
                value = (Boolean)object;
            }
            else if(object instanceof String)
            {
                try
                {
                    // parseBoolean gives true only for "true" in any letter case; every other
                    // string, and any Number, gives false.
                    value = Boolean.parseBoolean((String) object);
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        return value;
    }

    public static long randomizeLong(long value, double range)
    {
        // Math.random is in [0, 1), so the factor lies in (1 - range, 1 + range]. For value 100
        // and range 0.1 the result falls between about 90 and 110, truncated toward zero by the
        // cast.
        return (long)(value * (1.0 + (1.0 - (Math.random() * 2.0)) * range));
    }

    /**
     * Looks the name up in the given Resources under the activity's package and returns the name
     * itself when the resource is absent or fails to load.
     */
    public static String getStringByName(Resources resources, Activity activity, String string)
    {
        String value = string;
        int id = resources.getIdentifier(string, "string", activity.getPackageName());
        if(id != 0)
        {
            try
            {
                value = activity.getString(id);
            }
            catch(Exception e){}
        }
        return value;
    }

    /**
     * Same fallback as the overload above, using the activity's own resources.
     */
    public static String getStringByName(Activity activity, String string)
    {
        String value = string;
        int id = activity.getResources().getIdentifier(string, "string", activity.getPackageName());
        if(id != 0)
        {
            try
            {
                value = activity.getString(id);
            }
            catch(Exception e){}
        }
        return value;
    }

    public static String getStringById(Activity activity, int id)
    {
        String value;
        try
        {
            value = activity.getResources().getString(id);
        }
        catch(Resources.NotFoundException e)
        {
            // A missing id yields the literal marker text instead of an exception.
            value = "no_translation";
        }
        return value;
    }

    public static boolean hasStringResource(Activity activity, String name)
    {
        // True only when the identifier exists and its string actually loads.
        boolean hasResource = false;
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        if(id != 0)
        {
            try
            {
                activity.getString(id);
                hasResource = true;
            }
            catch(Exception e){}
        }
        return hasResource;
    }

    public static int randomInt(int from, int to)
    {
        // For from < to the result lies in [from, to); for example, randomInt(0, 3) returns 0, 1
        // or 2. The cast truncates toward zero.
        return (int)(from + (double)(to - from) * Math.random());
    }

    public static float randomFloat(float from, float to)
    {
        // Result lies in [from, to) because Math.random never reaches 1.
        return (float)Math.random() * (to - from) + from;
    }

    public static String formatNumber(long value)
    {
        // Groups digits in threes with the default locale's separator, for example 1234567 becomes
        // 1,234,567 where the separator is a comma.
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return formatter.format(value);
    }

    public static String formatNumberWithSpaces(long value)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        String str = String.valueOf(value);
        // Grouping applies only when the decimal text is longer than four characters, so 1234
        // stays "1234" while 12345 becomes "12 345".
        if(str.length() > 4)
        {
            DecimalFormat formatter = new DecimalFormat("###,###,###", symbols);
            return formatter.format(value);
        }
        else
        {
            return String.valueOf(value);
        }
    }

    /**
     * Takes seconds: 3725 gives "1:02:05" and 125 gives "2:05".
     */
    public static String formatClockTime(int time)
    {
        String formattedTime = "";
        int sec = time % 60;
        int min = (time / 60) % 60;
        int hr = (time / 3600);
        if (hr > 0)
        {
            formattedTime = String.format("%d:%02d:%02d", hr, min, sec);
        }
        else
        {
            formattedTime = String.format("%d:%02d", min, sec);
        }
        return formattedTime;
    }

    /**
     * Takes seconds and uses localized unit suffixes. 3725 shows hours 1 and minutes 2 with the
     * seconds dropped, 120 shows only minutes, 125 shows minutes and seconds, and 45 shows only
     * seconds.
     */
    public static String formatDuration(int time)
    {
        String formattedTime = "";
        int sec = time % 60;
        int min = (time / 60) % 60;
        int hr = (time / 3600);
        if (hr > 0)
        {
            formattedTime = String.format("%d%s %d%s", hr, Game.getStringById(R.string.hourChar),
                    min, Game.getStringById(R.string.minChar));
        }
        else
        {
            if (min > 0)
            {
                if (sec == 0)
                {
                    formattedTime = String.format("%d%s", min, Game.getStringById(R.string.minChar));
                }
                else
                {
                    formattedTime = String.format("%d%s %d%s", min, Game.getStringById(R.string.minChar),
                            sec, Game.getStringById(R.string.secChar));
                }
            }
            else
            {
                formattedTime = String.format("%d%s", sec, Game.getStringById(R.string.secChar));
            }
        }
        return formattedTime;
    }

    public static ArrayList<Integer> parseIntList(String string)
    {
        // Elements are trimmed before parsing; an empty element or any non-integer text throws
        // NumberFormatException.
        String[] array = string.split(",");
        ArrayList<Integer> list = new ArrayList<Integer>(array.length);
        for(String element : array)
        {
            list.add(Integer.parseInt(element.trim()));
        }
        return list;
    }

    public static byte[] copyByteRange (byte data[], int from, int to)
    {
        // Copies the half-open range [from, to). A to below from gives a negative array size and
        // throws, and indices outside data throw too.
        byte byteArray[] = new byte[to - from];
        for (int i = from; i < to; i++) {
            byteArray[i - from] = data[i];
        }
        return byteArray;
    }

    /**
     * Little-endian order: 0x01020304 gives the bytes 04, 03, 02, 01.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        bytes[0] =  (byte) (value & 0xff);
        bytes[1] = (byte)((value >> 8) & 0xff);
        bytes[2] = (byte)((value >> 16) & 0xff);
        bytes[3] = (byte)((value >> 24) & 0xff);

        return bytes;
    }

    public static Bitmap decodeBitmap(InputStream is)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The stream is read but not closed here; the call returns null when the data cannot be
        // decoded.
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * An empty string counts as numeric, and a null string throws.
     */
    public static boolean isNumeric(String str)
    {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * Marks countTrue random positions true by taking the first countTrue entries of a shuffled
     * index list. A countTrue above size throws IndexOutOfBoundsException, and zero or less leaves
     * every entry false.
     */
    public static ArrayList<Boolean> shuffledBooleanList(int size, int countTrue)
    {
        ArrayList<Boolean>list = new ArrayList<Boolean>(size);
        ArrayList<Integer>shuffleIndices = new ArrayList<Integer>();
        for (int i=0; i<size; ++i)
        {
            shuffleIndices.add(i, i);
            list.add(i, new Boolean(false));
        }
        Collections.shuffle(shuffleIndices);
        for (int i=0; i<countTrue; ++i)
        {
            list.set(shuffleIndices.get(i), new Boolean(true));
        }
        return list;
    }

    public static String defaultIfEmpty(String str, String def)
    {
        // Treats null and the empty string alike.
        if (str == null || str.length() == 0) return def;
        return str;
    }

    public static String formatTimeShort(int time)
    {
        // Exactly 86400 seconds still goes to formatDuration; only longer spans use
        // Helpers.timeStr.
        if (time > 86400)
        {
            return Helpers.timeStr(time, true);
        }
        else
        {
            return formatDuration(time);
        }
    }

    // Mixes the signing certificate's hash with the low byte of the version code
    public static int getSignatureHash(Context context)
    {
        int signature = 0;
        byte code[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        try
        {
            // Uses the hashCode of the first signing certificate the package manager reports.
            int check = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode();
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int verBytes = version & 0xff;
            byte[] checkBytes = intToBytes(check);
            for (int i = 0; i<code.length; ++i)
            {
                code[i] = (byte)((int)code[i] ^ (int)checkBytes[i % checkBytes.length]);
            }
            // Equivalent to check XOR the version's low byte repeated in all four bytes; for a low
            // byte of 0x05 the result is check ^ 0x05050505.
            signature = ((int)verBytes << 24) ^ (check ^ (int)verBytes ^ ((int)verBytes << 8) ^ ((int)verBytes << 16));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure, including a missing package or signature, returns -1.
            signature = -1;
        }
        return signature;
    }

    /**
     * The output follows the order of names, then of items within each name; a name listed twice
     * adds its matches twice.
     */
    public static ArrayList<RewardItem> filterItemsByNames(ArrayList<RewardItem> items, ArrayList<String> names)
    {
        ArrayList<RewardItem>result = new ArrayList<RewardItem>();
        for (String name : names)
        {
            for (RewardItem item : items)
            {
                if (item.getDropName().equals(name))
                {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
