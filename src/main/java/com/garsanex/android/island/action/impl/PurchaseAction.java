/*
 * Carries out a shop purchase chosen by its type string: building opens the building info window
 * with cost and resource requirements merged into its parameters, resource and inventory open the
 * resource buy dialog, and cert asks for confirmation, then charges one currency, spends the
 * resources and adds one item to the warehouse. Requirements come from getResources as maps with
 * name and count keys. Any other type does nothing, and a null type throws NullPointerException.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.action.BaseAction;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class PurchaseAction extends BaseAction {
	private String itemId;
	private String type;
	private int amount;

	@Override
	public void execute() {
		String actionType = getType();

		if (actionType.equals("building")) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Starts from a new map filled from the stored building info, so the edits below
			// change only this copy.
			params.putAll(ServiceLocator.getKeyValueStore().getBuildingInfo(itemId));
			int money2 = getMoney2();
			int money1 = getMoney1();
			// Exactly one currency key remains: money2 when positive, otherwise money1, written
			// even if it is 0.
			if (money2 > 0) {
				params.put("money2", money2);
				params.remove("money1");
			} else {
				params.put("money1", money1);
				params.remove("money2");
			}
			ArrayList resources = getResources();
			// Flattens requirements to name and count, e.g. a list with wood count 5 becomes
			// {wood=5}; a repeated name keeps its last count.
			HashMap res = new HashMap();
			if (resources != null) {
				for (HashMap info : (ArrayList<HashMap>) resources) {
					res.put((String) info.get("name"),
							CommonUtils.toInt(info.get("count")));
				}
			}
			// A null or empty list adds no resources key, so any resources value from the building
			// info stays.
			if (resources != null && resources.size() > 0) {
				params.put("resources", res);
			}
			params.put("specialNotEnoughResText", "not_enough_honor_text");
			BuildingInfoWindow.show(itemId, false, null, null, null, false,
					false, false, null, null, null,
					params);
		}
		if (actionType.equals("resource") || actionType.equals("inventory")) {
			showResourceBuyDialog();
		}
		if (actionType.equals("cert")) {
			showCertDialog();
		}
	}

	// Does nothing unless exactly one requirement is given; its count goes into the message, while
	// the item added to the warehouse is itemId.
	private void showCertDialog() {
		int money1 = getMoney1();
		int money2 = getMoney2();
		final ArrayList resources = getResources();
		if (resources != null && resources.size() == 1) {
			HashMap res = (HashMap) resources.get(0);
			int count = CommonUtils.toInt(res.get("count"));
			final String resName = getItemId();
			// money2 wins when positive: money1 100 and money2 20 charges 20 of money2 as type 2.
			final int paymentType = money2 > 0 ? 2 : 1;
			final int paymentSum = money2 > 0 ? money2 : money1;
			String resTitle = IslandGameController
					.getLocalizedString("resource_" + resName);
			// If the lookup result still contains the resource_ prefix, the generic certTitle
			// string is used instead.
			if (resTitle.contains("resource_")) {
				resTitle = IslandGameController.getLocalizedString("certTitle");
			}
			// Three variants: the type 2 text, the type 1 text, or the resource-only text when
			// both money values are 0 or less.
			String message = money1 > 0 || money2 > 0 ? paymentType == 2
					? String.format(IslandGameController.getLocalizedString("certBuyHonorText2"), resTitle, paymentSum, count)
							: String.format(IslandGameController.getLocalizedString("certBuyHonorText1"), resTitle, paymentSum, count)
							: String.format(IslandGameController.getLocalizedString("certBuyHonorOnlyText"), resTitle, count);
			CountdownDialog.Callback confirmBuyCallback = new CountdownDialog.Callback() {
				@Override
				public void onConfirm() {
					// Funds are checked again when the player confirms; a shortfall shows the
					// not-enough-money dialog for that type and stops.
					if (paymentType == 2) {
						if (!ServiceLocator.getUserProfile().canChangeMoney2(-paymentSum)) {
							WindowUtils.showNotEnoughMoneyDialog(2);
							return;
						}
					} else {
						if (!ServiceLocator.getUserProfile()
								.canChangeMoney1((long) -paymentSum)) {
							WindowUtils.showNotEnoughMoneyDialog(1);
							return;
						}
					}
					// Resources are checked before any charge, so a resource shortfall leaves both
					// currencies untouched.
					if (!canAfford(resources)) {
						MessageDialog
								.show(IslandGameController
										.getLocalizedStringById(R.string.warningTitleText),
										IslandGameController
												.getLocalizedString("not_enough_honor_text"),
										IslandGameController
												.getLocalizedStringById(R.string.buttonOkText),
										null);
					} else {
						// Currency is charged first, then resources are spent, then one unit of
						// itemId is added.
						if (paymentType == 2) {
							ServiceLocator.getUserProfile().changeMoney2((long)(-paymentSum));
						} else {
							ServiceLocator.getUserProfile().changeMoney1((long)(-paymentSum));
						}
						spendResources(resources);
						ServiceLocator.getUserProfile().getWarehouse().addItem(resName, 1);
					}
				}
			};

			CountdownDialog.show(
					IslandGameController
					.getLocalizedString("warningTitleText"),
					message,
					IslandGameController.getLocalizedString("buttonBuyText"),
					confirmBuyCallback, null, null);
		}
	}

	// True for a null or empty list; returns false at the first entry the warehouse cannot cover.
	private boolean canAfford(ArrayList<Object> resourceList) {
		if (resourceList != null) {
			for (Object object : resourceList) {
				String resName;
				int resCount;
				String notEnoughResText;
				HashMap resData = (HashMap) object;
				resName = (String) resData.get("name");
				resCount = CommonUtils.toInt(resData.get("count"));
				notEnoughResText = String.valueOf(resData.get("specialNotEnoughResText"));
				if (!ServiceLocator.getUserProfile().getWarehouse().hasResource(resName, resCount)) {
					return false;
				}
			}
		}
		return true;
	}

	private void spendResources(ArrayList<Object> resourceList) {
		if (resourceList == null) {
			return;
		}
		// Checks the whole list first, so either every requirement is spent or none is.
		if (canAfford(resourceList)) {
			for (Object object : resourceList) {
				String resName;
				int resCount;
				HashMap res = (HashMap) object;
				resName = (String) res.get("name");
				resCount = CommonUtils.toInt(res.get("count"));
				ServiceLocator.getUserProfile().getWarehouse().spendResource(resName, (long) resCount);
			}
		}
	}

	// Runs in a Runnable handed to post; money1 is used only when it is positive and money2 is
	// not, otherwise money2 as type 2, even when both are 0.
	private void showResourceBuyDialog() {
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

				params.put("specialNotEnoughResText", "not_enough_honor_text");
				params.put("specialBuyAlertMoney1",
						"resourcesBuyingHonorText1");
				params.put("specialBuyAlertMoney2",
						"resourcesBuyingHonorText2");
				params.put("specialBuyAlertHonorOnly",
						"resourcesBuyingHonorOnlyText");
				if (resourceList != null && resourceList.size() > 0) {
					params.put("resources", resourceList);
				}

				// priceList holds each requirement's count in list order, e.g. counts 3 and 2 give
				// [3, 2].
				if (resourceList != null) {
					for (Object object : resourceList) {
						HashMap res = (HashMap) object;
						priceList.add(CommonUtils.toInt(res.get("count")));
					}
				}
				// The affordable count comes from the warehouse method for the chosen currency and
				// is passed to the dialog along with the price.
				int simpleResourceCount = paymentType == 1 ? ServiceLocator
						.getUserProfile().getWarehouse().getAffordableCountForMoney1(price, priceList) : ServiceLocator
						.getUserProfile().getWarehouse().getAffordableCountForMoney2(price, priceList);
				ResourceDialogLauncher.showWithParams(getItemId(), price, 1,
						simpleResourceCount, paymentType, null, null, params);
			}
		});
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
