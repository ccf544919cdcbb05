/*
 * Builds and runs the modal social panel that opens over the cocos2d game. It is a tabbed dialog
 * holding a Facebook invite-progress tab, a message wall, a community and friends list, the
 * player's profile and a referral-code service page. The static show overloads pause the director
 * and touch dispatch, then post construction to the UI thread. createLandScapeDialog inflates the
 * layout and wires listeners and notification observers, and its dismiss listener undoes all of
 * that. Every tab switch goes through updatePage, which hides all sections and reveals the one for
 * tabid[activeTab], calling refreshList, updateProfile, updateService or setupFBPursuitTab; tab,
 * sub-tab, scroll position, service mode and referral code are static, so they carry over to the
 * next opening.
 */
package com.garsanex.android.island;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.InvitableFacebookPlayer;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.social.MailUtil;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.AvatarWindow;
import com.garsanex.android.island.ui.ChangeNameWindow;
import com.garsanex.android.island.ui.ChooseGiftWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.PurchaseGiftsWindow;
import com.garsanex.android.island.ui.TextInputWindow;
import com.garsanex.android.island.ui.TextLongInputWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.clans.ClanInfoWindow;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * One instance exists per opening of the panel; the static fields below outlive it and decide
 * which tab, community list and service page the next instance starts on.
 */
public class SocialityPanel extends WindowDialog {

    /**
     * Values of activeService: SERVICE_NONE makes updatePage show the service menu (serviceView),
     * and the other three show serviceAllView configured by updateService for entering a friend
     * code, sharing the player's own code, or adding a friend by name.
     */
    public static final int SERVICE_NONE = -1;
    public static final int SERVICE_USE_FRIEND_CODE = 1;
    public static final int SERVICE_SEND_CODE = 2;
    public static final int SERVICE_INVITE_FRIEND = 3;

    /**
     * List adapter shared by the wall (RB02) and community (RB03) tabs; refreshList and
     * updateMSGList invalidate it after replacing cellList or msgList.
     */
    private ListViewAdapter mAdapter;
    /**
     * Copied from Params in createLandScapeDialog; decides whose wall is read or posted to and
     * whether profileView exists at all.
     */
    private boolean mAtHome;
    /**
     * Owner of the wall being viewed when away from home; used only to pick the player id when a
     * wall message is removed.
     */
    private String mPlayerIdNotHome;
    /**
     * Created only when the panel opens at home (addProfileView), so every path that touches it
     * runs only for the profile tab or with mAtHome set.
     */
    private View profileView;
    private View vkGroupView;
    /**
     * Service menu with the three service icons; must exist before addServiceAllView runs, because
     * that method binds the icons' click listeners.
     */
    private View serviceView;
    /**
     * Single page reused for all three services; updateService rewrites its caption, hint, text
     * and send button for the current activeService.
     */
    private View serviceAllView;

    /**
     * Container of the Facebook invite-progress tab; updatePage hides it on every call and shows
     * it again only for RB00.
     */
    private RelativeLayout fbLayout;
    /**
     * Size factor for the reward cells, computed in setupFBPursuitTab from the measured width of
     * rewardLayout and read by getFBRewardView; it is 0 until that has run.
     */
    private float _scale;

    /**
     * Set in onShow; until then updatePage skips setupFBPursuitTab, because that method measures
     * view widths that are only meaningful once the dialog is on screen.
     */
    private boolean _isShowCalled = false;

    /**
     * Wall messages from the last getMessageList reply, one map per message (messageType, text,
     * ctime, uid and so on); null while a reload is in flight, which ListViewAdapter.getCount
     * treats as zero rows.
     */
    private ArrayList<HashMap<String, Object>> msgList;
    /**
     * Player ids shown on the community tab, rebuilt by refreshList from playersList according to
     * activeCommunity.
     */
    private ArrayList<String> cellList;

    /**
     * Guard against opening a second panel: set by show, cleared on dismiss (on the OpenGL view's
     * queue) or by initDialogFail.
     */
    private static boolean showed = false;
    /**
     * Index of the selected community sub-tab: 0 lists the community, 1 lists friends (see
     * playersList); it indexes comm_tabid, so it must stay 0 or 1.
     */
    private static int activeCommunity = 0;
    /**
     * Radio button ids of the community sub-tabs, in the same order as activeCommunity values.
     */
    private static int[] comm_tabid = {R.id.CRB00, R.id.CRB01};
    private ListView mListView;
    /**
     * First visible list row, saved on dismiss and restored on the next refresh; reset to 0
     * whenever the user switches main tab.
     */
    private static int activePosition = 0;
    /**
     * Player's own referral code, fetched once by getRefCode and then kept for every later panel;
     * postReferral2Facebook and postReferral2Mail refuse to share while it is null.
     */
    private static String refCode = null;
    /**
     * Current service page; static, so reopening the service tab through show(aTab, service) or a
     * previous choice keeps it until a tab click or cancel resets it to SERVICE_NONE.
     */
    private static int activeService = SERVICE_NONE;

    /**
     * Social manager captured at construction; ListViewAdapter asks it whether a player is asleep,
     * padlocked or a friend.
     */
    SocialManager mSocialManager = ServiceLocator.getSocial();
    /**
     * Screen density of the game activity, used to turn dp sizes into pixels for the reward cells
     * and their margins.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Blocking overlay; showBlockLayout and hideBlockLayout toggle it, and the
     * NotifyHideBlockLayout notification hides it.
     */
    private RelativeLayout mBlockLayout;
    private GridViewAdapter mGridViewAdapter;

    /**
     * Fills the invite grid of the Facebook tab with one cell per invitable player; each cell's
     * button sends an invite through the pursuit manager and, on success, rebuilds the tab's
     * progress bar, counter and reward row.
     */
    public class GridViewAdapter extends BaseAdapter{
        private Context mContext;
        private ArrayList<InvitableFacebookPlayer> mPlayers;


        public GridViewAdapter(Context c, ArrayList<InvitableFacebookPlayer> players) {
            mContext = c;
            mPlayers = players;
        }

        @Override
        public int getCount() {
            // A null player list is allowed and yields an empty grid.
            if (mPlayers != null)
                return mPlayers.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (mPlayers != null)
                return mPlayers.get(position);
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are, so every widget below is reset for the new
            // position rather than assumed fresh.
            if (convertView == null){
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.soc_fb_pursuit_friend_cell, parent, false);
            }

            final InvitableFacebookPlayer curPlayer = mPlayers.get(position);
            ImageView avatarImage = (ImageView) convertView.findViewById(R.id.avatarImage);
            // Hidden first so a recycled cell does not keep showing the previous player's picture;
            // the pursuit manager is then given this view for the current player's avatar.
            avatarImage.setVisibility(View.INVISIBLE);

            TextView nickText = (TextView) convertView.findViewById(R.id.nickTextView);
            final Button inviteButton = (Button) convertView.findViewById(R.id.inviteButton);

            // The button reflects whether an invite to this player was already recorded, so
            // scrolling a recycled cell back in shows the right state.
            if (ServiceLocator.getFacebookInvitePursuitManager().isFbRequestForPlayerSent(curPlayer)) {
                inviteButton.setEnabled(false);
            }else{
                inviteButton.setEnabled(true);
            }

            nickText.setText(curPlayer.getFullName());

            ServiceLocator.getFacebookInvitePursuitManager().addPlayerAvatarIntoImageView(curPlayer, avatarImage);

            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Second check at click time, because the state may have changed since the
                    // cell was bound; an already-invited player is ignored.
                    if (ServiceLocator.getFacebookInvitePursuitManager().isFbRequestForPlayerSent(curPlayer))
                        return;

                    ServiceLocator.getFacebookInvitePursuitManager().sendFBInviteRequest(curPlayer, new FacebookInvitesPursuitManager.FBInvitesCallback() {
                        @Override
                        public void onSuccess() {

                            // The send may report success without the player being recorded as
                            // invited; in that case the button is simply re-enabled and nothing
                            // else changes.
                            if (!ServiceLocator.getFacebookInvitePursuitManager().isFbRequestForPlayerSent(curPlayer)) {
                                inviteButton.setEnabled(true);
                                return;
                            }

                            inviteButton.setEnabled(false);
                            // After a recorded invite the progress bar, the "total invited" text
                            // and the five reward cells are rebuilt, so a reached stage shows its
                            // reward as takeable.
                            setupFBProgressBar();

                            TextView fbInvitesSentText = (TextView) dialog().findViewById(R.id.total_invites_fb_text);
                            fbInvitesSentText.setText(String.format(Game.getStringById(R.string.fb_total_invited_friends), ServiceLocator.getFacebookInvitePursuitManager().totalFbInvitesSent()));

                            LinearLayout rewardLayout = (LinearLayout) dialog().findViewById(R.id.rewardLayout);
                            rewardLayout.removeAllViews();

                            ArrayList<HashMap<String, Object>> rArray = ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward();
                            // Exactly five reward stages are drawn, so the pursuit reward list
                            // must hold at least five entries; a non-map entry makes
                            // getFBRewardView return null and that slot is skipped.
                            for(int i=0; i < 5; i++) {
                                Object curR = rArray.get(i);
                                View cellView = getFBRewardView(i, curR);
                                if(cellView != null)
                                    rewardLayout.addView(cellView);
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            });

            return convertView;
        }
    }

    /**
     * Constructor arguments held until createLandScapeDialog reads them; aTab indexes tabid and
     * service is one of the SERVICE_ values.
     */
    private class Params {
        boolean atHome;
        String playerIdNotHome;
        String playerGuestName;
        int aTab;
        int service;

        public Params(boolean atHome, String playerIdNotHome, String playerGuestName, int aTab, int service) {
            this.atHome = false;
            this.playerIdNotHome = null;
            this.playerGuestName = null;
            this.aTab = 0;
            this.service = 0;

            this.atHome = atHome;
            this.playerIdNotHome = playerIdNotHome;
            this.playerGuestName = playerGuestName;
            this.aTab = aTab;
            this.service = service;
        }
    }

    private Params mParams;

    /**
     * Asks for the two runtime permissions first, then stores the arguments in mParams, which the
     * layout setup reads once createDialog runs.
     */
    public SocialityPanel(boolean atHome, String playerIdNotHome, String playerGuestName, int aTab, int service) {
        this.requestPermission();
        mParams = new Params(atHome, playerIdNotHome, playerGuestName, aTab, service);
        createDialog();
    }

    /**
     * Entry point for every show overload. A second call while a panel is open is ignored through
     * the static showed flag, which only the dismiss listener or initDialogFail clear.
     */
    public static void show(final boolean atHome, final String playerIdNotHome, final String playerGuestName, final int aTab, final int service) {
        if (showed)
            return;

        showed = true;

        // Game input and the director are paused for as long as the panel is open; the dismiss
        // listener resumes both.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        Runnable action = new Runnable() {
            @Override
            public void run() {
                new SocialityPanel(atHome, playerIdNotHome, playerGuestName, aTab, service);
            }
        };
        // View.post runs the construction on the UI thread, which the dialog and its views need.
        CCDirector.sharedDirector().getOpenGLView().post(action);
    }

