/*
 * Builds and shows a modal list of the contracts one contract building offers, with one cell per
 * contract name from the contract manager showing duration, money and energy costs, required
 * resources, rewards and a start or speed-up action. The static show method lets only one instance
 * open at a time through sShowing and builds the dialog inside a posted Runnable. The constructor
 * registers two EventBus listeners and, when any of the listed contracts has a running timer, a
 * countdown; each of these can dismiss the dialog. Every dismissal runs cleanup, which clears
 * sShowing and removes both listeners.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.ChestHandler.Contract;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.building.ContractBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * The unchecked casts are needed because contract data arrives as untyped HashMap and ArrayList
 * values read from the contract manager and event parameters.
 */
@SuppressWarnings("unchecked")
public class ContractsDialog {
    /**
     * Process-wide guard: set in show and cleared only in cleanup, so calls to show between those
     * two points are ignored.
     */
    private static boolean sShowing = false;
    /**
     * Created when the instance is created, with c.h().b() passed as the Dialog's Context, so that
     * value must be usable on the thread that constructs this object.
     */
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
    /**
     * Stays empty when construction stops early, which makes getMinTime return -1 and the lock
     * listener match nothing.
     */
    private ArrayList<String> contractNames = new ArrayList<>();
    /**
     * The building's own dialog, dismissed as well when the countdown finishes or a contract
     * starts; it can be null in the countdown path.
     */
    private Dialog parentDialog;
    /**
     * Kept in fields so cleanup can unregister the same instances it registered; both stay null if
     * construction returns early.
     */
    private EventListener lockListener, unlockListener;

