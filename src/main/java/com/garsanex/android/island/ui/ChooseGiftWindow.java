/*
 * Shows a modal gift picker over a paused cocos2d scene so the player can send a present to
 * another player. A static show method blocks repeat openings, stops touch dispatch, pauses the
 * director and posts construction to the GL view's UI queue. The dialog builds a filtered present
 * list once, shows it in a grid with price, level lock and "new" markers, and each cell's present
 * button runs sendGift. sendGift checks money, resources and level in turn, then calls the social
 * gifts service. Its success callback charges currency, applies resources, updates achievement
 * counters and refreshes the free-gift label.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ChooseGiftWindow extends WindowDialog {
	/**
	 * Price categories returned by itemPriceType, which tests money1, then money2, then the
	 * presence of resources, and falls back to free.
	 */
	public static final int PRICE_TYPE_FREE = 0;
	public static final int PRICE_TYPE_MONEY1 = 1;
    public static final int PRICE_TYPE_RESOURCES = 2;
    public static final int PRICE_TYPE_MONEY2 = 3;

    /**
     * Holds the constructor arguments until createLandScapeDialog copies them into playerId,
     * mParentDialog and mDelegate.
     */
    private class Params{
        String pId = null;
        Dialog parent = null;
        GiftSendDelegate _delegate = null;

        public Params(String pid,Dialog pr,GiftSendDelegate d){
            pId=pid;
            parent = pr;
            _delegate = d;
        }
    }

    private Params mParams;
    /**
     * Static, so it is shared by every instance. show sets it before the window exists, and the
     * dismiss listener or initDialogFail clears it. While it is true, further show calls return at
     * once, so at most one picker is open.
     */
    private static boolean showed = false;
	
	private String playerId;
	private Dialog mParentDialog;

	private ArrayList<String>  giftArray;
	private GridView gridview;
	/**
	 * Package-private and written twice: once when the dialog is built and again in the send
	 * success callback, so the label tracks the remaining free gifts.
	 */
	TextView freeGiftsCountLayout;
	/**
	 * Reached only through show. mParams is assigned before createDialog because
	 * createLandScapeDialog reads the player id, parent and delegate from it.
	 */
	private ChooseGiftWindow(String pId,Dialog parent,GiftSendDelegate delegate) {
        mParams = new Params(pId,parent,delegate);
        createDialog();
	}

    /**
     * Touch dispatch and the director are switched off here, before the window is built, so the
     * game scene cannot react while the picker opens. Construction is posted to the GL view's
     * UI-thread queue because Android dialogs must be created on the UI thread. Touch dispatch is
     * turned back on in the cancel listener.
     */
    public static void show(final String pId,final Dialog parent){
        if(showed)
            return;

        showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ChooseGiftWindow(pId,parent,null);
            }});

    }

    /**
     * Same sequence as the two-argument overload, but the delegate is told whether the social send
     * succeeded or failed.
     */
    public static void show(final String pId,final Dialog parent,final GiftSendDelegate d){
        if(showed)
            return;

        showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ChooseGiftWindow(pId,parent, d);
            }});
    }
	
	/**
	 * Yields the value only when it is stored as an Integer. A missing key or any other type gives
	 * 0, which sendGift treats as "no dollar cost".
	 */
	public int getGiftMoney1(String giftname){
		int money = 0;
		HashMap<String,Object> giftInfo = null;
		giftInfo = ServiceLocator.getMapObjectInfo().info(giftname);
		Object m = giftInfo.get("money1");
		if(m instanceof Integer){
			money = (Integer)m;
		}
		
		return money;
	}
	
	/**
	 * Same Integer-only rule as getGiftMoney1, applied to the money2 key.
	 */
	public int getGiftMoney2(String giftname){
		int money = 0;
		HashMap<String,Object> giftInfo = null;
		giftInfo = ServiceLocator.getMapObjectInfo().info(giftname);
		Object m = giftInfo.get("money2");
		if(m instanceof Integer){
			money = (Integer)m;
		}
		
		return money;	
	}
	
	/**
	 * Experience granted for a free gift. A missing or non-Integer value gives 0 experience.
	 */
	public int getGiftExp(String giftname){
		int exp = 0;
		HashMap<String,Object> giftInfo = null;
		giftInfo = ServiceLocator.getMapObjectInfo().info(giftname);
		Object m = giftInfo.get("exp");
		if(m instanceof Integer){
			exp = (Integer)m;
		}
		
		return exp;
	}
	
	/**
	 * Money takes precedence over resources. With money1=0, money2=5 and a resources map, the
	 * result is PRICE_TYPE_MONEY2. Resources are tested only for non-null, so even an empty map
	 * yields PRICE_TYPE_RESOURCES.
	 */
	public int itemPriceType(String itemId){
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(itemId);
		
		int money1 = AndroidHelpers.getIntValue(info.get("money1"));
		int money2 = AndroidHelpers.getIntValue(info.get("money2"));
		
		Object resources = info.get("resources");
		
		if (money1 > 0)
			return PRICE_TYPE_MONEY1;
		if (money2 > 0)
			return PRICE_TYPE_MONEY2;
		if (resources != null)
			return PRICE_TYPE_RESOURCES;
		
		return PRICE_TYPE_FREE;
	}
	
	/**
	 * Returns the first positive currency amount. Otherwise it returns the sum of all resource
	 * amounts, so {wood:3, stone:4} gives 7. Each resource value must be a Number or the cast
	 * throws.
	 */
	public int itemPriceValue(String itemId){
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(itemId);
		
		int money1 = AndroidHelpers.getIntValue(info.get("money1"));
		int money2 = AndroidHelpers.getIntValue(info.get("money2"));
		
		HashMap resources =(HashMap)info.get("resources");
		
		if (money1 > 0)
			return money1;
		if (money2 > 0)
			return money2;
		
		int sumResources = 0;
		if (resources != null) {
			for (Object r : resources.values()) {
				Number n = (Number)r;
				sumResources += n.intValue();
			}
		}
	
		return sumResources;
	}

    /**
     * Linear scan of the filtered _gifts list that returns the first entry whose name matches, or
     * null. _gifts must already be filled by updateGiftList.
     */
    public HashMap<String,Object> getGifts(String giftname){
        for(int i=0;i<_gifts.size();i++){
            HashMap<String,Object> type = (HashMap<String,Object>)_gifts.get(i);
            String v = (String)type.get("name");
            if(v.equals(giftname))
                return type;
        }
        return null;
    }

    /**
     * Returns an empty string for names that are not in the filtered list.
     */
    public String itemType(String itemId){
        HashMap<String,Object> present = getGifts(itemId);
        if(present != null){
            return (String)present.get("type");
        }else return "";
    }
	
	/**
	 * Unlike itemPriceType, resources are checked before money here. One resource gives its amount
	 * as text, an empty map gives "0", and two or more give the localized resources label.
	 * Otherwise money1, then money2, is shown; for example money1=0 and money2=15 gives "15", and
	 * both zero give the free-price text.
	 */
	public String itemPrice(String itemId){
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(itemId);
		
		int money1 = AndroidHelpers.getIntValue(info.get("money1"));
		int money2 = AndroidHelpers.getIntValue(info.get("money2"));
		
		HashMap resources =(HashMap)info.get("resources");
		int price = 0;

		if (resources != null){
            if(resources.size()<=1){
                for(String r : (Set<String>)resources.keySet()){
                    price = AndroidHelpers.getIntValue(resources.get(r));
                }
                return String.valueOf(price);
            }else{
                return CCDirector.theApp.getResources().getString(R.string.resourcesTab);
            }
        }
		
		int money1Round = Math.round(money1 * 1.0f);
        int money2Round = Math.round(money2 * 1.0f);

		if (money1Round > 0)
			price = money1Round;
        else if(money2Round > 0)
			price = money2Round;
        else return CCDirector.theApp.getString(R.string.soc_freePriceText);

		return String.valueOf(price);
	}
	
	/**
	 * The level is converted with getIntValue. The grid compares it against the player's level to
	 * show the lock icon.
	 */
	public int itemLevel(String itemId){
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(itemId);
		
		int level = AndroidHelpers.getIntValue(info.get("level"));

		return level;
	}
	
	
	/**
	 * Params are copied into fields first, because every listener and sendGift read playerId,
	 * mParentDialog and mDelegate. The gift list is built only on the first call, and giftArray is
	 * rebuilt in the same order so a grid position indexes both lists.
	 */
	public void createLandScapeDialog() {
        playerId=mParams.pId;
        mParentDialog = mParams.parent;
        mDelegate=mParams._delegate;
		dialog().setContentView(R.layout.choose_gift_view);
				
		if(_gifts==null)
			updateGiftList();
		
		// The adapter reads names by position from this list, so it must stay parallel to _gifts.
		giftArray = new ArrayList<String>();
		for(int k=0;k<_gifts.size();k++){
    		HashMap<String,Object> type = (HashMap<String,Object>)_gifts.get(k);
    		String giftname = (String)type.get("name");
    		giftArray.add(giftname);
    	}
		
		Log.e("GIFTS", String.valueOf(_gifts.size()));
		
		gridview = (GridView) dialog().findViewById(R.id.gridview);
        GridViewAdapter gridViewAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        gridview.setAdapter(gridViewAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (itemClicked) return;
                itemClicked = true;

                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                    }});
            }});

        freeGiftsCountLayout = (TextView) dialog().findViewById(R.id.free_gift_count_text);
        String freeGiftsCount = CCDirector.theApp.getResources().getString(R.string.soc_freeGiftsCount);
        // The label shows 10 minus the service's freeGiftsCount. If that returns 3, the format
        // string is filled with 7.
        int giftsCount = 10-ServiceLocator.getSocial().gifts().freeGiftsCount();
        freeGiftsCountLayout.setText(String.format(freeGiftsCount,giftsCount));

        Button buyDollars = (Button) dialog().findViewById(R.id.cgift_btn_bdollars);
        buyDollars.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                PurchaseWindow.showWithDollars();
            }
        });

        Button buyPiastres = (Button) dialog().findViewById(R.id.cgift_btn_bpiastres);
        buyPiastres.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                PurchaseWindow.showWithPiastres();
            }
        });

        // Dialog.cancel runs the cancel listener and then dismisses, so both cleanup listeners
        // below fire on close.
        Button closeBtn = (Button)dialog().findViewById(R.id.but_close);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View arg0) {
    				dialog().cancel();
                }
            });
    	// Runs on the GL thread via queueEvent, so clearing showed and calling discard happen
    	// alongside the game loop and not on the UI thread.
    	dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
    		public void onDismiss(DialogInterface arg0) {
    			CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                    	showed = false;
                    	discard();                    
                    }});
    		}});    	

    	// The cancel path plays the click sound and re-enables touch dispatch, which was turned
    	// off in show.
    	dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                    	callClose();
                    	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                    }});
    		}});

        // appear runs only once Android reports that the dialog is visible.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });

		WDShowDialog();
    }

    /**
     * Keeps only presents of type "building" or "resources". Of those, it keeps ones whose info
     * has no "pack", or whose pack the content manager reports as installed. A building in an
     * uninstalled pack is dropped. Every present must have a non-null "type" or equals throws.
     */
    private void updateGiftList(){
        ArrayList<Object> allPresents = null;


        allPresents = ServiceLocator.getMapObjectInfo().getAllPresents();
        _gifts=new ArrayList();

        for(int i=0;i<allPresents.size();i++){
            HashMap<String,Object> type = (HashMap<String,Object>)allPresents.get(i);
            String g = (String)type.get("name");
            String t = (String)type.get("type");

            if(t.equals("building") || t.equals("resources")){
                String group = (String) ServiceLocator.getMapObjectInfo().info(g).get("pack");
                if(group == null || ServiceLocator.getProfileState().contentManager().containsPack(group))
                    _gifts.add(type);
            }
        }
    }

	/**
	 * Cells are identified by position through giftArray. getItem and getItemId carry no data, and
	 * getCount follows _gifts.
	 */
	public class GridViewAdapter extends BaseAdapter {
        private Context mContext;

        
        public GridViewAdapter(Context c) {
            mContext = c;
      }

        public int getCount() {
            return _gifts.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled cells are reused, so every visual field is set on each call. Otherwise a cell
         * would keep the previous gift's level lock, cost icon or "new" marker.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final int pos = position;

            View grid;
            // "layout_inflater" is the literal value of Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
            
            if (convertView == null) {  // if it's not recycled, get new view
            	grid = inflater.inflate(R.layout.choose_gift_cell, parent, false);

            } else {
                grid = convertView;
            }
            
            ImageView iconImg = (ImageView) grid.findViewById(R.id.gift_img_building_bg);
            ImageView costIconImg = (ImageView) grid.findViewById(R.id.gift_img_cost_icon);
            TextView nameElement = (TextView) grid.findViewById(R.id.gift_txt_name);
            TextView lvlElement = (TextView) grid.findViewById(R.id.gift_txt_level);
            TextView costElement = (TextView) grid.findViewById(R.id.gift_txt_cost);
            Button giftButton = (Button) grid.findViewById(R.id.gift_btn_present);
            ImageView levelIcon = (ImageView) grid.findViewById(R.id.gift_img_buildlock);
            ImageView newIcon = (ImageView) grid.findViewById(R.id.newIcon);

            // Hidden by default so that free items, and recycled cells that showed a currency
            // before, end up with no cost icon. Only the matching switch cases turn it back on.
            costIconImg.setVisibility(View.GONE);
            
            // Captured as final so the icon and cost click listeners open the info window for this
            // cell's gift.
            final String giftname = giftArray.get(pos);
            iconImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InfoWindow.show(giftname, true);
				}
			});
            costElement.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InfoWindow.show(giftname, true);
				}
			});
            
            HashMap<String,Object> info = ServiceLocator.getMapObjectInfo().info(giftname);
            
            // The level must be stored as an Integer. A missing key gives null, and unboxing it
            // throws.
            int level = (Integer) info.get("level");
            String m_level = CCDirector.theApp.getString(R.string.soc_levelText);
            lvlElement.setText(String.format("%s: %d", m_level, level));
   
            // A lock icon marks gifts above the player's level. sendGift refuses them separately.
            if(level > ServiceLocator.getProfileState().getLevel())
            	levelIcon.setVisibility(View.VISIBLE);
            else levelIcon.setVisibility(View.INVISIBLE);
            
            costElement.setText(itemPrice(giftname));
            
            switch (itemPriceType(giftname)) {
			case PRICE_TYPE_MONEY1:
				costIconImg.setVisibility(View.VISIBLE);
				costIconImg.setImageResource(R.drawable.dollars_small);
				break;
			case PRICE_TYPE_MONEY2:
				costIconImg.setVisibility(View.VISIBLE);
				costIconImg.setImageResource(R.drawable.piastr_small);
				break;
			case PRICE_TYPE_RESOURCES:
				HashMap<String,Object> present = ServiceLocator.getMapObjectInfo().info(giftname);

				if(present.containsKey("resources")){
                    costIconImg.setVisibility(View.VISIBLE);
                    // the icon shows the last resource of the price
                    String resourceId = "";
                    HashMap<String,Object> resource = (HashMap<String,Object>)present.get("resources");
                    // HashMap key order decides which resource counts as last, so with several
                    // resources the chosen icon is not fixed by insertion order.
                    for(String a : resource.keySet()){
                       resourceId=a;
                    }

                    ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();
                    try {
                        // Any failure while loading or cropping is only logged, and the icon keeps
                        // whatever image it already held.
                        Bitmap img = ServiceLocator.getContentService().getImage("icons/"+resources.resourceIconLarge(resourceId));
                        img = BitmapHelpers.cropTransparent(img);
                        costIconImg.setImageBitmap(img);
                    }catch (Exception ex){
                        Log.e("ChooseGiftWindow","icon lost");
                    }
				}else costIconImg.setVisibility(View.GONE);
				break;
			case PRICE_TYPE_FREE:
            default:
            	
				break;
			}

            nameElement.setText(Game.getStringById(giftname));

            String icon = (String) info.get("icon");
            // The icon key only decides whether to load an image. The bitmap itself comes from
            // getBuildingIcon, which is given the gift name.
            if (icon != null) {
                try {
                    iconImg.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(giftname)));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
            
            boolean isNew = isGiftNew(giftname);
            if (isNew)
            	newIcon.setVisibility(View.VISIBLE);
            else
            	newIcon.setVisibility(View.INVISIBLE);
            
            
            // The tag carries the gift name to the shared click path. Clicks are ignored while
            // flagSending shows that a send is in flight.
            giftButton.setTag(giftname);
            giftButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(!flagSending){
						String gift =(String)v.getTag();
						sendGift(gift);
					}					
				}
			});
            
            return grid;
        }
    }
	
	/**
	 * onSuccess is called at the start of the social success callback, before any currency or
	 * resources change. onFail is called on a social error.
	 */
	public interface GiftSendDelegate {
        public void onSuccess();
        public void onFail();
    }

    /**
     * Null when the two-argument show was used, so both callbacks check for null first.
     */
    private GiftSendDelegate mDelegate;
	/**
	 * flagSending is set first so repeat taps are ignored during checks and the network call. Each
	 * failed check clears it and returns. If money1=50 and the balance is 30, the dollars alert
	 * appears. If money1=0 and money2=20 against a piastre balance of 10, the piastres alert
	 * appears.
	 */
	public void sendGift(String giftname){
        flagSending=true;
		int money1 = getGiftMoney1(giftname);
		int money2 = getGiftMoney2(giftname);
		
		if( (money1 >=0 && ServiceLocator.getMapState().getMoney1()<money1) || (money2>=0 && ServiceLocator.getProfileState().getMoney2()<money2)) {
			 WindowUtils.showNotEnoughMoneyAlert((money1>0)?WindowUtils.TYPE_DOLLARS:WindowUtils.TYPE_PIASTRES);
			 flagSending=false;
			 return;
		}
    	// There is no break, so if several presents share the name, the last one wins.
    	HashMap<String,Object> present = ServiceLocator.getMapObjectInfo().info(giftname);
        ArrayList<Object> allPresents = ServiceLocator.getMapObjectInfo().getAllPresents();
        HashMap<String, Object> presentDesc = null;
    	
        for(int i=0;i<allPresents.size();i++){
            HashMap<String,Object> type = (HashMap<String,Object>)allPresents.get(i);
            String g = (String)type.get("name");
            if(g.equals(giftname))
                presentDesc = type;
        }
    	
    	HashMap<String,Object> resources = (HashMap<String,Object>)present.get("resources");
    	
    	// Every resource must pass canApplyResource before anything is sent. On failure, the
    	// alert's button closes this dialog and the parent dialog, if any.
    	if(present.containsKey("resources") && resources.size()>0){
    		ProfileStateSevice profile = ServiceLocator.getProfileState();
    		for(String res : resources.keySet()){
                int resCount = AndroidHelpers.getIntValue(resources.get(res));
    			if(profile.getResourceManager().canApplyResource(res, resCount) == false){
    				WindowUtils.showNotEnoughResourcesAlert(new AlertLayer.OnClickListener(){
                        public void onClick() {
                            WDDismissDialog();
                            if(mParentDialog!=null)
                                mParentDialog.dismiss();
                        }
                    }, true);
                    flagSending=false;
    				return;
    			}
			}
    	}

        // A missing or non-Integer level is treated as 1.
        Object level = present.get("level");
        int giftLevel = level instanceof Integer?(Integer)level:1;
        if(giftLevel>ServiceLocator.getProfileState().getLevel()){
            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error),CCDirector.theApp.getString(R.string.soc_E_unableSendGiftText1),CCDirector.theApp.getString(R.string.buttonCloseText),null);
            flagSending=false;
            return;
        }

        // Final copies let the anonymous callback read these locals.
        final HashMap<String, Object> finalPresentDesc = presentDesc;
        final HashMap<String, Object> finalResources = resources;

        // flagSending stays true until one of the two callbacks runs.
        ServiceLocator.getSocial().gifts().sendGift(playerId,giftname,new SocialManager.SocialDelegate() {
            @Override
            public void onSuccess(Object result) {
                if(mDelegate!=null) {
                    mDelegate.onSuccess();
                }
                ProfileStateSevice m = ServiceLocator.getProfileState();
                // At most one currency is charged, with dollars preferred. The charge happens only
                // if the balance still covers it when the callback runs. count_gift_sent is
                // increased only in these two branches.
                if(money1>0 && m.getMoney1()>=money1){
                    m.applyMoney1(-money1);
                    AchievementsLogic.sharedLogic().addValue(1,"count_gift_sent");
                }else if(money2>0 && m.getMoney2()>=money2){
                    m.applyMoney2(-money2);

                    LogManager.instance().logEvent("egi","type","gift","cost",money2,"itemId",giftname);
                    AchievementsLogic.sharedLogic().addValue(1,"count_gift_sent");
                }

                boolean hasRes = false;

                // Each listed resource amount is passed to applyResource. hasRes then marks the
                // gift as not free for the counters below.
                if(present.containsKey("resources") && finalResources.size()>0){
                    HashMap<String,Object> resources = (HashMap<String,Object>)present.get("resources");
                    hasRes = true;
                    for(String res : resources.keySet()){
                        int resCount = AndroidHelpers.getIntValue(resources.get(res));
                        ServiceLocator.getProfileState().getResourceManager().applyResource(res, resCount);
                    }
                }

                // Group counters accept a single String or a list. Group "flowers" increments
                // "count_flowers_gifts_sent".
                if(finalPresentDesc!=null){
                    Object groups = finalPresentDesc.get("group");
                    if(groups!=null){
                        if(groups instanceof String){
                            AchievementsLogic.sharedLogic().addValue(1,
                                    "count_" + groups + "_gifts_sent");
                        }else if(groups instanceof ArrayList){
                            for(String group : ((ArrayList<String>) groups)){
                                AchievementsLogic.sharedLogic().addValue(1,
                                        "count_" + group + "_gifts_sent");
                            }
                        }
                    }
                }

                // A gift is free when both prices are zero and it has no resources. freeCount is
                // read before the increment so the seed below uses the earlier total.
                if(money1==0 && money2==0 && !hasRes) {
                    ServiceLocator.getProfileState().applyExp(getGiftExp(giftname));

                    AchievementsLogic logic = AchievementsLogic.sharedLogic();
                    int freeCount = (int)logic.valueForCounter("count_freegift_sent");
                    logic.addValue(1,"count_freegift_sent");


                    // When the achievement counter is still 0 and send_free_gift1 is unlocked, it
                    // is seeded with the earlier total and then incremented. With 4 earlier free
                    // gifts it becomes 4, then 5.
                    if(logic.valueForCounter("count_achi_freegift_sent") == 0){
                        if(logic.isUnlocked("send_free_gift1")){
                            logic.setValue(freeCount,"count_achi_freegift_sent");
                        }
                    }
                    logic.addValue(1,"count_achi_freegift_sent");

                    // The time of the last free gift is stored as custom data on the recipient.
                    ServiceLocator.getSocial().setPlayerCustomData(playerId,"lastFreeGiftTime",TimeSource.timeStatic());
                } else {
                    // Paid gifts seed their achievement counter in the same way, from
                    // count_send_paid_gift, before the increment.
                    AchievementsLogic logic = AchievementsLogic.sharedLogic();
                    int paidCount = (int)logic.valueForCounter("count_send_paid_gift");
                    if(logic.valueForCounter("count_achi_paid_gift_sent") == 0){
                        if(logic.isUnlocked("send_paid_gift1")){
                            logic.setValue(paidCount,"count_achi_paid_gift_sent");
                        }
                    }
                    logic.addValue(1,"count_achi_paid_gift_sent");
                }

                AlertLayer.showAlert(CCDirector.theApp.getResources().getString(R.string.gratsTitleText),
                    CCDirector.theApp.getResources().getString(R.string.soc_giftSentText),
                    CCDirector.theApp.getResources().getString(R.string.buttonOkText),null);

                // Refreshes the label with the same 10-minus formula used when the dialog was
                // built.
                String freeGiftsCount = CCDirector.theApp.getResources().getString(R.string.soc_freeGiftsCount);
                int giftsCount = 10-ServiceLocator.getSocial().gifts().freeGiftsCount();
                freeGiftsCountLayout.setText(String.format(freeGiftsCount,giftsCount));
                flagSending=false;
            }

            @Override
            public void onError() {
                flagSending=false;
                if(mDelegate!=null)
                    mDelegate.onFail();
            }
        });
    }
    /**
     * Only plays the click sound. Touch dispatch is restored in the cancel listener itself.
     */
    private void callClose(){
    	SoundSystem.playSound(R.raw.mouse_click);
    }
    
    /**
     * Scans all presents, not only the filtered list. Only a String value equal to "true" counts.
     * A Boolean true fails the cast, is caught and returns false.
     */
    private boolean isGiftNew(String giftname){
    	ArrayList<Object> allPresents = null;
        allPresents = ServiceLocator.getMapObjectInfo().getAllPresents();
        
    	for(int i=0;i<allPresents.size();i++){
    		HashMap<String,Object> type = (HashMap<String,Object>)allPresents.get(i);
    		String g = (String)type.get("name");
            if(g.equals(giftname)){
                if(type.containsKey("new")) {
                    try {
                        String a = (String) type.get("new");
                        boolean newVal = a.equals("true");
                        if (newVal) {
                            return true;
                        }
                    } catch (Exception ex) {
                        return false;
                    }
                }
            }
    		
    	}
		return false;
    }
    
    /**
     * Set by the first grid item click. While it is true, later item clicks return at once.
     */
    private boolean itemClicked = false;
    /**
     * True from the start of sendGift until a check fails or a social callback runs. It blocks
     * every present button in the grid.
     */
    private boolean flagSending = false;
    /**
     * Filled lazily by updateGiftList. The adapter, getGifts and createLandScapeDialog read it.
     */
    private ArrayList<Object> _gifts=null;

    @Override
	public void initDialogFail() {
		super.initDialogFail();
		showed=false;
	}

}
