/*
 * Models a building that runs contracts held by the shared ContractsManager, keyed by the
 * building's unique id as a string. setStatus starts contracts on status 0 and stops them on
 * status 2. update shows either the status sprite or a Badge, depending on state and contract
 * progress; the badge shows a progress bar or a pulsing completion image. onClick on a working
 * building with a finished contract hands out its drop, money, experience and bonus items, then
 * clears the contracts and the badge. canDestroy refuses while contracts are running or finished.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Badge;
import com.garsanex.android.island.ui.BuildingWindowNew;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.types.CGPoint;

public class ContractBuilding extends Building
{
    /**
     * Fetched once here; several other methods look the manager up through ServiceLocator again.
     */
    private ContractsManager mManager;
    protected Badge          mBadge;

    public ContractBuilding(LogicMap map, String name)
    {
        super(map, name);
        mManager = ServiceLocator.getContractsManager();

        // A tap on the badge goes through the same path as tapping the building.
        mBadge = new Badge(this, new Badge.BadgeDelegate() {
            @Override
            public void onBadgeClick() {
                onClick();
            }
        });
        mBadge.setBadgeOffset(badgeOffset());
    }

    /**
     * Prefers the {x,y} entry "badge_contract_offset" from map object info. Otherwise x takes half
     * the sprite height and y half the width, so a sprite 120 wide and 80 high gives (40,60).
     */
    public CGPoint badgeOffset()
    {
        CGPoint offset = CGPoint.zero();

        HashMap<String, Object> dic = ServiceLocator.getMapObjectInfo().info(name());
        if (dic != null && dic.containsKey("badge_contract_offset")) {
            HashMap<String, Object> off = (HashMap<String, Object>) dic.get("badge_contract_offset");

            offset.x = AndroidHelpers.getIntValue(off.get("x"));
            offset.y = AndroidHelpers.getIntValue(off.get("y"));
        }
        else {
            offset.x = spr.getContentSize().getHeight()/2;
            offset.y = spr.getContentSize().getWidth()/2;
        }

        return offset;
    }

    @Override
    public void setStatus(int status) {
        // The parent status is applied before the contracts are started or stopped.
        super.setStatus(status);
        if (status == 2) {
            ServiceLocator.getContractsManager().stopContracts(String.valueOf(getUniq()));
        }
        if (status == 0) {
            ServiceLocator.getContractsManager().startContracts(String.valueOf(getUniq()));
        }
    }

    public void hideStatusSprite(){
        // Changes visibility only while buildings are shown on the map and the sprite is currently
        // the other way.
        if (_map.buildingsVisible() && _statusSprite.getVisible()) {
            _statusSprite.setVisible(false);
        }
    }

    public void showStatusSprite(){
        if (_map.buildingsVisible() && !_statusSprite.getVisible()) {
            _statusSprite.setVisible(true);
        }
    }

    public boolean haveCompleteContract(){
        return ServiceLocator.getContractsManager().haveCompleteContract(String.valueOf(getUniq()));
    }

    @Override
    public void onClick(){
        if(state() == STATE_WORKING){
            // Only a working building can collect; a working building with nothing finished falls
            // through to the parent onClick alone.
            if(ServiceLocator.getContractsManager().haveCompleteContract(String.valueOf(getUniq()))){
                String id = String.valueOf(getUniq());
                float xPos = spr.getContentSize().width/2;
                float yPos = spr.getContentSize().height/2;
                // Drops appear at the sprite's centre.
                CGPoint dropPos = CGPoint.ccp(spr.getPosition().x + xPos, spr.getPosition().y + yPos);

                ArrayList<Object> drop = ServiceLocator.getContractsManager().getDrop(id);
                if (drop != null) {
                    boolean fabricFull = false;
                    // First pass only checks room: each fabric item is tested against the fabric
                    // warehouse on its own count. If any fails, the alert shows and the method
                    // returns before anything is applied, so the contract stays collectable.
                    for (Object object : drop) {
                        HashMap<String, Object> dropDic = (HashMap<String, Object>) object;

                        int delta = AndroidHelpers.getIntValue(dropDic.get("count"));
                        String resourceName = String.valueOf(dropDic.get("name"));

                        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                        String prodType = resourceManager.resourceSubType(resourceName);

                        boolean isFabric = prodType.equals("fabric");
                        if (isFabric){
                            boolean canApply = ServiceLocator.getFabricWarehouseManager().canApplyResourceCount(delta);
                            if (!canApply) fabricFull = true;
                        }
                    }

                    if (fabricFull) {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.fabric_warehouse_limit_text),
                                Game.getStringById(R.string.buttonOkText),
                                null);
                        return;
                    }
                    ArrayList<BonusDropItem> items = new ArrayList<>();
                    // Second pass applies each item's count with its sign inverted, fires the
                    // universal bonus check named after the item, and collects the items to show
                    // together.
                    for(Object object : drop){
                        HashMap<String, Object> dropDic = (HashMap<String, Object>) object;
                        String imageName = (String)dropDic.get("name");
                        int itemDelta = AndroidHelpers.getIntValue(dropDic.get("count"));
                        String type = (String)dropDic.get("type");
                        ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_contract_complete_" + imageName, statusPosition());

                        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                        resourceManager.applyResource(imageName, -itemDelta);
                        BonusDropItem bonus = new BonusDropItem(type, itemDelta, imageName);
                        items.add(bonus);
                    }
                    ServiceLocator.getMap().showBonuses(items, dropPos);
                }

                // Money and experience are only applied and shown when positive.
                int money1 = ServiceLocator.getContractsManager().getMoney1AwardToDrop(id);
                if(money1 > 0){
                    ServiceLocator.getProfileState().applyMoney1(money1);
                    ServiceLocator.getMap().showClickableDrop2(money1, "money_bucks.png", dropPos);
                }

                int exp = ServiceLocator.getContractsManager().getExpAwardToDrop(id);
                if(exp > 0){
                    ServiceLocator.getProfileState().applyExp(exp);
                    ServiceLocator.getMap().showClickableDrop2(exp, "achiv_small_xp.png", dropPos);
                }

                ArrayList<BonusDropItem> itemsBonus = ServiceLocator.getContractsManager().getDropBonus(id);
                if(itemsBonus!=null&&itemsBonus.size()>0) {
                    ServiceLocator.getMap().showBonuses(itemsBonus, dropPos);
                    for(BonusDropItem bonus : itemsBonus){
                        ServiceLocator.getBonuses().applyDropItem(bonus);
                    }
                }

                // Contracts are removed only after every reward is handed out, and the return
                // skips the parent onClick.
                ServiceLocator.getContractsManager().removeContracts(String.valueOf(getUniq()));
                mBadge.removeBadge();
                return;
            }
        } else {
            // A building that is not working opens the building window and then also runs the
            // parent onClick.
            BuildingWindowNew.showWithBuilding(this);
        }
        super.onClick();
    }

    /**
     * Uses the first contract's badge, falling back to the info badge when the building has none.
     */
    public String getContractBadgeName() {
        ContractsManager manager = ServiceLocator.getContractsManager();
        ArrayList<Contract> contracts = manager.getBuildingContracts(String.valueOf(getUniq()));
        if (contracts != null && contracts.size() > 0) {
            Contract contract = contracts.get(0);
            return ContractsManager.getBadgeName(contract.getId());
        }
        return "quest_badge_info.png";
    }

    public String getContractPulseBadgeName() {
        ContractsManager manager = ServiceLocator.getContractsManager();
        ArrayList<Contract> contracts = manager.getBuildingContracts(String.valueOf(getUniq()));
        if (contracts != null && contracts.size() > 0) {
            Contract contract = contracts.get(0);
            return ContractsManager.getPulseBadgeName(contract.getId());
        }
        return "quest_badge_info.png";
    }

    @Override
    public void update() {
        super.update();
        switch(_state) {
            case 3:
                // A finished contract hides the status sprite and pulses a badge. The pulse is
                // restarted only when no image exists or no action with tag 1 is running, so it is
                // not restarted on every update.
                if(mManager.haveCompleteContract(String.valueOf(getUniq()))) {
                    hideStatusSprite();
                    mBadge.removeProgressBadge();

                    if (mBadge.getImage() == null) {
                        mBadge.pulseBadge(getContractPulseBadgeName(), 0);
                    }
                    else {
                        if (mBadge.getImage().getAction(1) == null) {
                            mBadge.pulseBadge(getContractPulseBadgeName(), 0);
                        }
                    }
                } else if(mManager.contractsInProgress(String.valueOf(getUniq())) > 0){
                    // In statuses 1 and 5 the status sprite takes priority over the progress
                    // badge.
                    if (_status == 1 || _status == 5) {
                            showStatusSprite();
                            mBadge.removeBadge();
                    }
                    else {
                        hideStatusSprite();

                        if (mBadge.getImage() == null) {
                            mBadge.attachBadgeToBuilding(getContractBadgeName(), 1);
                        }

                        if (mBadge.getImage() != null) {
                            String id = String.valueOf(getUniq());
                            ArrayList<Contract> contracts = mManager.getBuildingContracts(id);
                            Contract contract = contracts.get(0);

                            // Progress is the share of the duration (in seconds) already elapsed.
                            // For example, with a 600 s duration started 150 s ago, 450000 ms
                            // remain, giving (600-450)/600*100 = 25. remains/1000 is integer
                            // division, so progress moves in whole seconds.
                            long timeRemains = contract.getStartTime() + contract.getDuration() * 1000L - System.currentTimeMillis();
                            long timeDuration = contract.getDuration();
                            float percent = (float) (contract.getDuration() - timeRemains / 1000L) / timeDuration * 100;

                            mBadge.setProgress(percent, true);
                        }
                    }
                } else if (_status != 0) {
                    showStatusSprite();
                    mBadge.removeBadge();
                }
                break;
            // In this state every branch shows the status sprite and drops the badge; with no
            // contracts and status 0 nothing changes.
            case 2:
                if(mManager.haveCompleteContract(String.valueOf(getUniq()))) {
                    showStatusSprite();
                    mBadge.removeBadge();
                }
                else if(mManager.contractsInProgress(String.valueOf(getUniq())) > 0) {
                    showStatusSprite();
                    mBadge.removeBadge();
                } else if (_status != 0) {
                    showStatusSprite();
                    mBadge.removeBadge();
                }
                break;
            case 7:
                showStatusSprite();
                mBadge.removeBadge();
                break;
        }
    }

    @Override
    public boolean canDestroy() {
        // A building with running or uncollected contracts cannot be destroyed, whatever the
        // parent allows.
        if(ServiceLocator.getContractsManager().contractsInProgress(String.valueOf(getUniq())) > 0 ||
                haveCompleteContract()){
            return false;
        }
        return super.canDestroy();
    }

    public Badge getBadge() {
        return mBadge;
    }
}
