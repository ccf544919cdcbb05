/*
 * Reacts to the player activating a stacked inventory entry by choosing a dialog flow from the
 * resource's bonus flag and subtype, both read from the profile's ResourceManager. Bonus resources
 * of subtype "roll" get a confirm alert, subtypes containing "enchant" go through the enchant
 * window with a level gate, and other bonus resources are applied at once. Non-bonus "confetti",
 * "buff_cert" and "clan_cert" items each get their own confirm flow, and anything else opens the
 * resource info window. Confirming actions post "ActionHideWarehouse" before applying their
 * effect, and the counts shown in dialogs are read live from ResourceManager rather than from
 * _count.
 */
package com.garsanex.android.island.ui.warehouse.items;

import android.content.res.Resources;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

import org.cocos2d.nodes.CCDirector;

public class InventItem extends InventoryItem {
    /**
     * Only set by setCount and returned by getCount; none of the dialogs in this class read it.
     */
    private long _count;
    /**
     * Resolved once when the item is constructed and used by the certificate flows, while activate
     * looks up a fresh manager on every call.
     */
    final ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

    @Override
    public void setResId(String resId) {
        // Writes the inherited field directly, so getResId returns exactly the id passed here.
        _resId = resId;
    }

    @Override
    public void activate() {
        final ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        // The bonus check runs first, so a bonus resource whose subtype is "confetti" or a
        // certificate type is handled by the bonus branches, never by the later ones.
        if(manager.resourceHasBonuses(getResId())) {
            if(manager.resourceSubType(getResId()).equals("roll")) {
                String name = manager.resourceName(getResId());
                Resources resources = CCDirector.sharedDirector().getActivity().getResources();
                String acceptTitle = resources.getString(R.string.buttonUseText);
                String cancelTitle = resources.getString(R.string.buttonCancelText);
                String msg = manager.resourceDesc(getResId());
                // Only rolls that are not addictive get the extra apply warning appended to their
                // description.
                if (!manager.resourceIsAddictive(getResId())) {
                    msg += " " + resources.getString(R.string.rollApplyWarning);
                }
                // Built as the localized "you have" text, a space and the current count, so a
                // count of 3 gives "<text> 3". It is appended below a blank line in dark red bold
                // HTML.
                String countMessage = Game.getStringById(R.string.youHaveTextText) + " " + ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
                if (countMessage != null) {
                    msg += "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>";
                }
                // Only the accept button is passed, with null cancel title and listener; accepting
                // hides the warehouse and then applies the bonuses for this item's id.
                AlertLayer.showAlert(name, msg, acceptTitle, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                        manager.applyResourceBonuses(InventItem.this.getResId());
                    }
                }, null, null);

            } else if(manager.resourceSubType(getResId()).contains("enchant")) {
                // The level gate lives in the window's callback: a profile below level 5 gets the
                // short restriction warning and nothing is applied, while level 5 or higher hides
                // the warehouse and applies the bonuses.
                WindowUtils.showEnchantAcceptOrRemoveWindow(getResId(), false, new WindowUtils.CallbackDelegate() {
                    @Override
                    public void call() {
                        if (ServiceLocator.getProfileState().getLevel() >= 5) {
                            NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                            manager.applyResourceBonuses(InventItem.this.getResId());
                        } else {
                            AlertLayer.showWarning(R.string.enchant_level_restriction_short_alert);
                        }
                    }
                });
            } else {
                // Any other bonus subtype is applied immediately, with no confirmation dialog.
                manager.applyResourceBonuses(getResId());
            }
        } else if (manager.resourceSubType(getResId()).equals("confetti")) {
            String name = manager.resourceName(getResId());
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();
            String acceptTitle = resources.getString(R.string.buttonUseText);
            String cancelTitle = resources.getString(R.string.buttonCancelText);
            String msg = manager.resourceDesc(getResId());

            String countMessage = Game.getStringById(R.string.youHaveTextText) + " " +
                    ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
            if (countMessage != null) {
                msg += "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>";
            }
            // Unlike the roll dialog, this alert passes the cancel title, so it offers two
            // buttons; only accept hides the warehouse and starts the confetti.
            AlertLayer.showAlert(name, msg, acceptTitle, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                    manager.startConfetti();
                }
            }, cancelTitle, null);
        } else if(manager.resourceSubType(getResId()).equals("buff_cert")) {
            // ResourceManager maps the certificate id to the name of the buff it grants.
            final String buffToActive = ServiceLocator.getProfileState().getResourceManager().getBuffForBuffCert(getResId()); 
            activeBuffCert(buffToActive, getResId());
        } else if(manager.resourceSubType(getResId()).equals("clan_cert")) {
            activeClanCert(getResId());
        } else {
            WindowUtils.showResourceInfoWithCount(getResId());
        }
    }

    private void activeClanCert(final String _certId) {
        // The title is the string keyed "resource_" plus the certificate id. Accepting sends the
        // clan certificate request; on success the warehouse is hidden and a congratulations alert
        // appears, and onError does nothing.
        AlertSingleLayer.showAlert(Game.getStringById("resource_" + _certId), resourceManager.getResourceDescription(_certId), Game.getStringById(R.string.buttonUseText), new AlertSingleLayer.OnClickListener() {
            @Override
            public void onClick() {
                ServiceLocator.getClanManager().requestClanCert(_certId, new ClanManager.RequestDelegate() {
                    @Override
                    public void onSuccess(Object result) {
                        NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                        AlertLayer.showAlert(Game.getStringById(R.string.congratsTitleText), Game.getStringById(R.string.clan_cert_congrat_text), Game.getStringById(R.string.buttonOkText), null, null, null);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }, null, null);
    }

    /**
     * Has three outcomes. If the buff is already present, a warning with only OK is shown and
     * nothing is consumed. If not, either a single hire dialog appears or a two-step
     * warning-then-hire sequence runs. Each accepted hire shows the hire confirmation, adds the
     * buff and applies one unit of the certificate.
     */
    private void activeBuffCert(final String _buffName, final String _certName){
        final BuffsManager buffManager = ServiceLocator.getProfileState().getBuffsManager();

        final String typeForBuff = BuffsManager.getTypeForBuff(_buffName);

        final String titleApply = Game.getStringById(R.string.buff_employee_block_title);
        final String applyText = Game.getStringById(R.string.buff_cert_employer_apply_text);
        final String hireApply = Game.getStringById(R.string.workerHiredText);
        // The specialist name is the string keyed by the buff name plus "_specialist"; it fills
        // the placeholder in the apply text.
        final String msg = String.format(applyText, Game.getStringById(_buffName + "_specialist"));

        // Differs from applyListener only by calling addBuffs with false. It is used only at the
        // end of the two-step path.
        final AlertLayer.OnClickListener listenerNotAddCompleteBuffList = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                // The confirmation alert is built before the buff is added and the certificate
                // applied, so its count text reflects the state before this click.
                showAlert(_buffName);
                buffManager.addBuffs(_buffName, false);
                resourceManager.applyResource(_certName, 1L);
            }
        };

        AlertLayer.OnClickListener applyListener = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                showAlert(_buffName);
                buffManager.addBuffs(_buffName);
                resourceManager.applyResource(_certName, 1L);
            }

        };

        // The buff map key decides whether this buff is already held.
        if (!buffManager.getBuffs().containsKey(_buffName)) {
            String buffWithSameTypeInActive = buffManager.isBuffWithSameTypeInActive(typeForBuff);
            // This branch shows the hire dialog directly and accepting it uses applyListener.
            if (typeForBuff == null || buffWithSameTypeInActive == "") {
                String countMessage = Game.getStringById(R.string.youHaveTextText) + " " +
                        ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
                String s = (countMessage != null) ? msg + "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>" : "";
                AlertLayer.showAlert(titleApply, s, hireApply, applyListener, null, null);

            } else {
                final String warningTitle = Game.getStringById(R.string.warningTitleText);
                final String hireText = Game.getStringById("hireSameSpecialist");
                final String hireButton = Game.getStringById("butHireText");
                // The warning text names two specialists: the one being hired and the one for the
                // buff returned by the same-type lookup.
                final String message = String.format(hireText, Game.getStringById(_buffName + "_specialist"), Game.getStringById(buffWithSameTypeInActive + "_specialist"));

                // Accepting the warning does not hire anyone yet; it opens the regular hire
                // dialog, and that dialog's accept button runs listenerNotAddCompleteBuffList.
                final AlertLayer.OnClickListener hireSpecialistListener = new AlertLayer.OnClickListener() {

                    @Override
                    public void onClick() {
                        String countMessage = Game.getStringById(R.string.youHaveTextText) + " " +
                                ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
                        String s = (countMessage != null) ? msg + "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>" : "";
                        AlertLayer.showAlert(titleApply, s, hireApply, listenerNotAddCompleteBuffList, null, null);
                    }
                };
                String countMessage = Game.getStringById(R.string.youHaveTextText) + " " +
                        ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
                String s2 = (countMessage != null) ? message + "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>" : message;
                AlertLayer.showAlert(warningTitle, s2, hireButton, hireSpecialistListener, null, null);
                    }
        } else {
            final String warningTitle = Game.getStringById(R.string.warningTitleText);
            final String existText = Game.getStringById(R.string.hireExistSpecialist);
            final String okButton = Game.getStringById(R.string.buttonOkText);
            final String message = String.format(existText, Game.getStringById(_buffName + "_specialist"));
            String countMessage = Game.getStringById(R.string.youHaveTextText) + " " +
                    ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
            String s = (countMessage != null) ? message + "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>" : message;
            // Passes no listener, so OK only closes the alert.
            AlertLayer.showAlert(warningTitle, s, okButton, null);
        }

    }

    /**
     * Shows the post-hire confirmation with the specialist name filled into the hire text. The
     * count is read when the alert is built, which happens before the calling listener runs
     * applyResource.
     */
    private void showAlert(final String buffName) {
        final String warningTitle = Game.getStringById(R.string.warningTitleText);
        final String hireText = Game.getStringById(R.string.specialist_hire);
        final String okButton = Game.getStringById(R.string.buttonOkText);
        final String message = String.format(hireText, Game.getStringById(buffName + "_specialist"));
        String countMessage = Game.getStringById(R.string.youHaveTextText) + " " +
                ServiceLocator.getProfileState().getResourceManager().resourceCount(getResId());
        String s = (countMessage != null) ? message + "\n" + "\n<font color='#660000'><b>" + countMessage + "</b></font>" : message;
        AlertLayer.showAlert(warningTitle, s, okButton, null, null, null);
    }



    public long getCount() {
        return _count;
    }

    public void setCount(long count) {
        _count = count;
    }

    @Override
    public boolean needCloseWindow() {
        // Always false. The flows that should leave the warehouse post ActionHideWarehouse
        // themselves instead.
        return false;
    }
}
