/*
 * Runs the lighthouse quest chain for one PharosBuilding as a QuestActivator. It switches the
 * building's badges on and off, and spawns timed clickable visitors: a helmet-badged staff member,
 * a projector seller and a designer. It also spawns ghost invaders, handles quest action codes and
 * pay-to-complete conditions, and counts buildings as they are built through a notification
 * observer. Visitor timing shares _staffAddTime, which is mirrored into the active quest's custom
 * start value under "_staffAddTime" and reloaded from there whenever the field is 0. The projector
 * and designer flows share the manIsAdded flag.
 */
package com.garsanex.android.island.activators;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PharosBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PharosShaman;
import com.garsanex.android.island.persons.BeachInvader;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.restrictions.RestrictionItem;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BatteryListWindow;
import com.garsanex.android.island.ui.DonateMoneyWindow;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.HireEmployerWindow;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.TouristWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.util.Pools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Registers its building-built observer in the constructor and otherwise acts only when the quest
 * system calls it. The visitor checks in notifyProgress add a visitor when its window opens and
 * remove it once the window has passed, so they depend on notifyProgress being called again after
 * a window ends.
 */
public class PharosActivator implements QuestActivator {
    /**
     * Twenty minutes in milliseconds: 20 × 1000 × 60 = 1,200,000.
     */
    private final static long BADGE_TIME = 20 * 1000 * 60;
    /**
     * Target for the helmet-badge click counter. notifyProgress keeps offering badges while the
     * counter is below 40 and strips them when it equals 40.
     */
    private final static int EMPLOY_PHAROS_UPGRADE_1_1 = 40;
    /**
     * Achievement counter key that gains 1 on each helmet badge click.
     */
    private final static String COUNTER_NAME_PHAROS_UPDGRADE_1_1_EMPLOY = "count_pharos_upgrade1_1_employ_builder";

    private NotificationObserver mNotifyBuildingBuilt;
    /**
     * Epoch milliseconds when the next visitor window opens. A value of 0 means the value has not
     * yet been loaded from the active quest.
     */
    private long _staffAddTime;
    private PharosBuilding mPharos;
    /**
     * Start of the bottle window in epoch milliseconds, read from quest_pharos_upgrade1_3 when it
     * is 0.
     */
    private long mBottleAddTime;
    /**
     * Sprite detached by bottleRemove. It is set back to null there, so a repeat call does
     * nothing.
     */
    private CCSprite mBottle;
    private boolean mBottleIsAdded = false;
    /**
     * Set only when CommonActions.addBadgeToStaff reports success and cleared in the badge click
     * callback, so at most one helmet badge is pending at a time.
     */
    private boolean mIsManWithBadgeAdded = false;
    /**
     * Ghost click count at which all ghosts tagged "pharos_ghost" are removed.
     */
    private static final int GHOST_INVADERS_TO_KICK_AWAY = 100;
    /**
     * Shared by checkProjectorHolder and checkDesigner. It is true from the moment a visitor is
     * placed (or, for the designer, attempted) until the visit window closes.
     */
    private boolean manIsAdded = false;

