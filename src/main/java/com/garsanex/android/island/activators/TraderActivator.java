/*
 * Links the quest system to the trader building. Quest actions can spawn a fixed group of tagged
 * beach invaders that the player drives off by spending energy, or activate the trader, which
 * removes those invaders by tag, counts the activation and unlocks the idol building. Condition
 * actions either start a repair through the map controller or buy the required items. The map and
 * the trader building are the only state.
 */
package com.garsanex.android.island.activators;

import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.buildings.IdolBuilding;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.persons.BeachInvader;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class TraderActivator implements QuestActivator
{
    /**
     * Number of invaders spawned by each unload call.
     */
    private static final int INVADERS_COUNT = 5;
    private LogicMap mMap;
    private TraderBuilding mTrader;

    public TraderActivator(LogicMap map, TraderBuilding trader)
    {
        mMap = map;
        mTrader = trader;
    }

    @Override
    public String getNpcName()
    {
        return CCDirector.sharedDirector().getActivity().getString(R.string.traderName);
    }

    @Override
    public String getCaption()
    {
        return CCDirector.sharedDirector().getActivity().getString(R.string.traderName);
    }

    @Override
    public String getName()
    {
        return "trader";
    }

    @Override
    public String getNpcIcon()
    {
        return "ipad/traderAvatar.png";
    }

    @Override
    public void notifyNew(boolean _new)
    {
        if(_new)
            mTrader.addPulseBadge();
        else
            mTrader.removeBadge();
    }

    @Override
    public void notifyProgress(boolean inprogress)
    {
        if(inprogress)
            mTrader.addBadge();
        else
            mTrader.removeBadge();
    }

    @Override
    public void onQuestFinished(String s)
    {
    }

    @Override
    public void doAction(Object object, String quest)
    {
        // A null object would throw here; values other than the two keys are ignored.
        if (object.equals("unloadInvaders"))
        {
            actionUnloadInvaders();
        }
        else if (object.equals("activateTrader"))
        {
            actionActivateTrader();
        }
    }

    private boolean actionRepair()
    {
        // The map controller decides whether the repair is affordable; repairBuildingBegan is
        // called only after that check passes.
        if (ServiceLocator.getMap().getController().canRepairBuilding(mTrader))
        {
            ServiceLocator.getMap().getController().repairBuildingBegan(mTrader);
            return true;
        }
        else
        {
            WindowUtils.showNotEnoughMoneyAlert(0);
            return false;
        }
    }

    @Override
    public boolean doActionFromCondition(QuestCondition condition, int type)
    {
        // Only the primary action is read, whatever the type argument is.
        String action = condition.getAction();
        boolean unblock = false;
        if (action.equals("traderRepair"))
        {
            unblock = actionRepair();
        }
        else if (action.equals("buyRequiredItems:"))
        {
            CommonActions.buyRequiredItems(condition);
            unblock = true;
        }

        return unblock;
    }

    @Override
    public boolean allowMultipleWindows()
    {
        return false;
    }

    @Override
    public void showQuestWindow(Quest quest)
    {
    }

    @Override
    public void showFinishWindow(Quest quest)
    {
    }

    private void actionActivateTrader()
    {
        // Invaders are cleared before activation so none stay on the map around the active trader.
        actionRemoveInvaders();
        mTrader.activate();
        // The counter is set, not added to, so repeated activation leaves it at 1.
        AchievementsLogic.sharedLogic().setValue(1L, "count_trader_activated");

        Building idol = ServiceLocator.getMap().getBuildings().get("idol");

        // The instanceof check also covers a missing "idol" entry, since null fails it.
        if (idol instanceof  IdolBuilding)
        {
            ((IdolBuilding)idol).setIsUnlocked(true);
        }
    }


    private void actionUnloadInvaders()
    {
        // Marks the trader as not at home before invaders are spawned against it.
        mTrader.setHome(false);
        for (int i = 0; i < INVADERS_COUNT; i++)
        {
            // Each invader is final so the touch delegate can change that same invader.
            final BeachInvader invader = new BeachInvader(mMap, mTrader);
            invader.setDelegate(new MapTouchDelegate()
            {

                @Override
                public void onTouch()
                {
                    // Each successful touch costs one unit of energy and resets the invader's path
                    // count, clears its badge and counts one driven-off invader.
                    if (ServiceLocator.getProfileState().tryToApplyEnergy(-1))
                    {
                        invader.setPathCount(0);
                        AchievementsLogic.sharedLogic().addValue(1L, "count_invaders_driven_off");
                        invader.setBadge(null);

                        int[] invaderSounds =
                        {
                                R.raw.invader_1,
                                R.raw.invader_2,
                                R.raw.invader_3
                        };

                        // Picks one of the three invader sounds uniformly, using a new Random on
                        // each touch.
                        Random rnd = new Random();
                        SoundSystem.playSound(invaderSounds[rnd.nextInt(invaderSounds.length)]);
                    }
                    else
                        WindowUtils.showNotEnoughActionEnergyAlert();
                }

                @Override
                public void onShouldBeRemoved()
                {
                }
            });
            // This tag is what actionRemoveInvaders uses to find and remove these invaders.
            invader.setTag("trader_invader");
            ServiceLocator.getMap().getPersonController().addPerson(invader);
        }
    }

    public void actionRemoveInvaders()
    {
        ServiceLocator.getMap().getPersonController().removeClickablePersons("trader_invader");
    }
}