    /**
     * Requests GET_ACCOUNTS and READ_PHONE_STATE, but only those not yet granted; if both are
     * already granted no request is made, and any exception is printed and ignored so the panel
     * still opens.
     */
    public void requestPermission(){
        try {
            int result = ContextCompat.checkSelfPermission(CCDirector.sharedDirector().getActivity(), Manifest.permission.GET_ACCOUNTS);
            int phone = ContextCompat.checkSelfPermission(CCDirector.sharedDirector().getActivity(), Manifest.permission.READ_PHONE_STATE);
            List<String> permissions = new ArrayList();
            String[] permissionArray;

            if (result != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.GET_ACCOUNTS);

            if (phone != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_PHONE_STATE);

            // Copies the pending permission names into the array form requestPermissions takes.
            permissionArray = new String[permissions.size()];
            for(int i=0; i<permissionArray.length; ++i)
                permissionArray[i] = permissions.get(i);

            // Request code 3 comes back with the result to whichever callback the activity uses.
            if (permissions.size()>0)
                ActivityCompat.requestPermissions(CCDirector.sharedDirector().getActivity(), permissionArray, 3);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Default opening: the wall tab (index 2) once pursuit reward 4, the last of the five stages,
     * has been taken, otherwise the Facebook invite tab (index 0).
     */
    public static void show(){
        if(ServiceLocator.getFacebookInvitePursuitManager().isFacebookRewardTaken(4)){
            show(true, null, null, 2, SERVICE_NONE);
        }else{
            show(true, null, null,0, SERVICE_NONE);
        }
    }
    /**
     * Opens the player's own panel on tab index aTab with the service menu.
     */
    public static void show(int aTab) {
        SocialityPanel.show(true, null, null, aTab, SERVICE_NONE);
    }

    /**
     * Same as the full overload with the service menu selected.
     */
    public static void show(boolean atHome, String playerIdNotHome, String playerGuestName, int aTab) {
        SocialityPanel.show(atHome, playerIdNotHome, playerGuestName, aTab, SERVICE_NONE);
    }

    /**
     * Opens at home on aTab with a given service page; it only takes effect when aTab is 5, the
     * service tab.
     */
    public static void show(int aTab, int service) {
        SocialityPanel.show(true, null, null, aTab, service);
    }

    /**
     * Index into tabid of the visible main tab; static, so the next panel starts on it unless show
     * passes a new one.
     */
    private static int activeTab = 0;
    private final int friendTabId = R.id.CRB00;//0
    private final int clanTabId = R.id.CRB01;//1

    /**
     * Order must match the children of the tabs radio group, because click handlers use the child
     * index as activeTab: 0 Facebook invites, 1 VK, 2 wall, 3 community, 4 profile, 5 service, 6
     * VK group.
     */
    private final int tabid[] = {R.id.RB00, R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06};
    private final int fbPursuitTabId = R.id.RB00;
    private final int vkTabId = R.id.RB01;
    private final int wallTabId = R.id.RB02;
    private final int communityTabId = R.id.RB03;
    private final int profileTabId = R.id.RB04;
    private final int serviceTabId = R.id.RB05;
    private final int vkGroupId = R.id.RB06;

    /**
     * Builds the whole panel, and its steps depend on each other: the service views must exist
     * before updatePage, mParams decides the start tab, and the observers are registered here and
     * removed again on dismiss.
     */
    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.soc_view);

       final RelativeLayout containerLayout = (RelativeLayout) dialog().findViewById(R.id.container_layout);
       // Kept in a final local as well as mListView, so the dismiss listener can read the scroll
       // position.
       final ListView listview = mListView = (ListView) dialog().findViewById(R.id.listview);

        // The adapter's getCount and getView read the static activeTab, so the same list serves
        // both the wall and community tabs.
        listview.setAdapter( mAdapter = new ListViewAdapter( CCDirector.sharedDirector().getActivity() ) );
        listview.setDivider(null);
        listview.setDividerHeight( 0 );

        mBlockLayout = (RelativeLayout) dialog().findViewById(R.id.blockLayout);
        fbLayout = (RelativeLayout) dialog().findViewById(R.id.fbLayout);
        // Registered in every case (home or away) and removed on dismiss; lets other code hide the
        // blocking overlays through NotificationCenter.
        mHideBlockLayoutObserver = new NotificationObserver("NotifyHideBlockLayout") {
            @Override
            public void onMessage(Object sender, Object info) {
                hideBlockLayout();
            }
        };

        NotificationCenter.defaultCenter().addObserver(mHideBlockLayoutObserver);

        // Runs once the dialog is on screen; only from here on may updatePage build the Facebook
        // tab, which depends on measured widths.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                _isShowCalled = true;

                // The first updatePage ran before _isShowCalled was set and skipped the Facebook
                // tab setup, so it is done here when that tab is the starting one.
                if(activeTab == 0){
                    setupFBPursuitTab();
                }

                // Gives the service tab button its own background with a 4-dp top padding, scaled
                // by Constants.DENSITY.
                RadioButton btn = (RadioButton)dialog().findViewById(R.id.RB05);
                btn.setBackgroundResource(R.drawable.catalog_tab_dealer);
                btn.setPadding(0, (int)(Constants.DENSITY * 4), 0, 0);

                appear();
            }
        });

        // serviceView has to be added before serviceAllView, because addServiceAllView looks up
        // the three service icons inside serviceView; the next two statements hide the RB01 and
        // RB06 tabs.
        LinearLayout serviceViewLayout = (LinearLayout) dialog().findViewById(R.id.serviceViewLayout);
        LinearLayout serviceAllViewLayout = (LinearLayout) dialog().findViewById(R.id.serviceAllViewLayout);
        addServiceView(serviceViewLayout);
        addServiceAllView(serviceAllViewLayout);

        ((RadioButton)dialog().findViewById(R.id.RB06)).setVisibility(View.GONE);
        ((RadioButton)dialog().findViewById(R.id.RB01)).setVisibility(View.GONE);

        // The requested tab replaces whatever activeTab the previous panel left.
        activeTab = mParams.aTab;

        mAtHome = mParams.atHome;
        mPlayerIdNotHome = mParams.playerIdNotHome;

        // When visiting another player only the wall or the community list make sense, so any
        // other requested tab becomes the community tab (3); the title then names the visited
        // player if a name was given.
        if (!mParams.atHome) {
            activeTab = 3;
            if(mParams.aTab == 2)
                activeTab = mParams.aTab;

            if (mParams.playerGuestName != null)
                ((TextView) dialog().findViewById(R.id.titleText)).setText(String.format(Game.getStringById(R.string.player_wall_title), mParams.playerGuestName));
        } else {
            // public name, player name, level
            addProfileView(containerLayout);

            // A service page requested through show(aTab, service) is set before rendering, so
            // updatePage shows serviceAllView for it instead of the menu.
            if(activeTab == 5) {
                activeService = mParams.service;
                updatePage();
            }

            // Registered only at home; keeps the friend-achievement counter in step with the
            // number of confirmed friends and refreshes the community list when it is visible.
            mFriendsChangedObserver = new NotificationObserver("NotificationFriendsChanged") {
                @Override
                public void onMessage(Object sender, Object info) {
                    int firstCount = 0;
                    AchievementsLogic logic = AchievementsLogic.sharedLogic();
                    // While the achievement counter is still 0 it is seeded from
                    // count_friends_added: if achievement friendly1 is already unlocked the old
                    // total is copied in with no offset, otherwise the old total is kept as
                    // firstCount and subtracted below.
                    int friend_achi_counter = (int) logic.valueForCounter("count_achi_friend_added");
                    if (friend_achi_counter == 0) {
                        firstCount = (int) logic.valueForCounter("count_friends_added");
                        if (logic.isUnlocked("friendly1")) {
                            logic.setValue(firstCount, "count_achi_friend_added");
                            firstCount = 0;
                        }
                    }

                    // Counts players with status 1, the status the community list treats as a
                    // confirmed friend. Example: count_friends_added 7, friendly1 locked, 9 such
                    // players gives firstCount 7, and 9 > 0 sets the counter to 2; with friendly1
                    // unlocked it becomes 7 and then 9.
                    int uFC = ServiceLocator.getSocial().countOfPlayersByStatus(1);
                    if (uFC > logic.valueForCounter("count_achi_friend_added")) {

                        if ((uFC - firstCount) >= 0) {
                            AchievementsLogic.sharedLogic().setValue(uFC - firstCount, "count_achi_friend_added");
                        }
                    }

                    // The list is only rebuilt when the community tab is showing; otherwise the
                    // next switch to that tab rebuilds it anyway.
                    if (tabid[activeTab] == R.id.RB03)
                        refreshList();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mFriendsChangedObserver);

            // Community data changed elsewhere; same visibility rule as above.
            mCommunityChangedObserver = new NotificationObserver("NotificationCommunityChanged") {
                @Override
                public void onMessage(Object sender, Object info) {
                    if (tabid[activeTab] == R.id.RB03)
                        refreshList();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mCommunityChangedObserver);

            // Avatar changed (for example through AvatarWindow); the profile is redrawn only if it
            // is on screen.
            mAvatarChangedObserver = new NotificationObserver("NotificationAvatarChanged") {
                @Override
                public void onMessage(Object sender, Object info) {
                    if (tabid[activeTab] == R.id.RB04)
                        updateProfile();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mAvatarChangedObserver);
        }

        // First render of the chosen tab; for the Facebook tab only the section visibility is set
        // here, and the content is filled in from onShow.
        updatePage();

        // Community sub-tabs: the index of the clicked child becomes activeCommunity, which
        // playersList maps to the community or friends list.
        final RadioGroup comm_tabsGroup = (RadioGroup) dialog().findViewById(R.id.comm_tabs);
        for (int i = 0; i < comm_tabsGroup.getChildCount(); i++)
            comm_tabsGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activeCommunity = comm_tabsGroup.indexOfChild(v);
                    SoundSystem.playSound(R.raw.mouse_click);
                    updatePage();
                }
            });

        // Restores the sub-tab selected when the panel was last open.
        comm_tabsGroup.check(comm_tabid[activeCommunity]);

        // Main tabs: child order must match tabid, since the clicked child's index is stored
        // straight into activeTab.
        final RadioGroup r = (RadioGroup) dialog().findViewById(R.id.tabs);
        for (int i = 0; i < r.getChildCount(); i++) {
            View v = r.getChildAt(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activeTab = r.indexOfChild(v);

                    // Opening the service tab by hand always starts at the service menu, not at a
                    // previously chosen service page.
                    if(tabid[activeTab] == R.id.RB05) {
                        activeService = SERVICE_NONE;
                    }

                    SoundSystem.playSound(R.raw.mouse_click);
                    // Switching tabs scrolls back to the top; only closing the panel preserves the
                    // position.
                    activePosition = 0;
                    updatePage();
                }
            });
            // Away from home every main tab button is hidden, leaving the title and the single
            // wall or community content.
            if (!mParams.atHome)
                v.setVisibility(View.GONE);
        }

        r.check(tabid[activeTab]);

        // Raw LayoutParams width, so 300 is in pixels, not dp.
        if (!mParams.atHome)
            r.getLayoutParams().width = 300;

        // Closing goes through cancel(), so the cancel listener runs before the dismiss listener
        // does the cleanup.
        Button but_close = (Button) dialog().findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().cancel();
            }
        });

        // Same button for both list tabs: on the wall it opens the post window, elsewhere the
        // add-friend window (onInviteFriend decides by activeTab).
        Button but_invfriend = (Button) dialog().findViewById(R.id.but_invfriend);
        but_invfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteFriend();
            }
        });

        // Cleanup for every way the panel closes; it undoes the registrations and the pause done
        // in show and createLandScapeDialog.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Saved so the next refreshList or updateMSGList restores this scroll position.
                activePosition = listview.getFirstVisiblePosition();
                NotificationCenter.defaultCenter().removeObserver(mCommunityChangedObserver);
                NotificationCenter.defaultCenter().removeObserver(mFriendsChangedObserver);
                NotificationCenter.defaultCenter().removeObserver(mAvatarChangedObserver);
                NotificationCenter.defaultCenter().removeObserver(mHideBlockLayoutObserver);

                // Resumes the director and touch input through the OpenGL view's event queue;
                // showed is cleared in the same runnable, after which show accepts a new panel.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                        CCDirector.sharedDirector().resume();
                    }
                });
                // Releases this panel through the base class once the listeners are gone.
                SocialityPanel.this.discard();
            }
        });
        // Cancel (close button or back) plays the click sound and re-enables touch on the OpenGL
        // queue; Dialog.cancel() ends in dismiss(), so the dismiss listener still runs.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                    }
                };
                CCDirector.sharedDirector().getOpenGLView().queueEvent(action);
            }
        });

        // Showing the dialog triggers the onShow listener above.
        dialog().show();
    }

    /**
     * Without this reset a failed dialog build would leave showed set and block every later show
     * call.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    private NotificationObserver mFriendsChangedObserver;
    private NotificationObserver mCommunityChangedObserver;
    private NotificationObserver mHideBlockLayoutObserver;
    private NotificationObserver mAvatarChangedObserver;

    /**
     * Builds the per-service page and also binds the three icons of serviceView, each of which
     * sets activeService and re-renders; must run after addServiceView.
     */
    protected void addServiceAllView(LinearLayout linearLayout){


        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        serviceAllView = inflater.inflate(R.layout.serv_all_view, null, false);

        Button cancelBtn = (Button) serviceAllView.findViewById(R.id.serv_all_btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns from a service page to the service menu.
                activeService = SERVICE_NONE;
                updatePage();
            }
        });

        ImageView serv1 = (ImageView) serviceView.findViewById(R.id.ibtn_serv1);
        serv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeService = SERVICE_USE_FRIEND_CODE;
                updatePage();

            }
        });

        ImageView serv2 = (ImageView) serviceView.findViewById(R.id.ibtn_serv2);
        serv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeService = SERVICE_SEND_CODE;
                updatePage();
            }
        });

        ImageView serv3 = (ImageView) serviceView.findViewById(R.id.ibtn_serv3);
        serv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeService = SERVICE_INVITE_FRIEND;
                updatePage();
            }
        });

        // Share-to-Facebook and share-by-mail buttons of the "send code" page; both need refCode,
        // which updateService fetches when that page opens.
        ImageView servAllFBBut = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_facebook);
        servAllFBBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postReferral2Facebook();
            }
        });

        // The third share button is always hidden.
        ImageView servAllOKBut = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_orkut);
        servAllOKBut.setVisibility(View.GONE);

        ImageView servAllMAILBut = (ImageView) serviceAllView.findViewById(R.id.serv_all_btn_mail);
        servAllMAILBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postReferral2Mail();
            }
        });

        linearLayout.addView(serviceAllView);
    }

    /**
     * Shares the player's referral code on Facebook; without a code an error alert is shown, and
     * SocialHelper.canShareRefCode(0) may stop the share before it is posted.
     */
    public void postReferral2Facebook(){
        if(refCode == null){
            Activity a = CCDirector.sharedDirector().getActivity();
            String strTitle = a.getString(R.string.error);
            String strOk = a.getString(R.string.buttonOkText);
            AlertLayer.showAlert(strTitle, a.getString(R.string.no_referal_code_fbtw_error), strOk, null);
            return;
        }

        if (!SocialHelper.canShareRefCode(0))
            return;

        SocialHelper.shareRefCodeToFB(refCode);
    }

    /**
     * Sends the referral code by mail with a fixed subject and the serv_mail_msg text formatted
     * around the code; counter_add_friend is increased by 1 before the mail is built.
     */
    public void postReferral2Mail(){
        if(refCode == null){
            Activity a = CCDirector.sharedDirector().getActivity();
            String strTitle = a.getString(R.string.error);
            String strOk = a.getString(R.string.buttonOkText);
            AlertLayer.showAlert(strTitle, a.getString(R.string.no_referal_code_fbtw_error), strOk, null);
            return;
        }

        GameCounters.instance().addValue(1L, "counter_add_friend");

        String refText = Game.getStringById(R.string.serv_mail_msg);
        MailUtil.SendEmail("Paradise Island Friend Code!", String.format(refText, refCode != null ? refCode : ""));
    }

    /**
     * Inflated with the application context and no parent, then attached to the given container;
     * updatePage later toggles its visibility.
     */
    protected void addServiceView(LinearLayout linearLayout){
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        serviceView = inflater.inflate(R.layout.service_view, null, false);

        linearLayout.addView(serviceView);
    }

    /**
     * Profile page with four actions: change player name, change public (island) name, buy
     * currency, change avatar; only built when the panel opens at home.
     */
    protected void addProfileView(RelativeLayout containerLayout){
        final LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        profileView = inflater.inflate(R.layout.profile_view, null, false);

        ImageButton btn = (ImageButton)profileView.findViewById(R.id.namechange_but);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangePlayerName();
            }
        });

        ImageButton btn_pubname = (ImageButton)profileView.findViewById(R.id.islnamechange_but);
        btn_pubname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangePublicName();
            }
        });

        // Buying currency opens the purchase window and cancels this panel, which runs the normal
        // cancel and dismiss cleanup.
        ImageButton addMoneyBtn = (ImageButton)profileView.findViewById(R.id.addmoney_but);
        addMoneyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurchaseGiftsWindow.showDialog();
                dialog().cancel();
            }
        });

        ImageButton btn_change_avatar = (ImageButton)profileView.findViewById(R.id.avatarchange_but);
        btn_change_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangeAvatar();
            }
        });

        containerLayout.addView(profileView);
    }

    /**
     * Lets the player rename the island's public name; changes are free until the count of past
     * changes reaches freeNameChangeLimit, after which each costs nameChangeCost in money2,
     * charged only after the server accepts the new name.
     */
    protected void onChangePublicName() {
        final IslandSocialManager manager = ServiceLocator.getSocial();
        // Both config entries are cast to Integer, so they must be present and stored as Integer
        // values.
        int freeChangeLimit = ((Integer) (ServiceLocator.getGlobalConfig().get("freeNameChangeLimit"))).intValue();
        int currentChangeCount = manager.getPublicNameChangesCount();
        int changeCost = 0;

        // Example: freeNameChangeLimit 3 and 2 past changes give cost 0; after 3 changes every
        // further change costs nameChangeCost.
        if (currentChangeCount >= freeChangeLimit)
            changeCost = ((Integer) (ServiceLocator.getGlobalConfig().get("nameChangeCost"))).intValue();

        final int cost = changeCost;


        ChangeNameWindow.show(dialog().getContext().getString(R.string.soc_profile_ChangeIslandName), dialog().getContext().getString(R.string.soc_profile_EnterIslandName),
                dialog().getContext().getString(R.string.soc_publicNameDesc), dialog().getContext().getString(R.string.soc_profile_EditIslandName),
                manager.myPublicName(), cost, new TextInputWindow.TextInputListener() {
            @Override
            public void onOk(String text) {
                // Newlines become spaces after trimming; a name that is empty after trimming shows
                // the empty-name warning and nothing is sent.
                String newName = text.trim().replaceAll("\n", " ");
                if (newName == null || newName.length() == 0) {
                    showEmptyNameWarning();
                    return;
                }

                // A player who cannot pay gets the not-enough-money alert; a name equal to the
                // current one sends nothing.
                if (cost > ServiceLocator.getProfileState().getMoney2())
                    WindowUtils.showNotEnoughMoneyAlert(1);
                else if (!newName.equals(manager.myPublicName())) {
                    // Only the public name changes; player name and avatar are passed back
                    // unchanged. On success the cost is deducted, the change is logged and
                    // counted, and the profile is redrawn; on error nothing happens.
                    manager.setPlayerInfo(manager.myPlayerName(), newName, manager.myAvatar(), new SocialManager.SocialDelegate() {
                        public void onSuccess(Object result) {
                            ServiceLocator.getProfileState().applyMoney2(-cost);
                            LogManager.instance().logEvent("egi", "type", "action", "cost", Integer.valueOf(cost), "itemId", "publicNameChange");
                            manager.incPublicNameChangesCount();
                            updateProfile();
                        }

                        public void onError() {
                        }
                    });

                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Same flow as onChangePublicName for the player's own name, with its own change counter but
     * the same free limit and cost.
     */
    protected void onChangePlayerName() {
        final IslandSocialManager manager = ServiceLocator.getSocial();
        int freeChangeLimit = ((Integer) (ServiceLocator.getGlobalConfig().get("freeNameChangeLimit"))).intValue();
        int currentChangeCount = manager.getPrivateNameChangesCount();
        int changeCost = 0;

        if (currentChangeCount >= freeChangeLimit)
            changeCost = ((Integer) (ServiceLocator.getGlobalConfig().get("nameChangeCost"))).intValue();

        final int cost = changeCost;

        ChangeNameWindow.show(dialog().getContext().getString(R.string.soc_profile_ChangePlayerName), dialog().getContext().getString(R.string.soc_profile_EnterPlayerName),
                dialog().getContext().getString(R.string.soc_uniqueNameDesc), dialog().getContext().getString(R.string.soc_profile_EditPlayerName),
                manager.myPlayerName(), cost, new TextInputWindow.TextInputListener() {
            public void onOk(String text) {
                // Null or empty input becomes "" before trimming, so the emptiness check below
                // covers it.
                String newName = text == null || text.length() == 0 ? "" : text.trim().replaceAll("\n", " ");

                if (newName == null || newName.length() == 0) {
                    showEmptyNameWarning();
                    return;
                }

                if (cost > ServiceLocator.getProfileState().getMoney2())
                    WindowUtils.showNotEnoughMoneyAlert(1);
                else if (!newName.equals(manager.myPlayerName())) {
                    // Sends the new player name with the current public name and avatar; counter,
                    // money and log are updated only on success.
                    manager.setPlayerInfo(newName, manager.myPublicName(), manager.myAvatar(), new SocialManager.SocialDelegate() {
                        public void onSuccess(Object result) {
                            manager.incPrivateNameChangesCount();
                            ServiceLocator.getProfileState().applyMoney2(-cost);
                            LogManager.instance().logEvent("egi", "type", "action", "cost", Integer.valueOf(cost), "itemId", "privateNameChange");
                            updateProfile();
                        }

                        public void onError() {
                        }
                    });

                }
            }

            public void onCancel() {
            }

            @Override
            public void onDismiss() {

            }


        });
    }

    /**
     * Redraws the list for the current tab: the wall reloads its messages from the server, the
     * community tab rebuilds cellList at once from the social manager.
     */
    public void refreshList(){
        // Only the wall's own empty-state text is managed by updateMSGList; the other two are
        // hidden here.
        if(tabid[activeTab] == R.id.RB02) {
            updateMSGList();
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
        }
        else {
            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);

            // Picks the community or friends list according to activeCommunity.
            cellList = playersList();

            mAdapter.clearImageCache();
            mAdapter.notifyDataSetInvalidated();
            // Restores the saved scroll row with a 10-pixel offset from the top.
            mListView.setSelectionFromTop(activePosition, 10);

            // The "no friends" text appears only on the community tab and only when the chosen
            // list is empty.
            boolean showForClan = tabid[activeTab] == R.id.RB03 && totalItemsCount() == 0;
            dialog().findViewById(R.id.noFriendsText).setVisibility(showForClan ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a friend's referral code; null or "" is ignored. A map reply with an "actions" list
     * is handed to the network service for processing.
     */
    public void sendFriendCode(String refCode){

        if(refCode == null || refCode.equals(""))
            return;

        // An error reply does nothing; the entered code stays in the edit field.
        ServiceLocator.getSocial().referralCodeApply(refCode, new SocialManager.SocialDelegate() {
            public void onSuccess(Object result) {
                if (result instanceof HashMap) {
                    HashMap hmap = (HashMap) result;
                    if (hmap.containsKey("actions")) {
                        ArrayList<Object> actions = (ArrayList<Object>) hmap.get("actions");
                        ServiceLocator.getNetworkService().processActions(actions);
                    }
                }
            }

            public void onError() {

            }
        });
    }

    /**
     * Same as sendFriendCode for a redeemable gift code, through redeemCodeApply.
     */
    public void sendGiftCode(String refCode){

        if(refCode == null || refCode.equals(""))
            return;

        ServiceLocator.getSocial().redeemCodeApply(refCode, new SocialManager.SocialDelegate() {
            public void onSuccess(Object result) {
                if (result instanceof HashMap) {
                    HashMap hmap = (HashMap) result;
                    if (hmap.containsKey("actions")) {
                        ArrayList<Object> actions = (ArrayList<Object>) hmap.get("actions");
                        ServiceLocator.getNetworkService().processActions(actions);
                    }
                }
            }

            public void onError() {

            }
        });
    }

    /**
     * Gets the player's referral code, which can arrive two ways: returned directly by
     * getReferralCode, or later in the callback's map under "code"; either one stores it in
     * refCode and redraws the service page.
     */
    public void getRefCode(){
        String code_str = ServiceLocator.getSocial().getReferralCode(new SocialManager.SocialDelegate() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof HashMap) {
                    HashMap hmap = (HashMap) result;
                    if (hmap.get("code") != null) {
                        refCode = (String) hmap.get("code");
                        updateService();
                    }
                }
            }

            @Override
            public void onError() {

            }
        });

        // A direct non-null return is used at once without waiting for the callback.
        if(code_str != null) {
            refCode = code_str;
            updateService();
        }
    }

    /**
     * Rewrites the shared service page for activeService; it is called from updatePage and again
     * when the referral code arrives.
     */
    private void updateService(){

        TextView caption = (TextView) serviceAllView.findViewById(R.id.serv_all_caption);
        final EditText edit = (EditText) serviceAllView.findViewById(R.id.serv_all_edit);
        TextView text = (TextView) serviceAllView.findViewById(R.id.serv_all_text);
        Button btn = (Button) serviceAllView.findViewById(R.id.serv_all_btn_send);
        View layoutSoc = serviceAllView.findViewById(R.id.serv_all_layout_soc);

        // Defaults for the input services: edit field and send button visible, share buttons
        // hidden, input cleared and unfocused.
        edit.setVisibility(View.VISIBLE);
        btn.setVisibility(View.VISIBLE);
        layoutSoc.setVisibility(View.GONE);

        edit.setText("");
        edit.clearFocus();

        // SERVICE_NONE and other values only apply the defaults above; updatePage shows the menu
        // instead in that case.
        switch ( activeService ) {
            case SERVICE_USE_FRIEND_CODE: {
                caption.setText(Game.getStringById(R.string.serv_friend_enterCodeTitle));
                edit.setHint("<" + Game.getStringById(R.string.serv_friend_textboxText) + ">");
                text.setText(Html.fromHtml(Game.getStringById(R.string.serv_friend_maintext_new)));
                btn.setText(Game.getStringById(R.string.soc_action_send));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time, so the code typed after the page was
                        // drawn is sent.
                        sendFriendCode(edit.getText().toString());
                    }
                });
            }
            break;

            case SERVICE_SEND_CODE: {

                edit.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                layoutSoc.setVisibility(View.VISIBLE);

                // Fetches the code once; getRefCode calls back into this method only with a
                // non-null code, so this branch does not loop.
                if(refCode == null){
                    getRefCode();
                }

                // Shows the code, or an empty suffix while the fetch is still pending.
                caption.setText(Game.getStringById(R.string.serv_referal_YourCode) + " " + (refCode != null ? refCode : ""));
                text.setText(Html.fromHtml(Game.getStringById(R.string.serv_referal_text)));

            }
            break;

            case SERVICE_INVITE_FRIEND: {

                caption.setText(Game.getStringById(R.string.soc_inputFriendName));
                edit.setHint(Game.getStringById(R.string.soc_friendNamePlaceholder));
                text.setText(Html.fromHtml(Game.getStringById(R.string.serv_friend_description)));
                btn.setText(Game.getStringById(R.string.buttonOkText));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = edit.getText().toString();

                        // An empty name shows the warning; otherwise a friend request is sent and
                        // a success alert is shown when it is accepted by the server.
                        if (name == null || name.equals("") || name.length() == 0) {
                           showEmptyNameWarning();
                        }else {
                            ServiceLocator.getSocial().addFriend(name, new SocialManager.SocialDelegate() {
                                public void onSuccess(Object result) {
                                    Resources res = CCDirector.sharedDirector().getActivity().getResources();
                                    AlertLayer.showAlert(res.getString(R.string.infoTitleText),
                                            res.getString(R.string.soc_success_invite_message),
                                            res.getString(R.string.buttonOkText), null);
                                }


                                public void onError() {

                                }
                            });
                        }
                    }
                });

            }
            break;

            default:
            break;
        }
    }

    /**
     * Central renderer: every section is first hidden or reset, then exactly one branch reveals
     * the content for tabid[activeTab] and calls its own refresh method.
     */
    private void updatePage() {
        Button but_invfriend = (Button) dialog().findViewById(R.id.but_invfriend);
        // The shared bottom button reads "post" on the wall and "invite friend" everywhere else.
        if (tabid[activeTab] == R.id.RB02)
            but_invfriend.setText(R.string.soc_action_post);
        else
            but_invfriend.setText(R.string.soc_inviteFriendTitle);

        // Sections belonging to other tabs are hidden up front, so each branch below only has to
        // show its own; the VK containers are also emptied.
        fbLayout.setVisibility(View.GONE);
        serviceView.setVisibility(View.GONE);
        serviceAllView.setVisibility(View.GONE);
        hideVkGroupTab();
        hideVkTab();
        dialog().findViewById(R.id.vkInviteFriendsView).setVisibility(View.GONE);
        final RadioGroup comm_tabsGroup = (RadioGroup) dialog().findViewById(R.id.comm_tabs);
        RelativeLayout rl000 = (RelativeLayout) dialog().findViewById(R.id.rl000);
        // Community sub-tabs and their row are visible only on the community tab.
        if (tabid[activeTab] == R.id.RB03) {
            comm_tabsGroup.setVisibility(View.VISIBLE);
            rl000.setVisibility(View.VISIBLE);
        } else {
            comm_tabsGroup.setVisibility(View.GONE);
            rl000.setVisibility(View.GONE);
        }

        // Profile tab: only the profile view is shown, refreshed from the social manager and
        // profile state.
        if (tabid[activeTab] == R.id.RB04) {
            profileView.setVisibility(View.VISIBLE);

            mListView.setVisibility(View.GONE);
            but_invfriend.setVisibility(View.GONE);

            dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);

            updateProfile();
        } else if(tabid[activeTab] == R.id.RB05){//soclink
            mListView.setVisibility(View.GONE);
            profileView.setVisibility(View.GONE);

            but_invfriend.setVisibility(View.GONE);

            dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);

            if(activeService == SERVICE_NONE) {
                serviceView.setVisibility(View.VISIBLE);
            }else{
                serviceAllView.setVisibility(View.VISIBLE);
                updateService();
            }

        } else if(tabid[activeTab] == R.id.RB00){//FBpursuit

            but_invfriend.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            profileView.setVisibility(View.GONE);
            fbLayout.setVisibility(View.VISIBLE);

            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);

            // Before onShow the pursuit content is not built; onShow then calls setupFBPursuitTab
            // itself.
            if(_isShowCalled) {
                setupFBPursuitTab();
            }
        }else if(tabid[activeTab] == R.id.RB06){//VK group
            but_invfriend.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            profileView.setVisibility(View.GONE);
            fbLayout.setVisibility(View.GONE);
            showVkGroupTab();

            dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);
        }else if(tabid[activeTab] == R.id.RB01){//VK
            but_invfriend.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            profileView.setVisibility(View.GONE);
            fbLayout.setVisibility(View.GONE);
            showVkTab();

            dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);
        } else {
            // Wall (RB02) and community (RB03) tabs, the only ones that show the list; the bottom
            // button is shown only on the wall, where it posts a message.
            if (tabid[activeTab] != R.id.RB03)
                but_invfriend.setVisibility(View.VISIBLE);
            else
                but_invfriend.setVisibility(View.GONE);

            dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
            dialog().findViewById(R.id.noFriendsText).setVisibility(View.GONE);

            // profileView exists only at home, so it is only touched here when mAtHome is set.
            if (mAtHome) {
                profileView.setVisibility(View.GONE);
            }
            mListView.setVisibility(View.VISIBLE);
            refreshList();
        }
    }

    /**
     * Fetches the pursuit reward table, then fills the Facebook tab: total invites, five reward
     * cells, the progress bar and either the invite grid (valid session) or a connect button. Any
     * failure switches the panel to the wall tab.
     */
    private void setupFBPursuitTab() {
        // Overlay blocks the tab while the reward request runs; it is hidden in both the success
        // and error callbacks.
        dialog().findViewById(R.id.blockLayoutFB).setVisibility(View.VISIBLE);

        final GridView inviteFriendsView = (GridView) dialog().findViewById(R.id.inviteFriendsView);
        inviteFriendsView.setVisibility(View.GONE);

        ServiceLocator.getFacebookInvitePursuitManager().getFBInvitesPursuitReward(new FacebookInvitesPursuitManager.RequestDelegate() {
            @Override
            public void onSuccess(Object object) {
                boolean failed = true;

                dialog().findViewById(R.id.blockLayoutFB).setVisibility(View.GONE);

                if(object instanceof HashMap) {
                    HashMap<String, Object> response = (HashMap<String, Object>) object;
                    // A reply counts as valid only if it is a map with "data"; that list must hold
                    // at least five stage maps, each with "needInvites".
                    if(response.containsKey("data")) {
                        failed = false;

                        ArrayList<HashMap<String, Object>> rewardArray = (ArrayList<HashMap<String, Object>>) response.get("data");
                        ServiceLocator.getFacebookInvitePursuitManager().setPursuitReward(rewardArray);
                        ServiceLocator.getFacebookInvitePursuitManager().tryResetPursuitWithNewReward(rewardArray);
                        // The invite cap is the needInvites of stage index 4, the last of the five
                        // stages.
                        ServiceLocator.getFacebookInvitePursuitManager().setMaxFbInvitesToSend(
                                AndroidHelpers.getIntValue(
                                        ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward().get(4).get("needInvites")
                                ));

                        inviteFriendsView.setVisibility(View.VISIBLE);

                        final TextView totalFbInvitesText = (TextView) dialog().findViewById(R.id.total_invites_fb_text);
                        totalFbInvitesText.setText(String.format(Game.getStringById(R.string.fb_total_invited_friends), ServiceLocator.getFacebookInvitePursuitManager().totalFbInvitesSent()));

                        LinearLayout rewardLayout = (LinearLayout) dialog().findViewById(R.id.rewardLayout);
                        rewardLayout.removeAllViews();

                        // Example: density 2 and a measured row width of 808 px give 808 / (324 +
                        // 80) / 2 = 1.0, so reward cells keep their layout size; if the row has
                        // not been laid out its width is 0 and so is the scale.
                        _scale = dialog().findViewById(R.id.rewardLayout).getWidth() /(324f + 10f * 4f * density) / density;

                        // Cells are added in stage order 0..4; getFBRewardView reads _scale, so
                        // the scale has to be set first.
                        for(int i=0; i < 5; i++) {
                            Object curR = ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward().get(i);
                            View cellView = getFBRewardView(i, curR);
                            if(cellView != null)
                                rewardLayout.addView(cellView);
                        }

                        setupFBProgressBar();

                        final RelativeLayout rewardRelative = (RelativeLayout) dialog().findViewById(R.id.rewardRelative);
                        final RelativeLayout progressBarLayout = (RelativeLayout) dialog().findViewById(R.id.progressBarLayout);


                        // With a valid session the invitable friends are loaded straight away;
                        // otherwise the connect button is shown and the grid stays hidden.
                        if (Facebook3.sessionIsValid()){

                            dialog().findViewById(R.id.invite_fb_text).setVisibility(View.GONE);
                            dialog().findViewById(R.id.connectFBButton).setVisibility(View.GONE);
                            dialog().findViewById(R.id.inviteFriendsView).setVisibility(View.VISIBLE);

                            // The grid adapter is replaced by a new one for the returned players,
                            // and the counter text is refreshed once they arrive.
                            Facebook3.getInvitableFriendsWithPermissionCheck(new Facebook3.InvitableFriendsCallback() {
                                @Override
                                public void doAction(ArrayList<InvitableFacebookPlayer> players) {
                                    mGridViewAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity(), players);
                                    inviteFriendsView.setAdapter(mGridViewAdapter);
                                    // A null or empty reply shows the "no Facebook friends" text;
                                    // updatePage does not hide it on this tab, so it stays until
                                    // another tab is opened.
                                    if (players == null || players.size() == 0)
                                        dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.VISIBLE);

                                    totalFbInvitesText.setText(String.format(Game.getStringById(R.string.fb_total_invited_friends), ServiceLocator.getFacebookInvitePursuitManager().totalFbInvitesSent()));

                                }
                            });
                        }
                        else {

                            RelativeLayout inviteRelative = (RelativeLayout) dialog().findViewById(R.id.inviteRelative);
                            TextView invite_fb_text = (TextView) dialog().findViewById(R.id.invite_fb_text);
                            invite_fb_text.setVisibility(View.VISIBLE);
                            final Button connectFBButton = (Button) dialog().findViewById(R.id.connectFBButton);

                            RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) invite_fb_text.getLayoutParams();
                            int invite_fb_text_top = Math.round((inviteRelative.getHeight() - invite_fb_text.getHeight() - connectFBButton.getHeight() - 10) / 2);

                            invite_fb_text.setLayoutParams(params);

                            connectFBButton.setVisibility(View.VISIBLE);
                            connectFBButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // After authorization the friends are loaded and updatePage
                                    // runs again; since _isShowCalled is true that rebuilds this
                                    // tab, now through the valid-session path.
                                    Facebook3.authorizeAndAskFriendsPermission(new Facebook3.ResponseCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Facebook3.getInvitableFriendsWithPermissionCheck(new Facebook3.InvitableFriendsCallback() {
                                                @Override
                                                public void doAction(ArrayList<InvitableFacebookPlayer> players) {
                                                    mGridViewAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity(), players);
                                                    inviteFriendsView.setAdapter(mGridViewAdapter);
                                                    if (players == null || players.size() == 0)
                                                        dialog().findViewById(R.id.noFbFriendsText).setVisibility(View.VISIBLE);
                                                    updatePage();
                                                }
                                            });
                                        }

                                        // If authorization fails the panel falls back to the wall
                                        // tab and checks its radio button, so the tab bar matches
                                        // the content.
                                        @Override
                                        public void onFailed() {
                                            activeTab = 2;
                                            RadioGroup r = (RadioGroup) dialog().findViewById(R.id.tabs);
                                            r.check(tabid[activeTab]);
                                            updatePage();
                                        }
                                    });
                                }
                            });

                            dialog().findViewById(R.id.inviteFriendsView).setVisibility(View.GONE);
                        }
                    }
                }

                // Reached when the reply was not a map or had no "data": a network error is shown
                // and the wall tab is opened.
                if(failed) {
                    SocialHelper.showNetworkError();

                    activeTab = 2;
                    RadioGroup r = (RadioGroup) dialog().findViewById(R.id.tabs);
                    r.check(tabid[activeTab]);
                    updatePage();
                }
            }

            // Request error: overlay removed and the same fall-back to the wall tab, without the
            // network error alert.
            @Override
            public void onError() {
                dialog().findViewById(R.id.blockLayoutFB).setVisibility(View.GONE);

                activeTab = 2;
                RadioGroup r = (RadioGroup) dialog().findViewById(R.id.tabs);
                r.check(tabid[activeTab]);
                updatePage();
            }
        });
    }

    /**
     * Returns the first stage whose needInvites is still above totalFBInvites. Example: needs 5,
     * 10, 20, 35, 50 and 12 invites give index 2; 0 invites give 0. When every stage is reached
     * (60 invites) no stage matches and 0 is returned.
     */
    private int getCurrentStageIndex(int totalFBInvites) {
        int stageIndex = 0;
        for(int i=0; i<5; i++) {
            int needInvites = getFriendAtStage(i);
            if(totalFBInvites < needInvites) {
                stageIndex = i;
                break;
            }
        }
        return stageIndex;
    }

    /**
     * needInvites of one stage from the pursuit reward list; stage must be within the list's size.
     */
    private int getFriendAtStage(int stage) {
        return AndroidHelpers.getIntValue(ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward().get(stage).get("needInvites"));
    }

    /**
     * Labels each of the five stages with its invite target and sizes the progress bar from the
     * invites sent; it is called on tab setup and after each recorded invite.
     */
    private void setupFBProgressBar() {
        ImageView progressBg = (ImageView) dialog().findViewById(R.id.progressBarBg);
        ImageView progress = (ImageView) dialog().findViewById(R.id.progressBar);
        RelativeLayout layoutProgressBar = (RelativeLayout) dialog().findViewById(R.id.progressBarLayout);

        int totalFbInvitesSent = ServiceLocator.getFacebookInvitePursuitManager().totalFbInvitesSent();
        int gridStageCount = ServiceLocator.getFacebookInvitePursuitManager().getMaxFbInvitesToSend();

        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams)progress.getLayoutParams();
        progressParams.width = 0;

        // Writes each stage's needInvites into its label invites_need_stage1..5.
        for(int i=0; i<5; i++){
            int needInvites = getFriendAtStage(i);
            int prevStage = 0;
            if(i > 0)
                prevStage = AndroidHelpers.getIntValue(ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward().get(i - 1).get("needInvites"));

            switch (i){
                case 0:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage1)).setText(needInvites+"");
                break;

                case 1:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage2)).setText(needInvites+"");
                break;

                case 2:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage3)).setText(needInvites+"");
                break;

                case 3:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage4)).setText(needInvites+"");
                break;

                case 4:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage5)).setText(needInvites+"");
                break;

                default:
                break;
            }
        }

        // The bar is measured in stage-label widths: full widths for completed stages plus a
        // fraction of the current one.
        final int stageIndex = getCurrentStageIndex(totalFbInvitesSent);
        // Every stage is treated as being as wide as the first stage label.
        final float stageWidth = Math.round(dialog().findViewById(R.id.invites_need_stage1).getWidth());

        float leftCompleted = 0f;

        // Completed stages before the current one each add a full stage width.
        if(stageIndex > 0){
            leftCompleted = stageWidth * stageIndex;
        }

        // Bounds of the current stage; the first stage starts at 0 invites.
        final int fbFriendsStageLeft = stageIndex > 0 ? getFriendAtStage(stageIndex - 1) : 0;
        final int fbFriendsStageRight = getFriendAtStage(stageIndex);

        // Example: needs 5, 10, 20, 35, 50, 12 invites and a label width of 60 px give stage 2,
        // left 120, fraction (12 - 10) / (20 - 10) = 0.2, right 12, total 132, so the bar becomes
        // 137 px wide.
        final float progressPercent = (totalFbInvitesSent - fbFriendsStageLeft)/(float)(fbFriendsStageRight - fbFriendsStageLeft);
        final float rightCompleted = progressPercent * stageWidth;

        final float totalPix = leftCompleted + rightCompleted;

        // With no progress (for example 0 invites) the width of 0 set above is left in place and
        // setLayoutParams is not called.
        if(totalPix > 0) {
            progressParams.width += totalPix + 5f;
            progress.setLayoutParams(progressParams);
        }
    }

    private void setupFBProgressBar2() {
        ImageView progressBg = (ImageView) dialog().findViewById(R.id.progressBarBg);
        ImageView progress = (ImageView) dialog().findViewById(R.id.progressBar);

        int totalFbInvitesSent = ServiceLocator.getFacebookInvitePursuitManager().totalFbInvitesSent();
        int gridStageCount = ServiceLocator.getFacebookInvitePursuitManager().getMaxFbInvitesToSend();

        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams)progress.getLayoutParams();
        progressParams.width = 0;

        for(int i=0; i<5; i++){
            int needInvites = AndroidHelpers.getIntValue(ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward().get(i).get("needInvites"));
            int prevStage = 0;
            if(i > 0)
                prevStage = AndroidHelpers.getIntValue(ServiceLocator.getFacebookInvitePursuitManager().getPursuitReward().get(i - 1).get("needInvites"));

            switch (i){
                case 0:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage1)).setText(needInvites+"");
                    break;

                case 1:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage2)).setText(needInvites+"");
                    break;

                case 2:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage3)).setText(needInvites+"");
                    break;

                case 3:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage4)).setText(needInvites+"");
                    break;

                case 4:
                    ((TextView) dialog().findViewById(R.id.invites_need_stage5)).setText(needInvites+"");
                    break;

                default:
                    break;
            }

            int progressWidth = Math.round(progressBg.getWidth() / 5.4f);

            if(i == 0 && totalFbInvitesSent > 0)
                progressWidth += 4 * density;

            if(i > 2) {
                progressWidth = Math.round(progressWidth * 1.2f);
            }

            float scaledWidth = progressWidth * density;

            int delta = needInvites - prevStage;

            int stepWidth = Math.round(scaledWidth / delta);

            if(totalFbInvitesSent >= prevStage && totalFbInvitesSent < needInvites){
                if(totalFbInvitesSent == 0)
                    progressParams.width = 0;
                else
                    progressParams.width += stepWidth * (totalFbInvitesSent - prevStage);

                progress.setLayoutParams(progressParams);
            }else if(totalFbInvitesSent >= needInvites) {
                progressParams.width += stepWidth * delta;
                progress.setLayoutParams(progressParams);
            }
        }
    }

    /**
     * Builds one reward cell for stage idx from its map (type, id, count, needInvites): stages
     * 0..2 show a currency or experience image with its amount, stages 3 and 4 a building icon
     * with an info button. Taken rewards get a completion mark, and takeable ones pulse.
     */
    private View getFBRewardView(final int idx, Object curR) {
        // Anything but a map yields null, which the callers skip.
        if(curR == null || !(curR instanceof HashMap))
            return null;

        LayoutInflater cellInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View reward=cellInflater.inflate(R.layout.soc_fb_pursuit_reward_cell, null, false);

        LinearLayout rewardLayout = (LinearLayout) dialog().findViewById(R.id.rewardLayout);
        RelativeLayout main_layout = (RelativeLayout) reward.findViewById(R.id.main_layout);

        HashMap<String, Object> _reward = (HashMap<String, Object>)curR;

        // String.valueOf turns missing keys into the text "null", so the comparisons below simply
        // fail to match instead of throwing.
        final String type = String.valueOf(_reward.get("type"));
        final String gid = String.valueOf(_reward.get("id"));
        final int count = AndroidHelpers.getIntValue(_reward.get("count"));
        final int needInvites = AndroidHelpers.getIntValue(_reward.get("needInvites"));

        RelativeLayout changeableRewardLayout = (RelativeLayout) reward.findViewById(R.id.changeableRewardLayout);
        RelativeLayout usualRewardLayout = (RelativeLayout) reward.findViewById(R.id.usualRewardLayout);

        ImageView changeableRewardImage = (ImageView) reward.findViewById(R.id.changeableRewardImage);
        ImageView usualRewardImage = (ImageView) reward.findViewById(R.id.usualRewardImage);
        TextView usualRewardCount;
        ImageView info_but;


        ImageView stageCompleteMark = (ImageView) reward.findViewById(R.id.stageCompleteMark);
        ImageView stageCompleteSignature = (ImageView) reward.findViewById(R.id.stageCompleteSign);

        // Pulse used to flag a takeable reward: scales from full size to 70% about the centre over
        // 750 ms, reversing and repeating without end.
        ScaleAnimation growAnim = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        growAnim.setDuration(750);
        growAnim.setRepeatCount(-1);
        growAnim.setRepeatMode(Animation.REVERSE);

        // Stages 3 and 4 show a building reward instead of a currency amount.
        if(idx > 2) {
            usualRewardLayout.setVisibility(View.GONE);
            changeableRewardLayout.setVisibility(View.VISIBLE);

            info_but = (ImageView) reward.findViewById(R.id.info_but);
            info_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoWindow.show(gid, true);
                }
            });

            // Only "building" rewards get an image; for any other type the image view keeps its
            // layout default.
            Bitmap img=null;
            if(type.equals("building"))
                img = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(gid));

            if(img != null)
                changeableRewardImage.setImageBitmap(img);

            // sized from the usual reward layout's parameters
            RelativeLayout.LayoutParams paramsLayout = (RelativeLayout.LayoutParams)usualRewardLayout.getLayoutParams();
            // Example: a usual layout of 100 x 80 px with _scale 1.0 becomes 120 x 96 px for the
            // building cell; cells after the first get a 10-dp left margin.
            paramsLayout.width = Math.round(paramsLayout.width * _scale * 1.2f);
            paramsLayout.height = Math.round(paramsLayout.height * _scale * 1.2f);
            if(idx > 0)
                paramsLayout.leftMargin = Math.round(density * 10);

            changeableRewardLayout.setLayoutParams(paramsLayout);

            // A taken stage gets a mark: a check mark for stages below 4, a signature for stage 4.
            if(ServiceLocator.getFacebookInvitePursuitManager().isFacebookRewardTaken(idx)){
                RelativeLayout.LayoutParams paramsMark;

                if(idx < 4) {//Stage Complete For Common Rewards
                    stageCompleteMark.setVisibility(View.VISIBLE);
                    paramsMark = (RelativeLayout.LayoutParams)stageCompleteMark.getLayoutParams();
                    // The 1.2 enlargement is undone, so the mark is 70% of the scaled usual size:
                    // 120 px gives 120 * 0.7 / 1.2 = 70 px.
                    paramsMark.width = Math.round(paramsLayout.width * 0.7f / 1.2f);
                    paramsMark.height = Math.round(paramsLayout.height * 0.7f / 1.2f);
                }else{//Signature for Rare Reward
                    stageCompleteMark.setVisibility(View.GONE);
                    stageCompleteSignature.setVisibility(View.VISIBLE);
                    paramsMark = (RelativeLayout.LayoutParams)stageCompleteSignature.getLayoutParams();
                    // Only the signature's width is set, 90% of the cell width; its height keeps
                    // the layout value.
                    paramsMark.width = Math.round(paramsLayout.width * 0.9f);
                }

                // Centres the mark in the cell, adding the cell's own 10-dp margin when idx > 0.
                // Example: cell 120 px, mark 70 px, density 2 give 60 - 35 + 20 = 45 px.
                if(idx > 0)
                    paramsMark.leftMargin = AndroidHelpers.getIntValue(paramsLayout.width / 2f - paramsMark.width / 2f + Math.round(density * 10));
                else
                    paramsMark.leftMargin = AndroidHelpers.getIntValue(paramsLayout.width / 2f - paramsMark.width / 2f);

                // Bottom-aligns the mark one pixel above the cell's lower edge: 120 - 70 - 1 = 49
                // px.
                paramsMark.topMargin = paramsLayout.height - paramsMark.height - 1;
            }

            // Only a reward that can be taken now pulses.
            if(ServiceLocator.getFacebookInvitePursuitManager().canTakeReward(idx)){
                changeableRewardImage.setAnimation(growAnim);
            }

        }else{
            // Stages 0..2: currency or experience with an amount.
            usualRewardLayout.setVisibility(View.VISIBLE);
            changeableRewardLayout.setVisibility(View.GONE);

            usualRewardCount = (TextView) reward.findViewById(R.id.usualRewardCount);

            Bitmap img=null;
            // money1 and money2 pick their large currency images, and "exp" or "xp" the experience
            // image; for any other id no image is set and the count stays unset too.
            if(gid.equals("money1")){
                img = ServiceLocator.getContentService().getImage("big_money1.png");
            }else if(gid.equals("money2")){
                img = ServiceLocator.getContentService().getImage("big_money2.png");
            }else if(gid.equals("exp") || gid.equals("xp")){
                img = ServiceLocator.getContentService().getImage("big_xp_new.png");
            }

            if(img != null) {
                usualRewardImage.setImageBitmap(img);
                usualRewardCount.setText(count + "");
            }

            // Cell size scales with _scale and nothing more; cells after the first get the 10-dp
            // gap that the _scale formula reserves.
            RelativeLayout.LayoutParams paramsLayout = (RelativeLayout.LayoutParams)usualRewardLayout.getLayoutParams();
            paramsLayout.width = Math.round(paramsLayout.width * _scale);
            paramsLayout.height = Math.round(paramsLayout.height * _scale);
            if(idx > 0)
                paramsLayout.leftMargin = Math.round(density * 10);

            usualRewardLayout.setLayoutParams(paramsLayout);

            if(ServiceLocator.getFacebookInvitePursuitManager().isFacebookRewardTaken(idx)){
                RelativeLayout.LayoutParams paramsMark;

                if(idx < 4) {//Stage Complete For Common Rewards
                    stageCompleteMark.setVisibility(View.VISIBLE);
                    paramsMark = (RelativeLayout.LayoutParams)stageCompleteMark.getLayoutParams();
                }else{//Signature for Rare Reward
                    stageCompleteMark.setVisibility(View.GONE);
                    stageCompleteSignature.setVisibility(View.VISIBLE);
                    paramsMark = (RelativeLayout.LayoutParams)stageCompleteSignature.getLayoutParams();
                }

                // Both mark kinds are 70% of the cell here, then centred and bottom-aligned as in
                // the building branch.
                paramsMark.width = Math.round(paramsLayout.width * 0.7f);
                paramsMark.height = Math.round(paramsLayout.height * 0.7f);

                if(idx > 0)
                    paramsMark.leftMargin = AndroidHelpers.getIntValue(paramsLayout.width / 2f - paramsMark.width / 2f + Math.round(density * 10));
                else
                    paramsMark.leftMargin = AndroidHelpers.getIntValue(paramsLayout.width / 2f - paramsMark.width / 2f);

                paramsMark.topMargin = paramsLayout.height - paramsMark.height - 1;
            }

            if(ServiceLocator.getFacebookInvitePursuitManager().canTakeReward(idx)){
                usualRewardImage.setAnimation(growAnim);
            }
        }

        // Tapping a takeable reward closes the panel and takes it; taps on other cells do nothing.
        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ServiceLocator.getFacebookInvitePursuitManager().canTakeReward(idx)) {
                    dialog().dismiss();
                    ServiceLocator.getFacebookInvitePursuitManager().takeFacebookPursuitReward(idx);
                }else
                    return;
            }
        });


        return reward;
    }

    /**
     * Community sub-tab 0 lists the community and 1 lists friends; any other value yields an empty
     * list.
     */
    private ArrayList<String> playersList() {
        SocialManager social = ServiceLocator.getSocial();
        ArrayList<String> list;

        switch(activeCommunity) {
            case 0:
                list = social.getCommunity();
                break;
            case 1:
                list = social.getFriends();
                break;
            default:
                list = new ArrayList<String>();
        }
        return list;
    }

    /**
     * Valid only after refreshList has filled cellList.
     */
    private int totalItemsCount() {
        return cellList.size();
    }

    /**
     * Copies names, level, experience, both currencies, avatar, friend count and the player's
     * rating into the profile view; profileView must exist, so this runs only at home.
     */
    private void updateProfile() {
        IslandSocialManager social = ServiceLocator.getSocial();
        ((TextView) profileView.findViewById(R.id.socnamedesc)).setText(social.myPlayerName());
        ((TextView) profileView.findViewById(R.id.islandname_desc)).setText(social.myPublicName());
        ((TextView) profileView.findViewById(R.id.lvltxt)).setText(String.valueOf(ServiceLocator.getProfileState().getLevel()));
        ((TextView) profileView.findViewById(R.id.text_xp)).setText(String.valueOf(ServiceLocator.getProfileState().getExp()));
        ((TextView) profileView.findViewById(R.id.text_money1)).setText(String.valueOf(ServiceLocator.getProfileState().getMoney1()));
        ((TextView) profileView.findViewById(R.id.text_money2)).setText(String.valueOf(ServiceLocator.getProfileState().getMoney2()));
        ((ImageView) profileView.findViewById(R.id.image)).setImageResource(WindowUtils.avatarId(social.myAvatar()));
        ((TextView) profileView.findViewById(R.id.friendsdesc)).setText(String.valueOf(social.countOfFriends()));
        ((TextView) profileView.findViewById(R.id.text_like)).setText(String.valueOf(social.playerRating(social.myRealPlayerId())));
    }


