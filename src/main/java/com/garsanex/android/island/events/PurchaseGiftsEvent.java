/*
 * Turns gift bundles from the options into ConfiguredBonus objects keyed by gift id and hands them
 * to the game controller, while a side-panel hint button opens the purchase-gift window. The
 * button is added at start and again after every map load. Ending the event clears the bundles,
 * drops the listener and removes the button unless a lucky-star event or a clicked free-gold
 * accent is present.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandInfoPanel;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.bonus2.ConfiguredBonus;
import com.garsanex.android.island.dialogs.PurchaseGiftWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class PurchaseGiftsEvent extends EventActionBase implements EventHandler{
    private EventListener buyListener;

    public PurchaseGiftsEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "purchaseGifts";
    }

    @Override
    public void setStatus(int status) {
        if (status == 0){
            loadGifts();

            // Reacts to each map load by adding the hint button again.
            buyListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object data) {
                    registerMapListener();
                }
            };
            EventBus.getInstance().addListener(buyListener);
            registerMapListener();
        }
        else if (status == 1 || status == 2){
            // Replaces the bundles installed by loadGifts with null.
            ServiceLocator.getGameController().setBuildings(null);
            EventBus.getInstance().removeListener(buyListener);
            // Passing true keeps the button while a bonus star is present.
            updateHintButton(true);
        }
    }

    private void loadGifts(){
        // Each gift needs an "id", and gifts without one are skipped; a later gift with the same
        // id replaces the earlier one in the map.
        ArrayList<HashMap<String, Object>> gifts = (ArrayList<HashMap<String, Object>>)options.get("gifts");
        if (gifts != null){
            HashMap<String, ConfiguredBonus> bonuses = new HashMap<String, ConfiguredBonus>();

            for (HashMap<String, Object> gift : gifts){
                String gName = (String)gift.get("id");
                if (gName != null){
                    String pic = (String)gift.get("icon");
                    Boolean best = (Boolean)gift.get("best-deal");
                    String title = (String)gift.get("description");
                    // A missing "best-deal" value counts as false.
                    ConfiguredBonus bonus = new ConfiguredBonus(pic, (best == null)?false:best, title);

                    ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)gift.get("items");
                    if (items != null){
                        for (HashMap<String, Object> item : items){
                            BonusEntry entry = new BonusEntry();

                            String type = (String)item.get("type");
                            String value = (String)item.get("id");
                            entry.setType(type);
                            applyItemData(entry, type, value);

                            // A count fixes both bounds, so count 3 gives min 3 and max 3; without
                            // a count the bounds are not set here.
                            Number num = (Number)item.get("count");
                            if (num != null){
                                int val = num.intValue();
                                entry.setMinCount(val);
                                entry.setMaxCount(val);
                            }

                            Number weight = (Number)item.get("weight");
                            if (weight != null)
                                entry.setWeight(weight.doubleValue());

                            // Only a true "hidden" value is copied; false or missing leaves the
                            // entry's flag untouched.
                            Boolean unique = (Boolean)item.get("hidden");
                            if (unique != null && unique)
                                entry.setFlagged(unique.booleanValue());

                            bonus.addEntry(entry);
                        }
                    }

                    bonuses.put(gName, bonus);
                }
            }

            // An empty result does not replace whatever the controller already holds.
            if (bonuses.size() > 0){
                ServiceLocator.getGameController().setBuildings(bonuses);
            }
        }
    }

    private void applyItemData(BonusEntry entry, String type, String data){
        // A blueprint part id ends in a part number: "ship_mast_3" splits into ship, mast and 3,
        // giving the name "ship_mast" and part number 3.
        if (type.equals("blueprint_part")){
            String[] args = data.split("_");

            String name = "";
            for (int i = 0; i < args.length - 1; ++i)
                name += args[i] + "_";

            // The loop leaves a trailing underscore, which this strips.
            name = (name.substring(name.length()-1, name.length()).equals("_"))?name.substring(0, name.length() - 1):name;
            entry.setValue(name);

            // A non-numeric last piece leaves the part number at -1 after the error is printed.
            int partNum = -1;
            try{
                partNum = Integer.parseInt(args[args.length - 1]);
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
            entry.putParam("blueprint_part_num", partNum);
        }
        else{
            entry.setValue(data);
        }
    }

    @Override
    public String ignoreEvent() {
        return "events/event11.png";
    }

    @Override
    public void refresh() {
    }

    /**
     * Each call adds a button whose click opens the purchase-gift window.
     */
    protected void registerMapListener(){
        IslandInfoPanel.ClickAction handler = new IslandInfoPanel.ClickAction(){
            @Override
            public void onClick() {
                openShop();
            }
        };

        IslandScene.getInstance().getSidePanel().addHintButton(handler);
    }

    protected void clearHintButton(){
        // The removal is done inside a callback that receives a GL10 and is passed into this call,
        // rather than being made here directly.
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl) {
                IslandScene.getInstance().getSidePanel().removeHintButton();
            }
        });
    }

    protected void updateHintButton(final boolean ignoreConditions){
        // Without a button there is nothing to remove, so only an error is logged.
        if (IslandScene.getInstance().getSidePanel().getHintButton() == null){
            Log.e("HintButton", "try to remove illegal Special Offers HintButton");
            return;
        }

        // With ignoreConditions set, the button stays while hasBonusStar is true; otherwise it is
        // always cleared.
        if (ignoreConditions){
            if (!hasBonusStar())	clearHintButton();
            return;
        }

        clearHintButton();
    }

    private void openShop()
    {
        PurchaseGiftWindow.show();
    }

    private boolean hasBonusStar(){
        final GameEvent starEvent = ServiceLocator.getItemRepository().getEventByName("luckyStar");
        final GameEvent accentEvent = ServiceLocator.getItemRepository().getEventByName("freeGoldAccent");
        // The free-gold accent counts only when its handler, cast to FreeGoldAccentEvent, reports
        // a click.
        final boolean bonusClicked = (accentEvent != null)?((FreeGoldAccentEvent)accentEvent.getHandler()).isClicked():false;

        return (starEvent != null) || bonusClicked;
    }

}
