/*
 * An NPC placed at a fixed map cell that acts as a quest activator. It registers with the quest
 * service on construction, and the service then toggles its badges through notifyNew and
 * notifyProgress. Clicks launch its quests, and quest conditions are routed to buying or
 * building-placement actions. The activateCraft action starts the craft quest and removes the NPC
 * from the map.
 */
package com.garsanex.android.island.map;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.SliderWindow;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGRect;

public class Albert extends StandingPerson implements QuestActivator
{
	public static final String sName = "albert";
	public static final CellCoord sPosition = new CellCoord(42, 72);

	public Albert(LogicMap map)
	{
		super(map, sName);

		CGRect textureRect = spr.getTextureRect();
		// Grows the texture rect by one unit above and below: origin y moves down 1 and height
		// grows by 2.
		spr.setTextureRect(CGRect.make(textureRect.origin.x, textureRect.origin.y-1, textureRect.size.width, textureRect.size.height+2));

		setCoord(sPosition);
		ServiceLocator.getQuestService().registerActivator(this);
	}

	@Override
	public String getName()
	{
		return sName;
	}

	@Override
	public String getNpcName()
	{
		return Game.getStringById("albert_name");
	}

	@Override
	public String getCaption()
	{
		return Game.getStringById("albert_name");
	}

	/**
	 * A new quest shows a pulsing badge; false on either notification removes whatever badge is
	 * shown.
	 */
	@Override
	public void notifyNew(boolean isNew)
	{
		if (isNew)
		{
			addPulseBadge();
		} else
		{
			removeBadge();
		}
	}

	@Override
	public void notifyProgress(boolean inProgress)
	{
		if (inProgress)
		{
			addBadge();
		} else
		{
			removeBadge();
		}
	}

	@Override
	public String getNpcIcon()
	{
		return "npc_albert.png";
	}

	@Override
	public boolean allowMultipleWindows()
	{
		return false;
	}

	@Override
	public void doAction(Object action, String context)
	{
		if (action == null)
			return;

		Log.v(sName, "action = " + action);

		if (action.equals("activateCraft"))
		{
			QuestService qs = ServiceLocator.getQuestService();

			// The quest is started only when it is neither finished nor already active, so
			// repeating the action cannot restart it.
			if (!qs.isQuestFinished("quest_craft_building") && !qs.isQuestActive("quest_craft_building"))
			{
				qs.activateQuest("quest_craft_building");
			}

			// Removing it from the clickable list as well as the scene keeps the map from
			// dispatching clicks to the removed NPC.
			removeSelf();
			_map.getGraphicsMap().removeClickableObject(this);
		}
	}

	@Override
	public void showQuestWindow(Quest quest)
	{
	}

	@Override
	public void showFinishWindow(Quest quest)
	{
	}

	@Override
	public void onQuestFinished(String questId)
	{
	}

	@Override
	public boolean doActionFromCondition(final QuestCondition cond, int status)
	{
		final String action = cond.getAction();
		// Action names must match exactly, and this one includes the trailing colon. Returning
		// false leaves the condition unhandled by this NPC.
		if (action.equals("buyRequiredItems:"))
		{
			actionBuyRequiredItems(cond);
			return true;
		} else if (action.equals("actionPlaceBuilding"))
		{
			actionPlaceBuilding(cond);
			return true;
		}
		return false;
	}

	private void actionPlaceBuilding(QuestCondition cond)
	{
		final String buildingName = cond.restrictionSubType();
		// When the controller reports the building cannot be built, nothing happens, not even the
		// click sound.
		if(ServiceLocator.getMap().getController().canConstructBuildingByName(buildingName)){
		   SoundSystem.playSound(R.raw.mouse_click);
		   NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
		   NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
		   NotificationCenter.defaultCenter().postNotification("ActionCloseChestPursuit", null, null);

		   // The placement notification is posted from a GLResourceHelper task whose perform
		   // receives the GL context, rather than directly here.
		   GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
			  @Override
			  public void perform(GL10 gl) {
				  NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, buildingName);
			  }
		   });
		}
	}
	private void actionBuyRequiredItems(QuestCondition cond)
	{
		// Restriction types other than resource, building and blueprint_part open nothing.
		if (cond.restrictionType().equals("resource"))
		{
			String resourceId = cond.restrictionSubType();
			int resourceCost = StaticInfo.getResourceMoney2Cost(resourceId);
			// The slider runs from 1 to the largest count the profile can afford at resourceCost
			// each.
			SliderWindow.show(resourceId, resourceCost, 1, ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resourceCost));
		} else if (cond.restrictionType().equals("building"))
		{
			InfoWindow.show(cond.restrictionSubType());
		} else if (cond.restrictionType().equals("blueprint_part"))
		{
			BlueprintWindow.showWindow(cond.restrictionSubType());
		}
	}

	@Override
	public void click()
	{
		// Quests launch only when the placing layer reports mode 0; in other modes the click is
		// ignored.
		if(MapPlacingLayer.instance().mode() == 0)
			ServiceLocator.getQuestService().activatorLaunched(this.getName());
	}

}
