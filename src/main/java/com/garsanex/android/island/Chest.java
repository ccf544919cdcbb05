/*
 * Manages one floating chest sprite on the map that is shown and hidden by time. Once a second,
 * updatePerSecond compares the current time in seconds with the appear and remove times and calls
 * chestAdd or chestHide. A regular chest takes these times from MapState, and a special chest
 * takes them from the chests manager. A click goes through click, chestOpen and openChest: a
 * regular chest plays its open animation, pays a reward and draws a new chest time, while a
 * special chest passes the click to its ChestDelegate. A regular chest on map index 0 also
 * registers a local notification task for its next appearance.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.state.MapState;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class Chest implements MapSecondaryObject, com.garsanex.android.island.map.ClickableObject
{
    /**
     * Key under which the notification task is registered with GameService, so a new schedule
     * replaces the old one.
     */
    private static final String NOTIFICATION_NAME = "waterChest0";

    /**
     * True while the chest is visible and clickable, and isClicked, chestOpen and updatePerSecond
     * all check it. It is cleared before the sprite goes away, during both the fade-out and the
     * open animation.
     */
    private boolean     _chestEnabled;
    /**
     * Null while no chest is on the map; chestAdd only builds a sprite when this is null.
     */
    private CCSprite    _chest;

    private CGPoint     position;
    private boolean     isChestSpecial;

    /**
     * updatePerSecond calls sheduleNotification only while this is null, so once a task is set it
     * is not rebuilt.
     */
    private GameService.NotificationTask notify;
    private CCNode mParent;
    private MapState mMapState;

    private ChestDelegate mDelegate;

    public Chest(CGPoint position, CCNode parent, MapState mapState)
    {
        // Copies the point so later changes to the caller's CGPoint do not move the chest or its
        // click area.
        this.position = CGPoint.make(position.x, position.y);

        _chestEnabled = false;
        mParent = parent;
        mMapState = mapState;
    }

    /**
     * Returns without setting notify when the chest is shown, is special, or is off map index 0,
     * so updatePerSecond retries on the next tick.
     */
    private void sheduleNotification()
    {
        if(_chestEnabled) return;
        if (isChestSpecial) return;
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0) return;

        // Drops any earlier task under the same name before the new one is added.
        ServiceLocator.getGameService().removeTask(NOTIFICATION_NAME);
        notify = new GameService.NotificationTask() {
            @Override
            public void schedule(NotificationHelper notificationHelper) {

                // times are in seconds, the notification expects milliseconds
                long millisecondsFromMapState = ((long) ServiceLocator.getMapState().nextChestAddTime() -
                        (long) TimeSource.timeStatic()) * 1000L;
                // Both times are in seconds before scaling. For example, with add time 1000,
                // remove time 1300 and now 900, this gives 100000 ms and 400000 ms.
                long millisecondsToRemoveChest = ((long) ServiceLocator.getMapState().nextChestRemoveTime() -
                        (long) TimeSource.timeStatic()) * 1000L;

                // Nothing is scheduled when the add time is now or already past.
                if (millisecondsFromMapState > 0) {
                    String template = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.notify_tickerText);
                    // The helper's entry holds string ids for the title and text, which
                    // Game.getStringById turns into display text below.
                    HashMap<String, Object> data = notificationHelper.getNotificationByType(isChestSpecial ? "spec_chest_appear" : "chest_appear");
                    String title = (String) data.get("title");
                    String message = (String) data.get("text");
                    title = Game.getStringById(title);
                    message = Game.getStringById(message);
                    // The notification is only scheduled when NotificationProhibitionSystem
                    // reports this kind as on.
                    if (NotificationProhibitionSystem.isLocalNotificationOn(5)) {
                        notificationHelper.scheduleLocalNotification(template, NotificationHelper.notificationIcon(), title, message, millisecondsFromMapState, millisecondsToRemoveChest);
                    }
                }
            }
        };
        ServiceLocator.getGameService().addNotificationTask(NOTIFICATION_NAME, notify);

    }

    /**
     * Builds the sprite only when no chest is enabled or present and the current map is active,
     * and returns whether a chest was added.
     */
    private boolean chestAdd()
    {
        int currentMapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        if (!_chestEnabled && (_chest == null) && ServiceLocator.getGameService().isMapActive(currentMapIndex))
        {
            _chest = CCSprite.sprite("chest_open_01.png", true);
            _chest.setPosition(position);
            _chest.setAnchorPoint(CGPoint.ccp(0, 0));
            // Starts transparent so the half-second fade to 255 brings the chest in.
            _chest.setOpacity(0);
            mParent.addChild(_chest);

            _chest.setVertexZ(-550);

            _chest.runAction(CCFadeTo.action(0.5f, 255));

            // The swim loop runs until chestHide stops all actions or the sprite is cleaned up on
            // removal.
            CCAnimate anim = CCAnimate.action(AnimationCache.sharedCache().animation("chest_swim"));
            _chest.runAction(CCRepeatForever.action(anim));
            _chestEnabled = true;

            return true;
        }

        return false;
    }

    /**
     * Detaches and frees the sprite and clears the flag, and a regular chest also gets a new chest
     * time. It does nothing when no sprite exists.
     */
    public void chestRemove()
    {
        if (_chest != null) {
            if (!isChestSpecial) {
                mMapState.generateNewChestTime();
            }
            _chest.removeFromParentAndCleanup(true);
            _chest = null;
            _chestEnabled = false;
        }
    }

    /**
     * Clears the flag at once so the chest cannot be clicked during the 0.5 s fade, then
     * chestRemove runs when the fade ends.
     */
    public void chestHide()
    {
        _chestEnabled = false;
        if (_chest != null)
        {
            // Stops the swim loop and any running fade before the fade-out starts.
            _chest.stopAllActions();
            _chest.runAction(CCSequence.actions(
                    CCFadeTo.action(0.5f, 0),
                    CCCallFunc.action(new CallFuncDelegate() {
                        @Override
                        public void invoke() {
                            chestRemove();
                        }
                    }, "invoke")));
        }
    }

    /**
     * Ignored once disabled, so a second click during the open animation does nothing.
     */
    private void chestOpen()
    {
        if (!_chestEnabled)
            return;

        // A special chest stays enabled and on screen; only its delegate reacts to the click.
        if (!isChestSpecial) {
            showAnimation();
            _chestEnabled = false;
        }
        openChest();
    }

    /**
     * Requires a non-null sprite. It plays the open frames once and then calls chestRemove.
     */
    public void showAnimation () {
        CCAnimate anim = CCAnimate.action(AnimationCache.sharedCache().animation("chest_open"));
        _chest.runAction(CCSequence.actions(anim, CCCallFunc.action(new CallFuncDelegate() {
            @Override
            public void invoke() {
                chestRemove();
            }
        }, "invoke")));
    }

    /**
     * Plays a different sound for special and regular chests, then routes the click.
     */
    private void openChest()
    {
        if(isChestSpecial) {
            SoundSystem.playSound(R.raw.zamok);
        }
        else {
            SoundSystem.playSound(R.raw.click_to_collect_profit);
        }

        if(ServiceLocator.getGameService().isGuestMode()) {
        }

        if (isChestSpecial) {
            if (mDelegate != null) {
                mDelegate.onClick(this);
            }
        } else {
            onUsualChestClicked();
        }
    }

    @Override
    public void update(float delta)
    {

    }

    @Override
    public boolean isClicked(CGPoint point)
    {
        // The hit area is a 70 by 70 square starting 20 units left of and below the position, and
        // it only counts while the chest is enabled. For example, position (100, 200) covers x 80
        // to 150 and y 180 to 250.
        return _chestEnabled && CGRect.containsPoint(CGRect.make(position.x - 20, position.y - 20, 70, 70), point);
    }

    public void setChestSpecial(boolean isChestSpecial) {
        this.isChestSpecial = isChestSpecial;
    }

    public boolean isChestSpecial() {
        return isChestSpecial;
    }

    public void click()
    {
        chestOpen();
    }

    public CCSprite getSprite() {
        return  (_chest);
    }

    /**
     * Removes the chest only while it is enabled, so a chest already fading still relies on its
     * pending removal callback.
     */
    @Override
    public void reset()
    {
        if (_chestEnabled)
        {
            chestRemove();
            _chestEnabled = false;
        }
    }

    /**
     * Guest mode always pays money, and otherwise money is paid when a random 0 to 100 value
     * exceeds 5. The money is 20 percent of levelUpMoney1 for the next level, cut to a tenth of
     * that in guest mode, and the other case pays one piastre. For example, levelUpMoney1 of 1000
     * gives 200, or 20 as a guest.
     */
    protected void onUsualChestClicked() {
        int money = 0;
        int piastres = 0;
        if (ServiceLocator.getGameService().isGuestMode() || (Math.random() * 100) > 5) {
            money = (int) (ServiceLocator.getMapState().levelUpMoney1(ServiceLocator.getProfileState().getLevel() + 1) * 0.2);
            if (ServiceLocator.getGameService().isGuestMode())
                money = (int) (money * 0.1);
            ServiceLocator.getMapState().applyMoney1(money);
        } else {
            piastres = 1;
            ServiceLocator.getProfileState().applyMoney2(1);
        }
        ServiceLocator.getMap().showBonusAtPosition(position, money, piastres, 0, false, null);
        WindowUtils.showBonus("Chest", money, piastres);

        // Piastres are converted at piastresExchangeRate for the achievement counter, so one
        // piastre at a rate of 50 adds 50.
        int sum = money + piastres * ((Integer) ServiceLocator.getConfig().get("piastresExchangeRate"));
        AchievementsLogic.sharedLogic().addValue(sum, "counter_collected_bonuses");

        // Draws the next chest time so the regular schedule moves on after a collection.
        mMapState.generateNewChestTime();
    }

    /**
     * A special chest reads the chests manager, using map3ChestAppearTime on map index 2 and
     * getSpecChestAppearTime on every other index. A regular chest uses MapState.
     */
    private long nextAppearTime() {
        if (isChestSpecial) {
            int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
            switch (mapIndex) {
                case 0:
                    return ServiceLocator.getGameService().getChestsManager().getSpecChestAppearTime();
                case 1:
                    return ServiceLocator.getGameService().getChestsManager().getSpecChestAppearTime();
                case 2:
                    return  ServiceLocator.getGameService().getChestsManager().map3ChestAppearTime();
            }
            return ServiceLocator.getGameService().getChestsManager().getSpecChestAppearTime();
        } else {
            return mMapState.nextChestAddTime();
        }
    }

    /**
     * Uses the same split as nextAppearTime, with map3ChestRemoveTime on map index 2.
     */
    private long nextRemoveTime() {
        if (isChestSpecial) {
            int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
            switch (mapIndex) {
                case 0:
                    return ServiceLocator.getGameService().getChestsManager().getSpecChestRemoveTime();
                case 1:
                    return ServiceLocator.getGameService().getChestsManager().getSpecChestRemoveTime();
                case 2:
                    return  ServiceLocator.getGameService().getChestsManager().map3ChestRemoveTime();
            }
            return ServiceLocator.getGameService().getChestsManager().getSpecChestRemoveTime();
        } else {
            return mMapState.nextChestRemoveTime();
        }
    }

    @Override
    public void updatePerSecond() {
        // Guest mode skips all timed appearing, hiding and notification scheduling.
        if(ServiceLocator.getGameService().isGuestMode()) return;

        long currentTime = (long) TimeSource.timeStatic();

        long appearTime = nextAppearTime();
        long removeTime = nextRemoveTime();

        // On expiry, a special chest reports onDisappear and a regular one draws a new chest time,
        // and then both fade out.
        if(_chestEnabled && currentTime > removeTime) {
            if (isChestSpecial) {
                if (mDelegate != null) {
                    mDelegate.onDisappear(this);
                }

            } else {
                mMapState.generateNewChestTime();
            }
            chestHide();
        }
        else if (!_chestEnabled && currentTime > appearTime) {
            // A special chest is only added before its remove time, but onAppear is called
            // whenever this branch runs, even when no sprite was added.
            if (isChestSpecial) {
                if (currentTime < removeTime) chestAdd();
                if (mDelegate != null) {
                    mDelegate.onAppear(this);
                }
            } else {
                chestAdd();
            }
        }
        // Retries scheduling each second until a notification task exists.
        if (notify == null) sheduleNotification();
    }

    public void setDelegate(ChestDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Callbacks used only by special chests, for their timed appearance, their click and their
     * timed disappearance.
     */
    public interface ChestDelegate {

        void onAppear(Chest who);
        void onClick(Chest who);
        void onDisappear(Chest who);

    }

}
