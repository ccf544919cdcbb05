/*
 * Opens the building purchase dialog for url only if the map controller's inventory says it can
 * still be bought; otherwise it shows a limit-reached warning with a close button.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.BuildingDialog;
import com.garsanex.android.island.services.ServiceLocator;

public class BuyItemAction extends UrlAction {

    @Override
    public void execute() {
        // The inventory check and the dialog both run inside a Runnable handed to post, not
        // directly in execute.
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                boolean canBuy = ServiceLocator.getMapController().getInventory().canBuy(url);
                if (!canBuy) {
                    MessageDialog.show(org.cocos2d.h.c.h().b().getString(R.string.warningTitleText),
                            org.cocos2d.h.c.h().b().getString(R.string.maxLimitBoughtError),
                            org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText), null);
                } else {
                    BuildingDialog.show(url, null);
                }
            }
        });
    }
}
