/*
 * Shows a column of tappable event icons built from the item repository's displayable events of
 * types 0 and 4. The column is capped at maxVisibleEvents, and when events overflow the last slot
 * becomes a "more" entry that opens EventsWindow. Each icon's tag is its index in activeEvents,
 * and timerLabels maps event ids to the clock text objects that a(float) rewrites from live
 * repository data. rebuildList runs at construction and again on each "NotificationEventsChanged"
 * bus event. Placement, relocation and removal actions slide the panel off to the left, a finished
 * or cancelled placement slides it back, and canInteract gates taps meanwhile.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.dialogs.EventsWindow;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.render.DisplaySettings;
import com.garsanex.android.island.services.ItemRepository;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.TouchLayer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.d.j;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;
import org.cocos2d.a.f;
import org.cocos2d.f.b;
import org.cocos2d.h.c;
import org.cocos2d.h.d;
import org.cocos2d.opengl.g;

public class EventsPanelLayer extends b implements f {
    org.cocos2d.g.a_2 iconLayer;
    private int maxVisibleEvents;
    /**
     * False while hidden or while a building is placed during the tutorial; onIconClicked ignores
     * taps until show sets it back.
     */
    private boolean canInteract = true;
    private float density = c.h().b().getResources().getDisplayMetrics().density;
    private final float padding = 10.0f * 1;
    private final org.cocos2d.m.f winSize = c.h().i();
    /**
     * Clock text objects keyed by event id. Only icons that are not the "more" entry and have no
     * custom icon are entered, and rebuildList clears the map before each rebuild.
     */
    private HashMap<Integer, d> timerLabels = new HashMap<Integer, d>();
    /**
     * Extra nodes keyed by event id. Each rebuild reattaches them to their event's icon, and they
     * are hidden or revealed together with the panel.
     */
    private HashMap<Integer, org.cocos2d.h.f> eventNodes = new HashMap<Integer, org.cocos2d.h.f>();
	/**
	 * Filled only by loadEvents; its order decides the icon order and the index each icon's tag
	 * refers to.
	 */
	private ArrayList<GameEvent> activeEvents = new ArrayList<GameEvent>();
    private EventListener eventsChangedListener;
    EventListener[] actionListeners;
	public EventsPanelLayer()
	{
		super();

        eventsChangedListener = new EventListener("NotificationEventsChanged")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                // The rebuild is wrapped in a callback that receives a GL10 instead of running
                // inside onEvent itself.
                g.a().a(new g.a_2() {
                    @Override
                    public void a(GL10 gl) {
                        rebuildList();
                    }
                });
            }
        };

        EventBus.getInstance().addListener(eventsChangedListener);
        // The visible count must be known before the first rebuildList, whose loop is capped by
        // it.
        computeVisibleCount();
        rebuildList();

        org.cocos2d.a.d_2.a().a(this, this, 1.0f, false);

        actionListeners = new EventListener[6];
        actionListeners[0] = new EventListener("ActionPlaceOk")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                show(true);
            }
        };

        actionListeners[1] = new EventListener("ActionPlaceCancel")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                show(true);
            }
        };

        actionListeners[2] = new EventListener("ActionPlaceRoad")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                hide(true);
            }
        };

        actionListeners[3] = new EventListener("ActionPlaceBuilding")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                // During the tutorial the panel stays on screen but stops accepting taps. The next
                // ActionPlaceOk or ActionPlaceCancel calls show, which restores canInteract.
                if (TutorialManager.getInstance().isOver())
                    hide(true);
                else
                    canInteract = false;
            }
        };

        actionListeners[4] = new EventListener("ActionRelocateBuilding")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                hide(true);
            }
        };

        actionListeners[5] = new EventListener("ActionRemoveStuff")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                hide(true);
            }
        };
    }

    private void computeVisibleCount() {
        // The numerator subtracts the same top margin rebuildList starts from, plus a bottom
        // margin of 80 times the scale factor, and the cast truncates. Example: winSize.b 720,
        // density 2 and scale factor 1 give (720 - 5 - 70 - 80) / 212 = 2.66, so two icons. A
        // result at or below zero leaves the panel empty.
        float count = (winSize.b - 5 - 35 * density - 80 * DisplaySettings.getScaleFactor()) / (density * 106);
        maxVisibleEvents = (int) count;
    }

    /**
     * Stops the listener and the timer when the panel is discarded, instead of waiting for
     * finalize.
     */
    @Override
    public void cleanup() {
        EventBus.getInstance().removeListener(eventsChangedListener);
        org.cocos2d.a.d_2.a().b(this);
        super.cleanup();
    }

    @Override
	protected void finalize() throws Throwable
	{
        // The bus listener is added in the constructor, so it is removed here and in cleanup
        // rather than in onExit.
        EventBus.getInstance().removeListener(eventsChangedListener);
        org.cocos2d.a.d_2.a().b(this);
		super.finalize();
	}

	private void loadEvents()
	{
		ItemRepository itemRepository = ServiceLocator.getItemRepository();
		ArrayList<GameEvent> allEvents = itemRepository.getItemsByType(0);
		// Cleared first so a reload never keeps events from the previous one; type 0 events are
		// added before type 4 events.
		activeEvents.clear();

        for(GameEvent item : allEvents)
		{
			if(item.isDisplayable())
				activeEvents.add(item);
		}

		ArrayList<GameEvent> allRunningEvents = itemRepository.getItemsByType(4);

		for(GameEvent item : allRunningEvents)
		{
			if(item.isDisplayable())
			{
                activeEvents.add(item);
			}
		}
	}

	private void rebuildList()
	{
        // Timer entries point at text objects about to be removed, so they are dropped before the
        // children go.
        timerLabels.clear();
        removeAllChildren(true);
	    loadEvents();
	    if (activeEvents.isEmpty() == false)
	    {
	        iconLayer = new TouchLayer();
	   		iconLayer.setPosition(0, 0);
	   		iconLayer.setAnchorPoint(0, 0);

            float offsetY = winSize.b - 5 - 35 * density;
            boolean newInMore = false;
            for (int i = 0; i < Math.min(activeEvents.size(), maxVisibleEvents); i++) {
                // Only the last visible slot becomes the "more" entry, and only when events
                // overflow. Example: five events with maxVisibleEvents 3 draw indexes 0 and 1
                // normally and turn index 2 into "more".
                boolean addMore = activeEvents.size() > maxVisibleEvents && i == maxVisibleEvents-1;
                if (addMore) {
                    // Scans the hidden events after this slot and stops at the first new one, so
                    // the "more" icon carries the new badge whenever any hidden event is new.
                    for (int j = i+1; j < activeEvents.size() && !newInMore; j++)
                        if (activeEvents.get(j).isNew())
                            newInMore = true;
                }
                offsetY = addEventItem(offsetY, i, addMore, newInMore);
            }

	        if(iconLayer.getChildren() != null)
	        {
                addChild(iconLayer);
                // Fills the clock texts at once instead of leaving them blank until the next
                // refresh.
                a(0.0f);
	        }
	    }
    }

    /**
     * Returns the next row's top Y. Returns offsetY unchanged without placing an icon if the event
     * has no bitmap.
     */
    protected float addEventItem(float offsetY, int eventIndex, boolean moreButton, boolean newInMore) {
        GameEvent event = activeEvents.get(eventIndex);
        float padding = 4 * density;

        Bitmap origin = event.getBitmap();
        if (origin == null) return offsetY;
        // With a custom icon, the event's own bitmap is the whole button, and none of the time
        // text, badge or timer entry below is added.
        boolean hasCustomIcon = event.getOptions().containsKey("customIcon");

        Bitmap background = origin;
        if (!hasCustomIcon)
            background = ServiceLocator.getAssetLoader().loadBitmap("events/event_back.png");

        org.cocos2d.h.g itemSprite = new org.cocos2d.h.g(background, null);
        org.cocos2d.g.c iconItem = org.cocos2d.g.c.a(itemSprite, new org.cocos2d.h.g(background, null), null, new NoOpCallback() {
                @Override
                public void invoke(Object pSender) {
                    onIconClicked(pSender);
                }
            }, "invoke");
        // The tag is the index into activeEvents that onIconClicked reads back.
        iconItem.setTag(eventIndex);
        iconItem.setAnchorPoint(0, 1);
        iconItem.setPosition(10, offsetY);

        iconLayer.addChild(iconItem);

        if (!hasCustomIcon) {
            org.cocos2d.h.g eventSprite = new org.cocos2d.h.g(origin, null);
            eventSprite.setAnchorPoint(0, 0);
            eventSprite.setPosition(3, 24);
            iconItem.addChild(eventSprite);

            // Half the background width; the texts are centered on this x.
            int anchorPositionX = (int)(itemSprite.getContentSize().a) / 2;

            String time = "";
            org.cocos2d.h.g gsprt = null;
            org.cocos2d.m.i color;
            if(moreButton) {
                gsprt = new org.cocos2d.h.g("events/moreevents_arrow.png");
                gsprt.setAnchorPoint(0,0);

                color = org.cocos2d.m.i.a(100, 50, 11);
                time = c.h().b().getString(R.string.moreWord);
                // Shifts the center left by half the arrow's width so text plus arrow sit
                // centered. Example: background width 60 and arrow width 10 give 30 - 5 = 25.
                anchorPositionX = (int)(anchorPositionX - gsprt.getContentSize().a / 2);
            } else {
                // Seconds left, since getTimeEnd is compared with the current time in whole
                // seconds.
                long timerValue = event.getTimeEnd() - System.currentTimeMillis() / 1000;
                time = IslandUtils.formatClock((int) timerValue, true);
                // An empty formatted clock is replaced by a space so the text object is never
                // created from an empty string.
                if(time.length() <= 0)
                    time = " ";
                color = org.cocos2d.m.i.a(87, 41, 0);

                // Status 4 replaces the clock with the short expired text.
                if(event.getStatus() == 4) {
                    time = Localization.getLocalizedString("eventExpiredShort");
                }
            }

            org.cocos2d.h.f labelNode = org.cocos2d.h.f.node();

            d minutes = d.a(time, "DroidSansMono", 13, 1);
            int minutesAlign = (int) (anchorPositionX - minutes.getContentSize().a/2);
            minutes.a(color);
            minutes.setAnchorPoint(0,0);
            minutes.setPosition(minutesAlign,
                    15 - (int)(minutes.getContentSize().b / 2));
            // The "more" text is always visible, while an event's clock shows only while the event
            // is active. a(float) later also hides it when the end time is zero.
            minutes.setVisible(moreButton || event.isActive());

            labelNode.addChild(minutes);

            iconItem.addChild(labelNode);

            if(gsprt != null) {
                int minutesw = (int) (minutes.getContentSize().a + gsprt.getContentSize().a);
                gsprt.setPosition((int)(minutesAlign+ minutes.getContentSize().a + 2),
                        15 - (int)(gsprt.getContentSize().b / 2));
                labelNode.addChild(gsprt);
                // Text and arrow wider than 55 are shrunk to 55 and shifted right by half the
                // width lost. Example: text 50 plus arrow 16 is 66, scale 55/66, offset round(11 /
                // 2) = 6.
                if(minutesw > 55) {
                    float scale = 55f / minutesw;
                    labelNode.setPosition(Math.round((minutesw * (1-scale)) / 2), 0);
                    labelNode.setScale(scale);
                }
            }

            // The "more" text is fixed, so only event clocks are registered for the refresh in
            // a(float).
            if (!moreButton)
                timerLabels.put(new Integer(event.getEventId()), minutes);

            if (event.isNew() || newInMore) {
                org.cocos2d.h.g hint = org.cocos2d.h.g.c("events/new_event_badge.png");
                hint.setAnchorPoint(0.5f, 0.5f);
                hint.setPosition(itemSprite.getContentSize().a - 17, itemSprite.getContentSize().b - 15);
                hint.runAction(org.cocos2d.a.a.c.a(n.a(m.a(0.25f, 1.1f), m.a(0.25f, 0.9f))));
                // Tag 1 lets onIconClicked remove the badge once the event is opened.
                hint.setTag(1);
                iconItem.addChild(hint);
            }
        }

        // The step is the icon's content height times density plus a gap of four density units,
        // matching the setScale(density) on the next line. Example: height 50 at density 2 moves
        // the next row down 108.
        offsetY -= iconItem.getContentSize().b * density + padding;
        iconItem.setScale(density);

        // A stored node for this event is reattached to the new icon because rebuildList removed
        // the old icon along with every other child.
        org.cocos2d.h.f eventNode = eventNodes.get(event.getEventId());
        if (eventNode != null) {
            iconItem.addChild(eventNode);
        }
        return offsetY;
    }

    public void onIconClicked(Object node) {
        if (canInteract == false)
            return;
        org.cocos2d.h.f item = (org.cocos2d.h.f) node;
        int iconTag = item.getTag();

        // A tag at or beyond the last visible slot means the "more" entry when events overflow,
        // which opens the full list.
        if (iconTag >= maxVisibleEvents-1 && activeEvents.size() > maxVisibleEvents) {
            EventsWindow.show();
        } else {
            ItemRepository itemRepository = ServiceLocator.getItemRepository();
            // Guards the tag against an index past the current list.
            if (iconTag < activeEvents.size()) {
                GameEvent event = activeEvents.get(iconTag);
                // The event is fetched again by id so the handler acts on the repository's current
                // object; a null result makes the tap do nothing.
                event = itemRepository.getItemAt(event.getEventId());
                if (event != null) {
                    event.setNew(false);
                    // Clearing the flag and removing the badge with tag 1 keeps the icon in step
                    // with isNew without a rebuild.
                    item.removeChildByTag(1, true);
                    event.getHandler().show();
                }
            }
        }
    }

    /**
     * Refreshes every registered clock from the live repository event. rebuildList and finishShow
     * also call it with 0.0f so the clocks are filled at once.
     */
    @Override
    public void a(float dt) {
        for (Integer key : timerLabels.keySet()) {
            d minutes = timerLabels.get(key);
            GameEvent event = ServiceLocator.getItemRepository().getItemAt(key);
            if (event == null || minutes == null)
                continue;

            // A zero end time hides the clock even for an active event.
            boolean isVisible = event.isActive() && event.getTimeEnd() != 0;
            minutes.setVisible(isVisible);

            if(isVisible) {
            	String val = IslandUtils.formatClock((int) (event.getTimeEnd() - System.currentTimeMillis() / 1000), true);
            	// An empty clock leaves the previous text in place.
            	if(val == null || val.length() <= 0)
            		continue;

                org.cocos2d.h.f item = minutes.getParent();
                if (item == null)
                    continue;

                // Two levels up from the text is the icon, since the text sits in labelNode inside
                // iconItem. The icon's half width recenters the text after its length changes.
                item = item.getParent();
                if (item == null)
                    continue;
                int x = (int)(item.getContentSize().a / 2);
                minutes.a(val);
                // Status 4 overwrites the freshly set clock with the short expired text.
                if(event.getStatus() == 4) {
                    minutes.a(Localization.getLocalizedString("eventExpiredShort"));
                }
                minutes.setPosition((int)(x - minutes.getContentSize().a / 2), 15 - (int)(minutes.getContentSize().b / 2));
            }
        }
    }

    private void moveTo(org.cocos2d.m.d position, boolean animated) {
        if (animated) {
            // Stops running actions first so only the new one drives the panel.
            stopAllActions();
            runAction(j.b(0.5f, position));
        } else {
            setPosition(position);
        }
    }

    public void hide(boolean animated) {
        // Taps are blocked before the panel moves. The unscheduleAllSelectors call is undone only
        // by finishShow, which repeats the constructor's d_2 registration.
        canInteract = false;
        unscheduleAllSelectors();
        if (iconLayer != null && iconLayer.getChildren() != null) {
            for (org.cocos2d.h.f item : iconLayer.getChildren()) {
                org.cocos2d.g.b menuItem = (org.cocos2d.g.b) item;
                menuItem.a(false);
            }
            for (org.cocos2d.h.f eventNode : eventNodes.values()) {
                eventNode.setVisible(false);
            }
        }

        // Hidden by moving left by 200 density units, for example to -400 at density 2.
        moveTo(org.cocos2d.m.d.c(-200 * density, 0), animated);
    }

    public void show(boolean animated) {
        unscheduleAllSelectors();
        if (iconLayer != null && iconLayer.getChildren() != null) {
                for (org.cocos2d.h.f item : iconLayer.getChildren()) {
                    org.cocos2d.g.b menuItem = (org.cocos2d.g.b) item;
                    menuItem.a(true);
                }

                // The one-shot callback unschedules itself after 0.5, the same duration moveTo's
                // animated action uses, and then calls finishShow to reveal the event nodes.
                schedule( new f() {
                    @Override
                    public void a(float dt) {
                        unschedule(this);
                        finishShow();
                    }
                }, 0.5f);
        }

        moveTo(org.cocos2d.m.d.c(0, 0), animated);
        // Set even when there are no icons, so a later rebuild is tappable at once.
        canInteract = true;
    }

    @Override
    public void onEnter() {
        EventBus eventBus = EventBus.getInstance();
        // Action listeners are attached only while the panel is in the scene and are detached in
        // onExit, unlike the change listener added in the constructor.
        eventBus.addListener(actionListeners[0]);
        eventBus.addListener(actionListeners[1]);
        eventBus.addListener(actionListeners[2]);
        eventBus.addListener(actionListeners[3]);
        eventBus.addListener(actionListeners[4]);
        eventBus.addListener(actionListeners[5]);
        super.onEnter();
    }

    @Override
    public void onExit() {
        EventBus eventBus = EventBus.getInstance();
        eventBus.removeListener(actionListeners[0]);
        eventBus.removeListener(actionListeners[1]);
        eventBus.removeListener(actionListeners[2]);
        eventBus.removeListener(actionListeners[3]);
        eventBus.removeListener(actionListeners[4]);
        eventBus.removeListener(actionListeners[5]);
        super.onExit();
    }

    public void removeEventNode(int eventId) {
        // Detaches and forgets the node for this event; an unknown id does nothing.
        org.cocos2d.h.f node = eventNodes.get(eventId);
        if (node != null) {
            node.removeFromParentAndCleanup(true);
            eventNodes.remove(eventId);
        }
    }

    protected void finishShow() {
        for (org.cocos2d.h.f eventNode : eventNodes.values())
            eventNode.setVisible(true);
        // Refreshes the clocks before the repeated registration, so they are current as soon as
        // the panel returns.
        a(0.0f);
        org.cocos2d.a.d_2.a().a(this, this, 1.0f, false);
    }
}
