/*
 * Reward entry tied to a warehouse cell, with its behaviour chosen by mode. Modes 0 and 3 record
 * or erase a timestamp for the cell id in the event log. Mode 2 asks the player to confirm buying
 * a cell at a price derived from the log's count. Confirming registers the action as an event log
 * listener and queues a rebuild of the slot list and warehouse view.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.WarehouseController;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.inventory.list.SlotListBuilder;
import com.garsanex.android.island.services.EventLog;
import com.garsanex.android.island.services.ServiceLocator;

public class CellPurchaseAction extends BonusItem {

    private Long cellId;
    private int cellLevel;
    private int cellPrice;
    /**
     * Selects the branch apply takes; any value other than 0, 2 or 3 makes apply do nothing.
     */
    private int mode;

    @Override
    public boolean isPersistent() {
        // Only the two modes that write to the event log report themselves as persistent.
        return (mode == 0 || mode == 3);
    }

    @Override
    public void apply() {
        EventLog log = ServiceLocator.getEventLog();
        if (mode == 0)
            log.addTimestamp(cellId);
        else if (mode ==3)
            log.removeTimestamp(cellId);
        else if (mode ==2){
            // The log's count feeds both the currency choice and the cost, so both reflect the
            // same number of entries.
            int k = log.getCount();
            int type =  WarehouseController.getBuyType(k);
            String mess = "";
            // Buy type 1 prefixes a dollar sign and any other type a euro sign, so a cost of 50
            // with type 1 becomes "$50".
            if (type== 1) mess = "$";
            else mess = "\u20ac";
            mess +=  String.valueOf(WarehouseController.getCellCost(k));
            MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.warningTitleText), org.cocos2d.h.c.a.getString(R.string.warehouseBuyCell,mess), org.cocos2d.h.c.a.getString(R.string.buttonBuyText), new MessageDialog.Callback(){
                @Override
                public void onClick() {
                    // CellPurchaseAction.this passes the outer action, not the anonymous callback.
                    purchaseCell(CellPurchaseAction.this);
                }
            }, org.cocos2d.h.c.a.getString(R.string.buttonCancelText), new MessageDialog.Callback() {
                // Cancel closes the dialog without side effects.
                @Override
                public void onClick() {
                }
            });
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    public void setCellPrice(int cellPrice) {
        this.cellPrice = cellPrice;
    }

    public void setCellLevel(int cellLevel) {
        this.cellLevel = cellLevel;
    }

    private void purchaseCell(final CellPurchaseAction action){
        // The action itself is registered as a listener before the slot list rebuild and warehouse
        // refresh are queued to run later in the posted Runnable.
        ServiceLocator.getEventLog().addListener(action);
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                SlotListBuilder.reloadInstance();
                WarehouseDialog.refreshAdapter();
            }
        });
    }
}
