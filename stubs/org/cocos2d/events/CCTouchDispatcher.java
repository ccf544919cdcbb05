// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.events;

import java.util.ArrayList;

import android.view.MotionEvent;

/**
 * Hands the view's motion events to the registered delegates, lowest priority value first.
 * Targeted delegates come first: one that answers true to ccTouchesBegan claims the touch and gets
 * its moves and end; if it swallows, the delegates after it get nothing. Standard delegates then get
 * every event until one answers true. setDispatchEvents(false) drops all events.
 */
public class CCTouchDispatcher {
    private static final CCTouchDispatcher instance = new CCTouchDispatcher();

    private static class Handler {
        final CCTouchDelegateProtocol delegate;
        final int priority;
        final boolean targeted;
        final boolean swallows;
        boolean claimed;

        Handler(CCTouchDelegateProtocol delegate, int priority, boolean targeted, boolean swallows) {
            this.delegate = delegate;
            this.priority = priority;
            this.targeted = targeted;
            this.swallows = swallows;
        }
    }

    private final ArrayList<Handler> targetedHandlers = new ArrayList<Handler>();
    private final ArrayList<Handler> standardHandlers = new ArrayList<Handler>();
    private boolean dispatchEvents = true;

    public static CCTouchDispatcher sharedDispatcher() {
        return instance;
    }

    public boolean getDispatchEvents() {
        return dispatchEvents;
    }

    public void setDispatchEvents(boolean b) {
        dispatchEvents = b;
    }

    private static void insert(ArrayList<Handler> list, Handler h) {
        int i = 0;
        while (i < list.size() && list.get(i).priority <= h.priority)
            i++;
        list.add(i, h);
    }

    public void addTargetedDelegate(CCTouchDelegateProtocol delegate, int priority, boolean swallowsTouches) {
        removeDelegate(delegate);
        insert(targetedHandlers, new Handler(delegate, priority, true, swallowsTouches));
    }

    public void addDelegate(CCTouchDelegateProtocol delegate, int priority) {
        removeDelegate(delegate);
        insert(standardHandlers, new Handler(delegate, priority, false, false));
    }

    public void removeDelegate(CCTouchDelegateProtocol delegate) {
        for (ArrayList<Handler> list : new ArrayList[] { targetedHandlers, standardHandlers })
            for (int i = list.size() - 1; i >= 0; i--)
                if (list.get(i).delegate == delegate)
                    list.remove(i);
    }

    private static final int BEGAN = 0, MOVED = 1, ENDED = 2, CANCELLED = 3;

    private static boolean call(CCTouchDelegateProtocol d, int phase, MotionEvent event) {
        switch (phase) {
        case BEGAN:
            return d.ccTouchesBegan(event);
        case MOVED:
            return d.ccTouchesMoved(event);
        case ENDED:
            return d.ccTouchesEnded(event);
        default:
            return d.ccTouchesCancelled(event);
        }
    }

    /** Called with the view's motion events on the main thread. */
    public void dispatch(MotionEvent event) {
        if (!dispatchEvents)
            return;
        int phase;
        boolean last = false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            phase = BEGAN;
            break;
        case MotionEvent.ACTION_MOVE:
            phase = MOVED;
            break;
        case MotionEvent.ACTION_UP:
            last = true;
            phase = ENDED;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            phase = ENDED;
            break;
        case MotionEvent.ACTION_CANCEL:
            last = true;
            phase = CANCELLED;
            break;
        default:
            return;
        }
        boolean swallowed = false;
        for (Handler h : new ArrayList<Handler>(targetedHandlers)) {
            if (!targetedHandlers.contains(h))
                continue;
            if (phase == BEGAN) {
                if (call(h.delegate, phase, event)) {
                    h.claimed = true;
                    swallowed = h.swallows;
                }
            } else if (h.claimed) {
                call(h.delegate, phase, event);
                swallowed = h.swallows;
            }
            if (swallowed)
                break;
        }
        if (last)
            for (Handler h : targetedHandlers)
                h.claimed = false;
        if (swallowed)
            return;
        for (Handler h : new ArrayList<Handler>(standardHandlers))
            if (standardHandlers.contains(h) && call(h.delegate, phase, event))
                break;
    }
}
