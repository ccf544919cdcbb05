/*
 * Shows the game's active and delayed-finish events as a vertical column of tappable icon buttons
 * down the left edge of the screen. Each button has a countdown caption, a pulsing "new" badge and
 * an optional speech-bubble annotation. When there are more events than fit, the last slot becomes
 * a "more" button that opens the full events window. An events-changed notification rebuilds the
 * whole column. A one-second scheduled update refreshes the countdown labels. Other game
 * notifications slide the panel off-screen or back, and switch its menu on or off for orientation
 * and guest mode.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.EventService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.EventsWindow;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.CCComposite9Sprite;
import com.garsanex.android.island.util.CustomMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class EventPanel extends CCLayer implements UpdateCallback
{
    /**
     * Number of button slots that fit vertically, set by calcMaxEvents; the last slot is reused as
     * the "more" button when events overflow.
     */
    private int							mVisibleEvents;
    /**
     * Gates onEvent; cleared while hidden, or during the tutorial when a building is being placed,
     * and set again by showPanel.
     */
    private boolean						mActionsEnabled = true;

    CCMenu								menu;
    /**
     * Left margin of every event button, in unscaled points.
     */
    private final float					x = 10.0f;
    /**
     * Display density, used to scale buttons, gaps and the off-screen slide distance.
     */
    private float						scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    private CGSize						winsize = CCDirector.sharedDirector().winSize();
    /**
     * Set for the duration of buildContent so the timer update skips labels that are being
     * replaced.
     */
    private boolean						buildInProgress = false;
    /**
     * Countdown labels keyed by event id; only non-"more" buttons register here, and it is cleared
     * on each rebuild.
     */
    private HashMap<Integer,CCLabel>	mTimers = new HashMap<Integer,CCLabel> ();
    /**
     * Annotation bubbles keyed by event id; unlike mTimers this map is not cleared by a rebuild,
     * so bubbles are reattached to the new buttons.
     */
    private HashMap<Integer,CCNode>		mAnnotations = new HashMap <Integer, CCNode> ();
    /**
     * Displayed events in button order; an event's index here is the tag of its menu item, which
     * onEvent and getItemForEvent rely on.
     */
    private ArrayList<Event>			mEvents = new ArrayList<Event> ();
    private NotificationObserver        mEventsObserver;
    private static final String         LABEL_FONT = "DroidSansMono";
    private static final int            START_Y_SHIFT = 35;
    private static final int            NEW_BADGE_TAG = 1;


    public EventPanel()
    {
        // Kept in its own field because it is registered for the panel's whole lifetime, from here
        // until cleanup, not just while the layer is on stage.
        mEventsObserver = new NotificationObserver("NotificationEventsChanged") {
            public void onMessage(Object sender, Object data) {
                
                // The rebuild is queued as a GLResourceHelper task that receives a GL10 handle,
                // rather than run directly inside the notification callback.
                GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask()
                {
                    public void perform(GL10 gl)
                    {
                        buildContent();
                    }
                });
                
            }
        };

        NotificationCenter.defaultCenter().addObserver(mEventsObserver);

        // Must run before buildContent, whose loop is bounded by mVisibleEvents.
        calcMaxEvents();
        buildContent();
        // Ticks update once per second to refresh countdown labels.
        CCScheduler.sharedScheduler().schedule(this, this, 1.0f, false);

        // These nine observers are only created here; onEnter registers them and onExit removes
        // them, so they act only while the layer is on stage.
        observers[0] = new NotificationObserver("ActionPlaceOk") {
            public void onMessage(Object sender, Object data) {
                showPanel(true);
            }
        };

        observers[1] = new NotificationObserver("ActionPlaceCancel") {
            public void onMessage(Object sender, Object data) {
                showPanel(true);
            }
        };
        
        observers[2] = new NotificationObserver("ActionPlaceRoad") {
            public void onMessage(Object sender, Object data) {
                hidePanel(true);
            }
        };
        
        observers[3] = new NotificationObserver("ActionPlaceBuilding") {
            public void onMessage(Object sender, Object data) {
                // Outside the tutorial the panel slides away; during it the panel stays but taps
                // are ignored until showPanel restores them.
                if (TutorialController.sharedController().isOver())
                    hidePanel(true);
                else
                    mActionsEnabled = false;
            }
        };

        observers[4] = new NotificationObserver("ActionRelocateBuilding") {
            public void onMessage(Object sender, Object data) {
                hidePanel(true);
            }
        };

        observers[5] = new NotificationObserver("ActionRemoveStuff") {
            public void onMessage(Object sender, Object data) {
                hidePanel(true);
            }
        };

        observers[6] = new NotificationObserver("ActionStoreGiftToWarehouse") {
            public void onMessage(Object sender, Object data) {
                showPanel(true);
            }
        };

        observers[7] = new NotificationObserver("NotifyOrientationChanged") {
            public void onMessage(Object sender, Object data) {
                onOrientationChanged();
            }
        };

        observers[8] = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object sender, Object data) {
                onOrientationChanged();
            }
        };

    }

    private void onOrientationChanged(){
        // When orientation() returns 1, or in guest mode, the menu is hidden and made untouchable;
        // otherwise it is shown. buildContent applies the same rule after each rebuild.
        if (WindowsManager.orientation() == 1){
            if (menu != null){
                menu.setIsTouchEnabled(false);
                menu.setVisible(false);
            }return;
        } else if (ServiceLocator.getGameService().isGuestMode()){
            if (menu != null){
                menu.setIsTouchEnabled(false);
                menu.setVisible(false);
            }return;
        }

        if ((menu != null)){
            menu.setIsTouchEnabled(true);
            menu.setVisible(true);
        }
    }

    private void calcMaxEvents()
    {
        winsize = CCDirector.sharedDirector().winSize();
        // Height left after the top margin (5 + 35·scale) and a bottom reserve of 80·stretch,
        // divided by a slot height of 106·scale and truncated. Example: height 800, scale 2,
        // stretch 1 gives (800 − 75 − 80) / 212 = 3.04, so 3 slots.
        mVisibleEvents = (int) ((winsize.height-(5+scale*START_Y_SHIFT)-GraphicsManager.getStretchMultiplier()*80) / (scale*106));
    }

    @Override
    public void cleanup()
    {
        NotificationCenter.defaultCenter().removeObserver(mEventsObserver);
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
        super.cleanup();
    }

    @Override
    protected void finalize() throws Throwable
    {
        NotificationCenter.defaultCenter().removeObserver(mEventsObserver);
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
        super.finalize();
    }

    private boolean iconExists(String fname)
    {
        // Reports true only when getImage returns without throwing; any exception means false.
        boolean result = false;

        try
        {
            ServiceLocator.getContentService().getImage(fname);
            result = true;
        }
        catch (Exception e)
        {
            ;
        }

        return result;
    }

    private void makeEventList()
    {
        EventService svc = ServiceLocator.getEvents();
        // Active events come first and delayed-finish ones after, each filtered by displayable();
        // this order fixes button indices and tags.
        ArrayList<Event> list = svc.eventsByStatus(Event.EVENT_STATUS_ACTIVE);
        mEvents.clear();

        for(Event e: list)
        {
            if (e.displayable())
                mEvents.add(e);
        }

        list = svc.eventsByStatus(Event.EVENT_STATUS_DELAYED_FINISH);

        for(Event e: list)
        {
            if (e.displayable())
                mEvents.add(e);
        }
    }

    private void buildContent()
    {
        buildInProgress = true;
        winsize = CCDirector.sharedDirector().winSize();

        mTimers.clear();
        // Drops the previous menu and its buttons; annotation nodes survive in mAnnotations and
        // are reattached in addEvent.
        removeAllChildren(true);
        makeEventList();

        // With no events the layer is left with no children.
        if (mEvents.isEmpty())
        {
            return;
        }

        menu = new CustomMenu();

        menu.setPosition(0,0);
        menu.setAnchorPoint(0,0);

        // yPos is the top edge of the next button, since buttons are anchored at their top-left.
        float yPos = winsize.height-5-(scale*START_Y_SHIFT);

        boolean	moreButton = false;
        boolean	hasNew = false;

        // Only the first mVisibleEvents events get buttons. Example: 5 events and 3 slots gives i
        // = 0 and 1 as normal buttons and i = 2 as the "more" button. hasNew then scans events 3
        // and 4 so the "more" button gets a badge if any hidden event is new.
        for (int i=0; i<Math.min(mEvents.size(),mVisibleEvents); i++)
        {
            moreButton =  (mEvents.size()>mVisibleEvents && i==(mVisibleEvents-1));

            if (moreButton)
            {
                for (int j=i+1; j<mEvents.size() && !hasNew; j++)
                {
                    if (mEvents.get(j).isNew())
                    {
                        hasNew = true;
                    }
                }
            }

            yPos = addEvent(yPos,i,moreButton,hasNew);
        }

        // The menu is added only if at least one button was created; addEvent skips events without
        // an icon. update(0) fills the labels immediately instead of waiting a second.
        if (menu.getChildren()!=null)
        {
            addChild(menu);
            update(0);
        }

        if ((WindowsManager.orientation() == 1)){
            menu.setIsTouchEnabled(false);
            menu.setVisible(false);
        } else if (ServiceLocator.getGameService().isGuestMode()){
            menu.setIsTouchEnabled(false);
            menu.setVisible(false);
        } else {
            menu.setIsTouchEnabled(true);
            menu.setVisible(true);
        }

        buildInProgress = false;
    }

    /**
     * Builds one button for mEvents[index] at top edge yPos and returns the top edge for the next
     * button. If the event has no icon, it returns yPos unchanged and adds nothing, so the next
     * event takes that position while keeping its own index as tag.
     */
    protected float addEvent(float yPos, int index, boolean moreButton, boolean hasNew)
    {
        Event event = mEvents.get(index);
        float outSpace = scale*4;

        Bitmap image = event.getIcon();

        if (image==null)
        {
            return yPos;
        }

        // A "customIcon" option makes the event icon the whole button, with no caption, timer,
        // badge or inner icon.
        boolean custom = event.getOptions().containsKey("customIcon");

        Bitmap background = image;

        if (!custom)
        {
            background = ServiceLocator.getContentService().getImage("events/event_back.png");
        }

        CCSprite normal = new CCSprite(background,null);
        CCSprite selected = new CCSprite(background, null);

        CCMenuItemSprite eventButton = CCMenuItemSprite.item(normal, selected, null, new CallFuncDelegate()
        {
            public void invoke(Object sender) {
                onEvent(sender);
            }
        }, "invoke");

        // The tag is the event's index in mEvents; onEvent uses it to find the event or to detect
        // the "more" slot.
        eventButton.setTag(index);
        eventButton.setAnchorPoint(0.0f, 1.0f);
        eventButton.setPosition(x,yPos);

        menu.addChild(eventButton);

        if (!custom)
        {
            CCSprite eventIcon = new CCSprite(image,null);

            eventIcon.setAnchorPoint(0,0);
            eventIcon.setPosition(3,24);
            eventButton.addChild(eventIcon);

            String annot = "";
            long tEnd = 0;

            int buttonWidth = (int)normal.getContentSize().width;
            int centerX = buttonWidth / 2;
            int annotX = 0;
            CCSprite arrowIcon = null;
            ccColor3B textColor =  ccColor3B.ccc3(87, 41, 0);

            if (moreButton)
            {
                arrowIcon = new CCSprite("events/moreevents_arrow.png");
                arrowIcon.setAnchorPoint(0.0f, 0.0f);

                annot = CCDirector.sharedDirector().getActivity().getString(R.string.moreWord);
                annotX = (int)(centerX - arrowIcon.getContentSize().width / 2);
                textColor = ccColor3B.ccc3(100, 50, 11);
            }
            else
            {
                // Seconds left, since timeEnd is compared against the current time in seconds.
                tEnd = event.timeEnd()-System.currentTimeMillis()/1000;

                annotX = centerX;
                annot = Helpers.timeStr((int)tEnd,true);
                // An empty time string is replaced by a single space so the label always gets a
                // non-empty string.
                if (annot.length()<=0)
                {
                    annot = " ";
                }
                
                if (event.status() == Event.EVENT_STATUS_DELAYED_FINISH)
                {
                    annot = Game.getStringById("eventExpiredShort");
                }
            }

        	CCNode annotHolder = CCNode.node();
            CCLabel label = CCLabel.makeLabel(annot, LABEL_FONT, 13.0f, 1);

            annotX -= label.getContentSize().width / 2;
            label.setColor(textColor);
            label.setAnchorPoint(0, 0);
            label.setPosition(annotX,15-(int)(label.getContentSize().height/2));
            // Timer captions follow isTimerDisplayable; update later also hides them when timeEnd
            // is 0.
            label.setVisible(moreButton || event.isTimerDisplayable());

            annotHolder.addChild(label);
            eventButton.addChild(annotHolder);

            if (arrowIcon != null)
            {
            	int totalWidth = (int) (label.getContentSize().width + arrowIcon.getContentSize().width);
                int startX = annotX + (int) label.getContentSize().width;

                arrowIcon.setPosition(startX+2, 15-(int)(arrowIcon.getContentSize().height/2));
                annotHolder.addChild(arrowIcon);

                // Shrink the "more" caption and arrow to fit within 55 points
                if (totalWidth > 55)
                {
                	float scale = 55.0f / totalWidth;
                	
                	annotHolder.setPosition(Math.round(totalWidth * (1 - scale)/2), 0);
                	annotHolder.setScale(scale);
                }
            }

            if (! moreButton)
            {
                // Registers the label for the one-second refresh; "more" captions are static.
                mTimers.put(new Integer(event.eventId()), label);
            }

            boolean isNewEvent = event.isNew();

            if (isNewEvent || hasNew)
            {
                CCSprite newEventBadge = CCSprite.sprite("events/new_event_badge.png");

                newEventBadge.setAnchorPoint(0.5f, 0.5f);
                // Sits 17 and 15 points in from the button's top-right corner and pulses between
                // 1.1 and 0.9 scale every half second. The tag lets onEvent remove it when tapped.
                newEventBadge.setPosition(normal.getContentSize().width - 17, normal.getContentSize().height - 15);
                newEventBadge.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f))));
                newEventBadge.setTag(NEW_BADGE_TAG);
                eventButton.addChild(newEventBadge);
            }
        }

        // Height is taken before scaling and multiplied by the density itself, then a gap of
        // 4·scale is added below. Example: 100-point button at scale 2 moves yPos down 208.
        float buttonHeight = eventButton.getContentSize().height * scale;
        eventButton.setScale(scale);
        yPos -= (buttonHeight + outSpace);

        // An annotation that existed before the rebuild is moved onto the new button and its menu
        // items take the new index as tag.
        CCNode annot = mAnnotations.get(event.eventId());

        if (annot!=null)
        {
            retagAnnotation(annot, index);
            eventButton.addChild(annot);
        }

        return yPos;
    }

    /**
     * Only menu items inside CCMenu children of the annotation are retagged, which is what routes
     * an annotation tap to the right event in onEvent.
     */
    private void retagAnnotation(CCNode annot, int index)
    {
        if (annot.getChildren() == null)
            return;

        for (CCNode c : annot.getChildren())
        {
            if (c instanceof CCMenu && c.getChildren() != null)
            {
                for (CCNode item : c.getChildren())
                {
                    item.setTag(index);
                }
            }
        }
    }

    /**
     * Puts n at x = −200·scale, waits offset seconds, then slides it back to its original position
     * over half a second.
     */
    public void fadeInAction(int offset, CCNode n)
    {
        CGPoint targetPos = CGPoint.make(n.getPosition().x, n.getPosition().y);

        n.setPosition(-200 * scale, targetPos.y);
        CCSequence fadeInSeq = CCSequence.actions(CCDelayTime.action(offset), CCMoveTo.action(0.5f, targetPos));
        n.runAction(fadeInSeq);
    }

    public void onEvent(Object sender)
    {
        if (!mActionsEnabled)
            return;
        
        CCNode n = (CCNode)sender;
        int tag = n.getTag();

        // The last visible slot opens the events window only when events overflow. Taps on that
        // slot's annotation carry the same tag and also open it.
        if (tag>=mVisibleEvents-1 && mEvents.size()>mVisibleEvents)
        {
            EventsWindow.show();
        }
        else
        {
            EventService eService = ServiceLocator.getEvents();

            if (tag<mEvents.size())
            {
                // The event is fetched fresh from the service by id, so an event the service no
                // longer holds is ignored.
                Event e = eService.event(mEvents.get(tag).eventId());

                if (e!=null)
                {
                    e.setIsNew(false);
                    // Removes the badge from the tapped node; for the event button that is where
                    // addEvent placed it.
                    n.removeChildByTag(NEW_BADGE_TAG, true);
                    e.handler().iconAction();
                }
            }
        }
    }

    /**
     * Runs on the one-second schedule and directly after rebuilds and shows; it reads events from
     * the service each time rather than from mEvents.
     */
    public void update(float dt) {

        if (buildInProgress)
            return;
        
        Iterator<Integer> keys = mTimers.keySet().iterator();

        while(keys.hasNext())
        {
            Integer key = keys.next();
            CCLabel label = mTimers.get(key);
            Event e = ServiceLocator.getEvents().event(key);

            if ((e!=null) && (label!=null))
            {
                // A timeEnd of 0 hides the label regardless of isTimerDisplayable.
                boolean visible = e.isTimerDisplayable() && e.timeEnd()!=0;

                label.setVisible(visible);

                if (visible)
                {
                    String t = Helpers.timeStr((int)(e.timeEnd()-System.currentTimeMillis()/1000), true);

                    if (t!=null && t.length()>0)
                    {
                        // The label's parent is the caption holder and its parent is the button,
                        // whose width is used to recentre the label after its text changes.
                        CCNode holder = label.getParent();
                        
                        if (holder != null)
                        {
                            CCNode button = holder.getParent();
                            
	                        if (button != null)
	                        {
	                            int centerX = (int)(button.getContentSize().width/2);                        
	                            label.setString(t);
	                            if (e.status() == Event.EVENT_STATUS_DELAYED_FINISH)
	                            {
	                                // Delayed-finish events show the short expired text instead of
	                                // a countdown, matching addEvent.
	                                label.setString(Game.getStringById("eventExpiredShort"));
	                            }
	                            label.setPosition((int)(centerX-label.getContentSize().width/2), 15-(int)(label.getContentSize().height/2));
	                        }
                        }
                    }
                }
            }
        }
    }

    private void moveTo(CGPoint pt, boolean action)
    {
        if (action)
        {
            // Stops an in-progress slide so a new one does not compete with it; without animation
            // the position jumps at once.
            stopAllActions();

            CCMoveTo move = CCMoveTo.action(0.5f, pt);
            runAction(move);
        }
        else
        {
            setPosition(pt);
        }
    }

    public void hidePanel(boolean action)
    {
        mActionsEnabled = false;
        // Stops this node's scheduled selectors, so timer labels freeze while hidden.
        unscheduleAllSelectors();
        if (menu != null && menu.getChildren()!=null)
        {
            for(CCNode b: menu.getChildren())
            {
                ((CCMenuItem)b).setIsEnabled(false);
            }

            for (CCNode b: mAnnotations.values())
            {
                b.setVisible(false);
            }
        }

        // Slides the layer left by 200·scale, enough to take the button column off-screen.
        moveTo(CGPoint.ccp(-200*scale,0), action);
    }

    public void showPanel(boolean action)
    {
        unscheduleAllSelectors();
        if (menu != null && menu.getChildren()!=null)
        {
            for(CCNode b: menu.getChildren())
            {
                ((CCMenuItem)b).setIsEnabled(true);
            }

            // One-shot callback after 0.5 s, the slide duration, that unschedules itself and then
            // reveals annotations and restarts the timer.
            UpdateCallback cb = new UpdateCallback()
            {
                public void update(float dt)
                {
                    unschedule(this);
                    onPanelShowed();
                }
            };

            schedule(cb, 0.5f);
        }

        moveTo(CGPoint.ccp(0,0),action);
        // Set right away, so taps work while the panel is still sliding in.
        mActionsEnabled = true;
    }


    /*
     * Observers stuff
     */


    @Override
    public void onEnter()
    {
        NotificationCenter default_center = NotificationCenter.defaultCenter();

        default_center.addObserver(observers[0]);
        default_center.addObserver(observers[1]);
        default_center.addObserver(observers[2]);
        default_center.addObserver(observers[3]);
        default_center.addObserver(observers[4]);
        default_center.addObserver(observers[5]);
        default_center.addObserver(observers[6]);
        default_center.addObserver(observers[7]);
        default_center.addObserver(observers[8]);

        super.onEnter();
    }

    @Override
    public void onExit()
    {
        NotificationCenter default_center = NotificationCenter.defaultCenter();

        default_center.removeObserver(observers[0]);
        default_center.removeObserver(observers[1]);
        default_center.removeObserver(observers[2]);
        default_center.removeObserver(observers[3]);
        default_center.removeObserver(observers[4]);
        default_center.removeObserver(observers[5]);
        default_center.removeObserver(observers[6]);
        default_center.removeObserver(observers[7]);
        default_center.removeObserver(observers[8]);

        super.onExit();
    }

    NotificationObserver[] observers = new NotificationObserver[9];

    /**
     * Finds the menu item whose tag indexes an event with this id, with the tag bounds-checked
     * against mEvents. The "more" button keeps its own event's tag, so that event resolves to it.
     */
    protected CCMenuItem getItemForEvent(int rawId)
    {
        if (menu != null && menu.getChildren()!=null)
        {
            for(CCNode b: menu.getChildren())
            {
                int idx = b.getTag();

                if (idx>=0 && idx<mEvents.size() && mEvents.get(b.getTag()).eventId()==rawId)
                {
                    return (CCMenuItem)b;
                }
            }
        }

        return null;
    }

    private CCNode makeAnnotationSprite(CGSize size)
    {
        int count = 9;
        String[] names = new String[count];

        for (int i=0; i<count; i++)
        {
            // Produces nine piece names, tutorial_bubble_01 through tutorial_bubble_09, for the
            // stretchable bubble; piece 00 is laid on top at (0, 20).
            names[i] = String.format("events/annotation.9/tutorial_bubble_%02d.png", (i+1));
        }

        CCComposite9Sprite sn = new CCComposite9Sprite(names, size);
        CCSprite s = CCSprite.sprite("events/annotation.9/tutorial_bubble_00.png");
        s.setAnchorPoint(0,0);
        s.setPosition(0,20);
        sn.addChild(s);
        return sn;
    }

    /**
     * Linear search over mEvents; returns −1 when the id is not displayed.
     */
    public int getEventIdx(int rawId)
    {
        for (int i=0; i<mEvents.size(); i++)
        {
            if (mEvents.get(i).eventId()==rawId)
            {
                return i;
            }
        }

        return -1;
    }

    public void addAnnotation(int rawId, String text)
    {
        // Does nothing if the event has no button in the current menu.
        CCMenuItem b = getItemForEvent(rawId);

        if (b==null)
        {
            return;
        }
        
        // Any existing bubble is replaced; null or empty text just removes it.
        removeAnnotation(rawId);

        if (text != null && text.length() > 0)
        {
            int idx = getEventIdx(rawId);
            CCNode annot = makeAnnotation(idx, text, b);
            annot.onEnter();
            mAnnotations.put(rawId, annot);
            b.addChild(annot);
        }
    }

    public void removeAnnotation(int rawId)
    {
        CCNode n = mAnnotations.get(rawId);

        if (n!=null)
        {
            n.removeFromParentAndCleanup(true);
            mAnnotations.remove(rawId);
        }
    }

    protected CCNode makeAnnotation(int idx, String msg, CCMenuItem parent)
    {
        int fontSize = 11;
        int hgt = 48;

        // The bubble is the text width plus 28 and a right inset of 9, by 48 + 12 = 60 high.
        // Example: w = 100 gives 137×60 with the label at x = (137 + 28 − 9)/2 − 50 − 2 = 26.
        int w = Helpers.measureStringWidth(msg, fontSize, LABEL_FONT, 0);
        CGSize sz = CGSize.make(w,hgt);

        CCLabel label = CCLabel.makeLabel(msg, LABEL_FONT, fontSize);
        label.setColor(ccColor3B.ccc3(115,54,0));
        label.setAnchorPoint(0.0f, 0.5f);
        label.getTexture().setAntiAliasTexParameters();
        int rightInset = 9;

        CGSize newsize = CGSize.make(sz.width+28+rightInset, sz.height+12);
        CCNode sn = makeAnnotationSprite(newsize);
        // Placed 5 points right of the button, centred vertically on it.
        CGPoint p = CGPoint.make(parent.getContentSize().width+5,parent.getContentSize().height/2);
        sn.setAnchorPoint(0.0f,0.5f);
        sn.setPosition(p);
        sn.addChild(label);
        label.setPosition((newsize.width+28-rightInset)/2-w/2-2,newsize.height/2);

        // An invisible menu item covering the whole bubble, tagged with the event index, forwards
        // taps to onEvent like the button itself.
        CCMenuItem b = CCMenuItem.item(new CallFuncDelegate()
        {
            public void invoke(Object sender)
            {
                onEvent(sender);
            }
        }, "invoke");

        b.setAnchorPoint(0,0);
        b.setPosition(0,0);
        b.setContentSize(sn.getContentSize());
        b.setTag(idx);

        CustomMenu m = new CustomMenu();
        m.setPosition(0,0);
        m.setAnchorPoint(0,0);
        m.addChild(b);
        sn.addChild(m);

        return sn;
    }

    protected void onPanelShowed()
    {
        // Annotations hidden by hidePanel become visible again only here, after the slide-in
        // delay.
        Iterator<CCNode> nodes = mAnnotations.values().iterator();

        while (nodes.hasNext())
        {
            CCNode node = nodes.next();

            node.setVisible(true);
        }
        
        update(0f);
        CCScheduler.sharedScheduler().schedule(this, this, 1.0f, false);
    }

}
