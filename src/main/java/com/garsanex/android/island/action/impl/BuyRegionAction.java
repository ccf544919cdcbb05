/*
 * Checks whether a map region can be bought against the grid state, the player's experience and
 * both currencies, then either explains the refusal in a dialog or asks for confirmation; only the
 * Yes button leads to buyRegion, which hides the shop and writes the grid cell. Checks run as one
 * else-if chain, so only the first failing condition is reported. A static inProgress flag, shared
 * by every instance, blocks overlapping attempts: execute sets it on entry, every refusal clears
 * it at the end, and the confirmation's Yes and No callbacks clear it.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.action.BaseAction;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.dialogs.QuestWindow;
import com.garsanex.android.island.services.GridState;
import com.garsanex.android.island.services.ServiceLocator;

@SuppressWarnings({"rawtypes", "unused", "unchecked"})
public class BuyRegionAction extends BaseAction {
    private boolean selected;
    // Cell tested for the bridge and pharos values and for its bought or buyable state.
    public int regionId;
    // Paired with groupId: isSameCell(groupId, index) gates the purchase and setCell(groupId,
    // index) records it.
    public int index;
    private static boolean pending = false;
    private static int unlockedCount = 0;
    int groupId;
    // Static, so one pending region purchase anywhere blocks every BuyRegionAction until it is
    // cleared.
    static boolean inProgress = false;

    @Override
    public void execute() {
        boolean canBuy = true;
        boolean alreadyBuyed;
        // A repeat call while a check or confirmation is pending returns here with no message.
        if (inProgress) {
            return;
        }
        BuyRegionAction.inProgress = true;

        final GridState gridState = ServiceLocator.getGridState();
        // A full cell selects the already-bought message and a cell that is not empty the
        // previous-territory message, so only an empty, not-full cell can go on to the cost
        // checks.
        alreadyBuyed = gridState.isCellFull(regionId);
        boolean isPrev = gridState.isCellEmpty(regionId);

        final int xp = ServiceLocator.getUserProfile().getExperience();
        // Price is an experience threshold here: price 10 with 12 XP passes, with 8 XP fails.
        boolean enoughXp = xp >= getPrice();
        boolean isFull = ServiceLocator.getGridState().isFull();
        boolean isEmpty = ServiceLocator.getGridState().isEmpty();
        // Both balances are tested up front with negated costs, e.g. money1 500 asks whether the
        // counter can change by -500; paymentType later picks which result is used.
        boolean canAfford = ServiceLocator.getCounter().canChange((long) -getMoney1());
        boolean canAfford2 = ServiceLocator.getUserProfile().canChangeMoney2(-getMoney2());
        pending = false;
        unlockedCount = 0;

        // Any positive money2 cost waives the experience requirement, e.g. price 50, money2 20 and
        // 10 XP still passes.
        if (getMoney2() > 0) {
            enoughXp = true;
        }
        int paymentType = getPaymentType();
        // Besides the region's own cell value, the bridge branch needs the grid not to be full and
        // the pharos branch needs it not to be empty.
        if (!isFull && ServiceLocator.getGridState().getCellValue(regionId) == 1) { // bridge region
            String title = IslandGameController.getLocalizedString("warningTitleText");
            String btnText = IslandGameController.getLocalizedString("buttonCloseText");
            MessageDialog.show(title,
                    IslandGameController.getLocalizedString("bridgeNotReadyRegionText"),
                    btnText, null);
            canBuy = false;
        } else if (!isEmpty && ServiceLocator.getGridState().getCellValue(regionId) == 3) {   //pharos region
            String title = IslandGameController.getLocalizedString("warningTitleText");
            String btnText = IslandGameController.getLocalizedString("buttonCloseText");
            MessageDialog.show(title,
                    IslandGameController.getLocalizedString("pharosNotReadyRegionText"),
                    btnText, null);
            canBuy = false;
        } else if (alreadyBuyed) {
            MessageDialog.show(org.cocos2d.h.c.h().b().getString(R.string.cantBuyRegionTitleError),
                    org.cocos2d.h.c.h().b().getString(R.string.territoryAlreadyBoughtError),
                    org.cocos2d.h.c.h().b().getString(R.string.buttonOkText), null);
            canBuy = false;
        } else if (!isPrev) {
            MessageDialog.show(org.cocos2d.h.c.h().b().getString(R.string.cantBuyRegionTitleError),
                    org.cocos2d.h.c.h().b().getString(R.string.prevTerritoryNotBoughtError),
                    org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText), null);
            canBuy = false;
        } else if (!enoughXp) {
            String title = org.cocos2d.h.c.h().b().getString(R.string.cantBuyRegionTitleError);
            String msg = org.cocos2d.h.c.h().b().getString(R.string.notEnoughXPError);
            String btnTitle = org.cocos2d.h.c.h().b().getString(R.string.buttonOkText);
            MessageDialog.show(title, String.format(msg, getPrice()),
                    btnTitle, null, null, null);
            canBuy = false;
        } else if (paymentType != 2 && !canAfford) { // if it costs any main currency
            String title = org.cocos2d.h.c.h().b().getString(R.string.cantBuyRegionTitleError);
            String msg = org.cocos2d.h.c.h().b().getString(R.string.notEnoughMoney1Error);
            String btnTitle = org.cocos2d.h.c.h().b().getString(R.string.buttonCancelText);
            MessageDialog.Callback callback = new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    MoneyTypeActions.selectDollar();
                }
            };
            MessageDialog.show(title, msg,
                    org.cocos2d.h.c.h().b().getString(R.string.depositMoneyText), callback, btnTitle, null);
            canBuy = false;
        } else if (paymentType == 2 && !canAfford2) { // if it costs secondary currency
            String title = org.cocos2d.h.c.h().b().getString(R.string.cantBuyRegionTitleError);
            String msg = org.cocos2d.h.c.h().b().getString(R.string.notEnoughMoney1Error);
            String btnTitle = org.cocos2d.h.c.h().b().getString(R.string.buttonCancelText);
            MessageDialog.Callback callback = new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    MoneyTypeActions.selectPiastres();
                }
            };
            MessageDialog.show(title, msg,
                    org.cocos2d.h.c.h().b().getString(R.string.depositMoneyText), callback, btnTitle, null);
            canBuy = false;
        } else if (!ServiceLocator.getGridState().isSameCell(groupId, index)) {   // other group
            int cellVal = ServiceLocator.getGridState().getCellValue(groupId);
            if (cellVal == 1) { // bridge
                // hasItem(1) picks between the islander quest window and the generic not-ready
                // message.
                boolean shouldAlert = ServiceLocator.getGameController().hasItem(1);
                if (shouldAlert) {
                    String g = org.cocos2d.h.c.h().b().getString(R.string.islanderName);
                    // The quest text switches once this achievement key is completed.
                    boolean questNearComplete = ServiceLocator.getAchievementTracker().isCompleted("quest_bridge_upgrade3_5");
                    String text;
                    if (questNearComplete) {
                        text = IslandGameController.getLocalizedString("cantBuyQuestRegionTextQuest3");
                    } else {
                        text = IslandGameController.getLocalizedString("cantBuyQuestRegionText");
                    }
                    QuestWindow dlg = new QuestWindow(g, text, null, "islanderAvatar.png");
                    dlg.setNpcName(g);
                    dlg.closeOnUiThread();
                    canBuy = false;
                } else {
                    String title = IslandGameController.getLocalizedString("warningTitleText");
                    String btnText = IslandGameController.getLocalizedString("buttonCloseText");
                    MessageDialog.show(title,
                            IslandGameController.getLocalizedString("bridgeNotReadyRegionText"),
                            btnText, null);
                    canBuy = false;
                }
            } else if (cellVal == 3) {  //pharos
                boolean shouldAlert = ServiceLocator.getGameController().hasItem(1);
                if (shouldAlert) {
                    String g = org.cocos2d.h.c.h().b().getString(R.string.islanderName);
                    // Same pattern as the bridge branch, keyed on the pharos achievement instead.
                    boolean questNearComplete = ServiceLocator.getAchievementTracker().isCompleted("quest_pharos_upgrade1_6");
                    String text;
                    if (questNearComplete) {
                        text = IslandGameController.getLocalizedString("cantBuyQuestRegionTextQuest1Pharos");
                    } else {
                        text = IslandGameController.getLocalizedString("cantBuyQuestRegionTextPharos");
                    }
                    QuestWindow dlg = new QuestWindow(g, text, null, "islanderAvatar.png");
                    dlg.setNpcName(g);
                    dlg.closeOnUiThread();
                    canBuy = false;
                } else {
                    String title = IslandGameController.getLocalizedString("warningTitleText");
                    String btnText = IslandGameController.getLocalizedString("buttonCloseText");
                    MessageDialog.show(title,
                            IslandGameController.getLocalizedString("pharosNotReadyRegionText"),
                            btnText, null);
                    canBuy = false;
                }
            } else {
                // Any other group value refuses silently: no dialog is shown, but the flag is
                // still released below.
                canBuy = false;
            }
        } else {    // normal buyable region
            String title = org.cocos2d.h.c.h().b().getString(R.string.buyRegionConfirmTitle);
            String btnTitle1 = org.cocos2d.h.c.h().b().getString(R.string.buttonYesText);
            String btnTitle2 = org.cocos2d.h.c.h().b().getString(R.string.buttonNoText);
            String message;

            // The message names money2 when it is positive, else money1: money2 0 and money1 300
            // shows the dollars text with 300.
            if (getMoney2() > 0 ){
                message = String.format(org.cocos2d.h.c.h().b().getString(R.string.buyRegionCoinsConfirmMessage), getMoney2());
            } else {
                message = String.format(org.cocos2d.h.c.h().b().getString(R.string.buyRegionDollarsConfirmMessage), getMoney1());
            }

            MessageDialog.Callback okCallback = new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    // Cleared before buyRegion is handed on, so a new attempt may start right
                    // after Yes.
                    BuyRegionAction.inProgress = false;
                    // buyRegion is wrapped in a Runnable and passed on rather than called inside
                    // the click callback.
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            buyRegion();
                        }
                    });
                }
            };
            MessageDialog.Callback cancelCallback = new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    BuyRegionAction.inProgress = false;
                }
            };
            MessageDialog.show(title,
                    message,
                    btnTitle1,
                    okCallback,
                    btnTitle2,
                    cancelCallback);
        }
        // Every refusal branch leaves canBuy false, so the flag is released here; the confirm
        // branch keeps canBuy true and leaves the release to its callbacks.
        if (!canBuy) {
            BuyRegionAction.inProgress = false;
        }
    }

    // Runs only from the Yes callback: posts ActionHideShop on the event bus first, then writes
    // index into the grid cell for groupId.
    private void buyRegion() {
        EventBus.getInstance().notifyListeners("ActionHideShop", null, null);

        final GridState gridState = ServiceLocator.getGridState();
        gridState.setCell(groupId, index);
    }


    // groupId and index must both be set before execute, since the group check and setCell use
    // them.
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
