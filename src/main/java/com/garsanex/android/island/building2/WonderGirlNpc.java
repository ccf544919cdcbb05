/*
 * Places the wonder girl NPC on the island map and answers quest callbacks whose effect depends on
 * quest progress and player level. getLabel and getSizeForStage read the same tracker state, so
 * the label the NPC revokes and the grid size chosen at construction both follow the player's
 * stage. Quest toggles add or remove the badge, and events either log or take the NPC off the map.
 * Condition checks open buy, building or blueprint windows, point at the treasure map, or start a
 * minigame after an optional FAQ page. swimAnimName may grant a base blueprint part before
 * revoking the current label.
 */
package com.garsanex.android.island.building2;

import android.util.Log;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.minigame.Minigame;
import com.garsanex.android.island.minigame.MinigameScene;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.quest.QuestManager;
import com.garsanex.android.island.services.ServiceLocator;

public class WonderGirlNpc extends BaseNpc implements QuestListener {

	/**
	 * getSizeForStage returns FIRST_SIZE when its conditions hold and DEFAULT_SIZE otherwise.
	 */
	private static final ShortPoint DEFAULT_SIZE = new ShortPoint(36, 58);
	private static final ShortPoint FIRST_SIZE = new ShortPoint(35, 52);

	public WonderGirlNpc(final IslandMap grid) {
		super(grid, "world_wonder_girl");
		// Applies the same bounds adjustment as AlbertNpc: the rectangle from sprite.l() gets
		// bounds.a.b minus one and bounds.b.b plus two.
		org.cocos2d.m.e bounds = sprite.l();
		org.cocos2d.m.e anchoredBounds = org.cocos2d.m.e.a(bounds.a.a, bounds.a.b - 1, bounds.b.a, bounds.b.b + 2);
		sprite.a(anchoredBounds);
		// The size is computed once, from the quest state at construction; this class never
		// recomputes the grid position later.
		setGridPosition(getSizeForStage());

		ServiceLocator.getAchievementTracker().addAchievement(this);
	}
	
	@Override
	public String getLabel() {
		String result = "world_wonder_girl";
		
		// The first branch keeps the default label and only blocks the second one. A player at
		// level 7 or above who has claimed but not unlocked quest_world_wonder_stage_1, with the
		// between quest still locked, stays world_wonder_girl. Example: level 5, tutorial over and
		// the between quest locked give world_wonder_girl_first_quest; once the between quest is
		// unlocked the label is world_wonder_girl again.
		if (ServiceLocator.getUserProfile().getLevel() >= 7
                && !ServiceLocator.getAchievementTracker().isUnlocked("quest_between_tutor_and_7lvl_4")
                && ServiceLocator.getAchievementTracker().isClaimed("quest_world_wonder_stage_1")
                && !ServiceLocator.getAchievementTracker().isUnlocked("quest_world_wonder_stage_1")) {
			result = "world_wonder_girl";
        } else if (TutorialManager.getInstance().isOver() && !ServiceLocator.getAchievementTracker()
                                                                .isUnlocked("quest_between_tutor_and_7lvl_4")) {
			result = "world_wonder_girl_first_quest";
        }

        return result;
	}

	public static ShortPoint getSizeForStage() {
        // The tracker is cast to QuestManager, so a tracker of any other type throws
        // ClassCastException here.
        QuestManager questSystem = (QuestManager) ServiceLocator.getAchievementTracker();

        // FIRST_SIZE is chosen under the same level-7 condition as getLabel's first branch, or
        // once the between quest is unlocked. A level 5 player with the between quest still locked
        // gets DEFAULT_SIZE.
        return (ServiceLocator.getUserProfile().getLevel() >= 7 && !ServiceLocator.getAchievementTracker()
                                                                    .isUnlocked("quest_between_tutor_and_7lvl_4")
                && ServiceLocator.getAchievementTracker().isClaimed("quest_world_wonder_stage_1")
                && !ServiceLocator.getAchievementTracker().isUnlocked("quest_world_wonder_stage_1")) ? FIRST_SIZE
                : questSystem.isUnlocked("quest_between_tutor_and_7lvl_4") ? FIRST_SIZE : DEFAULT_SIZE;
    }

	@Override
	public String getTitle() {
		return IslandGameController.getLocalizedString("girlName");
	}

	@Override
	public String getSubtitle() {
		return IslandGameController.getLocalizedString("girlName");
	}

	@Override
	public String getIconPath() {
		return "girlAvatar.png";
	}

	@Override
	public void onQuestActivated(String questName) {
	}

	@Override
	public void onQuestToggled(boolean isActive) {
		if (isActive) {
			mirrorSprites();
        } else {
			hideBadge();
        }
	}

	@Override
	public void setVisible3(boolean isVisible) {
		if (isVisible) {
			clearSprites();
        } else {
			hideBadge();
        }
	}
	
