/*
 * Shows a dialog whose three tabs each list one set of gifts from the social service's gift helper
 * in a grid, with cell buttons to visit a sender, take or remove a gift, or place a building.
 * show() sets a static guard and builds the dialog inside a posted Runnable. The constructor wires
 * the tabs and calls loadGifts, whose callback calls refresh. refresh picks a list and an adapter
 * by the static selectedTab. All three adapters read the shared gifts field, and dismissing the
 * dialog clears the guard and unregisters the friends listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.net.RequestManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class GiftDialog2 {
    /**
     * Kept in a field so the close, visit and place actions can cancel the same dialog.
     */
    private Dialog dialog;
    /**
     * Static guard set by show() and cleared only in the dismiss Runnable, so a second show()
     * while a dialog is open or still closing does nothing.
     */
    private static boolean showing = false;
    /**
     * Index i holds the radio button id for tab i; selectedTab indexes into it, so the order must
     * match the refresh branches 0, 1 and 2.
     */
    private final int[] tabIds = {R.id.RB01, R.id.RB02, R.id.RB03};
    /**
     * Static, so the last tab chosen is checked and loaded again the next time the dialog opens.
     */
    private static int selectedTab = 0;
    private boolean tabChanged = false;
    /**
     * Shared list that refresh replaces and that whichever adapter is attached indexes into on
     * every getCount and getView call.
     */
    private ArrayList<HashMap<String, Object>> gifts;
    private GridView gridView;
    private MyGiftAdapter myGiftAdapter;
    private com.garsanex.android.island.dialogs.GiftDialog2.StoreGiftAdapter storeAdapter;
    private com.garsanex.android.island.dialogs.GiftDialog2.PlaceGiftAdapter placeAdapter;
    /**
     * Per dialog instance: once a delete has been confirmed, later delete taps in the same dialog
     * skip the first prompt.
     */
    private boolean confirmedDelete = false;
    /**
     * Held in a field so the dismiss listener can remove the same instance it registered.
     */
    private EventListener friendsListener;



    public static void show() {

        // Checked and set before posting, so repeated calls made before the Runnable runs are
        // ignored.
        if(!showing){
            showing = true;

            // Calls d.b().a(false) and c.h().r() before the dialog exists; d.b().a(true) runs
            // again only from the cancel listener, and c.h().s() only from the dismiss listener.
            d.b().a(false);
            c.h().r();
            // The Dialog is created inside a Runnable posted through c.h().f(), not directly
            // inside show().
            c.h().f().post(new Runnable() {
                @Override
                public void run() {

                    new GiftDialog2();
                }
            });
        }
    }

    public GiftDialog2(){
        // The dialog and all three adapters are built with the same context from c.h().b().
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.gift_view);

        gridView = (GridView) dialog.findViewById(R.id.gridview);
        myGiftAdapter = new MyGiftAdapter(c.h().b());
        storeAdapter = new StoreGiftAdapter(c.h().b());
        placeAdapter = new PlaceGiftAdapter(c.h().b());

        RadioGroup tabGroup = (RadioGroup)dialog.findViewById(R.id.tabs);

        // Each radio child gets its own click listener. The child's index becomes the tab number,
        // so the children must be in the same order as tabIds.
        for (int i=0; i<tabGroup.getChildCount(); i++){
            tabGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tabChanged = true;
                    selectedTab = tabGroup.indexOfChild(view);
                    playClickSound();
                    // Every tab click reloads from the gift helper; the grid switches only when
                    // refresh runs from the load callback.
                    loadGifts();

                }
            });
        }

        // check only sets the checked state and does not run the click listeners above, so
        // loadGifts is called explicitly for the remembered tab.
        tabGroup.check(tabIds[selectedTab]);
        loadGifts();

        Button closeBut = (Button) dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog.cancel also dismisses, so both the cancel and dismiss listeners run.
                // Closing through the place or visit buttons goes through the same path.
                dialog.cancel();
            }
        });



        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Unregistered at once, so later friend-change events no longer call refresh on a
                // closed dialog.
                EventBus.getInstance().removeListener(friendsListener);
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared inside the deferred Runnable, so show() stays blocked until this
                        // runs. New-gift flags are then reset and a gift-count event is sent so
                        // other listeners can update.
                        showing = false;
                        ServiceLocator.getSocialService().getGiftHelper().resetNewGifts();
                        c.h().s();
                        EventBus.getInstance().notifyListeners("NotificationGiftCountChanged", null, null);
                    }
                });
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Runs only when the dialog is cancelled, not on a plain dismiss.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        playClickSound();

                        d.b().a(true);
                    }
                });

            }
        });

        // Rebinds from the current lists without reloading. Tab 0 cells read sender name, level,
        // likes and avatar from the social service, so they change when friends data changes.
        friendsListener = new EventListener("NotificationFriendsChanged") {
            @Override
            public void onEvent(Object o, Object o2) {
                refresh();
            }
        };
        EventBus.getInstance().addListener(friendsListener);

        // Shown right away; the grid stays empty until the loadGifts callback calls refresh.
        dialog.show();
    }

    // Merges gifts with the same name into one entry that holds their count.
    public ArrayList<HashMap<String, Object>> groupByName(ArrayList<HashMap<String, Object>> itms){
        // Output entries keep first-appearance order. Example: names a, b, a give [{name a, count
        // 2}, {name b, count 1}]. Only name and count are copied, and other keys of the input maps
        // are dropped.
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        for (HashMap<String, Object> itm : itms)
        {
            String name = (String)itm.get("name");

            boolean found = false;
            // This fresh map is used only when no entry with the same name already exists.
            HashMap<String, Object> frd = new HashMap<String, Object>();
            for(HashMap<String, Object> itm1 : items ) {
                // Names in items are unique, so at most one entry matches.
                if (((String)itm1.get("name")).equals(name)){
                    found = true;
                    frd = itm1;
                }
            }
            if (found == false){
                frd.put("name", name);
                frd.put("count", 1);
                items.add(frd);
            }
            else{
                // Updates the count on the map that items already holds, so nothing needs to be
                // re-added.
                frd.put("count", CommonUtils.toInt(frd.get("count"))+1);
            }
        }
        return items;
    }

    public void refresh(){
        TextView giftsCountText = (TextView) dialog.findViewById(R.id.txt_gifts_count);
        ImageView giftLayer = (ImageView) dialog.findViewById(R.id.giftLayer);
        TextView emptyText = (TextView) dialog.findViewById(R.id.giftsEmptyText);

        // Reset on every refresh; only the empty-list branches make it visible again.
        emptyText.setVisibility(View.INVISIBLE);

    // Each branch sets the list, the column count and the adapter for one tab, then fills the
    // header text.
    if(selectedTab == 0){
        gifts = ServiceLocator.getSocialService().getGiftHelper().getReceivedGifts();
        gridView.setNumColumns(1);
        gridView.setAdapter(myGiftAdapter);
        // Invalidated after setAdapter so the grid rebuilds from the newly assigned gifts list.
        myGiftAdapter.notifyDataSetInvalidated();
        if(gifts != null && gifts.size()> 0){
            giftLayer.setVisibility(View.INVISIBLE);
            // On this tab the number shown is the count of received gift entries.
            giftsCountText.setText(String.format(c.a.getString(R.string.gift_you_tab_list), gifts.size()));
        }
        else{
            giftLayer.setVisibility(View.INVISIBLE);

            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(IslandGameController.getLocalizedString("giftsNewGiftsEmptyText"));
            giftsCountText.setText(R.string.soc_emptyGiftListText);
        }

        // When friends are not loaded yet, cells show senders as anonymous. refresh runs again
        // when a NotificationFriendsChanged event arrives.
        if (!ServiceLocator.getSocialService().isFriendsLoaded()) {
            ServiceLocator.getSocialService().loadFriends();
        }

    } else if(selectedTab ==1){
        gifts = ServiceLocator.getSocialService().getGiftHelper().getStoredGifts();

        gridView.setNumColumns(2);
        gridView.setAdapter(storeAdapter);
        storeAdapter.notifyDataSetInvalidated();

        // Sums the helper's stored count for each entry's name. Example: two entries whose counts
        // are 3 and 2 give 5.
        int tempCount =0;
        for(int i=0; i < gifts.size(); i++){
            tempCount += ServiceLocator.getSocialService().getGiftHelper().getStoredCount(gifts.get(i).get("name").toString());
        }
        if(gifts != null && gifts.size()> 0){
            giftLayer.setVisibility(View.INVISIBLE);
            giftsCountText.setText(String.format(c.a.getString(R.string.gift_you_tab_store), tempCount));
        }
        else{
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(IslandGameController.getLocalizedString("giftsGiftStoreEmptyText"));
            giftLayer.setVisibility(View.INVISIBLE);
            giftsCountText.setText(R.string.soc_emptyGiftStoreText);
        }

    }else if(selectedTab==2){
        gifts = ServiceLocator.getSocialService().getGiftHelper().getPlaceableGifts();

        gridView.setNumColumns(2);
        gridView.setAdapter(placeAdapter);
        placeAdapter.notifyDataSetInvalidated();

        if(gifts != null && gifts.size()> 0){
            giftLayer.setVisibility(View.INVISIBLE);
            // The header uses the raw entry count while the grid shows one cell per distinct name.
            // Example: names a, a, b give 3 in the header and 2 cells.
            giftsCountText.setText(String.format(c.a.getString(R.string.gift_you_tab_store), gifts.size()));
        }
        else{
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(IslandGameController.getLocalizedStringById(R.string.map_gifts_empty_text));
            giftLayer.setVisibility(View.INVISIBLE);
            giftsCountText.setText(R.string.soc_emptyGiftStoreText);
        }
    }
    }

    public void loadGifts() {

        // refresh runs on both success and failure, so the grid always rebinds to whatever lists
        // the helper holds afterwards.
        ServiceLocator.getSocialService().getGiftHelper().loadGifts(new RequestManager.Callback() {
            @Override
            public void onSuccess(Object result) {
                refresh();
            }

            @Override
            public void onFailure() {
                refresh();
            }
        });
    }

    private void removeGift(final String name){
        // Removal is gated on the helper's confirmation rule; otherwise it happens at once.
        if (ServiceLocator.getSocialService().getGiftHelper().requiresConfirmation(name)) {
            String warningMsg = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String removeMsg = IslandGameController.getLocalizedStringById(R.string.remove_gift_confirmation);
            String yesBtnTitle = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            String noBtnTitle = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

            MessageDialog.show(
                    warningMsg,
                    removeMsg,
                    yesBtnTitle,
                    new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            // Runs only on Yes. The No button has a null callback, so nothing is
                            // removed or reloaded.
                            ServiceLocator.getSocialService().getGiftHelper().removeGift(name);
                            loadGifts();
                        }
                    },
                    noBtnTitle,
                    null
            );
        }
        else {
            ServiceLocator.getSocialService().getGiftHelper().removeGift(name);
            loadGifts();
        }
    }

    private void deleteGift(final String giftId){
        // Hands the gift id to takeGift and reloads, so the cell's taken state and the lists
        // update through refresh.
        ServiceLocator.getSocialService().getGiftHelper().takeGift(giftId);
        loadGifts();
    }

    private void placeGift(final String name, final Long uniqId){
        ArrayList<HashMap<String, Object>> placeGift = ServiceLocator.getSocialService().getGiftHelper().getPlaceableGifts();
        // Scans every placeable gift. The last entry whose name matches wins, and 0 remains when
        // nothing matches.
        long uniq = 0L;
        for ( HashMap<String, Object> itm: placeGift){
            uniq = ((String)itm.get("name")).equals(name) ? CommonUtils.toLong(itm.get("uniq")) : uniq;
        }
        // the unique id is taken from the last placeable gift with this name, not from uniqId
        final Long giftUniq = uniq;
        // With no matching entry, or a stored uniq of 0, the method returns without placing
        // anything or showing a message.
        if(giftUniq.longValue() != 0L){
            HashMap<String, Object> establishment = ServiceLocator.getKeyValueStore().getBuildingInfo(name);
            // A level that is missing or not an Integer counts as 1.
            int onLevel = establishment.get("level") instanceof Integer ? ((Integer)establishment.get("level")).intValue() : 1;
            int playerLevel =  ServiceLocator.getUserProfile().getLevel();
            // A building above the player's level shows an error. If canPlaceBuilding is false,
            // nothing is shown and the dialog stays open.
            if(onLevel > playerLevel){
                MessageDialog.show(c.a.getString(R.string.error),
                        c.a.getString(R.string.soc_unablePlaceGiftText),
                        c.a.getString(R.string.buttonCloseText),
                        null
                );
            } else if (ServiceLocator.getMapController().getBuildingManager().canPlaceBuilding(name)) {
                playClickSound();
                // Placement runs in a Runnable handed to c.h().f().a, while the cancel on the next
                // step happens immediately.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        ServiceLocator.getSocialService().getGiftHelper().placeGift(Long.valueOf(CommonUtils.toLong(giftUniq)));
                    }
                });

                dialog.cancel();
            }
        }
    }

    /**
     * Binds stored gifts by name; each cell shows the building's level, lock state, stored count
     * and icon, with a place button.
     */
    public class StoreGiftAdapter extends BaseAdapter {
        private Context context;
        public StoreGiftAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid.
            return gifts == null ? 0 : gifts.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View myView = view;

            // Recycled cells are reused as they are, so every view below is rebound on each call.
            if(myView == null){
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myView = inflater.inflate(R.layout.choose_gift_cell, viewGroup, false);
            }

            ImageView img = (ImageView)myView.findViewById(R.id.gift_img_building_bg);
            ImageView img2 = (ImageView)myView.findViewById(R.id.gift_img_cost_icon);
            TextView buildName = (TextView)myView.findViewById(R.id.gift_txt_name);
            TextView buildLevel = (TextView)myView.findViewById(R.id.gift_txt_level);
            TextView giftsAmount = (TextView)myView.findViewById(R.id.gift_txt_cost);
            Button actionBtn = (Button)myView.findViewById(R.id.gift_btn_present);
            ImageView imgView = (ImageView)myView.findViewById(R.id.gift_img_buildlock);

            // The cost icon is hidden and the cost text is reused to show the number of pieces.
            img2.setVisibility(View.GONE);

            String giftName = (String)gifts.get(i).get("name");

            HashMap<String, Object> profile = ServiceLocator.getKeyValueStore().getBuildingInfo(giftName);

            // Unboxed directly, so the building info must hold an Integer level for this gift's
            // name.
            int onLevel = (Integer)profile.get("level");
            int playerLevel =  ServiceLocator.getUserProfile().getLevel();
            buildLevel.setText(String.format("%s: %d", c.a.getString(R.string.soc_levelText), onLevel));
            // The lock overlay shows when the building needs a higher level than the player has.
            if(onLevel >  playerLevel){
                imgView.setVisibility(View.VISIBLE);
            } else{
                imgView.setVisibility(View.INVISIBLE);
            }

            // The count comes from the helper for this name, not from the list entry.
            int count = ServiceLocator.getSocialService().getGiftHelper().getStoredCount(giftName);
            giftsAmount.setText(String.format("%d %s", count, c.a.getString(R.string.soc_pcsText)));


            buildName.setText(IslandGameController.getLocalizedString(giftName));
            // The icon loads only when the building info has an icon key; a failed load is printed
            // and the image view keeps what it had.
            if((String)profile.get("icon")!= null){

                try {
                    img.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(giftName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            actionBtn.setText(c.a.getString(R.string.actionPlace));
            // The tag is reset on every bind, so a recycled cell's listener reads the current
            // gift's name.
            actionBtn.setTag(giftName);

            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = (String) view.getTag();
                    placeBuilding(id);
                }
            });

            return myView;
        }
    }

    /**
     * Uses the same level and canPlaceBuilding checks as placeGift, but sends an
     * ActionPlaceBuilding event with the name instead of calling the helper with a unique id.
     */
    private void placeBuilding(final String name){
        HashMap<String, Object> establishment = ServiceLocator.getKeyValueStore().getBuildingInfo(name);
        int onLevel = establishment.get("level") instanceof Integer ? ((Integer)establishment.get("level")).intValue() : 1;
        int playerLevel =  ServiceLocator.getUserProfile().getLevel();
        if(onLevel > playerLevel){
            MessageDialog.show(c.a.getString(R.string.error),
                    c.a.getString(R.string.soc_unablePlaceGiftText),
                    c.a.getString(R.string.buttonCloseText),
                    null
            );
        } else if (ServiceLocator.getMapController().getBuildingManager().canPlaceBuilding(name)) {
            playClickSound();
            c.h().f().a(new Runnable() {
                @Override
                public void run() {
                    // The building name is passed as the event's third argument; the second is
                    // null.
                    EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, name);
                }
            });

            dialog.cancel();
        }
    }

    /**
     * Binds received gifts in a single column, showing the sender, the gift's building and buttons
     * to visit, take or delete.
     */
    public class MyGiftAdapter extends BaseAdapter {
        private Context context;
        public MyGiftAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return gifts == null ? 0 : gifts.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View myView = view;

            if(myView == null){
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myView = inflater.inflate(R.layout.my_gift_cell, viewGroup, false);
            }

            ImageView img = (ImageView)myView.findViewById(R.id.mygift_img_building_bg);
            ImageView avatarImg = (ImageView)myView.findViewById(R.id.mygift_avatar);
            TextView userName = (TextView)myView.findViewById(R.id.mygift_playername);
            TextView userLevel = (TextView)myView.findViewById(R.id.mygift_playerlvl);
            TextView likesCount = (TextView)myView.findViewById(R.id.mygift_txt_likes);
            TextView buildName = (TextView)myView.findViewById(R.id.mygift_txt_presentname);
            TextView buildSize = (TextView)myView.findViewById(R.id.mygift_txt_size);
            Button visitBtn = (Button)myView.findViewById(R.id.mygift_btn_visit);
            Button getBtn = (Button)myView.findViewById(R.id.mygift_btn_get);
            Button deleteBtn = (Button)myView.findViewById(R.id.mygift_btn_delete);
            ImageView lvlImgBg = (ImageView)myView.findViewById(R.id.mygift_playerlvlbg);


            lvlImgBg.setVisibility(View.VISIBLE);

            // Entries are raw maps keyed by giftCode, uid, id, ctime and optionally isTaken.
            HashMap gift = (HashMap) gifts.get(i);
            String giftName = (String) gift.get("giftCode");
            String giftSenderUid = (String) gift.get("uid");
            String giftId = (String) gift.get("id");
            Long.valueOf((String) gift.get("ctime")).longValue();
            if  (giftName.equals("gift_send_back")) {
            }


            SocialManager socialManager = ServiceLocator.getSocialService();
            ImageView padStatus = (ImageView)myView.findViewById(R.id.sleepStatusImage);

            String levelStr = "1";
            String nameStr = "";
            String likesStr = "0";
            int avatarId = R.drawable.face0;

            // Only friends get sender details and a visit button; anyone else is shown as
            // anonymous.
            if (socialManager.isFriend(giftSenderUid)){
                userLevel.setVisibility(View.VISIBLE);
                visitBtn.setVisibility(View.VISIBLE);

                padStatus.setVisibility(View.GONE);
                // A sleeping friend cannot be visited; a status image replaces the visit button.
                if(socialManager.isAsleep(giftSenderUid)){
                    visitBtn.setVisibility(View.GONE);
                    padStatus.setVisibility(View.VISIBLE);
                    try {
                        padStatus.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("padStatus.png"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Checked after the sleep state, so the alarm image wins when both apply.
                if(socialManager.hasAlarm(giftSenderUid)){
                    visitBtn.setVisibility(View.GONE);
                    padStatus.setVisibility(View.VISIBLE);
                    try {
                        padStatus.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("alarmStatus.png"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                lvlImgBg.setVisibility(View.VISIBLE);
                // The level text is derived from the sender's experience through the player
                // profile's level table.
                levelStr = String.valueOf(ServiceLocator.getUserProfile().getLevelForExperience(socialManager.getExperience(giftSenderUid)));
                nameStr = socialManager.getName(giftSenderUid);
                likesStr = String.valueOf(socialManager.getLikes(giftSenderUid));
                avatarId = WindowUtils.getFaceDrawable(socialManager.getAvatar(giftSenderUid));

            } else {
                // Non-friends keep the defaults: level "1" (hidden), likes "0", the face0 avatar
                // and the anonymous name.
                userLevel.setVisibility(View.INVISIBLE);
                visitBtn.setVisibility(View.INVISIBLE);
                lvlImgBg.setVisibility(View.INVISIBLE);
                nameStr = context.getResources().getString(R.string.anonymousText);
            }

            userLevel.setText(levelStr);
            userName.setText(nameStr);
            likesCount.setText(likesStr);

            avatarImg.setImageResource(avatarId);

            // A missing or non-Boolean isTaken counts as not taken.
            boolean isTaken = (Boolean) (gift.get("isTaken") instanceof Boolean ? (Boolean) gift.get("isTaken") : false);

            // Taken gifts lose both the get and delete buttons.
            if(isTaken){
                getBtn.setVisibility(View.INVISIBLE);
                deleteBtn.setVisibility(View.INVISIBLE);
            } else {
                getBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }

            HashMap<String, Object> profile = ServiceLocator.getKeyValueStore().getBuildingInfo(giftName);

            buildName.setText(IslandGameController.getLocalizedString(giftName));
            // The same size value fills both placeholders of the gift_size format.
            buildSize.setText(String.format(c.a.getString(R.string.gift_size), profile.get("size"), profile.get("size")));

            if ((String) profile.get("icon") != null) {
                try {
                    img.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(giftName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            visitBtn.setTag(giftSenderUid);
            visitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is cancelled before the island visit starts.
                    dialog.cancel();

                    String userId = (String)view.getTag();
                    ServiceLocator.getGameController().visitIsland(userId);
                }
            });


            getBtn.setTag(giftId);
            getBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The get button passes the gift id to deleteGift, which takes the gift
                    // through the helper.
                    deleteGift((String) view.getTag());
                }
            });

            deleteBtn.setTag(giftId);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Until a delete is confirmed, this prompt appears first. removeGift may still
                    // show its own confirmation when the helper requires one.
                    if(!confirmedDelete){
                        String warningMsg = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                        String removeMsg = IslandGameController.getLocalizedStringById(R.string.delete_gift_confirm);
                        String yesBtnTitle = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                        String noBtnTitle = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

                        MessageDialog.show(
                                warningMsg,
                                removeMsg,
                                yesBtnTitle,
                                new MessageDialog.Callback() {
                                    @Override
                                    public void onClick() {
                                        removeGift((String) view.getTag());
                                        // Set after removeGift is called, so only later deletes
                                        // skip this prompt.
                                        confirmedDelete = true;
                                    }
                                },
                                noBtnTitle,
                                null
                        );

                    } else {
                        removeGift((String) view.getTag());
                    }
                }
            });
            return myView;
        }
    }

    /**
     * Binds placeable gifts grouped by name, one cell per distinct name with its count.
     */
    public class PlaceGiftAdapter extends BaseAdapter {
        private Context context;
        public PlaceGiftAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            // Regroups the whole list on each call; a null list gives 0 only if groupByName
            // returns null for it.
            return groupByName(gifts) == null ? 0 :groupByName(gifts).size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View myView = view;

            if(myView == null){
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myView = inflater.inflate(R.layout.choose_gift_cell, viewGroup, false);
            }
            ImageView img = (ImageView)myView.findViewById(R.id.gift_img_building_bg);
            ImageView img2 = (ImageView)myView.findViewById(R.id.gift_img_cost_icon);
            TextView buildName = (TextView)myView.findViewById(R.id.gift_txt_name);
            TextView buildLevel = (TextView)myView.findViewById(R.id.gift_txt_level);
            TextView giftsAmount = (TextView)myView.findViewById(R.id.gift_txt_cost);
            Button actionBtn = (Button)myView.findViewById(R.id.gift_btn_present);
            ImageView imgView = (ImageView)myView.findViewById(R.id.gift_img_buildlock);

            img2.setVisibility(View.GONE);

            // Grouping is redone for each bind. Index i lines up with getCount as long as gifts is
            // not replaced in between.
            HashMap<String, Object> gift = (HashMap<String, Object>)groupByName(gifts).get(i);
            String giftName = (String)gift.get("name");
            Long uniq = CommonUtils.toLong(gift.get("uniq"));
            // A uniq of 0 is carried as -1 in the tag.
            Long uniqId = uniq ==0 ? -1 : uniq;

            HashMap<String, Object> profile = ServiceLocator.getKeyValueStore().getBuildingInfo(giftName);

            int onLevel = (Integer)profile.get("level");
            int playerLevel =  ServiceLocator.getUserProfile().getLevel();
            buildLevel.setText(String.format("%s: %d", c.a.getString(R.string.soc_levelText), onLevel));
            if(onLevel >  playerLevel){
                imgView.setVisibility(View.VISIBLE);
            } else{
                imgView.setVisibility(View.INVISIBLE);
            }
            // The count comes from the grouping, i.e. how many list entries share this name.
            int count = CommonUtils.toInt(gift.get("count"));
            giftsAmount.setText(String.format("%d %s", count, c.a.getString(R.string.soc_pcsText)));

            buildName.setText(IslandGameController.getLocalizedString(giftName));
            if((String)profile.get("icon")!= null){

                try {
                    img.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(giftName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            actionBtn.setText(IslandGameController.getLocalizedStringById(R.string.actionPlace));
            // Name and id are packed into one tag string so the listener can read both from the
            // view. Example: name tower with id -1 gives "tower;-1".
            actionBtn.setTag(giftName + ";" + uniqId);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String data = (String)view.getTag();
                    // Splitting "tower;-1" gives "tower" and "-1", which is parsed back to a long.
                    String[] identifiers = data.split(";");

                    String id = identifiers[0];
                    Long uniqId = CommonUtils.toLong((Object) identifiers[1]);
                    placeGift(id, uniqId);
                }
            });

            return myView;
        }
    }
    /**
     * Shared click sound for tab changes, cancelling and successful placement.
     */
    private void playClickSound() {
        SoundManager.playEffect(R.raw.mouse_click);
    }
}
