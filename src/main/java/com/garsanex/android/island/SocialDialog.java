/*
 * Builds and runs the in-game social dialog: one Dialog, held in a static field, with six tabs
 * (feed, wall, community, friends, profile, services), each a radio button whose index is the
 * static currentTab. The static show method blocks a second open and posts the constructor, which
 * inflates the views, wires the listeners and calls refreshTabs. refreshTabs is the one switch
 * that decides which panel is visible and what gets loaded for currentTab. The list tabs draw
 * through CommunityAdapter, which reads the friendIds or messages fields filled by refreshFriends
 * and refreshMessages. The feed tab loads invite rewards through loadInvitees and
 * FriendListAdapter, and event-bus listeners registered in the constructor redraw the open tab
 * until the dismiss listener removes them.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.social.network.events.SocialNetwork;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.AvatarDialog;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.GiftDialog;
import com.garsanex.android.island.dialogs.InputDialogs;
import com.garsanex.android.island.dialogs.NameChangeDialog;
import com.garsanex.android.island.dialogs.PurchaseGiftWindow;
import com.garsanex.android.island.dialogs.TextInputDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.clan.ClanTabsDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.FriendInfo;
import com.garsanex.android.island.social.MailSharing;
import com.garsanex.android.island.social.SocialService;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.social.TwitterManager;
import com.garsanex.android.island.util.Analytics;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class SocialDialog {	
	
	/**
	 * Serves both the wall posts and the friend or community id lists; its getCount and getView
	 * branch on the current tab, so the same adapter is reused when the player switches between
	 * list tabs.
	 */
	private CommunityAdapter listAdapter;
	private ListView listView;
	/**
	 * Maps a tab index to its radio button id, so index i is RB0i: 0 feed, 1 wall, 2 community, 3
	 * friends, 4 profile, 5 services, as the named ids below confirm. currentTab indexes this
	 * array and must stay within 0 to 5.
	 */
	private final int[] tabButtonIds = new int[] {R.id.RB00, R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05}; 
	
	private final int communityTabId = R.id.RB02;
	private final int friendsTabId = R.id.RB03;
	private final int profileTabId = R.id.RB04;
	private final int wallTabId = R.id.RB01;
	private final int servicesTabId = R.id.RB05;
	private final int feedTabId = R.id.RB00;
	
	/**
	 * Set by show before the dialog is built and cleared only in the dismiss runnable, so a second
	 * show call made while a dialog is pending or open returns without doing anything.
	 */
	private static boolean opening = false;
	private RelativeLayout blockLayout;
	private RelativeLayout facebookLayout;
	/**
	 * Ids for the friends or community tab, filled by refreshFriends from getFriendList. It is
	 * never null after the first refresh, because getFriendList returns an empty list for any
	 * other tab.
	 */
	private ArrayList<String> friendIds;
	/**
	 * Wall posts from the last loadWall or postWallMessage result. refreshMessages sets it to null
	 * at the start of each reload, so the adapter reports zero rows until the answer arrives.
	 */
	private ArrayList<HashMap<String,Object>> messages;
	/**
	 * True when the dialog shows the player's own social area. In that case the profile view and
	 * event listeners exist, the tab buttons are visible and wall actions target the player's own
	 * id.
	 */
	private boolean ownProfile;
	private String playerId;
	/**
	 * Static so that dismissDialog and the callbacks can reach the dialog; each new SocialDialog
	 * replaces it.
	 */
	private static Dialog dialog;
	/**
	 * Static index into tabButtonIds. The constructor overwrites it, and tab clicks and the
	 * loadInvitees callbacks change it later.
	 */
	private static int currentTab = 0;
	/**
	 * Static first visible list row. It is saved on dismiss, restored by refreshFriends and
	 * refreshMessages and reset to 0 on every tab click, so a list reopened on the same tab
	 * returns to where it was.
	 */
	private static int scrollPosition = 0;
	
	/**
	 * Static, so a code fetched once is reused by later dialogs. While it is null, every share
	 * method shows an error instead of posting.
	 */
	private static String referralCode = null;
	/**
	 * Static sub-page of the services tab: 0 is the three-button menu, 1 friend code entry, 2 gift
	 * code entry, 3 referral code sharing.
	 */
	private static int serviceTab = 0;
	
	/**
	 * Looked up once per instance; the adapter uses it for the invite-requested, invite-accepted
	 * and friend checks that drive the wake and alarm overlays.
	 */
	SocialManager socialApi = ServiceLocator.getSocialService();
	
	private View serviceView;
	private View serviceAllView;
	private View profileView;
	
	/**
	 * Created only in own-profile dialogs and removed in the dismiss listener; in another player's
	 * dialog they stay null.
	 */
	private EventListener friendsChangedListener, communityChangedListener, avatarChangedListener;
	/**
	 * Screen density, read once per instance. It turns the 10 and 40 density-independent values in
	 * the reward layout into pixels.
	 */
	float density = c.h().b().getResources().getDisplayMetrics().density;
	/**
	 * Scale for every reward cell. loadInvitees computes it from the reward row width before
	 * calling createRewardCell; until then it is 0.
	 */
	private float rewardScale;	
	private FriendListAdapter friendsAdapter;
	
	/**
	 * Becomes true in onShow. refreshTabs loads invitees only when it is set, so the first feed
	 * load is left to onShow and is not run while the dialog is still being built.
	 */
	private boolean dialogShown = false;
	/**
	 * onlyWall true gives the full own-profile dialog; false gives one player's wall with every
	 * tab button hidden. tab picks the start tab, and serTab picks the services sub-page when tab
	 * is 5 and serTab is 0 or more. The dialog is shown as the last step.
	 */
	public SocialDialog(boolean onlyWall, String playerId, String wallName, int tab, int serTab)
	{
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.soc_view);	
		
		RelativeLayout containerLayout = (RelativeLayout)dialog.findViewById(R.id.container_layout);
		
		listView = (ListView)dialog.findViewById(R.id.listview);
		listAdapter = new CommunityAdapter(c.h().b());
		listView.setAdapter(listAdapter);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		blockLayout = (RelativeLayout)dialog.findViewById(R.id.blockLayout);	
		facebookLayout = (RelativeLayout) dialog.findViewById(R.id.fbLayout);
		// The feed content reads the reward row width to scale its cells, so its first load waits
		// for the dialog to be shown; refreshTabs skips the load while dialogShown is false.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				dialogShown = true;
				if (currentTab == 0){
					loadInvitees();				
				}
				
			}
		});	
		// Both service views are added before any refreshTabs call, which hides or shows them
		// every time. setupServiceView reads serviceView to attach the menu button listeners, so
		// addServiceView has to run first.
		addServiceView(containerLayout);
		setupServiceView(containerLayout);		
		
		currentTab = tab;
		this.ownProfile = onlyWall;
		this.playerId = playerId;
		// Another player's wall only uses tab 1 (wall) or 3 (friends): any requested tab other
		// than 1 becomes 3. For example tab 4 gives currentTab 3, and tab 1 stays 1.
		if (!onlyWall)
		{
			currentTab = 3;
			if (tab == 1)  currentTab = tab;
			if (wallName != null)
			{
				TextView titleText = (TextView)dialog.findViewById(R.id.titleText);
				// The wall_title string is a format string that receives the other player's wall
				// name; without a name the layout's default title stays.
				titleText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.player_wall_title), wallName));
			}
		}
		else
		{
			// Only own dialogs get the profile view. Other dialogs stay on tab 1 or 3, where
			// refreshTabs checks ownProfile before touching profileView.
			addProfileView(containerLayout);
			// Opening straight into a services sub-page: serviceTab is set and the tabs are
			// refreshed at once. The later refreshTabs call repeats this with the same state.
			if (currentTab == 5 && serTab >= 0)
			{
				serviceTab = serTab;
				refreshTabs();
			}
			
			// Keeps the count_achi_friend_added counter in step with the number of friends that
			// have status 1, then redraws the list if the friends tab is open.
			friendsChangedListener = new EventListener("NotificationFriendsChanged") {
				
				@Override
				public void onEvent(Object sender, Object param) {
					AchievementManager achiMan = AchievementManager.getInstance();
					int oldAchiValue = (int) achiMan.getCounter("count_achi_friend_added");
					int offset = 0;
					// First run, while the counter is still 0: if friendly1 is already unlocked,
					// the counter is seeded with count_friends_added; otherwise that value becomes
					// an offset taken off later counts. Example: 7 friends added, friendly1
					// locked, countWithStatus(1) returns 10, so the offset is 7 and the counter
					// becomes 3. With friendly1 unlocked, the counter is seeded to 7 and then
					// becomes 10.
					if (oldAchiValue == 0)
					{
						int friendsAdded = (int) achiMan.getCounter("count_friends_added");						
						if (achiMan.isUnlocked("friendly1")){
							achiMan.setCounter(friendsAdded, "count_achi_friend_added");
						} else {
							offset = friendsAdded;
						}
					}
					int newValue = ServiceLocator.getSocialService().countWithStatus(1);
					// The counter only ever rises here, and it is never set below zero once the
					// offset is taken off. The comparison reads the counter again, so a value
					// seeded just above is already taken into account.
					if (newValue > achiMan.getCounter("count_achi_friend_added") && (newValue - offset) >= 0){
						AchievementManager.getInstance().setCounter(newValue - offset, "count_achi_friend_added");
					}
					if (tabButtonIds[currentTab] == friendsTabId)
					{
						refreshFriends();
					}
				}
			};
			EventBus.getInstance().addListener(friendsChangedListener);
			
			// Reloads the list only while the community tab is showing; refreshFriends then
			// refetches the community ids.
			communityChangedListener = new EventListener("NotificationCommunityChanged") {
		
				@Override
				public void onEvent(Object sender, Object param) {
					if (tabButtonIds[currentTab] == communityTabId)
					{
						refreshFriends();
					}
				}
			};
			EventBus.getInstance().addListener(communityChangedListener);
			
		// Redraws the name, avatar and stats only while the profile tab is open; updateProfileInfo
		// needs profileView, which exists only in this branch.
		avatarChangedListener = new EventListener("NotificationAvatarChanged") {
				
				@Override
				public void onEvent(Object sender, Object param) {
					if (tabButtonIds[currentTab] == profileTabId)
						updateProfileInfo();
					
				}
			};
			EventBus.getInstance().addListener(avatarChangedListener);
		}
		
		refreshTabs();
		
		
		// Each radio button sets currentTab to its position in the group, so the order of the
		// children in the layout must match tabButtonIds.
		final RadioGroup g = (RadioGroup)dialog.findViewById(R.id.tabs);
		for(int i = 0; i<g.getChildCount(); i++)
		{
			View rb = g.getChildAt(i);
			rb.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					currentTab = g.indexOfChild(v);
					SoundManager.playEffect(R.raw.mouse_click);
					// Scroll position is kept per open tab; switching tabs starts the new list at
					// the top.
					scrollPosition = 0;
					refreshTabs();
				}
			});
			// In another player's dialog every tab button is hidden, so the player cannot leave
			// the wall or friends tab chosen above.
			if(!onlyWall)
				rb.setVisibility(View.GONE);
		}
		g.check(tabButtonIds[currentTab]);
		
		if (!onlyWall)
		{
			// Shrinks the hidden-tab group's width to 300 pixels for another player's wall.
			g.getLayoutParams().width = 300;
        }
	
		Button closeButton = (Button)dialog.findViewById(R.id.but_close);
		closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// cancel runs the cancel listener and then the dismiss listener, so closing with
				// this button plays the click sound and saves the scroll position.
				dialog.cancel();
			}
		});		
        Button inviteButton = (Button)dialog.findViewById(R.id.but_invfriend);
        inviteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				invitePlayer();
			}
		});
        // Runs however the dialog closes, including cancel. It saves the list position for the
        // next open and unregisters the three event listeners so later events do not reach this
        // closed dialog; the posted runnable clears opening, which is what lets show open a dialog
        // again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				scrollPosition = listView.getFirstVisiblePosition();
				EventBus.getInstance().removeListener(communityChangedListener);
				EventBus.getInstance().removeListener(friendsChangedListener);		
				EventBus.getInstance().removeListener(avatarChangedListener);
				c.h().f().a(new Runnable(){
					@Override
					public void run() {	
						opening = false;
						d.b().a(true);
						c.h().s();
					}
				});
			}
        });
        
        // Plays the click sound on cancel only; the dismiss listener above still runs afterwards.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				c.h().f().a(new Runnable(){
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
	 * Entry point behind all the show helpers. The opening flag blocks a second request until the
	 * dismiss runnable clears it, and the constructor is posted rather than run directly here.
	 */
	public static void show(final boolean ownProfile, final String playerId, final String wallName, final int tab, final int serTab)
	{
		if(opening)
			return;
		opening = true;
		d.b().a(false);
		c.h().r();
		c.h().f().post(new Runnable() {
			@Override
			public void run() {
				//TODO: избавиться от "new"
				new SocialDialog(ownProfile, playerId, wallName, tab, serTab);												
			}
		});
	}
	
	public static void showDefault()
	{
		// Starts on the wall tab (index 1) once stage 4 is completed; otherwise on the feed tab
		// (index 0), where onShow loads the invitees.
		if(ServiceLocator.getClockSource().isStageCompleted(4))
		{
			SocialDialog.show(true, null, null, 1, -1);
		}
		else
		{
			SocialDialog.show(true, null, null, 0, -1);
		}
	}

	/**
	 * Passes -1 as serTab, so the static services sub-page keeps whatever value it had.
	 */
	public static void showTab(int tab)
	{
		SocialDialog.show(true, null, null, tab, -1);
	}

	/**
	 * isMine false opens another player's wall: playerId is kept for deleting posts and wallName
	 * fills the title.
	 */
	public static void showInTab(boolean isMine, String playerId, String wallName, int tab)
	{
		SocialDialog.show(isMine, playerId, wallName, tab, -1);
	}
	
	/**
	 * Opens the own dialog on a given tab; with tab 5 and serTab 0 or more it also opens that
	 * services sub-page.
	 */
	public static void showAtTab(int tab, int serTab){
		SocialDialog.show(true, null, null, tab, serTab);
	}
	
	
	/**
	 * Builds the services sub-page view and its handlers. The three menu images in serviceView set
	 * serviceTab to 1, 2 or 3, and the cancel button sets it back to 0. Each handler then calls
	 * refreshTabs, which shows the right panel and fills it through updateServiceContent.
	 */
	protected void setupServiceView(RelativeLayout rel) {		
		
		LayoutInflater li = (LayoutInflater) c.h().b().getApplicationContext()
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		serviceAllView = li.inflate(R.layout.serv_all_view, null, false);
		Button cancelBtn = (Button) serviceAllView.findViewById(R.id.serv_all_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				serviceTab = 0;
				refreshTabs();
				
			}
		});
		ImageView btn1 = (ImageView) serviceView.findViewById(R.id.ibtn_serv1);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				serviceTab = 1;
				refreshTabs();
				
			}
		});
		ImageView btn2 = (ImageView) serviceView.findViewById(R.id.ibtn_serv2);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				serviceTab = 2;
				refreshTabs();
				
			}
		});
		
		ImageView btn3 = (ImageView) serviceView.findViewById(R.id.ibtn_serv3);
		btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				serviceTab = 3;
				refreshTabs();
				
			}
		});
		
		ImageView fbButton = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_facebook);
		fbButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				shareFacebook();
			}
		});
		
		ImageView twButton = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_twitter);
		twButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Logs in first when needed; shareTwitter then runs only from the completion
				// callback, so it is not called before the login step reports completion.
				if (!SocialSharing.isTwitterLoggedIn())
				{
					SocialSharing.postTwitterWallWithCallback(new SocialSharing.ShareCallback() {
						
						@Override
						public void onComplete() {
							shareTwitter();
						}
					});
				}
				else
				{
					shareTwitter();
				}
			}
		});


		ImageView ovkButton = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_orkut);
		// The VK button keeps its place only when getLanguage3 returns "ru"; for any other
		// language it is removed from the layout with GONE.
		if (IslandGameController.getLanguage3().equals("ru")){
			ovkButton.setImageResource(R.drawable.vk_button);
			ovkButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						shareVk();
					}
				});
			
		}else {			
			ovkButton.setVisibility(View.GONE);
		}
		
		ImageView mlButton = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_mail);
		mlButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				shareByMail();
			}
		});
		rel.addView(serviceAllView);
		
	}
	
	/**
	 * Shows an error while no referral code is loaded. Otherwise the code is submitted only if
	 * checkShareLimit(0) allows it; the Twitter path passes 1 instead.
	 */
	public void shareFacebook() {
		if (referralCode == null){
			Activity parentActivity = c.h().b();
			String errorText = parentActivity.getString(R.string.error);
			String buttonTitle = parentActivity.getString(R.string.buttonOkText);
			MessageDialog.show(errorText, parentActivity.getString(R.string.no_referal_code_fbtw_error), buttonTitle, null);	
			
		} else{
			boolean canShare = SocialSharing.checkShareLimit(0);
			if (canShare)
				SocialSharing.submitReferralCode(referralCode);
		}
		
	}
	
	public void shareTwitter(){
		if (referralCode == null){
			Activity parentActivity = c.h().b();
			String errorText = parentActivity.getString(R.string.error);
			String buttonTitle = parentActivity.getString(R.string.buttonOkText);
			MessageDialog.show(errorText, parentActivity.getString(R.string.no_referal_code_fbtw_error), buttonTitle, null);	
			
		} else {
			boolean canShare = SocialSharing.checkShareLimit(1);			
			// The post is built from the localized message, a newline, the My Code label with the
			// code, a newline and a hashtag chosen by device language, with a separate one for
			// Portuguese. The formatted post URL follows after a space.
			if (canShare){
				String desc = c.a.getString(R.string.serv_twit_msg);
				
				String hashtag = "#IslandGames";
				if (Locale.getDefault().getLanguage().equals("pt")){
					hashtag = "#IslandGamesBR";
				}
				String postText = desc + '\n'		
				+ c.a.getString(R.string.serv_referal_MyCode) + " " 
				+ (referralCode!=null? referralCode : "") + "\n" + hashtag;					
				String postUrl = String.format(TwitterManager.postUrlTemplate,"piname", "pibefriend", SocialSharing.getLocaleCode());					
				String message = postText + " " + postUrl;
				SocialSharing.postToWall(message, 0, true);	
				Analytics.trackEventWithLabel(SocialNetwork.TWITTER, "SN_REASON_REFERRAL_CODE_SHARED");				
				// After posting, a link chosen by the same language test is opened through
				// SocialSharing.openUrl.
				if (Locale.getDefault().getLanguage().equals("pt"))				
					SocialSharing.openUrl("http://games.example/action.php?type=post&link=twi_ilha");
				else
					SocialSharing.openUrl("http://games.example/action.php?type=post&link=twi_island");
				
			}
		}
		
	}
	
	/**
	 * Unlike the Facebook and Twitter paths, this makes no checkShareLimit call; it logs the
	 * analytics event and posts the image right away.
	 */
	public void shareVk(){
		if (referralCode == null){
			Activity parentActivity = c.h().b();
			String errorText = parentActivity.getString(R.string.error);
			String buttonTitle = parentActivity.getString(R.string.buttonOkText);
			MessageDialog.show(errorText, parentActivity.getString(R.string.no_referal_code_fbtw_error), buttonTitle, null);	
			
		} else{

			String postText = c.a.getString(R.string.serv_vk_msg) + "\n"		
					+ c.a.getString(R.string.serv_referal_MyCode) + " " 
					+ (referralCode!=null? referralCode : "");
					final String url = IslandGameController.getLocalizedStringById(R.string.urlToMarket_vk_inv);
			
			// skipWallReposts is true when bit 0x800 of the profile flags is clear and false when
			// it is set; it is passed as the last postVkImage argument.
			int wallOptions = ServiceLocator.getUserProfile().getFlags();			
			boolean skipWallReposts = (wallOptions & 0x800) <= 0;
			
			Analytics.trackEventWithLabel(SocialNetwork.VK, "SN_REASON_REFERRAL_CODE_SHARED");
			SocialSharing.postVkImage(postText, url, "icon.png", true, skipWallReposts);
}
		
	}
	
	/**
	 * Once a code is loaded, adds 1 to counter_add_friend and opens a mail whose body is
	 * serv_mail_msg formatted with the code.
	 */
	public void shareByMail(){
		if (referralCode == null){
			Activity parentActivity = c.h().b();
			String errorText = parentActivity.getString(R.string.error);
			String buttonTitle = parentActivity.getString(R.string.buttonOkText);
			MessageDialog.show(errorText, parentActivity.getString(R.string.no_referal_code_fbtw_error), buttonTitle, null);	
			
		}else{
			CounterManager.getInstance().add(1L, "counter_add_friend");
			MailSharing.sendMail("Paradise Island Friend Code!", String.format(c.a.getString(R.string.serv_mail_msg), 
					(referralCode!=null? referralCode : "")));
		

		}
		
	}

	
	/**
	 * Inflates the services menu and adds it to the container. setupServiceView depends on this
	 * view existing.
	 */
	protected void addServiceView(RelativeLayout container) {
		
		LayoutInflater li = (LayoutInflater) c.h().b().getApplicationContext()
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		serviceView = li.inflate(R.layout.service_view, null, false);
		container.addView(serviceView);
		
	}

	/**
	 * Inflates the own profile panel and wires its four buttons to the name change, island name
	 * change, money purchase and avatar change actions.
	 */
	protected void addProfileView(RelativeLayout container) {		
		
		LayoutInflater li = (LayoutInflater) c.h().b().getApplicationContext()
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		profileView = li.inflate(R.layout.profile_view, null, false);
		
		Button nameChangeBut = (Button) profileView.findViewById(R.id.namechange_but);
		nameChangeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changePlayerName();
			}
		});		
		Button islNameChangeBut = (Button) profileView.findViewById(R.id.islnamechange_but);
		islNameChangeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeIslandName();
			}
		});
		Button addMoneyBut = (Button)profileView.findViewById(R.id.addmoney_but);
		addMoneyBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the purchase window and cancels this dialog, which also runs the cancel
				// and dismiss listeners.
				PurchaseGiftWindow.show();
				dialog.cancel();
			}
		});
		Button avaChangeBut = (Button) profileView.findViewById(R.id.avatarchange_but);
		avaChangeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openAvatarChange();
			}
		});
		container.addView(profileView);
		
	}
	/**
	 * Island renames are free until the number of past island renames reaches freeNameChangeLimit;
	 * from then on each costs nameChangeCost in money2. Example: with a limit of 3, 2 past renames
	 * give cost 0 and 3 past renames give the configured cost.
	 */
	protected void changeIslandName()
	{
		final SocialService socApi = ServiceLocator.getSocialService();
		final int nameCost;
		int count = (Integer)ServiceLocator.getSettingsReader().getValue("freeNameChangeLimit");
		int islCount = socApi.getIslandNameChangeCount();
				
		if (islCount >= count){			
			nameCost = (Integer)ServiceLocator.getSettingsReader().getValue("nameChangeCost");			
		}else {
			nameCost = 0;
		}		
		
		NameChangeDialog.show(dialog.getContext().getString(R.string.soc_profile_ChangeIslandName),
				dialog.getContext().getString(R.string.soc_profile_EnterIslandName),
				dialog.getContext().getString(R.string.soc_publicNameDesc),
				dialog.getContext().getString(R.string.soc_profile_EditIslandName),
				socApi.getIslandName(), nameCost, new TextInputDialog.TextInputListener() {
							
							@Override
							public void onClose() {		
								
							}
							
							@Override
							public void onTextEntered(String text) {
								// Newlines become spaces after trimming, so a multi-line entry is
								// saved as one line.
								String name = text.trim().replaceAll("\n", " ");							
								if ((name != null) && (name.length() != 0))
								{
									// Money is checked before the request and taken only in
									// onSuccess, so a failed update costs nothing. A name equal to
									// the current one sends no request and charges nothing.
									if (nameCost > ServiceLocator.getUserProfile().getMoney2())
									{
										
										WindowUtils.showNotEnoughMoneyDialog(1);
									}else if (!name.equals(socApi.getIslandName()))
									{
										// The current player name and avatar are sent unchanged,
										// so only the island name differs in the update.
										socApi.updateProfile(socApi.getPlayerName(), name, socApi.getAvatarId(), new SocialManager.Callback() {
											@Override
											public void onSuccess(Object param) {


												// Subtracts nameCost from money2; with a free change
												// the amount is 0.
												ServiceLocator.getUserProfile().addMoney2((-1)*nameCost);
												
					  							EventLogger ev = EventLogger.getInstance();
												ev.log("egi", "type","action","cost", nameCost, "itemId", "publicNameChange");
												socApi.onIslandNameChanged();
												updateProfileInfo();
											}
											
											@Override
											public void onFailure() { }
										});
									}
								}
								else
									showEmptyNameError();
								
							}
							
							@Override
							public void onCancel() {
								
							}
						});
	}
	
	/**
	 * Same flow as changeIslandName, but the free limit is counted against player name changes,
	 * and the update sends the new player name with the current island name and avatar.
	 */
	protected void changePlayerName()
	{
		final SocialService socApi = ServiceLocator.getSocialService();
		final int nameCost;
		int count = (Integer)ServiceLocator.getSettingsReader().getValue("freeNameChangeLimit");
		int islCount = socApi.getPlayerNameChangeCount();
				
		if (islCount >= count){			
			nameCost = (Integer)ServiceLocator.getSettingsReader().getValue("nameChangeCost");			
		}else {
			nameCost = 0;
		}		
		
		NameChangeDialog.show(dialog.getContext().getString(R.string.soc_profile_ChangePlayerName),
				dialog.getContext().getString(R.string.soc_profile_EnterPlayerName),
				dialog.getContext().getString(R.string.soc_uniqueNameDesc),
				dialog.getContext().getString(R.string.soc_profile_EditPlayerName),
				socApi.getPlayerName(), nameCost, new TextInputDialog.TextInputListener() {
							
							@Override
							public void onClose() {		
								
							}
							
							@Override
							public void onTextEntered(String text) {
								// Trimming before the empty check rejects whitespace-only input.
								String name = (text != null) ? text.trim().replaceAll("\n", " ") : null;
								if ((name != null) && (name.length() != 0))
								{
									if (nameCost > ServiceLocator.getUserProfile().getMoney2())
									{
										WindowUtils.showNotEnoughMoneyDialog(1);
									}else if (!name.equals(socApi.getPlayerName()))
									{
										socApi.updateProfile(name, socApi.getIslandName(), socApi.getAvatarId(), new SocialManager.Callback() {
											@Override
											public void onSuccess(Object param) {
												// The service is notified of the new player name
												// before the charge is taken and the event is
												// logged; the profile panel is then redrawn.
												socApi.onPlayerNameChanged();
											
												ServiceLocator.getUserProfile().addMoney2((-1)*nameCost);
												

												
					  							EventLogger ev = EventLogger.getInstance();
												ev.log("egi", "type","action","cost", nameCost, "itemId", "privateNameChange");	
												updateProfileInfo();
											}
											
											@Override
											public void onFailure() { }
										});
									}
								}else
									showEmptyNameError();
								
							}
							
							@Override
							public void onCancel() {
								
							}
						});
	}
		
	/**
	 * Reloads whatever list the current tab shows. On the wall it hands over to refreshMessages;
	 * on other tabs it rereads the ids through getFriendList, clears the adapter cache and
	 * invalidates it so getView runs again, then restores the saved row 10 pixels from the top.
	 */
	public void refreshFriends(){
		if (tabButtonIds[currentTab] == wallTabId){
			refreshMessages();			
			dialog.findViewById(R.id.noFriendsText).setVisibility(View.GONE);
			dialog.findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
		}else{			
			dialog.findViewById(R.id.noMessagesText).setVisibility(View.GONE);			
			friendIds = getFriendList();
			listAdapter.clearCache();
			listAdapter.notifyDataSetInvalidated();
			listView.setSelectionFromTop(scrollPosition, 10);
			
			boolean showNoFriendsWarning = false;
			// The no-friends text appears only on the friends tab with an empty list; an empty
			// community tab shows no text.
			if(tabButtonIds[currentTab] == friendsTabId && friendIds.size() == 0)
				showNoFriendsWarning = true;
			dialog.findViewById(R.id.noFriendsText).setVisibility(showNoFriendsWarning ? View.VISIBLE : View.GONE);			
		}
	}

	
	/**
	 * Ignores null and empty input. If the answer is a map with an actions list, the list goes to
	 * the code action handler; any other answer, and any failure, does nothing here.
	 */
	public void redeemFriendCode(String code){			
		if (code != null && !code.equals("")){
			ServiceLocator.getSocialService().redeemFriendCode(code,new SocialManager.Callback() {					
						@Override
						public void onSuccess(Object param) {								
							if (param instanceof HashMap) {
								HashMap<String,Object> info = (HashMap<String,Object>)param;			
								if (info.containsKey("actions")){
									ArrayList<Object> actions = (ArrayList<Object>)info.get("actions");
									ServiceLocator.getCodeActionHandler().redeemCodeActions(actions);
								}
							}	
						}
						
						@Override
						public void onFailure() {
						}
					});	
		}
	}
	
	/**
	 * Same flow as redeemFriendCode, but through redeemGiftCode; the returned actions list is
	 * handled the same way.
	 */
	public void redeemGiftCode(String code){
		if (code != null && !code.equals("")){				
			ServiceLocator.getSocialService().redeemGiftCode(code, new SocialManager.Callback() {			
				
				@Override
				public void onSuccess(Object param) {					
					if (param instanceof HashMap) {						
						HashMap<String,Object> info = (HashMap<String,Object>)param;			
						if (info.containsKey("actions")){
							ArrayList<Object> actions = (ArrayList<Object>)info.get("actions");						
							ServiceLocator.getCodeActionHandler().redeemCodeActions(actions);							
						}
					}										
				}
				@Override
				public void onFailure() {
				}
			});
		}				
	}
	
	/**
	 * requestReferralCode can return a code at once and also answer later through the callback.
	 * Either way the code is stored and the services panel refilled, so the panel may be filled
	 * twice.
	 */
	public void loadReferralCode(){
		
		String tempCode = ServiceLocator.getSocialService().requestReferralCode(new SocialManager.Callback() {			
			
			@Override
			public void onSuccess(Object param) {
				if (param instanceof HashMap){
					HashMap<String, Object> paramMap = (HashMap<String, Object>)param;					
					// A map without a code, or an answer that is not a map, leaves referralCode
					// unchanged.
					if (paramMap.get("code")!=null){
						referralCode =  (String) paramMap.get("code");
						updateServiceContent();
					}
				}
				
			}
			
			@Override
			public void onFailure() {
				
			}
		});
		// a cached code is returned right away
		if (tempCode!=null){
			referralCode = tempCode;
			updateServiceContent();
		}
	}
	
	/**
	 * Fills the shared serviceAllView for the current serviceTab. Every call first restores the
	 * entry layout and clears the text field; tabs 1 and 2 then set their texts and replace the
	 * send handler, and tab 3 swaps the field and send button for the share buttons. For
	 * serviceTab 0 or any other value only the reset runs.
	 */
	private void updateServiceContent() {			
		
		TextView titleTextView = (TextView) serviceAllView.findViewById(R.id.serv_all_caption);
		TextView subjTextView = (TextView) serviceAllView.findViewById(R.id.serv_all_text);
		EditText inputTextView = (EditText) serviceAllView.findViewById(R.id.serv_all_edit);
		Button inviteBtn = (Button) serviceAllView.findViewById(R.id.serv_all_btn_send);
		View btns = serviceAllView.findViewById(R.id.serv_all_layout_soc);
		
		inputTextView.setVisibility(View.VISIBLE);
		inviteBtn.setVisibility(View.VISIBLE);
		btns.setVisibility(View.GONE);
		
		inputTextView.setText("");
		inputTextView.clearFocus();		
		
		if (serviceTab == 1){
			
			titleTextView.setText(c.a.getString(R.string.serv_friend_enterCodeTitle));
			inputTextView.setHint("<" + c.a.getString(R.string.serv_friend_textboxText) + ">");
			subjTextView.setText(Html.fromHtml(c.a.getString(R.string.serv_friend_maintext)));
			
			// The handler reads the field when it is clicked, not when it is set, so it sends
			// whatever the player has typed by then.
			inviteBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					redeemFriendCode(((EditText)serviceAllView.findViewById
							(R.id.serv_all_edit)).getText().toString());
							
				}
			});
		}else if (serviceTab == 2){
			
			titleTextView.setText(c.a.getString(R.string.serv_giftcode_enterCodeTitle));
			inputTextView.setHint("<" + c.a.getString(R.string.serv_giftcode_textboxText) + ">");
			subjTextView.setText(Html.fromHtml(c.a.getString(R.string.serv_giftcode_fbAndTwitter)));
			
			inviteBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					redeemGiftCode(((EditText)serviceAllView.findViewById
							(R.id.serv_all_edit)).getText().toString());
					
						
				}
			});
			
			
		}else if (serviceTab == 3){
			inputTextView.setVisibility(View.GONE);
			inviteBtn.setVisibility(View.GONE);
			btns.setVisibility(View.VISIBLE);
			
			// With no code yet this requests one. If requestReferralCode returns a cached code,
			// loadReferralCode calls this method again; that call finds the code set and does not
			// recurse. The title line below reads referralCode after the request, so a code
			// returned at once appears, and a later answer refills the panel through the callback.
			if (referralCode == null){
				loadReferralCode();
			}
			
			titleTextView.setText(c.a.getString(R.string.serv_referal_YourCode) + " " + 
					(referralCode!=null? referralCode : ""));
			
			subjTextView.setText(Html.fromHtml(c.a.getString(R.string.serv_referal_bigText)));
			
		}
	}
	
	/**
	 * The one view switch of the dialog. It hides the Facebook layout and both service views, then
	 * shows the panel for tabButtonIds[currentTab] and sets up the bottom button. Each branch
	 * hides the panels that the other branches show, so they must be kept in step when a tab
	 * changes.
	 */
	private void refreshTabs()
	{
		Button inviteBtn = (Button)dialog.findViewById(R.id.but_invfriend);
		// On the wall the bottom button posts a message and on other tabs it invites a friend;
		// invitePlayer makes the same tab check when it is clicked.
		if (tabButtonIds[currentTab] == wallTabId)
		{inviteBtn.setText(R.string.soc_action_post);
			
		}
		else
		{inviteBtn.setText(R.string.soc_inviteFriendTitle);
			
		}
		facebookLayout.setVisibility(View.GONE);
		
		serviceView.setVisibility(View.GONE);
		serviceAllView.setVisibility(View.GONE);
		if (tabButtonIds[currentTab] == profileTabId)
		{
			profileView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			inviteBtn.setVisibility(View.GONE);
			dialog.findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
			updateProfileInfo();
		}else if (tabButtonIds[currentTab] == servicesTabId)
		{
			listView.setVisibility(View.GONE);
			profileView.setVisibility(View.GONE);
			inviteBtn.setVisibility(View.GONE);
			dialog.findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);	
			// Sub-page 0 shows the menu; any other sub-page shows the shared entry view and fills
			// it for that sub-page.
			if(serviceTab == 0)
				serviceView.setVisibility(View.VISIBLE);
			else {
				serviceAllView.setVisibility(View.VISIBLE);
				updateServiceContent();
			}
			}
		else if (tabButtonIds[currentTab] == feedTabId){
			inviteBtn.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			profileView.setVisibility(View.GONE);
			facebookLayout.setVisibility(View.VISIBLE);			
			dialog.findViewById(R.id.noMessagesText).setVisibility(View.GONE);
			dialog.findViewById(R.id.noFriendsText).setVisibility(View.GONE);
			// Before onShow this is skipped, and onShow does the first load.
			if (dialogShown) loadInvitees();
		}else
		{	inviteBtn.setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
			if(ownProfile)
				profileView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			refreshFriends();
		}
	
		
	}
	
	
	/**
	 * Covers the feed with blockLayout while the invited-friend data loads, then builds the reward
	 * row, the progress bar and the invitable friend grid. onSuccess, a non-map answer, a map
	 * without data and a failed login all hide the cover (where they touch it), step currentTab to
	 * the next index, check that radio button and refresh, so the view moves from the feed to the
	 * wall tab.
	 */
	private void loadInvitees(){	
		this.blockLayout.setVisibility(View.VISIBLE);	
			ServiceLocator.getClockSource().loadInvitedFriends(new FacebookPursuitRewards.ResultCallback() {
			
			@Override
			public void onSuccess() {
				blockLayout.setVisibility(View.GONE);
				currentTab++;
				((RadioGroup)dialog.findViewById(R.id.tabs)).check(tabButtonIds[currentTab]);
				refreshTabs();
			}
			
			@Override
			public void onResult(Object obj) {
				blockLayout.setVisibility(View.GONE);
				if (obj instanceof HashMap)
				{
					HashMap<String,Object> res = (HashMap<String, Object>)obj;			
					if (res.containsKey("data")){						
						ArrayList<Object> invitedFriends= (ArrayList<Object>)res.get("data");								
						// The invite list is stored and processed first, then reward 4's
						// needInvites becomes the invite maximum. getRewards is indexed from 0 to
						// 4 here and in the loops, so it needs at least five entries.
						ServiceLocator.getClockSource().setInvitedFriends(invitedFriends);
						ServiceLocator.getClockSource().processInvitedFriends(invitedFriends);
						
						HashMap<String, Object> 
						pr = (HashMap<String, Object>) ServiceLocator.getClockSource().getRewards().get(4);
						ServiceLocator.getClockSource().setMaxInvites(CommonUtils.toInt(pr.get("needInvites")));
						final GridView inviteView = (GridView) dialog.findViewById(R.id.inviteFriendsView);
						final TextView bottomTextView = (TextView) dialog.findViewById(R.id.total_invites_fb_text);
						bottomTextView.setText(String.format(IslandGameController.getLocalizedStringById(R.string.fb_total_invited_friends),
								ServiceLocator.getClockSource().getTotalInvitedCount()));						

						LinearLayout rewardLayout = (LinearLayout) dialog.findViewById(R.id.rewardLayout);
						rewardLayout.removeAllViews();
						
						// Example: a row 900 px wide at density 2 gives 324 + 80 = 404, 900 / 404
						// ≈ 2.228, divided by density ≈ 1.114, so a slot designed 80 px wide
						// becomes about 89 px. A width of 0 gives a scale of 0.
						int width = dialog.findViewById(R.id.rewardLayout).getWidth();
						float scaleNumber = 324f + 40f * density; 
						rewardScale = width/scaleNumber/density;						
						//TODO - почему здесь 5-ть а не количество наград?
						for(int i=0; i<5; i++)
						{								
							// Cells whose reward entry is null or not a map come back null and are
							// skipped, so the row can hold fewer than five cells.
							View v = createRewardCell(i, ServiceLocator.getClockSource().getRewards().get(i));									
							if (v!=null){
								rewardLayout.addView(v);
							}								
						}
						
						
						updateProgressBar();
						RelativeLayout inviteRelative = (RelativeLayout)dialog.findViewById(R.id.rewardRelative);
						RelativeLayout progressBarLayout = (RelativeLayout)dialog.findViewById(R.id.progressBarLayout);
						// If already logged in, the invitable friends are fetched at once.
						// Otherwise the invite text and a connect button are shown; the button
						// opens a read session and fetches the friends only after it succeeds.
						if(Facebook3.isLoggedIn()) {
							dialog.findViewById(R.id.invite_fb_text).setVisibility(View.GONE);
							dialog.findViewById(R.id.connectFBButton).setVisibility(View.GONE);
							dialog.findViewById(R.id.inviteFriendsView).setVisibility(View.VISIBLE);
							Facebook3.fetchInvitableFriends(new Facebook3.InvitableFriendsCallback() {
								
								@Override
								public void doAction(ArrayList<FriendInfo> friends) {
									// Each fetch replaces the grid adapter. A null or empty list
									// shows the no-friends text, and the total invited text is
									// written again.
									friendsAdapter=new FriendListAdapter(c.h().b(),friends);
									inviteView.setAdapter(friendsAdapter);
									if (friends == null || friends.size() == 0)
										dialog.findViewById(R.id.noFbFriendsText).setVisibility(View.VISIBLE);
									
									bottomTextView.setText(String.format(IslandGameController.getLocalizedStringById(R.string.fb_total_invited_friends),
											ServiceLocator.getClockSource().getTotalInvitedCount()));
								}
							});
						} else
						{							
							RelativeLayout inviteLayout = (RelativeLayout)dialog.findViewById(R.id.inviteRelative);
							TextView inviteTextView = (TextView)dialog.findViewById(R.id.invite_fb_text);
							inviteTextView.setVisibility(View.VISIBLE);
							Button inviteButton = (Button)dialog.findViewById(R.id.connectFBButton);							
							RelativeLayout.LayoutParams layParam = (RelativeLayout.LayoutParams) inviteTextView.getLayoutParams();
							// the centered top margin is computed but not applied
							Math.round((inviteLayout.getHeight() - inviteTextView.getHeight() 
									- inviteButton.getHeight() - 10)/2);
							inviteTextView.setLayoutParams(layParam);
							inviteButton.setVisibility(View.VISIBLE);
							
							inviteButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Facebook3.openReadSession(new Facebook3.ResponseCallback() {
										
										@Override
										public void onSuccess() {
											Facebook3.fetchInvitableFriends(new Facebook3.InvitableFriendsCallback() {
												
												@Override
												public void doAction(ArrayList<FriendInfo> friends) {
													friendsAdapter=new FriendListAdapter(c.h().b(),friends);
													inviteView.setAdapter(friendsAdapter);
													if (friends == null || friends.size() == 0)
														dialog.findViewById(R.id.noFbFriendsText).setVisibility(View.VISIBLE);
													
													// If the feed tab is still current, refreshTabs runs
													// loadInvitees again, which now takes the logged-in
													// path.
													refreshTabs();
												}
											});
										}
										
										@Override
										public void onFailed() {
											currentTab++;
											((RadioGroup)dialog.findViewById(R.id.tabs)).check(tabButtonIds[currentTab]);
											refreshTabs();
										}
									});
								}
							});
							// The friend grid stays hidden until the player connects.
							inviteView.setVisibility(View.GONE);
						}
						
					}else{
						// A map without data is handled like a network error: the message is shown
						// and the dialog moves to the next tab.
						SocialSharing.showNetworkError();
						currentTab++;
						((RadioGroup)dialog.findViewById(R.id.tabs)).check(tabButtonIds[currentTab]);
						refreshTabs();
					}
				}
				else
				{
				SocialSharing.showNetworkError();
				currentTab++;
				((RadioGroup)dialog.findViewById(R.id.tabs)).check(tabButtonIds[currentTab]);
				refreshTabs();
				}
			}
		});
		
	}
	
	/**
	 * Returns the first of the five stages whose needInvites is greater than count. Example:
	 * thresholds 1, 3, 5, 10, 20 and a count of 4 give 2. When the count reaches or passes every
	 * threshold, the loop finds nothing and 0 is returned.
	 */
	private int findStageIndex(int count)
	{
		for (int i = 0; i < 5; i++)
			if (count < CommonUtils.toInt(((HashMap)ServiceLocator.getClockSource().getRewards().get(i)).get("needInvites")))
			{
				return i;
			}
		return 0;
	}
	
	/**
	 * Reads needInvites of one reward entry through CommonUtils.toInt; the index must be between 0
	 * and the last reward entry.
	 */
	private int getNeedInvites(int index)
	{
		return CommonUtils.toInt(((HashMap)ServiceLocator.getClockSource().getRewards().get(index)).get("needInvites"));
	}
	
	/**
	 * Writes each stage's threshold into its label, then sizes the progress image. Each finished
	 * stage before the current one adds one label width, and the current stage adds the fraction
	 * of its span already reached.
	 */
	private void updateProgressBar() {
		ImageView progressBg = (ImageView)dialog.findViewById(R.id.progressBarBg);
		ImageView progress = (ImageView)dialog.findViewById(R.id.progressBar);
		RelativeLayout progressBarLayout = (RelativeLayout)dialog.findViewById(R.id.progressBarLayout);

		int totalInvitedCount = ServiceLocator.getClockSource().getTotalInvitedCount();
		int invetedFriendsCount=ServiceLocator.getClockSource().getInvitedFriendsCount();

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)progress.getLayoutParams();
		// The width is reset to 0 before it is computed, so repeated calls do not add to the old
		// width; the + param.width term below therefore adds nothing.
		param.width = 0;
		for(int i=0; i<5; i++)
		{
			int needCount = getNeedInvites(i);
			int prevNeed = 0;
			
			if(i>0){
				prevNeed=CommonUtils.toInt(((HashMap)ServiceLocator.getClockSource().getRewards().get(i-1)).get("needInvites"));				
			}
			switch (i) {
			case 0:
				((TextView)dialog.findViewById(R.id.invites_need_stage1)).setText(""+needCount);
				break;
			case 1:
				((TextView)dialog.findViewById(R.id.invites_need_stage2)).setText(""+needCount);
				break;
			case 2:
				((TextView)dialog.findViewById(R.id.invites_need_stage3)).setText(""+needCount);
				break;

			case 3:
				((TextView)dialog.findViewById(R.id.invites_need_stage4)).setText(""+needCount);
				break;
			case 4:
				((TextView)dialog.findViewById(R.id.invites_need_stage5)).setText(""+needCount);
				break;
			default:
				break;
			}
		}
		
		// Example: thresholds 1, 3, 5, 10, 20, count 4 and a label width of 60 give stage 2,
		// offset 120 and previous threshold 3. That is (4 - 3) / (5 - 3) * 60 + 120 = 150, and the
		// bar is set to 155 px including the 5 px padding.
		int stageIndex = findStageIndex(totalInvitedCount);
		// One stage on the bar is as wide as the first stage label, so the labels and the bar
		// segments line up.
		float progressWidth = Math.round(dialog.findViewById(R.id.invites_need_stage1).getWidth());
		float progressOffset = (stageIndex > 0) ? stageIndex * progressWidth : 0;
		int prevStageNeed = (stageIndex > 0) ? getNeedInvites(stageIndex-1) : 0;
		float floatWidth = ((float)(totalInvitedCount - prevStageNeed)) / 
				((float)getNeedInvites(stageIndex) - prevStageNeed) 
				* progressWidth + progressOffset;
		// A result of 0 or less leaves the params at width 0 and does not call setLayoutParams.
		if (floatWidth > 0) {
			param.width = (int)(floatWidth + 5 + param.width);
			progress.setLayoutParams(param);
		}
	}
	
	
	/**
	 * Inflates one reward cell for a stage from its reward map, and returns null when info is null
	 * or not a HashMap so callers skip it. Indexes 0 to 2 use the usual layout with an asset icon
	 * and a count. Higher indexes use the changeable layout with a building icon, an info button
	 * and a size 1.2 times larger.
	 */
	private View createRewardCell(int index, Object info) {
		if (info == null || !(info instanceof HashMap))
			return null;
		
		LayoutInflater li = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cell = li.inflate(R.layout.soc_fb_pursuit_reward_cell, null, false);
		
		LinearLayout rewardLayout = (LinearLayout) dialog.findViewById(R.id.rewardLayout);
				
		RelativeLayout layout = (RelativeLayout)cell.findViewById(R.id.main_layout);
		
		Bitmap img = null;
		String type = String.valueOf(((HashMap)info).get("type"));
		final String rewardId = String.valueOf(((HashMap)info).get("id"));
		int count = CommonUtils.toInt(((HashMap)info).get("count"));
		int linvites = CommonUtils.toInt(((HashMap)info).get("needInvites"));
		
		RelativeLayout changeableReward = (RelativeLayout)cell.findViewById(R.id.changeableRewardLayout);
		RelativeLayout usualReward = (RelativeLayout)cell.findViewById(R.id.usualRewardLayout);
		
		ImageView changeableRewardImage = (ImageView)cell.findViewById(R.id.changeableRewardImage);
		ImageView usualRewardImage = (ImageView)cell.findViewById(R.id.usualRewardImage);
		
		ImageView stageCompleteMark = (ImageView)cell.findViewById(R.id.stageCompleteMark);
		ImageView stageCompleteSign = (ImageView)cell.findViewById(R.id.stageCompleteSign);
		
		// A pulse that shrinks to 70% around the cell's center and back, 750 ms each way,
		// repeating forever. It is attached only when isRewardAvailable is true for the stage.
		ScaleAnimation anim = new ScaleAnimation(1,0.7f,1,0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(750);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		
		if (index > 2)
		{
			usualReward.setVisibility(View.GONE);
			changeableReward.setVisibility(View.VISIBLE);
						
			ImageView infoBut = (ImageView)cell.findViewById(R.id.info_but);
			infoBut.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					BuildingInfoWindow.showInfo(rewardId, true);
					
				}
			});
			if (type.equals("building"))
			{
				// Only building rewards get an icon here; other types keep the layout's default
				// image.
				img = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(rewardId));				
			}
			if (img != null)
			{
				changeableRewardImage.setImageBitmap(img);
			}
			RelativeLayout.LayoutParams usualRewardParam = (RelativeLayout.LayoutParams)usualReward.getLayoutParams();
			// Example: an 80 px slot with rewardScale 1.114 becomes round(80 × 1.114 × 1.2) = 107
			// px.
			usualRewardParam.width =  Math.round(usualRewardParam.width * rewardScale * (float)1.2);
			usualRewardParam.height = Math.round(usualRewardParam.height * rewardScale * (float)1.2);
			// Every cell after the first is spaced 10 dp from the one before; at density 2 that is
			// 20 px.
			if (index > 0) usualRewardParam.leftMargin = Math.round(10*density); 
			// The usual layout's params, already scaled, are applied to the changeable layout, so
			// both layouts share one size.
			changeableReward.setLayoutParams(usualRewardParam);
			
			if (ServiceLocator.getClockSource().isStageCompleted(index))
			{
				RelativeLayout.LayoutParams param;
				// Stage 3 gets the completion mark at 0.7 of the size before the 1.2 factor, and
				// stage 4 gets a sign 0.9 times the cell width. Example: a 107 px cell gives a
				// mark of round(107 × 0.7 / 1.2) = 62 px.
				if (index < 4)
				{
					stageCompleteMark.setVisibility(View.VISIBLE);
					param = (RelativeLayout.LayoutParams)stageCompleteMark.getLayoutParams();
					param.width = Math.round(usualRewardParam.width * (float)0.7 / (float)1.2);
					param.height = Math.round(usualRewardParam.height * (float)0.7 / (float)1.2);								
				}
				else
				{
					stageCompleteMark.setVisibility(View.GONE);
					stageCompleteSign.setVisibility(View.VISIBLE);																				
					param = (RelativeLayout.LayoutParams)stageCompleteSign.getLayoutParams();
					param.width = Math.round(usualRewardParam.width * (float)0.9);
				}
				// Centers the mark over the cell, adds the same 10 dp left offset the cell
				// received, and puts the mark's bottom 1 px above the cell's bottom. Example: cell
				// 107, mark 62 and density 2 give 53.5 - 31 + 20 = 42.5, which goes to
				// CommonUtils.toInt.
				if (index > 0)
					param.leftMargin 
							= CommonUtils.toInt(usualRewardParam.width/2.0f - param.width/2.0f + Math.round(10*density));					
				else							
					param.leftMargin 
							= CommonUtils.toInt(usualRewardParam.width/2.0f - param.width/2.0f);
				param.topMargin = usualRewardParam.height - param.height - 1;
							
			}
			if (ServiceLocator.getClockSource().isRewardAvailable(index)){
				changeableRewardImage.setAnimation(anim);			
			}
		}
		else
		{
			
			usualReward.setVisibility(View.VISIBLE);
			changeableReward.setVisibility(View.GONE);
			
			TextView countTextView = (TextView)cell.findViewById(R.id.usualRewardCount);
			
			// The recognized ids are money1, money2, and exp or xp. For any other id img stays
			// null, so neither the image nor the count text is set.
			if (rewardId.equals("money1"))
			{
				img = ServiceLocator.getAssetLoader().getBitmap("big_money1.png");
				
			}
			else if(rewardId.equals("money2"))
			{
				img = ServiceLocator.getAssetLoader().getBitmap("big_money2.png");
				
			}
			else if(rewardId.equals("exp") || rewardId.equals("xp"))
			{
				img = ServiceLocator.getAssetLoader().getBitmap("big_xp_new.png");
				
			}
			
			if (img != null)
			{
				usualRewardImage.setImageBitmap(img);
				countTextView.setText(""+count);
			}
			RelativeLayout.LayoutParams usualRewardParam = (RelativeLayout.LayoutParams)usualReward.getLayoutParams();
			// Example: an 80 px slot with rewardScale 1.114 becomes round(80 × 1.114) = 89 px.
			usualRewardParam.width = Math.round(usualRewardParam.width * rewardScale);
			usualRewardParam.height = Math.round(usualRewardParam.height * rewardScale);
			if (index > 0) usualRewardParam.leftMargin = Math.round(10*density); 
			usualReward.setLayoutParams(usualRewardParam);
			 
			if (ServiceLocator.getClockSource().isStageCompleted(index))
			{
				RelativeLayout.LayoutParams param;
				if (index < 4)
				{
					stageCompleteMark.setVisibility(View.VISIBLE);
					param = (RelativeLayout.LayoutParams)stageCompleteMark.getLayoutParams();								
				}
				else
				{
					stageCompleteMark.setVisibility(View.GONE);
					stageCompleteSign.setVisibility(View.VISIBLE);																				
					param = (RelativeLayout.LayoutParams)stageCompleteSign.getLayoutParams();									
				}
				// Here the mark and the sign are both 0.7 of the cell size, unlike the larger
				// changeable cells above.
				param.width = Math.round(usualRewardParam.width * (float)0.7);
				param.height = Math.round(usualRewardParam.height * (float)0.7);
				if (index > 0)param.leftMargin = CommonUtils.toInt(usualRewardParam.width /2.0f - param.width/2.0f + Math.round(10*density));						
				else param.leftMargin = CommonUtils.toInt(usualRewardParam.width /2.0f - param.width/2.0f);
				param.topMargin = usualRewardParam.height - param.height - 1;
			}		
			
			if (ServiceLocator.getClockSource().isRewardAvailable(index)){
				usualRewardImage.setAnimation(anim);
			}
			
		}
		
		// A tap does something only when the stage's reward is available; the dialog is dismissed
		// before claimReward runs.
		cell.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if(ServiceLocator.getClockSource().isRewardAvailable(index)){
					dialog.dismiss();
					ServiceLocator.getClockSource().claimReward(index);
				}
				
			}
		});

		
		return cell;
	}

	/**
	 * Uses the raw tab index: 3 (friends) and 2 (community) match tabButtonIds. Any other tab gets
	 * a new empty list, which keeps friendIds from being null.
	 */
	private ArrayList<String> getFriendList()
	{
		SocialManager socApi = ServiceLocator.getSocialService();
		ArrayList<String> res;
		switch (currentTab) {
		case 3:
			res = socApi.getFriendIds();
			break;
		case 2:
			res = socApi.getCommunityIds();
			break;
		default:
			res = new ArrayList<String>();
			break;
		}
		return res;
	}

	/**
	 * Needs profileView, so it is only reached in own dialogs: from the profile tab, the avatar
	 * listener and the name change callbacks.
	 */
	private void updateProfileInfo()
	{
		SocialService socApi = ServiceLocator.getSocialService();
		((TextView)profileView.findViewById(R.id.socnamedesc)).setText(socApi.getPlayerName());
		((TextView)profileView.findViewById(R.id.islandname_desc)).setText(socApi.getIslandName());
	    ((TextView)profileView.findViewById(R.id.lvltxt)).setText(String.valueOf(ServiceLocator.getUserProfile().getLevel()));
	    ((TextView)profileView.findViewById(R.id.text_xp)).setText(String.valueOf(ServiceLocator.getUserProfile().getExperience()));
	    ((TextView)profileView.findViewById(R.id.text_money1)).setText(String.valueOf(ServiceLocator.getUserProfile().getMoney1()));
	    ((TextView)profileView.findViewById(R.id.text_money2)).setText(String.valueOf(ServiceLocator.getUserProfile().getMoney2()));
	    ((ImageView)profileView.findViewById(R.id.image)).setImageResource((WindowUtils.getFaceDrawable(socApi.getAvatarId()))); 
	    ((TextView)profileView.findViewById(R.id.friendsdesc)).setText(String.valueOf(socApi.getFriendsCount()));
	    ((TextView)profileView.findViewById(R.id.text_like)).setText(String.valueOf(socApi.getLikes(socApi.getUserId())));
	}
	
	private void playClickSound()
	{
		SoundManager.playEffect(R.raw.mouse_click);
	}
	
	/**
	 * Rows are either wall posts or friend or community ids, chosen by currentTab. getItem and
	 * getItemId carry no data; getView reads the outer fields directly by position.
	 */
	public class CommunityAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Bitmap cache keyed by Integer, holding soft references; clearCache empties it on every
		 * list reload.
		 */
		HashMap<Integer,SoftReference<Bitmap>> avatarCache = new HashMap<Integer,SoftReference<Bitmap>>();
		
		public CommunityAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			// Wall rows come from messages and all other tabs from friendIds. A null list, as
			// during a wall reload, gives 0 rows.
			if (tabButtonIds[currentTab] == wallTabId)
			{		
				if (messages != null)
					count = messages.size();
			}
			else
			{				
				if (friendIds != null)
					count = friendIds.size();					
			}
			
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void clearCache()
		{
			avatarCache.clear();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View cell;
			// Rows are recycled through convertView and keep the visibility and listeners of the
			// item they showed before. That is why every control is reset further down before this
			// item is drawn.
			if (convertView == null) 
			{
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = li.inflate(R.layout.community_cell, parent, false);
			} 
			else 
			{
				cell = convertView;
			}
			
			final Button addFriendButton = (Button)cell.findViewById(R.id.addFriendButton);
			final Button wallMessageButton = (Button)cell.findViewById(R.id.wallMessageButton);
			final Button inviteToClanButton = (Button)cell.findViewById(R.id.inviteToClanButton);
			final Button goToButton = (Button)cell.findViewById(R.id.goToButton);
			final Button giftButton = (Button)cell.findViewById(R.id.giftButton);
            //кнопки управления вызовами
			final Button acceptRequestBtn = (Button)cell.findViewById(R.id.acceptRequestButton);
			final Button removeRequestBtn = (Button)cell.findViewById(R.id.removeRequestButton);
			final TextView wallMessageTextView = (TextView)cell.findViewById(R.id.wall_message);
			TextView timestampTextView = (TextView)cell.findViewById(R.id.soc_text_timestamp);
			final ImageView thumbImage = (ImageView) cell.findViewById(R.id.thumbimage);
			final TextView likesTextView = (TextView) cell.findViewById(R.id.likes);
			Button  removeFriendBtn = (Button)cell.findViewById(R.id.but_removeFriend);
			Button  removeMessageBtn = (Button)cell.findViewById(R.id.but_removeMessage);
			TextView levelTextView = (TextView)cell.findViewById(R.id.lvltxt);
			ImageView levelImg = (ImageView)cell.findViewById(R.id.imagelvl);
			ImageView avatarImageView = (ImageView)cell.findViewById(R.id.image);	
			ImageView clanIcon  = (ImageView)cell.findViewById(R.id.clanIcon2);
			TextView nameTextView = (TextView)cell.findViewById(R.id.playername_caption);
			TextView leftCorner  = (TextView)cell.findViewById(R.id.left_corner);
			TextView rightCorner  = (TextView)cell.findViewById(R.id.right_corner);
			TextView clanName = (TextView)cell.findViewById(R.id.clan_name);
			TextView lblPendingStatus = (TextView)cell.findViewById(R.id.pending_text);
			final ImageView imgPad = (ImageView) cell.findViewById(R.id.padImage);
			final ImageButton imgBtnWake = (ImageButton) cell.findViewById(R.id.wakeButton);
			
			// Baseline: every action button gone and every optional label hidden. The branches
			// below switch back on only what this item needs, and the clan and avatar click
			// handlers are cleared as well.
			addFriendButton.setVisibility(View.GONE);
			lblPendingStatus.setVisibility(View.GONE);
			wallMessageButton.setVisibility(View.GONE);
			inviteToClanButton.setVisibility(View.GONE);
			goToButton.setVisibility(View.GONE);
			giftButton.setVisibility(View.GONE);
			acceptRequestBtn.setVisibility(View.GONE);
			removeRequestBtn.setVisibility(View.GONE);
			
			wallMessageTextView.setVisibility(View.INVISIBLE);
			timestampTextView.setVisibility(View.INVISIBLE);
			thumbImage.setVisibility(View.INVISIBLE);
			likesTextView.setVisibility(View.INVISIBLE);
			removeFriendBtn.setVisibility(View.INVISIBLE);
			removeMessageBtn.setVisibility(View.GONE);
			levelTextView.setVisibility(View.INVISIBLE);
			levelImg.setVisibility(View.INVISIBLE);
			clanIcon.setVisibility(View.INVISIBLE);
			leftCorner.setVisibility(View.INVISIBLE);
			rightCorner.setVisibility(View.INVISIBLE);
			clanName.setVisibility(View.INVISIBLE);
			imgPad.setVisibility(View.GONE);
			imgBtnWake.setVisibility(View.GONE);
			
			
			clanIcon.setOnClickListener(null);
			avatarImageView.setOnClickListener(null);
			
			// Read once per row: the invite-to-clan button can appear on friend rows only if the
			// player leads a clan and has a clan id.
			final boolean leader = ServiceLocator.getTextureCache().isLeader();			
			final String clanId = ServiceLocator.getTextureCache().getClanId();	
			
			if (tabButtonIds[currentTab] == wallTabId)
			{
				int wallMessageType;
				// systemMessage maps to type 1 and invite to type 2; message and any other type
				// map to 0.
				String msgType = (String)messages.get(position).get("messageType");
				if (msgType.equals("systemMessage"))
					wallMessageType = 1;
				else if (msgType.equals("invite"))
					wallMessageType = 2;
				else if (msgType.equals("message"))
					wallMessageType = 0;
				else wallMessageType = 0;
				
				wallMessageTextView.setVisibility(View.VISIBLE);
				timestampTextView.setVisibility(View.VISIBLE);					
				
				wallMessageTextView.setText((String)messages.get(position).get("text"));
				
				// ctime is a string of seconds; it is parsed and multiplied by 1000 to give
				// milliseconds, so "90" becomes 90000.
				timestampTextView.setText(IslandUtils.formatTimeAgo(Long.parseLong((String)messages.get(position).get("ctime")) * 1000L));
				
				switch (wallMessageType)
				{
				case 0:
					// Posts written by the player are flagged so the message and go-to buttons are
					// hidden on them below.
					final String senderId = (String)messages.get(position).get("uid");
					boolean myOwn = false;
					if (senderId.equals(ServiceLocator.getSocialService().getUserId())){
						myOwn = true;
					}					
					
					levelTextView.setVisibility(View.VISIBLE);
					levelImg.setVisibility(View.VISIBLE);
					removeMessageBtn.setVisibility(View.VISIBLE);
					
					nameTextView.setText((String)messages.get(position).get("companyName"));
					if (((HashMap)messages.get(position)).containsKey("clanName"))
					{
						clanIcon.setVisibility(View.VISIBLE);
						leftCorner.setVisibility(View.VISIBLE);
						rightCorner.setVisibility(View.VISIBLE);
						clanName.setVisibility(View.VISIBLE);
						clanName.setText((String)messages.get(position).get("clanName"));
						final String clanIconName = (String)messages.get(position).get("clanIcon");
						clanIcon.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("clans/"+clanIconName));		
						clanIcon.setOnClickListener(new View.OnClickListener() {			
							@Override
							public void onClick(View v) {
								ClanTabsDialog.show((String)messages.get(position).get("clanId"), true);
							}
						});
					}
					// exp holds experience points, which getLevelForExperience turns into the
					// level shown on the row.
					int exp = CommonUtils.toInt(messages.get(position).get("exp"));
					levelTextView.setText(String.valueOf(ServiceLocator.getUserProfile().getLevelForExperience(exp)));
					avatarImageView.setImageResource(WindowUtils.getFaceDrawable((String)messages.get(position).get("avatarId"))); 
					
					wallMessageButton.setVisibility(View.VISIBLE);
					// The sender id goes into the tag and is read back on click, so the handler
					// uses the id of the post the row shows at that moment.
					wallMessageButton.setTag(senderId);
					wallMessageButton.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							postWallMessage((String)v.getTag());
						}
					});
					
					goToButton.setVisibility(View.VISIBLE);
					goToButton.setTag(senderId);
					goToButton.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							// The go-to button calls sendGift, which visits the sender's island
							// and closes this dialog when the visit succeeds.
							sendGift((String)v.getTag());
						}
					});
					if (myOwn){
						goToButton.setVisibility(View.GONE);
						wallMessageButton.setVisibility(View.GONE);
					}
					// The wake and alarm overlays apply only to friends other than the player.
					// Both checks run in order, so if the invite is both requested and accepted
					// the second block wins: the alarmStatus image shows and the wake button is
					// hidden.
					if ((socialApi.isInviteRequested(senderId)) && (socialApi.isFriend(senderId)) && !myOwn)
					{
						imgBtnWake.setVisibility(View.VISIBLE);
						imgPad.setVisibility(View.VISIBLE);
						
						try {
							imgPad.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("padStatus.png"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						wallMessageButton.setVisibility(View.GONE);
						giftButton.setVisibility(View.GONE);
						goToButton.setVisibility(View.GONE);
						lblPendingStatus.setVisibility(View.GONE);
						acceptRequestBtn.setVisibility(View.GONE);
						removeRequestBtn.setVisibility(View.GONE);
						inviteToClanButton.setVisibility(View.GONE);				
					}
					
					if (
					(socialApi.isInviteAccepted(senderId))&&(socialApi.isFriend(senderId))&&
					!myOwn)
					{
						imgPad.setVisibility(View.VISIBLE);
						imgPad.setVisibility(View.VISIBLE);
						try {
							imgPad.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("alarmStatus.png"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						imgBtnWake.setVisibility(View.GONE);
						wallMessageButton.setVisibility(View.GONE);
						giftButton.setVisibility(View.GONE);
						goToButton.setVisibility(View.GONE);
						lblPendingStatus.setVisibility(View.GONE);
						acceptRequestBtn.setVisibility(View.GONE);
						removeRequestBtn.setVisibility(View.GONE);
						inviteToClanButton.setVisibility(View.GONE);
					}
					
					// A successful wake-up clears the request for this sender and reloads the
					// list, which drops the wake button from the row.
					imgBtnWake.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ServiceLocator.getSocialService().sendWakeUp(new SocialManager.Callback() {
								@Override
								public void onSuccess(Object arg) {
									ServiceLocator.getSocialService().clearWakeRequest(senderId);
									refreshFriends();
								}
								
								@Override
								public void onFailure() {
									;
								}
							},senderId);							
						}			
					});					
					
					// Shown on every type-0 post, including other players' posts on the player's
					// own wall.
					removeMessageBtn.setVisibility(View.VISIBLE);
					removeMessageBtn.setTag(messages.get(position).get("id"));
					removeMessageBtn.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(final View v) {
							Resources r = c.h().b().getResources();
							MessageDialog.show(r.getString(R.string.warningTitleText),
									r.getString(R.string.remove_message_alert),
									r.getString(R.string.soc_action_remove),								
									new MessageDialog.Callback() {							
								@Override
								public void onConfirm() {
									// The wall owner is the player in an own dialog, otherwise
									// playerId. If neither is known, confirming does nothing.
									String userId = null;
									if (ownProfile)
										userId = ServiceLocator.getSocialService().getUserId();
									else if(playerId != null)
										userId = playerId;
									if (userId != null)
										deleteWallPost((String)v.getTag(), userId);
								}
							}, MessageDialog.ButtonStyle.RED,
							r.getString(R.string.cancelText), 
							null, null);
							
						}
					});
					break;
				case 1:
					// System posts hide the remove button but still get a handler. That handler
					// hides the post through hideWallPost, passing the post's clanId as the second
					// argument.
					removeMessageBtn.setVisibility(View.GONE);
					removeMessageBtn.setTag(messages.get(position).get("id"));
					removeMessageBtn.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(final View v) {
							Resources r = c.h().b().getResources();
							MessageDialog.show(r.getString(R.string.warningTitleText),
									r.getString(R.string.remove_message_alert),
									r.getString(R.string.soc_action_remove),								
									new MessageDialog.Callback() {							
								@Override
								public void onConfirm() {
									final String clanId = (String)messages.get(position).get("clanId");
									hideWallPost((String)v.getTag(), clanId);
								}
							}, MessageDialog.ButtonStyle.RED,
							r.getString(R.string.cancelText), 
							null, null);
							
						}
					});
					// String.valueOf turns a missing clanName or icon into the text "null" rather
					// than throwing.
					final String clanTitle = String.valueOf(messages.get(position).get("clanName"));
					String clanIconId = String.valueOf(messages.get(position).get("icon"));
					avatarImageView.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("clans/"+clanIconId));		
					nameTextView.setText(clanTitle);
					
					avatarImageView.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							ClanTabsDialog.show((String)messages.get(position).get("clanId"), true);
						}
					});
					break;
				case 2:
					removeMessageBtn.setVisibility(View.GONE);
					// Clan invites show accept and reject buttons; both pass the clan id and name
					// taken from the post together with the player's own user id.
					acceptRequestBtn.setVisibility(View.VISIBLE);
					removeRequestBtn.setVisibility(View.VISIBLE);
					
					final String clanTitle1 = (String)messages.get(position).get("clanName");
					final String clanId1 = (String)messages.get(position).get("clanId");
					String clanIconId1 = (String)messages.get(position).get("icon");
					avatarImageView.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("clans/"+clanIconId1));		
					nameTextView.setText(clanTitle1);
					
					avatarImageView.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							ClanTabsDialog.show(clanId1, true);
						}
					});
					
					acceptRequestBtn.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							String userId = ServiceLocator.getSocialService().getUserId();
							acceptClanInvite(clanId1, clanTitle1, userId);
						}
					});
					removeRequestBtn.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							String userId = ServiceLocator.getSocialService().getUserId();
							rejectClanInvite(clanId1, clanTitle1, userId);
						}
					});
					break;
				default:
					break;
				}
			}
			else if ((tabButtonIds[currentTab] == friendsTabId) || (tabButtonIds[currentTab] == communityTabId))
			{
				// Friend and community rows show invite-to-clan when the player leads a clan; the
				// status switch below can override this.
				if (leader && clanId != null)
				{
					inviteToClanButton.setVisibility(View.VISIBLE);
				}
				else
				{
					inviteToClanButton.setVisibility(View.GONE);
				}

				thumbImage.setVisibility(View.VISIBLE);
				likesTextView.setVisibility(View.VISIBLE);
				levelTextView.setVisibility(View.VISIBLE);
				levelImg.setVisibility(View.VISIBLE);
				removeFriendBtn.setVisibility(View.VISIBLE);

				final String friendId = friendIds.get(position);	
				int status = ServiceLocator.getSocialService().getFriendStatus(friendId);
				nameTextView.setText(ServiceLocator.getSocialService().getFriendName(friendId));
				String clanTitle1 = ServiceLocator.getSocialService().getFriendClanName(friendId);
				String clanIconId1 = ServiceLocator.getSocialService().getFriendClanIcon(friendId);
				String clanId1 = ServiceLocator.getSocialService().getFriendClanId(friendId);
				// Both a null value and the literal string "null" hide the clan name; the icon
				// below follows the same rule.
				if (clanTitle1 != null) {
					if (!clanTitle1.equals("null")){
						clanName.setVisibility(View.VISIBLE);
						clanName.setText(clanTitle1);
					}	
					else{						
						clanName.setVisibility(View.INVISIBLE);
					}
				} else {			
					clanName.setVisibility(View.INVISIBLE);
				}

				if (clanIconId1 != null) {
					if (!clanIconId1.equals("null")){
						clanIcon.setVisibility(View.VISIBLE);
						leftCorner.setVisibility(View.VISIBLE);
						rightCorner.setVisibility(View.VISIBLE);
						clanIcon.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("clans/"+clanIconId1));		

						final String clanIdForTag = clanId1;
						clanIcon.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								ClanTabsDialog.show(clanIdForTag, true);		
							}	
						}); 
					}else{
						clanIcon.setVisibility(View.INVISIBLE);
					}
				} else {			
					clanIcon.setVisibility(View.INVISIBLE);
				}

				// getFriendExperience returns experience, turned into a level the same way as on
				// wall rows.
				int level = CommonUtils.toInt(ServiceLocator.getSocialService().getFriendExperience(friendId));
				levelTextView.setText(String.valueOf(ServiceLocator.getUserProfile().getLevelForExperience(level)));
				avatarImageView.setImageResource(WindowUtils.getFaceDrawable(ServiceLocator.getSocialService().getFriendAvatar(friendId))); 

				
				// buttons shown for each friend status
				switch (status) {
				// Status 0 shows only go-to. Status 1 shows message, gift and go-to, plus clan
				// invite for a leader. Status 2 shows go-to and the pending label, and status 3
				// shows accept and reject. Status 5 hides message and keeps the space of gift and
				// go-to with INVISIBLE, and any other status keeps the baseline set above.
				case 0:
					wallMessageButton.setVisibility(View.GONE);
					giftButton.setVisibility(View.GONE);
					goToButton.setVisibility(View.VISIBLE);
					lblPendingStatus.setVisibility(View.GONE);
					acceptRequestBtn.setVisibility(View.GONE);
					removeRequestBtn.setVisibility(View.GONE);
					inviteToClanButton.setVisibility(View.GONE);
					removeFriendBtn.setVisibility(View.GONE);
					break;
				case 1:				
					wallMessageButton.setVisibility(View.VISIBLE);
					giftButton.setVisibility(View.VISIBLE);			
					goToButton.setVisibility(View.VISIBLE);
					lblPendingStatus.setVisibility(View.GONE);
					acceptRequestBtn.setVisibility(View.GONE);
					removeRequestBtn.setVisibility(View.GONE);				
					if (leader && clanId != null)
						inviteToClanButton.setVisibility(View.VISIBLE);
					else
						inviteToClanButton.setVisibility(View.GONE);
					break;
				case 2:
					wallMessageButton.setVisibility(View.GONE);
					giftButton.setVisibility(View.GONE);			
					goToButton.setVisibility(View.VISIBLE);
					lblPendingStatus.setVisibility(View.VISIBLE);
					acceptRequestBtn.setVisibility(View.GONE);
					removeRequestBtn.setVisibility(View.GONE);				
					inviteToClanButton.setVisibility(View.GONE);				
					break;
				case 3:
					wallMessageButton.setVisibility(View.GONE);
					giftButton.setVisibility(View.GONE);			
					goToButton.setVisibility(View.GONE);
					lblPendingStatus.setVisibility(View.GONE);
					acceptRequestBtn.setVisibility(View.VISIBLE);
					removeRequestBtn.setVisibility(View.VISIBLE);
					inviteToClanButton.setVisibility(View.GONE);							
					break;
				case 5:
					wallMessageButton.setVisibility(View.GONE);
					giftButton.setVisibility(View.INVISIBLE);			
					goToButton.setVisibility(View.INVISIBLE);
					acceptRequestBtn.setVisibility(View.GONE);
					removeRequestBtn.setVisibility(View.GONE);			
					inviteToClanButton.setVisibility(View.GONE);				
					break;
				default:
					break;
				}		
				// The same overlay rules as on wall rows, applied after the status switch so they
				// override it; when both checks hold, the alarm block wins.
				if (           (socialApi.isInviteRequested(friendId)) 
						&&
						(socialApi.isFriend(friendId))
						)
				{
					imgBtnWake.setVisibility(View.VISIBLE);
					imgPad.setVisibility(View.VISIBLE);
					try {
						imgPad.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("padStatus.png"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					wallMessageButton.setVisibility(View.GONE);
					giftButton.setVisibility(View.GONE);
					goToButton.setVisibility(View.GONE);
					lblPendingStatus.setVisibility(View.GONE);
					acceptRequestBtn.setVisibility(View.GONE);
					removeRequestBtn.setVisibility(View.GONE);
					inviteToClanButton.setVisibility(View.GONE);				
				}
				
				if ((socialApi.isInviteAccepted(friendId))&&(socialApi.isFriend(friendId)))
				{
					imgPad.setVisibility(View.VISIBLE);
					try {
						imgPad.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("alarmStatus.png"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					imgBtnWake.setVisibility(View.GONE);
					wallMessageButton.setVisibility(View.GONE);
					giftButton.setVisibility(View.GONE);
					goToButton.setVisibility(View.GONE);
					lblPendingStatus.setVisibility(View.GONE);
					acceptRequestBtn.setVisibility(View.GONE);
					removeRequestBtn.setVisibility(View.GONE);
					inviteToClanButton.setVisibility(View.GONE);				
				}
				
				
				inviteToClanButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						inviteToClan(friendId);
					}
				});
				wallMessageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						postWallMessage(friendId);
					}
				});
				// The gift button opens GiftDialog through showPlayerInfo, while the go-to button
				// visits the friend through sendGift.
				giftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPlayerInfo(friendId);
					}
				});
				goToButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendGift(friendId);
					}
				});
				removeFriendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmRemoveFriend(friendId);
					}
				});
				acceptRequestBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Accept passes status 1 and reject passes status 2 to setFriendStatus.
						changeFriendStatus(friendId, 1);
					}
				});
				
				removeRequestBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeFriendStatus(friendId, 2);
					}
				});
				imgBtnWake.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						ServiceLocator.getSocialService().sendWakeUp(new SocialManager.Callback() {
							@Override
							public void onSuccess(Object arg) {
								ServiceLocator.getSocialService().clearWakeRequest(friendId);
								refreshFriends();
								}
							
							@Override
							public void onFailure() {
								;
							}
						},friendId);							
					}			
				});
				
				likesTextView.setText(String.valueOf(ServiceLocator.getSocialService().getLikes(friendId)));
				
			}
			
			
			return cell;
		}
	}
	
	/**
	 * Removes the friend only after the player confirms; the close button does nothing.
	 */
	private void confirmRemoveFriend(final String friendId) {
		Resources r = c.h().b().getResources();
		String caption = r.getString(R.string.soc_removeFriendTitle);
		String body = r.getString(R.string.soc_removeFriendText);
		String yes = r.getString(R.string.soc_action_remove);
		String no = r.getString(R.string.buttonCloseText);
		MessageDialog.show(caption, body, yes, new MessageDialog.Callback() {
			@Override
			public void onConfirm() {
				ServiceLocator.getSocialService().removeFriend(friendId);
				
			}
		}, no, null, null);		
	}

	/**
	 * Empties the rows at once, then loads the wall of the player's own id, or of the id
	 * getSubtitle returns for another player's wall. On success the rows, the empty-wall text and
	 * the scroll position are restored, and user info is requested for each attached Facebook id,
	 * each wrapped as a map with a uid key.
	 */
	public void refreshMessages(){
		messages = null;
		listAdapter.clearCache();
		listAdapter.notifyDataSetInvalidated();
		String req = null;
		if (ownProfile)
		{
			req = ServiceLocator.getSocialService().getUserId();
		}
		else
		{
			req = ServiceLocator.getGameController().getSubtitle();
		}
		ServiceLocator.getSocialService().getRequestHelper().loadWall(req,new SocialManager.Callback() {		
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				// An answer that is not a list leaves messages null, so the list stays empty;
				// failures leave it empty too.
				if (result instanceof ArrayList<?>)
				{
					messages = (ArrayList<HashMap<String,Object>>) result;
					
					listAdapter.clearCache();
					listAdapter.notifyDataSetInvalidated();
					listView.setSelection(scrollPosition);
					
					
					
					if(messages.size() == 0){
						dialog.findViewById(R.id.noMessagesText).setVisibility(View.VISIBLE);			
					}
					else{
						dialog.findViewById(R.id.noMessagesText).setVisibility(View.GONE);									
					}
					ArrayList<String> attachedFbIds = ServiceLocator.getSocialService().getAttachedFacebookIds();
					ArrayList<HashMap<String, Object>> arLst = new ArrayList<HashMap<String,Object>>();
					for (String id : attachedFbIds)
					{
						HashMap<String, Object> temp = new HashMap<String, Object>();
						temp.put("uid", id);				
						arLst.add(temp);
					}
					ServiceLocator.getSocialService().requestUsersInfo(arLst);
				}			
			}	
			@Override
			public void onFailure() {
				;
			}
		});
	}
	
	/**
	 * Removes the post with false as the third argument; the wall is reloaded on success and on
	 * failure alike.
	 */
	private void deleteWallPost(String postId, String userId)
	{
		ServiceLocator.getSocialService().getRequestHelper().removeWallPost(postId, userId, false, new SocialManager.Callback() {
			
			@Override
			public void onSuccess(Object data) {
				refreshMessages();
			}
			
			@Override
			public void onFailure() {
				refreshMessages();
			}
		});
	}
	
	/**
	 * Same call as deleteWallPost but with true as the third argument; used for system posts, with
	 * their clan id as the second argument.
	 */
	private void hideWallPost(String postId, String userId)
	{
		ServiceLocator.getSocialService().getRequestHelper().removeWallPost(postId, userId, true, new SocialManager.Callback() {
			
			@Override
			public void onSuccess(Object data) {
				refreshMessages();
			}
			
			@Override
			public void onFailure() {
				refreshMessages();
			}
		});
	}

	/**
	 * Opens GiftDialog for the given id, passing this dialog along.
	 */
	public void showPlayerInfo(String id)
	{
		GiftDialog.show(id, dialog);
	}
	
	/**
	 * Calls visitPlayer with the player id and 0, and dismisses this dialog once the visit reports
	 * success; on failure the dialog stays open.
	 */
	private void sendGift(String playerId)
	{
		SocialManager.Callback callback = new SocialManager.Callback() {
			
			@Override
			public void onSuccess(Object param) {
				dialog.dismiss();
				
			}
			
			@Override
			public void onFailure() {
				;
			}
			
		};
		ServiceLocator.getGameController().visitPlayer(playerId, 0, callback);
	}
	private void showEmptyNameError()
	{
		Resources r = c.h().b().getResources();
		MessageDialog.show(r.getString(R.string.error),
				r.getString(R.string.soc_E_emptyNameText),
				r.getString(R.string.buttonCloseText), null);
	}
	
	public static void showEmptyMessageWarning(){
		WindowUtils.showEmptyMessageError();
	}


	public static void showTooLongWarning(){	
		WindowUtils.showMessageTooLongError();
	}
	
	/**
	 * The bottom button's action depends on the tab. On the wall it writes a post to the wall this
	 * dialog shows; on other tabs it sends a friend invite by name.
	 */
	public void invitePlayer()
	{
		if (tabButtonIds[currentTab] == wallTabId){
			Resources r = c.h().b().getResources();
			InputDialogs.show(r.getString(R.string.soc_wallWrite),
						r.getString(R.string.soc_newMessageDescriptionText),
						null, r.getString(R.string.soc_wallPlaceholder), 
						new InputDialogs.InputCallback() {
							
							@Override
							public void onClose() {
								
							}
							
							@Override
							public void onTextEntered(String text) {
								// Newlines become spaces after trimming, so an entry made only of
								// whitespace counts as empty and shows the warning.
								String message = text.trim().replaceAll("\n", " ");								
								if ((message != null) && (message.length() != 0)){
									SocialService api = ServiceLocator.getSocialService();
									String userId = null;
									if (ownProfile)
										userId = api.getUserId();
									else
										userId = ServiceLocator.getGameController().getSubtitle();
									
									api.getRequestHelper().postWallMessage(userId, message, new SocialManager.Callback() {	
										@SuppressWarnings("unchecked")
										@Override
										public void onSuccess(Object result) {
											// The answer replaces the rows with the updated wall,
											// so no separate reload is needed.
											messages = (ArrayList<HashMap<String,Object>>) result;
											
											listAdapter.clearCache();
											listAdapter.notifyDataSetInvalidated();
											listView.setSelection(scrollPosition);
											
											if(messages.size() == 0)
												dialog.findViewById(R.id.noMessagesText).setVisibility(View.VISIBLE);
											else
												dialog.findViewById(R.id.noMessagesText).setVisibility(View.GONE);
										}	
										@Override
										public void onFailure() {
											;
										}
									});
								}else
									showEmptyMessageWarning();
								
							}
							
							@Override
							public void onCancel() {
								
							}
						}, 0);
			
		} else{
			Resources r = c.h().b().getResources();
			TextInputDialog.show(r.getString(R.string.soc_inviteFriendTitle),
					r.getString(R.string.soc_inputFriendName),
					r.getString(R.string.soc_friendsDesc),
					r.getString(R.string.soc_friendNamePlaceholder),
					new TextInputDialog.TextInputListener() {									
						@Override
						public void onClose() {
							;
						}						
						@Override	
						public void onTextEntered(String text) {
							// The name is sent as typed, without trimming; only null or empty
							// input shows the error.
							if ((text == null) || (text.length() == 0)){
								showEmptyNameError();
							}else {
								ServiceLocator.getSocialService().inviteFriend(text, new SocialManager.Callback() {	
									@Override
									public void onSuccess(Object result) {
										Resources r = c.h().b().getResources();
										MessageDialog.show(r.getString(R.string.infoTitleText),
												r.getString(R.string.soc_success_invite_message),
												r.getString(R.string.buttonOkText), null);
									}
									@Override
									public void onFailure() {
										;
									}
								});
							}
						}					
						@Override
						public void onCancel() {							
						}
					});			
		}		
	}
	
	protected void openAvatarChange() 
		{
			AvatarDialog.show();		
		}
	
	
	/**
	 * Only forwards the new status to the social service; the list is not redrawn here.
	 */
	private void changeFriendStatus(String friendId, int newStatus)
	{
		ServiceLocator.getSocialService().setFriendStatus(friendId, newStatus);
	}
	/**
	 * Invites the friend into the player's own clan id and confirms with a message on success;
	 * errors are ignored.
	 */
	private void inviteToClan(final String friendId)
	{
		ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
			
			@Override
			public void onSuccess(Object arg) {
				MessageDialog.show(
						IslandGameController.getLocalizedStringById(R.string.warningTitleText),
						IslandGameController.getLocalizedStringById(R.string.clan_invite_sent),
						null, null,
						IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
				
			}
			
			@Override
			public void onError() {
				;				
			}
		};
		ServiceLocator.getTextureCache().inviteToClan(ServiceLocator.getTextureCache().getClanId(),
				friendId, callback);
	}
	
	/**
	 * Asks the player first; a successful reject reloads the wall.
	 */
	private void rejectClanInvite(final String clanId, final String name, final String userId)
	{
		final ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
			
			@Override
			public void onSuccess(Object arg) {
				refreshMessages();
			}
			
			@Override
			public void onError() {
				;
				
			}
		};
		
		String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
		String text = String.format(IslandGameController.getLocalizedStringById(R.string.clan_invite_reject_alert), name); 
		String ok = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
		String cancel = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
		MessageDialog.show(title, text, ok,
				new MessageDialog.Callback() {							
					@Override
					public void onConfirm() {
							
							ServiceLocator.getTextureCache().rejectInvite(clanId, userId, callback);
					}
				}, cancel, null);
	}
	
	/**
	 * The checks run in order. A level below 5 stops with a message; a clan hall state other than
	 * 1 or 3 shows accept_clan_invite_not_build; state 1 shows clan_hall_build_in_progress; only
	 * state 3 sends acceptInvite. On success, OK closes this dialog and refreshes the clan, which
	 * then opens the player's clan dialog.
	 */
	private void acceptClanInvite(final String clanId, final String name, final String userId)
	{
		if (ServiceLocator.getUserProfile().getLevel() < 5)
		{
			MessageDialog.show(
					IslandGameController.getLocalizedStringById(R.string.warningTitleText),
					IslandGameController.getLocalizedStringById(R.string.clan_too_low_level_text),
					null, null,
					IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
			return;
		}
		int clanHallState = ServiceLocator.getTextureCache().getClanHallState();
		if ((clanHallState != 3) && (clanHallState != 1)){
			MessageDialog.show(
					IslandGameController.getLocalizedStringById(R.string.warningTitleText),
					IslandGameController.getLocalizedStringById(R.string.accept_clan_invite_not_build),
					null, null,
					IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
			return;
		}
		else if (clanHallState == 1){
			MessageDialog.show(
					IslandGameController.getLocalizedStringById(R.string.warningTitleText),
					IslandGameController.getLocalizedStringById(R.string.clan_hall_build_in_progress),
					null, null,
					IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
			return;
		}
		else if (clanHallState == 3){
			ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
				
				@Override
				public void onSuccess(Object arg) {
						MessageDialog.Callback callback = new MessageDialog.Callback() {
							
							@Override
							public void onConfirm() {
								dialog.dismiss();
								refreshClan();
							}
						};
						MessageDialog.show(
								IslandGameController.getLocalizedStringById(R.string.warningTitleText),
								String.format(IslandGameController.getLocalizedStringById(R.string.clan_invite_accepted_alert), name),
								null, null,
								IslandGameController.getLocalizedStringById(R.string.buttonOkText), callback);
					
				}
				
				@Override
				public void onError() {
					;					
				}
			};
			ServiceLocator.getTextureCache().acceptInvite(clanId, userId, callback);			
		}
		
	}
	
	/**
	 * Reloads the clan data and opens the player's clan dialog only after that succeeds.
	 */
	private void refreshClan()
	{
		ClanManager.ClanCallback callback2 = new ClanManager.ClanCallback() {
			
			@Override
			public void onSuccess(Object arg1) {
				ClanTabsDialog.showMyClan();
			}
			
			@Override
			public void onError() {
				;
			}
		};
		ServiceLocator.getTextureCache().refreshClan(callback2);
	}
	/**
	 * Posts to the wall of friendId, chosen from a list row. On success it only updates the
	 * empty-wall text from the current rows and does not reload them.
	 */
	public void postWallMessage(final String friendId)
	{
		Resources r = c.h().b().getResources();
		InputDialogs.show(r.getString(R.string.soc_wallWrite),
					r.getString(R.string.soc_newMessageDescriptionText),
					null, r.getString(R.string.soc_wallPlaceholder),
						new InputDialogs.InputCallback() {
						
						@Override
						public void onClose() {
						}
						
						@Override
						public void onTextEntered(String text) {
							String message = text.trim().replaceAll("\n", " ");
							if ((message != null) && (message.length() != 0))
							{
								// Over 90 characters shows the warning, and the post is not
								// sent.
								if (message.length() > 90)
								{
									showTooLongWarning();
									return;
								}
								SocialService api = ServiceLocator.getSocialService();
								
								SocialManager.Callback callback = new SocialManager.Callback() {
								
									@Override
									public void onSuccess(Object result) {
										if (messages != null && messages.size() == 0 )
											dialog.findViewById(R.id.noMessagesText).setVisibility(View.VISIBLE);
										else
											dialog.findViewById(R.id.noMessagesText).setVisibility(View.GONE);
									}
									
									@Override
									public void onFailure() {
										;
									}
								};
								api.getRequestHelper().postWallMessage(friendId, message, callback);
							}else
								showEmptyMessageWarning();
							
						}
					
						@Override
						public void onCancel() {							
						}}, 0);
	}
	/**
	 * Dismisses the most recently created dialog, which runs its dismiss listener; does nothing
	 * before any dialog has been created.
	 */
	public static void dismissDialog(){
		 if(dialog!=null) dialog.dismiss();		
	}	
	
	
	/**
	 * Grid adapter for the invitable friends on the feed tab. Each cell's invite button is
	 * disabled once that friend is invited, and a confirmed invite redraws the progress bar, the
	 * total text and every reward cell.
	 */
	public class FriendListAdapter extends BaseAdapter {
		
		private Context context;
		private ArrayList<FriendInfo> friends; 
		
		public FriendListAdapter(Context context, ArrayList<FriendInfo> friends){
			this.context=context;
			this.friends=friends;
		}	
		
		@Override
		public int getCount() {			
			return (friends!=null) ? friends.size() : 0;
		}
		@Override
		public Object getItem(int position) {			
			// With no list, 0 is returned as an Integer placeholder rather than null.
			return friends!=null ? friends.get(position) : Integer.valueOf(0);
		}
		@Override
		public long getItemId(int position) {			
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {						
			View cell;
			
			if (convertView == null) 
			{			
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				cell = li.inflate(R.layout.soc_fb_pursuit_friend_cell, parent, false);
				
			} 
			else 
			{
				cell = convertView;				
			}			
			
			final FriendInfo friend = friends.get(position);
			ImageView imageView = (ImageView)cell.findViewById(R.id.avatarImage);
			// The avatar is hidden on every bind, including recycled cells, before loadAvatar is
			// given the view.
			imageView.setVisibility(View.INVISIBLE);
			TextView nameText = (TextView)cell.findViewById(R.id.nickTextView);
			final Button inviteButton = (Button)cell.findViewById(R.id.inviteButton);
			if (ServiceLocator.getClockSource().isInvited(friend)){
				inviteButton.setEnabled(false);
				
			}else 	{
				inviteButton.setEnabled(true);
			}
			nameText.setText(friend.getName());
			
			//OPTIMIZATION - теоретически, можно хранить аватарки более мелкого размера
			ServiceLocator.getClockSource().loadAvatar(friend, imageView);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checked again on click, since the invite state can change after the cell was
					// drawn.
					if (!ServiceLocator.getClockSource().isInvited(friend))
					{
						ServiceLocator.getClockSource().inviteFriend(friend, new FacebookPursuitRewards.InviteListener() {							
							@Override
							public void onDeclined() {
								
							}
							
							@Override
							public void onAccepted() {
								
								// onAccepted checks isInvited again: only a confirmed invite
								// disables the button and rebuilds the progress bar, the total
								// text and the reward row; otherwise the button is enabled again.
								if(ServiceLocator.getClockSource().isInvited(friend)){
									inviteButton.setEnabled(false);
									updateProgressBar();
									((TextView)dialog.findViewById(R.id.total_invites_fb_text)).setText(
											String.format(IslandGameController.getLocalizedStringById(R.string.fb_total_invited_friends),
											ServiceLocator.getClockSource().getTotalInvitedCount()));
									LinearLayout rewardLayout = (LinearLayout) dialog.findViewById(R.id.rewardLayout);
									rewardLayout.removeAllViews();
									ArrayList<HashMap<String, Object>> rewardList = ServiceLocator.getClockSource().getRewards();
									View v = null;
									//TODO - почему здесь 5 а не количество наград?
									for(int i=0; i<5; i++)
									{								
										v = createRewardCell(i, rewardList.get(i));									
										if (v!=null)
											rewardLayout.addView(v);		
									}
								}else{
									inviteButton.setEnabled(true);
								}
								
							}
						});
						
					}
				}
			});	
			
			return cell;
		}
	}
}
