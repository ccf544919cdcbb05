/*
 * Chooses which resource this exchange walker asks for and which it hands out, from an ordered
 * list of necessary resources and the walker's mType. Type 1 takes a random pair of neighbouring
 * entries, type 0 sets only the given resource to the first entry, and type 2 sets only the needed
 * resource to the last entry.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;

import org.cocos2d.types.CGPoint;

public class LinearExchangeWalker extends ExchangeWalker
{

	public LinearExchangeWalker(LogicMap map, CGPoint center, int type, ArrayList<String> necessary, int steps)
	{
		super(map, center, type, necessary, steps); 
	}
	
	@Override
	public boolean generateResources() 
	{
		if (mType == 1)
		{
			ServiceLocator.getMap().getPersonController().getPersons();
			ArrayList<String> walkersData = new ArrayList<String>();
			ArrayList<String> availablePairs = getAllAvailablePair();
			Collections.shuffle(availablePairs);
			// walkersData starts empty here, so this holds whenever at least one pair exists, and
			// the first pair of the shuffled list is taken.
			if (walkersData.size() < availablePairs.size())
			{
				for (String pair : availablePairs)
				{
					if (! walkersData.contains(pair))
					{
						String [] resources = pair.split(":");
						mNeedResource = resources[0];
						mGiveResource = resources[1];
						return true;
					}
				}
			}
		}
		else if (mType == 0)
		{	
			mGiveResource = mNecessaryResources.get(0);
			return true;
		}
		else if (mType == 2)
		{
			mNeedResource = mNecessaryResources.get(mNecessaryResources.size() - 1);
			return true;
		}
		// Any other mType, or a list too short to form a pair under type 1, yields false with both
		// resources untouched.
		return false;
	}

	@Override
	public ArrayList<String> getAllAvailablePair()
	{
		ArrayList<String> availablePairs = new ArrayList<String>();
		// Pairs neighbouring entries as "need:give": [a, b, c] gives "a:b" and "b:c"; a list of
		// zero or one entries gives an empty list.
		for(int i = 0; i < mNecessaryResources.size() - 1; i++)
		{
			String need = mNecessaryResources.get(i);
			String give = mNecessaryResources.get(i+1);
			availablePairs.add(need + ":" + give);
		}
		return availablePairs;
	}
}
