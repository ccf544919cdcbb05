/*
 * Builds the clan members tab, which requests the player's clan info when it is constructed and
 * then fills a list with one inflated row per member. The server reply passes from
 * updateWithRequest through its delegate to fillPlayers. fillPlayers records the leader id and
 * whether the current player leads, shows the invite controls only to the leader, and posts the
 * row rebuild to the OpenGL view's queue. Each row from getPlayerView wires buttons for visiting,
 * messaging, waking or removing a member. A successful wake-up, or the removal of another member,
 * calls updateWithRequest again, so the list is rebuilt from fresh data.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialityPanel;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.TextLongInputWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ClanMembersView extends RelativeLayout{
	/**
	 * Dialog that hosts this tab; inviting, visiting a member and removing oneself all dismiss it.
	 */
	private Dialog parentDialog = null;
	/**
	 * Member records from the latest clanInfo reply, each a map read for uid, companyName and
	 * clanPoints; it is replaced on every fill and sorted in place before rows are built.
	 */
	private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String,Object>>();
	/**
	 * Leader id as a string; String.valueOf turns a missing leaderId into the text null, which
	 * matches no member.
	 */
	private String clanleaderId = null;
	private LinearLayout mPlayersLayout = null;
	private int mClanSize = 0;
	/**
	 * True when the current player's real id equals the leader id; it gates the invite controls
	 * and the remove button on every row.
	 */
	private boolean mIsLeader = false;
	/**
	 * Inflated tab layout; fillPlayers looks up the invite controls in it on every refresh.
	 */
	private RelativeLayout retView;
	
	public ClanMembersView(Dialog parentDialog)
	{
		super(CCDirector.sharedDirector().getActivity().getApplicationContext());
		this.parentDialog = parentDialog;
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        retView = (RelativeLayout)inflater.inflate(R.layout.clan_members_tab, null, false);
		mPlayersLayout = (LinearLayout)retView.findViewById(R.id.playersLayout);
		mClanSize = 0;
		// The request is asynchronous, so the list layout stays empty until the clanInfo callback
		// fills it.
		updateWithRequest();
		ServiceLocator.getSocial().checkAlarmClockStatus();		
		addView(retView);
	}
	
	/**
	 * Applies one clanInfo payload; data must be non-null and carry leaderId and users, and the
	 * cast of users is unchecked, so a list of another shape fails only while rows are built.
	 */
	private void fillPlayers(HashMap<String, Object> data)
	{
		clanleaderId = String.valueOf(data.get("leaderId"));
		players = (ArrayList<HashMap<String,Object>>) data.get("users");
		mIsLeader = ServiceLocator.getSocial().myRealPlayerId().equals(clanleaderId);
		
		ImageButton inviteButton = (ImageButton) retView.findViewById(R.id.invite_friends_button);
		RelativeLayout buttonLayout = (RelativeLayout) retView.findViewById(R.id.buttonLayout);
		TextView bottom_text = (TextView) retView.findViewById(R.id.bottom_text);

		// All three controls are hidden first, so a refresh that finds the player is no longer
		// leader leaves them hidden.
		bottom_text.setVisibility(INVISIBLE);
		inviteButton.setVisibility(INVISIBLE);		
        buttonLayout.setVisibility(INVISIBLE);		
		
		if (mIsLeader) {
			bottom_text.setVisibility(VISIBLE);
			inviteButton.setVisibility(VISIBLE);		
			buttonLayout.setVisibility(VISIBLE);
			inviteButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The dialog closes before the social panel opens with argument 3.
					parentDialog.dismiss();
					SocialityPanel.show(3);
				}
			});
		}
		
		// The row rebuild runs as a posted task on the OpenGL view's queue rather than wherever
		// the delegate called back; removeAllViews first keeps repeated refreshes from stacking
		// duplicate rows.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			
			@Override
			public void run() {
				mPlayersLayout.removeAllViews();
				if (players != null)
				{
					// Orders by clanPoints, highest first; equal scores compare as equal.
					Comparator c = new Comparator<HashMap<String, Object>>() {
						public int compare(HashMap<String,Object> a, HashMap<String,Object> b) {
							String aid = String.valueOf(a.get("uid"));
							int aPoints = AndroidHelpers.getIntValue(a.get("clanPoints"));
							String bid = String.valueOf(b.get("uid"));
							int bPoints = AndroidHelpers.getIntValue(b.get("clanPoints"));
							if (aPoints > bPoints)
								return -1;
							else if (aPoints < bPoints)
								return 1;
							else
								return 0;
						}
					};
					// Sorting mutates the shared players list, and each row's place below is its
					// position in this sorted order.
					Collections.sort(players, c);
					// Two passes put the leader's row first whatever the points, while each row
					// still shows its sorted place; for example, a member with 50 points and a
					// leader with 30 give the leader's row first with place 2, then the member's
					// row with place 1.
					for (HashMap<String, Object> item : players)
					{						
						// Every member must carry a uid, because toString on a missing one throws.
						if (item.get("uid").toString().equals(clanleaderId))
						{
							View view = getPlayerView(item, players.indexOf(item)+1);
							mPlayersLayout.addView(view);
						}
					}
					for (HashMap<String, Object> item : players)
					{
						// Counts every member, leader included.
						mClanSize++;
						if (!item.get("uid").toString().equals(clanleaderId))
						{
							View view = getPlayerView(item, players.indexOf(item)+1);
							mPlayersLayout.addView(view);
						}
					}
				}				
			}
		});
	}
	
	/**
	 * Inflates one member row; place is the 1-based position in the sorted list.
	 */
	private View getPlayerView(HashMap<String, Object> data, int place)
	{
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	RelativeLayout retView = (RelativeLayout)inflater.inflate(R.layout.clan_members_cell, null, false);  

		String playerId = String.valueOf(data.get("uid"));    	
		String nickname = String.valueOf(data.get("companyName"));
		String points = String.valueOf(data.get("clanPoints"));

    	TextView place_title = (TextView) retView.findViewById(R.id.place);
    	TextView nick_title = (TextView) retView.findViewById(R.id.nickname);
    	TextView title = (TextView) retView.findViewById(R.id.title);
    	TextView score_title = (TextView) retView.findViewById(R.id.score);
		ImageView rankImage = (ImageView) retView.findViewById(R.id.rankImage);
		// Places 1 to 3 get the gold, silver or bronze star; any other place leaves the rank image
		// as the layout defines it.
		if(place <= 3){
			rankImage.setImageResource(getRankImageID(place));
			rankImage.setVisibility(VISIBLE);
		}

    	ImageView sendMessageButton = (ImageView) retView.findViewById(R.id.sendMessageButton);
    	ImageView gotoButton = (ImageView) retView.findViewById(R.id.gotoButton);
    	ImageView removeButton = (ImageView) retView.findViewById(R.id.removeButton);    	
    	ImageView addButton = (ImageView) retView.findViewById(R.id.addButton);
    	ImageView alarmButton = (ImageView) retView.findViewById(R.id.alarmButton);
		// Alarm stays hidden unless the sleeping check below shows it.
		alarmButton.setVisibility(View.GONE);
		final ImageView green_bg = (ImageView) retView.findViewById(R.id.green_bg);
    	place_title.setText(String.valueOf(place));
    	nick_title.setText(nickname);
    	score_title.setText(points);
    	
    	if (playerId.equals(clanleaderId))
    	{
    		title.setText(Game.getStringById(R.string.clan_leader));
    	}
    	else
    	{
    		title.setText(Game.getStringById(R.string.clan_member));
    	}
    	
    	// Own row: visit and message buttons are hidden, the green background is on, and remove is
    	// shown so the player can leave the clan through onRemove.
    	if (playerId.equals(ServiceLocator.getSocial().myRealPlayerId())) {
    		gotoButton.setVisibility(View.GONE);
    		sendMessageButton.setVisibility(View.GONE);
    		green_bg.setVisibility(View.VISIBLE);
    		removeButton.setVisibility(View.VISIBLE);
    	} else { 		
        	removeButton.setVisibility(View.GONE);
        	gotoButton.setVisibility(View.VISIBLE);
        	sendMessageButton.setVisibility(View.VISIBLE);		
    		// The player id is stored in each view's tag, and the listeners read it back from the
    		// clicked view.
    		gotoButton.setTag(playerId);
    		sendMessageButton.setTag(playerId);    		
    		gotoButton.setOnClickListener(new OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				onGotoFriend((String)v.getTag());
    			}
    		});
    		
    		sendMessageButton.setOnClickListener(new OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				onSendMessage((String)v.getTag());
    			}
    		});
    	}
    	
    	// Visibility is set in layers, and later blocks override earlier ones: own/other, then
    	// leader, then sleeping, then pad. A pad player ends with alarm hidden, even if also
    	// asleep; sleeping and pad leave the remove button as the first two layers set it.
    	addButton.setVisibility(View.GONE);
    	// A leader sees remove on every row, their own included.
    	if (mIsLeader)
    	{
    		removeButton.setVisibility(View.VISIBLE);
    	}		
			
		if (ServiceLocator.getSocial().isPlayerSleep(playerId)) {
			gotoButton.setVisibility(View.GONE);
			sendMessageButton.setVisibility(View.GONE);
			green_bg.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			alarmButton.setVisibility(View.VISIBLE);
		}
		if (ServiceLocator.getSocial().isPlayerPad(playerId)) {
			gotoButton.setVisibility(View.GONE);
			sendMessageButton.setVisibility(View.GONE);
			green_bg.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			alarmButton.setVisibility(View.GONE);
		}

    	// The remove listener is attached to every row even when the button is hidden; onRemove
    	// branches on whether the id is the current player's.
    	removeButton.setTag(playerId);
    	removeButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				onRemove((String)v.getTag(), nickname);
			}
		});
    	
    	alarmButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// After a successful wake request, the member is marked awake locally, the alarm
				// status is checked again, and the whole list is fetched again.
				ServiceLocator.getSocial().wakeupRequest(new SocialManager.SocialDelegate() {				
					@Override
					public void onSuccess(Object result) {
						ServiceLocator.getSocial().wakeUpPlayer(playerId);
						ServiceLocator.getSocial().checkAlarmClockStatus();
						updateWithRequest();
					}				
					@Override
					public void onError() {
						
					}
				}, playerId);								
			}
		});
    	
		// Press feedback: ACTION_DOWN shows the green highlight and any other action hides it;
		// returning false leaves the touch unconsumed, so the click listener still fires.
		sendMessageButton.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if(ev.getAction() == MotionEvent.ACTION_DOWN){
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
						public void run() {
							green_bg.setVisibility(View.VISIBLE);
						}
					});
				}else{
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
						public void run() {
							green_bg.setVisibility(View.INVISIBLE);
						}
					});

				}
				return false;
			}
			
		});
		// Same press highlight as the message button, on the same row background.
		gotoButton.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if(ev.getAction() == MotionEvent.ACTION_DOWN){
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
						public void run() {							
							green_bg.setVisibility(View.VISIBLE);
						}
					});
				}else{
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
						public void run() {
							green_bg.setVisibility(View.INVISIBLE);
						}
					});
				}
				return false;
			}
		});
		return retView;
	}
	
	private void onAddFriend(String playerId)
	{
		
	}
	
	/**
	 * Asks the game service to go to the member, then closes the clan dialog.
	 */
	private void onGotoFriend(String playerId)
	{
		ServiceLocator.getGameService().gotoPlayer(playerId);
		parentDialog.dismiss();
	}
	
    /**
     * Opens a long text input window and posts the confirmed text to the member through the social
     * messages service.
     */
    public void onSendMessage(final String pid)
	{    	
		Resources resource =  CCDirector.sharedDirector().getActivity().getResources();

		TextLongInputWindow.show(
				resource.getString(R.string.soc_wallWrite), //title
				resource.getString(R.string.soc_newMessageDescriptionText),//description
				null,
				resource.getString(R.string.soc_wallPlaceholder),//hint
				new TextLongInputWindow.TextLongInputListener() {					
					@Override
					public void onOk(String str) {
						// Trimming and turning newlines into spaces happen before the length
						// checks; for example, " hi\nall " becomes "hi all", six characters, and
						// is posted, while an empty result or one over 90 characters shows a
						// warning instead.
						String tmp = str.trim().replaceAll("\n", " ");
						if (tmp == null || tmp.length() == 0)					
						{					
							WindowUtils.ShowEmptyMessageWarning();
						}
						else if (tmp.length() > 90)
						{
							WindowUtils.ShowTooLongMessageWarning();
						}
						else					
						{
							ServiceLocator.getSocial().messages().postMessage(pid, tmp);
						}
					}					
					@Override
					public void onCancel() {
					}					
					@Override
					public void onDismiss() {
					}
				}, 0);
	}
	
	/**
	 * Asks for confirmation in an alert, then calls clanUserDelete for the player's current clan;
	 * the self case and the other-member case share one delegate.
	 */
	private void onRemove(final String playerId, String userName)
	{
		ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate()
		{			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {
				HashMap<String, Object> res = (HashMap<String, Object>)object;
				HashMap<String, Object> data = (HashMap<String, Object>)res.get("data");
				// When the reply reports clanRemoved as 1, leader status is cleared and the player
				// sees the clan-removed alert.
				if (data.containsKey("clanRemoved") && AndroidHelpers.getIntValue(data.get("clanRemoved")) == 1){
					ServiceLocator.getClanManager().setIsPlayerLeader(false);
					AlertLayer.showAlert(
						     Game.getStringById(R.string.warningTitleText), 							// заголовок
						     Game.getStringById(R.string.clan_removed),		// тело сообщения
						     null,												// заголовок кнопки OK 
						     null,												// обработчик нажатия ОК
						     Game.getStringById(R.string.buttonOkText),		 // заголовок кнопки Cancel
						     null
						);
				}
				// Removing oneself refreshes the clan status with a null delegate and closes the
				// dialog; removing someone else only reloads the list.
				if (playerId.equals(ServiceLocator.getSocial().myRealPlayerId()))
				{
					ServiceLocator.getClanManager().clanStatus(null);
					parentDialog.dismiss();					
				}
				else
				{
					updateWithRequest();
				}
			}
			
			@Override
			public void onError() {				
			}
		};
		
		// The self case uses a fixed alert text, while the other-member case formats the member's
		// nickname into its text.
		if (playerId.equals(ServiceLocator.getSocial().myRealPlayerId()))
		{
		    AlertLayer.showAlert(
				     Game.getStringById(R.string.warningTitleText), 							// заголовок
				     Game.getStringById(R.string.clan_remove_self_alert_text),						// тело сообщения
				     Game.getStringById(R.string.buttonYesText),		// заголовок кнопки OK 
				     new AlertLayer.OnClickListener() {				// обработчик нажатия ОК
				    	 @Override
				    	 public void onClick() {
        	  				ServiceLocator.getClanManager().clanUserDelete(ServiceLocator.getClanManager().getPlayerClanId(), playerId, delegate);				    	 
				    	 }
				     },
				     Game.getStringById(R.string.buttonNoText),		 // заголовок кнопки Cancel
				     null
			);
		}
		else
		{
		    AlertLayer.showAlert(
				     Game.getStringById(R.string.warningTitleText), 							// заголовок
				     String.format(Game.getStringById(R.string.clan_remove_member_alert_text), userName),						// тело сообщения
				     Game.getStringById(R.string.buttonYesText),		// заголовок кнопки OK 
				     new AlertLayer.OnClickListener() {				// обработчик нажатия ОК
				    	 @Override
				    	 public void onClick() {
        	  				ServiceLocator.getClanManager().clanUserDelete(ServiceLocator.getClanManager().getPlayerClanId(), playerId, delegate);				    	 
				    	 }
				     },
				     Game.getStringById(R.string.buttonNoText),		 // заголовок кнопки Cancel
				     null
			);		}
	}
	
	/**
	 * Fetches clan info for the player's current clan; a reply that is not a map, or an error,
	 * leaves the current list unchanged.
	 */
	private void updateWithRequest()
	{
		ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {
				if (object instanceof HashMap<?, ?>)
				{
					HashMap<String, Object> responseObject = (HashMap<String, Object>)object;
					HashMap<String, Object> data = (HashMap<String, Object>)responseObject.get("data");
					fillPlayers(data);				
				}
			}			
			@Override
			public void onError() {
			}
		};		
		ServiceLocator.getClanManager().clanInfo(ServiceLocator.getClanManager().getPlayerClanId(), delegate);
	}
	
	/**
	 * Maps places 1, 2 and 3 to gold, silver and bronze stars, and any other value to the metal
	 * star.
	 */
	public static int getRankImageID(int rank){
		switch (rank) {
			case 1:
				return R.drawable.icon_star_gold;
			case 2:
				return R.drawable.icon_star_silver;
			case 3:
				return R.drawable.icon_star_bronze;
			default:
				return R.drawable.star_metal;
		}
	}

}
