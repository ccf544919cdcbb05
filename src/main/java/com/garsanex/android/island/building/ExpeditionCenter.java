/*
 * Runs the expedition center building. updateStateTimeout unlocks it once, moving state 2 to 3
 * after play time passes 1800; until then onReset shows a not-enough-experience message instead of
 * the base reset. startExpedition sets activated and queues an animated badge on the UI thread.
 * expeditionPending then stops updateStateTimeout from toggling the badge until the next click
 * clears it; otherwise the badge follows the active flag and the analytics tracker's send state.
 * tryUpgrade gates the upgrade dialog on state and a level limit of 12, and getUnlockText compares
 * the next level's config with current limits.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.bridge.ExpeditionaryCenterQuest;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.expedition.BuildingDialog;
import com.garsanex.android.island.expedition.ExpeditionBuildingWindow;
import com.garsanex.android.island.expedition.ExpeditionUpgradeDialog;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpeditionCenter extends BaseBadge implements ValueProvider {

	/**
	 * Saved as "mIsUnlocked"; set only by the unlock step in updateStateTimeout.
	 */
	private boolean isUnlocked;
	private int energyCount;

	/**
	 * Not saved, so it is false after a load. While true, updateStateTimeout leaves the badge
	 * alone; mirrorSprites removes the badge and clears the flag.
	 */
	private boolean expeditionPending = false;

	public ExpeditionCenter(IslandMap imap, String itemName) {
		super(imap, itemName);

		badgeOffset = org.cocos2d.m.d.c(15.0F, 15.0F);
	}

	@Override
	public HashMap<String, Object> toSaveMap() {
		HashMap<String, Object> map = super.toSaveMap();
		map.put("mEnergyCount", energyCount);
		map.put("mIsUnlocked", isUnlocked);
		return map;
	}
	
	@Override
	public void loadSaveData(HashMap<String, Object> data) {
		// Both keys are optional; a missing one keeps the field's current value.
		super.loadSaveData(data);
		if (data.containsKey("mEnergyCount"))
			energyCount = (Integer)data.get("mEnergyCount");
		if (data.containsKey("mIsUnlocked"))
			isUnlocked = (Boolean)data.get("mIsUnlocked");
	}

	public void shiftStartTime(int time) {
		energyCount += time;
	}

	@Override
	protected QuestListener createAction() {
		return new ExpeditionaryCenterQuest(this);
	}

	@Override
	public void mirrorSprites() {
		// The badge is removed only when it came from startExpedition; any other badge is left to
		// updateStateTimeout.
		if (expeditionPending)
			removeBadge();
		expeditionPending = false;

		if (isUpgrading()) {
			BuildingDialog.show(this);
		} else {
			ExpeditionBuildingWindow.show(this);
		}
	}

	@Override
	public boolean clearSprites() {
		return false;
	}

	@Override
	public boolean isPlaceable() {
		return false;
	}

	@Override
	public boolean canUpgrade() {
		return true;
	}
	
	@Override
    public boolean isSellable() {
        return false;
    }

	@Override
	public boolean isWorking() {
		return false;
	}

	@Override
	public boolean needsWarehouse() {
		return false;
	}
	
	@Override
	public boolean canMove() {
		return false;
	}

	@Override
	public void onReset() {
		// The two checks are separate, so a locked center with no active expedition plays the
		// sound and shows the message.
		if (!activated) {
			SoundManager.playEffect(R.raw.idol_locked);
		}
		if (!isUnlocked) {
			MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.expeditionary_center), IslandGameController.getLocalizedStringById(R.string.expeditions_not_enough_exp), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
		} else {
			super.onReset();
		}
	}

	@Override
	public int getCount() {
		return energyCount;
	}

	public void startExpedition() {
		// activated is set right away on the calling thread; the pending flag and badge are set
		// later on the UI thread.
		activated = true;
		ServiceLocator.getGameController().runOnUi(new Runnable() {
				@Override
				public void run() {
					expeditionPending = true;
					showBadgeAnimated();
				}
			});
	}

	public boolean isExpeditionActive() {
		return activated;
	}

	@Override
	public void updateStateTimeout() {
		super.updateStateTimeout();
		// Unlocks only once, from state 2. While dirty the tracker update and event are skipped,
		// but the unlock still happens, so they are not retried.
		if (getState() == 2 && ServiceLocator.getUserProfile().getPlayTime() > 1800 && !isUnlocked) {
			setState(3);
			isUnlocked = true;
			if (!ServiceLocator.getGameController().isDirty()) {
				ServiceLocator.getAchievementTracker().markCompleted("quest_expeditionary_center_activate");
				// The event ends seven days (86400 * 7 seconds) after now, in epoch seconds.
				ServiceLocator.getItemRepository().scheduleEvent(2000, "accentExpedition", System.currentTimeMillis()/1000 + 86400 * 7, 1000, true, "events/icon_event_elena.png", null);
			}
		}

		if (!expeditionPending) {
			// An active expedition together with send state 3 shows the badge; any other case
			// removes it.
			if (isExpeditionActive() && ServiceLocator.getAnalyticsTracker().getSendState() == 3) {
				showBadge();
			} else {
				removeBadge();
			}
		}
	}

	public void sendTourists(ArrayList<HashMap<String, Object>> tourists) {
		ArrayList<RewardItem> resultList = new ArrayList<RewardItem>();
		// Entries without "type" are skipped. The rest become RewardItems from type, count and
		// name and are spawned at the sprite position offset by half its content size.
		for (HashMap<String, Object> item : tourists) {
			if (item.containsKey("type")) {
				String type = String.valueOf(item.get("type"));
				String name = String.valueOf(item.get("name"));
				int amount = CommonUtils.toInt(item.get("count"));
				RewardItem rewardItem = new RewardItem(type, amount, name);
				resultList.add(rewardItem);
			}
		}
		if (resultList != null) {
			org.cocos2d.m.d pos = sprite.getPosition();
			org.cocos2d.m.f size = sprite.getContentSize();
			pos = org.cocos2d.m.d.c(pos.a + size.a/2, pos.b + size.b/2);
			ServiceLocator.getMapController().spawnItems(resultList, pos);
		}
	}

	public boolean isUpgrading() {
		return getState() == 4;
	}
	public boolean tryUpgrade() {
		// Refuses with a message while upgrading or at level 12 and above; the return value tells
		// whether the dialog was opened.
		boolean canUpgrade = true;
		String msg;
		if (isUpgrading()) {
			msg = IslandGameController.getLocalizedString("buildingUpgradingText");
			MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), msg, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
			canUpgrade = false;
		} else if (getUpgradeLevel() >= 12) {
			msg = IslandGameController.getLocalizedStringById(R.string.exp_center_upgrade_limit);
			MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.expeditionary_center), msg, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
			canUpgrade = false;
		}
		if (canUpgrade)
			ExpeditionUpgradeDialog.show(this);

		return canUpgrade;
	}

    @Override
    public void upgrade() {
        super.upgrade();
		// Reads the level after the base upgrade has changed it.
		AchievementManager.getInstance().setCounter(getUpgradeLevel(), "expedition_center_upgrade_level");
		ServiceLocator.getAnalyticsTracker().onCenterUpgraded(getUpgradeLevel());
    }

	public String getUnlockText() {
		// Describes level getUpgradeLevel() + 1. Example: at level 2, limits.get(3) with
		// dailyCount 5 against a current 4 adds the daily line formatted with 5.
		String text = "<b>" + IslandGameController.getLocalizedStringById(R.string.exploration_center_upgrade_unlocks) + "</b>";
		ExpeditionManager analytics = ServiceLocator.getAnalyticsTracker();

		int level = getUpgradeLevel() + 1;
		boolean haveNewAgents = false;
		ArrayList<Object> agents = GameConfig.getInstance().getExpeditionsAgents();
		ArrayList<Object> expeditions = GameConfig.getInstance().getExpeditions();
		ArrayList<HashMap<String, Object>> limits = (ArrayList<HashMap<String, Object>>)GameConfig.getInstance().getExpeditionCenter().get("limits");
		String expeditionName = "";
		boolean haveNewExpeditions = false;
		for (HashMap<String, Object> agent : (ArrayList<HashMap<String, Object>>)(Object)agents) {
			// Levels are compared as floats, so a config value of 3.0 matches level 3.
			if (CommonUtils.toFloat(agent.get("buildingLevel")) == level) {
				IslandGameController.getLocalizedString(String.valueOf(agent.get("name")));
				haveNewAgents = true;
			}
		}
		for (HashMap<String, Object> expedition : (ArrayList<HashMap<String, Object>>)(Object)expeditions) {
			// If several expeditions match, only the last one's name is shown.
			if (CommonUtils.toFloat(expedition.get("lockedLevel")) == level) {
				expeditionName = IslandGameController.getLocalizedString("expedition_" + expedition.get("name"));
				haveNewExpeditions = true;
			}
		}

		int newDailyLimit = 0;
		int newExpeditionsLimit = 0;
		int newTouristLimit = 0;
		boolean higherDaily = false;
		boolean higherExpeditions = false;
		boolean higherTourist = false;
		// With no limits entry for that level, all three flags stay false and no limit lines are
		// added.
		if (level >= 0 && level < limits.size()) {
			HashMap<String, Object> currentLimits = limits.get(level);
			newDailyLimit = CommonUtils.toInt(currentLimits.get("dailyCount"));
			newExpeditionsLimit = CommonUtils.toInt(currentLimits.get("expeditionsAtOnce"));
			newTouristLimit = CommonUtils.toInt(currentLimits.get("maxTourists"));
			if (newDailyLimit > analytics.getDailyCount())
				higherDaily = true;
			if (newExpeditionsLimit > analytics.getExpeditionsAtOnce())
				higherExpeditions = true;
			if (newTouristLimit > analytics.getMaxTourists())
				higherTourist = true;
		}

		if (haveNewAgents) {
			String msg = "<br>" + IslandGameController.getLocalizedStringById(R.string.exped_new_agent);
			text += msg;
		}
		if (haveNewExpeditions) {
			String msg = "<br>" + IslandGameController.getLocalizedStringById(R.string.exped_new_location) + " " + expeditionName;
			text += msg;
		}
		if (higherDaily) {
			String msg = "<br>" + IslandGameController.getLocalizedStringById(R.string.exped_new_daily_limit);
			msg = String.format(msg, newDailyLimit);
			text += msg;
		}
		if (higherExpeditions) {
			String msg = "<br>" + IslandGameController.getLocalizedStringById(R.string.exped_new_at_once_limit);
			msg = String.format(msg, newExpeditionsLimit);
			text += msg;
		}
		if (higherTourist) {
			String msg = "<br>" + IslandGameController.getLocalizedStringById(R.string.exped_new_max_tourists_limit);
			msg = String.format(msg, newTouristLimit);
			text += msg;
		}

		return text;
	}

}
