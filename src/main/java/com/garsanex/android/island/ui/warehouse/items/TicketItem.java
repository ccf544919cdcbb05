/*
 * Ticket entry whose count is a display string rather than a number. Activation shows the ticket
 * text followed by that string in an alert with one OK button.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

import org.cocos2d.nodes.CCDirector;

public class TicketItem extends InventoryItem {
    private String _count;

    @Override
    public void activate() {
        // The alert is built inside a Runnable posted to the OpenGL view, so it runs on that
        // view's queue rather than inside activate.
        CCDirector.sharedDirector().getOpenGLView().post(
                new Runnable() {
                    @Override
                    public void run(){
                        String okButton = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);
                        AlertLayer.showAlert(CCDirector.theApp.getString(R.string.ticketTitle), CCDirector.theApp.getString(R.string.ticketTextNumber) + " " + getCount(), okButton, null);
                    }
                }
        );
    }

    public String getCount() {
        return _count;
    }

    public void setCount(String number) {
        // Prefixes the given number with "#", so setCount("42") makes getCount return "#42".
        _count = "#" + number;
    }
}
