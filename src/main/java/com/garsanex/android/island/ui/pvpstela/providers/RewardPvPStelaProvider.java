/*
 * Turns a list of raw key-value maps into reward entries for the PvP stela screen. The constructor
 * runs buildItems, which keeps only maps whose "type" is "reward" and passes each to getRewardItem
 * to fill a RewardImprovementItem. The results are held in mItems and returned by allItems.
 */
package com.garsanex.android.island.ui.pvpstela.providers;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.pvpstela.ImprovementItem;
import com.garsanex.android.island.ui.pvpstela.PvPStelaProvider;
import com.garsanex.android.island.ui.pvpstela.items.RewardImprovementItem;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardPvPStelaProvider implements PvPStelaProvider {

    /**
     * buildItems rebuilds this list in place, and allItems returns this same list, so callers see
     * later rebuilds.
     */
    ArrayList<ImprovementItem> mItems = new ArrayList<>();

    public RewardPvPStelaProvider(ArrayList<HashMap<String, Object>> items) {
        buildItems(items);
    }

    @Override
    public ArrayList<ImprovementItem> allItems() {
        return mItems;
    }

    /**
     * Clears first, so a second call replaces the items rather than adding to them. Entries of any
     * other type give null and are skipped, so the result can be shorter than the input.
     */
    public void buildItems(ArrayList<HashMap<String, Object>> items) {
        mItems.clear();
        for (HashMap<String, Object> itemInfo: items) {
            ImprovementItem item = null;
            String type = (String)itemInfo.get("type");

            if (type.equals("reward")) {
                item = getRewardItem(itemInfo);
            }

            if (item != null) {
                mItems.add(item);
            }
        }
    }

    private RewardImprovementItem getRewardItem(HashMap<String, Object> itemInfo) {
        RewardImprovementItem item = new RewardImprovementItem();
        String id = (String)itemInfo.get("id");
        String type = (String)itemInfo.get("type");
        String object = (String) itemInfo.get("object");
        String objectType;
        // An explicit "objectType" wins; only when the key is absent is the type looked up from
        // the profile by object name.
        if (itemInfo.containsKey("objectType")) {
            objectType = (String) itemInfo.get("objectType");
        } else {
            objectType = ServiceLocator.getProfileState().determineResourceType(object);
        }
        // Set to empty so the equals checks below never run on null.
        if (objectType == null)
            objectType = "";
        float value = AndroidHelpers.getFloatValue(itemInfo.get("value"));
        String icon = "";
        // Icon order: an explicit "icon" first; else, for "resource" or "resources" types, a path
        // under "icons/" built from the resource manager; else empty. For example, objectType
        // "resource" with no icon key gives "icons/" followed by the name the manager returns.
        if (itemInfo.containsKey("icon")) {
            icon = (String) itemInfo.get("icon");
        }
        else if (objectType.equals("resources") || objectType.equals("resource")) {
            icon = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(object);
        }
        // The default chest image is used unless the map supplies "improveIcon".
        String improveIcon = "boss_xmas_chest_ready.png";
        if (itemInfo.containsKey("improveIcon"))
            improveIcon = (String) itemInfo.get("improveIcon");
        String groupId = (String)itemInfo.get("groupId");
        String elementId = (String)itemInfo.get("elementId");
        String elementType = "";
        if (itemInfo.containsKey("elementType")) {
            elementType = (String) itemInfo.get("elementType");
        }
        String desc = (String)itemInfo.get("desc");
        int level = AndroidHelpers.getIntValue(itemInfo.get("level"));
        // The price list is stored as given, by reference.
        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)itemInfo.get("price");

        item.setId(id);
        item.setType(type);
        item.setIcon(icon);
        item.setImproveIcon(improveIcon);
        item.setGroupId(groupId);
        item.setElementId(elementId);
        item.setElementType(elementType);
        item.setDesc(desc);
        item.setPrice(resources);
        item.setObject(object);
        item.setObjectType(objectType);
        item.setValue(value);
        item.setLevel(level);

        return item;
    }
}
