/*
 * Models a building that starts as an unfinished base and becomes a working store once its stage
 * reaches STAGE_COMPLETE. upgradeForResources spends the cape, boots and mask prices listed in the
 * static "superhero" event description, then calls nextStage. Reaching completion calls activate,
 * which switches the building name, sets the working state, drops the badge, books energy and
 * staff, and expires any active superhero event. While the building is unfinished, a clickable
 * badge above the sprite opens SuperHeroWindow. Whether that badge is shown is saved as haveBadge
 * and restored by loadFromDictionary. At STAGE_BASE, energy, staff, destroy experience and cash
 * all return zero.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SuperHeroWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class ComicsBuilding extends Building
{
    /**
     * Values taken by mCurrentStage; nextStage only increments while below STAGE_COMPLETE, so the
     * stage never goes past 1 through it.
     */
    public static final int           STAGE_BASE_PREPARE = -1;
    public static final int           STAGE_BASE         = 0;
    public static final int           STAGE_COMPLETE     = 1;

    /**
     * Null when no badge is shown; addStaticBadge creates it and removeBadge clears it back to
     * null.
     */
    protected ClickableImage mBadge;

    /**
     * Added to the position computed in addStaticBadge; this class itself never changes it from
     * zero.
     */
    protected CGPoint         mBadgeOffset   = CGPoint.zero();
    protected int             mCurrentStage;

    /**
     * Set by activate or loadFromDictionary and saved under the key "mIsActive"; buildingName
     * picks the store or base name from it.
     */
    private boolean mIsActivate;
    /**
     * Tracks whether addStaticBadge ran more recently than removeBadge, so a reload can recreate
     * the badge.
     */
    private boolean haveBadge = false;
    /**
     * Read once when the class loads; getResourcesPrice takes its "price" list.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get("superhero");

    public ComicsBuilding(LogicMap map, String name)
    {
        super(map, name);
    }

    /**
     * Only an unfinished building opens the window, passing the current stage; a completed store
     * does nothing here and does not call the parent.
     */
    @Override
    public void onClick()
    {
        if(mCurrentStage<STAGE_COMPLETE){
            SuperHeroWindow.show("comic_book_store", mCurrentStage);
        }
    }

    @Override
    public boolean needShowInfo()
    {
        return mCurrentStage == STAGE_COMPLETE;
    }

    @Override
    public void setState(int st) {
        // At base stage, a request for state 5 is not passed on; instead a confirmation appears.
        // Yes destroys through setDestroyedState, and No credits getDestroyMoneyPayed back through
        // applyMoney1.
        if (mCurrentStage == STAGE_BASE && st == 5 ) {
            SoundSystem.playSound(R.raw.mouse_click);

            final String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
            String placingText = CCDirector.sharedDirector().getActivity().getString(R.string.destroyBuildingWarning);
            String message = CCDirector.sharedDirector().getActivity().getString(R.string.removeComicsShop);
            final String positiveButtonText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
            final String negativeButtonText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);
            AlertLayer.showAlert(title, message, positiveButtonText, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            setDestroyedState();
                        }
                    },
                    negativeButtonText, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            ServiceLocator.getProfileState().applyMoney1(getDestroyMoneyPayed());
                        }
                    });
        }
        else
        {
            super.setState(st);
        }

        // Runs after either branch, so entering state 1 at base with no active superhero event
        // puts up the badge.
        if( st == 1 && mCurrentStage == STAGE_BASE &&
            ServiceLocator.getEvents().getActiveEventByType("superhero") == null) {
            addStaticBadge();
        }
    }

    /**
     * Removes the badge before destroying so it does not stay on the map, and calls the parent
     * setState directly so this class's confirmation branch is skipped.
     */
    private void setDestroyedState() {

        removeBadge();
        super.setState(STATE_DESTROYING);

    }

    @Override
    public boolean canRepair()
    {
        // Only a finished store in the broken state can be repaired; a base cannot.
        return mCurrentStage >= STAGE_COMPLETE && _state == STATE_BROKEN;
    }

    public int getCurrentStage()
    {
        return mCurrentStage;
    }

    /**
     * Moving from 0 to 1 runs activate before the notification, so listeners receive stage 1 with
     * the building already active; at stage 1 nothing happens and nothing is posted.
     */
    public void nextStage()
    {
        if(mCurrentStage<STAGE_COMPLETE){
            mCurrentStage++;
            if(mCurrentStage == STAGE_COMPLETE)
                activate();

            NotificationCenter.defaultCenter().postNotification("NotifySuperheroBuildingUpdate", this.mCurrentStage, null);
        }
    }

    @Override
    public HashMap<String, Object> dictionary()
    {
        // Adds the three fields that loadFromDictionary reads back.
        HashMap<String, Object> res = super.dictionary();

        res.put("mIsActive", mIsActivate);
        res.put("mCurrentStage", mCurrentStage);
        res.put("haveBadge", haveBadge);

        return res;
    }

    @Override
    public int maxCash() {
        // Only a completed store reports the parent's cash limit; base and STAGE_BASE_PREPARE both
        // give 0.
        if (getStage() == STAGE_BASE) return 0;
        if(getStage() == STAGE_COMPLETE) {
            return super.maxCash();
        } else {
            return 0;
        }
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dic)
    {
        // Both keys must be present, since unboxing a missing value fails; own fields are set
        // before the parent loads.
        this.mIsActivate = (Boolean)dic.get("mIsActive");
        this.mCurrentStage = (Integer)dic.get("mCurrentStage");

        super.loadFromDictionary(dic);
        // haveBadge is optional in saved data, and the badge is only restored outside guest mode.
        if (!ServiceLocator.getGameService().isGuestMode())  {
            if (dic.containsKey("haveBadge")) {
                haveBadge = (Boolean) dic.get("haveBadge");
                if (haveBadge) {
                    addStaticBadge();
                }
            }
        }
    }

    public void activate()
    {
        // The name switches before setState so the working state uses the store name. Energy and
        // staff are applied after nextStage has raised the stage, so energy() and staff() return
        // the parent values instead of 0.
        mIsActivate = true;
        setState(STATE_WORKING);
        removeBadge();

        ServiceLocator.getMapState().applyUsedEnergy(energy());
        ServiceLocator.getMapState().applyUsedStaff(staff());

        Event ev = ServiceLocator.getEvents().getActiveEventByType("superhero");

        // Finishing during an active superhero event counts one completion achievement and expires
        // the event.
        if(ev!=null){
            AchievementsLogic logic = AchievementsLogic.sharedLogic();
            logic.addValue(1L, "count_superhero_completed");

            ev.setStatus(Event.EVENT_STATUS_EXPIRED);
            ServiceLocator.getEvents().notifyEvents();
        }
    }

    public boolean isActive()
    {
        return mIsActivate;
    }

    @Override
    public String buildingName()
    {
        if(mIsActivate)
            return "comic_book_store";
        else
            return "comic_book_base";
    }

    @Override
    public String placingName()
    {
        // Placing and working names follow buildingName, so they change with activation too.
        return buildingName();
    }

    @Override
    public String workingName()
    {
        return buildingName();
    }

    @Override
    public boolean canWarehouseStore() { return true; }

    public int getStage() {
        return mCurrentStage;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    /**
     * Does nothing when the store cannot be constructed. All three resources are checked before
     * any is spent, so a shortfall spends nothing and shows the not-enough-resources alert.
     */
    public void upgradeForResources(){

        if(ServiceLocator.getMap().getController().canConstructBuildingByName("comic_book_store",false))
        {
            HashMap<String, Object> price = getResourcesPrice();

            ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
            // The price map must hold integer counts for "cape", "boots" and "mask".
            int capePrice = (Integer)price.get("cape");
            int bootsPrice = (Integer)price.get("boots");
            int maskPrice = (Integer)price.get("mask");

            if(rm.canApplyResource("cape", capePrice)&&
                    rm.canApplyResource("boots", bootsPrice)&&
                    rm.canApplyResource("mask", maskPrice))
            {
                HashMap<String, Object> mapObjectInfo = ServiceLocator.getMapObjectInfo().info("comic_book_store");
                int expForBuild = (Integer)mapObjectInfo.get("exp");
                // Experience is granted and shown before the resources are deducted and the stage
                // advances.
                ServiceLocator.getProfileState().applyExp(expForBuild);
                showBonus(0,0, expForBuild, null);

                rm.applyResource("cape", capePrice);
                rm.applyResource("boots", bootsPrice);
                rm.applyResource("mask", maskPrice);

                nextStage();
            }
            else
                WindowUtils.showNotEnoughResourcesAlert();
        }
    }

    /**
     * Flattens a list of {resource, count} entries into one map. For example, [{cape,3},{boots,2}]
     * gives {cape:3, boots:2]; a repeated resource keeps its last count.
     */
    public HashMap<String,Object> getResourcesPrice(){
        ArrayList<HashMap<String,Object>> prices = (ArrayList<HashMap<String,Object>>)sEventDesc.get("price");

        HashMap<String,Object> result = new HashMap<String, Object>();

        for (int i =0; i<prices.size();i++){
            result.put((String)prices.get(i).get("resource"),prices.get(i).get("count"));
        }
        return  result;
    }

    /**
     * Each call builds a new image and does not remove an earlier one. Callers must therefore
     * not call it while a badge is already shown.
     */
    public void addStaticBadge(){
        mBadge = new ClickableImage(getBadgeName());
        mBadge.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                // Touches only open the window when the placing layer is in mode 0.
                if (MapPlacingLayer.instance().mode() == 0) {
                    ComicsBuilding.this.onClick();
                }
            }

            @Override
            public void onShouldBeRemoved() {
            }

        });
        // Places the badge right of and above the sprite. For example, a sprite at (100,50) that
        // is 80 wide and 60 high, with a 20-wide badge and zero offset, puts the badge at
        // (150,110).
        mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + mBadge.getContentSizeRef().width/2 + mBadgeOffset.x, spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);

        // The badge is added to the map node at z-order 5 and registered as clickable and
        // secondary; removeBadge undoes all three.
        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);

        haveBadge = true;
    }

    /**
     * With no badge it touches no graphics but still resets haveBadge.
     */
    public void removeBadge() {
        if(mBadge != null){
            mBadge.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            mBadge = null;
        }
        haveBadge = false;
    }

    @Override
    public void destroyCancel() {
        super.destroyCancel();
        // setDestroyedState removed the badge, so cancelling restores it for an unfinished
        // building.
        if (mBadge == null && mCurrentStage < STAGE_COMPLETE) {
            addStaticBadge();
        }
    }

    @Override
    public int destroyExp() {
        // Destroying a bare base grants no experience.
        if (getStage() == STAGE_BASE) {
            return 0;
        }
        return super.destroyExp();
    }

    @Override
    public int buildingExp() {
        // Building never grants experience through this value; upgradeForResources grants the
        // store's "exp" instead.
        return 0;
    }

    @Override
    public int effectiveEnergy() {
        if (getStage() == STAGE_BASE) {
            return 0;
        }
        return super.effectiveEnergy();
    }

    @Override
    public int energy() {
        // Like effectiveEnergy and staff, a base consumes nothing until activate books the
        // completed store's usage.
        if (getStage() == STAGE_BASE) {
            return 0;
        }
        return super.energy();
    }


    @Override
    public int staff() {
        if (getStage() == STAGE_BASE) {
            return 0;
        }
        return super.staff();
    }

    private String getBadgeName() {
        return "quest_badge_build.png";
    }

    @Override
    public boolean isSpecialBuilding() {
        return true;
    }
}
