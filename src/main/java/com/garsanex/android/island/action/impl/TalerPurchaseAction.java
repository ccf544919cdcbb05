/*
 * Handles taler-shop purchases by type string, like PurchaseAction but with the not_enough_talers
 * text: building opens the building info window and resource or inventory opens the resource buy
 * dialog, each with a callback that registers itemId with the reward provider. nonexistent_item
 * shows a hint dialog with an OK button. Any other type does nothing, and a null type throws
 * NullPointerException.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.action.BaseAction;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class TalerPurchaseAction extends BaseAction {

    private String itemId;
    private String type;
    private long cost;

    public void setCost(long cost) {
        this.cost = cost;
    }

    public long getCost() {
        return cost;
    }

    public String getItemId() {
        return this.itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void execute() {
        String actionType = getType();

        if (actionType.equals("building")) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // A copy of the stored building info, so the currency and resource edits stay local to
            // this call.
            params.putAll(ServiceLocator.getKeyValueStore().getBuildingInfo(getItemId()));
            int money2 = getMoney2();
            int money1 = getMoney1();
            // Only one currency key is kept: money2 when positive, otherwise money1 even at 0.
            if (money2 > 0) {
                params.put("money2", money2);
                params.remove("money1");
            } else {
                params.put("money1", money1);
                params.remove("money2");
            }
            ArrayList resources = getResources();
            HashMap res = new HashMap();
            if (resources != null) {
                for (int i = 0; i < resources.size(); i++) {
                    HashMap info = (HashMap) resources.get(i);
                    // Names are used as map keys as they are; a repeated name keeps its last
                    // count, e.g. two wood entries with 3 and 5 give wood=5.
                    res.put(info.get("name"), CommonUtils.toInt(info.get("count")));
                }
            }
            // An empty list adds no resources key, leaving any value from the building info in
            // place.
            if (resources != null && resources.size() > 0) {
                params.put("resources", res);
            }
            params.put("specialNotEnoughResText", "not_enough_talers");
            // registerPurchase runs when the placement completion listener fires, not when the
            // window opens.
            BuildingInfoWindow.show(getItemId(), false, null, null, null, false, false, false, null, null, null, params, new PlacementController.CompletionListener() {
                @Override
                public void onComplete() {
                    ServiceLocator.getRewardProvider().registerPurchase(getItemId());
                }
            });
        }
        if (actionType.equals("resource") || actionType.equals("inventory")) {
            showBuyDialog();
        }
        if (actionType.equals("nonexistent_item"))
        {
            CountdownDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                    IslandGameController.getLocalizedStringById(R.string.taler_shop_hint),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null,
                    null,
                    null);
        }
    }

    private void showBuyDialog() {
        // Runs in a Runnable handed to post; type 1 only when money1 is positive and money2 is
        // not, otherwise type 2 priced at money2.
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                ArrayList resourceList = getResources();
                ArrayList<Integer> priceList = new ArrayList<Integer>();
                int paymentType;
                int price = getMoney2();
                if (getMoney1() > 0 && getMoney2() <= 0) {
                    price = getMoney1();
                    paymentType = 1;
                } else {
                    paymentType = 2;
                }
                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put("specialNotEnoughResText", "not_enough_talers");
                // Unlike PurchaseAction, none of the special buy alert keys are set, only the
                // talers text.
                if (resourceList != null && resourceList.size() > 0) {
                    params.put("resources", resourceList);
                }

                if (resourceList != null) {
                    for (int i = 0; i < resourceList.size(); i++) {
                        HashMap res = (HashMap) resourceList.get(i);
                        priceList.add(CommonUtils.toInt(res.get("count")));
                    }
                }
                // The affordable count uses the warehouse method for the chosen currency, with
                // each requirement's count in list order.
                int simpleResourceCount = paymentType == 1 ? ServiceLocator.getUserProfile().getWarehouse().getAffordableCountForMoney1(price, priceList) : ServiceLocator.getUserProfile().getWarehouse().getAffordableCountForMoney2(price, priceList);
                ResourceDialogLauncher.showWithParams(getItemId(), price, 1, simpleResourceCount, paymentType, null, new ResourceDialogLauncher.ConfirmCallback() {
                    @Override
                    public void onPurchase() {
                        // Registration happens only when the dialog calls onPurchase.
                        ServiceLocator.getRewardProvider().registerPurchase(getItemId());
                    }
                }, params);
            }
        });
    }
}