	@Override
	public void onQuestEvent(String eventName, String params) {
		if (eventName != null) {
			// Only getAway changes state; buildWorldWonder and the other recognised names just
			// log, and unknown names stop after the first log line.
			Log.v("wonder girl", "action = " + eventName);

			if (eventName.equals("addPersonWithBlueprint")) {
				Log.v("wonder girl", "addPersonWithBlueprint");
			} else if (eventName.equals("buildWorldWonder")) {
                Log.v("wonder girl", "buildWorldWonder");
            } else if (eventName.equals("personWithFirstQuest")) {
                Log.v("wonder girl", "startFirstQuest");
            } else if (eventName.equals("buyRequiredItems:")) {
                // handled by onConditionChecked
            } else if (eventName.equals("buildWorldWonder")) {
                BuildingInfoWindow.showInfo("world_wonder");
            } else if (eventName.equals("getAway")) {
                leaveAndHide();
            }
        }
	}

	@Override
	public boolean onConditionChecked(final QuestCondition condition,
			final int progress) {
		final String eventName = condition.getAction();
		// Only buyRequiredItems: returns true; the treasure-map arrow and minigame actions run
		// their effects but still return false.
		boolean result = true;
        Log.v(getClass().getName(), "wondergirl:doActionFromCondition:" + eventName);
        if (eventName.equals("buyRequiredItems:")) {
            buyRequiredItem(condition);
        } else if (eventName.equals("showArrowOnTreasureMap")) {
            // The arrow shows only when the resource id contains both open_window and
            // treasure_map.
            if (condition.getResourceId().contains("open_window")
                    && condition.getResourceId().contains("treasure_map")) {
                IslandScene.getInstance().getToolbar().showArrow();
            }
            result = false;
        } else if (eventName.equals("start_minigame")) {
            startMinigameChat(condition);
            result = false;
        } else {
            result = false;
        }

        return result;
	}

	public void startMinigameChat(final QuestCondition condition) {
		final String name = condition.getMinigameName();
        String pageName = Minigame.getMinigameFaq(name);
        // With no FAQ page, null or empty, the minigame starts at once. Otherwise it starts from
        // onDismiss2 only, since onConfirm and onClose do nothing themselves.
        if (pageName == null || pageName.equals("")) {
            MinigameScene.launch(name);
        } else {
            FaqDialog.showPage(pageName, new FaqDialog.FaqListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onDismiss2() {
                    MinigameScene.launch(name);
                }
            });
        }
	}

	private void buyRequiredItem(final QuestCondition condition) {

		// The resource, building and blueprint_part types behave as in AlbertNpc; counter keys are
		// turned into a building name to show.
		if (condition.getResourceType().equals("resource")) {
			final String resourceId = condition.getResourceId();
			final int primaryPrice = GameConfig.getItemSecondaryPrice(resourceId);
			BuySliderDialog.showWithLimits(resourceId, primaryPrice, 1,
					ServiceLocator.getUserProfile().getWallet().maxAffordable(primaryPrice));


		} else if (condition.getResourceType().equals("building")) {
			
			BuildingInfoWindow.showInfo(condition.getResourceId());


		} else if (condition.getResourceType().equals("blueprint_part")) {
			
			BlueprintWindow.show(condition.getResourceId());
        } else if (condition.getResourceType().equals("counter")) {
            // number of trailing key parts that are not part of the building name
            Integer substrLast = null;
            // building_base is tested first, so a key containing both markers drops two trailing
            // parts.
            if (condition.getRestrictionKey().contains("building_base")) {
                substrLast = 2;
            } else if (condition.getRestrictionKey().contains("after_quest_start")) {
                substrLast = 3;
            }

            // Keys with neither marker show nothing.
            if (substrLast != null) {
                String[] split = condition.getRestrictionKey().split("_");
                StringBuilder res = new StringBuilder(20);
                // Skips the first part and the trailing parts and joins the rest with no
                // separator. Example: count_house_building_base splits into four parts; with a
                // limit of 2 only index 1 is used, giving house. count_big_house_building_base
                // gives bighouse.
                for (int i = 1; i < split.length - substrLast; ++i) {
                    res.append(split[i]);
                }
                BuildingInfoWindow.showInfo(res.toString());
            }
        }
	}

    private void leaveAndHide() {
        detach();
        MapLayer.getTouchHandler().removeTarget(this);
        // Besides detaching and dropping the touch target, removes the node from MapLayer's list.
        MapLayer.removeNode(this);
    }

	@Override
	public void swimAnimName() {
		// Outside placement mode 0 nothing happens, not even the revoke.
		if (PlacementController.getInstance().getMode() != 0) {
            return;
        }

        if (ServiceLocator.getAchievementTracker().isUnlocked("quest_between_tutor_and_7lvl_4")) {
            BlueprintManager blueprintsSystem = ServiceLocator.getUserProfile().getBlueprints();

            // Once the between quest is unlocked, a player with zero owned base parts gets one
            // through addPart before the revoke; a player who already owns one gets nothing.
            if (blueprintsSystem.getOwnedCount("base") == 0) {
                blueprintsSystem.addPart("base", 1, 1);
            }
        }

        // getLabel is evaluated at this point, so the entry revoked is whichever label the current
        // level and quest state select.
        ServiceLocator.getAchievementTracker().revoke(getLabel());

	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
