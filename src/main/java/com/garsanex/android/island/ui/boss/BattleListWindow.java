/*
 * Shows a modal list of open battles against one boss, lets the player join a listed battle or a
 * random one, and offers to start a new battle. show() guards against a second copy with a static
 * flag, stops cocos2d touches, pauses the director and builds the window on the UI thread.
 * createLandScapeDialog wires the tabs and buttons, applies per-boss text overrides from
 * BossManager and calls refreshList. refreshList fetches the battles for the active tab behind a
 * cancellable BlockWindow, onGetFightsData stores the rows, and ListViewAdapter binds them,
 * registering each row's join button in mJoinButtons. A join goes through a confirmation alert and
 * BattleResourceWindow to joinBattle, which sends the join request, charges the cost, loads the
 * battle progress and opens BattleWindow.
 */
package com.garsanex.android.island.ui.boss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * Only one instance is meant to be open at a time, enforced by the static showed flag. The boss id
 * travels from show() through the constructor and the static mParams into the dialog setup.
 */
public class BattleListWindow extends WindowDialog {
    /**
     * Id of the first tab button; tabid maps index 0 to this and index 1 to friend_battles_tab.
     */
    private static int communityBattlesTab = R.id.community_battles_tab;
    /**
     * Single-window guard. It is set in show() and cleared only by initDialogFail and actionClose;
     * while it is true, show() returns without doing anything.
     */
    private static boolean showed = false;
    /**
     * Index of the selected tab, which is also the position of the tab in the RadioGroup.
     * refreshList sends "mActiveTab == 1" as the request's flag, so index 1 selects the friend
     * battles. It is static but is reset to 0 on every dialog creation.
     */
    private static int mActiveTab = 0;
    private int mBossId;
    /**
     * Rows from the last fights-info response, read by the adapter by position; null counts as
     * zero rows.
     */
    private ArrayList<HashMap<String, Object> > mCellList;
    private ListView mListView;

    /**
     * These two containers are always toggled opposite to each other: the random-join block is
     * shown when there are rows and the new-battle block when there are none.
     */
    private RelativeLayout mRndBattleBtnBlock;
    private RelativeLayout mNewBattleBtnBlock;

    private BlockWindow mBlockWindow;
    /**
     * Join buttons of the rows the adapter has bound. The random-join button picks from this list,
     * and it is emptied only when a non-empty response arrives.
     */
    private ArrayList<ImageButton> mJoinButtons;
    /**
     * Per-boss override data. Only its "battle_list_window" sub-map is read, for alert texts and
     * cell texts.
     */
    HashMap<String, Object> mCustomeData;
    /**
     * When true, a join button skips its confirmation alert and goes straight to
     * BattleResourceWindow. The random-join button sets it, and it is cleared after the random
     * click and each time a row is bound.
     */
    private Boolean mRandomButtonClicked;

    private TextView mHaventBattlesTxt;

    /**
     * Static so that the dialog setup can read the boss id that the constructor stored just before
     * calling createDialog.
     */
    private static Params mParams;
    private final int communityTabId = R.id.friend_battles_tab;
    /**
     * Index-aligned with mActiveTab: tabid[0] is the community tab and tabid[1] is the friends
     * tab.
     */
    private final int[] tabid = {communityBattlesTab, communityTabId};

    private class Params {
        public int bossId;

        public Params(int bossId_)
        {
            bossId = bossId_;
        }
    }

