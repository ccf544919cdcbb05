/*
 * Reward whose apply opens the blueprint window for its target. The label is only stored and
 * returned, and apply does not use the key.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.bonus.BonusItem;

public class LabeledBonus extends BonusItem {

    String label;
    String target;

    @Override
    public void apply() {
        BlueprintWindow.show(target);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