    /**
     * Sets up the content, fills the contract list, wires timers, listeners and buttons, then
     * shows the dialog; every exit path reaches cleanup.
     */
    public ContractsDialog(final ContractBuilding building, Dialog parentDialog) {
        dialog.setContentView(R.layout.contracts_view);
        this.parentDialog = parentDialog;
        // Every later dismissal, whether from the close button, an event, the countdown or a cell
        // action, goes through this one listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                cleanup();
            }
        });
        // A dialog that was never shown does not fire its dismiss listener, so cleanup() is called
        // directly here and construction stops before any listener is registered or show() runs.
        if (!building.canShowContracts()) {
            dialog.dismiss();
            cleanup();
            return;
        }
        ((TextView) dialog.findViewById(R.id.title)).setText(IslandGameController.getLocalizedString(building.getName()));
        ((TextView) dialog.findViewById(R.id.infoText)).setText(IslandGameController.getLocalizedString(building.getName() + "_contracts_desc"));
        // The contract names fill both the cells and the lock-event matching, and getMinTime below
        // reads this field, so it must be assigned first.
        this.contractNames = ServiceLocator.getContractManager().getContractsForBuilding(building.getName());

        // getMinTime returns an absolute end time, or -1 when no contract timer is running.
        int minTime = getMinTime();
        if (minTime > -1) {
            // Turns the end time into time left, e.g. earliest end 500 with current time 420 gives
            // a countdown of 80 GameTimer units.
            minTime = (int) (minTime - GameTimer.currentTime());
            // onTick does nothing; only the earliest timer's finish matters, and it closes this
            // dialog and the parent.
            new CountdownTimer(minTime, true, new CountdownTimer.Listener() {
                @Override
                public void onTick() {
                }

                @Override
                public void onFinish() {
                    if (parentDialog != null) {
                        parentDialog.dismiss();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        lockListener = new EventListener("NotifyPackLock") {
            @Override
            public void onEvent(Object param1, Object param2) {
                // param1 is treated as a contract name; the dialog closes only when it is one of
                // this building's contracts.
                String name = (String) param1;
                if (contractNames.contains(name)) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        };
        EventBus.getInstance().addListener(lockListener);

        unlockListener = new EventListener("NotifyPackUnLock") {
            @Override
            public void onEvent(Object param1, Object param2) {
                // Here param1 is a map whose "name" entry holds a pack name, unlike the plain
                // string of the lock event.
                HashMap<String, Object> data = ((HashMap<String, Object>) param1);
                String packName = (String) data.get("name");
                ArrayList<String> namesList = ServiceLocator.getContractManager().getContractsForBuilding(building.getName());
                // The list is fetched again rather than read from contractNames, and the dialog
                // closes when any of the building's contracts belongs to the unlocked pack.
                for (String n : namesList) {
                    HashMap<String, Object> hashData = ServiceLocator.getContractManager().getContractInfo(n);
                    String pack = String.valueOf(hashData.get("pack"));
                    if (pack.equals(packName)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                }
            }
        };
        EventBus.getInstance().addListener(unlockListener);


        // Cells are added in the order the contract manager returned the names.
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.contractsLinear);
        for (String s : this.contractNames) {
            linearLayout.addView(createContractCell(building, s));
        }

        Button button = (Button) dialog.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns the smallest end time among the running timers of this dialog's contracts, e.g. end
     * times 500, 320 and 410 give 320. Contracts with an empty timer key or no timer are skipped,
     * and -1 means none qualified.
     */
    public int getMinTime() {
        ArrayList<Integer> last_times = new ArrayList<>();
        for (String contractName : contractNames) {
            String sku = ServiceLocator.getContractManager().getTimerKey(contractName);
            if (!sku.equals("")) {
                if (ServiceLocator.getProfile().getTimerManager().hasTimer(sku)) {
                    last_times.add(ServiceLocator.getProfile().getTimerManager().getEndTime(sku));
                }
            }
        }
        // The single-element branch gives the same result as the loop; both start from the first
        // end time and keep the smallest.
        int time = -1;
        if (last_times.size() > 0) {
            if (last_times.size() == 1) {
                time = last_times.get(0);
            } else {
                time = last_times.get(0);
                for (int i = 1; i < last_times.size(); i++) {
                    if (last_times.get(i) < time) {
                        time = last_times.get(i);
                    }
                }
            }
        }
        return time;
    }

    /**
     * The flag is set before posting, so a second call made before the posted constructor runs is
     * ignored as well.
     */
    public static void show(final ContractBuilding building, final Dialog dialog) {
        if (!sShowing) {
            sShowing = true;
            d.b().a(false);
            c.h().r();
            // Construction is deferred into a Runnable posted through c.h().f(), so the dialog is
            // not built inside this call.
            c.h().f().post(new Runnable() {
                public void run() {
                    new ContractsDialog(building, dialog);
                }
            });
        }
    }

    /**
     * Runs on every dismissal and also directly when construction stops early; it makes the
     * counterpart calls to those in show, with a true argument and s() in place of r(), clears the
     * guard and detaches both event listeners.
     */
    private void cleanup() {
        d.b().a(true);
        c.h().s();
        sShowing = false;
        EventBus.getInstance().removeListener(lockListener);
        EventBus.getInstance().removeListener(unlockListener);
    }

    /**
     * Inflates one contract row: the icon and info from the first outcoming resource, cost
     * conditions in the top strip, required resources in the bottom strip, reward labels, and an
     * action that either speeds up a running contract or tries to start it.
     */
    private View createContractCell(final ContractBuilding building, final String contractName) {
        final View cellView;
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellView = inflater.inflate(R.layout.contract_cell, null, false);
        final HashMap<String, Object> contract = ServiceLocator.getContractManager().getContractInfo(contractName);
        ArrayList<HashMap<String, Object>> outcomings = (ArrayList<HashMap<String, Object>>) contract.get("outcoming_resources");
        ImageView npcIconTm = (ImageView) cellView.findViewById(R.id.npcIconImage);
        Button infoButton = (Button) cellView.findViewById(R.id.infoButton);
        // Only the first outcoming resource sets the icon and the info popup; contracts with no
        // outcoming list show a fixed money image and hide the info button.
        if (outcomings != null) {
            final HashMap<String, Object> firstOutcoming = outcomings.get(0);
            npcIconTm.setImageBitmap(ServiceLocator.getTextureManager().loadBitmap("icons/" + ServiceLocator.getProfile().getWarehouse().getIconName(String.valueOf(firstOutcoming.get("name")))));
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = String.valueOf(firstOutcoming.get("name"));
                    WindowUtils.showResourceInfo(name, IslandGameController.getLocalizedString("res_contract_" + name), true);
                }
            });
        } else {
            infoButton.setVisibility(View.INVISIBLE);
            npcIconTm.setImageBitmap(ServiceLocator.getTextureManager().loadBitmap("big_money1.png"));
        }

        LinearLayout linearTop = (LinearLayout) cellView.findViewById(R.id.linearTop);
        // Clears whatever the layout already put in the strip so that only the condition cells
        // added below appear.
        linearTop.removeAllViews();

        View timeView = inflater.inflate(R.layout.contract_condition_cell, null, false);
        TextView textViewTime = (TextView) timeView.findViewById(R.id.conditionText);
        ImageView timeImage = (ImageView) timeView.findViewById(R.id.conditionImage);
        ImageView checkImage = (ImageView) timeView.findViewById(R.id.conditionCheck);
        ImageView checkImageBg = (ImageView) timeView.findViewById(R.id.conditionCheckBg);

        // Enchant buffs shorten the shown duration: buffs of 0.2 and 0.1 give k = 0.7, turning 600
        // into 420.
        int time = CommonUtils.toInt(contract.get("duration"));
        double k = 1;
        ArrayList<String> enchants = building.getEnchants();
        for (String enchant : enchants) {
            String ebuff = ServiceLocator.getEnchantManager().getBuff(enchant);
            if (ebuff.contains("enchantContractTime")) {
                k = k - Double.valueOf(ServiceLocator.getEnchantManager().getBuffValue(enchant, "enchantContractTime"));
            }
        }
        // a non-positive factor leaves the full duration
        if (k > 0) {
            time = CommonUtils.toInt(Double.valueOf(time * k));
        }
        textViewTime.setText(CommonUtils.formatTime(time));
        timeImage.setImageResource(R.drawable.time);
        // The duration cell never shows a check mark, since time is not something the player can
        // lack.
        checkImage.setVisibility(View.GONE);
        checkImageBg.setVisibility(View.GONE);
        linearTop.addView(timeView);

        View money1View = inflater.inflate(R.layout.contract_condition_cell, null, false);
        TextView textViewMoney1 = (TextView) money1View.findViewById(R.id.conditionText);
        ImageView money1Image = (ImageView) money1View.findViewById(R.id.conditionImage);
        checkImage = (ImageView) money1View.findViewById(R.id.conditionCheck);
        String moneyCost = String.valueOf(contract.get("money1"));
        // A missing "money1" entry becomes the string "null" through String.valueOf, and then the
        // money cell is not added at all.
        if (moneyCost != null && !moneyCost.equals("null")) {
            textViewMoney1.setText("-" + moneyCost);
            // The cost is shown in dark red with no check mark when the profile cannot spend it;
            // otherwise the check mark is shown.
            if (!ServiceLocator.getProfile().canChangeMoney(-CommonUtils.toLong((Object) moneyCost))) {
                textViewMoney1.setTextColor(Color.argb(255, 153, 0, 0));
                checkImage.setVisibility(View.GONE);
            } else {
                checkImage.setVisibility(View.VISIBLE);
            }
            money1Image.setImageResource(R.drawable.money_bucks1);
            linearTop.addView(money1View);
        }

        View energyView = inflater.inflate(R.layout.contract_condition_cell, null, false);
        TextView energyText = (TextView) energyView.findViewById(R.id.conditionText);
        ImageView energyImage = (ImageView) energyView.findViewById(R.id.conditionImage);
        checkImage = (ImageView) energyView.findViewById(R.id.conditionCheck);
        // The time variable is reused to hold the energy cost; the duration was already written to
        // its cell above.
        time = CommonUtils.toInt(contract.get("energy"));
        String energyCost = String.valueOf(time);
        // An energy cost of 0 leaves the energy cell out.
        if (energyCost != null && !energyCost.equals("null") && time != 0) {
            energyText.setText("- " + energyCost);
            if (!ServiceLocator.getProfile().canChangeEnergy(-CommonUtils.toLong((Object) energyCost))) {
                energyText.setTextColor(Color.argb(255, 153, 0, 0));
                checkImage.setVisibility(View.GONE);
            } else {
                checkImage.setVisibility(View.VISIBLE);
            }
            energyImage.setImageResource(R.drawable.energy);
            linearTop.addView(energyView);
        }

        final ArrayList<HashMap<String, Object>> incomings = (ArrayList<HashMap<String, Object>>) contract.get("incoming_resources");
        LinearLayout linearBottom = (LinearLayout) cellView.findViewById(R.id.linearBottom);
        linearBottom.removeAllViews();
        // Each required resource gets its own cell, marked red when the warehouse holds fewer than
        // the required count.
        if (incomings != null) {
            for (HashMap<String, Object> incoming : incomings) {
                View incomingView = inflater.inflate(R.layout.contract_condition_cell, null, false);
                String name = String.valueOf(incoming.get("name"));
                String count = String.valueOf(incoming.get("count"));
                TextView textView = (TextView) incomingView.findViewById(R.id.conditionText);
                checkImage = (ImageView) incomingView.findViewById(R.id.conditionCheck);
                ImageView itemImage = (ImageView) incomingView.findViewById(R.id.conditionImage);
                textView.setText("- " + count);
                if (!ServiceLocator.getProfile().getWarehouse().hasResource(name, CommonUtils.toInt((Object) count))) {
                    textView.setTextColor(Color.argb(255, 153, 0, 0));
                    checkImage.setVisibility(View.GONE);
                } else {
                    checkImage.setVisibility(View.VISIBLE);
                }
                String iconName = ServiceLocator.getProfile().getWarehouse().getIconName(name);
                itemImage.setImageBitmap(ServiceLocator.getTextureManager().loadBitmap("icons/" + iconName));
                linearBottom.addView(incomingView);
            }
        }

        // Stays true only when neither an XP nor a money reward is shown, and then the reward
        // heading is hidden.
        boolean isNoReward = true;

        // XP reward
        TextView xpText = (TextView) cellView.findViewById(R.id.xpText);
        String xpReward = String.valueOf(contract.get("exp"));
        // An "exp" value of exactly "0" hides both the XP icon and its text.
        if (!xpReward.equals("0")) {
            isNoReward = false;
            xpText.setText("+ " + xpReward);
        } else {
            View xpImage = cellView.findViewById(R.id.xpImage);
            xpImage.setVisibility(View.GONE);
            xpText.setVisibility(View.GONE);
        }


        if (outcomings != null) {
            final HashMap<String, Object> outcoming = outcomings.get(0);
            String name = String.valueOf(outcoming.get("name"));
            int count = 0;
            // When the first outcoming resource has a positive points value, the XP slot is reused
            // for a points text such as "5" followed by the points name, and the money reward
            // layout and XP icon are hidden, overriding the XP choice above.
            if ((count = ServiceLocator.getProfile().getWarehouse().getPointsValue(name)) > 0) {
                cellView.findViewById(R.id.money2Layout).setVisibility(View.GONE);
                cellView.findViewById(R.id.xpImage).setVisibility(View.GONE);
                ((TextView) cellView.findViewById(R.id.xpText)).setText(String.format("%d %s", count, IslandGameController.getString(R.string.simple_points_name2)));
            }
        }

        // Money2 reward
        TextView money2Text = (TextView) cellView.findViewById(R.id.money2Text);
        String money2Reward = String.valueOf(contract.get("money1_award"));
        // The contract's own money award is preferred; when it is absent, the price under "money1"
        // in BusinessHall's data for the first outcoming resource is shown instead.
        if (money2Reward != null && !money2Reward.equals("null")) {
            money2Text.setText("+ " + money2Reward);
            isNoReward = false;
        } else {
            // With an outcoming resource but no price the money views are GONE; with no outcoming
            // list they are INVISIBLE and keep their space in the layout.
            if (outcomings != null) {
                final HashMap<String, Object> outcoming = outcomings.get(0);
                String name = String.valueOf(outcoming.get("name"));

                HashMap<String, Object> data = BusinessHall.getItemInfo(name);
                if (data != null) {
                    HashMap<String, Object> prices = (HashMap<String, Object>) data.get("prices");
                    if (prices != null && prices.containsKey("money1")) {
                        money2Text.setText("+ " + prices.get("money1"));
                        isNoReward = false;
                    } else {
                        cellView.findViewById(R.id.money2Image).setVisibility(View.GONE);
                        money2Text.setVisibility(View.GONE);
                    }
                } else {
                    cellView.findViewById(R.id.money2Image).setVisibility(View.GONE);
                    money2Text.setVisibility(View.GONE);
                }
            } else {
                money2Text.setVisibility(View.INVISIBLE);
                cellView.findViewById(R.id.money2Image).setVisibility(View.INVISIBLE);
            }
        }

        if (isNoReward) {
            cellView.findViewById(R.id.rewardText).setVisibility(View.GONE);
        }

        // Captured in final locals so the click handler can read the costs; a missing energy value
        // here is the string "null", passed to CommonUtils.toInt.
        final String finalMoneyCost = moneyCost;
        final String finalEnergyCost = String.valueOf(contract.get("energy"));

        TextView actionText = (TextView) cellView.findViewById(R.id.actionText);
        // Running contracts are looked up by building id, so the same contract can be running on
        // one building and not on another.
        if (ServiceLocator.getContractManager().isContractRunning(contractName, String.valueOf(building.getId()))) {
            actionText.setText(IslandGameController.getString(R.string.actionSpeedupInstantByHint));
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Contract contract = ServiceLocator.getContractManager().getRunningContract(String.valueOf(building.getId()), contractName);
                    if (contract != null) {
                        contract.speedUp();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            actionText.setText(IslandGameController.getString(R.string.contract_button_caption_text));
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isEnoughMoney = true;
                    boolean isEnoughEnergy = true;
                    ArrayList<HashMap<String, Object>> incomingsNotEnough = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> resource;
                    // All three checks must pass before the contract starts; on success this
                    // dialog and the parent are dismissed.
                    if (ServiceLocator.getProfile().canChangeMoney(-CommonUtils.toInt((Object) finalMoneyCost)) &&
                            ServiceLocator.getProfile().canChangeEnergy(-CommonUtils.toInt((Object) finalEnergyCost)) &&
                            ServiceLocator.getContractManager().hasResources(contractName)) {
                        ServiceLocator.getContractManager().startContract(building, contractName, true, true);
                        dialog.dismiss();
                        parentDialog.dismiss();
                    } else {
                        // Each failed check adds an entry shaped like an incoming resource, with
                        // name, count and the amount held under "res_have", so one list can
                        // describe every shortage.
                        if (!ServiceLocator.getProfile().canChangeMoney(-CommonUtils.toInt((Object) finalMoneyCost))) {
                            isEnoughMoney = false;
                            resource = new HashMap<>();
                            resource.put("name", "money1");
                            resource.put("count", finalMoneyCost);
                            resource.put("res_have", ServiceLocator.getProfile().getMoney());
                            incomingsNotEnough.add(resource);
                        }
                        if (!ServiceLocator.getProfile().canChangeEnergy(-CommonUtils.toInt((Object) finalEnergyCost))) {
                            isEnoughEnergy = false;
                            resource = new HashMap<>();
                            resource.put("name", "energy");
                            resource.put("count", finalEnergyCost);
                            resource.put("res_have", ServiceLocator.getProfile().getEnergy());
                            incomingsNotEnough.add(resource);
                        }
                        if (!ServiceLocator.getContractManager().hasResources(contractName)) {
                            // Goes through the incoming list captured when the cell was built;
                            // only resources held in smaller amounts than required are added.
                            for (HashMap<String, Object> o : incomings) {
                                String name = String.valueOf(o.get("name"));
                                String count = String.valueOf(o.get("count"));
                                int res_have = (int) ServiceLocator.getProfile().getWarehouse().getCount(name);
                                if (res_have < CommonUtils.toInt((Object) count)) {
                                    // The held amount is written into the incoming map itself
                                    // before a clone of it is added to the list.
                                    o.put("res_have", res_have);
                                    incomingsNotEnough.add((HashMap<String, Object>) o.clone());
                                    // any missing resource leads to the combined shortage dialog
                                    isEnoughMoney = false;
                                    isEnoughEnergy = false;
                                }
                            }
                        }
                    }

                    // Picks one screen: money short and energy enough opens the bank, energy short
                    // and money enough opens the energy notice, and any other mix opens the
                    // combined shortage dialog, e.g. both short or a resource missing.
                    if (incomingsNotEnough.size() > 0) {
                        if (!isEnoughEnergy && !isEnoughMoney) {
                            NotEnoughResourcesDialog.show(incomingsNotEnough);
                        } else if (isEnoughMoney) {
                            WindowUtils.showNotEnoughEnergy();
                        } else if (isEnoughEnergy) {
                            WindowUtils.showBank(0);
                        }
                    }
                }
            });
        }


        return cellView;
    }
}
