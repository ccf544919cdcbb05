/*
 * Shows a grid of gifts the player can send to another player, checks cost and level requirements,
 * sends the gift through the social server and records the result. The static show method sets
 * isShowing and posts construction. The constructor loads and filters the gift list, records each
 * gift name in giftNames, attaches GiftAdapter and wires the buttons and listeners. Each cell's
 * present button calls sendGift with the gift name stored in the button tag. The isSending flag
 * blocks further sends until the current one returns early or the server responds. Prices,
 * experience and the new marker are read from the key-value store by gift name on every call.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class GiftDialog  {
    private Dialog dialog;
    /**
     * Dismissed together with this dialog when the not-enough-resources message closes; may be
     * null.
     */
    private Dialog parentDialog;
    /**
     * Static guard against opening a second gift dialog; cleared in the dismiss listener.
     */
    private static boolean isShowing = false;
    /**
     * Recipient of every gift sent from this dialog instance.
     */
    private String playerId;
    /**
     * True from the start of sendGift until it returns early or the server callback fires; present
     * buttons ignore clicks while it is set.
     */
    private boolean isSending = false;
    private boolean clicked = false;
    /**
     * Filled by loadGifts; each element is a gift-list HashMap carrying at least "name" and "type"
     * entries.
     */
    private ArrayList<Object> gifts = null;
    private GridView gridView;
    /**
     * Kept as a field because it is rewritten after each successful send.
     */
    TextView freeGiftCountText;
    /**
     * Gift names in the same order as gifts; GiftAdapter picks a name by position.
     */
    private ArrayList<String> giftNames;
    
    private GiftDialog(String id, Dialog parent){
        super();

        playerId = id;
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.choose_gift_view);
        parentDialog = parent;

        // gifts is null for every new instance, so loading runs on each construction.
        if(gifts == null) {
            loadGifts();
        }

        // The names are extracted once here so that getView does not have to unpack the gift maps.
        giftNames = new ArrayList<String>();
        for ( int i = 0; i < gifts.size(); ++i) {
            HashMap<String, Object> gift = (HashMap<String, Object>)gifts.get(i);
            String name = (String)gift.get("name");
            giftNames.add(name);
        }
        Log.e("GIFTS", String.valueOf(gifts.size()));
        gridView = (GridView)dialog.findViewById(R.id.gridview);
        gridView.setAdapter(new GiftAdapter(c.h().b()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			    
			    if (!clicked) {
			        clicked = true;
			        c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
			    }
			    
			}
		});
        
        
        freeGiftCountText = (TextView)dialog.findViewById(R.id.free_gift_count_text);
        String freeGiftsCount = c.a.getResources().getString(R.string.soc_freeGiftsCount);
        int friendCount = ServiceLocator.getSocialService().getServer().getFriendCount();
        // The number shown is 10 minus the friend count; for example, 3 friends formats 7 into
        // soc_freeGiftsCount.
        int nextFreeGiftNum = 10 - friendCount; 
        freeGiftCountText.setText(String.format(freeGiftsCount, nextFreeGiftNum));  
        
        
        
        Button b = (Button)dialog.findViewById(R.id.cgift_btn_bdollars);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoneyTypeActions.selectDollar();
            }
        });

        b = (Button)dialog.findViewById(R.id.cgift_btn_bpiastres);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoneyTypeActions.selectPiastres();
            }
        });
        
        // Close uses cancel rather than dismiss, so the cancel listener runs and the dismiss
        // listener follows it.
        b = (Button)dialog.findViewById(R.id.but_close);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // Clears isShowing in a posted Runnable and calls c.h().s(), paired with the c.h().r()
        // call made in show.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        isShowing = false;
                        c.h().s();
                    }
                });
            }
        });

        // Runs on cancel, from the close button or the back key, before dismissal. It plays the
        // click sound and calls d.b().a with true, where show passed false.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        playClickSound();
                        d.b().a(true);
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * A call made while isShowing is true is ignored. The flag is set before construction is
     * posted, so a second call arriving in between also sees it.
     */
    public static void show(final String playerId, final Dialog parentDialog){
        if (!isShowing){
            isShowing = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new GiftDialog(playerId, parentDialog);
                }
            });
        }
    }

    /**
     * Each money and experience getter returns 0 when the stored value is missing or is not an
     * Integer.
     */
    public int getMoney1(String name) {
        HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftData(name);
        if(data.get("money1") instanceof Integer) {
            return ((Integer)data.get("money1")).intValue();
        }
        return 0;
    }

    public int getMoney2(String name) {
        HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftData(name);
        if (data.get("money2") instanceof Integer) {
            return ((Integer) data.get("money2")).intValue();
        }
        return 0;
    }

    /**
     * Experience given to the sender, added only after a successful free gift.
     */
    public int getExp(String name) {
        HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftData(name);
        if (data.get("exp") instanceof Integer) {
            return ((Integer) data.get("exp")).intValue();
        }
        return 0;
    }

    // 1 - dollars, 3 - piastres, 2 - resources, 0 - free
    public int getPriceType(String name) {
        // The checks run in the order money1, money2, resources. A gift with money1 5 and money2 3
        // is type 1, and a resources entry only counts when both amounts are 0 or below.
        HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftData(name);
        int money1 = CommonUtils.toInt(data.get("money1"));
        int money2 = CommonUtils.toInt(data.get("money2"));
        Object rawResources = data.get("resources");
        if(money1 > 0) {
            return 1;
        }
        else if (money2 > 0) {
            return 3;
        }
        else if (rawResources != null) {
            return 2;
        }

        return 0;
    }

    /**
     * Resources take priority over money. One resource entry such as wood 20 returns "20", and
     * more than one returns the resourcesTab string. Otherwise money1 is shown when above 0, then
     * money2, and with neither the free price text.
     */
    public String getPriceText(String name) {
        HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftData(name);
        int money1 = CommonUtils.toInt(data.get("money1"));
        int money2 = CommonUtils.toInt(data.get("money2"));
        HashMap<String, Object> resources = (HashMap<String, Object>)data.get("resources");
        if (resources != null) {
            if (resources.size() > 1) {
                return c.a.getResources().getString(R.string.resourcesTab);
            }

            else {
                int res = 0;
                // With a single entry, res ends as that entry's count. An empty map leaves res at
                // 0 and returns "0".
                for (String key : resources.keySet()) {
                    Object obj = resources.get(key);
                    res = CommonUtils.toInt(obj);
                }
                return String.valueOf(res);
            }
        }
        int result = Math.round(money1 * 1);
        if (result > 0) {
            return String.valueOf(result);
        } else {
            result = Math.round(money2 * 1);
            if (result > 0) {
                return String.valueOf(result);
            } else {
                return c.a.getString(R.string.soc_freePriceText);
            }
        }
    }


    /**
     * Keeps only gifts of type "building" or "resources" whose gift data names no pack, or a pack
     * the player owns. What is kept is the list entry itself, not the gift data.
     */
    private void loadGifts() {
        gifts = new ArrayList<Object>();
        ArrayList<Object> items = ServiceLocator.getKeyValueStore().getGiftList();
        for(int i = 0; i < items.size(); ++i) {
            HashMap<String, Object> hash = (HashMap<String, Object>)items.get(i);
            String name = (String)hash.get("name");
            String type = (String)hash.get("type");
            
            if(type.equals("building") || type.equals("resources")) {
                HashMap<String, Object> giftData = ServiceLocator.getKeyValueStore().getGiftData(name);
                String key = (String)giftData.get("pack");
                if(key == null || ServiceLocator.getUserProfile().getOwnedPacks().contains(key)) {
                    gifts.add(hash);
                }
            }
        }
    }

    /**
     * Runs the full send: funds check, resource check, level check, then the server request. Every
     * early exit and both server callbacks reset isSending.
     */
    public void sendGift(final String name) {
        final int money1 = getMoney1(name);
        final int money2 = getMoney2(name);

        isSending = true;

        // Dollars are read from the wallet and piastres from the user profile. If either price
        // exceeds its balance, the not-enough-money dialog gets type 0 when money1 is above 0, and
        // 1 otherwise.
        if( (money1 >= 0 && ServiceLocator.getWallet().getDollars() < money1)
                || (money2 >= 0 && ServiceLocator.getUserProfile().getMoney2() < money2)) {

            int type = 0;
            if (money1 > 0) {
                type = 0;
            }
            else {
                type = 1;
            }
            
            WindowUtils.showNotEnoughMoneyDialog(type);
            isSending = false;
        }
        else {
            HashMap<String, Object> gift = ServiceLocator.getKeyValueStore().getGiftData(name);
            ArrayList<Object> items = ServiceLocator.getKeyValueStore().getGiftList();
            HashMap<String, Object> chosenItem = null;
            // chosenItem is the list entry whose name matches; if several match, the last one
            // wins. It supplies the "group" entry used for achievements.
            for(int i = 0; i < items.size(); ++i) {
                HashMap<String, Object> hash = (HashMap<String, Object>)items.get(i);
                String item = (String)hash.get("name");
                if(item.equals(name)) {
                    chosenItem = hash;
                }
            }

            final HashMap<String, Object> data = gift;
            final HashMap<String, Object> resources = (HashMap<String, Object>)data.get("resources");
            boolean resourcesOk = true;

            // A missing or empty resources entry passes. Otherwise every listed resource must be
            // held in at least the listed count, and the first shortfall ends the check.
            if (!data.containsKey("resources") || resources.size() <= 0) {
                resourcesOk = true;
            }
            else {
                UserProfile profile = ServiceLocator.getUserProfile();
                for(String resourceKey : resources.keySet()) {
                    int count = CommonUtils.toInt(resources.get(resourceKey));
                    ResourceManager resourceManager = profile.getResourceManager();
                    if(!resourceManager.hasResourceCount(resourceKey, count)) {
                        resourcesOk = false;
                        break;
                    }
                }
            }
            // Closing the not-enough-resources message cancels this dialog and dismisses the
            // parent dialog when one was given.
            if(!resourcesOk) {
                WindowUtils.showNotEnoughResourcesDialog(new MessageDialog.Callback(){
                    @Override
                    public void onClose() {
                        dialog.cancel();
                        if (parentDialog != null) {
                            parentDialog.dismiss();
                        }
                    }
                }, true);
                isSending = false;
                return;
            }

            // The required level defaults to 1 and is replaced only by an Integer "level". Sending
            // stops with an error message when that level is above the player's.
            int buildingLevelRequired = 1;
            Object level = data.get("level");
            if (level instanceof Integer) {
                buildingLevelRequired = (Integer)level;
            }
            if(buildingLevelRequired>ServiceLocator.getUserProfile().getLevel()) {
                MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.error), org.cocos2d.h.c.a.getString(R.string.soc_E_unableSendGiftText1), org.cocos2d.h.c.a.getString(R.string.buttonCloseText), null);
                isSending = false;
                return;
            }

            final HashMap<String, Object> giftInfo = chosenItem;

            // Money and resources are deducted only inside onSuccess, after the server accepts the
            // gift; onFailure changes nothing but isSending.
            ServiceLocator.getSocialService().getServer().sendGift(playerId, name, new SocialManager.Callback() {
                @Override
                public void onSuccess(Object result) {
                    UserProfile profile = ServiceLocator.getUserProfile();
                    // Only one currency is charged, with money1 checked first. Each branch
                    // rechecks the profile balance before deducting and counting the gift
                    // achievement.
                    if(money1 > 0 && profile.getMoney1()>=money1) {
                        profile.removeMoney1(-money1);
                        AchievementManager.getInstance().addCount(1, "count_gift_sent");
                    } else if ( money2 > 0 && profile.getMoney2()>=money2) {
                        profile.removeMoney2(-money2);
                        com.garsanex.android.common.EventLogger.getInstance().logEvent("egi", "type", "gift", "cost", money2, "itemId", name);
                        AchievementManager.getInstance().addCount(1, "count_gift_sent");
                    }

                    boolean hasMoney = false;
                    // Resources are deducted from the same map that was checked before sending.
                    // hasMoney records that the gift cost resources, which makes it a paid gift
                    // below.
                    if(data.containsKey("resources") && resources.size() > 0) {
                        HashMap<String, Object> resources = (HashMap<String, Object>)data.get("resources");

                        for(String key : resources.keySet()) {
                            int count = CommonUtils.toInt(resources.get(key));
                            ServiceLocator.getUserProfile().getResourceManager().removeResource(key, count);
                        }
                        hasMoney = true;
                    }

                    // The gift's "group" entry may be one name or a list of names. Each name
                    // increments "count_<group>_gifts_sent"; for example, group "flowers"
                    // increments "count_flowers_gifts_sent".
                    if(giftInfo != null) {
                        Object obj = giftInfo.get("group");
                        if ( obj != null) {
                            if ( obj instanceof String ) {
                                String giftGroup = (String)obj;
                                AchievementManager.getInstance().addCount(1, "count_" + giftGroup + "_gifts_sent");
                            }
                            else if ( obj instanceof ArrayList ) {
                                ArrayList<String> groups = (ArrayList<String>)obj;
                                for ( String group : groups ) {
                                    AchievementManager.getInstance().addCount(1, "count_" + group + "_gifts_sent");
                                }
                            }
                        }
                    }
                    // A gift counts as free only when both money amounts are 0 and no resources
                    // were spent, and only then is experience added.
                    if ( money1 == 0 && money2 == 0 && !hasMoney ) {
                        ServiceLocator.getUserProfile().addExperience(getExp(name));
                        AchievementManager achievementManager = AchievementManager.getInstance();
                        // count is read before the increment, so it holds the number of earlier
                        // free gifts.
                        long count = achievementManager.getCount("count_freegift_sent");
                        achievementManager.addCount(1, "count_freegift_sent");
                        // for achievement progress

                        long achiProgress = achievementManager.getCount("count_achi_freegift_sent");
                        // The progress counter is seeded from the total once, while it is still 0
                        // and send_free_gift1 is completed. With 7 earlier free gifts it is set to
                        // 7 and then incremented to 8.
                        if ( achiProgress == 0 && achievementManager.isCompleted("send_free_gift1") ) {
                            achievementManager.setCount((int)count, "count_achi_freegift_sent");
                        }
                        achievementManager.addCount(1, "count_achi_freegift_sent");
                        // remember when the last free gift was sent to this player
                        ServiceLocator.getSocialService().setPlayerValue(playerId, "lastFreeGiftTime", Double.valueOf(GameTimer.currentTime()));
                    }
                    else {
                        AchievementManager achievementManager = AchievementManager.getInstance();
                        long paidCount = achievementManager.getCount("count_send_paid_gift");
                        long progress = achievementManager.getCount("count_achi_paid_gift_sent");
                        // Paid gifts seed their progress counter the same way, from the
                        // count_send_paid_gift total.
                        if ( progress == 0 && achievementManager.isCompleted("send_paid_gift1")) {
                            achievementManager.setCount((int)paidCount, "count_achi_paid_gift_sent");
                        }
                        achievementManager.addCount(1, "count_achi_paid_gift_sent");
                    }

                    MessageDialog.show(c.a.getResources().getString(R.string.gratsTitleText),
                            c.a.getResources().getString(R.string.soc_giftSentText),
                            c.a.getResources().getString(R.string.buttonOkText),
                            null);

                    // Refreshes the free-gift line with the same value as at construction, 10
                    // minus the friend count.
                    String freeGiftsCount = c.a.getResources().getString(R.string.soc_freeGiftsCount);
                    int friendCount = ServiceLocator.getSocialService().getServer().getFriendCount();
                    int nextFreeGiftNum = 10 - friendCount;
                    freeGiftCountText.setText(String.format(freeGiftsCount, nextFreeGiftNum));
                    isSending = false;
                }

                @Override
                public void onFailure() {
                    isSending = false;
                }
            });
        }
    }


    /**
     * Renders one cell per entry in gifts, taking the gift name from giftNames at the same
     * position.
     */
    public class GiftAdapter extends BaseAdapter {
        private Context context;

        public GiftAdapter(Context c) {
            context = c;
        }

        /**
         * Relies on gifts being loaded, which the constructor does before attaching this adapter.
         */
        public int getCount() {
            return gifts.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given; the listeners set below replace that
            // cell's earlier ones.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choose_gift_cell, parent, false);
            }

            ImageView building_bg = (ImageView)convertView.findViewById(R.id.gift_img_building_bg);
            ImageView cost_icon = (ImageView)convertView.findViewById(R.id.gift_img_cost_icon);
            TextView nameText = (TextView)convertView.findViewById(R.id.gift_txt_name);
            TextView levelText = (TextView)convertView.findViewById(R.id.gift_txt_level);
            TextView costText = (TextView)convertView.findViewById(R.id.gift_txt_cost);
            Button button = (Button)convertView.findViewById(R.id.gift_btn_present);

            ImageView buildLock = (ImageView)convertView.findViewById(R.id.gift_img_buildlock);
            final ImageView newIcon = (ImageView)convertView.findViewById(R.id.newIcon);

            // Hidden first, then shown again only for dollar, piastre or resource prices.
            cost_icon.setVisibility(View.GONE);

            String giftId = giftNames.get(position);

            // Tapping either the image or the price text opens the info window for this gift.
            building_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BuildingInfoWindow.show(giftId, true);
				}
			});

            costText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BuildingInfoWindow.show(giftId, true);
				}
			});

            HashMap<String, Object> giftData = ServiceLocator.getKeyValueStore().getGiftData(giftId);
            
            // The "level" entry is cast to Integer. It feeds the label, formatted as the level
            // text, a colon and the number. The lock icon is shown when the level is above the
            // player's.
            int itemLevel = (Integer)giftData.get("level");
            String levelString = c.a.getString(R.string.soc_levelText);
            levelText.setText(String.format("%s: %d", levelString, itemLevel));
            
            int playerLevel = ServiceLocator.getUserProfile().getLevel();
            if (itemLevel > playerLevel){
                buildLock.setVisibility(View.VISIBLE);
            }
            else {
                buildLock.setVisibility(View.INVISIBLE);
            }

            String priceText = getPriceText(giftId);
            costText.setText(priceText);
            switch (getPriceType(giftId)) {
                case 1:
                    cost_icon.setVisibility(View.VISIBLE);
                    cost_icon.setImageResource(R.drawable.dollars_small);
                    break;

                case 3:
                    cost_icon.setVisibility(View.VISIBLE);
                    cost_icon.setImageResource(R.drawable.piastr_small);
                    break;

                // A resource-priced gift shows the icon of the last key iterated in its resources
                // map, loaded from "icons/" plus that key's large-icon path. A failed load is
                // logged and the icon keeps whatever image it already had.
                case 2:
                    HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftData(giftId);
                    if (data.containsKey("resources")) {
                        cost_icon.setVisibility(View.VISIBLE);
                        String resourceName = "";
                        HashMap<String, Object> resources = (HashMap<String, Object>)data.get("resources");
                        for(String key : resources.keySet()) {
                            resourceName = key;
                        }

                        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                        try {
                            Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getLargeIconPath(resourceName));
                            bmp = ResourceHelper.toBitmap(bmp);
                            cost_icon.setImageBitmap(bmp);
                        }
                        catch (Exception e) {
                            Log.e("ChooseGiftWindow", "icon lost");
                        }
                    }
                    else {
                        cost_icon.setVisibility(View.GONE);
                    }
                    break;

                case 0:
                default:
                    break;
            }

            nameText.setText(IslandGameController.getLocalizedString(giftId));
            String icon = (String)giftData.get("icon");
            // The building image is loaded only when the gift data has an "icon" entry. The stream
            // is opened by gift name, not from that entry's value.
            if(icon != null) {
                try {
                    InputStream stream = ResourceHelper.openBuildingIcon(giftId);
                    Bitmap bmp = null;
                    bmp = CommonUtils.decodeBitmap(stream);
                    building_bg.setImageBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (isNew(giftId)) {
                newIcon.setVisibility(View.VISIBLE);
            }
            else {
                newIcon.setVisibility(View.INVISIBLE);
            }

            // The tag carries the gift name, so the listener reads it from the clicked view.
            // Clicks are ignored while a send is in progress.
            button.setTag(giftId);
            button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isSending) {
                            sendGift((String)view.getTag());
                        }
                    }
                });


            return convertView;
        }
    }

    private void playClickSound(){
        SoundManager.playEffect(R.raw.mouse_click);
    }

    /**
     * Returns true only when the list entry with this name has a "new" value equal to the string
     * "true". A value that is not a String ends the search with false.
     */
    private boolean isNew(String name){
        ArrayList<Object> items = ServiceLocator.getKeyValueStore().getGiftList();
        boolean isNew = false;
        for(int i = 0; i < items.size(); ++i) {
            HashMap<String, Object> hash = (HashMap<String, Object>)items.get(i);
            String item = (String)hash.get("name");
            if(item.equals(name) && hash.containsKey("new")) {
                try {
                    if (((String)hash.get("new")).equals("true")) {
                        return true;
                    }
                } catch(Exception e) {
                    return isNew;
                }
            }
        }
        return isNew;
    }
}
