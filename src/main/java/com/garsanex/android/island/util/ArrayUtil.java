/*
 * Static helpers for list searching, weighted random choice, list intersection and array resizing.
 */
package com.garsanex.android.island.util;

import com.garsanex.android.common.AndroidHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public final class ArrayUtil
{

	/**
	 * Returns the index of the first element strictly greater than value, else the last index, or
	 * -1 for an empty list. Elements must be Integers. For [10,20,30], value 15 gives 1, value 10
	 * gives 1 and value 35 gives 2.
	 */
	public static int findMinIdx(ArrayList m, long value)
    {
        int idx = -1;
        int parsedValue;
		for(Object object : m)
		{
			++idx;
            parsedValue = (Integer) object;
			if(value < parsedValue)
            {
                break;
            }
		}

        return idx;
    }

    /**
     * Picks an index weighted by each map's "probability" string, accumulated against r in [0,1).
     * For example, weights 0.2, 0.5 and 0.3 with r=0.6 give index 1. If the weights sum below r,
     * the last index wins. All-zero weights fall back to a uniform pick, which throws for an empty
     * list.
     */
    public static int getRandomIndex(ArrayList<Object> items)
    {
        double r = Math.random();

        double accum = 0.;
        int idx = 0;

        Iterator it = items.iterator();
        while (it.hasNext())
        {
            HashMap cure = (HashMap)it.next();

            String key = (String)cure.get("probability");
            
            accum += AndroidHelpers.getDoubleValue(key);
            if (r <= accum)
            {
                return idx;
            }

            ++idx;
        }

        if (accum == 0.0)
        {
            Random random = new Random();
            return random.nextInt(items.size());
        }
        else
        {
            return idx - 1;
        }
    }

	/**
	 * Keeps list1's order and duplicates, matching by list2.contains, which uses equals.
	 */
	public static <T> ArrayList<T> intersection(ArrayList<T> list1, ArrayList<T> list2) {
	    ArrayList<T> list = new ArrayList<T>();

	    for (T t : list1) {
	        if(list2.contains(t)) {
	            list.add(t);
	        }
	    }

	    return list;
	}

    /**
     * Truncates or pads with zeros to newLength; a non-positive length throws.
     */
    public static int[] copyOf(int[] original, int newLength)
    {
        if(newLength <= 0)
            throw new IllegalArgumentException();

        int[] copy = new int[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(newLength, original.length));

        return copy;
    }

    /**
     * Same as the int version but pads with nulls.
     */
    public static String[] copyOf(String[] original, int newLength)
    {
        if(newLength <= 0)
            throw new IllegalArgumentException();

        String[] copy = new String[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(newLength, original.length));

        return copy;
    }
}
