/*
 * Delivers named messages to observers held through weak references, so registering does not keep
 * an observer alive. Observers are grouped by their own name field. postNotification calls
 * onMessage on each live observer in the group for a name and drops cleared references as it meets
 * them, while removeObserver takes an observer out and deletes groups that become empty.
 */
package com.garsanex.android.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationCenter {
	private static final NotificationCenter instance = new NotificationCenter(); 
	public static NotificationCenter defaultCenter()
	{
		return instance;
	}
	
	protected NotificationCenter()
	{
		observers = new HashMap<String, ArrayList<WeakReference<NotificationObserver>>>();
		currentRemoved = false;
	}
	
	public void postNotification(String name, Object object, Object userInfo)
	{
		ArrayList<WeakReference<NotificationObserver>> list = observers.get(name);
		if (list == null)
			return;
		
		int count = list.size();
		// Walks from the end, so removing the current entry, whether it was cleared or the
		// observer removed itself from onMessage, does not shift entries still to be visited.
		for (int i = count-1; i >= 0;  --i)
		{
			WeakReference<NotificationObserver> r = list.get(i);
			NotificationObserver observer = r.get();
			// Records which observer is being called, so removeObserver can tell when it removes
			// that one.
			currentObserver = observer;
			
			if (observer != null)
				observer.onMessage(object, userInfo);
			else 
				list.remove(i);
			
			if (currentRemoved)
				currentRemoved = false;
		}
		currentObserver = null;
	}
	
	public void addObserver(NotificationObserver observer)
	{
		if (observer == null)
			return;
		
		String name = observer.name;
		if (!observers.containsKey(name))
			observers.put(name, new ArrayList<WeakReference<NotificationObserver>>());
		
		List<WeakReference<NotificationObserver>> list = observers.get(name);
		for (WeakReference<NotificationObserver> ref : list)
		{
			// Adding the same object twice keeps a single reference.
			if (ref.get() == observer)
				return;
		}
		
		list.add(new WeakReference<NotificationObserver>(observer));
	}
	
	public void removeObserver(NotificationObserver observer)
	{
		if (observer == null)
			return;
		
		if (observer == currentObserver)
			currentRemoved = true;
		
		String name = observer.name;
		
		List<WeakReference<NotificationObserver>> list = observers.get(name);
		if (list != null)
		{
			int l = list.size();
			for (int i = l-1; i >= 0; --i)
			{
				WeakReference<NotificationObserver> r = list.get(i);
				tempObserver = r.get();
				// Removes cleared references met from the end and stops once the target is removed.
				if (tempObserver == null)
					list.remove(i);
				else if (tempObserver == observer)
				{
					list.remove(i);
					break;
				}
			}
			
			// Empty groups are dropped, and addObserver creates a fresh list for the name if it is
			// used again.
			if (list.isEmpty())
			{
				observers.remove(name);
			}
		}
	}
	
	private HashMap<String, ArrayList<WeakReference<NotificationObserver>>> observers;
	private NotificationObserver currentObserver;
	private static NotificationObserver tempObserver;
	private boolean currentRemoved;
}
