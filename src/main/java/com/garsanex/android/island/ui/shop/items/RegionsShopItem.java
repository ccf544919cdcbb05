/*
 * A shop entry that unlocks a map region after a chain of checks. activate tests region-type
 * availability, prior unlock, the prerequisite region, player level and currency in order, and
 * shows an alert for the first check that fails. If all pass and the region service's own
 * canBuyRegion agrees, a yes/no confirmation appears, and Yes queues buyRegion on the OpenGL
 * thread. If the service refuses after the local checks passed, a quest hint or warning for ground
 * or water regions is shown instead. The static _isBuying flag is shared by every instance and
 * blocks re-entry until one of these paths clears it.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.QuestWindow;
import com.garsanex.android.island.ui.shop.DefaultShopItem;

import org.cocos2d.nodes.CCDirector;

public class RegionsShopItem extends DefaultShopItem {
    /**
     * _index and _type are what the region service receives for the final check and the purchase,
     * while _regionid drives the unlock, prerequisite and region-type lookups.
     */
    int _index;
    public int _regionid;
    public int _type;
    private boolean _isWater;
    /**
     * Static, so it is shared by all region items: while it is set, any activate call returns at
     * once. It is cleared when the confirmation is answered or on any path that ends without a
     * confirmation.
     */
    static boolean _isBuying;


    /**
     * Both statics are reset to false and 0 at the start of every activate and are read through
     * the static getters below.
     */
    private static boolean buyingForCoins = false;
    private static int regionByMoney2 = 0;
    public static boolean isBuyingForCoins() { return buyingForCoins; }
    public static int priceForCoins() { return regionByMoney2; }

    @Override
    public void activate(){
        if(_isBuying) return;
        _isBuying = true;

        boolean canBuyRegion = false;

        RegionService regionManager = ServiceLocator.getRegions();
        // True when _regionid is already unlocked; it triggers the already-bought alert so a
        // region is never offered twice.
        boolean prevRegionBought = regionManager.regionIsUnlocked(_regionid);
        boolean canBuy = regionManager.regionCanUnlock(_regionid);
        int currentLevel = ServiceLocator.getProfileState().getLevel();
        boolean levelCanBuy = (currentLevel >= getLevel());
        boolean groundOpenAvailable = ServiceLocator.getRegions().isFirstGroundRegionUnlock();
        boolean waterOpenAvailable = ServiceLocator.getRegions().isFirstWaterRegionUnlock();
        // The price is passed as a negative delta, asking whether debiting that amount of money1
        // is allowed; the money2 line below does the same for the profile's money2.
        boolean canApplyMoney = ServiceLocator.getMapState().canApplyMoney1(-getMoney1());
        boolean canApplyMoney2 = ServiceLocator.getProfileState().canApplyMoney2(-getMoney2());

        buyingForCoins = false;
        regionByMoney2 = 0;

        // Items with a money2 price skip the level requirement, so the level branch below can
        // never block them.
        if(getMoney2() > 0)
            levelCanBuy = true;

        // A mask of 2 selects the money2 balance check; any other value selects the money1 check.
        // For example, with mask 2 a short money1 balance does not block the purchase.
        int mask = getPriceMask();

        // This is an else-if chain, so only the first failing condition raises an alert. Type 1
        // regions need the first ground unlock to be available, and type 3 regions need the first
        // water unlock.
        if(!groundOpenAvailable && ServiceLocator.getRegions().getRegionType(_regionid) == 1)
        {
            String errorTitle = Game.getStringById("warningTitleText");
            String errorText = Game.getStringById("buttonCloseText");
            String errorDescription = Game.getStringById("bridgeNotReadyRegionText");
            // On map index 2, a map-specific string replaces the description; the same override
            // appears in every lock alert in this method.
            if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
                errorDescription = Game.getStringById(R.string.map3_lock_regions_alert);
            AlertLayer.showAlert(errorTitle, errorDescription, errorText, null);
            canBuyRegion = false;
        }
        else if(!waterOpenAvailable && ServiceLocator.getRegions().getRegionType(_regionid) == 3) {
            String errorTitle = Game.getStringById("warningTitleText");
            String errorText = Game.getStringById("buttonCloseText");
            String errorDescription = Game.getStringById("pharosNotReadyRegionText");
            if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
                errorDescription = Game.getStringById(R.string.map3_lock_regions_alert);
            AlertLayer.showAlert(errorTitle, errorDescription, errorText, null);
            canBuyRegion = false;
        }
        else if(prevRegionBought)
        {
            AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError), CCDirector.sharedDirector().getActivity().getString(R.string.territoryAlreadyBoughtError), CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText), null);
            canBuyRegion =  false;
        }
        else if(!canBuy)
        {
            AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError), CCDirector.sharedDirector().getActivity().getString(R.string.prevTerritoryNotBoughtError), CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
            canBuyRegion = false;
        }
        else if(!levelCanBuy)
        {
            String t1 = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
            String t2 = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughXPError);

            String errorText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);
            // The required level is substituted into the notEnoughXPError format string.
            AlertLayer.showAlert(t1, String.format(t2, getLevel()), errorText, null, null, null);
            canBuyRegion =  false;
        }
        else if(mask != 2 && !canApplyMoney){
            String t1 = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
            String t2 = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
            String okButtonText = CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText);
            String cancelButtonText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
            AlertLayer.showAlert(t1, t2, okButtonText, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    PurchaseWindow.showWithDollars();
                }
            }, cancelButtonText, null);
            canBuyRegion = false;
        }
        else if(mask == 2 && !canApplyMoney2){
            String t1 = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
            String t2 = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
            String okButtonText = CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText);
            String cancelButtonText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
            AlertLayer.showAlert(t1, t2, okButtonText, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    PurchaseWindow.showWithPiastres();
                }
            }, cancelButtonText, null);
            canBuyRegion = false;
        }
        else
            canBuyRegion = true;

        // Region-type hints are shown only when all checks above passed
        boolean checksPassed = canBuyRegion;

        // The local checks are not final: the region service gets the last word using _index and
        // _type. A refusal here leads to the hint branch below rather than a confirmation.
        if(canBuyRegion)
            canBuyRegion = ServiceLocator.getRegions().canBuyRegion(this._index, this._type);

        if(canBuyRegion) {
            String regionBuyTitle = CCDirector.sharedDirector().getActivity().getString(R.string.buyRegionConfirmTitle);
            String regionBuyYes = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
            String regionBuyNo = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);
            String regionBuyMessage;
            // The confirmation text follows the currency: for example, money2 = 50 uses the coins
            // message formatted with 50, and money2 = 0 uses the dollars message with the money1
            // price.
            if (getMoney2() > 0) {
                regionBuyMessage = CCDirector.sharedDirector().getActivity().getString(R.string.buyRegionCoinsConfirmMessage);
                regionBuyMessage = String.format(regionBuyMessage, getMoney2());
            } else {
                regionBuyMessage = CCDirector.sharedDirector().getActivity().getString(R.string.buyRegionDollarsConfirmMessage);
                regionBuyMessage = String.format(regionBuyMessage, getMoney1());
            }

            AlertLayer.showAlert(regionBuyTitle, regionBuyMessage, regionBuyYes, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    // This callback if user tapped is Yes
                    _isBuying = false;
                    // queueEvent runs buyRegion on the GL render thread, so the region change
                    // happens outside the UI callback. _isBuying is already cleared by then.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            buyRegion();
                        }
                        });
                }
            }, regionBuyNo, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    // This callback if user tapped is No
                    _isBuying = false;
                }
            });

        }
        else {
            // Hints are shown only when this method's own checks passed but the service refused.
            // Type 1 and type 3 regions show an islander quest window while map 1 is active,
            // otherwise a bridge or lighthouse alert. Other types show nothing.
            if(checksPassed){
                if(ServiceLocator.getRegions().getRegionType(_regionid) == 1){
                    if(ServiceLocator.getGameService().isMapActive(1)){
                        String npcName = CCDirector.sharedDirector().getActivity().getString(R.string.islanderName);
                        String text = Game.getStringById("cantBuyQuestRegionText");
                        // The hint text changes once this bridge quest is finished.
                        if (ServiceLocator.getQuestService().isQuestFinished("quest_bridge_upgrade3_5"))
                            text = Game.getStringById("cantBuyQuestRegionTextQuest3");
                        QuestWindow npcWindow = new QuestWindow(npcName, text, null, "islanderAvatar.png");
                        npcWindow.setNpcName(npcName);
                        npcWindow.show();
                    }
                    else {
                        String errorTitle = Game.getStringById("warningTitleText");
                        String errorText = Game.getStringById("buttonCloseText");
                        String errorDescription = Game.getStringById("bridgeNotReadyRegionText");
                        if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
                            errorDescription = Game.getStringById(R.string.map3_lock_regions_alert);
                        AlertLayer.showAlert(errorTitle, errorDescription, errorText, null);
                    }
                }
                else if(ServiceLocator.getRegions().getRegionType(_regionid) == 3){
                    if(ServiceLocator.getGameService().isMapActive(1)){
                        String npcName = CCDirector.sharedDirector().getActivity().getString(R.string.islanderName);
                        String text = Game.getStringById("cantBuyQuestRegionTextPharos");
                        String quest1 = "quest_pharos_upgrade1_6";
                        if (ServiceLocator.getQuestService().isQuestFinished(quest1))
                            text = Game.getStringById("cantBuyQuestRegionTextQuest1Pharos");
                        QuestWindow npcWindow = new QuestWindow(npcName, text, null, "islanderAvatar.png");
                        npcWindow.setNpcName(npcName);
                        npcWindow.show();
                    }
                    else {
                        String errorTitle = Game.getStringById("warningTitleText");
                        String errorText = Game.getStringById("buttonCloseText");
                        String errorDescription = Game.getStringById("pharosNotReadyRegionText");
                        if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
                            errorDescription = Game.getStringById(R.string.map3_lock_regions_alert);
                        AlertLayer.showAlert(errorTitle, errorDescription, errorText, null);
                    }
                }
            }
            // Clearing the flag on every path without a confirmation lets the next tap run
            // activate again.
            _isBuying = false;
        }
    }

    private void buyRegion(){
        // The shop is told to hide before the region service performs the purchase.
        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
        ServiceLocator.getRegions().buyRegion(_index, _type);
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int value) {
        _index = value;
    }

    public void setRegionid( int value) {
        _regionid = value;
    }

    public void setType(int value){
        _type = value;
    }

    public int getType() {
        return _type;
    }

    public void setIsWater(boolean value) {
        _isWater = value;
    }

    public boolean getIsWater() {
        return _isWater;
    }

}
