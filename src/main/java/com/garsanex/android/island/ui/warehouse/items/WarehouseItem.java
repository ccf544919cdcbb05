/*
 * Represents one warehouse cell whose behavior is chosen by its type constant. Used and special
 * cells return their stored building identified by _uniq through WarehouseService. A closed cell
 * offers to buy a new cell, and an empty cell does nothing on activation. A purchase goes to
 * WarehouseService, and then the provider's items and the window are refreshed on the OpenGL
 * view's queue.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.Warehouse;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.providers.WarehouseProvider;

import org.cocos2d.nodes.CCDirector;

public class WarehouseItem extends InventoryItem {
    public static final int WAREHOUSE_ITEM_USED = 0;
    public static final int WAREHOUSE_ITEM_EMPTY = 1;
    public static final int WAREHOUSE_ITEM_CLOSED = 2;
    public static final int WAREHOUSE_ITEM_SPECIAL = 3;

    private int _type;
    /**
     * Only stored and returned; the buy price in activate comes from Warehouse.placeCost instead.
     */
    private int _money1;
    private int _money2;
    /**
     * Boxed Long that stays null until setUniq is called; it is passed unchanged to the return
     * calls.
     */
    private Long _uniq;


    @Override
    public void activate() {
        WarehouseService warehouse = ServiceLocator.getWarehouse();
        if (_type == WAREHOUSE_ITEM_USED) {
            warehouse.returnBuildingByUniq(_uniq);
        } else if (_type == WAREHOUSE_ITEM_SPECIAL) {
            warehouse.returnSpecialBuildingByUniq(_uniq);
        } else if (_type == WAREHOUSE_ITEM_CLOSED) {
            // Price and currency depend on the current capacity. Cost type 1 gets a "$" prefix and
            // any other type gets "€", so type 1 with cost 50 shows "$50".
            int count = warehouse.getCapacity();
            int type = Warehouse.placeCostType(count);

            String money = String.valueOf(Warehouse.placeCost(count));
            if (type == 1) {
                money = "$" + money;
            } else {
                money = "€" + money;
            }

            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.warningTitleText),
                    CCDirector.theApp.getString(R.string.warehouseBuyCell, money),
                    CCDirector.theApp.getString(R.string.buttonBuyText),
                    new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            buyCell(WarehouseItem.this);
                        }
                    },
                    CCDirector.theApp.getString(R.string.buttonCancelText),
                    new AlertLayer.OnClickListener() {
                        // Cancel only closes the alert.
                        @Override
                        public void onClick() {
                        }
                    });
        }
    }

    @Override
    public boolean needCloseWindow() {
        // True only for the two types that return a building to the map. Closed and empty cells
        // keep the window open.
        return (_type == WAREHOUSE_ITEM_USED || _type == WAREHOUSE_ITEM_SPECIAL);
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public Long getuniq() {
        return _uniq;
    }

    public void setUniq(Long uniq) {
        _uniq = uniq;
    }

    public int getMoney1() {
        return _money1;
    }

    public void setMoney1(int money1) {
        _money1 = money1;
    }

    public int getMoney2() {
        return _money2;
    }

    public void setMoney2(int money2) {
        _money2 = money2;
    }

    private void buyCell(WarehouseItem cellItem) {
        WarehouseService warehouse = ServiceLocator.getWarehouse();
        warehouse.buyCell(cellItem);
        // The refresh is posted to the OpenGL view, so it runs after buyCell returns, on that
        // view's queue.
        CCDirector.sharedDirector().getOpenGLView().post(
            new Runnable() {
                @Override
                public void run() {
                    WarehouseProvider.refreshItems();
                    WarehouseWindow.refresh();
                }
            }
        );
    }
}