    /**
     * Both timestamps start at 0, so the first check reloads them from the active quest. The
     * observer casts the notification parameter to Building, so posting "NotifyBuildingBuilt" with
     * any other object type throws ClassCastException.
     */
    public PharosActivator(PharosBuilding pharos) {
        super();
        mPharos = pharos;
        _staffAddTime = 0;
        mBottleAddTime = 0;

        mNotifyBuildingBuilt = new NotificationObserver("NotifyBuildingBuilt") {
            @Override
            public void onMessage(Object sender, Object param)
            {
                Building sourceBuilding = (Building)param;
                processBuildingBuildNotification(sourceBuilding);
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyBuildingBuilt);
    }

    @Override
    public String getNpcIcon() {
        return "islanderAvatar.png";
    }

    @Override
    public String getNpcName() {
        // Reads the string through the director's activity, so the cocos2d director must already
        // have an activity attached.
        return CCDirector.sharedDirector().getActivity().getString(R.string.islanderName);
    }

    /**
     * Empty: this activator opens no quest window of its own.
     */
    @Override
    public void showQuestWindow(Quest quest) {
    }

    /**
     * Empty: no finish window is shown by this activator.
     */
    @Override
    public void showFinishWindow(Quest quest) {
    }

    @Override
    public boolean allowMultipleWindows() {
        return false;
    }

    @Override
    public void onQuestFinished(String questName) {
    }

    @Override
    public String getCaption() {
        return "";
    }

    @Override
    public String getName() {
        return "pharos";
    }

    /**
     * A new quest gets the pulsing badge. Deactivation removes whichever badge is shown.
     */
    @Override
    public void notifyNew(boolean active) {
        if (active) {
            mPharos.addPulseBadge();
        } else {
            mPharos.removeBadge();
        }
    }

    /**
     * Writes to both the field and the quest. The check methods read the quest copy back when the
     * field is 0, for example after notifyProgress(false) has reset it.
     */
    private void setInQuestStaffAddTime(long addStaffTime, final Quest quest)
    {
        _staffAddTime = addStaffTime;
        quest.addCustomStartValue("_staffAddTime", addStaffTime);
    }

    /**
     * While active, shows the static badge and then runs at most one quest-specific branch,
     * checked in this order: repair1, then repair3, then upgrade1_4. When inactive, resetting
     * _staffAddTime to 0 forces the next activation to reload it from the quest.
     */
    @Override
    public void notifyProgress(boolean active) {
        if (active) {
            mPharos.addBadge();

            // Example: with the counter at 39, the else branch offers a badge. At 40, badges are
            // removed. At 41, this test fails and control moves on to the repair3 check.
            if (ServiceLocator.getQuestService().isQuestActive("quest_pharos_repair1")
                    && AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_PHAROS_UPDGRADE_1_1_EMPLOY) <= EMPLOY_PHAROS_UPGRADE_1_1)
            {
                if (AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_PHAROS_UPDGRADE_1_1_EMPLOY) == EMPLOY_PHAROS_UPGRADE_1_1)
                {
                    // Uses the same first argument and badge image as the add call below, so it
                    // targets the badges added there.
                    ServiceLocator.getMap().getPersonController().removeAllBadgeFromUsualStaff(4, "badge_helmet.png");
                }
                else
                {
                    final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_pharos_repair1");
                    Object startTime = quest.getCustomStartValue("_staffAddTime");
                    if (_staffAddTime == 0 && startTime != null)
                        _staffAddTime = (long) startTime;

                    // Offers a badge only after the stored time has passed and while no earlier
                    // badge is still waiting to be clicked.
                    if (System.currentTimeMillis() > _staffAddTime && !mIsManWithBadgeAdded) {
                        // The flag is set only on success, so a failed add is simply tried again
                        // on the next notifyProgress call.
                        if ( CommonActions.addBadgeToStaff(4, "badge_helmet.png",1,new CommonActions.StaffBadgeCallback()
                        {
                            @Override
                            public void onBadgeClicked()
                            {
                                AchievementsLogic.sharedLogic().addValue(1,COUNTER_NAME_PHAROS_UPDGRADE_1_1_EMPLOY);
                                // Each click postpones the next badge by 1000 × 60 × 20 =
                                // 1,200,000 ms and stores that time in the quest.
                                setInQuestStaffAddTime( System.currentTimeMillis() + (1000L * 60L * 20), quest );
                                mIsManWithBadgeAdded = false;
                            }
                        }))
                            mIsManWithBadgeAdded = true;
                    }
                }
            }
            else if (ServiceLocator.getQuestService().isQuestActive("quest_pharos_repair3")
                    && ServiceLocator.getProfileState().getResourceManager().resourceCount("pharos_projector") < 1)
            {
                checkProjectorHolder();
            }
            else if (ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade1_4")
                    && AchievementsLogic.sharedLogic().valueForCounter("designer") < 1)
            {
                checkDesigner();
            }
        } else {
            mPharos.removeBadge();
            _staffAddTime = 0;
        }
    }

    /**
     * Returns true only strictly inside a 90-minute window that starts at _staffAddTime. With
     * pharosIsRepairing set and the building not in STATE_BROKEN, it returns false at once without
     * rescheduling. Once the window has passed, it stores a new start at a random point inside a
     * 12-hour slot.
     */
    private boolean isManTime( boolean pharosIsRepairing )
    {
        if ((pharosIsRepairing) && (mPharos.state() != Building.STATE_BROKEN))
            return false;
        
        long curTime = System.currentTimeMillis();
        // 90 minutes = 1000 × 60 × 90 = 5,400,000 ms.
        long finishManTime = _staffAddTime + (1000L * 60L * 90L);
        Log.e("isManTime", "_staffAddTime:" + new SimpleDateFormat("MM dd, yyyy hh:mm:ss").format(new Date(_staffAddTime)));
        Log.e("isManTime", "curTime      :" + new SimpleDateFormat("MM dd, yyyy hh:mm:ss").format(new Date(curTime)));
        Log.e("isManTime", "finishManTime:" + new SimpleDateFormat("MM dd, yyyy hh:mm:ss").format(new Date(finishManTime)));
        Log.e("isManTime", "=========");
        
        if ((_staffAddTime < curTime) && (curTime < finishManTime)){
            return true;
        }

        // When curTime equals finishManTime exactly, neither branch runs and nothing is
        // rescheduled.
        if (finishManTime < curTime)
        {
            // next appearance: a random moment within the next 12-hour window
            long cnt = (int) (curTime / (12 * 3600 * 1000L));
            if (cnt * (12 * 3600 * 1000L) < _staffAddTime)
                cnt++;
            long nextTime = cnt * (12 * 3600 * 1000L);

            // Writes into the same quest that checkProjectorHolder or checkDesigner reads
            // "_staffAddTime" from.
            String sQuest = (pharosIsRepairing)? "quest_pharos_repair3":"quest_pharos_upgrade1_4";
            final Quest quest = ServiceLocator.getQuestService().getActiveQuest(sQuest);
            setInQuestStaffAddTime( nextTime + (long) (Math.random() * (12 * 3600 * 1000L)), quest);
        }
        return false;
    }

    /**
     * Loads the start time lazily, places the projector seller when its window opens and removes
     * it when the window closes. isManTime can run twice in one call, and the second call may
     * reschedule the window.
     */
    private void checkProjectorHolder(){
        if (_staffAddTime == 0) {
            final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_pharos_repair3");
            Object startTime = quest.getCustomStartValue("_staffAddTime");
            if (startTime != null)
                _staffAddTime = (long) startTime;
        }
        
        // manIsAdded is reset when the visit window ends, so the add branch can run again in a
        // later window.
        if (!manIsAdded && isManTime(true))
        {
            // Returns before setting manIsAdded, so with no tourists the placement is retried on
            // the next call.
            if (mPharos.getMap().getPersonController().getTouristCount() == 0){
                return;
            }
            manIsAdded = true;

            final LogicMap map = mPharos.getMap();
            Building bridge = map.getBuildings().get("bridge");

            // Starts at Constants.BRIDGE_COORD, while the walking path below is built from the
            // bridge building's own coord.
            final MapTouchStaff man = new MapTouchStaff(map, Constants.BRIDGE_COORD, false);
            man.setModel(1);
            man.setBadge("badge_projector.png");
            man.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    // The seller asks 30,000,000 of money1, shown in the window as -30000000.
                    TouristWindow.showTouristHelper( Game.getStringById("projector_man_title"),"icons/resources/pharos_projector_large.png",Game.getStringById("projector_man_message") ,-30000000,0,0, null ,new TouristWindow.TouristWindowDelegate() {
                        @Override
                        public boolean onOk() {
                            ProfileStateSevice profileState = ServiceLocator.getProfileState();
                            // Charges only after canApplyMoney1 confirms the balance. If funds are
                            // short, the alert is shown and the seller stays on the map.
                            if (profileState.canApplyMoney1(-30000000L)) {
                                profileState.applyMoney1(-30000000L);
                                SoundSystem.playSound(R.raw.click_to_collect_profit);
                                final ProfileStateSevice pState = ServiceLocator.getProfileState();
                                // One projector is added; this path is reached only when the
                                // projector count is below 1.
                                pState.getResourceManager().applyResource("pharos_projector", 1L);
                                // Removal by tag. Together with the projector just added, this
                                // stops the repair3 branch of notifyProgress from matching again.
                                ServiceLocator.getMap().getPersonController().removeClickablePersons("pharos_projector_man");
                               
                                return true;
                            }
                            WindowUtils.showNotEnoughMoneyAlert(0);
                            return true;
                        }
    
    
                        @Override
                        public boolean onCancel() {
                            return true;
                        }
                    });
                }
                
                @Override
                public void onShouldBeRemoved() {
                    ServiceLocator.getMap().getPersonController().removeClickablePersons("pharos_projector_man");
                    
                }
            });
            
            map.getGraphicsMap().addClickableObject(man);
            // removeClickablePersons finds this visitor by this tag.
            man.setTag("pharos_projector_man");
            CellCoord coord = bridge.coord();
            // Three-step path relative to the bridge. A bridge at (20, 30) gives (29, 26), (29,
            // 25), (29, 24).
            RoadPath path = Pools.getPath();
            path.addCoord(coord.x + 9, coord.y - 4);
            path.addCoord(coord.x + 9, coord.y - 5);
            path.addCoord(coord.x + 9, coord.y - 6);
            man.setPath(path);

            map.getPersonController().addPerson(man);
        }
        else if (manIsAdded && !isManTime(true)){
            // Window closed: clears the flag so a later window can place the seller again, and
            // removes the unbought seller.
            manIsAdded = false;
            ServiceLocator.getMap().getPersonController().removeClickablePersons("pharos_projector_man");
        }
    }


    /**
     * Same lazy load and add/remove cycle as checkProjectorHolder, but the tourist test comes
     * first. With no tourists, both branches below are skipped, removal included.
     */
    private void checkDesigner(){
        if (_staffAddTime == 0) {
            final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_pharos_upgrade1_4");
            Object startTime = quest.getCustomStartValue("_staffAddTime");
            if (startTime != null)
                _staffAddTime = (long) startTime;
        }


        if (mPharos.getMap().getPersonController().getTouristCount() == 0){
            return;
        }

        if (!manIsAdded && isManTime(false)) {
            // The flag is set before the weekday and counter tests. On a day that fails them, no
            // designer appears, and the flag stays set until the window closes.
            manIsAdded = true;

             // the designer only shows up on even days of the week
             Calendar cal = new GregorianCalendar();
             // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so only MONDAY (2),
             // WEDNESDAY (4) and FRIDAY (6) pass.
             if (cal.get(Calendar.DAY_OF_WEEK) % 2 != 0){
                 return;
             }

            if ( AchievementsLogic.sharedLogic().valueForCounter("designer") >= 1){
                return;
            }

            MapTouchStaff man = designer();
            // Placed through addClickablePerson, unlike the projector seller, which is added to
            // the graphics map and the person list separately.
            ServiceLocator.getMap().getPersonController().addClickablePerson(man);

        }
        else if (manIsAdded && !isManTime(false)){
            manIsAdded = false;
            ServiceLocator.getMap().getPersonController().removeClickablePersons("designer");
        }
    }

    /**
     * Builds the designer at the bridge cell with the same three-step path as the projector
     * seller. Paying 50,000,000 of money1 sets the "designer" counter to 1, which ends the
     * upgrade1_4 branch of notifyProgress.
     */
    private MapTouchStaff designer(){
        final LogicMap map = mPharos.getMap();
        Building bridge = map.getBuildings().get("bridge");

        CellCoord coord = bridge.coord();
        final MapTouchStaff designer = new MapTouchStaff(map, CGPoint.make(coord.x, coord.y), false);
        designer.setModel(1);
        designer.setBadge("quest_badge_info.png");
        designer.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                TouristWindow.showTouristHelper(Game.getStringById("designer_title"), "icons/quests/icon_designer_bage.png", Game.getStringById("designer_message"),
                  -50000000, 0,0, null, new TouristWindow.TouristWindowDelegate() {
                    @Override
                    public boolean onOk() {
                        ProfileStateSevice profileState = ServiceLocator.getProfileState();
                        if (profileState.canApplyMoney1(-50000000L)) {
                            profileState.applyMoney1(-50000000L);
                            SoundSystem.playSound(R.raw.click_to_collect_profit);
                            ServiceLocator.getMap().getPersonController().removeClickablePersons("designer");
                            AchievementsLogic.sharedLogic().setValue(1,"designer");
                            return true;
                        }
                        WindowUtils.showNotEnoughMoneyAlert(0);
                        return true;
                    }

                    @Override
                    public boolean onCancel() {
                        return true;
                    }
                });
            }

            @Override
            public void onShouldBeRemoved() {
                ServiceLocator.getMap().getPersonController().removeClickablePersons("designer");
            }

        });



        designer.setTag("designer");
        RoadPath path = Pools.getPath();
        path.addCoord(coord.x + 9, coord.y - 4);
        path.addCoord(coord.x + 9, coord.y - 5);
        path.addCoord(coord.x + 9, coord.y - 6);
        designer.setPath(path);
        return designer;
    }

    /**
     * Dispatches quest action codes by string equality on code. Unmatched codes do nothing, and a
     * null code throws NullPointerException.
     */
    @Override
    public void doAction(Object code, String param) {
        if (code.equals("activatePharos"))
        {
            mPharos.activate();
        }
        else if (code.equals("upgradePharos"))
        {
            // Takes the single character third from the end as the stage digit. For example,
            // "upgrade2_1" (length 10) yields substring(7, 8) = "2". A null param, a param without
            // "upgrade" or a non-digit leaves index at -1.
            int index = -1;
            try{
                if(param.contains("upgrade"))
                    index = Integer.parseInt(param.substring(param.length()-3, param.length()-2));
            }catch(Exception e){
                e.printStackTrace();
            }
            // Upgrades only when the quest stage is at or above the current level, so a stage the
            // building has already reached does not upgrade it again.
            if( index >= mPharos.upgradeLevel() ) {
                mPharos.updgrade();
            } else {
                Log.e("PharosActivator","QuestStage > pharos level");
            }
        }
        else if (code.equals("recalcEnergy"))
        {
            mPharos.recalcEnergy();
        }
        else if (code.equals("ghostsCheck"))
        {
            checkForShamanOrGhosts();
        }
        else if (code.equals("finishRepair2"))
        {
            // Recalculates energy and clears every ghost tagged "pharos_ghost" on the map.
            mPharos.recalcEnergy();
            ServiceLocator.getMap().getPersonController().removeClickablePersons("pharos_ghost");

        }
        else if (code.equals("addBottle"))
        {
            // Drops a bottle only while the player holds no projector_scheme.
            if (ServiceLocator.getProfileState().getResourceManager().resourceCount("projector_scheme") < 1)
                ServiceLocator.getGameService().getChestsManager().addBottle(null,"lighthouse_scheme",0);
        } else if (code.equals("unlockProjectorRecipe")) {
            ServiceLocator.getProfileState().getResourceManager().unlockItem("new_projector", 0L);
        }
        else if (code.equals("lockProjectorRecipe")) {
            ServiceLocator.getProfileState().getResourceManager().lockItem("new_projector");
            mPharos.recalcEnergy();
        }
    }

    /**
     * Until the shaman quest is finished, activates it if needed and adds a new PharosShaman on
     * every call. After that, spawns ghosts while fewer than 100 have been clicked.
     */
    private void checkForShamanOrGhosts()
    {
        if (!ServiceLocator.getQuestService().isQuestFinished("quest_shaman_deal_for_pharos") )
        {
            if (!ServiceLocator.getQuestService().isQuestActive("quest_shaman_deal_for_pharos"))
                 ServiceLocator.getQuestService().activateQuest("quest_shaman_deal_for_pharos");

            final LogicMap map = mPharos.getMap();
            PharosShaman shaman = new PharosShaman(map,this);
            map.addObject(shaman);
        }
        else
        {
            final long ghostsDown = AchievementsLogic.sharedLogic().valueForCounter("count_pharos_repair2_ghosts");
            if (ghostsDown < GHOST_INVADERS_TO_KICK_AWAY)
                showGhosts();
        }
    }

    /**
     * Spawns five ghosts, each with a path count from -8 to -11 ((int)(random × 4) is 0 to 3).
     * Only the first gets a badge.
     */
    public void showGhosts()
    {
        final LogicMap map = mPharos.getMap();
        for (int i = 0; i< 5; i++)
        {
            final BeachInvader invader = new BeachInvader(map,mPharos,"ghost_walk");
            invader.setPathCount(-(int) (Math.random() * 4) - 8);
            invader.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch(){
                    // Each click costs 5 action energy. Without enough energy, nothing changes
                    // except the alert.
                    boolean appres = ServiceLocator.getProfileState().tryToApplyEnergy(-5);
                    if (appres){
                        invader.setPathCount(-8);

                        // Every paid click adds 1 toward the 100 needed. Reaching 100 removes all
                        // ghosts, including those spawned by earlier calls.
                        AchievementsLogic.sharedLogic().addValue(1,"count_pharos_repair2_ghosts");

                        invader.setBadge(null);
                        SoundSystem.playSoundFileWithName("ghost_clicked");
                        CGPoint p = invader.getSprite().getPositionRef();
                        CGSize s = invader.getSprite().getContentSizeRef();
                        // Snow appears 23 points above the top edge of the ghost's sprite.
                        Effects.snow(CGPoint.ccp(p.x, p.y + s.height+23));

                        final long ghostsDown = AchievementsLogic.sharedLogic().valueForCounter("count_pharos_repair2_ghosts");
                        if ( GHOST_INVADERS_TO_KICK_AWAY <= ghostsDown) {
                            ServiceLocator.getMap().getPersonController().removeClickablePersons("pharos_ghost");
                        }
                    } else {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }
                }

                @Override
                public void onShouldBeRemoved() {
                }
            });

            invader.setTag("pharos_ghost");
            ServiceLocator.getMap().getPersonController().addPerson(invader);

            if (i == 0)
                invader.setBadge(invader.getBadgeName());
        }

    }

    /**
     * Runs the primary action when i is 0 and the secondary action otherwise. It returns true for
     * "buyRequiredItems:" (colon included), "buyMoney", "buyRequiredItemsUpLimitSlider",
     * "buyMirrorsUpLimitSlider" and "openCraftBuilding". For "applyEnergy" it returns the
     * building's result, and for all other actions false.
     */
    @Override
    public boolean doActionFromCondition(final QuestCondition condition, int i) {
        boolean completeInActivator = true;
        String action;
        if (i == 0) {
            action = condition.getAction();
        } else {
            action = condition.getSecondaryAction();
        }

        if( action.equals("buyRequiredItems:") ){
            CommonActions.buyRequiredItems(condition);
        } else if (action.equals("applyEnergy")) {
            completeInActivator = mPharos.applyEnergy();
        } else if (action.equals("buyMoney")) {
            PurchaseWindow.showWithDollars();
        } else if (action.equals("buyRequiredItemsUpLimitSlider")) {
            CommonActions.buyRequiredItemsUpLimitSlider(condition);
        } else if (action.equals("buyMirrorsUpLimitSlider")) {
            // Caps the slider at whichever is smaller, the affordable count or the remaining need.
            // For example, 10 affordable and 4 remaining gives 4 as both the maximum and the
            // start.
            int mirrorCost = StaticInfo.getResourceMoney2Cost("mirror");
            ProfileStateSevice prState = ServiceLocator.getProfileState();
            int price = prState.getResourceManager().getMaxResourceCountDueThePrice(mirrorCost);
            int items = (int)(condition.requiredValue() - condition.currentValue());
            if(items < price){
                price = items;
            }
            SliderWindow.show("mirror", mirrorCost, price, price);
        } else if (action.equals("applyEnergyRoll")) {
            useRoll();
            completeInActivator = false;
        }else if (action.equals("donateMoney")) {
            // The donation window's limit is the remaining required amount. Each donation
            // subtracts money1, adds the same amount to "counter_<quest>_money1" and asks open
            // windows to refresh.
            DonateMoneyWindow.show(new DonateMoneyWindow.DonateMoneyWindowDelegate() {
                            @Override
                            public void onDonale(long count) {
                                ProfileStateSevice profile = ServiceLocator.getProfileState();
                                profile.applyMoney1(-1*count);
                                AchievementsLogic.sharedLogic().addValue(count, "counter_" + condition.getQuestName() + "_money1");
                                NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                            }
                        }, (condition.requiredValue() - condition.currentValue()), condition.getLongDesc());
            completeInActivator = false;
        } else if (action.equals("hireBuilders")) {
            // Costs 3 money2 per remaining restriction unit, so 5 remaining costs 15. A zero or
            // negative value, including no restriction, shows nothing.
            final int value = getRestValue(condition) * 3;
            if (value > 0) {
                showBuyConfirm(new AlertLayer.OnClickListener() {
                                @Override
                                public void onClick() {
                                    completeCondition(value, condition);
                                }
                },value, condition);
            }
            completeInActivator = false;
        } else if (action.equals("buyGhosts")) {
            // Costs 2 money2 per remaining unit. A positive value here also guarantees
            // restrictionItem() is non-null, as completeCondition requires.
            final int value = getRestValue(condition) * 2;
            if (value > 0) {
                showBuyConfirm(new AlertLayer.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        completeCondition(value, condition);
                                    }
                },value, condition);

            }
            completeInActivator = false;
        } else if (action.equals("buyWalkersWithHp")) {
            // The per-walker "price" from the condition's walkers dictionary is multiplied by the
            // remaining count. For example, 50 × 3 = 150.
            final int price = AndroidHelpers.getIntValue(condition.getWalkersDict().get("price")) * ((int) (condition.requiredValue() - condition.currentValue()));
            if (price > 0) {
                showBuyConfirm(new AlertLayer.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        completeCondition(price, condition);
                                    }
                },price, condition);

            }
            completeInActivator = false;
        } else if (action.equals("openCraftBuilding")) {
            CommonActions.openCraftBuilding(condition);
        } else if (action.equals("useBuildingEnergy")) {
            // Opens the shop panel at tab index 2 and leaves completion to the player.
            MainScene.instance().getShopPanel().showAtTab(2);
            completeInActivator = false;
        }else{
            completeInActivator = false;
        }

        return completeInActivator;
    }

    /**
     * Remaining amount of the condition's restriction, truncated to int. It is 0 when the
     * condition has no restriction.
     */
    private int getRestValue(QuestCondition condition) {
        RestrictionItem restriction = condition.restrictionItem();
        if (restriction != null) {
            return (int) (restriction.requiredValue() - restriction.currentValue());
        }
        return 0;
    }

    /**
     * Shows a buy/cancel alert. onOk runs only if money2 covers price, and the actual charge is
     * left to the caller's onOk.
     */
    private void showBuyConfirm(final AlertLayer.OnClickListener onOk, final int price) {
        Resources resources = CCDirector.sharedDirector().getActivity().getResources();
        String title = resources.getString(R.string.infoTitleText);
        String cancelStr = resources.getString(R.string.buttonCancelText);
        String buyStr = resources.getString(R.string.buttonBuyText);

        String message = resources.getString(R.string.completeTaskForMoneyWarning);
        // The warning string must contain a format slot for the price, or String.format drops or
        // rejects it.
        message = String.format(message, price);
        AlertLayer.showAlert(title, message, buyStr, new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                ProfileStateSevice pState = ServiceLocator.getProfileState();
                if (!pState.canApplyMoney2(-price)) {
                    WindowUtils.showNotEnoughMoneyAlert(1);
                } else {
                    if (onOk != null) {
                        onOk.onClick();
                    }
                }
            }
        }, cancelStr, null);
    }

    /**
     * Same money2 check as the two-argument variant, but shown in HireEmployerWindow with the
     * condition's icon.
     */
    private void showBuyConfirm(final AlertLayer.OnClickListener onOk, final int price, final QuestCondition condition) {
        Resources resources = CCDirector.sharedDirector().getActivity().getResources();

        String title = resources.getString(R.string.infoTitleText);
        String message = resources.getString(R.string.completeTaskForMoneyWarning);
        message = String.format(message, price);

        AlertLayer.OnClickListener confirmListener = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                ProfileStateSevice pState = ServiceLocator.getProfileState();
                if (!pState.canApplyMoney2(-price)) {
                    WindowUtils.showNotEnoughMoneyAlert(1);
                } else {
                    if (onOk != null) {
                        onOk.onClick();
                    }
                }
            }
        };

        HireEmployerWindow.show(title, message, condition.getIcon(), confirmListener, price);
    }

    /**
     * Charges money2 without checking the balance again, so it must only run after the
     * canApplyMoney2 check in showBuyConfirm. For "counter" restrictions, it sets the counter
     * straight to the restriction's value. For example, a target of 100 is written as 100, which
     * completes the condition.
     */
    private void completeCondition(int value, QuestCondition condition) {
        ProfileStateSevice profile = ServiceLocator.getProfileState();
        profile.applyMoney2(-value);

        LogManager.instance().logEvent("egi", "type", "action", "cost", value, "itemId", "questCondComplete", "cond", condition.restrictionName());

        RestrictionItem item = condition.restrictionItem();
        if (item.getType().equals("counter")) {
            String subtype = item.getSubType();
            AchievementsLogic.sharedLogic().setValue(item.getValue(), subtype);
        }
        // Buying out the ghost task clears any ghosts still walking once the counter is at or
        // above 100.
        if (condition.getAction().equals("buyGhosts"))
        {
            final long ghostsDown = AchievementsLogic.sharedLogic().valueForCounter("count_pharos_repair2_ghosts");
            if ( GHOST_INVADERS_TO_KICK_AWAY <= ghostsDown) {
                ServiceLocator.getMap().getPersonController().removeClickablePersons("pharos_ghost");
            }
        }

        // Lets open windows refresh the changed balance and progress.
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
    }

   

    /**
     * The energy chosen in the battery window is added to the building. It is not checked here.
     */
    private void useRoll() {
        BatteryListWindow.show(new BatteryListWindow.BatteryApplyDelegate() {

            @Override
            public void onApply(int actionEnergy) {
                mPharos.addEnergy(actionEnergy);
            }
        });
    }

    private void processBuildingBuildNotification(Building b) {
        String buildingName = b.name();

        // These blocks only count while map index 1 is current and quest_pharos_upgrade3_4 is
        // active. Each adds 1 per build up to a cap: aquapark 1, hotdog 4, coffee 4, icecream 4,
        // burito 1, disco 2, catamaran_storm 2. For example, a fifth hotdog built with its counter
        // at 4 adds nothing.
        if (buildingName != null && buildingName.equals("ww_aquapark"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_aqua") < 1)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_aqua");
                }
            }
        }

        if (buildingName != null && buildingName.equals("hotdog"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_hotdog") < 4)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_hotdog");
                }
            }
        }

        if (buildingName != null && buildingName.equals("coffee"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_coffee") < 4)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_coffee");
                }
            }
        }

        if (buildingName != null && buildingName.equals("icecream"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_icecream") < 4)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_icecream");
                }
            }
        }

        if (buildingName != null && buildingName.equals("burito"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_burito") < 1)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_burito");
                }
            }
        }

        if (buildingName != null && buildingName.equals("disco"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_disco") < 2)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_disco");
                }
            }
        }

        if (buildingName != null && buildingName.equals("catamaran_storm"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_catamaran_storm") < 2)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_catamaran_storm");
                }
            }
        }

        if (buildingName != null && buildingName.equals("golf"))
        {
            int mapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
            if ( mapIdx == 1 )
            {
                if ( ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade3_4") )
                {
                    if (AchievementsLogic.sharedLogic().valueForCounter("count_pharos_upgrade3_4_catamaran_storm") < 1)
                        AchievementsLogic.sharedLogic().addValue(1, "count_pharos_upgrade3_4_catamaran_storm");
                }
            }
        }

    }

    /**
     * Same lazy-load and add/remove cycle as checkProjectorHolder, but driven by isBottleTime and
     * the quest_pharos_upgrade1_3 start value.
     */
    private void checkBottle(){
        if (mBottleAddTime == 0) {
            final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_pharos_upgrade1_3");
            Object startTime = quest.getCustomStartValue("_staffAddTime");
            if (startTime != null)
                mBottleAddTime = (long) startTime;
        }

        if (!mBottleIsAdded && isBottleTime()) {
            mBottleIsAdded = true;
            bottleAdd();
        } else if (mBottleIsAdded && !isBottleTime()) {
            mBottleIsAdded = false;
            bottleRemove();
        }
    }

    /**
     * The window lasts nextAddTime seconds from mBottleAddTime, so 3600 gives 3,600,000 ms. After
     * it has passed, a new start is drawn from 24-hour slots of 86,400,000 ms and stored in the
     * quest under the "_staffAddTime" key that checkBottle reads.
     */
    private boolean isBottleTime() {
        long curTime = System.currentTimeMillis();
        long finishTime = mBottleAddTime + getNextAddTime("lighthouse_scheme") * 1000L;

        if ((mBottleAddTime < curTime) && (curTime < finishTime)) {
            return true;
        }

        if (finishTime < curTime) {
            long cnt = (int) (curTime / (24 * 3600 * 1000L));
            if (cnt * (24 * 3600 * 1000L) < mBottleAddTime)
                cnt++;
            long nextTime = cnt * (24 * 3600 * 1000L);

            final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_pharos_upgrade1_3");
            setInQuestStaffAddTime(nextTime + (long) (Math.random() * (24 * 3600 * 1000L)), quest);
        }

        return false;
    }

    /**
     * Returns the entry for name from the global config's "bottles" map, or a new empty map when
     * name is absent.
     */
    public static HashMap<String, Object> info(String name) {
        HashMap<String, Object> def = new HashMap<String, Object>();

        HashMap<String, Object> data = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("bottles");

        return data.containsKey(name) ? (HashMap<String, Object>) data.get(name) : def;
    }

    /**
     * The value is in seconds, since isBottleTime multiplies it by 1000.
     */
    public static long getNextAddTime(String name) {
        return AndroidHelpers.getLongValue(info(name).get("nextAddTime"));
    }

    public void bottleRemove() {
        if (mBottle != null) {
            mBottle.removeFromParentAndCleanup(true);
            mBottle = null;
        }
    }

    private void bottleAdd() {
    }

}
