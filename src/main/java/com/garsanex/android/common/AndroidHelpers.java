/*
 * Static helpers with no shared state: they coerce loosely typed values into numbers or booleans,
 * look up string resources with fallbacks, make random values, format numbers and durations,
 * convert between hex strings, bytes and ints, and derive an int from the app's signing signature
 * and version code. Each method works alone. The duration formatters get their unit suffixes from
 * Game.getStringById. secondsToString and secondsToStringShort pick between Helpers.timeStr and
 * this class's own formatters.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.BonusDropItem;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;

public class AndroidHelpers {
    public static final String EMPTY_STRING = "";

    /**
     * Returns the manifest version code, or -1 when the package manager cannot find this package.
     */
    public static int getBuildVersion(Activity activity)
    {

    	int buildVersion=-1;
    	try
        {
    		buildVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
    	
    	catch(PackageManager.NameNotFoundException ex)
        {
            
        }
    	return buildVersion;


    }


    /**
     * Numbers are truncated toward zero, so 3.9 gives 3. Strings must parse as whole ints, so
     * "3.5" gives 0. Null and any other type also give 0.
     */
    public static int getIntValue(Object value) {
		if(value == null)
			return 0;
		
		if(value instanceof Number)
			return ((Number)value).intValue();
		
		if(value instanceof String) {
			try {
				return Integer.parseInt((String)value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

    /**
     * Same rules as getIntValue, at long width. A failed parse leaves result at its initial 0.
     */
    public static long getLongValue(Object value) {
		long result = 0;
		if (value != null) {
			if (value instanceof Number)
				result = ((Number)value).longValue();
			else if (value instanceof String) {
				try {
					result = Long.parseLong((String)value);
				} catch (NumberFormatException e) {
				}
			}
		}
		return result;
	}

    public static float getFloatValue(Object value) {
		if(value == null)
			return 0.0f;
		if(value instanceof Number)
			return ((Number)value).floatValue();
		// Unlike the other converters, this parse has no catch, so an unparsable string throws
		// NumberFormatException to the caller.
		if(value instanceof String)
			return Float.parseFloat((String)value);
		return 0.0f;
	}

    public static double getDoubleValue(Object value)	{
		double result = 0;
		if(value != null)	{
			if(value instanceof Number)
				result = ((Number)value).doubleValue();
			else if(value instanceof String) {
				try {
					result = Double.parseDouble((String)value);
				}
				catch(NumberFormatException e)	{}
			}

		}
		return result;
	}

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case. Any other string, null or
     * non-Boolean object gives false.
     */
    public static boolean getBooleanValue(Object value) {
		if(value == null)
			return false;
		
		if(value instanceof Boolean)
			return (Boolean)value;
		
		if(value instanceof String)	{
			try {
				return Boolean.parseBoolean((String)value);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		return false;
	}

    /**
     * The multiplier falls in (1-change, 1+change], and the cast truncates. With value 1000 and
     * change 0.1 the result lies between 900 and 1100.
     */
    public static long randomAdjustValue(long value, double change) {

        double m = (1-2*Math.random())*change+1;
        return (long)(value*m);
    }

    /**
     * Looks the name up in the given Resources but reads the text through the activity. If no
     * string has that name, the name itself is returned so callers always get displayable text.
     */
    public static String getStringByIdResource(Resources resources, Activity activity, String resourceName) {
        int resourceID = resources.getIdentifier(resourceName, "string", activity.getPackageName());
        if (resourceID != 0) {
            try {
                return activity.getString(resourceID);
            } catch(Exception e) {
            }
        }
        return resourceName;
    }

    public static String getStringById(Activity activity, String resourceName) {
        Resources resources = activity.getResources();
        int resourceID = resources.getIdentifier(resourceName, "string", activity.getPackageName());
        if (resourceID != 0) {
            try {
                return activity.getString(resourceID);
            } catch(Exception e) {
            }
        }
        return resourceName;
    }

    /**
     * Falls back to the literal "no_translation" when the id is not found.
     */
    public static String getStringById(Activity activity, int resourceID) {
        Resources resources = activity.getResources();
        String resourceName = "no_translation";
        try {
            resourceName = resources.getString(resourceID);
        }catch (Resources.NotFoundException e)
        {

        }
        return resourceName;
    }

    /**
     * Existence means the name resolves to a non-zero id and that id can be read without an
     * exception.
     */
    public static boolean isStringResourceExists(Activity activity, String name) {
        Resources resources = activity.getResources();
        int resourceID = resources.getIdentifier(name, "string", activity.getPackageName());
        if (resourceID != 0) {
            try {
                activity.getString(resourceID);
                return true;
            } catch(Exception e) {
            }
        }
        return false;
    }

    /**
     * Max is exclusive when max > min: min 1, max 5 yields 1 to 4. When min equals max the result
     * is always min.
     */
    public static int random_int(int min, int max) {
        return (int) (min + Math.random() * (max - min));
    }

    /**
     * Range is [value1, value2), because Math.random never returns 1.
     */
    public static float randomFloat(float value1, float value2) {
        return (float)Math.random()*(value2-value1)+value1;
    }

    public static  String formatNumberWithComas(long value) {
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return formatter.format(value);
    }

    /**
     * The length check counts a minus sign, so 1234 stays "1234", 12345 becomes "12 345", and
     * -1234 becomes "-1 234".
     */
    public static String formatNumberWithComas2(long n)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');

        if (String.valueOf(n).length() > 4)
        {
            DecimalFormat formatter = new DecimalFormat("###,###,###", symbols);
            return formatter.format(n);
        }
        else
            return String.valueOf(n);
    }

    /**
     * Shows only the largest non-zero unit, truncated. 3700 gives 1 plus the hour suffix, and 59
     * gives 59 plus the seconds suffix. Zero gives 0 plus the seconds suffix. A negative input
     * gives a negative secs and falls through to null.
     */
    public static String timeStrOneDigit(int sec)
    {
        int secs = sec%60;
        int minutes = (sec/60)%60;
        int hours = (sec/60/60)%24;
        int days = sec/60/60/24;

        if (days>0)
            return String.format("%d%s", days, Game.getStringById(R.string.dayChar));

        if (hours>0)
            return String.format("%d%s", hours, Game.getStringById(R.string.hourChar));

        if (minutes>0)
            return String.format("%d%s", minutes, Game.getStringById(R.string.minChar));

        if (secs>=0)
            return String.format("%d%s", secs, Game.getStringById(R.string.secChar));

        return null;
    }


    /**
     * Hours are not wrapped into days. 3725 gives "1:02:05", 125 gives "2:05", and 90000 gives
     * "25:00:00".
     */
    public static String timeStr(int sec)
    {
        int secs = sec%60;
        int minutes = (sec/60)%60;
        int hours = sec/60/60;

        if (hours>0)
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        else
            return String.format("%d:%02d", minutes, secs);
    }


    /**
     * Once hours are present, seconds are dropped: 3725 gives 1 hour 2 minutes. 120 gives only the
     * minute part, 125 adds " 5" with the seconds suffix, and 45 gives only seconds.
     */
    public static String timeStrShort(int sec)
    {

        int secs = sec%60;
        int minutes = (sec/60)%60;
        int hours = sec/60/60;

        if (hours>0)
            return String.format("%d%s %d%s", hours, Game.getStringById(R.string.hourChar), minutes, Game.getStringById(R.string.minChar));

        if (minutes>0)
        {
            if (secs==0)
                return String.format("%d%s", minutes, Game.getStringById(R.string.minChar));
            else
                return String.format("%d%s %d%s", minutes, Game.getStringById(R.string.minChar), secs, Game.getStringById(R.string.secChar));
        }
        else
            return String.format("%d%s", secs, Game.getStringById(R.string.secChar));
    }

    /**
     * Every comma-separated piece must be an int after trimming. An empty piece, as in "1,,2",
     * throws NumberFormatException.
     */
    public static  ArrayList<Integer> parseStringToNumericArray(String input)
    {
        String[] separated = input.split(",");
        ArrayList<Integer> parsedArray = new ArrayList<Integer>(separated.length);

        for (String s:separated)
        {
           Integer num = Integer.parseInt(s.trim());
           parsedArray.add(num);
        }
        return parsedArray;

    }

    /**
     * The string needs an even length, with two hex digits per byte: "0aff" gives {0x0a, 0xff}. An
     * odd length reads past the end on its last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Needs 0 <= start <= end <= src.length. The result has end-start bytes and end is exclusive.
     */
    public static byte[] copyOfRange(byte[] src,int start,int end)
    {
        byte[] newData = new byte[end-start];
        for(int i=start; i<end;++i)
            newData[i-start] =src[i];
        return newData;
    }

    public static Bitmap decodeImage(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for 32-bit ARGB pixels. decodeStream returns null when the stream cannot be
        // decoded.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * An empty string returns true, because the loop never runs. Character.isDigit also accepts
     * non-ASCII digits.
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
     * Builds size false flags, then sets true at the first trueCount positions of a shuffled index
     * list. For size 5 and trueCount 2, exactly two random slots are true. trueCount above size
     * throws IndexOutOfBoundsException.
     */
    public static ArrayList<Boolean> randomBollArray(int size, int trueCount)
    {
        ArrayList<Boolean> result = new ArrayList<Boolean>(size);
        ArrayList<Integer> list = new ArrayList<Integer>();

        for(int i = 0; i < size; ++i) {
            list.add(i, i);
            result.add(i, new Boolean(false));
        }

        Collections.shuffle(list);

        for (int i=0; i<trueCount; ++i)
        {
            int index = list.get(i);
            result.set(index, new Boolean(true));
        }

        return result;
    }

    public static String getString(String string, String defaultString)
    {
        if (string==null || string.length()==0)
            return defaultString;
        else
            return string;
    }

    /**
     * Only durations over one full day go to Helpers.timeStr. Exactly 86400 still goes to timeStr,
     * giving "24:00:00".
     */
    public static String secondsToString(int seconds)
    {
        if(seconds>60*60*24)
            return Helpers.timeStr(seconds, true);
        else
            return AndroidHelpers.timeStr(seconds);
    }


    public static String secondsToStringShort(int seconds)
    {
        if(seconds>60*60*24)
            return Helpers.timeStr(seconds, true);
        else
            return AndroidHelpers.timeStrShort(seconds);
    }

    /**
     * Returns -1 when either package lookup or the signature read throws.
     */
    public static int getAppHashCode(Context context) {
        int salt = 0;
        int versionCode = 0;
        // XOR key (placeholder values)
        byte xorArray[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            salt = pinfo.signatures[0].hashCode();
            PackageInfo versionPinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Only the low 8 bits of the version code are kept, so version codes 1 and 257 give
            // the same value.
            versionCode = versionPinfo.versionCode & 0xFF;

            byte saltArr[] = intToByteArray(salt);

            for (int i = 0; i < xorArray.length; ++i) {
                xorArray[i] ^= saltArr[i % saltArr.length];
            }
        }   catch(Exception e)  {
            e.printStackTrace();
            return -1;
        }

        // Shifts bind tighter than XOR, so this is salt XORed with the version byte repeated in
        // all four bytes. With version byte 0x05 the result is salt ^ 0x05050505.
        return versionCode << 24 ^ (salt ^ versionCode ^ versionCode << 8 ^ versionCode << 16);
    }

    /**
     * Output follows dropOrderArray. Items whose drop name is not listed are left out, and a name
     * listed twice adds its items twice.
     */
    public static ArrayList<BonusDropItem> sortItems(ArrayList<BonusDropItem> items, ArrayList<String> dropOrderArray) {

        ArrayList<BonusDropItem> sortedArray = new ArrayList<BonusDropItem>();

        for (String dropName : dropOrderArray) {
            for (BonusDropItem item : items) {
                if (item.getDropName().equals(dropName))
                    sortedArray.add(item);
            }
        }

        return sortedArray;
    }

    /**
     * Little-endian: 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] intToByteArray(int a) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (a & 0xFF);
        ret[1] = (byte) ((a >> 8) & 0xFF);
        ret[2] = (byte) ((a >> 16) & 0xFF);
        ret[3] = (byte) ((a >> 24) & 0xFF);
        return ret;
    }


}
