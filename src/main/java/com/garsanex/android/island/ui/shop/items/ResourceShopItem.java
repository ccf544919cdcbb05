/*
 * A shop entry that opens a quantity slider for a money2-priced resource. activate ignores taps
 * while isActive is set. buyItem captures the price and posts a task to the UI thread, which asks
 * the resource manager how many units that price allows and shows a slider from 0 to that maximum.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.shop.DefaultShopItem;

import org.cocos2d.nodes.CCDirector;

public class ResourceShopItem extends DefaultShopItem
{

    private String _name;
    private int _count;

    /**
     * Set before the task is posted and cleared inside it, so repeated taps before the slider
     * appears are ignored.
     */
    boolean isActive = false;
    
    @Override
    public void activate() {
        if (!isActive)
        {
            isActive = true;
            buyItem();
        }
    }

   private void buyItem() {
       final int money = getMoney2();
       CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
           @Override
           public void run() {
               int max_count = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(money);
               SliderWindow.show(_name, money, 0, max_count);
                isActive = false;
           }
       });
        
    }

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public int getCount() {
        return _count;
    }

    public void setCount(int value) {
        _count = value;
    }

}
