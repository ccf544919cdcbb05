/*
 * Shows the contracts a contract building can run, with one cell per enabled contract. Each cell
 * lists the contract's time, money, energy and input-resource costs, with unaffordable costs in
 * red, plus its rewards and an action button. show() guards against duplicates, pauses the game
 * and posts construction to the UI thread. createLandScapeDialog fills the list, starts a timer
 * tied to the earliest pack expiry, and registers two notification observers that close the window
 * when a relevant pack locks or unlocks. onDismissDialog removes those observers and restores the
 * game. The action button either completes a contract already running or starts a new one. When
 * the player cannot afford a new one, it routes to ContractNotEnoughResWindow or to a money or
 * energy alert.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.buildings.ContractBuilding;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ContractsWindow extends WindowDialog {
    private Params mParams = null;
    /**
     * Static guard shared across instances: show() sets it and onDismissDialog clears it, so only
     * one contracts window is open or queued at a time.
     */
    private static boolean mShowed = false;
    /**
     * Holds the contract ids enabled for the building, filled in createLandScapeDialog.
     * getMinTimeEnd and the lock observer both read it, so they see the list as it was when the
     * window was built. It starts empty rather than null, so those reads never fail before it is
     * filled.
     */
    private ArrayList<String> mContracts = new ArrayList<String>();
    /**
     * The dialog this window was opened from. The expiry timer closes it along with this window,
     * and so does starting a contract.
     */
    private Dialog mParentDialog = null;

    private NotificationObserver mNotifyContractPackLock = null;
    private NotificationObserver mNotifyContractPackUnLock = null;

    /**
     * The building and parent dialog go into mParams before createDialog(), because
     * createLandScapeDialog reads them from there.
     */
    public ContractsWindow(ContractBuilding _building, Dialog parentDialog) {
        mParams = new ContractsWindow.Params(_building, parentDialog);
        createDialog();
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.contracts_view);
        // Copied out of mParams so the timer callback and the start-contract click can reach the
        // parent dialog through a field.
        mParentDialog = mParams.parentDialog;

        dialog().setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissDialog();
            }
        });

        dialog().setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // A dialog that was never shown does not fire its dismiss listener, so onDismissDialog()
        // is called directly here and the method stops before any observer is added or show() runs.
        if (!mParams._building.isContract()) {
                dialog().dismiss();
                onDismissDialog();
                return;
        }

        ((TextView) dialog().findViewById(R.id.title)).setText(Game.getStringById(mParams._building.name()));
        ((TextView)dialog().findViewById(R.id.infoText)).setText(Game.getStringById(mParams._building.name()+"_contracts_desc"));

        // Must run before getMinTimeEnd(), which computes the expiry from mContracts.
        mContracts = ServiceLocator.getContractsManager().getEnableContractsList(mParams._building.name());

        // Close the windows once the earliest contract pack expires
        int minTime = getMinTimeEnd();
        if (minTime > -1) {
            // Remaining time, in the units of TimeSource.timeStatic(). For example, a pack ending
            // at 1000 with the clock at 940 gives 60. A minimum of -1 means no listed contract
            // belongs to a loaded pack, and then no timer is created.
            int time = (int) (minTime - TimeSource.timeStatic());
            // onTimerUpdate is left empty. The closing happens in onCancel, which dismisses the
            // parent dialog before this one.
            new SimpleTimer(time, true, new SimpleTimer.TimerUpdateListener() {
                @Override
                public void onTimerUpdate() {
                }

                @Override
                public void onCancel() {
                    if (mParentDialog != null)
                        mParentDialog.dismiss();

                    dialog().dismiss();
                }
            });
        }

        // Receives a lock message and closes the window when the message string is one of the
        // contract ids listed here.
        mNotifyContractPackLock = new NotificationObserver("NotifyPackLock") {
            @Override
            public void onMessage(Object message, Object extra) {
                String name = (String) message;
                boolean isFromF = mContracts.contains(name);
                if (isFromF)
                    dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyContractPackLock);

        // Receives a map whose "name" is the unlocked pack. It re-reads the building's enabled
        // contracts, rather than using mContracts, and closes the window when any of them belongs
        // to that pack, so the list can be rebuilt on the next open.
        mNotifyContractPackUnLock = new NotificationObserver("NotifyPackUnLock") {
            @Override
            public void onMessage(Object message, Object extra) {
                HashMap<String, Object> unlockResources = (HashMap<String, Object>)message;
                String pack = (String)unlockResources.get("name");
                ArrayList<String> contracts = ServiceLocator.getContractsManager().getEnableContractsList(mParams._building.name());

                for (String contractId : contracts) {
                    HashMap<String, Object> infoContract = ServiceLocator.getContractsManager().getContractsInfo(contractId);
                    String packName = String.valueOf(infoContract.get("pack"));
                    if (packName.equals(pack))
                        dialog().dismiss();
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyContractPackUnLock);


        // Builds one cell per contract id, in the order the contracts manager returned them.
        final LinearLayout layout = (LinearLayout)dialog().findViewById(R.id.contractsLinear);
        for (String contractId : mContracts) {
            View cell = getView(mParams._building, contractId);
            layout.addView(cell);
        }

        // Closing only dismisses the dialog; the dismiss listener handles observer removal and
        // game resume.
        Button button = (Button) dialog().findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        dialog().show();
    }

    /**
     * Collects the end time of each listed contract's pack, skipping contracts whose pack is empty
     * or not held by the content manager, and returns the smallest. For example, ends of 500, 300
     * and 800 give 300. With no qualifying contract it returns -1.
     */
    public int getMinTimeEnd() {

        ArrayList<Integer> endTime = new ArrayList<Integer>();
        int minTime = -1;
        ArrayList<String> contractsList = mContracts;
        for (String id : contractsList) {
            String pack = ContractsManager.getPack(id);
            if (!pack.equals("")) {
                Boolean isContains = ServiceLocator.getProfileState().contentManager().containsPack(pack);
                if (isContains)
                    endTime.add(ServiceLocator.getProfileState().contentManager().timeEnd(pack));
            }
        }

        if (endTime.size() > 0) {
            // The single-element branch gives the same result the loop would; either way the first
            // entry is the starting minimum.
            if (endTime.size() == 1)
                minTime = endTime.get(0);
            else {
                minTime = endTime.get(0);
                for (int i = 1; i < endTime.size(); i++) {
                    if (endTime.get(i) < minTime)
                        minTime = endTime.get(i);
                }
            }
        }

        return  minTime;
    }

    /**
     * Mirrors ContractNotEnoughResWindow.show(): it ignores repeats while the flag is set, blocks
     * touches, pauses the director, and then posts construction so the dialog is created on the UI
     * thread.
     */
    public static void show (final ContractBuilding _building, final Dialog dialog) {

        if (mShowed)
            return;
        mShowed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            @Override
            public void run() {
                new ContractsWindow(_building, dialog);
            }
        });
    }

    /**
     * Undoes show() and also unregisters both notification observers, so no message can dismiss
     * this dialog once it is gone. It then calls discard().
     */
    private void onDismissDialog() {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
        mShowed = false;
        NotificationCenter.defaultCenter().removeObserver(mNotifyContractPackLock);
        NotificationCenter.defaultCenter().removeObserver(mNotifyContractPackUnLock);
        discard();
    }

    /**
     * Inflates one contract cell from the contract's info map. The icon and info button come from
     * its first outgoing resource, the top row shows time, money and energy, and the bottom row
     * shows input resources. The reward area shows exp or competition points plus money, and the
     * action button's click either completes or starts the contract.
     */
    private View getView(final ContractBuilding _building, final String _contractId) {

        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.contract_cell, null, false);

        HashMap<String, Object> infoContract = ServiceLocator.getContractsManager().getContractsInfo(_contractId);
        // Only the first entry of outcoming_resources is used, for the icon, the info button, the
        // competition points and the fallback money price.
        final ArrayList<HashMap<String, Object>> outres = (ArrayList<HashMap<String, Object>>) infoContract.get("outcoming_resources");
        ImageView iconImage = (ImageView) cell.findViewById(R.id.npcIconImage);
        Button button = (Button) cell.findViewById(R.id.infoButton);
        if (outres != null) {
            final HashMap<String, Object> outresHashMap = outres.get(0);
            String resName = String.valueOf(outresHashMap.get("name"));
            String resIcon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resName);
            iconImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/"+resIcon));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String resourceName = String.valueOf(outresHashMap.get("name"));
                    WindowUtils.showResourceInfo(resourceName, Game.getStringById("res_contract_"+resourceName), true);
                }
            });

        } else {
            // With no output resource, the info button is made INVISIBLE, which keeps its space in
            // the layout, and the icon falls back to the money image.
            button.setVisibility(View.INVISIBLE);
            iconImage.setImageBitmap(ServiceLocator.getContentService().getImage("big_money1.png"));
        }

        // Clears the cell's top row before adding the time cell and, when present, the money and
        // energy cost cells.
        LinearLayout topLayout = (LinearLayout) cell.findViewById(R.id.linearTop);
        topLayout.removeAllViews();

        View conditionCell = inflater.inflate(R.layout.contract_condition_cell, null, false);
        TextView tvCond = (TextView)conditionCell.findViewById(R.id.conditionText);
        ImageView image = (ImageView)conditionCell.findViewById(R.id.conditionImage);
        ImageView imageCondition = (ImageView)conditionCell.findViewById(R.id.conditionCheck);
        ImageView imageBg = (ImageView)conditionCell.findViewById(R.id.conditionCheckBg);

        int duration = AndroidHelpers.getIntValue(infoContract.get("duration"));
        // Starts at 1. Each enchant on the building that has an enchantContractTime handler
        // subtracts its value. For example, two enchants of 0.25 give 0.5, so a 3600 duration is
        // shown as 1800. If the total reaches zero or below, the base duration is shown unchanged.
        double chance = 1;
        ArrayList<String> enchants = _building.getEnchants();
        for (String id : enchants) {
            ArrayList<String> handlers = ServiceLocator.getEnchantService().getEnchantHandlerNames(id);
            if (handlers.contains("enchantContractTime"))  {
                double value = Double.valueOf(ServiceLocator.getEnchantService().enchantValue(id, "enchantContractTime"));
                chance -= value;
            }
        }
        if (chance > 0)
            duration = AndroidHelpers.getIntValue((double)duration * chance);

        tvCond.setText(AndroidHelpers.timeStrShort(duration));
        image.setImageResource(R.drawable.time);
        // The time cell is informational, so it shows no affordability check or check background.
        imageCondition.setVisibility(View.GONE);
        imageBg.setVisibility(View.GONE);
        topLayout.addView(conditionCell);


        conditionCell = inflater.inflate(R.layout.contract_condition_cell, null, false);
        tvCond = (TextView)conditionCell.findViewById(R.id.conditionText);
        image = (ImageView)conditionCell.findViewById(R.id.conditionImage);
        imageCondition = (ImageView)conditionCell.findViewById(R.id.conditionCheck);

        // String.valueOf turns a missing money1 entry into "null", in which case the money cell is
        // left out. The cost is passed negated to canApplyMoney1, which asks whether that amount
        // can be taken away. If it cannot, the text turns dark red and the check mark is hidden.
        String money1 = String.valueOf(infoContract.get("money1"));
        if (money1 != null && !money1.equals("null")) {
            tvCond.setText("-"+money1);
            if (!ServiceLocator.getProfileState().canApplyMoney1(-AndroidHelpers.getLongValue(money1))) {
                tvCond.setTextColor(Color.argb(255, 153, 0, 0));
                imageCondition.setVisibility(View.GONE);
            } else {
                imageCondition.setVisibility(View.VISIBLE);
            }

            image.setImageResource(R.drawable.money_bucks1);
            topLayout.addView(conditionCell);
        }

        conditionCell = inflater.inflate(R.layout.contract_condition_cell, null, false);
        tvCond = (TextView)conditionCell.findViewById(R.id.conditionText);
        image = (ImageView)conditionCell.findViewById(R.id.conditionImage);
        imageCondition = (ImageView)conditionCell.findViewById(R.id.conditionCheck);

        int energy = AndroidHelpers.getIntValue(infoContract.get("energy"));
        String energyText = String.valueOf(energy);
        // Energy is already an int, so a missing entry and a zero cost look the same here. Either
        // way, the energy cell is omitted.
        if (energyText != null && !energyText.equals("null") && energy != 0) {
            tvCond.setText("- "+energyText);
            if (!ServiceLocator.getProfileState().canApplyEnergy(-AndroidHelpers.getLongValue(energyText))) {
                tvCond.setTextColor(Color.argb(255, 153, 0, 0));
                imageCondition.setVisibility(View.GONE);
            } else {
                imageCondition.setVisibility(View.VISIBLE);
            }

            image.setImageResource(R.drawable.energy);
            topLayout.addView(conditionCell);
        }

        final ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>) infoContract.get("incoming_resources");

        LinearLayout bottomLayout = (LinearLayout)cell.findViewById(R.id.linearBottom);
        bottomLayout.removeAllViews();
        // Each incoming resource gets a bottom-row cell. Unlike money and energy, its count is
        // passed to canApplyResource as a positive number.
        if (resources != null)
            for (HashMap<String, Object> res : resources) {

                conditionCell = inflater.inflate(R.layout.contract_condition_cell, null, false);
                String resName = String.valueOf(res.get("name"));
                String resCount = String.valueOf(res.get("count"));

                tvCond = (TextView)conditionCell.findViewById(R.id.conditionText);
                imageCondition = (ImageView)conditionCell.findViewById(R.id.conditionCheck);
                image = (ImageView)conditionCell.findViewById(R.id.conditionImage);

                tvCond.setText("- "+resCount);

                if (!ServiceLocator.getProfileState().getResourceManager().canApplyResource(resName, AndroidHelpers.getIntValue(resCount))) {
                    tvCond.setTextColor(Color.argb(255, 153, 0, 0));
                    imageCondition.setVisibility(View.GONE);
                } else {
                    imageCondition.setVisibility(View.VISIBLE);
                }

                String resIcon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resName);
                image.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + resIcon));
                bottomLayout.addView(conditionCell);
            }


        // Set when any reward is shown: exp, competition points, money1_award, or a BusinessHall
        // money price. If it stays false, the reward caption is hidden.
        boolean rewardValid = false;

        TextView xpText = (TextView)cell.findViewById(R.id.xpText);
        String exp = String.valueOf(infoContract.get("exp"));
        // An exp of "0", or a missing one, hides both the exp icon and its text.
        if ((exp != null && !exp.equals("0") && !exp.equals("null"))) {
            xpText.setText("+ "+exp);
            rewardValid = true;
        }
        else {
            View xpImage = cell.findViewById(R.id.xpImage);
            xpImage.setVisibility(View.GONE);
            xpText.setVisibility(View.GONE);
        }

        if (outres != null) {
            String resName = String.valueOf(outres.get(0).get("name"));
            int points = ServiceLocator.getProfileState().getResourceManager().getResourcesEventCompetitionPoints(resName);
            // Competition points replace the money area and reuse xpText. The exp icon is hidden,
            // and the text is overwritten with, for example, "40 points", even if exp was set
            // above.
            if (points > 0) {
                View layout = cell.findViewById(R.id.money2Layout);
                layout.setVisibility(View.GONE);

                (cell.findViewById(R.id.xpImage)).setVisibility(View.GONE);
                (cell.findViewById(R.id.xpText)).setVisibility(View.VISIBLE);

                ((TextView) cell.findViewById(R.id.xpText)).setText(String.format("%d %s", points, Game.getStringById(R.string.simple_points_name2)));
                rewardValid = true;
            }
        }

        TextView tvMoney2 = (TextView)cell.findViewById(R.id.money2Text);
        String reward = String.valueOf(infoContract.get("money1_award"));
        // money1_award takes priority. Otherwise the output resource's BusinessHall money1 price
        // is shown, and if that is missing the money reward is removed with GONE. With no output
        // resource at all, it is made INVISIBLE and keeps its space.
        if ((reward != null && !reward.equals("null"))) {
            tvMoney2.setText("+ "+reward);
            rewardValid = true;
        }
        else if (outres != null) {
            HashMap<String, Object> elem = BusinessHall.getElementInfoByResource(String.valueOf(outres.get(0).get("name")));
            if (elem != null) {
                HashMap prices = (HashMap)elem.get("prices");
                if (prices != null && prices.containsKey("money1")) {
                    tvMoney2.setText("+ " + prices.get("money1"));
                    rewardValid = true;
                }
                else {
                    View image2 = cell.findViewById(R.id.money2Image);
                    image2.setVisibility(View.GONE);
                    tvMoney2.setVisibility(View.GONE);
                }
            }
            else
                {
                    View image2 = cell.findViewById(R.id.money2Image);
                    image2.setVisibility(View.GONE);
                    tvMoney2.setVisibility(View.GONE);
                }
            }
        else {
            tvMoney2.setVisibility(View.INVISIBLE);
            View image2 = cell.findViewById(R.id.money2Image);
            image2.setVisibility(View.INVISIBLE);
        }

        if (!rewardValid)
            cell.findViewById(R.id.rewardText).setVisibility(View.GONE);

        // Raw strings captured for the click handler, which re-checks affordability at click time
        // instead of relying on what the cell showed when it was built.
        final String moneyCost = String.valueOf(infoContract.get("money1"));
        final String energyCost = String.valueOf(infoContract.get("energy"));
        TextView actionText = (TextView)cell.findViewById(R.id.actionText);
        // A contract already running on this building, matched by the building's uniq id as a
        // string, gets the speed-up caption. Clicking it completes the contract if the manager
        // still has it, then closes this window only.
        if (ServiceLocator.getContractsManager().isPerforming(_contractId, String.valueOf(_building.getUniq()))) {



            actionText.setText(Game.getStringById(R.string.actionSpeedupInstantByHint));
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Contract contract = ServiceLocator.getContractsManager().getContract(String.valueOf(_building.getUniq()), _contractId);
                    if (contract != null)
                        contract.complete();

                    dialog().dismiss();
                }
            });
        }
        else {
            actionText.setText(Game.getStringById(R.string.contract_button_caption_text));
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<HashMap<String, Object>> resultRes = new ArrayList<HashMap<String, Object>>();
                    boolean money1Res = true, energyRes = true;
                    // Starts the contract only when money, energy and input resources can all be
                    // applied, and then closes both this window and the parent dialog.
                    if (ServiceLocator.getProfileState().canApplyMoney1(-AndroidHelpers.getIntValue(moneyCost)) && ServiceLocator.getProfileState().canApplyEnergy(-AndroidHelpers.getIntValue(energyCost)) && ServiceLocator.getContractsManager().canApplyResources(_contractId)) {

                        ServiceLocator.getContractsManager().addContract(_building, _contractId, true, true);
                        dialog().dismiss();
                        mParentDialog.dismiss();
                    } else {
                        // Each shortfall becomes an entry with name, count and res_have, the form
                        // ContractNotEnoughResWindow reads.
                        if (!ServiceLocator.getProfileState().canApplyMoney1(-AndroidHelpers.getIntValue(moneyCost))) {
                            money1Res = false;
                            HashMap<String, Object> misMoney = new HashMap<String, Object>();
                            misMoney.put("name", "money1");
                            misMoney.put("count", moneyCost);
                            misMoney.put("res_have", ServiceLocator.getProfileState().getMoney1());
                            resultRes.add(misMoney);
                        }

                        if (!ServiceLocator.getProfileState().canApplyEnergy(-AndroidHelpers.getIntValue(energyCost))) {
                            energyRes = false;
                            HashMap<String, Object> misEnergy = new HashMap<String, Object>();
                            misEnergy.put("name", "energy");
                            misEnergy.put("count", energyCost);
                            misEnergy.put("res_have", ServiceLocator.getProfileState().getEnergy());
                            resultRes.add(misEnergy);
                        }

                        if (!ServiceLocator.getContractsManager().canApplyResources(_contractId)) {
                            // Only the inputs the player holds fewer of than required are added.
                            // Any input shortfall clears both flags, so the combined window is
                            // shown below.
                            for (HashMap<String, Object> res : resources) {
                                String resName = String.valueOf(res.get("name"));
                                String resCount = String.valueOf(res.get("count"));
                                int resHave = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(resName);
                                if (resHave < AndroidHelpers.getIntValue(resCount)) {
                                    // res_have is written into the incoming_resources entry before
                                    // cloning, so the shallow HashMap clone carries it.
                                    res.put("res_have", resHave);
                                    resultRes.add((HashMap<String, Object>)res.clone());
                                    money1Res = false;
                                    energyRes = false;
                                }
                            }
                        }
                    }

                    if (resultRes.size() > 0) {
                        // Both flags false, whether from an input shortfall or from money and
                        // energy both being short, opens the combined window listing every
                        // shortfall. If only energy is short (money1Res still true), the energy
                        // alert is shown. If only money is short, the money alert is shown.
                        if (!energyRes && !money1Res) {
                            ContractNotEnoughResWindow.show(resultRes);
                        } else if (money1Res) {
                            WindowUtils.showNotEnoughActionEnergyAlert();
                        } else if (energyRes) {
                            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
                        }
                    }
                }
            });
        }

        return cell;
    }

    /**
     * Holds the building and the parent dialog passed to the constructor, for
     * createLandScapeDialog to read.
     */
    private class Params {
        ContractBuilding _building = null;
        Dialog parentDialog = null;

        public Params (ContractBuilding _newBuilding, Dialog _newDialog) {
            _building = _newBuilding;
            parentDialog = _newDialog;
        }
    }
}
