/*
 * Multi-stage building entry whose activate runs on the OpenGL view's thread. It shows a max-limit
 * alert when the map controller's checkMaxCount refuses the name, and otherwise opens
 * MultiStageBuildingWindow for it.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.MultiStageBuildingWindow;

import org.cocos2d.nodes.CCDirector;

public class MultiStageBuildingShopItem extends BuildingsShopItem {
    @Override
    public void activate() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                // The alert strings come from the activity's resources, and in this case the
                // window is not opened.
                if (!ServiceLocator.getMap().getController().checkMaxCount(_name)) {
                    AlertLayer.showAlert(
                            CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
                            CCDirector.sharedDirector().getActivity().getString(R.string.maxLimitBoughtError),
                            CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
                } else
                    MultiStageBuildingWindow.show(_name, null);
            }
        });
    }
}
