/*
 * Turns the server's list of element maps into StelaReward shop items. The constructor calls load,
 * which clears the shared list and keeps only the entries whose "type" is "reward". createReward
 * copies the fields of each entry into a StelaReward and fills in defaults for a missing object
 * type, icon, sub icon and element type. getItems returns the same list that load fills.
 */
package com.garsanex.android.island.pvp.stela.parse;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.ac.dialog.ShopItem;
import com.garsanex.android.island.pvp.stela.reward.StelaReward;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardParser {

    /**
     * The same list instance is reused by every load call, so a list taken earlier from getItems
     * reflects later loads.
     */
    ArrayList<ShopItem> items = new ArrayList<ShopItem>();

    public RewardParser(ArrayList<HashMap<String, Object>> result) {
        load(result);
    }

    public ArrayList<ShopItem> getItems() {
        return items;
    }

    public void load(ArrayList<HashMap<String, Object>> result) {
        items.clear();
        for (HashMap<String, Object> item : result) {

            StelaReward reward = null;
            // Every entry must carry a String "type"; entries of any other type leave reward null
            // and are skipped.
            if (((String) item.get("type")).equals("reward")) {
                reward = createReward(item);
            }

            if (reward == null)
                continue;

            items.add(reward);
        }
    }

    private StelaReward createReward(HashMap<String, Object> data) {
        StelaReward reward = new StelaReward();

        String itemId = (String) data.get("id");
        String itemName = (String) data.get("type");
        String objectId = (String) data.get("object");
        String objectType;
        // An explicit "objectType" wins; otherwise the profile resolves it from the object id. A
        // null result becomes "" so the equals checks below still run.
        if (data.containsKey("objectType"))
            objectType = (String) data.get("objectType");
        else
            objectType = ServiceLocator.getUserProfile().getObjectType(objectId);

        if (objectType == null)
            objectType = "";

        float value = CommonUtils.toFloat(data.get("value"));

        String iconPath;
        // An explicit "icon" wins. Otherwise only the "resources" or "resource" types get "icons/"
        // plus the resource icon, and all other types get an empty path.
        if (data.containsKey("icon"))
            iconPath = (String)data.get("icon");
        else {
            if (objectType.equals("resources") || objectType.equals("resource"))
                iconPath = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(objectId);
            else
                iconPath = "";

        }

        String subIcon;
        if (data.containsKey("improveIcon"))
            subIcon = (String)data.get("improveIcon");
        else
            subIcon = "boss_xmas_chest_ready.png";

        String tabIcon = (String) data.get("groupId");
        String itemIdStr = (String) data.get("elementId");
        String itemType = "";
        if (data.containsKey("elementType"))
            itemType = (String) data.get("elementType");
        String description = (String) data.get("desc");
        // The server's "level" value becomes the item's count.
        int goodsCount = CommonUtils.toInt(data.get("level"));
        ArrayList<HashMap<String, Object>> price = (ArrayList<HashMap<String, Object>>) data.get("price");

        // The server "id" becomes the sub type, which buy() sends as the purchase key; "type"
        // (always "reward" here) becomes the name; "elementId" becomes the id.
        reward.setSubType(itemId);
        reward.setName(itemName);
        reward.setIconPath(iconPath);
        reward.setSubIconPath(subIcon);
        reward.setTabIcon(tabIcon);
        reward.setId(itemIdStr);
        reward.setType(itemType);
        reward.setDescription(description);
        reward.setRequirements(price);

        reward.setObject(objectId);
        reward.setObjectType(objectType);
        reward.setValue(value);

        reward.setCount(goodsCount);

        return reward;
    }
}
