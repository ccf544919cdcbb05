/*
 * Runs a multi-stage event building tied to the "christmasBuilding13" event: while stages remain a
 * click opens the info window, and upgradeForRes spends the current stage's resources to move on.
 * Moving and warehouse storage stay blocked while that event is active. mIsMoveable latches true
 * once the event is found ended and is saved and restored with the building. isBadgeClick links
 * onClick and setState so the pulsing badge turns static after the first click.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.MultiStageBuildingWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;

public class ChristmasBulding_13 extends MultiStageBuilding
{
    /**
     * Set once the event has ended and written out under "mIsMoveable".
     */
    private boolean mIsMoveable;
    public ChristmasBulding_13(LogicMap map, String buildingId)
    {
        super(map, buildingId);
    }
    
    /**
     * Stage 0 text carries the collect hint until isCollected holds. Every click replaces the
     * badge with a static one and sets isBadgeClick for later setState calls.
     */
    @Override
    public void onClick()
    {
        if (mCurrentStage < STAGE_COMPLETE)
        {
            SoundSystem.playSoundFileWithName("santa");
            String text = "";

            if(getCurrentStage()== 0 && !isCollected()){
                text = Game.getStringById(_name + "_info_text") + "\n\n" + Game.getStringById(R.string.christmas_collect_resources_text);
            }else{
                text = Game.getStringById(_name + "_info_text");
            }
            MultiStageBuildingWindow.show("christmas_building_13", text);
        }

        removeBadge();
        isBadgeClick = true;
        addStaticBadge();
    }

    private final String _resName = "xmas_paper_angel";
    private final int _resNeeded = 50;

    /**
     * Exact match on 50 after an int cast; any other count, higher or lower, gives false.
     */
    private boolean isCollected(){
        return (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(_resName) == _resNeeded;
    }
    /**
     * Returns early unless the controller allows constructing this building, or when the current
     * stage has no resource map. The first loop only checks, and deductions run only when every
     * cost is covered: costs a=10, b=5 against holdings a=12, b=3 fail on b, show the alert and
     * take nothing. Success applies each cost, grants and shows experience, and advances the
     * stage.
     */
    @Override
    public void upgradeForRes() {
        if(ServiceLocator.getMap().getController().canConstructBuildingByName("christmas_building_13", false))
        {
            HashMap<String,Object> resGroup = (HashMap<String,Object>) getStageResources().get(mCurrentStage);
            if (resGroup == null) return;

            Set<String> keys = resGroup.keySet();
            boolean enough = true;

            for (String s : keys) {

                int count = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(s);

                int cost = AndroidHelpers.getIntValue(((HashMap<String,Object>) getStageResources().get(mCurrentStage)).get(s));

                if(cost > count)
                {
                    enough = false;
                    break;
                }
            }

            if(enough)
            {
                for (String s : keys){
                   ServiceLocator.getProfileState().getResourceManager().applyResource(s, ((Integer) ((HashMap<String,Object>) getStageResources().get(mCurrentStage)).get(s)).intValue());
                }

                int exp = exp();
                ServiceLocator.getProfileState().applyExp(exp);
                showBonus(0, 0, exp, null);
                nextStage();
            }
            else
            {
                WindowUtils.showNotEnoughResourcesAlert();
            }
        }

    }

    /**
     * A destroy request at stage 0 is replaced by a confirmation alert: yes calls
     * setDestroyedState, no passes getDestroyMoneyPayed() to applyMoney1. Any other request goes
     * to the base class. Entering the building state at stage 0 then picks the pulsing badge
     * before the first click and the static one after.
     */
    @Override
    public void setState(final int state)
    {
        if(mCurrentStage == 0 && state == STATE_DESTROYING)
        {
            SoundSystem.playSound(R.raw.mouse_click);
            String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
            String message = CCDirector.sharedDirector().getActivity().getString(R.string.destroyBuildingWarning);
            message = CCDirector.sharedDirector().getActivity().getString(R.string.removeComicsShop);

            String button1 = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
            String button2 = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);

            AlertLayer.showAlert(title, message, button1, new AlertLayer.OnClickListener()
            {
                @Override
                public void onClick()
                {
                    setDestroyedState();
                }
            }, button2, new AlertLayer.OnClickListener()
            {
                @Override
                public void onClick()
                {
                    ServiceLocator.getProfileState().applyMoney1(getDestroyMoneyPayed());
                }
            });
        }
        else 
        {
            super.setState(state);
        }

        if(state == STATE_BUILDING)
        {
            if(mCurrentStage == 0)
            {
                if(!isBadgeClick)
                {
                    addPulseBadge();
                }
                else
                {
                    addStaticBadge();
                }
            }
        }
    }

    /**
     * After switching to working and dropping the badge, refreshes windows, books energy and staff
     * on the map state, and counts one building for the achievement.
     */
    @Override
    public void activate()
    {
        setState(STATE_WORKING);
        
        removeBadge();
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
        ServiceLocator.getMapState().applyUsedEnergy(energy());
        ServiceLocator.getMapState().applyUsedStaff(staff());
        
        //achievement
        AchievementsLogic.sharedLogic().addValue(1L, "xmas_2013_main_building_built");
    }
    
    /**
     * Sets the level achievement to the current upgrade level and adds one to the shared upgrade
     * counter.
     */
    @Override
    public void upgradeEnd()
    {
        super.upgradeEnd();
        //achievement
        AchievementsLogic.sharedLogic().setValue(upgradeLevel(), "xmas_2013_main_building_upgrade_level");
        AchievementsLogic.sharedLogic().addValue(1L, "xmas_main_building_upgrade_level");
    }

    /**
     * Once eventExpired has returned true the flag stays set, so the result stays false without
     * asking the event list again.
     */
    @Override
    public boolean isFirstPartOnly()
    {
        if(!mIsMoveable){
            mIsMoveable = eventExpired();
        }
        
        return !mIsMoveable;
    }

    private boolean eventExpired()
    {
        return ServiceLocator.getEvents().getActiveEventByType("christmasBuilding13") == null;
    }
    
    @Override
    public HashMap<String, Object> dictionary()
    {
        HashMap<String, Object> dict = super.dictionary();
        dict.put("mIsMoveable", mIsMoveable);
        return dict;
    }
    
    @Override
    public void loadFromDictionary( HashMap<String, Object> dict )
    {
        super.loadFromDictionary(dict);
        mIsMoveable =  AndroidHelpers.getBooleanValue(dict.get("mIsMoveable"));
    }
    
    public void setIsMoveable( boolean val )
    {
        mIsMoveable = val;
    }

    /**
     * Returns 0 until the final stage is reached.
     */
    @Override
    public int maxCash(){

        if(getCurrentStage() < STAGE_COMPLETE){
            return 0;
        }

        return super.maxCash();
    }

    /**
     * Storage, and moving below, are refused while the event is still active.
     */
    @Override
    public boolean canWarehouseStore(){

        if(!eventExpired()){
            return false;
        }

        return super.canWarehouseStore();
    }

    @Override
    public boolean canMove(){

        if(!eventExpired()){
            return false;
        }

        return super.canMove();
    }
}