////////////////////////////////////////// Tabs Actions ///////////////////////////////////////////

    private void actionClose() {
        // Cancel handler runs this on the OpenGL queue; it only plays the click sound.
        SoundSystem.playSound(R.raw.mouse_click);
    }

////////////////////////////////////////// Community ///////////////////////////////////////////////

    private void onRemoveFriend(final String friendId) {
        // Asks for confirmation; the friend is removed only when the remove button is pressed.
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        AlertLayer
                .showAlert(
                        res.getString(R.string.soc_removeFriendTitle),
                        res.getString(R.string.soc_removeFriendText),
                        res.getString(R.string.soc_action_remove),
                        new AlertLayer.OnClickListener() {
                            public void onClick() {
                                ServiceLocator.getSocial().removeFriend(friendId);
                            }
                        }, res.getString(R.string.buttonCloseText), null, null);
    }

    private void onComplainMessage(final String msgid) {
        TextInputWindow.show("Reason", "Enter reason", "Enter reason", "<enter reason>", new TextInputWindow.TextInputListener() {
            @Override
            public void onOk(String text) {
                ServiceLocator.getSocial().messages().abuseMessage(msgid, text);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onDismiss() {

            }

        });
    }

////////////////////////////////////////// Messages ////////////////////////////////////////////////

    public void updateMSGList() {
        // Clearing msgList first makes the list show zero rows while the request runs, so rows
        // never read stale positions.
        msgList = null;
        mAdapter.clearImageCache();
        mAdapter.notifyDataSetInvalidated();
        // Messages are read from the player's own wall at home, otherwise from the guest being
        // visited.
        String playerId = mAtHome ? ServiceLocator.getSocial().myRealPlayerId() : ServiceLocator.getGameService().guestId();

        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
            public void onSuccess(Object result) {
                // Replies that are not lists are ignored, leaving the list empty.
                if (result instanceof ArrayList) {
                    msgList = (ArrayList<HashMap<String, Object>>) result;
                    mAdapter.clearImageCache();
                    mAdapter.notifyDataSetInvalidated();
                    // Restores the saved scroll row and toggles the "no messages" text.
                    mListView.setSelection(activePosition);

                    if (msgList.size() == 0)
                        dialog().findViewById(R.id.noMessagesText).setVisibility(View.VISIBLE);
                    else
                        dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);

                    // After each load, the alarm-clock status of every friend is checked again;
                    // the rows read that state through isPlayerSleep and isPlayerPad.
                    ArrayList<String> players = ServiceLocator.getSocial().friendList();
                    ArrayList<HashMap<String, Object>> checkPlayers = new ArrayList<HashMap<String, Object>>();
                    for (String p : players) {
                        HashMap<String, Object> pData = new HashMap<String, Object>();
                        pData.put("uid", p);
                        checkPlayers.add(pData);
                    }

                    ServiceLocator.getSocial().checkAlarmClockStatus(checkPlayers);
                }
            }
            public void onError(){

            }


        };

        ServiceLocator.getSocial().messages().getMessageList(playerId, delegate);
    }

    /**
     * Deletes a player message and reloads the wall whether or not the delete succeeds, so the
     * list always matches the server.
     */
    private void onRemoveMessage(final String msgid, final String playerId) {
        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
            public void onSuccess(Object result) {
                updateMSGList();
            }

            public void onError() {
                updateMSGList();
            }
        };

        ServiceLocator.getSocial().messages().deleteMessage(msgid, playerId, false, delegate);
    }

    /**
     * Same as onRemoveMessage for clan-owned messages (the true flag), keyed by clan id.
     */
    private void onRemoveClanMessage(final String msgid, final String clanId) {
        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
            public void onSuccess(Object result) {
                updateMSGList();
            }

            public void onError() {
                updateMSGList();
            }
        };

        ServiceLocator.getSocial().messages().deleteMessage(msgid, clanId, true, delegate);
    }

    /**
     * Visiting a player closes the panel once the game service reports success; on error the panel
     * stays open.
     */
    private void onGotoFriend(String playerId) {
        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
            public void onSuccess(Object result) {
                dialog().dismiss();
            }
            public void onError() {

            }
        };

        ServiceLocator.getGameService().gotoPlayer(playerId, 0, delegate);
    }

