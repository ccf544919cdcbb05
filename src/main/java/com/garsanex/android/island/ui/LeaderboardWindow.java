/*
 * Shows a paged leaderboard dialog over the cocos2d scene, with six player tabs and three clan
 * tabs. showDialog stops touch dispatch, pauses the director and posts construction through the GL
 * view. createLandScapeDialog then wires the tabs, the paging arrows, the Mine button and the
 * close button. Static fields keep the mode, the active tab and a start rank per tab across
 * openings. Each tab switch or page move updates activePositions and calls refreshList, whose
 * callback replaces cellList, invalidates ListViewAdapter and updates the page counter and arrows.
 * The adapter builds each row from map entries and changes the layout for clan tabs 6 and 7 versus
 * tab 8.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.social.RankManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.clans.ClanInfoWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class LeaderboardWindow extends WindowDialog{
	
	/**
	 * minPos and maxPos bound the 1-based ranks that paging can reach, so there are 250 / 10 = 25
	 * pages.
	 */
	private final static int minPos = 1;
	private final static int maxPos = 250;
	/**
	 * Guards against a second window; showDialog sets it, and initDialogFail and the dismiss
	 * listener clear it.
	 */
	private static boolean showed = false;
	/**
	 * One 1-based start rank per tab, indexed by activeTab; being static, each tab reopens on its
	 * last page.
	 */
	private static int [] activePositions = new int[]{1,1,1,1,1,1,1,1,1};
	/**
	 * Index 0–8 into tabid, strings, activePositions and RankManager.leaderBoards; 0–5 are player
	 * tabs, 6–8 are clan tabs.
	 */
	private static int activeTab = 0;
	private static int elementsCount = 10;
	private static boolean mIsClanView = false;	
	
	/**
	 * Order must match the radio buttons in R.id.tabs, because a clicked child's index becomes
	 * activeTab.
	 */
	private final int[] tabid = new int[]{R.id.RB01,R.id.RB02,R.id.RB03,R.id.RB04,R.id.RB05,R.id.RB06,R.id.RB07, R.id.RB08, R.id.RB09};
	private final int[] strings = new int[]{R.string.soc_leaderboard_rb01,R.string.soc_leaderboard_rb02,R.string.soc_leaderboard_rb03,R.string.soc_leaderboard_rb04,R.string.soc_leaderboard_rb05,R.string.soc_leaderboard_rb06, R.string.soc_leaderboard_rb07, R.string.soc_leaderboard_rb08, R.string.soc_leaderboard_rb09};

	private ListViewAdapter mAdapter = null;
	private Button btn_fleft = null;
	private Button btn_fright = null;
	private Button btn_left = null;
	private Button btn_right = null;
	/**
	 * Rows from the last successful fetch; the adapter reports zero rows while it is null.
	 */
	private ArrayList<HashMap<String,Object>> cellList = null;			
	private ListView mListView;	
		
		
	/**
	 * Touch dispatch is re-enabled by the close button and the cancel listener, so every path out
	 * of the dialog must reach one of them.
	 */
	public static void showDialog() {
		if(showed)
			return;
		showed = true;
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents( false );
		CCDirector.sharedDirector().pause();
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new LeaderboardWindow();
			}
		});
	}		
		
    public LeaderboardWindow() {
    	super();
    	createDialog();    	   
    }
    
    @Override
    public void initDialogFail() {
    	super.initDialogFail();
    	showed = false;
    }
    
	@Override
	public void createLandScapeDialog() {
		dialog().setContentView(R.layout.leaderboard_view);

		RelativeLayout layout = (RelativeLayout) dialog().findViewById(R.id.container_layout);
		
		mListView = (ListView) dialog().findViewById(R.id.listview);
		
		ServiceLocator.getSocial().checkAlarmClockStatus();
		mAdapter = new ListViewAdapter( CCDirector.sharedDirector().getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);	
		
		// Applies the stored mode, which may move activeTab into the visible group, checks that
		// tab and starts the first fetch.
		switchTabsVisibility(mIsClanView);
		
		final TextView lb_hint = (TextView)dialog().findViewById(R.id.leaderboard_hint);		
	
		Button findSelfButton = (Button)dialog().findViewById(R.id.btn_self);
		final RelativeLayout buttonSelfLayout = (RelativeLayout)dialog().findViewById(R.id.button_self_layout);

		//hide Mine button in clan tabs (except tab 8) when player has no clan
		if (ServiceLocator.getClanManager().getPlayerClanId() == null && mIsClanView && activeTab != 8)
		{
			buttonSelfLayout.setVisibility(View.GONE);
		}
		
		findSelfButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onFindSelfClick();				
			}
		});
		
		final RadioGroup tabsGroup = (RadioGroup) dialog().findViewById(R.id.tabs);
		// Every radio child gets the same listener; for tabs above 5 the hint key is built from
		// the index, e.g. tab 7 gives "leaderboard_hint_tab_7".
		for(int i=0;i<tabsGroup.getChildCount();i++) {
			tabsGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					activeTab = tabsGroup.indexOfChild(v);
					if (activeTab > 5)
					{
						lb_hint.setVisibility(View.VISIBLE);			
						lb_hint.setText(Game.getStringById("leaderboard_hint_tab_"+activeTab));
					}
					else
					{
						lb_hint.setVisibility(View.GONE);						
					}
					setupTitle();
					SoundSystem.playSound(R.raw.mouse_click);
					refreshList();
					// Сondition for visibility Mine button
					buttonSelfLayout.setVisibility(View.VISIBLE);					
					//hide Mine button in clan tabs (except tab 8) when player has no clan
					if (ServiceLocator.getClanManager().getPlayerClanId() == null && mIsClanView && activeTab != 8)
					{
						buttonSelfLayout.setVisibility(View.GONE);
					}					
				}
			});
		}	
		
		final Button switchTabs = (Button)dialog().findViewById(R.id.btn_switch_tabs);		
		if (mIsClanView)
		{
			switchTabs.setText(Game.getStringById("switch_to_players_top_button_text"));
		}
		else
		{
			switchTabs.setText(Game.getStringById("switch_to_clans_top_button_text"));
		}
		switchTabs.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// switchTabsVisibility below remaps activeTab: entering clan mode from tab 2
				// selects 6, and returning from tab 7 selects 0.
				mIsClanView = !mIsClanView;
				if (mIsClanView)
				{
					switchTabs.setText(Game.getStringById("switch_to_players_top_button_text"));
				}
				else
				{
					switchTabs.setText(Game.getStringById("switch_to_clans_top_button_text"));					
				}
				// Сondition for visibility Mine button
				buttonSelfLayout.setVisibility(View.VISIBLE);
				//hide Mine button in clan tabs (except tab 8) when player has no clan
				if (ServiceLocator.getClanManager().getPlayerClanId() == null && mIsClanView && activeTab != 8)
				{
					buttonSelfLayout.setVisibility(View.GONE);					
				}				
				switchTabsVisibility(mIsClanView);
			}
		});
	
		// Checks the tab kept from the last opening without triggering its click listener.
		tabsGroup.check(tabid[activeTab]);

		setupTitle();
		
		Button button = (Button)dialog().findViewById(R.id.but_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Touch dispatch is restored here and again in the cancel listener, since cancel
				// also fires for the back key.
				CCTouchDispatcher.sharedDispatcher().setDispatchEvents( true );
				dialog().cancel();
			}
		});
		
		btn_fleft = (Button)dialog().findViewById(R.id.btn_left_full);
		btn_fleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFullLeftClick();
			}
		});
		btn_left = (Button)dialog().findViewById(R.id.btn_left_single);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftClick();
			}
		});
		btn_right = (Button)dialog().findViewById(R.id.btn_right_single);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightClick();
			}
		});
		btn_fright = (Button)dialog().findViewById(R.id.btn_right_full);
		btn_fright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFullRightClick();
			}
		});
		
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The reset and discard run on the GL view's queue, not on the UI thread that
				// delivers onDismiss.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						showed = false;
						discard();
					}
				});
			}
		});
		
		dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
				        // Only plays the click sound; the dismiss that follows a cancel does the
				        // cleanup.
				        actionClose();
				        
				        CCTouchDispatcher.sharedDispatcher().setDispatchEvents( true );
					}
				});
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});
		
	    dialog().show();
	}
	
	
	/**
	 * Children 0–5 are the player tabs and 6–8 the clan tabs; one group is hidden and activeTab is
	 * clamped into the other.
	 */
	private void switchTabsVisibility(boolean isClan)
	{
		RadioGroup tabs = (RadioGroup)dialog().findViewById(R.id.tabs);
		final TextView lb_hint = (TextView)dialog().findViewById(R.id.leaderboard_hint);
		
		if (isClan)//hide personal top and show clan top
		{
			for(int i = 0;i < 6;i++)
			{
				tabs.getChildAt(i).setVisibility(View.GONE);
			}
			
			for(int i = 6;i < 9;i++)
			{
				tabs.getChildAt(i).setVisibility(View.VISIBLE);
			}
			
			// For example, activeTab 3 becomes 6, and its hint key becomes
			// "leaderboard_hint_tab_6".
			if (activeTab < 6) activeTab = 6;
			
			lb_hint.setVisibility(View.VISIBLE);			
			lb_hint.setText(Game.getStringById("leaderboard_hint_tab_"+activeTab));			
		}
		else//hide clan top and show personal top
		{
			lb_hint.setVisibility(View.GONE);

			for(int i = 0;i < 6;i++)
			{
				tabs.getChildAt(i).setVisibility(View.VISIBLE);
			}
			
			for(int i = 6;i < 9;i++)
			{
				tabs.getChildAt(i).setVisibility(View.GONE);
			}
			
			// Any clan tab falls back to tab 0 when switching to players.
			if (activeTab > 5) activeTab = 0;
		}
		
		setupTitle();		
		
		tabs.check(tabid[activeTab]);
		refreshList();	
	}
	
	
	/**
	 * Caption is a mode prefix, ": ", then the tab name from strings[activeTab], so strings must
	 * share tabid's order.
	 */
	private void setupTitle() {
		TextView cap = (TextView) dialog().findViewById(R.id.soc_lb_caption);
		if (mIsClanView)
		{
			cap.setText(Game.getStringById("soc_leaderboard_clans_text")+ ": "+Game.getStringById(strings[activeTab]));			
		}
		else
		{
			cap.setText(Game.getStringById("soc_leaderboard_text")+ ": "+Game.getStringById(strings[activeTab]));
		}
	}
    

	/**
	 * Requests elementsCount rows starting at the active tab's stored rank; the result arrives
	 * later through the delegate.
	 */
	public void refreshList() {
		ServiceLocator.getSocial().ranking().getRanking(RankManager.leaderBoards[activeTab], activePositions[activeTab], elementsCount, new SocialManager.SocialDelegate() {
			
			@Override
			public void onSuccess(Object object) {
				// Only a list result is applied; any other object leaves the current rows and
				// arrows as they are.
				if (object instanceof ArrayList<?>)
				{
					ServiceLocator.getSocial().checkAlarmClockStatus();
					cellList = (ArrayList<HashMap<String, Object>>) object;
					mAdapter.notifyDataSetInvalidated();
					
					TextView pagecount = (TextView) dialog().findViewById(R.id.soc_lb_pagecount);
					// Page is start / 10 + 1: start 1 gives page 1, 137 gives 14 and 241 gives 25,
					// shown against 250 / 10 = 25 pages.
					int page = (activePositions[activeTab]/elementsCount)+1;
					int pagecountc = (maxPos/elementsCount);
					pagecount.setText(String.format("%1$d/%2$d", page,pagecountc));
					refreshArrows();
				}
			}
			
			@Override
			public void onError() {
				// On error the shown rows are emptied, but a list that was never loaded stays
				// null.
				if (cellList!=null)
				{
					ServiceLocator.getSocial().checkAlarmClockStatus();
					cellList.clear();
					mAdapter.notifyDataSetInvalidated();
				}
			}
		});
	};
	
	private void actionClose()
	{
        SoundSystem.playSound(R.raw.mouse_click);		
	}
	
	private void onGotoFriend(String id)
	{
		ServiceLocator.getGameService().gotoPlayer(id);
		// Dismissing runs the dismiss listener, which resets showed once the player is shown.
		dialog().dismiss();
	}
	
	private void onFullLeftClick()
	{
		activePositions[activeTab] = minPos;
		refreshList();
	}
	private void onLeftClick()
	{
		// Steps back 10 and clamps to 1..240, e.g. 241 gives 231, 5 gives 1.
		activePositions[activeTab] = Math.min(Math.max(minPos,activePositions[activeTab]-elementsCount),maxPos-elementsCount);
		refreshList();
	}
	/**
	 * Unregistered players are sent to RegisterWindow; otherwise the player's rank on the active
	 * board selects the page, and errors are ignored.
	 */
	private void onFindSelfClick()
	{	
		if(!ServiceLocator.getSocial().isPlayerRegistered()){
			RegisterWindow.show(null);
			return;
		}
		ServiceLocator.getSocial().ranking().getPlayerRank(RankManager.leaderBoards[activeTab], new SocialManager.SocialDelegate() {
			
			@Override
			public void onSuccess(Object object) {
				if (object instanceof Integer)
				{
					int i = (Integer) object;
					// A rank of 251 shows an alert and leaves the page unchanged.
					if (i == 251)
					{
						Resources r = CCDirector.theApp.getResources();
						
						// In clan tabs other than 8 the message is about the clan; elsewhere it is
						// about the player.
						if (mIsClanView && activeTab != 8)
						{
							AlertLayer.showAlert(r.getString(R.string.infoTitleText), r.getString(R.string.clan_not_in_top_error),
									r.getString(R.string.buttonOkText), null);							
						}
						else
						{
							AlertLayer.showAlert(r.getString(R.string.infoTitleText), r.getString(R.string.soc_leaderboard_msg_sry),
							r.getString(R.string.buttonOkText), null);							
						}
					}
					else
					{
					// The start is the rank itself, clamped to 1..240, e.g. rank 137 shows ranks
					// 137–146 on page 14.
					activePositions[activeTab] = Math.min(Math.max(minPos,i),maxPos-elementsCount);
					refreshList();
					}
				}
			}
			
			@Override
			public void onError() {
			}
		});
	}
	private void onRightClick()
	{
		// Steps forward 10 and clamps to 1..241, e.g. 231 gives 241, and 241 stays 241.
		activePositions[activeTab] = Math.min(Math.max(minPos,activePositions[activeTab]+elementsCount),maxPos-elementsCount + 1);
		refreshList();
	}
	private void onFullRightClick()
	{
		// Start 241 is the last page, 25, showing ranks 241–250.
		activePositions[activeTab] = maxPos-elementsCount+1;
		refreshList();
	}	
	
	/**
	 * Uses the page formula from refreshList; page 1 disables both back arrows, page 25 both
	 * forward arrows, and pages between enable all four.
	 */
	private void refreshArrows()
	{
		int page = (activePositions[activeTab]/elementsCount)+1;
		int pagecount = (maxPos/elementsCount);
		if (page == 1) {
			btn_fleft.setEnabled(false);
			btn_left.setEnabled(false);
			btn_right.setEnabled(true);
			btn_fright.setEnabled(true);
		}
		else if( page == pagecount )
		{
			btn_fright.setEnabled(false);
			btn_right.setEnabled(false);
			btn_left.setEnabled(true);
			btn_fleft.setEnabled(true);
		}
		else if (page > 1 && page < pagecount) {
			btn_left.setEnabled(true);
			btn_fleft.setEnabled(true);
			btn_right.setEnabled(true);
			btn_fright.setEnabled(true);
		}	
	}

	/**
	 * Ranks 1–3 get gold, silver and bronze stars; everything else, including 0 for a missing
	 * position, gets the metal star.
	 */
	public static int getRankImageID (int pos) {
		switch (pos) {
		case 1:
			return (R.drawable.star_gold);
			
		case 2:
			return (R.drawable.star_silver);
		
		case 3:
			return (R.drawable.star_bronze);

		default:
			return (R.drawable.star_metal);
		}
	}
	
	
	/**
	 * Rows are read from the outer cellList by index; getItem and getItemId return placeholders,
	 * and getView reuses convertView when given.
	 */
	public class ListViewAdapter extends BaseAdapter{
		private Context mContext = null;

		public ListViewAdapter(Context c)
		{
			mContext  = c;
		}

		@Override
		public int getCount() {
			return cellList==null?0:cellList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			// A reused cell keeps the previous row's visibility and listeners, so every view below
			// is set again for each row.
			View cellView = convertView;
			if(cellView ==  null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	cellView = inflater.inflate(R.layout.leaderboard_cell, parent, false);
			}
			HashMap<String, Object> cell= cellList.get(row);

			ImageView rankImage = ((ImageView)cellView.findViewById(R.id.img_rank)); 
			int pos = 0;
			TextView position = ((TextView)cellView.findViewById(R.id.soc_lb_textPos));
			// The position may come as a String or an Integer; any other type leaves pos at 0.
			Object posObj = cell.get("pos");
			if(posObj instanceof String)
			    pos = Integer.parseInt((String) posObj);
			if(posObj instanceof Integer)
			    pos = ((Integer) posObj).intValue();
			position.setText(String.valueOf(pos));
			
			rankImage.setImageResource(getRankImageID(pos));
			
			final String uid = (String) cell.get("uid");
			
			ImageView avatar = (ImageView)cellView.findViewById(R.id.img_avatar);
			TextView publicname = (TextView)cellView.findViewById(R.id.soc_lb_publicname);
			
			// String.valueOf turns a missing entry into "null", which is why the checks below
			// compare with that text; companyName falls back to leaderName.
			String publicnames = String.valueOf(cell.get("companyName")).replaceAll("\n", " ");
			String clanNameElem = String.valueOf(cell.get("leaderName"));
			
			if (publicnames.equals("null") && cell.containsKey("leaderName"))
			{
				publicnames = clanNameElem;
			}
			
			publicname.setText(publicnames);			
			
			// value must be a numeric String; Long.valueOf throws on anything else.
			String scor = (String)(cell.get("value"));
			Long i=Long.valueOf(scor);
			String scortext = AndroidHelpers.formatNumberWithComas(i);			
			TextView value = (TextView)cellView.findViewById(R.id.soc_lb_value); 
			value.setText(scortext);
			
			final ImageView clan_avatar_image = (ImageView)cellView.findViewById(R.id.clan_avatar_image);
			clan_avatar_image.setVisibility(View.VISIBLE);
			TextView nameText2 = (TextView)cellView.findViewById(R.id.clan_name);
			nameText2.setVisibility(View.VISIBLE);
			
			String clanIconElem = (String.valueOf(cell.get("icon"))); //icon
			String clanNameElem2 = (String.valueOf(cell.get("name")));//name
			// The clan name comes from "name" and falls back to "clanName"; if both are missing
			// the second line is hidden.
			if (clanNameElem2.equals("null") && cell.containsKey("clanName"))
			{
				clanNameElem2 = (String.valueOf(cell.get("clanName"))); //clanName
			}
			
			if (clanNameElem2.equals("null"))
			{
				nameText2.setVisibility(View.GONE);				
			}				
			nameText2.setText(clanNameElem2);								
			
			final String clanId = String.valueOf(cell.get("clanId"));			
			final int maxClanSize = AndroidHelpers.getIntValue( cell.get("maxClanSize") );			
			final int usersCount = AndroidHelpers.getIntValue( cell.get("usersCount") );
			
			Button visit = (Button)cellView.findViewById(R.id.soc_lb_visit);
			Button info = (Button)cellView.findViewById(R.id.soc_lb_info);
			avatar.setPadding(0, 0, 0, 0);			
			avatar.setImageResource(WindowUtils.avatarId((String) cell.get("avatarId")));
						
			// Default row: visit shown with the uid in its tag, info hidden; the clan branches
			// below may switch these.
			info.setVisibility(View.GONE);
			visit.setVisibility(View.VISIBLE);
			visit.setTag(uid);		
			
			visit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {											
					// Tabs 6 and 7 open the clan's info, and every other tab visits the player
					// whose uid is in the tag.
					if (activeTab != 6 && activeTab != 7)
					{
						onGotoFriend((String)v.getTag());
					}
					else{
							if (clanId != "null")ClanInfoWindow.showWithClanId(clanId, true);
						}
					
				}
			});						
			
			final ImageView sleepStatusImage = (ImageView)cellView.findViewById(R.id.sleepStatusImage);			
			final ImageButton wakeButton = (ImageButton)cellView.findViewById(R.id.wakeButton);
			final String clanIdCopy = clanId;
			// Both status views start hidden; a sleeping player gets the wake button and pad image
			// in place of visit.
			wakeButton.setVisibility(View.GONE);
			sleepStatusImage.setVisibility(View.GONE);			
			if(ServiceLocator.getSocial().isPlayerSleep(uid)){
				visit.setVisibility(View.GONE);
				wakeButton.setVisibility(View.VISIBLE);
				sleepStatusImage.setVisibility(View.VISIBLE);
				try {
					sleepStatusImage.setImageBitmap(ServiceLocator.getContentService().getImage("padStatus.png"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Checked after the sleep state, so a player who is both ends with the alarm image and
			// no wake button.
			if(ServiceLocator.getSocial().isPlayerPad(uid))
			{
				visit.setVisibility(View.GONE);
				//for pad hide visit button and show alarm
				sleepStatusImage.setVisibility(View.VISIBLE);
				
				try {
					sleepStatusImage.setImageBitmap(ServiceLocator.getContentService().getImage("alarmStatus.png"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				wakeButton.setVisibility(View.GONE);
			}
			wakeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// On success the player is marked awake locally and the current page is
					// fetched again to redraw its status.
					ServiceLocator.getSocial().wakeupRequest(new SocialManager.SocialDelegate() {
						@Override
						public void onSuccess(Object object) {
							ServiceLocator.getSocial().wakeUpPlayer(uid);
							refreshList();
						}
						@Override
						public void onError() {
						}
					}, uid);
				}
			});
			
			if (clanIconElem != null)
			{
				clan_avatar_image.setImageBitmap(ServiceLocator.getContentService().getImage("clans/"+clanIconElem));				
			}
			
			// The clan points icon starts hidden; only tabs 6 and 8 show it.
			cellView.findViewById(R.id.clan_points_icon).setVisibility(View.INVISIBLE);
			if (mIsClanView)
			{	
				// Tabs 6 and 7 list clans: the main text holds the clan name, the second line the
				// member count, the avatar the clan icon, and info replaces visit.
				if (activeTab != 8)
				{				
					publicname.setText(clanNameElem2);												
					clan_avatar_image.setVisibility(View.GONE);
					// Formats members as used/max, e.g. usersCount 12 and maxClanSize 20 give
					// "12/20".
					final String clanMembers = (String.valueOf(String.format("%1$s/%2$s", usersCount, maxClanSize)));
					
					nameText2.setVisibility(View.VISIBLE);				
					if (clanMembers.equals("null"))
					{
						nameText2.setVisibility(View.GONE);				
					}				
					nameText2.setText(clanMembers);				
			
					avatar.setPadding(0, 25, 0, 0);
					
					avatar.setImageBitmap(ServiceLocator.getContentService().getImage("clans/"+clanIconElem));				
					
					info.setVisibility(View.VISIBLE);
					visit.setVisibility(View.GONE);
					
					info.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {																
							ClanInfoWindow.showWithClanId(clanIdCopy,true);
						}
					});
					
					if(activeTab == 6){
						cellView.findViewById(R.id.clan_points_icon).setVisibility(View.VISIBLE);
					}else if(activeTab == 7){
						cellView.findViewById(R.id.clan_points_icon).setVisibility(View.GONE);
					}
				}
				else
				{
					// On tab 8, a clanId of "0" shows the placeholder clan name, and the player's
					// own row hides its visit button.
					if (clanIdCopy.equals("0")) 
					{															
						nameText2.setText(Game.getStringById("clan_name_empty_dummy_text"));						
					}
					nameText2.setVisibility(View.VISIBLE);														
					cellView.findViewById(R.id.clan_points_icon).setVisibility(View.VISIBLE);
					clan_avatar_image.setVisibility(View.VISIBLE);
					info.setVisibility(View.GONE);
					visit.setVisibility(View.VISIBLE);
					
										
					if (cell.containsKey("uid") && cell.get("uid").equals(ServiceLocator.getSocial().myRealPlayerId()))
					{
						visit.setVisibility(View.GONE);
					}
				}
			}									
			
			return cellView;
		}		
	}
	

}
