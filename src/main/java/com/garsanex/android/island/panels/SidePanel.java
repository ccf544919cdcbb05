/*
 * Builds and runs the right-hand column of service buttons drawn over the island map: sound,
 * events, photo, two island-switch buttons, treasure maps, a visibility toggle, an SDK-gated GIC
 * button and competitions. build creates all of these items inside one density-scaled node pinned
 * to the top-right corner and registers notification observers. It then calls
 * onOrientationChanged, which decides which items are visible and restacks them for the current
 * orientation and guest mode. Most button callbacks first check that the tutorial is over, play a
 * click, then post a notification, open a window or ask the game service to act. Hints (the switch
 * arrow, the treasure badge, the quest arrow and the competition badge) are added as children of
 * their menu items. The two treasure timers run on executor threads but hand their work back to
 * the GL thread through queueEvent.
 */
package com.garsanex.android.island.panels;

import android.os.Build;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.MoreGamesWindow;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlogWindow;
import com.garsanex.android.island.ui.CompetitionsWindow;
import com.garsanex.android.island.ui.EventsWindow;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.TreasureMapsWindow;
import com.garsanex.android.island.ui.WindowsManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class SidePanel extends CCLayer
{
    /**
     * Status codes passed to onTreasureMapStatusChanged. Only SHOW_HINT_MAP_UNLOCKED and
     * SHOW_HINT_PENDING_STEPS_COUNT select a badge sprite there.
     */
    public static final int HIDE_HINT = 0;
    public static final int SHOW_HINT_MAP_UNLOCKED = -1;
    /**
     * показывает текст о том что пора уже что то делать
     */
    public static final int SHOW_HINT_PENDING_STEPS_COUNT = 1;


    private static final int TOP_OFFSET = -14;
    /**
     * Row pitch of the button column is HEIGHT + DY = 37 units, matching the build offsets -23,
     * -60, -97, -134 and so on.
     */
    private static final int HEIGHT = 33;
    private static final int DY = 4;
    /**
     * UP_DOWN is sent by the switch button and LEFT_RIGHT by the plane button. switchIsland maps
     * each one to a target map index.
     */
    private enum Direction {
        UP_DOWN,
        LEFT_RIGHT
    }

    private NotificationObserver observer;
    private NotificationObserver islandSwitchObserver;
    private NotificationObserver mapLoder;
    private NotificationObserver trMapPendingStepCountChanged;
    private NotificationObserver mNotifyOrientationChanged;

	CCSprite _switchIslandOn;
	CCSprite _switchIslandOff;
	CCSprite _switchIsland3Off;
	CCSprite _switchIsland3On;
	CCSprite _zoomSpriteNormal;
	CCSprite _zoomSpritePressed;
    /**
     * Parent of the whole menu. Its anchor is the top-right corner and it is scaled by display
     * density, so item offsets such as (-20, -23) are in unscaled units measured down and left
     * from that corner.
     */
    private CCNode mTopRightNode;

    public SidePanel() {
        this(false);
    }
	
	public SidePanel(boolean menuMode)
	{
		super();
		build(menuMode);
	}

	protected void build(boolean menuMode)
	{
        // Reads the window size and screen density once here. onOrientationChanged later moves
        // mTopRightNode again without touching its scale.
        CGSize screenSize = CCDirector.sharedDirector().winSize();
        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        mTopRightNode = CCNode.node();
        mTopRightNode.setAnchorPoint(1, 1);
        mTopRightNode.setPosition(screenSize.width, screenSize.height);
        mTopRightNode.setScale(density);
        addChild(mTopRightNode);

        CCMenu menu = CCMenu.menu();
        menu.setPosition(0, 0);
        mTopRightNode.addChild(menu);

        CCMenuItem item = CCMenuItemSprite.item(CCSprite.sprite("service_photo.png", true), CCSprite.sprite("service_photo.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object sender) {
                        makePhoto(sender);
                    }
                }, "invoke");
        // Photo and sound share (-20, -23), and events and switch share (-20, -60).
        // onOrientationChanged only ever shows one item of each pair, and in landscape it
        // repositions the column anyway.
        item.setPosition(-20, -23);
        menu.addChild(item);
        mItemPhoto = item;

        CCMenuItemSprite soundItem = CCMenuItemSprite.item(CCSprite.sprite("service_sound_on.png"),
                CCSprite.sprite("service_sound_off.png"), new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                soundChange();
            }
        }, "invoke");
        soundItem.setPosition(-20, -23);
        menu.addChild(soundItem);
        mItemSound = soundItem;
        // Must run after mItemSound is assigned, because updateMusic dereferences it to pick which
        // sprite is the normal image.
        updateMusic();

        CCMenuItemSprite eventsItem = CCMenuItemSprite.item(CCSprite.sprite("service_events_off.png"),
                CCSprite.sprite("service_events_on.png"), new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                showEvents();
            }
        }, "invoke");
        eventsItem.setPosition(-20, -60);
        menu.addChild(eventsItem);
        mItemEvents = eventsItem;


        CCSprite img1 = CCSprite.sprite("service_switch_off_0.png");
        CCSprite img2 = CCSprite.sprite("service_switch_on_0.png");
        _switchIslandOff = img1;
        _switchIslandOn = img2;
        mItemSwitch = CCMenuItemSprite.item(img1, img2, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                switchIsland(Direction.UP_DOWN);
            }
        }, "invoke");
        mItemSwitch.setPosition(-20, -60);
        menu.addChild(mItemSwitch);



        img1 = CCSprite.sprite("service_plane_off.png");
        img2 = CCSprite.sprite("service_plane_on.png");
        _switchIsland3Off = img1;
        _switchIsland3On = img2;
        mItemSwitch3 = CCMenuItemSprite.item(img1, img2, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                switchIsland(Direction.LEFT_RIGHT);
            }
        }, "invoke");
        mItemSwitch3.setPosition(-20, -97);
        menu.addChild(mItemSwitch3);

        item = CCMenuItemSprite.item(CCSprite.sprite("treasure_map_off.png"), CCSprite.sprite("treasure_map_on.png"),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object sender) {
                        showTreasureWindow(sender);
                    }
                }, "invoke");
        item.setPosition(-20, -134);
        menu.addChild(item);
        mTreasureMapItem = item;

        // Created once and reused by the quest-arrow start and stop methods. It is only attached
        // to the treasure item while that animation runs.
        mQuestArrow = CCSprite.sprite("tut_arrow_0.png");

        img1 = CCSprite.sprite("service_eye_on.png", true);
        img2 = CCSprite.sprite("service_eye_off.png", true);
        item = CCMenuItemSprite.item(img1, img2, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                toggleVisibility(sender);
            }
        }, "invoke");
        item.setPosition(-20, -171);
        menu.addChild(item);
        mServiceEye = item;

        // The GIC button is created only on SDK 10 and above. Every later use of mServiceGIC
        // repeats this check.
        if (Build.VERSION.SDK_INT >= 10) {
            img1 = CCSprite.sprite("service_GIC.png");
            img2 = CCSprite.sprite("service_GIC.png");
            item = CCMenuItemSprite.item(img1, img2, new CallFuncDelegate() {
                @Override
                public void invoke(Object sender) {
                    actionShowGic(sender);
                }
            }, "invoke");
            item.setPosition(-20, -208);
            menu.addChild(item);
            mServiceGIC = item;
        }

        item = CCMenuItemSprite.item(CCSprite.sprite("island_button_prizeclock.png"), CCSprite.sprite("island_button_prizeclock_on.png"),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object sender) {
                        actionCompetitions(sender);
                    }
                }, "invoke");

        item.setPosition(-20, -245);
        menu.addChild(item);
        mCompetitionMenuItem = item;
        
        // Its handler is empty. It is only added to and removed from the notification center by
        // onEnter and onExit.
        observer = new NotificationObserver("NotifyMapZoomChanged") {    
            
            @Override
                public void onMessage(Object sender, Object data) {
            }
        };

        // After any map switch, drops the pulsing switch arrow and reloads the switch button art
        // for the new map index.
        islandSwitchObserver = new NotificationObserver("NotifyMapSwitched"){
            @Override
            public void onMessage(Object sender, Object data) {
                removeSwitchHint();
                switchButtonChange();
            }};
        NotificationCenter.defaultCenter().addObserver(islandSwitchObserver);


        // A newly loaded map can change both the switch art and guest status, so both the art and
        // the layout are refreshed.
        mapLoder = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object sender, Object data) {
                switchButtonChange();
                onOrientationChanged();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mapLoder);



        this.trMapPendingStepCountChanged = new NotificationObserver("NotificationPendingStepsCountChanged") {
            @Override
            public void onMessage(Object sender, Object data) {
                // The payload is parsed from its string form. A non-numeric payload throws
                // NumberFormatException and a null payload throws NullPointerException. Zero or
                // negative counts are ignored, so this path never hides the badge.
                int statusCode = Integer.parseInt(data.toString());
                if (statusCode > 0){
                    onTreasureMapStatusChanged(SHOW_HINT_PENDING_STEPS_COUNT);
                }
            }
        };

        NotificationCenter.defaultCenter().addObserver(this.trMapPendingStepCountChanged);

        // Unlike the three observers above, this one is not registered here. onEnter registers it,
        // so build calls onOrientationChanged directly once to set the initial layout.
        mNotifyOrientationChanged = new NotificationObserver("NotifyOrientationChanged") {
            @Override
            public void onMessage(Object data, Object sender) {
                onOrientationChanged();
            }
        };

        onOrientationChanged();
	}

    /**
     * Sets visibility, enabled state and stacking for every item. When orientation() returns 1,
     * only sound and events are shown (events not in guest mode), and the whole node is lowered by
     * 40 or 55 density units. Any other value shows the map tools, and the column is restacked
     * with no gaps where guest mode hides items.
     */
    private void onOrientationChanged() {
        CGSize screenSize = CCDirector.sharedDirector().winSize();
        if (WindowsManager.orientation() == 1) {
            mItemSound.setIsEnabled(true);
            mItemSound.setVisible(true);
            if (ServiceLocator.getGameService().isGuestMode()) {
                // hide photo and events;
                mTopRightNode.setPosition(screenSize.width, screenSize.height - 40 * Constants.DENSITY);
                mItemEvents.setIsEnabled(false);
                mItemEvents.setVisible(false);
            } else {
                mTopRightNode.setPosition(screenSize.width, screenSize.height - 55 * Constants.DENSITY);
                mItemEvents.setIsEnabled(true);
                mItemEvents.setVisible(true);
            }
            // Hidden items are also disabled, so an invisible button cannot take touches.
            mItemSwitch.setIsEnabled(false);
            mItemSwitch.setVisible(false);
            mItemSwitch3.setIsEnabled(false);
            mItemSwitch3.setVisible(false);
            mServiceEye.setIsEnabled(false);
            mServiceEye.setVisible(false);
            if (Build.VERSION.SDK_INT >= 10) {
                mServiceGIC.setIsEnabled(false);
                mServiceGIC.setVisible(false);
            }
            mItemPhoto.setIsEnabled(false);
            mItemPhoto.setVisible(false);
            mTreasureMapItem.setIsEnabled(false);
            mTreasureMapItem.setVisible(false);

            mCompetitionMenuItem.setIsEnabled(false);
            mCompetitionMenuItem.setVisible(false);
        } else {
            mTopRightNode.setPosition(screenSize.width, screenSize.height);
            mItemSound.setIsEnabled(false);
            mItemSound.setVisible(false);
            mItemEvents.setIsEnabled(false);
            mItemEvents.setVisible(false);
            mItemSwitch.setIsEnabled(true);
            mItemSwitch.setVisible(true);
            mItemSwitch3.setIsEnabled(true);
            mItemSwitch3.setVisible(true);
            mTreasureMapItem.setIsEnabled(true);
            mTreasureMapItem.setVisible(true);
            mServiceEye.setIsEnabled(true);
            mServiceEye.setVisible(true);
            if (Build.VERSION.SDK_INT >= 10) {
                mServiceGIC.setIsEnabled(true);
                mServiceGIC.setVisible(true);
            }

            if (ServiceLocator.getGameService().isGuestMode()) {
                mItemPhoto.setIsEnabled(false);
                mItemPhoto.setVisible(false);

                mCompetitionMenuItem.setIsEnabled(false);
                mCompetitionMenuItem.setVisible(false);

                mTreasureMapItem.setIsEnabled(false);
                mTreasureMapItem.setVisible(false);

                // Guest stack worked through: switch -23, plane -23-33-4 = -60, eye -23-66-8 =
                // -97, GIC -23-99-12 = -134. Every item reuses the switch item's x, which stays
                // -20.
                mItemSwitch.setPosition(mItemSwitch.getPosition().x, -23);
                mItemSwitch3.setPosition(mItemSwitch.getPosition().x, -23 - HEIGHT - DY);
                mServiceEye.setPosition(mItemSwitch.getPosition().x, -23 - HEIGHT - HEIGHT - DY - DY);
                // mServiceGIC exists only on SDK 10 and above, as created in build.
                if (Build.VERSION.SDK_INT >= 10)
                    mServiceGIC.setPosition(mItemSwitch.getPosition().x, -23 - HEIGHT - HEIGHT - HEIGHT - DY*3);
            } else {
                mItemPhoto.setIsEnabled(true);
                mItemPhoto.setVisible(true);

                mCompetitionMenuItem.setIsEnabled(true);
                mCompetitionMenuItem.setVisible(true);

                mTreasureMapItem.setIsEnabled(true);
                mTreasureMapItem.setVisible(true);

                // Full stack at a 37-unit step: photo -23, switch -60, plane -97, treasure -134,
                // eye -171, GIC -208, competitions -245. These are the same places build first
                // gave them.
                mItemPhoto.setPosition(mItemSwitch.getPosition().x, -23);
                mItemSwitch.setPosition(mItemSwitch.getPosition().x, -23 - (HEIGHT + DY));
                mItemSwitch3.setPosition(mItemSwitch.getPosition().x, -23 - (HEIGHT + DY) * 2);
                mTreasureMapItem.setPosition(mItemSwitch.getPosition().x, -23 - (HEIGHT + DY) * 3);
                mServiceEye.setPosition(mItemSwitch.getPosition().x, -23 - (HEIGHT + DY) * 4);
                if (Build.VERSION.SDK_INT >= 10)
                    mServiceGIC.setPosition(mItemSwitch.getPosition().x, -23 - (HEIGHT + DY) * 5);
                mCompetitionMenuItem.setPosition(mItemSwitch.getPosition().x, -23 - (HEIGHT + DY) * 6);
            }
        }
    }

    /**
     * Only the up/down switch button changes art. Index 2 is folded to 0, so map 2 reuses the map
     * 0 images; for example, index 1 loads service_switch_off_1.png and service_switch_on_1.png.
     */
    public void switchButtonChange() {
        String fileOff;
        String fileOn;
        
        int index = ServiceLocator.getGameService().getCurrentMapIndex();
        if(index == 2) index = 0;
        
        fileOff = "service_switch_off_"+index+".png";
        fileOn = "service_switch_on_"+index+".png";

        CCMenuItemSprite switchItem = (CCMenuItemSprite) mItemSwitch;
        switchItem.setNormalImage(CCSprite.sprite(fileOff));
        switchItem.setSelectedImage(CCSprite.sprite(fileOn));

    }
    
    @Override
    public void onExit() {
        // Only these two observers are tied to enter/exit. The switch, map-loaded and
        // pending-steps observers stay registered from build onward.
        NotificationCenter.defaultCenter().removeObserver(observer);
        NotificationCenter.defaultCenter().removeObserver(mNotifyOrientationChanged);
        
        super.onExit();
    }
    
    @Override
    public void onEnter() {
        // With no zoom observer, the method returns before registering anything and before
        // super.onEnter.
        if(observer == null) 
            return;
            
        NotificationCenter.defaultCenter().addObserver(observer);
        if (mNotifyOrientationChanged != null)
            NotificationCenter.defaultCenter().addObserver(mNotifyOrientationChanged);
        super.onEnter();
    }
    
    public void toggleVisibility(Object sender)
    {
        if(com.garsanex.android.island.TutorialController.sharedController().isOver() == false) return;

        SoundSystem.playSound(R.raw.mouse_click);
        
        // Visibility handling belongs to whoever observes ActionToggleVisibility. This method only
        // gates on the tutorial and plays the click.
        NotificationCenter.defaultCenter().postNotification("ActionToggleVisibility",null,null);
    }
    
    public void showOpenFeint(Object sender)
    {
        SoundSystem.playSound(R.raw.mouse_click);
    }
    
    public void changeZoom(Object sender)
    {
        if(com.garsanex.android.island.TutorialController.sharedController().isOver() == false) return;

        SoundSystem.playSound(R.raw.mouse_click);
        
        NotificationCenter.defaultCenter().postNotification("ActionNextZoom",null,null);
    }

    private CCSprite mCompetitionHint;

    private CCSprite mHint;
    private CCMenuItem mItemSwitch;
    private CCMenuItem mItemEvents;
    private CCMenuItem mItemPhoto;
    private CCMenuItemSprite mItemSound;
    private CCMenuItem mServiceEye;
    private CCMenuItem mServiceGIC;
    private CCMenuItem mItemSwitch3;
    private CCMenuItem mTreasureMapItem;
    private CCMenuItem mCompetitionMenuItem;
    private CCSprite mTreasureHint;
    private ScheduledThreadPoolExecutor mExecutor;
    private boolean mTreasureAnimationStarted;
    private CCSprite mQuestArrow;
    private boolean mQuestArrowAdded;
    ScheduledThreadPoolExecutor mTreasureArrowExecutor;

    @Deprecated
    public void onMapZoomChanged(int theIndex)
    {
        // Files are numbered from one, so zoom index 0 selects service_zoom1.png from the sprite
        // frame cache. Both the normal and pressed sprites get the same frame.
        String spriteFileName = String.format("service_zoom%d.png", theIndex+1);        
        CCSpriteFrame spriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(spriteFileName);
        _zoomSpriteNormal.setDisplayFrame(spriteFrame);
        _zoomSpritePressed.setDisplayFrame(spriteFrame);
    }
    
    
    public void showEvents()
    {
        if(com.garsanex.android.island.TutorialController.sharedController().isOver() == false) return;

        EventsWindow.show();
        SoundSystem.playSound(com.garsanex.android.island.R.raw.mouse_click);
    }
    
    public void soundChange()
    {
        if(com.garsanex.android.island.TutorialController.sharedController().isOver() == false) return;

        SoundSystem.playSound(R.raw.mouse_click);

        // Music and sound effects are flipped together, and the button art is then read back from
        // isMusicOn.
        SoundSystem.switchMusic();
        SoundSystem.switchSound();

        updateMusic();
    }
    
    /**
     * Builds fresh sprites on each call. When music is on, the "on" art is the normal image and
     * the "off" art shows on press; when music is off, the two are swapped.
     */
    private void updateMusic()
    {
        CCSprite img1 = CCSprite.sprite("service_sound_on.png");
        CCSprite img2 = CCSprite.sprite("service_sound_off.png");
        
        if(SoundSystem.isMusicOn()) {
            mItemSound.setNormalImage(img1);
            mItemSound.setSelectedImage(img2);
        }
        else {
            mItemSound.setNormalImage(img2);
            mItemSound.setSelectedImage(img1);
        }
    }
    
    public void makePhoto(Object sender)
    {
        if(com.garsanex.android.island.TutorialController.sharedController().isOver() == false) return;

        SoundSystem.playSound(R.raw.mouse_click);
        
        ServiceLocator.getGameService().makePhoto();
    }
    
    public void showMoreGames(Object sender) {        
        if(TutorialController.sharedController().isOver() == false) return;
        SoundSystem.playSound(R.raw.mouse_click);
        MoreGamesWindow.showDialog();                
    }

    public void actionShowGic(Object sender){
        if(TutorialController.sharedController().isOver() == false && Build.VERSION.SDK_INT >= 10)
            return;
        SoundSystem.playSound(R.raw.mouse_click);
    }
    
    /**
     * Switching is allowed only after the tutorial and while MapPlacingLayer is in mode 0. Any
     * other mode blocks every switch entry point.
     */
    private boolean canSwitch() {
        if(TutorialController.sharedController().isOver() == false)
            return false;

        if(MapPlacingLayer.instance().mode() != 0)
            return false;
            
        return true;
    }
    
    /**
     * Calls the parameterless switchIslandPart and leaves the choice of target to the game
     * service.
     */
    public void switchIslandOld(Object thisObject) {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        if(canSwitch()) {
            removeSwitchHint();

            ServiceLocator.getGameService().switchIslandPart();
        }
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }

    /**
     * Touch dispatch is turned off around the whole check and switch, so touches are not
     * dispatched while it runs. It is turned back on even when canSwitch refuses.
     */
    public void switchIsland(Direction direction) {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        if (canSwitch()) {
            removeSwitchHint();

            int currentIndex = ServiceLocator.getGameService().getCurrentMapIndex();
            int newIndex = 0;
            // Transitions: up/down toggles 0 and 1 and goes from 2 to 1. Left/right goes from 0 or
            // 1 to 2, and from 2 back to 0. A current index outside 0..2 leaves newIndex at 0.
            switch (currentIndex) {
                case 0 : {
                    if (direction == Direction.LEFT_RIGHT)
                        newIndex = 2;
                    else
                    if (direction == Direction.UP_DOWN) {
                        newIndex = 1;
                    }
                    break;
                }
                case 1 : {
                    if (direction == Direction.LEFT_RIGHT)
                        newIndex = 2;
                    else
                    if (direction == Direction.UP_DOWN) {
                        newIndex = 0;
                    }
                    break;
                }
                case 2 : {
                    if (direction == Direction.LEFT_RIGHT)
                        newIndex = 0;
                    else
                    if (direction == Direction.UP_DOWN) {
                        newIndex = 1;
                    }
                    break;
                }
            }
            // Skips the service call when the target is the current map. With the table above this
            // happens only for an out-of-range index that resolves to 0 while already at 0.
            if (currentIndex != newIndex)
                ServiceLocator.getGameService().switchIslandPart(newIndex);
        }
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }

    public void switchIslandRecursion(Object thisObject) {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        if(canSwitch()) {
            removeSwitchHint();

            // Cycles through the three maps in order: 0→1, 1→2, 2→0.
            int newIndex = (ServiceLocator.getGameService().getCurrentMapIndex() + 1) % 3;
            ServiceLocator.getGameService().switchIslandPart(newIndex);
        }

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);

    }
    
    public void showOtherIsland(Object sender) {
        if(TutorialController.sharedController().isOver() == false) return;
    }
    
    /**
     * The arrow is scaled by 1/density to cancel mTopRightNode's density scale, and rotated -90
     * degrees. It is placed one sprite height to the left of the switch item and moves 20 units
     * left and back in a one-second loop. Each call makes a new sprite and overwrites mHint.
     */
    public void addSwitchHint() {
        CCSprite arrow;
        final float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        arrow = CCSprite.sprite("tut_arrow_0.png");
        mHint = arrow;
        arrow.setScale(1/density);
        arrow.setAnchorPoint(0.5f, 1);
        
        CCMoveBy move1 = CCMoveBy.action(0.5f, CGPoint.make(-20, 0));
        CCMoveBy move2 = CCMoveBy.action(0.5f, CGPoint.make(20, 0));
        CCSequence pulsation = CCSequence.actions(move1, move2);
        arrow.runAction(CCRepeatForever.action(pulsation));
        
        arrow.setRotation(-90);
        arrow.setPosition(-arrow.getContentSizeRef().height/density, 16);
        mItemSwitch.addChild(arrow);
    }

    /**
     * Removes only the sprite currently held in mHint and leaves the field set.
     */
    public void removeSwitchHint() {
        if(mHint != null)
            mItemSwitch.removeChild(mHint, true);
    }

    public void showTreasureWindow(Object sender) {
        // During the tutorial, the window can still open at step 100. Every other tutorial step
        // ignores the tap.
        if (TutorialController.sharedController().isOver() == false) {
            if (TutorialController.sharedController().currentStep() != 100)
                return;
        }

        // Opening the window ends the quest arrow, along with its timer, if the arrow is attached.
        if (mTreasureMapItem.getChildren().contains(mQuestArrow)){
            stopElenaQuestArrowAnimation();
        }
        SoundSystem.playSound(R.raw.mouse_click);
        TreasureMapsWindow.show();
    }

    /**
     * Removes the badge and shuts down its timer. With animateScale true, the icon itself then
     * pulses between 1.1 and 0.9 scale until stopTreasureIconAnimation resets it.
     */
    private void hideTreasureMapsBadge(boolean animateScale){
        if (mTreasureHint != null) {
            mTreasureMapItem.removeChild(mTreasureHint, true);
            mTreasureHint = null;
        }
        if (mExecutor != null){
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        if (animateScale){
            CCScaleTo scalePlus = CCScaleTo.action(0.5f, 1.1f, 1.1f);
            CCScaleTo scaleMinus = CCScaleTo.action(0.5f, 0.9f, 0.9f);
            CCSequence pulsation = CCSequence.actions(scalePlus, scaleMinus);
            mTreasureMapItem.runAction(CCRepeatForever.action(pulsation));
            mTreasureAnimationStarted = true;
        }
    }

    /**
     * Acts only when no badge is showing, so a second notification while one is visible changes
     * nothing. It first clears any icon pulse and timer, then chooses a locale suffix.
     */
    public void onTreasureMapStatusChanged(int statusCode) {
        if (mTreasureHint == null) {
            stopTreasureIconAnimation();
            String localeString = Game.getLocale();
            // Suffix choice: ru, de and fr are kept as they are. pt is used only when the country
            // is BR; anything else becomes en. For example, locale pt with country PT yields
            // arrow_progress_en.png.
            if (!localeString.equals("ru")){
                if (localeString.equals("de")){
                    localeString = "de";
                }else{
                    if (localeString.equals("fr")){
                        localeString = "fr";
                    }else{
                        if(Game.getLocale().equals("pt") && Game.getCountry().equals("BR")){
                            localeString = "pt";
                        }else{
                            localeString = "en";
                        }
                    }
                }
            }else{
                localeString = "ru";
            }

            // Only SHOW_HINT_MAP_UNLOCKED and SHOW_HINT_PENDING_STEPS_COUNT pick a sprite. Any
            // other code, HIDE_HINT included, leaves mTreasureHint null and the next line throws.
            switch (statusCode) {
                case SHOW_HINT_MAP_UNLOCKED:{
                    mTreasureHint = CCSprite.sprite("arrow_new_map_"+localeString+".png");
                    break;
                }
                case SHOW_HINT_PENDING_STEPS_COUNT:{
                    mTreasureHint = CCSprite.sprite("arrow_progress_"+localeString+".png");
                    break;
                }
            }

            // Anchored at its right-middle and placed at x = 0, so the badge sits just left of the
            // item, vertically centred, and moves 26 units left and back.
            mTreasureHint.setAnchorPoint(1, 0.5f);

            CCMoveBy move1 = CCMoveBy.action(0.5f, CGPoint.make(-26, 0));
            CCMoveBy move2 = CCMoveBy.action(0.5f, CGPoint.make(26, 0));
            CCSequence pulsation = CCSequence.actions(move1, move2);
            mTreasureHint.runAction(CCRepeatForever.action(pulsation));

            mTreasureHint.setPosition(0.0f, mTreasureMapItem.getContentSizeRef().height/2.0f);
            mTreasureMapItem.addChild(mTreasureHint);

            // The first tick fires 10 s after the badge appears and queues
            // hideTreasureMapsBadge(true) on the GL thread. That call shuts this executor down,
            // which ends the 1 s periodic ticks.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            hideTreasureMapsBadge(true);
                        }
                    });
                }
            }, 10000, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Undoes the icon pulse only if it was started, restoring scale 1.0, then clears any badge and
     * its timer.
     */
    public void stopTreasureIconAnimation(){
        if (mTreasureMapItem != null){
            if (mTreasureAnimationStarted) {
                mTreasureMapItem.stopAllActions();
                mTreasureMapItem.setScale(1.0f);
                mTreasureAnimationStarted = false;
            }
        }
        hideTreasureMapsBadge(false);
    }

    public void startElenaQuestArrowAnimation(){
        // mQuestArrowAdded guards against adding the shared mQuestArrow sprite to the item twice.
        // The arrow is removed 10 s after it is added; the timer posts the removal to the cocos2d
        // thread.
        if (!mQuestArrowAdded) {
            // Clears the treasure badge, its timer and the icon pulse before the arrow is
            // attached.
            stopTreasureIconAnimation();
            mTreasureArrowExecutor = new ScheduledThreadPoolExecutor(1);
            mTreasureArrowExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            stopElenaQuestArrowAnimation();
                        }
                    });
                }
            }, 10000, 1000, TimeUnit.MILLISECONDS);

            // Same scaling, rotation, pulse and left-side placement as the switch arrow in
            // addSwitchHint, but attached to the treasure item.
            final float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
            mQuestArrow.setScale(1 / density);
            mQuestArrow.setAnchorPoint(0.5f, 1);

            CCMoveBy move1 = CCMoveBy.action(0.5f, CGPoint.make(-20, 0));
            CCMoveBy move2 = CCMoveBy.action(0.5f, CGPoint.make(20, 0));
            CCSequence pulsation = CCSequence.actions(move1, move2);
            mQuestArrow.runAction(CCRepeatForever.action(pulsation));

            mQuestArrow.setRotation(-90);
            mQuestArrow.setPosition(-mQuestArrow.getContentSizeRef().height / density, 16);

            mTreasureMapItem.addChild(mQuestArrow);
            mQuestArrowAdded = true;
        }
    }

    /**
     * mQuestArrow is created in build, so the removal always runs. Removing with cleanup stops the
     * arrow's pulse action, so a later start adds just one new pulsation. The timer is shut down
     * whether the removal came from a tap or from its own tick.
     */
    public void stopElenaQuestArrowAnimation(){
        if (mQuestArrow != null){
            mTreasureMapItem.removeChild(mQuestArrow, true);
            mQuestArrowAdded = false;
        }
        if (mTreasureArrowExecutor != null){
            mTreasureArrowExecutor.shutdownNow();
            mTreasureArrowExecutor = null;
        }
    }

    public void actionBlog(Object sender){
        // Tapping is ignored while the game service reports isGoing or the tutorial is running.
        // Otherwise the blog is marked read before its window opens.
        if(ServiceLocator.getGameService().isGoing() == true) return;
        if(TutorialController.sharedController().isOver() == false) return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getSocial().setBlogRead();
        BlogWindow.show();
    }

    public void actionCompetitions(Object sender) {
        if(ServiceLocator.getGameService().isGoing() == true) return;
        if(TutorialController.sharedController().isOver() == false) return;
        
        // The competitions window opens only when the update request succeeds. Errors are ignored.
        CompetitionsManager.RequestDelegate delegate = new CompetitionsManager.RequestDelegate() {
            @Override
            public void onSuccess(Object response) {
                CompetitionsWindow.showWindow();
            }

            @Override
            public void onError() {
            }
        };
        // Offline: only an alert is shown, with no request, no click sound and the badge left in
        // place.
        if (!ServiceLocator.getNetworkService().isOnline()) {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById("competitions_no_internet_alert_text"),
                    Game.getStringById(R.string.buttonOkText), null);
            return;
        }
        // Unregistered players see the registration window first, and the update is requested from
        // its showWindow callback. On this path the badge stays and no click plays.
        if (!ServiceLocator.getSocial().isPlayerRegistered()) {
            RegisterWindow.show(new RegisterWindow.RegisterListener() {
                @Override
                public void showWindow() {
                    ServiceLocator.getCompetitionsService().updateCompetitions(delegate, true);
                }
            });
            return;
        }
        ServiceLocator.getCompetitionsService().updateCompetitions(delegate, true);
        hideCompetitionBadge();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * Each call adds a new badge and overwrites mCompetitionHint. Tag 1 lets hideCompetitionBadge
     * remove earlier badges whose reference was lost. The badge's right edge sits at a third of
     * the item's width and three quarters of its height, at 0.7 scale.
     */
    public void showCompetitionBadge(){
        mCompetitionHint = CCSprite.sprite("badge_green.png");
        mCompetitionHint.setAnchorPoint(1, 0.5f);
        mCompetitionHint.setScale(0.7f);
        mCompetitionHint.setTag(1);
        mCompetitionHint.setPosition(mCompetitionMenuItem.getContentSizeRef().width/3.0f,
                mCompetitionMenuItem.getContentSizeRef().height * 0.75f);
        mCompetitionMenuItem.addChild(mCompetitionHint);

        // The "!" label is placed at (13, 10) from the badge's lower-left corner because its
        // anchor is set to the origin.
        CCLabel label = CCLabel.makeLabel("!", "fonts/Quicksand-Bold.ttf", 14.0f);
        label.setAnchorPoint(CGPoint.zero());
        label.setPosition(CGPoint.make(13, 10));
        mCompetitionHint.addChild(label);
    }

    public void hideCompetitionBadge(){

        if (mCompetitionHint != null) {
            mCompetitionMenuItem.removeChild(mCompetitionHint, true);
            mCompetitionHint = null;
        }
        try {
            // Sweeps every tag-1 child, so badges from repeated show calls also go. Any exception
            // is printed and swallowed.
            mCompetitionMenuItem.removeAllChildrenByTag(1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
