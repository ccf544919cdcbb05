/*
 * Delivers named events to EventListener objects through a single process-wide instance. Listeners
 * are held by weak references, so registering one does not keep it alive, and they are grouped by
 * the eventName fixed at their construction. notifyListeners walks a group from the end, calls
 * onEvent on live listeners and prunes collected ones. removeListener can be called while a
 * dispatch is running. No method is synchronized, so all calls are expected on one thread.
 */
package com.garsanex.android.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EventBus
{
    /**
     * This static is only scratch space for removeListener's scan. It holds a strong reference to
     * the last listener inspected until the next scan.
     */
    private static EventListener scannedListener;
    private HashMap<String, ArrayList<WeakReference<EventListener>>> listeners = new HashMap<String, ArrayList<WeakReference<EventListener>>>();
    private static EventBus instance = new EventBus();
    /**
     * Set by removeListener when it removes the listener that is currently inside onEvent, and
     * cleared by notifyListeners after each listener is visited.
     */
    private boolean pendingRemoval = false;
    private EventListener dispatchingListener;

    public static EventBus getInstance()
    {
        return instance;
    }

    protected EventBus()
    {

    }

    public void notifyListeners(String event, Object sender, Object params)
    {
        ArrayList<WeakReference<EventListener>> eventListeners = listeners.get(event);

        if(eventListeners != null)
        {
            // The loop runs backwards so that removing index i, by pruning or by a listener
            // removing itself during onEvent, does not shift the entries still to be visited at
            // lower indices.
            for(int i = eventListeners.size() - 1; i >= 0; --i)
            {
                dispatchingListener = eventListeners.get(i).get();
                if(dispatchingListener != null)
                    dispatchingListener.onEvent(sender, params);
                else
                    eventListeners.remove(i);

                if(pendingRemoval)
                    pendingRemoval = false;
            }

            // Cleared so that a later removeListener outside any dispatch cannot match a stale
            // listener and set pendingRemoval.
            dispatchingListener = null;
        }
    }

    public void addListener(EventListener listener)
    {
        if(listener == null)
            return;

        // The listener's group key is read from its package-private field, so it can only change
        // by constructing a new listener.
        String eventName = listener.eventName;
        if(!listeners.containsKey(eventName))
        {
            listeners.put(eventName, new ArrayList<WeakReference<EventListener>>());
        }

        ArrayList<WeakReference<EventListener>> eventListeners = listeners.get(eventName);
        // Duplicates are detected by reference identity, so adding the same object twice keeps one
        // entry. Collected entries are not pruned on this path.
        for(Iterator i = eventListeners.iterator(); i.hasNext();)
        {
            WeakReference<EventListener> l = (WeakReference<EventListener>)i.next();
            if(l.get() == listener)
            {
                return;
            }
        }

        eventListeners.add(new WeakReference<EventListener>(listener));
    }

    public void removeListener(EventListener listener)
    {
        if(listener == null)
            return;

        if(listener == dispatchingListener)
            pendingRemoval = true;
        
        String eventName = listener.eventName;
        ArrayList<WeakReference<EventListener>> eventListeners = listeners.get(eventName);
        if(eventListeners != null)
        {
            for(int i = eventListeners.size() - 1; i >= 0; --i)
            {
                scannedListener = eventListeners.get(i).get();
                // Removes collected entries scanning from the end and stops at the first matching
                // entry; stale entries below it remain.
                if(scannedListener == listener)
                {
                    eventListeners.remove(i);
                    break;
                }
                if(scannedListener == null)
                    eventListeners.remove(i);
            }

            // An empty group's key is dropped, and addListener recreates the list the next time a
            // listener for that event is added.
            if(eventListeners.isEmpty())
                listeners.remove(eventName);
        }
    }
}
