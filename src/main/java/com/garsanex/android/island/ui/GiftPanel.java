/*
 * Shows a modal gift panel over the cocos2d game with three tabs: gifts the player has received,
 * stored gifts that can be placed, and stored map gifts grouped by name. showDialog uses a static
 * flag so only one panel opens at a time, and it posts construction to the OpenGL view. The
 * orientation callbacks pick layouts and call makeDialog, which wires the tab buttons, the close
 * button, the dismiss, cancel and show listeners, and an observer for friend changes. Each refresh
 * asks the social gift service for the list asynchronously. refreshEnd then loads the shared
 * cellList for the active tab and binds one of three adapters, all of which read that same list.
 * The static activeTab and activePosition persist after the panel closes, so it reopens on the
 * same tab and near the same row.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class GiftPanel extends WindowDialog
{
	/**
	 * Static, so the first visible row outlives the dialog. It is saved from
	 * getFirstVisiblePosition on dismiss and after taking a gift, reset to 0 on a tab switch, and
	 * applied with setSelection in makeDialog and refreshEnd.
	 */
	private static int activePosition = 0; //значение позиции своиства Selection в GridView
	/**
	 * Index into tabid and into the switch in refreshEnd. It is set from the clicked button's
	 * index inside the RadioGroup, so the child order in the layout must match tabList, tabStore
	 * and tabMapStore.
	 */
	private static int activeTab = 0;   //0,1,2 - значения вкладки "Мне", "В магазине", "На карте"
	
    private GridView mGridView;
    private GridViewAdapter mAdapter;
    private ChooseGiftCellGridViewAdapter mCAdapter;
    private ChooseMapGiftCellGridViewAdapter mMapAdapter;
    /**
     * Shared by all three adapters and replaced by refreshEnd on every refresh. Rows are
     * string-keyed maps: received gifts use keys such as "id", "uid", "giftCode", "ctime" and
     * "isTaken", and stored gifts use "name" and, for map gifts, "uniq".
     */
    private ArrayList<HashMap<String, Object>> cellList;
	/**
	 * Registered in makeDialog and removed in the dismiss listener, so it only fires while a panel
	 * built by makeDialog is on screen.
	 */
	private NotificationObserver mFriendsChangedObserver;
	
    private final static int tabList = 0;		//вкладка "Мне"
    private final static int tabStore = 1;		//вкладка "В магазине"
    private final static int tabMapStore = 2;	//вкладка "На карте"   
    /**
     * Radio button ids in tab order; tabs.check(tabid[activeTab]) uses them to restore the checked
     * button when the content is rebuilt.
     */
    private final int[] tabid = { R.id.RB01, R.id.RB02, R.id.RB03};
	
  //Флаг, показывающий, что вкладка была переключена
    private boolean tabChanged = false;

  //Флаг, показывающий, было ли появление окошка с предупреждением на удаление подарка
	private boolean mRemoveGiftAlertShowed = false;

  //Флаг, показывающий, что панель подарков уже открыта
    private static boolean showed	= false;
    
    /**
     * Read by makeDialog and GridViewAdapter.getView. Both orientation callbacks overwrite these
     * two fields before calling makeDialog, so the initial values only matter if neither callback
     * has run.
     */
    int mLayout = R.layout.gift_view;
    int mCellLayout = R.layout.my_gift_cell;
    
    /**
     * Guards against stacking panels: showed is set before the post, so a second call before the
     * panel is dismissed or fails to init returns at once. Building the dialog is posted to the
     * OpenGL view, so it runs on the UI thread rather than the caller's thread.
     */
    public static void showDialog()
    {
    	if (showed)
    		return;
    	
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new GiftPanel();
            }
        });
    }
    
    public GiftPanel()
    {
        createDialog();
    }
    
	/**
	 * Sends the fixed "gift_send_back" gift to toPlayer. Only on success does it show the
	 * congratulation alert, remove the received gift with this id and refresh. On error nothing
	 * happens, so the gift stays in the list.
	 */
	public void sendGiftBack(final String toPlayer, final String id) {
		ServiceLocator.getSocial().gifts().sendGift(toPlayer, "gift_send_back", new SocialManager.SocialDelegate(){
			public void onSuccess(Object result){
				AlertLayer.showAlert(CCDirector.theApp.getResources().getString(R.string.gratsTitleText),
						CCDirector.theApp.getResources().getString(R.string.soc_giftSentText), CCDirector.theApp.getResources().getString(R.string.buttonOkText), null);
				ServiceLocator.getSocial().gifts().removeGift(id);
				refreshList();
			}
			
			public void onError(){
			}
		});
	}
	
    /**
     * Groups rows by "name" and counts the duplicates, keeping first-seen order. Example: names
     * [palm, rock, palm] become [{name: palm, count: 2}, {name: rock, count: 1}]. Output rows hold
     * only "name" and "count"; other keys of the input rows are not carried over. Each lookup
     * scans res linearly.
     */
    public ArrayList<HashMap<String, Object>> convert(ArrayList<HashMap<String, Object>> input){
    	ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
    	for (HashMap<String, Object> element : input){
    		String idx = (String)element.get("name");
       		HashMap<String, Object> cur = new HashMap<String, Object>();
    		// res never holds two entries with the same name, so at most one entry matches even
    		// though the loop does not stop early.
    		for(HashMap<String, Object> e : res){
    			if (((String)e.get("name")).equals(idx)){
    				cur = e;
    			}
    		}
    		// A freshly created map is empty, so size 0 means no group exists yet for this name
    		// and one is started with count 1.
    		if (cur.size() == 0){
    			cur.put("name", idx);
    			cur.put("count", new Integer(1));
    			res.add(cur);
    		}else{
    			// Increments the count of the existing group in place; cur is the same map object
    			// already held in res, so res needs no re-insert.
    			cur.put("count", new Integer(AndroidHelpers.getIntValue(cur.get("count")) + 1));
    		}
    	}
    	return res;
    }
    
    /**
     * Returns the "money1" value from the object info for giftName; a missing or non-Integer value
     * gives 0.
     */
    public int getGiftMoney1(String giftName){
    	HashMap<String, Object> eInfo = ServiceLocator.getMapObjectInfo().info(giftName);
    	Object t = eInfo.get("money1");
    	return t instanceof Integer ? (Integer)t : 0;
    }
    
    /**
     * Same lookup as getGiftMoney1, but for the "money2" key.
     */
    public int getGiftMoney2(String giftName){
    	HashMap<String, Object> eInfo = ServiceLocator.getMapObjectInfo().info(giftName);
    	Object t = eInfo.get("money2");
    	return t instanceof Integer ? (Integer)t : 0;
    }
    
    /**
     * Same lookup again, for the "exp" key; a missing or non-Integer value gives 0.
     */
    public int getGiftExp(String giftName){
    	HashMap<String, Object> eInfo = ServiceLocator.getMapObjectInfo().info(giftName);
    	Object t = eInfo.get("exp");
    	return t instanceof Integer ? (Integer)t : 0;
    }

    /**
     * Определение типа цены постройки.
     * @param buildType тип постройки, для которой нужно определить тип цены
     * @return 0 - цена не задана; 1 - задана цена money1; 2 - задана цена money2
     */
	public int itemPriceType(String buildType) {
		// money1 wins: with money1 = 50 and money2 = 10 the result is 1. money2 is consulted only
		// when money1 is 0, missing or negative. Negative prices count as not set.
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildType);
		int cost = (info.get("money1") instanceof Integer) ? (Integer)info.get("money1") : 0;
        int cost2 = (info.get("money2") instanceof Integer) ? (Integer)info.get("money2") : 0;

        if (cost > 0) return 1;
        if (cost2 > 0) return 2;
        
        return 0;
    }

    /**
     * Получение цены постройки
     *
     * @param buildType тип постройки, для которой требуется узнать ценник
     * @return строка, содержащая число, соответствуещее ценнику предмета
     */
    public String itemPrice (String buildType){
    	HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildType);
        int cost = (info.get("money1") instanceof Integer) ? (Integer)info.get("money1") : 0;
        int cost2 = (info.get("money2") instanceof Integer) ? (Integer)info.get("money2") : 0;
        String priceText = "";
        cost = Math.round(1.0f * cost);
        
        // Same precedence as itemPriceType. Example: money1 = 0 and money2 = 7 gives "7"; both 0
        // gives the localized free text. If money1 is 0 and money2 is negative, neither branch
        // sets the text and the result stays empty.
        if (cost > 0) {
            priceText = String.valueOf(cost);
        }
        else if (cost2 > 0) {
        	cost2 = Math.round(1.0f * cost2);
        	if (cost2 > 0)
        		priceText = String.valueOf(cost2);
        }
        else{
            priceText = CCDirector.theApp.getString(R.string.soc_freePriceText);
        }
        return priceText;
    }

	@Override
	public void initDialogFail()
	{
		// Clears showed after a failed init so that a later showDialog call can try again;
		// otherwise the static flag would block the panel until restart.
		super.initDialogFail();
		showed = false;
	}

	@Override
	public void createLandScapeDialog()
	{
		// Landscape layouts; the same gift_view pair as the field defaults.
		mLayout = R.layout.gift_view;
		mCellLayout = R.layout.my_gift_cell;
		makeDialog();
	}

	@Override
	public void createPortraitDialog()
	{
		// Portrait variants of the panel and the received-gift cell; makeDialog and
		// GridViewAdapter pick them up from these fields.
		mLayout = R.layout.gift_view_port;
		mCellLayout = R.layout.my_gift_cell_port;
		makeDialog();
	}

    /**
     * Метод, в котором заполняется содержимое окна.
     */
	private void makeDialog()
	{
		// Replaces the whole content view, so the grid and the three adapters are recreated each
		// time makeDialog runs, for example after an orientation change.
		dialog().setContentView(mLayout);

        mGridView = (GridView) dialog().findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        mCAdapter = new ChooseGiftCellGridViewAdapter(CCDirector.sharedDirector().getActivity());
        mMapAdapter = new ChooseMapGiftCellGridViewAdapter(CCDirector.sharedDirector().getActivity());

        // Applies the saved position early; refreshEnd applies it again once an adapter with data
        // is attached.
        mGridView.setSelection(activePosition);

        final RadioGroup tabs = (RadioGroup) dialog().findViewById(R.id.tabs);
        // Each radio child gets its own listener. The tab index comes from the child's position in
        // the group, not from its id.
        for(int i=0; i<tabs.getChildCount(); ++i){
            tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabChanged = true;
                    activeTab = tabs.indexOfChild(v);
                                                        //стираем значение первого видимого элемента в gridview при переключении вкладок
                    activePosition = 0;
                    mGridView.setSelection(activePosition);
                    
                    SoundSystem.playSound(R.raw.mouse_click);
                    // The new tab's data arrives asynchronously; refreshEnd swaps the adapter and
                    // the header text when the request finishes or fails.
                    refreshList();
                }
            });
        }
        // Restores the saved tab's checked state. check does not invoke the children's click
        // listeners, so the explicit refreshList below is what loads the data.
        tabs.check(tabid[activeTab]);
        refreshList();
		
		Button but_close = (Button) dialog().findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog.cancel runs the cancel listener and then dismisses, so the close button
				// goes through both listeners below.
				dialog().cancel();
			}
		});

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on the GL thread. It saves the scroll position, clears showed, drops taken
                // gifts from the service, resumes the director and posts a gift-count change.
                // Because showed is cleared only when this event runs, a showDialog call in
                // between still returns early.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activePosition = mGridView.getFirstVisiblePosition();
                        showed = false;

                        ServiceLocator.getSocial().gifts().removeTakenGifts();

                        CCDirector.sharedDirector().resume();
                        NotificationCenter.defaultCenter().postNotification("NotificationGiftCountChanged", null, null);
                    }
                });
                // Runs on the UI thread immediately, before the queued event, so no friend
                // notification can call refreshEnd on a dismissed dialog.
                NotificationCenter.defaultCenter().removeObserver(mFriendsChangedObserver);
                discard();
            }
        });

        // Runs only when the dialog is cancelled, for example by the close button, and not on a
        // plain dismiss. The click sound and the re-enabling of touch dispatch happen on the GL
        // thread.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialog) {
                appear();
            }
        });

		// The observer is registered each time makeDialog runs and removed on dismiss.
		mFriendsChangedObserver = new NotificationObserver("NotificationFriendsChanged") {
			@Override
			public void onMessage(Object who, Object data) {
				// Friend data drives the level, visit button, avatar and status icon in the
				// received tab. This rebinds the current tab from data the service already holds,
				// without a new request.
				refreshEnd();
			}
		};
		NotificationCenter.defaultCenter().addObserver(mFriendsChangedObserver);
        // Shown last, after every listener and the observer are in place, so onShow can trigger
        // appear on a fully wired dialog.
        dialog().show();
	}

	@Override
	public boolean canPortrait() {
		return true;
	}

    public void refreshEnd() {
        final TextView txt_gifts_count = (TextView)dialog().findViewById(R.id.txt_gifts_count);
        final ImageView nogifts = (ImageView)dialog().findViewById(R.id.giftLayer);
        final TextView emptyText = (TextView)dialog().findViewById(R.id.giftsEmptyText);
    	// The empty-text view is hidden by default; each tab's branch makes it visible only when
    	// that tab's list is empty. The nogifts image is set invisible in every branch.
    	emptyText.setVisibility(View.INVISIBLE);

        mGridView.setSelection(activePosition);

        switch(activeTab)
        {
            case tabList: {//gift list
                // Single column. The header number comes from the service's getGiftsCount, not
                // from cellList.size().
                cellList = ServiceLocator.getSocial().gifts().getGiftList();
                mGridView.setNumColumns(1);
                mGridView.setAdapter(mAdapter);
                // Invalidation makes the grid re-read getCount and rebuild its cells from the new
                // cellList.
                mAdapter.notifyDataSetInvalidated();

                if (cellList != null && cellList.size() > 0) {
                        nogifts.setVisibility(View.INVISIBLE);
                        txt_gifts_count.setText(String.format(CCDirector.theApp.getString(R.string.gift_you_tab_list), ServiceLocator.getSocial().gifts().getGiftsCount()));

                } else {
                    nogifts.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(Game.getStringById("giftsNewGiftsEmptyText")); 
                        txt_gifts_count.setText(R.string.soc_emptyGiftListText);
                }

        		//если список друзей еще не создан, т.е. мы заходим в окно с подарками с самого начала игры, и пока панель подарков висит, список друзей все равно проверяется
        		if (!ServiceLocator.getSocial().hasFriendList())
        			ServiceLocator.getSocial().checkFriendsNeedUpdate();
        	break;
            }
            case tabStore: //gift store
            {
                // Two columns in landscape, one in portrait. The list is re-read on every refresh,
                // so placing a gift is reflected the next time the panel loads.
                cellList = ServiceLocator.getSocial().gifts().getStoredGifts();
                if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    mGridView.setNumColumns(2);
                } else {
                    mGridView.setNumColumns(1);
                }

                mGridView.setAdapter(mCAdapter);
                mCAdapter.notifyDataSetInvalidated();

                // The header counts pieces, not kinds. Example: two rows with stored counts 3 and
                // 2 show 5.
                int giftCount = 0;
                for (int i = 0; i<cellList.size(); i++)
                {
            		giftCount+=ServiceLocator.getSocial().gifts().getStoredGiftCount(cellList.get(i).get("name").toString());
                }
                    if (cellList != null && cellList.size() > 0) {
                        nogifts.setVisibility(View.INVISIBLE);
                        txt_gifts_count.setText(String.format(CCDirector.theApp.getString(R.string.gift_you_tab_store), giftCount));
                    } else {
                        nogifts.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(Game.getStringById("giftsGiftStoreEmptyText"));
                        txt_gifts_count.setText(R.string.soc_emptyGiftStoreText);
                    }
            }
            break;
            case tabMapStore: {
                // The header uses cellList.size(), the raw row count before convert groups it.
                // Example: three rows for two names show 3, while the grid shows two cells with
                // counts 2 and 1.
                cellList = ServiceLocator.getSocial().gifts().getStoredMapGifts();
                if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    mGridView.setNumColumns(2);
                } else {
                    mGridView.setNumColumns(1);
                }
                mGridView.setAdapter(mMapAdapter);
                mMapAdapter.notifyDataSetInvalidated();
                if (cellList != null && cellList.size() > 0) {
                    nogifts.setVisibility(View.INVISIBLE);
                    txt_gifts_count.setText(String.format(CCDirector.theApp.getString(R.string.gift_you_tab_store), cellList.size()));
                } else {
                    nogifts.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(Game.getStringById(R.string.map_gifts_empty_text));
                    txt_gifts_count.setText(R.string.soc_emptyGiftStoreText);
                }
            }
            break;
        }
	}

    public void refreshList(){
        //запрос списка подарков, после получения ответа (или ошибки) вызывается refreshEnd()
        ServiceLocator.getSocial().gifts().getGiftList(new SocialManager.SocialDelegate() {
            // The result argument is ignored. refreshEnd reads the lists from the gift service
            // itself, so after an error it shows whatever the service already holds.
            @Override
            public void onSuccess(Object result) {
                refreshEnd();
            }

            @Override
            public void onError() {
                refreshEnd();
            }
        });
    }

    /**
     * An untaken gift for which isPiastreGift holds needs a Yes before removal, and the refresh
     * happens only then. Any other gift is removed and refreshed at once. Together with the delete
     * button's own prompt, an untaken piastre gift can therefore ask twice.
     */
    private void actionRemoveGift(final String giftId, boolean isTaken) {
        if (ServiceLocator.getSocial().gifts().isPiastreGift(giftId) && !isTaken) {
            String title = Game.getStringById(R.string.warningTitleText);
            String message = Game.getStringById(R.string.remove_gift_confirmation);
            String ok = Game.getStringById(R.string.buttonYesText);
            String cancel = Game.getStringById(R.string.buttonNoText);
            AlertLayer.showAlert(title, message, ok, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    ServiceLocator.getSocial().gifts().removeGift(giftId);
                    refreshList();
                }
            }, cancel, null, true);
        }else {
            ServiceLocator.getSocial().gifts().removeGift(giftId);
            refreshList();
        }
    }

    /**
     * Saves the first visible row before refreshing, so the rebuilt list stays near the gift that
     * was just taken.
     */
    private void actionTakeGift(final String giftUid, final String fromPlayer) {
        ServiceLocator.getSocial().gifts().takeGift(giftUid, fromPlayer);
        activePosition = mGridView.getFirstVisiblePosition();
        refreshList();
    }

	/**
	 * The uniq value sent to the service is looked up again by name among the stored map gifts.
	 * When several rows share the name, the last one's uniq is used, and a result of 0 ends the
	 * method with no feedback.
	 */
	private void actionPlaceToMap(final String giftname, final Long unique){
        //Получение уникального кода подарка по его имени
        long uniq_tmp = 0;
        ArrayList<HashMap<String, Object>>cl = ServiceLocator.getSocial().gifts().getStoredMapGifts();
        for (HashMap<String, Object> element : cl){
            if (((String)element.get("name")).equals(giftname)) uniq_tmp = AndroidHelpers.getLongValue(element.get("uniq"));
        }
        final Long uniq = uniq_tmp;

        //если не нашли подарка с уникальным кодом происходит выход
        if (uniq == 0) return;

        HashMap<String, Object> buildInfo = ServiceLocator.getMapObjectInfo().info(giftname);
        // A missing or non-Integer level defaults to 1. Example: level 5 against player level 4
        // shows the error alert and returns with the panel still open.
        int minLevel = (buildInfo.get("level") instanceof Integer) ? (Integer)buildInfo.get("level") : 1;
        boolean canBuild = minLevel <= ServiceLocator.getProfileState().getLevel();
        if(!canBuild) {
            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error),
                    CCDirector.theApp.getString(R.string.soc_unablePlaceGiftText),
                    CCDirector.theApp.getString(R.string.buttonCloseText), null);
            return;
        }

        // If the map controller refuses, nothing happens and the panel stays open. Otherwise the
        // return is queued on the GL thread and the panel is cancelled on the UI thread.
        if(ServiceLocator.getMap().getController().canConstructBuildingByName(giftname)){
                SoundSystem.playSound(R.raw.mouse_click);

                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ServiceLocator.getSocial().gifts().returnGiftToMap(AndroidHelpers.getLongValue(uniq));
                    }
                });

            dialog().cancel();
        }
    }

    /**
     * Same level gate as actionPlaceToMap. On success it posts "ActionPlaceBuilding" with the gift
     * name on the GL thread and cancels the panel, which runs the dismiss and cancel listeners.
     */
    private void actionPlace(final String giftname){
        HashMap<String, Object> buildInfo = ServiceLocator.getMapObjectInfo().info(giftname);
        int minLevel = (buildInfo.get("level") instanceof Integer) ? (Integer)buildInfo.get("level") : 1;
        boolean canBuild = minLevel <= ServiceLocator.getProfileState().getLevel();
        if(!canBuild) {
            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error),
                    CCDirector.theApp.getString(R.string.soc_unablePlaceGiftText),
                    CCDirector.theApp.getString(R.string.buttonCloseText), null);
            return;
        }

        if(ServiceLocator.getMap().getController().canConstructBuildingByName(giftname)){
                SoundSystem.playSound(R.raw.mouse_click);

            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, giftname);
                }
            });

            dialog().cancel();
        }
    }

    private void actionClose() {
        // The only work done on cancel besides re-enabling touch dispatch, which the cancel
        // listener does right after this.
        SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * Maps ids 1 to 7 to face1 to face7. Any other value, including 0 and negatives, gives face0.
     */
    public static int getAvatarImageID(int iID){
    	switch(iID){
		case 1:
			return R.drawable.face1;
		case 2:
			return R.drawable.face2;
		case 3:
			return R.drawable.face3;	
		case 4:
			return R.drawable.face4;
		case 5:
			return R.drawable.face5;
		case 6:
			return R.drawable.face6;
		case 7:
			return R.drawable.face7;
			
		default:
			return R.drawable.face0;
    	}
    }
    
    /**
     * Список полученных подарков
     */
    public class GridViewAdapter extends BaseAdapter {
        private Context mContext;
        
        public GridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
        	// A null cellList, as before the first refreshEnd, shows an empty grid.
        	return cellList == null ? 0 : cellList.size();
        }

        /**
         * Placeholder values; getView reads rows straight from cellList by position, so nothing
         * relies on these.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        public View getView(final int position, View v, ViewGroup parent) {
            View cell = v; 
            // Cells are recycled, so getView sets the visibility of the visit, get and send-back
            // buttons on every call instead of relying on the inflated defaults.
            if (cell == null) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // mCellLayout follows the current orientation, as set by createLandScapeDialog or
                // createPortraitDialog.
                cell = li.inflate(mCellLayout, parent, false);
            }
            ImageView imgBG = (ImageView)cell.findViewById(R.id.mygift_img_building_bg);
            ImageView imgAvatar = (ImageView)cell.findViewById(R.id.mygift_avatar);
            TextView  txtName = (TextView)cell.findViewById(R.id.mygift_playername);
            TextView  txtlvl = (TextView)cell.findViewById(R.id.mygift_playerlvl);
            TextView  txtLikes = (TextView)cell.findViewById(R.id.mygift_txt_likes);
            TextView  txtPresentName = (TextView)cell.findViewById(R.id.mygift_txt_presentname);
            TextView  txtSize = (TextView)cell.findViewById(R.id.mygift_txt_size);
            Button btnVisit = (Button)cell.findViewById(R.id.mygift_btn_visit);
            Button btnGet = (Button)cell.findViewById(R.id.mygift_btn_get);
            Button btnDelete = (Button)cell.findViewById(R.id.mygift_btn_delete);
            ImageView gift_playerlvlbg = (ImageView)cell.findViewById(R.id.mygift_playerlvlbg);
            gift_playerlvlbg.setVisibility(View.VISIBLE);
            Button btnSendBack = (Button)cell.findViewById(R.id.but_rec_gift);
            final HashMap<String, Object> info = cellList.get(position);
            final String giftCode = (String)info.get("giftCode");
            final String playerId = (String)info.get("uid");
			final String giftId = (String)info.get("id");
			Long ctime = Long.valueOf((String)info.get("ctime"));
            // A "gift_send_back" code marks a gift returned by a friend; such a row hides the
            // send-back button and uses a fixed bone icon.
            final boolean send_back = giftCode.equals("gift_send_back");
            IslandSocialManager socMng = ServiceLocator.getSocial();
                String ll, nn, cc;
                int av;  
                ImageView ssI = (ImageView)cell.findViewById(R.id.sleepStatusImage);
                // For friends, the level is derived from their exp and the name, rating and avatar
                // come from social data. The pad check runs after the sleep check, so if both are
                // true the alarm image and a hidden visit button remain. Non-friends show the
                // anonymous name, face0, level "1" and "0" likes.
                if (socMng.isPlayerFriend(playerId)){
                    txtlvl.setVisibility(View.VISIBLE);
                    btnVisit.setVisibility(View.VISIBLE);
                    ssI.setVisibility(View.GONE);
                    
                    if (socMng.isPlayerSleep(playerId)){
                        btnVisit.setVisibility(View.GONE);
                        ssI.setVisibility(View.VISIBLE);
                    	try {
                        ssI.setImageBitmap(ServiceLocator.getContentService().getImage("padStatus.png"));
                    	} catch (Exception e) {
							e.printStackTrace();
	    				}      
                    }
                    if (socMng.isPlayerPad(playerId)){
                        btnVisit.setVisibility(View.GONE);
                        ssI.setVisibility(View.VISIBLE);
                    	try {
                        ssI.setImageBitmap(ServiceLocator.getContentService().getImage("alarmStatus.png"));
                    	} catch (Exception e) {
							e.printStackTrace();
	    				}    
                    }
                    gift_playerlvlbg.setVisibility(View.VISIBLE);
                    ll = String.valueOf(ServiceLocator.getProfileState().expToLevel(socMng.playerExp(playerId)));
                    nn = socMng.playerPublicName(playerId);
                    cc = String.valueOf(socMng.playerRating(playerId));
                    av = WindowUtils.avatarId(socMng.playerAvatar(playerId));
                }else{
                    txtlvl.setVisibility(View.INVISIBLE);
                    btnVisit.setVisibility(View.INVISIBLE);
                    gift_playerlvlbg.setVisibility(View.INVISIBLE);
                    nn = mContext.getResources().getString(R.string.anonymousText);
                    av = R.drawable.face0; 
                    ll = "1";
                    cc = "0";
                }

                txtlvl.setText(ll);
                txtName.setText(nn);
                txtLikes.setText(cc);
                imgAvatar.setImageResource(av);
            
            // A missing or non-Boolean "isTaken" value counts as not taken.
            final Boolean isTaken = (info.get("isTaken") instanceof Boolean) ? (Boolean)info.get("isTaken") : false;
            //если подарок был отправлен назад и уже взят - его кнопки скрываются
            if (send_back){            	
            	if(isTaken){
					btnSendBack.setVisibility(View.INVISIBLE);
					btnGet.setVisibility(View.INVISIBLE);
				}else{
					btnSendBack.setVisibility(View.INVISIBLE);
					btnGet.setVisibility(View.VISIBLE);				
				}
				

                txtPresentName.setText(Game.getStringById(giftCode));
                txtSize.setVisibility(View.INVISIBLE);

                try {
                    imgBG.setImageBitmap(ServiceLocator.getContentService().getImage("icons/resources/bone.png"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                else
            {
                //если подарок уже взят и даритель в друзьях - отрисовывается кнопка "вернуть", иначе - кнопка "забрать"
                if (isTaken && socMng.isPlayerFriend(playerId)) {
                    btnSendBack.setVisibility(View.VISIBLE);
                    btnGet.setVisibility(View.INVISIBLE);
                } else {
                    btnSendBack.setVisibility(View.INVISIBLE);
                    btnGet.setVisibility(View.VISIBLE);
                }

				HashMap<String, Object> gi = ServiceLocator.getMapObjectInfo().info(giftCode);
				txtPresentName.setText(Game.getStringById(giftCode));
				txtSize.setText(String.format(CCDirector.theApp.getString(R.string.gift_size), gi.get("size"), gi.get("size")));

				String icon = (String) gi.get("icon");
				if (icon != null) {
					try {
						imgBG.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + icon));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            }

            //если подарок был уже взят его кнопка "Взять" скрывается
			if(isTaken){
				btnGet.setVisibility(View.INVISIBLE);
			}else{
				btnGet.setVisibility(View.VISIBLE);
			}

			// For send-back gifts this reads the info for "gift_send_back"; the size text is set
			// but stays invisible because of the earlier branch.
			HashMap<String, Object> gi = ServiceLocator.getMapObjectInfo().info(giftCode);
			txtPresentName.setText(Game.getStringById(giftCode));
			txtSize.setText(String.format(CCDirector.theApp.getString(R.string.gift_size), gi.get("size"), gi.get("size")));

			String icon = (String) gi.get("icon");
			if (icon != null) {
                try {
                    imgBG.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(giftCode)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

            // The tag carries the giver's id. The panel is cancelled before the game travels to
            // that player.
            btnVisit.setTag(playerId);
            btnVisit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog().cancel();
                    ServiceLocator.getGameService().gotoPlayer((String)v.getTag());
                }
            });
            // The tag carries the gift id; the giver's id is captured from this row for takeGift.
            btnGet.setTag(giftId);
            btnGet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionTakeGift((String) v.getTag(), playerId);
                }
            });

            final String presentId = giftId;
            btnDelete.setTag(giftId);
			final boolean isTakenFinal = isTaken;
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// The confirmation appears at most until the first Yes in this panel instance.
					// After that, mRemoveGiftAlertShowed stays true and later deletes skip it.
					// Taken gifts never prompt here.
					if (mRemoveGiftAlertShowed || isTakenFinal)
					{
						actionRemoveGift((String)v.getTag(), isTakenFinal);
						return;
		            }

                    String title = Game.getStringById(R.string.warningTitleText);
                    String message = Game.getStringById(R.string.delete_gift_confirm);
                    String ok = Game.getStringById(R.string.buttonYesText);
                    String cancel = Game.getStringById(R.string.buttonNoText);
                    AlertLayer.showAlert(title, message, ok, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
							actionRemoveGift((String)v.getTag(), isTakenFinal);
							mRemoveGiftAlertShowed = true;
	                    }
                    }, cancel, null, true);
                }
            });

            btnSendBack.setTag(presentId);
            btnSendBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the gift chooser for the same player. Only a successful send removes
                    // this received gift and refreshes; a failure leaves everything as is.
                    ChooseGiftWindow.show(playerId, null, new ChooseGiftWindow.GiftSendDelegate() {
                        @Override
                        public void onSuccess() {
                            ServiceLocator.getSocial().gifts().removeGift(presentId);
                            refreshList();
                        }

                        @Override
                        public void onFail() {

                        }
                    });
				}
            });

            return cell;
        }
    }
    
    /**
     * Список подарков в магазине
     */
    public class ChooseGiftCellGridViewAdapter extends BaseAdapter {
        private Context mContext;
        
        public ChooseGiftCellGridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
        	return cellList == null ? 0 : cellList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        public View getView(int position, View v, ViewGroup parent) {
            View cell = v; 
            if (cell == null) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = li.inflate(R.layout.choose_gift_cell, parent, false);
            }
            ImageView imgBG = (ImageView)cell.findViewById(R.id.gift_img_building_bg);
            ImageView imgCostIcon = (ImageView)cell.findViewById(R.id.gift_img_cost_icon);
            TextView txtName = (TextView)cell.findViewById(R.id.gift_txt_name);
            TextView txtLevel = (TextView)cell.findViewById(R.id.gift_txt_level);
            TextView txtCost = (TextView)cell.findViewById(R.id.gift_txt_cost);
            Button presentButton = (Button)cell.findViewById(R.id.gift_btn_present);
            ImageView imgBuildLock = (ImageView)cell.findViewById(R.id.gift_img_buildlock);
            imgCostIcon.setVisibility(View.GONE);
            // Stored-gift rows are keyed by "name", which is also the object type for the info
            // lookup.
            final String buildType = (String)cellList.get(position).get("name");

            
            final HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildType);
        	int minLevel = (Integer)info.get("level"); 

            txtLevel.setText(String.format("%s: %d", CCDirector.theApp.getString(R.string.soc_levelText), minLevel));
            // The lock only marks the cell. Example: required level 10 with the player at 8 shows
            // the lock, the button stays clickable, and actionPlace then shows the error alert.
            if (minLevel > ServiceLocator.getProfileState().getLevel()){
            	imgBuildLock.setVisibility(View.VISIBLE);
            }
            else
            	imgBuildLock.setVisibility(View.INVISIBLE);

			// The piece count comes from the service for this type, the same figure summed into
			// the tab header.
			txtCost.setText(String.format("%d %s", ServiceLocator.getSocial().gifts().getStoredGiftCount(buildType), CCDirector.theApp.getString(R.string.soc_pcsText)));
        	txtName.setText(Game.getStringById(buildType));

            String icon = (String)info.get("icon");
            if (icon != null) {
                try {
                    imgBG.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildType)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            presentButton.setText(CCDirector.theApp.getString(R.string.actionPlace));
            // The tag carries the object type so that the shared listener does not depend on the
            // recycled cell's position.
            presentButton.setTag(buildType);
            presentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	actionPlace((String)v.getTag());
                }
            });
            
            return cell;
        }
    }
    
    /**
     * Список подарков на карте
     */
    public class ChooseMapGiftCellGridViewAdapter extends BaseAdapter {
        private Context mContext;
        
        public ChooseMapGiftCellGridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
        	// The count is the number of distinct names after grouping. Example: three rows over
        	// two names give 2 cells, matching the indices used in getView.
        	return convert(cellList) == null ? 0 : convert(cellList).size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        public View getView(int position, View v, ViewGroup parent) {
            View cell = v; 
            if (cell == null) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = li.inflate(R.layout.choose_gift_cell, parent, false);
            }
            ImageView imgBG = (ImageView)cell.findViewById(R.id.gift_img_building_bg);
            ImageView imgCostIcon = (ImageView)cell.findViewById(R.id.gift_img_cost_icon);
            TextView txtName = (TextView)cell.findViewById(R.id.gift_txt_name);
            TextView txtLevel = (TextView)cell.findViewById(R.id.gift_txt_level);
            TextView txtCost = (TextView)cell.findViewById(R.id.gift_txt_cost);
            Button presentButton = (Button)cell.findViewById(R.id.gift_btn_present);
            ImageView imgBuildLock = (ImageView)cell.findViewById(R.id.gift_img_buildlock);
            imgCostIcon.setVisibility(View.GONE);
            // convert is recomputed here, and position indexes the grouped list, not cellList.
            HashMap<String, Object> tmp_info = convert(cellList).get(position);
            final String buildType = (String)tmp_info.get("name");
            Long unique = AndroidHelpers.getLongValue(tmp_info.get("uniq"));
            // A uniq of 0 is written as -1 into the button tag. actionPlaceToMap looks the value
            // up again by name, so the tag's number is not what reaches the service.
            if (unique == 0) unique = (long) -1;
            final Long uniq = unique;

            final HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildType);
            int minLevel = (Integer)info.get("level");

            txtLevel.setText(String.format("%s: %d", CCDirector.theApp.getString(R.string.soc_levelText), minLevel));
            if (minLevel > ServiceLocator.getProfileState().getLevel()){
                imgBuildLock.setVisibility(View.VISIBLE);
            }
            else
                imgBuildLock.setVisibility(View.INVISIBLE);

            // The count shown is the group size from convert, such as 2 for two stored rows of the
            // same name.
            txtCost.setText(String.format("%d %s", AndroidHelpers.getIntValue(tmp_info.get("count")), CCDirector.theApp.getString(R.string.soc_pcsText)));
            txtName.setText(Game.getStringById(buildType));

            String icon = (String)info.get("icon");
            if (icon != null) {
                try {
                    imgBG.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildType)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            presentButton.setText(Game.getStringById(R.string.actionPlace));
            // Packs the name and uniq into one tag separated by ";", for example "palm;-1". The
            // click handler splits it back into tag[0] and tag[1].
            presentButton.setTag(buildType+";"+String.valueOf(uniq));
            presentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String[] tag = ((String)v.getTag()).split(";");
                    final String giftname = tag[0];
                    Long uniq = AndroidHelpers.getLongValue(tag[1]);
                    actionPlaceToMap(giftname, uniq);
                }
            });

            return cell;
        }
    }
}