////////////////////////////////////////// Player //////////////////////////////////////////////////

    private void showEmptyNameWarning() {
        // Shared alert for empty names in rename, add-friend and service input.
        Resources res = CCDirector.sharedDirector().getActivity().getResources();

        AlertLayer.showAlert(res.getString(R.string.error), res.getString(R.string.soc_E_emptyNameText), res.getString(R.string.buttonCloseText), null);
    }

    /**
     * Static wrappers kept on this class for callers of the message warnings.
     */
    public static void ShowEmptyMessageWarning() {
        WindowUtils.ShowEmptyMessageWarning();
    }

    public static void ShowTooLongMessageWarning() {
        WindowUtils.ShowTooLongMessageWarning();
    }

////////////////////////////////////////// Actions /////////////////////////////////////////////////

    public void onInviteFriend() {
        // On the wall tab the button writes a message to the wall being viewed; on other tabs it
        // asks for a friend's name.
        if (tabid[activeTab] == R.id.RB02) {
            Resources res = CCDirector.sharedDirector().getActivity().getResources();
            TextLongInputWindow.show(res.getString(R.string.soc_wallWrite),
                    res.getString(R.string.soc_newMessageDescriptionText),
                    null,
                    res.getString(R.string.soc_wallPlaceholder),
                    new TextLongInputWindow.TextLongInputListener() {
                        @Override
                        public void onOk(String text) {
                            // Newlines become spaces; an empty message shows a warning and nothing
                            // is sent.
                            String msgStr = text.trim().replaceAll("\n", " ");
                            if (msgStr == null || msgStr.length() == 0) {
                                ShowEmptyMessageWarning();
                                return;
                            }

                            IslandSocialManager social = ServiceLocator.getSocial();
                            // Posts to the own wall at home, otherwise to the visited guest.
                            String playerId = mAtHome ? social.myRealPlayerId() : ServiceLocator.getGameService().guestId();

                            SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
                                public void onSuccess(Object result) {
                                    msgList = (ArrayList<HashMap<String, Object>>) result;
                                    mAdapter.clearImageCache();
                                    mAdapter.notifyDataSetInvalidated();
                                    mListView.setSelection(activePosition);
                                    if (msgList.size() == 0)
                                        dialog().findViewById(R.id.noMessagesText).setVisibility(View.VISIBLE);
                                    else
                                        dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
                                }

                                public void onError() {

                                }
                            };
                            // The send reply is taken as the new message list and shown straight
                            // away, without a separate reload.
                            social.messages().sendMessage(playerId, msgStr, delegate);
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    }, 0);
        } else {
            Resources res = CCDirector.sharedDirector().getActivity().getResources();
            // Sends a friend request for the typed name; an empty or null name gets the warning.
            TextInputWindow.show(res.getString(R.string.soc_inviteFriendTitle),
                    res.getString(R.string.soc_inputFriendName),
                    res.getString(R.string.soc_friendsDesc),
                    res.getString(R.string.soc_friendNamePlaceholder),
                    new TextInputWindow.TextInputListener() {
                        public void onOk(String name) {
                            if (name == null || name.length() == 0) {
                                showEmptyNameWarning();
                                return;
                            }

                            ServiceLocator.getSocial().addFriend(name, new SocialManager.SocialDelegate() {
                                public void onSuccess(Object result) {
                                    Resources res = CCDirector.sharedDirector().getActivity().getResources();
                                    AlertLayer.showAlert(res.getString(R.string.infoTitleText),
                                            res.getString(R.string.soc_success_invite_message),
                                            res.getString(R.string.buttonOkText), null);
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
        }
    }

    protected void onChangeAvatar() {
        AvatarWindow.show();
    }

    /**
     * answer is 1 when accepting and 2 when rejecting, as passed by the community rows.
     */
    private void answerToPlayer(String playerId, int answer) {
        ServiceLocator.getSocial().answerToFriendshipRequest(playerId, answer);
    }

    /**
     * Invites a player into the player's own clan; the community rows offer this only to a clan
     * leader with a clan.
     */
    private void inviteToClan(String playerId) {
        ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {
            public void onSuccess(Object result) {
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                        Game.getStringById(R.string.clan_invite_sent),
                        null, null, Game.getStringById(R.string.buttonOkText), null);
            }

            public void onError() {

            }

        };
        ServiceLocator.getClanManager().clanInviteAdd(ServiceLocator.getClanManager().getPlayerClanId(), playerId, delegate);
    }

    /**
     * Asks for confirmation before rejecting a clan invite; after a successful removal the wall
     * reloads so the invite row disappears.
     */
    private void removeClanInvite(final String clanId, final String clanName, final String uid) {
        final ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate(){

            @Override
            public void onSuccess(Object o) {
                updateMSGList();
            }

            @Override
            public void onError() {

            }
        };

        String title = Game.getStringById(R.string.warningTitleText);
        String message = String.format(Game.getStringById(R.string.clan_invite_reject_alert), clanName);
        String buttonYesText = Game.getStringById(R.string.buttonYesText);
        String buttonNoText = Game.getStringById(R.string.buttonNoText);

        AlertLayer.showAlert(title, message,
                buttonYesText, new AlertLayer.OnClickListener() {
                    public void onClick() {
                        ServiceLocator.getClanManager().clanInviteRemove(clanId, uid, delegate);
                    }

                },
                buttonNoText, null);

    }

    /**
     * Joining a clan needs level 5 or more and a clan building state of 3; state 1 gets the "in
     * progress" alert and any other state the "not built" alert.
     */
    private void acceptClanInvite(final String clanId, final String clanName, final String uid) {
        if (ServiceLocator.getProfileState().getLevel() < 5) {
            AlertLayer.showAlert(Game.getStringById(R.string.oops2_text),
                    Game.getStringById(R.string.clan_too_low_level_text),
                    null, null, Game.getStringById(R.string.buttonOkText), null);
        } else {
            int buildingState = ServiceLocator.getClanManager().getClanBuildingState();
            if ((buildingState != 3) && (buildingState != 1))
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                        Game.getStringById(R.string.accept_clan_invite_not_build),
                        null, null, Game.getStringById(R.string.buttonOkText), null);
            else if (buildingState == 1)
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                        Game.getStringById(R.string.clan_hall_build_in_progress),
                        null, null, Game.getStringById(R.string.buttonOkText), null);
            else if (buildingState == 3) {
                // On success an alert names the clan; its OK button closes the panel and opens the
                // clan window.
                ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {
                    public void onSuccess(Object result) {
                        AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                dialog().dismiss();
                                updateClanUserInfoAndShowClanWindow();
                            }
                        };

                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                String.format(Game.getStringById(R.string.clan_invite_accepted_alert), clanName),
                                null, null,
                                Game.getStringById(R.string.buttonOkText), listener);
                    }

                    public void onError() {
                    }
                };

                ServiceLocator.getClanManager().clanUserAdd(clanId, uid, delegate);
            }
        }
    }

    /**
     * Refreshes the clan status from the server before showing the clan window, so it shows the
     * newly joined clan.
     */
    private void updateClanUserInfoAndShowClanWindow() {
        ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {
            public void onSuccess(Object result) {
                ClanInfoWindow.show();
            }

            public void onError() {

            }
        };

        ServiceLocator.getClanManager().clanStatus(delegate);
    }

    /**
     * Posts a message to the wall of pid; the text is trimmed with newlines turned into spaces and
     * must be 1 to 90 characters, so a 95-character message is rejected with a warning.
     */
    public void postOnWall(final String pid) {
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        TextLongInputWindow.show(res.getString(R.string.soc_wallWrite),
                res.getString(R.string.soc_newMessageDescriptionText),
                null,
                res.getString(R.string.soc_wallPlaceholder),
                new TextLongInputWindow.TextLongInputListener() {
                    @Override
                    public void onOk(String text) {

                        String msgStr = text.trim().replaceAll("\n", " ");
                        if (msgStr == null || msgStr.length() == 0) {
                            ShowEmptyMessageWarning();
                            return;
                        }
                        if(msgStr.length() > 90) {
                            ShowTooLongMessageWarning();
                            return;
                        }

                        IslandSocialManager social = ServiceLocator.getSocial();

                        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
                            public void onSuccess(Object result) {
                                // Only the "no messages" text is updated from the current msgList;
                                // the list itself is not reloaded here, and a null msgList hides
                                // the text.
                                if (msgList != null && msgList.size() == 0)
                                    dialog().findViewById(R.id.noMessagesText).setVisibility(View.VISIBLE);
                                else
                                    dialog().findViewById(R.id.noMessagesText).setVisibility(View.GONE);
                            }

                            public void onError() {

                            }
                        };

                        social.messages().sendMessage(pid, msgStr, delegate);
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
     * Opens the gift chooser for the player, passing this panel's dialog.
     */
    public void sendGift(String playerId) {
        ChooseGiftWindow.show(playerId, dialog());
    }

    /**
     * Rows for the wall and community tabs. getView picks the row kind from activeTab and rebuilds
     * every button's visibility and listener from the message map or the player's social data,
     * calling the panel's action methods on clicks.
     */
    public class ListViewAdapter extends BaseAdapter {

        private Context           mContext;

        /**
         * Bitmap cache keyed by position; refreshList and updateMSGList clear it before each
         * redraw.
         */
        HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();

        public ListViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Row count follows the visible tab: messages on the wall, player ids otherwise; a
            // list still loading (null) counts as zero.
            int count = 0;
            if(tabid[activeTab] ==  R.id.RB02){
                if( msgList != null )
                    count = msgList.size();
            }else{
                if( cellList != null )
                    count = cellList.size();
            }

            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        public void clearImageCache() {
            imageSoftCache.clear();
        }


        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {

            // Only the wall and community tabs display this list, and for those the row is always
            // inflated anew because the two tabs use different layouts.
            View    row = convertView;

            LayoutInflater cellInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // a fresh cell is inflated every time, since wall and community cells use different layouts
            if(tabid[activeTab] ==  R.id.RB02)
                row = cellInflater.inflate(R.layout.community_cell, parent, false);
            else if(tabid[activeTab] ==  R.id.RB03)
                row = cellInflater.inflate(R.layout.friend_cell, parent, false);

            // Both row layouts must contain every id looked up here, since each one is used
            // without a null check.
            Button addFriendButton = (Button) row.findViewById(R.id.addFriendButton);
            Button wallMessageButton = (Button) row.findViewById(R.id.wallMessageButton);
            Button inviteToClanButton = (Button) row.findViewById(R.id.inviteToClanButton);
            Button goToButton = (Button) row.findViewById(R.id.goToButton);
            Button giftButton = (Button) row.findViewById(R.id.giftButton);
            Button acceptRequestButton = (Button) row.findViewById(R.id.acceptRequestButton);
            Button removeRequestButton = (Button) row.findViewById(R.id.removeRequestButton);
            TextView wall_message = (TextView) row.findViewById(R.id.wall_message);
            TextView soc_text_timestamp = (TextView) row.findViewById(R.id.soc_text_timestamp);
            ImageView thumbImage = (ImageView) row.findViewById(R.id.thumbimage);
            TextView likes = (TextView) row.findViewById(R.id.likes);
            Button but_removeFriend = (Button) row.findViewById(R.id.but_removeFriend);
            Button but_removeMessage = (Button) row.findViewById(R.id.but_removeMessage);
            TextView levelText = (TextView) row.findViewById(R.id.lvltxt);
            ImageView levelImage = (ImageView) row.findViewById(R.id.imagelvl);
            ImageView icon = (ImageView) row.findViewById(R.id.image);
            ImageView clanIcon = (ImageView) row.findViewById(R.id.clanIcon2);
            TextView nickname = (TextView) row.findViewById(R.id.playername_caption);
            TextView co1 = (TextView) row.findViewById(R.id.left_corner);
            TextView co2 = (TextView) row.findViewById(R.id.right_corner);
            TextView clanName = (TextView) row.findViewById(R.id.clan_name);
            TextView pendingText = (TextView) row.findViewById(R.id.pending_text);
            ImageView padImage = (ImageView) row.findViewById(R.id.padImage);
            final ImageButton wakeUp = (ImageButton) row.findViewById(R.id.wakeButton);

            // Every action button starts hidden; each message kind or friend status below reveals
            // only its own.
            addFriendButton.setVisibility(View.GONE);
            pendingText.setVisibility(View.GONE);
            wallMessageButton.setVisibility(View.GONE);
            inviteToClanButton.setVisibility(View.GONE);
            goToButton.setVisibility(View.GONE);
            giftButton.setVisibility(View.GONE);
            acceptRequestButton.setVisibility(View.GONE);
            removeRequestButton.setVisibility(View.GONE);

            if(tabid[activeTab] ==  R.id.RB02){
                wall_message.setVisibility(View.INVISIBLE);
                co1.setVisibility(View.INVISIBLE);
                co2.setVisibility(View.INVISIBLE);
                but_removeMessage.setVisibility(View.GONE);
                soc_text_timestamp.setVisibility(View.INVISIBLE);
            } else if(tabid[activeTab] ==  R.id.RB03){
                thumbImage.setVisibility(View.INVISIBLE);
                likes.setVisibility(View.INVISIBLE);
                but_removeFriend.setVisibility(View.INVISIBLE);
            }

            levelText.setVisibility(View.INVISIBLE);
            levelImage.setVisibility(View.INVISIBLE);

            clanIcon.setVisibility(View.INVISIBLE);
            clanName.setVisibility(View.INVISIBLE);

            padImage.setVisibility(View.GONE);
            wakeUp.setVisibility(View.GONE);

            clanIcon.setOnClickListener(null);
            icon.setOnClickListener(null);

            // A leader with a clan may invite players; the community rows use this below.
            boolean playerLeader = ServiceLocator.getClanManager().isPlayerLeader();
            String playerClanName  = ServiceLocator.getClanManager().getPlayerClanId();

            if(tabid[activeTab] ==  R.id.RB02) {//Message Tab


                // Message kinds: "systemMessage" is 1, "invite" is 2, anything else is a player
                // message (0); messageType must be present.
                int msgType;
                String messageType = (String) msgList.get(position).get("messageType");
                if(messageType.equals("systemMessage")) {
                    msgType = 1;
                } else if(messageType.equals("invite")) {
                    msgType = 2;
                } else {
                    msgType = 0;
                }

                wall_message.setVisibility(View.VISIBLE);
                soc_text_timestamp.setVisibility(View.VISIBLE);
                wall_message.setText((String) msgList.get(position).get("text"));
                // ctime holds seconds as a numeric string; it is turned into milliseconds before
                // timePastFrom, and a non-numeric value makes parseLong throw.
                soc_text_timestamp.setText(Helpers.timePastFrom(Long.parseLong((String)msgList.get(position).get("ctime"))*1000));

                switch (msgType) {
                    case 0://Player message

                        // Player message: author info, clan badge, level, and actions on the
                        // author.
                        final String uid = (String) msgList.get(position).get("uid");

                        // Messages by the player themself get no visit or reply buttons.
                        final boolean isForme = uid.equals(ServiceLocator.getSocial().myRealPlayerId());

                        levelText.setVisibility(View.VISIBLE);
                        levelImage.setVisibility(View.VISIBLE);

                        but_removeMessage.setVisibility(View.VISIBLE);

                        nickname.setText((String) msgList.get(position).get("companyName"));

                        // Clan badge, corners and name appear only when the message carries
                        // clanName.
                        if (msgList.get(position).containsKey("clanName")) {
                            clanIcon.setVisibility(View.VISIBLE);
                            co1.setVisibility(View.VISIBLE);
                            co2.setVisibility(View.VISIBLE);

                            clanName.setVisibility(View.VISIBLE);
                            clanName.setText((String) msgList.get(position).get("clanName"));

                            String clanIconStr = (String) msgList.get(position).get("clanIcon");
                            Bitmap b = ServiceLocator.getContentService().getImage("clans/" + clanIconStr);
                            clanIcon.setImageBitmap(b);

                            clanIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ClanInfoWindow.showWithClanId((String) msgList.get(position).get("clanId"), true);
                                }
                            });
                        }

                        // Level is derived from the author's experience.
                        int playerLevel = ServiceLocator.getProfileState().expToLevel(AndroidHelpers.getIntValue(msgList.get(position).get("exp")));
                        String playerLevelStr = String.valueOf(playerLevel);

                        levelText.setText(playerLevelStr);

                        icon.setImageResource(WindowUtils.avatarId((String) msgList.get(position).get("avatarId")));

                        wallMessageButton.setVisibility(View.VISIBLE);
                        // The author id travels in the button tag and is read back in the
                        // listener.
                        wallMessageButton.setTag(uid);

                        wallMessageButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                postOnWall((String) view.getTag());
                            }
                        });

                        goToButton.setVisibility(View.VISIBLE);
                        goToButton.setTag(uid);

                        goToButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onGotoFriend((String) v.getTag());
                            }
                        });

                        if (isForme){
                            goToButton.setVisibility(View.GONE);
                            wallMessageButton.setVisibility(View.GONE);
                        }

                        //Sleep Player
                        if (mSocialManager.isPlayerSleep(uid) && mSocialManager.isPlayerFriend(uid) && !isForme) {
                            // A sleeping friend (not the player) gets the wake button and sleep
                            // badge, and all other action buttons are hidden.
                            wakeUp.setVisibility(View.VISIBLE);
                            padImage.setVisibility(View.VISIBLE);
                            try {
                                padImage.setImageBitmap(ServiceLocator.getContentService().getImage("padStatus.png"));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }


                            wallMessageButton.setVisibility(View.GONE);
                            giftButton.setVisibility(View.GONE);
                            goToButton.setVisibility(View.GONE);
                            pendingText.setVisibility(View.GONE);
                            acceptRequestButton.setVisibility(View.GONE);
                            removeRequestButton.setVisibility(View.GONE);
                            inviteToClanButton.setVisibility(View.GONE);
                        }

                        // A padlocked friend gets the alarm badge instead; since this check runs
                        // after the sleep check, it wins when both hold and hides the wake button.
                        if (mSocialManager.isPlayerPad(uid) && mSocialManager.isPlayerFriend(uid) && !isForme) {
                            padImage.setVisibility(View.VISIBLE);
                            padImage.setVisibility(View.VISIBLE);
                            try {
                                padImage.setImageBitmap(ServiceLocator.getContentService().getImage("alarmStatus.png"));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            wakeUp.setVisibility(View.GONE);
                            wallMessageButton.setVisibility(View.GONE);
                            giftButton.setVisibility(View.GONE);
                            goToButton.setVisibility(View.GONE);
                            pendingText.setVisibility(View.GONE);
                            acceptRequestButton.setVisibility(View.GONE);
                            removeRequestButton.setVisibility(View.GONE);
                            inviteToClanButton.setVisibility(View.GONE);
                        }
                        // Sends a wake-up request for the author; on success the player is marked
                        // awake locally and the list is redrawn.
                        wakeUp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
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


                        // Every player message gets a delete button.
                        but_removeMessage.setVisibility(View.VISIBLE);
                        but_removeMessage.setTag(msgList.get(position).get("id"));
                        but_removeMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Resources res = CCDirector.sharedDirector().getActivity().getResources();
                                AlertLayer.showAlert(res.getString(R.string.warningTitleText), res.getString(R.string.remove_message_alert),
                                res.getString(R.string.soc_action_remove),
                                new AlertLayer.OnClickListener() {
                                    public void onClick() {
                                        String playerId;
                                        // The wall owner is the player at home, otherwise the
                                        // visited player; without either id the delete is skipped.
                                        if (mAtHome)
                                            playerId = ServiceLocator.getSocial().myRealPlayerId();
                                        else if (mPlayerIdNotHome != null)
                                            playerId = mPlayerIdNotHome;
                                        else
                                            playerId = null;
                                        if (playerId != null)
                                            onRemoveMessage((String) view.getTag(), playerId);
                                        }
                                }, AlertLayer.ButtonColor.RED, res.getString(R.string.cancelText), null, null);
                            }
                        });
                        break;
                    // Clan invite: clan icon, name, and accept/reject buttons; the icon comes from
                    // the "icon" key, not "clanIcon" as in player messages.
                    case 2: //Clan Invite Message

                        wall_message.setVisibility(View.VISIBLE);
                        String clanNameStr = (String) msgList.get(position).get("clanName");
                        String clanIconStr = (String) msgList.get(position).get("icon");
                        final String clanId = (String) msgList.get(position).get("clanId");
                        soc_text_timestamp.setVisibility(View.VISIBLE);

                        acceptRequestButton.setVisibility(View.VISIBLE);
                        removeRequestButton.setVisibility(View.VISIBLE);
                        but_removeMessage.setVisibility(View.GONE);

                        Bitmap b = ServiceLocator.getContentService().getImage("clans/"+clanIconStr);
                        icon.setImageBitmap(b);

                        nickname.setText(clanNameStr);

                        icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClanInfoWindow.showWithClanId(clanId, true);
                            }
                        });

                        final String finalClanNameStr = clanNameStr;
                        acceptRequestButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Both actions are taken for the current player's own id.
                                String uid = ServiceLocator.getSocial().myRealPlayerId();
                                acceptClanInvite(clanId, finalClanNameStr, uid);
                            }
                        });

                        removeRequestButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String uid = ServiceLocator.getSocial().myRealPlayerId();
                                removeClanInvite(clanId, finalClanNameStr, uid);
                            }
                        });

                        break;
                    // System message from a clan, shown with the clan's icon and name; its delete
                    // path goes through the clan message removal.
                    case 1: //System message
                        but_removeMessage.setVisibility(View.GONE);
                        but_removeMessage.setTag(msgList.get(position).get("id"));
                        but_removeMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Resources res = CCDirector.sharedDirector().getActivity().getResources();
                                AlertLayer.showAlert(res.getString(R.string.warningTitleText), res.getString(R.string.remove_message_alert),
                                        res.getString(R.string.soc_action_remove),
                                        new AlertLayer.OnClickListener() {
                                            public void onClick() {
                                                // Clan id is read from the message at click time for
                                                // the clan-message delete.
                                                String clanIdNz = (String) msgList.get(position).get("clanId");
                                                onRemoveClanMessage((String) view.getTag(), clanIdNz);
                                            }
                                        }, AlertLayer.ButtonColor.RED, res.getString(R.string.cancelText), null, null);
                            }
                        });

                        // String.valueOf keeps a missing key from throwing; it then shows "null"
                        // or asks for an icon with that name.
                        String clanNameSysStr = String.valueOf(msgList.get(position).get("clanName"));
                        String clanIconSysStr = String.valueOf(msgList.get(position).get("icon"));

                        Bitmap bd = ServiceLocator.getContentService().getImage("clans/"+clanIconSysStr);
                        icon.setImageBitmap(bd);

                        nickname.setText(clanNameSysStr);

                        icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClanInfoWindow.showWithClanId((String) msgList.get(position).get("clanId"), true);
                            }
                        });
                        break;

                }

            } else if(tabid[activeTab] ==  R.id.RB03) {

                // Community row: this leader check is repeated in the status switch below, where
                // case 1 confirms it and the other statuses hide the button.
                if (playerLeader && playerClanName != null)
                    inviteToClanButton.setVisibility(View.VISIBLE);
                else
                    inviteToClanButton.setVisibility(View.GONE);

                thumbImage.setVisibility(View.VISIBLE);
                likes.setVisibility(View.VISIBLE);
                levelText.setVisibility(View.VISIBLE);
                levelImage.setVisibility(View.VISIBLE);
                but_removeFriend.setVisibility(View.VISIBLE);



                // Player id for this row; the listeners below capture it.
                final String playerId = cellList.get(position);

                // Status drives the buttons: 1 friend, 2 request sent, 3 request received, 0 not a
                // friend; 5 keeps gift and visit as invisible space.
                int status = ServiceLocator.getSocial().playerStatus(playerId);

                nickname.setText(ServiceLocator.getSocial().playerPublicName(playerId));

                String clanNameStr = ServiceLocator.getSocial().playerClanName(playerId);
                String clanIconStr = ServiceLocator.getSocial().playerClanIcon(playerId);
                final String clanId = ServiceLocator.getSocial().playerClanId(playerId);

                // The literal string "null" counts as "no clan", as does a real null.
                if (clanNameStr == null || clanNameStr.equals("null") )
                    clanName.setVisibility(View.INVISIBLE);
                else{
                    clanName.setVisibility(View.VISIBLE);
                    clanName.setText(clanNameStr);
                }

                if(clanIconStr == null || clanIconStr.equals("null"))
                    clanIcon.setVisibility(View.INVISIBLE);
                else {
                    clanIcon.setVisibility(View.VISIBLE);
                    Bitmap b = ServiceLocator.getContentService().getImage("clans/" + clanIconStr);
                    clanIcon.setImageBitmap(b);

                    clanIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClanInfoWindow.showWithClanId(clanId, true);
                        }
                    });
                }

                // Level is computed from the player's experience, as for wall messages.
                int playerLevel = ServiceLocator.getProfileState().expToLevel(AndroidHelpers.getIntValue(ServiceLocator.getSocial().playerExp(playerId)));
                String playerLevelStr = String.valueOf(playerLevel);

                levelText.setText(playerLevelStr);

                icon.setImageResource(WindowUtils.avatarId(ServiceLocator.getSocial().playerAvatar(playerId)));

                // Cases 1, 2, 3 and 0 follow the status comments; only status 0 also hides the
                // remove-friend button.
                switch (status) {
                    case 1: // confirmed friend
                        wallMessageButton.setVisibility(View.VISIBLE);
                        giftButton.setVisibility(View.VISIBLE);
                        goToButton.setVisibility(View.VISIBLE);
                        pendingText.setVisibility(View.GONE);
                        acceptRequestButton.setVisibility(View.GONE);
                        removeRequestButton.setVisibility(View.GONE);

                        if (playerLeader && playerClanName != null)
                            inviteToClanButton.setVisibility(View.VISIBLE);
                        else
                            inviteToClanButton.setVisibility(View.GONE);
                        break;
                    case 2: // request sent, waiting for answer
                        wallMessageButton.setVisibility(View.GONE);
                        giftButton.setVisibility(View.GONE);
                        goToButton.setVisibility(View.VISIBLE);
                        pendingText.setVisibility(View.VISIBLE);
                        acceptRequestButton.setVisibility(View.GONE);
                        removeRequestButton.setVisibility(View.GONE);
                        inviteToClanButton.setVisibility(View.GONE);
                        break;
                    case 3: // request received
                        wallMessageButton.setVisibility(View.GONE);
                        giftButton.setVisibility(View.GONE);
                        goToButton.setVisibility(View.GONE);
                        pendingText.setVisibility(View.GONE);
                        acceptRequestButton.setVisibility(View.VISIBLE);
                        removeRequestButton.setVisibility(View.VISIBLE);
                        inviteToClanButton.setVisibility(View.GONE);
                        break;
                    case 0: // not a friend
                        wallMessageButton.setVisibility(View.GONE);
                        giftButton.setVisibility(View.GONE);
                        goToButton.setVisibility(View.VISIBLE);
                        pendingText.setVisibility(View.GONE);
                        acceptRequestButton.setVisibility(View.GONE);
                        removeRequestButton.setVisibility(View.GONE);
                        inviteToClanButton.setVisibility(View.GONE);
                        but_removeFriend.setVisibility(View.GONE);
                        break;
                    // Status 5 uses INVISIBLE for gift and visit, so the row keeps its spacing
                    // without those actions.
                    case 5:
                        wallMessageButton.setVisibility(View.GONE);
                        giftButton.setVisibility(View.INVISIBLE);
                        goToButton.setVisibility(View.INVISIBLE);
                        acceptRequestButton.setVisibility(View.GONE);
                        removeRequestButton.setVisibility(View.GONE);
                        inviteToClanButton.setVisibility(View.GONE);
                        break;
                    default:break;
                }

                //Sleep Player
                if (mSocialManager.isPlayerSleep(playerId) && mSocialManager.isPlayerFriend(playerId)) {
                    // A sleeping friend overrides the status buttons with the wake button and
                    // sleep badge.
                    wakeUp.setVisibility(View.VISIBLE);
                    padImage.setVisibility(View.VISIBLE);
                    try {
                        padImage.setImageBitmap(ServiceLocator.getContentService().getImage("padStatus.png"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    wallMessageButton.setVisibility(View.GONE);
                    giftButton.setVisibility(View.GONE);
                    goToButton.setVisibility(View.GONE);
                    pendingText.setVisibility(View.GONE);
                    acceptRequestButton.setVisibility(View.GONE);
                    removeRequestButton.setVisibility(View.GONE);
                    inviteToClanButton.setVisibility(View.GONE);
                }

                // A padlocked friend overrides again with the alarm badge and no wake button; as
                // in the wall rows, this check runs last.
                if (mSocialManager.isPlayerPad(playerId) && mSocialManager.isPlayerFriend(playerId)) {

                    padImage.setVisibility(View.VISIBLE);
                    try {
                        padImage.setImageBitmap(ServiceLocator.getContentService().getImage("alarmStatus.png"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    wakeUp.setVisibility(View.GONE);
                    wallMessageButton.setVisibility(View.GONE);
                    giftButton.setVisibility(View.GONE);
                    goToButton.setVisibility(View.GONE);
                    pendingText.setVisibility(View.GONE);
                    acceptRequestButton.setVisibility(View.GONE);
                    removeRequestButton.setVisibility(View.GONE);
                    inviteToClanButton.setVisibility(View.GONE);
                }

                //Listeners
                inviteToClanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inviteToClan(playerId);
                    }
                });

                // Listeners are bound on every redraw, so each one acts on the playerId of this
                // row.
                wallMessageButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        postOnWall(playerId);
                    }
                });

                giftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendGift(playerId);
                    }
                });

                goToButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onGotoFriend(playerId);
                    }
                });

                but_removeFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRemoveFriend(playerId);
                    }
                });

                // Accepting answers 1 and rejecting answers 2.
                acceptRequestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answerToPlayer(playerId, 1);
                    }
                });

                removeRequestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answerToPlayer(playerId, 2);
                    }
                });

                // Wake-up for a community row: on success the player is marked awake and the list
                // redrawn.
                wakeUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServiceLocator.getSocial().wakeupRequest(new SocialManager.SocialDelegate() {
                            @Override
                            public void onSuccess(Object object) {
                                ServiceLocator.getSocial().wakeUpPlayer(playerId);
                                refreshList();
                            }

                            @Override
                            public void onError() {

                            }
                        }, playerId);
                    }
                });

                // Rating shown in the likes field.
                likes.setText(String.valueOf(ServiceLocator.getSocial().playerRating(playerId)));
            }

            return row;
        }
    }

    /**
     * Clears and hides the VK group container; updatePage calls this on every redraw.
     */
    protected void hideVkGroupTab(){
        LinearLayout vkGroupLayout = (LinearLayout)dialog().findViewById(R.id.vkGroupLayout);
        vkGroupLayout.removeAllViews();
        vkGroupLayout.setVisibility(View.GONE);
    }

    protected void showVkGroupTab(){
        createVkGroupView();
    }

    /**
     * Clears and hides the VK container on every redraw, like hideVkGroupTab.
     */
    protected void hideVkTab(){
        RelativeLayout vkLayout = (RelativeLayout)dialog().findViewById(R.id.vkLayout);
        vkLayout.removeAllViews();
        vkLayout.setVisibility(View.GONE);
    }

    protected void showVkTab(){
        createVkView();
    }

    private void createVkGroupView(){

    }

    private void createVkView(){

    }

    public void postReferral2Twitter(){

    }

    public void postReferral2VK(){

    }

    /**
     * Shows the blocking overlay if the layout has been built.
     */
    public void showBlockLayout(){
        if(mBlockLayout != null)
            mBlockLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both the panel overlay and the Facebook tab overlay; does nothing before the layout
     * exists.
     */
    public void hideBlockLayout(){
        if(mBlockLayout == null)
            return;

        // Both overlays are hidden in one runnable, so they disappear together.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dialog().findViewById(R.id.blockLayoutFB).setVisibility(View.GONE);
                mBlockLayout.setVisibility(View.GONE);
            }
        };

        // View.post moves the view changes to the UI thread, since the notification that calls
        // this may arrive on another thread.
        CCDirector.sharedDirector().getOpenGLView().post(r);
    }

}