    /**
     * Entry point. A second call while a window is open or pending is ignored.
     */
    public static void show(final int bossId) {
        if(showed)
            return;
        showed = true;

        // Game touches are turned off and the director is paused so the scene underneath does not
        // react while the dialog is up. Construction is posted to the GL view, so the dialog is
        // built on the UI thread.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new BattleListWindow(bossId);
            }
        });
    }

    /**
     * mParams must be assigned before createDialog, because the dialog setup reads mParams.bossId.
     */
    public BattleListWindow(int bossId)
    {
        mParams = new Params(bossId);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        // Clearing the flag after a failed init lets a later show() open the window again.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.battle_list_window);

        // Dismissing and cancelling both route to actionClose, so every way of closing resets the
        // single-window flag.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                actionClose();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                actionClose();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        
        // Copies the id out of the static params; all later requests and join flows use this
        // instance field.
        mBossId = mParams.bossId;


        // Used as the string key of the per-boss override data, for example boss 12 gives key
        // "12".
        int customDataId = mBossId;

        BossManager bossManager = ServiceLocator.getProfileState().getBossManager();

        mCustomeData = bossManager.getCustomeWindowsData(String.valueOf(customDataId));

        // Created before the adapter and the first refresh, because getView appends to it.
        mJoinButtons = new ArrayList<ImageButton>();

        mListView = (ListView)dialog().findViewById(R.id.battles_list_container);

        mHaventBattlesTxt = (TextView)dialog().findViewById(R.id.nothing_battles_msg);

        // The adapter reads mCellList, which is still null here, so the list starts empty until
        // refreshList delivers rows.
        mAdapter = new ListViewAdapter(CCDirector.sharedDirector().getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        // Every new window starts on the first tab, whatever tab the previous window was left on.
        mActiveTab = 0;
        final RadioGroup tabsGroup = ((RadioGroup) dialog().findViewById(R.id.tabs));

        for (int i = 0; i < tabsGroup.getChildCount(); i++) {
            // Each tab child stores its own index as the active tab and reloads the list. This
            // works only while the child order matches tabid.
            tabsGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActiveTab = tabsGroup.indexOfChild(v);
                    SoundSystem.playSound(R.raw.mouse_click);
                    refreshList();
                }
            });
        }

        mRndBattleBtnBlock = (RelativeLayout)dialog().findViewById(R.id.randomBattleBtnContainer);
        mNewBattleBtnBlock = (RelativeLayout)dialog().findViewById(R.id.newBattleBtnContainer);

        Button randomJoinBtn = (Button)mRndBattleBtnBlock.findViewById(R.id.btn_random_battle);
        // Does nothing but set the flag when no join buttons are registered yet, for example
        // before the first response or when the list is empty.
        randomJoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRandomButtonClicked = true;
                if(mJoinButtons.size() > 0) {
                    SoundSystem.playSound(R.raw.mouse_click);

                    String title = Game.getStringById(R.string.warningTitleText);
                    String text = Game.getStringById(R.string.join_random_battle_accept_alert_text);
                    // A custom alert text from "battle_list_random_join_alert_text" replaces the
                    // default when the override data has one.
                    if (mCustomeData != null) {
                        if (mCustomeData.containsKey("battle_list_window")) {
                            HashMap<String,Object> data = (HashMap<String,Object>)mCustomeData.get("battle_list_window");
                            if (data.containsKey("battle_list_random_join_alert_text")) {
                                String desc = (String)data.get("battle_list_random_join_alert_text");
                                text = Game.getStringById(desc);
                            }
                        }
                    }
                    String okText = Game.getStringById(R.string.buttonYesText);
                    String cancelText = Game.getStringById(R.string.buttonNoText);

                    AlertLayer.showAlert(
                            title,
                            text,
                            okText,
                            new AlertLayer.OnClickListener() {
                                @Override
                                public void onClick() {
                                    // Picks one registered button by index from 0 to size - 1.
                                    // With three buttons the index lies in 0..2. performClick runs
                                    // that button's listener synchronously while
                                    // mRandomButtonClicked is still true, so the confirmation
                                    // alert is skipped; the flag is cleared afterwards.
                                    int randomIndex = AndroidHelpers.random_int(0, mJoinButtons.size() - 1);
                                    ImageButton btn = mJoinButtons.get(randomIndex);
                                    btn.performClick();
                                    mRandomButtonClicked = false;
                                }
                            },
                            cancelText,
                            null);
                }
            }
        });

        Button newBattleBtn = (Button)dialog().findViewById(R.id.btn_start_new_battle);
        newBattleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);

                BossManager bm = ServiceLocator.getProfileState().getBossManager();
                // BossManager decides whether a battle can be created, and it closes this window
                // only through the callback.
                bm.tryCreateBattle(mBossId, new WindowUtils.CallbackDelegate()
                        {
                            @Override
                            public void call()
                            {
                                dialog().dismiss();
                            }
                        });
            }
        });

        // Marks the first tab as checked to match mActiveTab = 0, then loads its battles.
        tabsGroup.check(tabid[mActiveTab]);
        refreshList();

        Button closeBtn = (Button)dialog().findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        //custome settings;
        bossManager = ServiceLocator.getProfileState().getBossManager();

        HashMap<String, Object> customeData = bossManager.getCustomeWindowsData(String.valueOf(customDataId));
        if (customeData != null) {
            if (customeData.containsKey("battle_list_window")) {
                HashMap<String,Object> data = (HashMap<String,Object>)customeData.get("battle_list_window");
                if (data.containsKey("battle_list_title")) {
                    String desc = (String)data.get("battle_list_title");
                    TextView mTitle = (TextView)dialog().findViewById(R.id.title);
                    mTitle.setText(Game.getStringById(desc));
                }
                if (data.containsKey("battle_list_button_new_text")) {
                    String desc = (String)data.get("battle_list_button_new_text");
                    TextView mTitle = (TextView)dialog().findViewById(R.id.startNewBattleTextView);
                    mTitle.setText(Game.getStringById(desc));
                }
                if (data.containsKey("battle_list_button_enter_text")) {
                    String desc = (String)data.get("battle_list_button_enter_text");
                    TextView mTitle = (TextView)dialog().findViewById(R.id.randomBattleTextView);
                    mTitle.setText(Game.getStringById(desc));
                }
                if (data.containsKey("battle_list_nothing_battle_text")) {
                    String desc = (String)data.get("battle_list_nothing_battle_text");
                    TextView mTitle = (TextView)dialog().findViewById(R.id.nothing_battles_msg);
                    mTitle.setText(Game.getStringById(desc));
                }

                if (data.containsKey("battle_create_show_swords_invite_button")) {
                    // The boolean shows or hides both sword images together. When the key is
                    // absent, the layout's own visibility stays.
                    boolean isShow = AndroidHelpers.getBooleanValue(data.get("battle_create_show_swords_invite_button"));
                    ImageView btn1ImageView = (ImageView)(dialog().findViewById(R.id.button1ImageView));
                    ImageView btn2ImageView = (ImageView)(dialog().findViewById(R.id.button2ImageView));

                    if (isShow == false) {
                        btn1ImageView.setVisibility(View.GONE);
                        btn2ImageView.setVisibility(View.GONE);
                    } else {
                        btn1ImageView.setVisibility(View.VISIBLE);
                        btn2ImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Shown only after all listeners and overrides are in place; the onShow listener then
        // calls appear().
        dialog().show();
    }

    /**
     * Runs on dismiss or cancel. It clears the guard so show() works again, then discards the
     * window.
     */
    private void actionClose() {
        showed = false;
        discard();
    }

    /**
     * Each call issues a new request for the current boss and tab, then covers the window with a
     * "please wait" BlockWindow.
     */
    public void refreshList () {
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        BossRequestManager.BossRequestDelegate delegate = new BossRequestManager.BossRequestDelegate() {
            @Override
            public void onSuccess(Object data) {
                hideBlockWindow();
                HashMap<String, Object> result = (HashMap<String, Object>)data;
                // A null result or one with an "error" key goes to BossManager.handleError.
                // Otherwise the "data" list of rows is applied.
                if ((result != null) && (!result.containsKey("error"))) {
                    ArrayList<HashMap<String, Object>> cellList = (ArrayList<HashMap<String, Object>>)result.get("data");
                    onGetFightsData(cellList);
                } else {
                    BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                    bossManager.handleError(result);
                }
            }

            @Override
            public void onError() {
                // On a transport failure the block window is hidden and handleError is given null.
                hideBlockWindow();
                //show error message
                BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                bossManager.handleError(null);
            }
        };

        // The request is issued before the block window appears. The returned adapter is kept so
        // that tapping the block window can set its cancel flag.
        final RequestManager.RequestAdapter reqListener = ServiceLocator.getBossRequestManager().requestFightsInfoForBoss(mBossId, delegate, mActiveTab == 1);

        BlockWindow.OnClickListener blockWindowOnClickListener = new BlockWindow.OnClickListener() {

            @Override
            public void onClick() {
                // Tapping the block window cancels the pending request and removes the overlay,
                // leaving the previous list contents in place.
                reqListener.setCancelFlag(true);
                hideBlockWindow();
            }
        };
        String loadingMsg = res.getString(R.string.pleaseWaitText);
        // showBlockWindow first hides any existing overlay, so repeated refreshes never stack
        // block windows.
        showBlockWindow(loadingMsg, blockWindowOnClickListener);
    }

    ListViewAdapter mAdapter = null;
    private void onGetFightsData(ArrayList<HashMap<String, Object>> cellList) {
        // The adapter reads this field directly, so assigning it is what changes the rows shown.
        mCellList = cellList;

        // A null or empty list shows the "no battles" message and the new-battle block, and hides
        // the list and the random-join block.
        if ((cellList == null) || ((cellList.size() <= 0))) {
            mHaventBattlesTxt.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mRndBattleBtnBlock.setVisibility(View.GONE);
            mNewBattleBtnBlock.setVisibility(View.VISIBLE);
        } else {
            // The button list is cleared before the adapter is invalidated, so rebinding fills it
            // with buttons of the new rows only.
            mJoinButtons.clear();

            mAdapter.clearImageCache();
            mAdapter.notifyDataSetInvalidated();
            // Scrolls back to the first row after new data.
            mListView.setSelection(0);
            mHaventBattlesTxt.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mRndBattleBtnBlock.setVisibility(View.VISIBLE);
            mNewBattleBtnBlock.setVisibility(View.GONE);
        }
    }

    private void showBlockWindow(String text, BlockWindow.OnClickListener listener) {
        // Hiding first keeps mBlockWindow pointing at the one overlay on screen.
        hideBlockWindow();
        mBlockWindow = new BlockWindow(listener, text);
    }

    private void hideBlockWindow() {
        // Safe to call repeatedly; the second call finds null and returns.
        if(mBlockWindow == null)
            return;

        mBlockWindow.dismiss();
        mBlockWindow = null;
    }

    /**
     * Two requests run one after the other: the join request, then the battle progress request.
     * The overlay stays up until the second request answers or either one fails.
     */
    private void joinBattle(final int bossId, final int battleIdParams, final String res, final long cost) {
        Resources resources = CCDirector.sharedDirector().getActivity().getResources();
        String loadingMsg = resources.getString(R.string.pleaseWaitText);
        // This overlay has no click listener, unlike the one in refreshList.
        showBlockWindow(loadingMsg, null);

        BossRequestManager.BossRequestDelegate delegate = new BossRequestManager.BossRequestDelegate() {
            @Override
            public void onSuccess(Object data) {
                HashMap<String, Object> result = (HashMap<String, Object>)data;
                if ((result != null) && (!result.containsKey("error"))) {
                    // On a successful join the list window is closed first; the progress request
                    // and BattleWindow continue afterwards.
                    dialog().dismiss();
                    BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                    Boss boss = bossManager.getBossById(bossId);

                    HashMap<String, Object> resultData = (HashMap<String, Object>)result.get("data");
                    // The join response returns the battle id under "bossId", and it is stored on
                    // the Boss object before the cost is applied.
                    int battleId = AndroidHelpers.getIntValue(resultData.get("bossId"));
                    boss.setBattleId(battleId);

                    // Energy is charged by passing the cost negated to applyEnergy, for example
                    // cost 5 gives applyEnergy(-5). Every other resource name passes the cost
                    // unchanged to applyResource.
                    if (res.equals("energy")) {
                        ServiceLocator.getProfileState().applyEnergy(-cost);
                    } else {
                        ServiceLocator.getProfileState().getResourceManager().applyResource(res, cost);
                    }

                    BossRequestManager bmManager = ServiceLocator.getBossRequestManager();
                    // Loads the state of the joined battle so that BattleWindow opens with server
                    // data synced into the Boss.
                    bmManager.requestFightProgressAtBattle(battleId, new BossRequestManager.BossRequestDelegate() {
                        @Override
                        public void onSuccess(Object data) {
                            hideBlockWindow();
                            HashMap<String, Object> result = (HashMap<String, Object>) data;
                            // An error or a missing "data" key is reported, although the cost has
                            // already been spent. The block window is already hidden.
                            if (result == null || result.containsKey("error")) {
                                ServiceLocator.getProfileState().getBossManager().handleError(result);
                                return;
                            }

                            if (!result.containsKey("data")) {
                                ServiceLocator.getProfileState().getBossManager().handleError(null);
                                return;
                            }

                            HashMap<String, Object> resultData = (HashMap<String, Object>) result.get("data");
                            // Updates the local Boss from the progress "data" map before the
                            // battle window reads it.
                            boss.syncServerData(resultData);

                            ServiceLocator.getGameService().getCurrentMap();
                            BattleWindow.show(boss);
                        }

                        @Override
                        public void onError() {
                            hideBlockWindow();
                            //show error message
                            SocialHelper.showNetworkError();
                        }
                    });
                } else {
                    // A rejected join hides the overlay and leaves this window open, with nothing
                    // charged.
                    hideBlockWindow();
                    //show error message
                    BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                    bossManager.handleError(result);
                }
            }

            @Override
            public void onError() {
                hideBlockWindow();
                //show error message
                BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                bossManager.handleError(null);
            }
        };

        BossRequestManager manager = ServiceLocator.getBossRequestManager();
        // The overlay is already up before the request is sent, so a fast callback still finds it
        // to hide.
        manager.requestJoinBattleWithBoss(bossId, battleIdParams, delegate);
    }

    /**
     * Binds rows of mCellList. Rows have no item objects or ids, so every lookup goes by position.
     */
    public class ListViewAdapter extends BaseAdapter {
        private Context mContext;

        /**
         * Bitmaps keyed by integer behind soft references, emptied by clearImageCache on each new
         * non-empty list.
         */
        private HashMap<Integer, SoftReference<Bitmap> > imageSoftCache = new HashMap<Integer, SoftReference<Bitmap> >();

        public ListViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Zero rows until the first successful response, or when the response list is null.
            return (mCellList == null ? 0 : mCellList.size());
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Called from onGetFightsData before invalidation.
         */
        public void clearImageCache() {
            imageSoftCache.clear();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View cell = view;

            if (cell == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.battle_list_cell, viewGroup, false);
            }

            ImageView avatar, extraPicture;
            TextView playername_caption, description_message, player_qty, boss_live_score, time_for_end;
            ImageButton join_btn;

            avatar = (ImageView)cell.findViewById(R.id.avatar);
            extraPicture = (ImageView)cell.findViewById(R.id.extra_picture);
            playername_caption = (TextView) cell.findViewById(R.id.playername_caption);
            description_message = (TextView)cell.findViewById(R.id.description_message);

            player_qty = (TextView) cell.findViewById(R.id.player_qty);
            boss_live_score = (TextView) cell.findViewById(R.id.boss_live_score);

            time_for_end = (TextView)cell.findViewById(R.id.time_for_end);

            join_btn = (ImageButton)cell.findViewById(R.id.join_btn);

            // Cell-level overrides: the join button caption and the visibility of the sword image,
            // read from the same "battle_list_window" map as the window-level texts.
            if (mCustomeData != null) {
                if (mCustomeData.containsKey("battle_list_window")) {
                    HashMap<String,Object> data = (HashMap<String,Object>)mCustomeData.get("battle_list_window");

                    if (data.containsKey("battle_list_button_get_battle_text")) {
                        TextView button1TextView = (TextView)(cell.findViewById(R.id.button1TextView));
                        String desc = (String)data.get("battle_list_button_get_battle_text");
                        button1TextView.setText(Game.getStringById(desc));
                    }

                    if (data.containsKey("battle_create_show_swords_invite_button")) {
                        boolean isShow = AndroidHelpers.getBooleanValue(data.get("battle_create_show_swords_invite_button"));
                        ImageView btn1ImageView = (ImageView)(cell.findViewById(R.id.button1ImageView));

                        if (isShow == false) {
                            btn1ImageView.setVisibility(View.GONE);
                        } else {
                            btn1ImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }


            // All row binding sits in this try. If anything throws, the cell comes back partly
            // bound and its join button is not registered.
            try {

                final HashMap<String, Object> cellData = mCellList.get(position);
                // "tbossId" names the boss type, which is looked up in BossManager; "bossId" in
                // the same row is the battle id passed to joinBattle.
                final Integer bossId = AndroidHelpers.getIntValue(cellData.get("tbossId"));

                BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                final Boss boss = bossManager.getBossById(bossId);
                // Rows whose boss is unknown locally keep whatever the recycled view showed, and
                // get no join listener or registration.
                if (boss == null) {
                    return cell;
                }

                String playerName = (String)cellData.get("companyName");
                playername_caption.setText(playerName);

                String avatarId = (String)cellData.get("avatarId");
                // The avatar id string is mapped to a drawable resource that includes a frame.
                int avatarIconId = WindowUtils.avatarWithFrameId(avatarId);
                avatar.setImageResource(avatarIconId);

                String desc = boss.getShortDescription();
                description_message.setText(Game.getStringById(desc));

                //extraPicture
                String imageName = boss.getSmallPictureName();
                Bitmap bitmapImage = ServiceLocator.getContentService().getImage(imageName);
                // A null image leaves the recycled view's previous picture in place.
                if (bitmapImage != null) {
                    extraPicture.setImageBitmap(bitmapImage);
                }


                // player qty
                int visitorsCurrCount = AndroidHelpers.getIntValue(cellData.get("fighters"));
                int visitorsMaxCount = AndroidHelpers.getIntValue(cellData.get("maxFighters"));
                // Current and maximum fighters, for example 3 of 10 shows "3/10".
                player_qty.setText(String.format("%d/%d", visitorsCurrCount, visitorsMaxCount));

                // boss health
                int currLife = AndroidHelpers.getIntValue(cellData.get("health"));
                boss_live_score.setText(String.valueOf(currLife));

                // time for end
                int durateTime = AndroidHelpers.getIntValue(cellData.get("duration"));

                long timenow = System.currentTimeMillis() / 1000;
                // Start time plus duration, minus the current time: for now = 1000 and duration =
                // 300, lifeTime is 1300 and the time left is 300 seconds.
                int lifeTime = (int) (timenow + durateTime);
                int leftBattClientTime = (int) (lifeTime - System.currentTimeMillis() / 1000);

                if (leftBattClientTime > 0) {
                    time_for_end.setText(Helpers.timeStrSecond(leftBattClientTime));
                }

                time_for_end.setText(Helpers.timeStrSecond(leftBattClientTime));

                 // Binding any row clears the random-join mode.
                 mRandomButtonClicked = false;
                final int battleId = AndroidHelpers.getIntValue(cellData.get("bossId"));

                // The listener captures this row's boss and battle id. With the random flag set it
                // opens BattleResourceWindow directly; otherwise it first shows a Yes/No alert
                // whose Yes does the same.
                join_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);

                        String title = Game.getStringById(R.string.warningTitleText);
                        // A custom alert text from "battle_list_join_alert_text" replaces the
                        // default when the override data has one.
                        String text = Game.getStringById(R.string.join_battle_accept_alert_text);
                        if (mCustomeData != null) {
                            if (mCustomeData.containsKey("battle_list_window")) {
                                HashMap<String, Object> data = (HashMap<String, Object>)mCustomeData.get("battle_list_window");
                                if (data.containsKey("battle_list_join_alert_text")) {
                                    String desc = (String)data.get("battle_list_join_alert_text");
                                    text = Game.getStringById(desc);
                                }
                            }
                        }

                        String okText = Game.getStringById(R.string.buttonYesText);
                        String cancelText = Game.getStringById(R.string.buttonNoText);

                        AlertLayer.OnClickListener okListener = new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                // Only the first cost entry is used. For example, an entry with
                                // name "energy" and count 5 gives res "energy" and cost 5, which
                                // joinBattle later charges.
                                HashMap<String, Object> resourceHashMap = boss.battleCost().get(0);

                                final String res = String.valueOf(resourceHashMap.get("name"));
                                final int cost = AndroidHelpers.getIntValue(resourceHashMap.get("count"));

                                BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                                // Looks the boss up again; if it is missing, the resource window
                                // gets an empty start text instead of the two joined strings.
                                Boss boss = bossManager.getBossById(bossId);
                                String bossStartText = "";
                                if (boss != null) {
                                    String startTextId = boss.startBattleText();
                                    String resourceTextId = boss.startBattleResourceText();
                                    bossStartText = Game.getStringById(startTextId) + "\n\n" + Game.getStringById(resourceTextId);
                                }

                                // The resource window is keyed by this window's boss id as a
                                // string, and its confirm button starts joinBattle with the
                                // captured battle id, resource and cost.
                                BattleResourceWindow.show(String.valueOf(mBossId), res, cost, bossStartText, new BattleResourceWindow.onClickListener() {
                                    @Override
                                    public void onClick() {
                                        joinBattle(bossId, battleId, res, cost);
                                    }
                                });
                            }
                        };

                        // Same steps as okListener, but run straight away without the confirmation
                        // alert.
                        if (mRandomButtonClicked) {
                            HashMap<String, Object> resourceHashMap = boss.battleCost().get(0);

                            final String res = String.valueOf(resourceHashMap.get("name"));
                            final int cost = AndroidHelpers.getIntValue(resourceHashMap.get("count"));

                            BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                            Boss boss = bossManager.getBossById(bossId);
                            String bossStartText = "";
                            if (boss != null) {
                                String startTextId = boss.startBattleText();
                                String resourceTextId = boss.startBattleResourceText();
                                bossStartText = Game.getStringById(startTextId) + "\n\n" + Game.getStringById(resourceTextId);
                            }

                            BattleResourceWindow.show(String.valueOf(mBossId), res, cost, bossStartText, new BattleResourceWindow.onClickListener() {
                                @Override
                                public void onClick() {
                                    joinBattle(bossId, battleId, res, cost);
                                }
                            });
                        } else {
                            AlertLayer.showAlert(
                                    title,
                                    text,
                                    okText,
                                    okListener,
                                    cancelText,
                                    null);
                        }
                    }
                });
                // Each binding appends this row's button. The list is reset only when a new
                // non-empty response arrives, and random join picks from whatever it holds.
                mJoinButtons.add(join_btn);

            } catch (Exception e) {
                //do nothing;
            }

            // Returned even when binding stopped early or threw, so the ListView always gets a
            // view for every position.
            return cell;
        }
    }
}
