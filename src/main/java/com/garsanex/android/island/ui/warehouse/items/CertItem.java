/*
 * Inventory entry for a certificate: ids starting with "build_" open the info window for the
 * building named by the rest of the id, and any other id shows a confirmation alert with the
 * resource description whose use button applies the certificate's bonuses. getResId returns the
 * certificate id, and needCloseWindow reports true.
 */
package com.garsanex.android.island.ui.warehouse.items;

import android.content.res.Resources;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

import org.cocos2d.nodes.CCDirector;

public class CertItem extends InventoryItem
{
    private String _count;
    private String _certId;

    public CertItem()
    {
    }

    public void activate()
    {
        // No id set means activation does nothing.
        if (_certId == null) return;
        if (_certId.startsWith("build_")) {
            // The prefix is cut off for the first argument, so "build_farm" passes "farm" along
            // with the full id.
            InfoWindow.show(_certId.substring("build_".length()), _certId);
        }
        else {
            ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();
            Resources res = CCDirector.sharedDirector().getActivity().getResources();

            String title = res.getString(R.string.warningTitleText);
            String okButton = res.getString(R.string.buttonUseText);
            String declineButton = res.getString(R.string.buttonCancelText);
            // Alert text is the certificate's resource description, while title and button labels
            // come from the app's string resources.
            String text = resources.resourceDesc(_certId);

            AlertLayer.showAlert(title, text, okButton, new AlertLayer.OnClickListener() {
                public void onClick() {

                    applyCert();
                }
            }, declineButton, null);
        }
    }

    private void applyCert(){
        ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();
        // Bonuses are applied only when the resource defines any, so confirming a certificate
        // without bonuses changes nothing.
        if (resources.resourceHasBonuses(_certId)) {
            resources.applyResourceBonuses(_certId);
        }
    }
    public String getCount(){
        return _count;
    }

    public void setCertId(String id)
    {
        _certId = id;
    }

    public void setCount(String value)
    {
        _count = value;
    }

    /**
     * Returns the certificate id rather than the inherited value, so any code asking for the
     * resource id gets the id set through setCertId.
     */
    @Override
    public String getResId()
    {
        return _certId;
    }

    public boolean needCloseWindow(){ return true; }
}
