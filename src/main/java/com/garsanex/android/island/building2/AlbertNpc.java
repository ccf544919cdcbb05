/*
 * Places the Albert NPC on the island map and reacts to quest callbacks for it. The constructor
 * adjusts the sprite bounds, sets the grid position from SIZE and registers the NPC with the
 * achievement tracker. Its QuestListener methods add or remove the BaseNpc badge, claim the craft
 * quest, open shop, building or blueprint windows, or queue building placement. The badge's
 * arrival callback ends in swimAnimName, which revokes the tracker entry named by getLabel while
 * placement mode is 0.
 */
package com.garsanex.android.island.building2;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.AchievementTracker;
import com.garsanex.android.island.services.ServiceLocator;

import javax.microedition.khronos.opengles.GL10;

public class AlbertNpc extends BaseNpc implements QuestListener {

	public static final ShortPoint SIZE = new ShortPoint(42, 72);

	public AlbertNpc(final IslandMap grid) {
		super(grid, "albert");
        // Rebuilds the rectangle from sprite.l() with bounds.a.b lowered by one and bounds.b.b
        // raised by two, keeps the other two fields, and passes the result back to the sprite.
        org.cocos2d.m.e bounds = sprite.l();
        org.cocos2d.m.e anchoredBounds = org.cocos2d.m.e.a(bounds.a.a, bounds.a.b - 1, bounds.b.a, bounds.b.b + 2);
        sprite.a(anchoredBounds);
        setGridPosition(SIZE);

		// Registers this NPC, a QuestListener, with the tracker only after the sprite bounds and
		// grid position are set.
		ServiceLocator.getAchievementTracker().addAchievement(this);
	}

	@Override
	public String getLabel() {
		return "albert";
	}

	@Override
	public String getTitle() {
		return IslandGameController.getLocalizedString("albert_name");
	}

	@Override
	public String getSubtitle() {
		return IslandGameController.getLocalizedString("albert_name");
	}

	@Override
	public String getIconPath() {
		return "npc_albert.png";
	}

	@Override
	public void onQuestActivated(String questName) {
	}

	@Override
	public void onQuestToggled(boolean isActive) {
		// Active quests get the badge from mirrorSprites, and inactive ones lose it. BaseNpc
		// creates a badge only when none exists, so a later setVisible3(true) keeps this badge
		// until hideBadge runs.
		if (isActive) {
			mirrorSprites();
        } else {
			hideBadge();
        }
	}

	@Override
	public void setVisible3(boolean isVisible) {
		// Visible shows the clearSprites badge variant; hidden removes whichever badge exists.
		if (isVisible) {
			clearSprites();
        } else {
			hideBadge();
        }
	}
	
	@Override
	public void onQuestEvent(String eventName, String params) {
		if (eventName != null) {
			Log.v("albert", "action = " + eventName);

			if (eventName.equals("activateCraft")) {
				AchievementTracker tracker = ServiceLocator.getAchievementTracker();
				// The quest is claimed only when it is neither unlocked nor already claimed, so a
				// repeated activateCraft event does not claim it twice.
				boolean activate = !tracker.isUnlocked("quest_craft_building")
						&& !tracker.isClaimed("quest_craft_building");
				if (activate) {
					tracker.claim("quest_craft_building");
				}

				// Detaching and dropping the touch target happen whether or not the claim ran, so
				// any activateCraft event takes Albert off the map.
				detach();
				MapLayer.getTouchHandler().removeTarget(this);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean onConditionChecked(final QuestCondition condition,
			final int progress) {
		// Returns true only for the two actions handled here and false for any other. The buy
		// match includes the trailing colon, so the action must be exactly buyRequiredItems: to be
		// handled.
		boolean result = true;
		final String eventName = condition.getAction();
		if (eventName.equals("buyRequiredItems:")) {
			buyRequiredItem(condition);
		} else if (eventName.equals("actionPlaceBuilding")) {
			placeBuilding(condition);
		} else {
			result = false;
		}

        return result;
	}

	private void placeBuilding(final QuestCondition condition) {
		final String buildingId = condition.getResourceId();

		// If the layer manager refuses this building id, nothing happens, not even the click
		// sound.
		if (ServiceLocator.getMapController().getLayerManager().canPlace(buildingId)) {
			SoundManager.playEffect(R.raw.mouse_click);

			// These three notifications go out on the calling thread before the placement request
			// is queued.
			EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
            EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
            EventBus.getInstance().notifyListeners("ActionCloseChestPursuit", null, null);

			// the placement event is sent from the GL thread
			org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
				@Override
				public void a(GL10 gl) {
					// buildingId is final so the queued GL callback can still read it after
					// placeBuilding returns.
					EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, buildingId);
				}
			});
		}
	}
	
	private void buyRequiredItem(final QuestCondition condition) {
		// Each resource type opens a different window; a type other than these three does nothing.
		if (condition.getResourceType().equals("resource")) {
			final String resourceId = condition.getResourceId();
			// The price comes from getItemSecondaryPrice, and the slider runs from 1 up to what
			// wallet.maxAffordable returns for that price.
			final int primaryPrice = GameConfig.getItemSecondaryPrice(resourceId);
			BuySliderDialog.showWithLimits(resourceId, primaryPrice, 1,
					ServiceLocator.getUserProfile().getWallet().maxAffordable(primaryPrice));


		} else if (condition.getResourceType().equals("building")) {
			
			BuildingInfoWindow.showInfo(condition.getResourceId());


		} else if (condition.getResourceType().equals("blueprint_part")) {
			
			BlueprintWindow.show(condition.getResourceId());
		}
	}

	@Override
	public void swimAnimName() {
		// Repeats the mode-0 check that BaseNpc's badge listener makes before calling here, so
		// direct calls in other modes also do nothing.
		if (PlacementController.getInstance().getMode() != 0) {
            return;
        }

        // getLabel always returns albert, so that is the entry revoked.
        ServiceLocator.getAchievementTracker().revoke(getLabel());
	}
}
