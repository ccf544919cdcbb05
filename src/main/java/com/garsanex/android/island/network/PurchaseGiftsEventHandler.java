/*
 * Turns a purchase-gifts event into purchase bonuses and a top-panel button. On activation, the
 * "gifts" option list becomes a map of PurchaseBonus objects keyed by gift id, which is handed to
 * the game service. A special-offer button is then added to the top panel, and added again each
 * time "NotifyMapLoaded" fires. That button opens PurchaseGiftsWindow. When the event closes, the
 * bonuses are cleared and the observer removed. The button is taken down unless a "luckyStar"
 * event is active or a "freeGoldAccent" handler reports isClick, so it stays while one of those is
 * running.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PurchaseGiftsWindow;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.opengl.GLResourceHelper;

public class PurchaseGiftsEventHandler extends EventHandler implements EventHandlerInterface
{
    public static final String sEventType = "purchaseGifts";

    public PurchaseGiftsEventHandler(int eventId, HashMap<String, Object> extra)
    {
        super(eventId, extra);
    }

    private NotificationObserver mMapLoadedObserver;
    private int mSpecialOfferButtonTag;

    @Override
    public void setStatus(int status)
    {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {
            // Options are parsed once per activation; later map loads only re-add the button.
            parseOptions();
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                @Override
                public void onMessage(Object object, Object data)
                {
                    addHintButton();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            // Added now as well, because the observer only reacts to later map loads.
            addHintButton();
        }
        else if ((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT))
        {
            // Passing null clears the bonuses that parseOptions installed.
            ServiceLocator.getGameService().setPurchaseBonuses(null);
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            removeHintButton(true);
        }
    }

    private void parseOptions()
    {
        ArrayList<HashMap<String, Object>> gifts = (ArrayList<HashMap<String, Object>>)mOptions.get("gifts");

        // Without a "gifts" list, nothing is parsed and the service's bonuses are left unchanged.
        if (gifts == null)
            return;

        HashMap<String, PurchaseBonus> bonuses = new HashMap<String, PurchaseBonus>();

        for(HashMap<String, Object> giftInfo :  gifts)
        {
            String id = (String)giftInfo.get("id");
            // Gifts without an id are skipped. A repeated id overwrites the earlier entry, because
            // the map is keyed by id.
            if(id == null)
                continue;

            String icon = (String)giftInfo.get("icon");
            Boolean bestDeal =(Boolean)giftInfo.get("best-deal");
            String description = (String)giftInfo.get("description");

            // A missing "best-deal" flag counts as false.
            PurchaseBonus bonusObj = new PurchaseBonus(icon,(bestDeal != null) ? bestDeal.booleanValue() : false, description);

            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) giftInfo.get("items");
            if (items != null)
            {
                for (HashMap<String, Object> bonusInfo : items)
                {
                    BonusItem item = new BonusItem();
                    String type = (String)bonusInfo.get("type");
                    String itemValue = (String) bonusInfo.get("id");
                    item.setType(type);
                    parseItemValue(item, type, itemValue);

                    Number count = (Number)bonusInfo.get("count");
                    if (count != null)
                    {
                        // A single "count" sets both min and max, so the two are always equal for
                        // items parsed here.
                        item.setMinCount(count.intValue());
                        item.setMaxCount(count.intValue());
                    }

                    Number weight = (Number)bonusInfo.get("weight");
                    if (weight != null)
                        item.setWeight(weight.doubleValue());

                    Boolean hidden = (Boolean) bonusInfo.get("hidden");
                    // The hidden flag is only written when it is true; an absent or false value
                    // leaves the BonusItem default.
                    if (hidden != null && hidden)
                        item.setIsHidden(hidden);

                    bonusObj.addItem(item);
                }
            }

            bonuses.put(id, bonusObj);
        }

        // If every gift lacked an id, the service keeps its previous bonuses rather than receiving
        // an empty map.
        if (bonuses.size() > 0)
            ServiceLocator.getGameService().setPurchaseBonuses(bonuses);
    }

    /**
     * For "blueprint_part" items, the id is split on "_". Every segment but the last is rejoined
     * with "_" to form the value, and the last segment becomes the part number. For example,
     * "house_big_3" gives value "house_big" and part number 3. A non-numeric last segment logs the
     * exception and stores -1. Other types use the id unchanged.
     */
    private void parseItemValue(BonusItem item, String type, String id)
    {
            if (type.equals("blueprint_part"))
        {
            String[]                  value = id.split("_");
            String                    part = "";

            for (int i = 0; i < value.length - 1;i++)
                part += value[i] + "_";

            // The loop appends "_" after each kept segment, so the single trailing underscore is
            // stripped here.
            if (part.substring(part.length() - 1, part.length()).equals("_"))
                part = part.substring(0, part.length() - 1);

            item.setValue(part);

            int part_num = -1;

            try
            {
                part_num = Integer.parseInt(value[value.length - 1]);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            item.setParam("blueprint_part_num", part_num);
        }
        else
            item.setValue(id);
    }
    protected void addHintButton()
    { TopPanel.CustomButtonDelegate delegate = new TopPanel.CustomButtonDelegate()
        {
            @Override
            public void onClick()
            {
                onSpecialOfferButton();
            }
        };

        // Taps on the added button reach onSpecialOfferButton through this delegate.
        MainScene.instance().getTopPanel().addSpecialOfferButton(delegate);

    }

    protected void rmOffer() {
        // The removal is wrapped in a GLResourceHelper task, so it runs through perform(GL10)
        // rather than directly in this call.
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {


            @Override
            public void perform(GL10 gl) {
                MainScene.instance().getTopPanel().removeSpecialOfferButton();
            }
        });
    }

    protected void removeHintButton(boolean testOtherEvents)
    {
        // When the top panel has no special-offer button, an error is logged and no removal is
        // queued.
        if( MainScene.instance().getTopPanel().getSpecialOfferButton() == null)
        {
            Log.e("HintButton", "try to remove illegal Special Offers HintButton");
            return;
        }
        // testOtherEvents false removes the button regardless of the other events.
        if (testOtherEvents)
        {
            if (!otherEventInProgress())
            {
                rmOffer();
            }
        }
        else
        {
            rmOffer();
        }
    }

    private void onSpecialOfferButton()
    {
        PurchaseGiftsWindow.showDialog();
    }

    private boolean otherEventInProgress()
    {
        boolean result = false;

        Event luckyEvent = ServiceLocator.getEvents().getActiveEventByType("luckyStar");
        Event gaEvent = ServiceLocator.getEvents().getActiveEventByType("freeGoldAccent");

        boolean gaActive = false;
        if (gaEvent != null)
            gaActive = ((FreeGoldAccentEventHandler)gaEvent.handler()).isClick();

        result = (luckyEvent != null) || gaActive;
        return result;
    }

    @Override
    public String iconName()
    {
        return "events/event11.png";
    }

    @Override
    public void iconAction()
    {
    }

    @Override
    public String type()
    {
        return sEventType;
    }
}
