/*
 * A fixed NPC with label "pharos_shaman", sized 32 by 54 and placed at cell 79,44, that registers
 * itself with the achievement tracker as a quest listener as soon as it is built. Quest toggles
 * and visibility changes call a sprite method when true and hideBadge when false. A "removeSelf"
 * quest event tells the PharosActivator panel and takes the shaman off the NPC layer, and a tap
 * plays a sound and reports the click.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bridge.BuildingActions;
import com.garsanex.android.island.bridge.PharosActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

public class ShamanNpc extends BaseNpc implements QuestListener {

    /**
     * Told first when the shaman removes itself, before it leaves the map.
     */
    private PharosActivator panel;

    public ShamanNpc(IslandMap map, PharosActivator panel) {
        super(map, "pharos_shaman");
        this.panel = panel;
        this.spriteNode.setContentSize(32, 54);
        this.setCellPosition(new ShortPoint(79, 44));
        ServiceLocator.getAchievementTracker().addListener(this);
    }

    @Override
    public String getLabel() {
        return "pharos_shaman";
    }

    @Override
    public String getTitle() {
        return IslandGameController.getLocalizedString("shamanName");
    }

    @Override
    public String getSubtitle() {
        return IslandGameController.getLocalizedString("shamanTitle");
    }

    @Override
    public String getIconPath() {
        return "shamanAvatar.png";
    }

    @Override
    public void onQuestToggled(boolean enabled) {
        if (enabled) {
            mirrorSprites();
        } else {
            hideBadge();
        }
    }

    @Override
    public boolean isEnabled() {
        // Always false for this NPC.
        return false;
    }

    @Override
    public boolean onConditionChecked(QuestCondition condition, int index) {
        // Only the "buyRequiredItems" action is handled: it applies the task reward and reports
        // true; any other action returns false.
        String action = condition.getAction();
        boolean result = false;
        if (action.equals("buyRequiredItems")) {
            BuildingActions.applyTaskReward(condition);
            result = true;
        }
        return result;
    }

    @Override
    public void setVisible3(boolean visible) {
        if (visible) {
            clearSprites();
        } else {
            hideBadge();
        }
    }

    @Override
    public void onQuestActivated(String s) {

    }

    @Override
    public void onQuestEvent(String event, String params) {
        // Null events are ignored, and so is every event except "removeSelf".
        if (event == null) return;
        if (event.equals("removeSelf")) {
            panel.onShamanRemoved();
            removeFromMap();
        }
    }

    private void removeFromMap() {
        detachFromScene();
        islandMap.getNpcLayer().removeNpc(this);
    }

    @Override
    public void swimAnimName() {
        SoundManager.playSound("shaman_open");
        ServiceLocator.getAchievementTracker().onNpcClicked(getLabel());
    }
}
