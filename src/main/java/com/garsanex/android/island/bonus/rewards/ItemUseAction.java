/*
 * Handles using an inventory item keyed by getKey(), choosing a flow from whether the resource
 * carries bonuses and from its subtype. Bonus items confirm through a dialog ("roll"), go through
 * a level-gated enchant dialog (subtype containing "enchant"), or apply at once. Items without
 * bonuses start the birthday cake ("confetti"), run the specialist hiring flow ("buff_cert"), or
 * show their description. Most dialogs append a bold dark red line built from the current resource
 * count, and hiring spends one unit of the item only after a confirm click.
 */
package com.garsanex.android.island.bonus.rewards;

import android.content.res.Resources;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.BuffManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.services.ServiceLocator;

public class ItemUseAction extends BonusItem {

    private long targetId;

    @Override
    public boolean isPersistent() {
        // Always reports non-persistent, whatever the key or target.
        return false;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    @Override
    public void setKey(String key) {
        // Writes the inherited key field directly instead of going through the superclass setter.
        this.key = key;
    }

    @Override
    public void apply() {

        final ResourceManager resources = ServiceLocator.getUserProfile().getResourceManager();
        // The subtype checks are nested under this test, so a "confetti" or "buff_cert" item that
        // also has bonuses takes the bonus branch instead.
        if (resources.hasBonuses(getKey())) {
            if(resources.getSubtype(getKey()).equals("roll")){
                String title = resources.getResourceTitle(getKey());
                String caption;
                Resources res = org.cocos2d.h.c.h().b().getResources();
                caption = res.getString(R.string.buttonUseText);
                String notNowText = res.getString(R.string.buttonCancelText);
                String message = resources.getResourceDescription(getKey());
                // Non-addable rolls get an extra warning sentence appended after the description.
                if (!resources.isAddable(getKey())) {
                    message += " " + res.getString(R.string.rollApplyWarning);
                }
                // The line is the localized youHaveTextText string, a space and the count, e.g. 3,
                // and is appended as HTML after a blank line.
                String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
                if (mess != null)
                    message += "\n\n<font color='#660000'><b>" + mess + "</b></font>";
                // Only a Use button is supplied; the cancel text read above is not passed, so the
                // second button and its callback are null.
                MessageDialog.show(title, message, caption, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                        // The warehouse is asked to hide before the bonuses are applied.
                        resources.applyBonuses(getKey());
                    }
                }, null, null);

            } else if (resources.getSubtype(getKey()).contains("enchant"))
            {
                WindowUtils.showEnchantAcceptDialog(getKey(), false, new WindowUtils.SimpleCallback()
                {
                    @Override
                    public void onConfirm()
                    {
                        // Confirming below level 5 only shows a warning, so nothing is applied and
                        // the warehouse stays open.
                        if (ServiceLocator.getUserProfile().getLevel() >= 5) {
                            EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                            resources.applyBonuses(getKey());
                        } else {
                            MessageDialog.showWarning(R.string.enchant_level_restriction_short_alert);
                        }
                    }
                });
            }
            else {
                // Other bonus subtypes apply immediately with no dialog.
                resources.applyBonuses(getKey());
            }
        } else{

            if (resources.getSubtype(getKey()).equals("confetti")){

                String title = resources.getResourceTitle(getKey());
                String caption;
                String details;
                Resources res = org.cocos2d.h.c.h().b().getResources();
                caption = res.getString(R.string.buttonUseText);
                String notNowText = res.getString(R.string.buttonCancelText);
                details = resources.getResourceDescription(getKey());

                String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
                if (mess != null) details += "\n\n<font color='#660000'><b>" + mess + "</b></font>";

                // Unlike the roll dialog, this one passes the cancel text as a second button, with
                // a null callback.
                MessageDialog.show(title, details, caption, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                        resources.startBirthdayCake();
                    }
                }, notNowText, null);

            } else if (resources.getSubtype(getKey()).equals("buff_cert")){
                // The specialist id is the buff recorded for this item's key, and the key itself
                // is passed on as the resource to spend.
                hireSpecialist(ServiceLocator.getUserProfile().getResourceManager().getBuff(getKey()), getKey());
            }
            else {
                WindowUtils.showItemDescription(getKey());
            }
        }
    }

    /**
     * Hiring specialists
     */

    private void hireSpecialist(final String specialistId, final String resourceName){

        // There are three outcomes. If this specialist is already active, only an OK warning is
        // shown and nothing is spent. If no specialist of the same buff type is present, one
        // dialog confirms and applyBuff is used. Otherwise a warning naming both specialists leads
        // to a second confirm dialog that uses activateBuff with false.
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        final BuffManager bm = ServiceLocator.getUserProfile().getBuffManager();
        // The buff type is later used to look up a currently present specialist of the same type.
        String buff = BuffManager.getBuffType(specialistId);

        final String title = IslandGameController.getLocalizedStringById(R.string.buff_employee_block_title);

        String applyMessage = IslandGameController.getLocalizedStringById(R.string.buff_cert_employer_apply_text);
        final String buttonText = IslandGameController.getLocalizedStringById(R.string.workerHiredText);

        String hireSuccessTemplate = applyMessage;
        final String applyTextFormat = String.format(hireSuccessTemplate, IslandGameController.getLocalizedString(specialistId + "_specialist"));

        // Used only on the replace path. It hides the warehouse, shows the hired notice, activates
        // the buff with false, then removes one unit of the item; the notice reads the count
        // before removeResource, so with 3 in stock it still shows 3.
        final MessageDialog.Callback callback = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                showAlreadyHiredWarning(specialistId);
                bm.activateBuff(specialistId, false);
                rm.removeResource(resourceName, 1L);
            }
        };

        // Used only on the no-conflict path, with the same steps as callback except that the buff
        // goes through applyBuff.
        final MessageDialog.Callback decline = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                showAlreadyHiredWarning(specialistId);
                bm.applyBuff(specialistId);
                rm.removeResource(resourceName, 1L);
            }
        };

        String warningTitle;
        String butHireText;
        String yesHireTemplate;

        // Checked against the specialist id itself, so re-hiring an active specialist is refused
        // before any buff type lookup.
        if (bm.getActiveBuffs().containsKey(specialistId)){
            warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            yesHireTemplate = IslandGameController.getLocalizedStringById(R.string.hireExistSpecialist);
            String message = String.format(yesHireTemplate, IslandGameController.getLocalizedString(specialistId + "_specialist"));
            String buttonTextOK = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

            String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
            if (mess != null) message += "\n\n<font color='#660000'><b>" + mess + "</b></font>";

            MessageDialog.show(warningTitle, message, buttonTextOK, null);

        }else {

            String presentBuffId = bm.getBuffIdByType(buff);

            // A null buff type, or a present id matching "" by reference, counts as no current
            // specialist of that type.
            if (buff == null || presentBuffId == "") {
                String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
                String message = "";
                if (mess != null) message = applyTextFormat + "\n\n<font color='#660000'><b>" + mess + "</b></font>";
                MessageDialog.show(title, message, buttonText, decline, null, null);

            } else {

                warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                yesHireTemplate = IslandGameController.getLocalizedString("hireSameSpecialist");
                butHireText = IslandGameController.getLocalizedString("butHireText");
                // The template takes two arguments: the new specialist's name first, then the
                // present one's.
                String message = String.format(yesHireTemplate, IslandGameController.getLocalizedString(specialistId + "_specialist"), IslandGameController.getLocalizedString(presentBuffId + "_specialist"));

                final MessageDialog.Callback callbackButBuy = new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        // The count is read at click time, so this second dialog shows the stock
                        // at that moment.
                        String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
                        String hireMessage = "";
                        if (mess != null) hireMessage = applyTextFormat + "\n\n<font color='#660000'><b>" + mess + "</b></font>";
                        MessageDialog.show(title, hireMessage, buttonText, callback, null, null);
                    }
                };

                String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
                if (mess != null) message += "\n\n<font color='#660000'><b>" + mess + "</b></font>";

                MessageDialog.show(warningTitle, message, butHireText, callbackButBuy, null, null);

            }
        }
    }

    /**
     * Builds a notice from the specialist_hire template with the specialist's localized name and
     * the current count for getKey(); the dialog has no callbacks.
     */
    private void showAlreadyHiredWarning(String specialistId){

        String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
        String warningMessage = IslandGameController.getLocalizedStringById(R.string.specialist_hire);

        String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

        String message = String.format(warningMessage, IslandGameController.getLocalizedString(specialistId + "_specialist"));

        final String mess = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getResourceManager().getResourceCount(getKey());
        if (mess != null) message += "\n\n<font color='#660000'><b>" + mess + "</b></font>";

        MessageDialog.show(warningTitle, message, buttonText, null, null, null);
    }
}
