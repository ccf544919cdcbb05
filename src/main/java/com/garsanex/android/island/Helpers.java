/*
 * Static helpers for the game. They build elapsed-time and duration text from localized unit
 * strings, format numbers with grouping or K/M suffixes, and pick weighted random entries with a
 * single Math.random roll checked against running sums of "probability" values. They also swap
 * sprite textures, run a tagged blink effect, measure text width and parse "x,y" points. The only
 * shared state is the constant blink tag. The time formatters read strings through CCDirector, so
 * the director must already hold an activity or application.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.garsanex.android.common.AndroidHelpers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseSineIn;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGRect;

public final class Helpers
{
	/**
	 * Fixed action tag. It lets disableBlinkNode and a repeated enableBlinkNode find and stop just
	 * the blink loop, leaving the node's other actions running.
	 */
	private static int blinkTag = 23130;
	public static String timePastFrom(long dataSec)
	{
		String strFrom = ""; 
		
		// Date reads dataSec as epoch milliseconds. A time in the future, or less than a second
		// ago, gives the empty string, because every branch needs a positive unit.
		Date last = new Date(dataSec);
		Date today = new Date();

    	long milisec = today.getTime() - last.getTime();

		long sec = milisec / 1000;
		int minutes = (int) (sec / 60);
		int hours = minutes / 60;
		int days = hours / 24;
		// Months count as 30 days and years as 365 days, so those units are approximate.
		int months = days / 30;
		int years = days / 365;
		
		// the largest non-zero unit is shown, rounded up by the remainder of the next smaller unit
		if (years > 0) {
			long diff = years;		
			if(months % 12 >= 6) {
				diff = years + 1;
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_yearsPastFrom), diff);
		}
		else if (months > 0) {
			long diff = months;
			if(days % 30 >= 15) {
				diff = months + 1;	
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_monthsPastFrom), diff);
		}
		else if (days > 0) {
			long diff = days;
			// Example: 1 day 13 hours gives days 1 and hours 37; 37 % 24 = 13 is at least 12, so
			// it reads as 2 days.
			if(hours % 24 >= 12) {
				diff = days + 1;	
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_daysPastFrom), diff);
		}
		else if (hours> 0) {
			long diff = hours;
			if(minutes % 60 >= 30) {
				diff = hours + 1;	
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_hoursPastFrom), diff);
		}
		else if (minutes > 0) {
			long diff = minutes;
			if(sec % 60 >= 30) {
				diff = minutes + 1;	
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_minutesPastFrom), diff);
		}
		else if(sec > 0) {
			long diff = sec;
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_secondsPastFrom), diff);
		}
		
		return strFrom;		
	}

	public static String timePastFromHours(long dataSec)
	{
		String strFrom = ""; 
		
		Date last = new Date(dataSec);
		Date today = new Date();

    	long milisec = today.getTime() - last.getTime();

		long sec = milisec / 1000;
		int minutes = (int) (sec / 60);
		// Uses the same rounding as timePastFrom but stops at hours, so 50 hours is reported in
		// hours rather than as days.
		int hours = minutes / 60;
		
		if (hours> 0) {
			long diff = hours;
			if(minutes % 60 >= 30) {
				diff = hours + 1;	
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_hoursPastFrom), diff);
		}
		else if (minutes > 0) {
			long diff = minutes;
			if(sec % 60 >= 30) {
				diff = minutes + 1;	
			}
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_minutesPastFrom), diff);
		}
		else if(sec > 0) {
			long diff = sec;
			strFrom = String.format(CCDirector.theApp.getString(R.string.soc_secondsPastFrom), diff);
		}
		
		return strFrom;		
	}
	
	 
	public static void changeSpriteWithName(CCSprite spToChange, String name)
	{
		CCTextureCache tc = CCTextureCache.sharedTextureCache();
		// addImage returns the cached texture for the name or loads it. The texture rect is then
		// reset to the full texture size; otherwise the sprite would keep showing the old rect's
		// region.
		CCTexture2D tx = tc.addImage(name);
		spToChange.setTexture(tx);
		CGRect newFrame = CGRect.make(0,0,0,0);
		newFrame.size = tx.getContentSize();
		spToChange.setTextureRect(newFrame);
	}

	public static void enableBlinkNode(CCNode node)
	{
		// Stopping the tagged loop first keeps repeated calls from stacking several blink loops on
		// one node.
		node.stopAction(blinkTag);
		// One blink lasts a second: half a second easing down to opacity 127, then half a second
		// back to 255.
		CCAction action = CCRepeatForever.action(CCSequence.actions(CCEaseSineIn.action(CCFadeTo.action(0.5f, 127)), CCEaseSineOut.action(CCFadeTo.action(0.5f, 255))));
		action.setTag(blinkTag);
		node.runAction(action);
	}
	
	public static void disableBlinkNode(CCNode node)
	{
		node.stopAction(blinkTag);
		// The node must implement CCRGBAProtocol, or the cast throws ClassCastException. Opacity
		// is set back to full because the stopped loop can leave it anywhere between 127 and 255.
		CCRGBAProtocol proto = (CCRGBAProtocol)(node);
		proto.setOpacity(255);
	}
	
	public static String timeStrSecond(int seconds) {
		return timeStrSecond(seconds, false);
	}

	/**
	 * At most two parts are shown, largest first. For example, 90061 seconds is 1 day, 1 hour, 1
	 * minute and 1 second, and gives only the day and hour parts. Days are not capped.
	 */
	public static String timeStrSecond(int seconds, boolean needSeconds) {
		int sec = seconds % 60;
		int minutes = seconds / 60 % 60;
		int hours = seconds / 3600 % 24;
		int days = seconds / 3600 / 24;
		
		Activity activity = CCDirector.sharedDirector().getActivity();
		String minChar = activity.getString(R.string.minChar);
		String hourChar = activity.getString(R.string.hourChar);
		String dayChar = activity.getString(R.string.dayChar);
		String secChar = Game.getStringById("secChar");
		
		int showedTime = 0;
		StringBuilder builderParts = new StringBuilder();
		
		if (days > 0) {
			builderParts.append(String.valueOf(days) + dayChar);
			++showedTime;
		}
		
		if (hours > 0) {
			// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
			if (builderParts.length() > 0) builderParts.append(" ");
			builderParts.append(String.valueOf(hours) + hourChar) ;
			++showedTime;
		}
		
		if (minutes > 0 && showedTime < 2) {
			// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
			if (builderParts.length() > 0) builderParts.append(" ");
			builderParts.append(String.valueOf(minutes) + minChar);
			++showedTime;
		}
		
		// With needSeconds the seconds part appears even at zero, so 120 seconds gives minutes
		// plus a 0 seconds part. Without it, 120 seconds gives minutes only, and 0 seconds gives
		// the empty string.
		if(needSeconds) {
			if (sec >= 0 && showedTime < 2) {
				// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
				if (builderParts.length() > 0) { 
					builderParts.append(" "); 
				}				
				builderParts.append(String.valueOf(sec) + secChar);
			}	
		} else {
			if (sec > 0 && showedTime < 2) {
				// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
				if (builderParts.length() > 0) builderParts.append(" ");
				builderParts.append(String.valueOf(sec) + secChar);
			}
		}
		
		return builderParts.toString();	
	}
	
	
    public static String timeStr(int seconds, int frequantlyThreshold)
    {
    	boolean frequantlyMod = false;
		// Below the threshold the output becomes clock style: minutes without their unit char plus
		// ":ss", so 125 seconds gives "2:05". Otherwise seconds are dropped. Hours are never
		// folded into days and, when present, lead with their unit char.
		if (seconds < frequantlyThreshold) {
			frequantlyMod = true;
		}
				
		int sec = seconds % 60;
		int minutes = seconds / 60 % 60;
		int hours = seconds / 3600;
		
		Activity activity = CCDirector.sharedDirector().getActivity();
		String minChar = activity.getString(R.string.minChar);
		String hourChar = activity.getString(R.string.hourChar);
		String dayChar = activity.getString(R.string.dayChar);
		
		StringBuilder builderParts = new StringBuilder();
		
		if (hours > 0) {
			// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
			if (builderParts.length() > 0) builderParts.append(" ");
			builderParts.append(String.valueOf(hours) + hourChar) ;
		}
		
		if (minutes > 0 || frequantlyMod) {
			// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
			if (builderParts.length() > 0) builderParts.append(" ");
			builderParts.append(new StringBuilder().append(String.valueOf(minutes)).append(frequantlyMod?"":minChar).toString());
		}
		
		if (frequantlyMod) {
			builderParts.append(":" + String.format("%02d", sec));
		}
		
		return builderParts.toString();
    }
	
	public static String timeStr(int seconds, boolean frequantlyMod)
    {
		String strTime = null;
		
		// A day or more gives days plus any non-zero hours, so 93784 seconds is 1 day 2 hours.
		// Shorter spans use a zero-padded clock, so 3725 seconds gives "01:02:05".
		int sec = seconds % 60;
		int minutes = seconds / 60 % 60;
		int hours = seconds / 3600 % 24;
		int days = seconds / 3600 / 24;
		
		Activity activity = CCDirector.sharedDirector().getActivity();
		String minChar = activity.getString(R.string.minChar);
		String hourChar = activity.getString(R.string.hourChar);
		String dayChar = activity.getString(R.string.dayChar);
		
		StringBuilder builderParts = new StringBuilder();
		
		if (days > 0) {
			builderParts.append(String.valueOf(days) + dayChar) ;
			if (hours > 0) {
				// между частями вставляем пробел, если уже есть хотя бы один временной отрезок
				if (builderParts.length() > 0) builderParts.append(" ");
				builderParts.append(String.valueOf(hours) + hourChar) ;
			}
		} else {
			builderParts.append(String.format("%02d:%02d:%02d", hours, minutes, sec));
		}
		
		strTime = builderParts.toString();
		return strTime;
    }
    

    public static String moneyStr(long money)
    {
    	// DecimalFormat with no pattern follows the default locale, so the group separator depends
    	// on it; 1234567 gives "1,234,567" in an English locale.
    	DecimalFormat formater = new DecimalFormat();
    	formater.setGroupingSize(3);
    	formater.setGroupingUsed(true);
    	return formater.format(money);
    }
    
    public static String xpStr(long xp) {
    	long px = xp;
        String postfix = "";
    	
    	// Integer division truncates: 123456 becomes "123K", 123456789 is divided twice to "123M",
    	// and values up to 99999 stay as they are.
    	if (px > 99999) {
    		px = px/1000;
    		postfix = "K";
    		if (px > 99999) {
    			px = px/1000;
    			postfix = "M";
    		}
    	}
    	return String.valueOf(px)+postfix;
    }
    
    public static String strWithType(String type, long value)
    {
    	if (type == null)
    		return "" + value;

    	// "time" values are milliseconds, turned into whole seconds before formatting. A null or
    	// unknown type falls back to the plain number.
    	if (type.equals("time"))
    		return AndroidHelpers.timeStr((int)(value / 1000));

    	if (type.equals("money"))
    		return "$" + moneyStr(value);

    	if (type.equals("money2"))
    		return moneyStr(value);

    	return "" + value;
    }
    
    public static String formatBigNumber(long num)
    {
    	String prefix = "";
    	
    	if( num >= 10000000) {
	    	// beg is the digit count of the millions part. For 12345678, log10(12.345678) floors
	    	// to 1, so beg is 2, giving "12" and "345" and the result "12,345M". For 10000000 the
	    	// tail is "000" and the result is "10M".
	    	int beg = (int)Math.floor(Math.log10((double)num/1000000.0)) + 1;
	    	String beg_s = String.valueOf(num).substring(0, beg);
	    	String end_s = String.valueOf(num).substring(beg, beg + 3);
	    	if(!end_s.equals("000"))
	    		beg_s = beg_s + "," + end_s;
		    prefix = beg_s + "M";
    	}
    	else {
    		prefix = String.valueOf(num);
    	}
    	return prefix;
    }
    
    public static int getRandomIndex(ArrayList<HashMap<String, Object>> probabilities)
    {
    	// One roll in [0,1) is compared with the running sum of weights, so when the weights add
    	// up to 1 each entry wins with its own weight. For 0.2, 0.5, 0.3, a roll of 0.6 passes 0.2
    	// and stops at 0.7, giving index 1. If the sum never reaches the roll, the last index is
    	// returned; an empty list gives -1.
    	int index = 0;
        double chance = Math.random();
        double sum = 0;
        // keeps the previous value when an entry has no usable probability
        double dval = 0;
        for(HashMap<String, Object> p: probabilities) {
                Object val = p.get("probability");
                if(val instanceof Number) {
                        dval = ((Number)p.get("probability")).doubleValue();
                }
                else if(val instanceof String) {
                        dval = Double.parseDouble((String)p.get("probability"));
                }
                sum += dval;
                if(chance <= sum)
                        return index;
                index++;
        }
        return index-1;
    }
    
    public static int getRandomIndex(ArrayList<HashMap<String, Object>> probabilities, ArrayList<Integer> dosubs)
    {
    	// Only the indices in dosubs take part, in list order, and the result is an index into
    	// probabilities. If the roll is never reached, the last listed index is returned; an empty
    	// dosubs gives 0.
    	double chance = Math.random();
    	Integer res=0;
    	double sum = 0;
    	double dval = 0;
    	for(Integer p: dosubs){
    		 dval = AndroidHelpers.getDoubleValue(probabilities.get(p).get("probability"));
    		 sum += dval;
    		 res=p;
    		if(chance <= sum)
            return res;
    	}
    	return res;
    }
    
    public static String getRandomKey(HashMap<String, Object> probabilities) {
    	
    	// Each value must be a map whose "probability" is a Double. HashMap order is unspecified,
    	// but the cumulative test still gives each key its weight as its chance, and any shortfall
    	// below 1 goes to the last key visited. An empty map gives null.
    	double chance = Math.random();
    	String res = null;
    	
    	double sum = 0;
    	for (String key : probabilities.keySet()) {
    		res = key;
    		
    		HashMap<String, Object> val = (HashMap<String, Object>)probabilities.get(key);    		
    		double dval = (Double) val.get("probability");
    		sum += dval;
    		
    		if(chance <= sum)
            return res;
		}
    	
    	return res;
    }
    
    public static ArrayList<String> getRandomKeys(HashMap<String, Object> probabilities) {
    	
    	// One roll is used, and once the running sum reaches it every later key is added as well.
    	// For weights a 0.3, b 0.3, c 0.4 visited in that order, a roll of 0.5 returns b and c.
    	// Which keys come later depends on HashMap iteration order.
    	double chance = Math.random();
    	ArrayList<String> res = new ArrayList<String>();    	
    	double sum = 0;
    	for (String key : probabilities.keySet()) {

    		HashMap<String, Object> val = (HashMap<String, Object>)probabilities.get(key);    		
    		double dval = (Double) val.get("probability");
    		sum += dval;
    		
    		if(chance <= sum) 
    			res.add(key);
		}
    	
    	return res;
    }
    
    
    /*
     * Вычисляет ширину строки текста в пикселях заданного шрифта
     */
    public static int measureStringWidth(String text, int fontSize, String fontName, int typefaceStyle)
    {
    	Paint p = new Paint();
    	// Text size is in pixels, and the float width is truncated to an int.
    	p.setTextSize(fontSize);
    	p.setTypeface(Typeface.create(fontName, typefaceStyle));
    	p.setAntiAlias(true);
    	return (int) p.measureText(text);
    }


	/*
	Translate x,y in String, parse it to Point
	 */
	public static Point parseStringToPoint(String str) {
		Point out = new Point();

		// Expects "x,y" with plain integers. Spaces make parseInt throw NumberFormatException,
		// fewer than two parts throws ArrayIndexOutOfBoundsException, and parts after the second
		// are ignored.
		String[] coords = str.split(",");

		int scoreX = Integer.parseInt(coords[0]);
		int scoreY = Integer.parseInt(coords[1]);

		out.x = scoreX;
		out.y = scoreY;

		return out;
	}

}
