/*
 * Builds the list of active services as labeled bonus entries. Each service with a non-zero
 * duration becomes an entry targeting the service name, with its title, icon and a "duration/max"
 * label.
 */
package com.garsanex.android.island.inventory.list;

import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus.BonusProvider;
import com.garsanex.android.island.bonus.rewards.LabeledBonus;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class ActionList implements BonusProvider {

    /**
     * The same list object is cleared and refilled by reset, so callers holding the result of
     * getItems see each rebuild.
     */
    ArrayList<BonusItem> items = new ArrayList<BonusItem>();

    public ActionList() {
        // Built eagerly, so the user profile's services must be reachable when the list is
        // constructed.
        reset();
    }

    @Override
    public void reset() {
        items.clear();

        for (String service : ServiceLocator.getUserProfile().getServices().getNames()) {
            String durationText = String.valueOf(ServiceLocator.getUserProfile().getServices().getDuration(service));
            // Services whose duration is 0 are skipped.
            if (Integer.parseInt(durationText) != 0) {
                String timeLeft = String.valueOf(ServiceLocator.getUserProfile().getServices().getTimeLeft(service));
                String label = String.valueOf(ServiceLocator.getUserProfile().getServices().getMaxDuration(service));
                LabeledBonus item = new LabeledBonus();
                item.setTarget(service);
                item.setTitle(ServiceLocator.getUserProfile().getServices().getTitle(service));
                item.setIcon(ServiceLocator.getUserProfile().getServices().getIcon(service));
                // For example, a duration of 3 and a maximum of 10 give the label "3/10".
                item.setLabel(durationText + "/" + label);
                items.add(item);
            }
        }
    }

    @Override
    public ArrayList<BonusItem> getItems() {
        return items;
    }
}
