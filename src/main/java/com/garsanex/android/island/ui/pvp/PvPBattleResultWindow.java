/*
 * Shows the result dialog after a PvP battle and applies the client's reward when that dialog
 * closes. The static show method lets only one window exist at a time, pauses the cocos2d scene
 * and builds the window on the UI thread. createLandScapeDialog checks the battle status and then
 * calls createDialog, which fills the layout from the server's battle map: title, avatar, flags,
 * player rows for the "current" and "enemy" lists, and the client's award strip. The fields filled
 * during that build (the client's reward map, winner, team, draw and first-place flags, team
 * efficiency sums) are read later by the row builders, the tab listener and the dismiss handler.
 * On dismiss, the reward is applied, drops are shown, the game is saved and a server confirm is
 * requested.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * A window instance lives only for one battle result; all per-battle state is kept in instance
 * fields and cleared only by building a new window.
 */
public class PvPBattleResultWindow extends WindowDialog
{
    /**
     * Modal block shown while the game saves; showBlockWindow and hideBlockWindow keep at most one
     * open.
     */
    private BlockWindow mBlockWindow;

    /**
     * The "reward" map of the client's own fighter entry, or null when the client is not found or
     * has no reward; it drives the award strip, the map drops and the reward that is applied.
     */
    private HashMap<String, Object> mClientsAwardInfo;

    /**
     * Scroll arrows for the award strip; an arrow is greyed with a zero-saturation filter when the
     * strip is at that end.
     */
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    private String mPvPId;
    /**
     * True only for status 3; it is set in createLandScapeDialog before createDialog reads it for
     * sound, sharing, glass, flags and title.
     */
    private boolean _isClientWinner;
    /**
     * Set when the client's user_id appears in the "current" list; it decides which list the
     * allies tab shows and which avatar key is used.
     */
    private boolean _isClientIn1stTeam = false;
    /**
     * True when both teams still have summed hp above zero; it overrides winner and loser in the
     * texts and title.
     */
    private boolean _isDraw = false;
    /**
     * True when the client is at index 0 of its team list; it gates the best-fighter achievement
     * and bonus.
     */
    boolean _isClientFirst = false;

    /**
     * Sums of "efficiency" over the "current" and "enemy" lists; getPlayerView divides each
     * player's efficiency by the matching sum to get a percentage.
     */
    private int mFirstTeamEfficiency = 0;
    private int mSecondTeamEfficiency = 0;
    /**
     * Set by applyAwardAndSave when a pvpScore item with a positive count is applied; the dismiss
     * handler checks it after makeReward to open the ratings window.
     */
    private boolean gotPvPScore = false;

    /**
     * Award strip and its scroll view, kept in fields so the arrow handlers can measure them.
     */
    private LinearLayout awardLayout;
    private HorizontalScrollView scroll;

    private Params mParams;

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them back.
     */
    private class Params
    {
        public HashMap<String, Object> battleInfo;
        public String pvpId;

        public Params(HashMap<String, Object> info, String pvp)
        {
            battleInfo = info;
            pvpId = pvp;
        }
    }

    /**
     * Guard shared by all windows: while it is true, show returns at once. show sets it;
     * forceDismiss and initDialogFail clear it.
     */
    private static boolean showed = false;

    public PvPBattleResultWindow(HashMap<String, Object> params, String _pvp)
    {
        // mParams must be set before createDialog(), because building the dialog reads it.
        mParams = new Params(params, _pvp);

        createDialog();
    }

    /**
     * Entry point for a finished battle. A second call while a window is open is ignored.
     */
    public static void show(final HashMap<String, Object> battleInfo, final String pvpId)
    {
        if(showed)
            return;

        showed = true;

        // Turns off touch dispatch and pauses the director so the game scene stays still under the
        // window.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // View.post queues the construction on the UI thread, so the dialog is built there
        // whichever thread calls show.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new PvPBattleResultWindow(battleInfo, pvpId);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        // Clears the guard when the base dialog fails to initialise, so a later show can try
        // again.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        // Status 3 counts as a win and status 4 as a non-win; any other status closes the window
        // at once. For example, status 4 builds a defeat layout, or a draw layout when both teams
        // kept hp, and status 2 goes straight to forceDismiss.
        HashMap<String, Object> battleInfo = mParams.battleInfo;
        String pvpId = mParams.pvpId;

        mPvPId = pvpId;
        // PvP updates stay stopped while the window is open; the dismiss handler restarts them.
        ServiceLocator.getPvPManager().stopUpdate();

        final int status = AndroidHelpers.getIntValue(battleInfo.get("status"));
        _isClientWinner = status == 3;
        if(status == 4 || status == 3)
        {
            if(!createDialog(battleInfo, pvpId))
                forceDismiss();
        }
        else
        {
            forceDismiss();
        }


    }

    /**
     * Clears the show guard and discards the window; the dismiss handler also uses it.
     */
    private void forceDismiss()
    {
        showed = false;
        discard();
    }

    /**
     * Returns false when the client has no award map, and the dismiss handler then only requests a
     * reward confirm.
     */
    private boolean makeReward()
    {
        if(mClientsAwardInfo != null)
        {
            return rewards(mClientsAwardInfo);
        }

        return false;
    }

    /**
     * Applies one award in this order: validation, achievement counters, victory bonuses, map
     * drops, recording the reward, applying it to the profile and saving, then the confirm
     * request. It returns false with nothing applied when the items list is missing or empty, or
     * when the same rewardId was already applied under "pvp_reward", so showing the same result
     * again does not grant it twice.
     */
    private boolean rewards(HashMap<String, Object> award)
    {
        // String.valueOf turns a missing rewardId into the text "null", which is then used as the
        // id.
        final String rewardId = String.valueOf(award.get("rewardId"));
        final ArrayList<Object> items = (ArrayList<Object>)award.get("items");

        String style = ServiceLocator.getPvPManager().getPvP(mPvPId).getArenaStyle();
        // The arena style picks the achievement key suffix: "christmas" gives "1"; "default" and
        // any other style keep "2".
        String pvpString = "2";
        switch(style)
        {
            case "christmas":
                pvpString = "1";
                break;

            case "default":
                pvpString = "2";
                break;
        }

        if(items == null || items.size() == 0 || !award.containsKey("items"))
        {
            return false;
        }
        else if (ServiceLocator.getServerReward().rewardAlreadyApply("pvp_reward", rewardId)) {

            return false;
        }

        // These two counters rise for every applied reward, won or lost; the ones below rise only
        // on a win.
        AchievementsLogic.sharedLogic().addValue(1L, "count_pvp_" + pvpString + "_fights_amount");
        AchievementsLogic.sharedLogic().addValue(1L, "count_pvp_total_fights_amount");

        // Victory bonuses use the arena building's status position. The arena is looked up by name
        // here; without it, null lets checkUniversalActionBonus use the default drop building.
        if(_isClientWinner)
        {
            LogicMap map = ServiceLocator.getGameService().getCurrentMap();
            String arenaName = PvPManager.getArenaName(mPvPId);
            Building build = map.getBuildings().get(arenaName);

            AchievementsLogic.sharedLogic().addValue(1L, "count_pvp_" + pvpString + "_victory");
            AchievementsLogic.sharedLogic().addValue(1L, "count_pvp_rank_victory");
            ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_pvp_" + pvpString + "_victory", build != null ? build.statusPosition() : null);

            // _isClientFirst comes from findClientAndDetermineWinner: the client was listed first
            // in its team.
            if(_isClientFirst)
            {
                AchievementsLogic.sharedLogic().addValue(1L, "count_pvp_" + pvpString + "_best_fighter");
                ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_pvp_" + pvpString + "_best_fighter", build != null ? build.statusPosition() : null);
            }

        }

        // Drops are shown before the reward is recorded and applied; they only show icons on the
        // map, and the profile changes are made by applyAwardAndSave.
        createDrop();

        // Recording the reward before applying it is what later makes rewardAlreadyApply reject
        // the same rewardId.
        ServiceLocator.getServerReward().addReward("pvp_reward", rewardId, items);
        applyAwardAndSave(items);
        ServiceLocator.getServerReward().requestRewardConfirm("pvp_reward");

        return true;
    }

    /**
     * Any block window already open is dismissed first, so only one can exist.
     */
    private void showBlockWindow(String error, BlockWindow.OnClickListener handler)
    {
        hideBlockWindow();
        mBlockWindow = new BlockWindow(handler, error);
    }

    private void hideBlockWindow()
    {
        if(mBlockWindow != null)
        {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Spawns clickable drop icons at the arena building, or at the map's default drop building
     * when no building has the arena's name. The map scrolls to that building only when some item
     * is not exp, xp or pvpScore. For example, [exp 50, money1 100] counts 1 and scrolls, but exp
     * still gets a drop icon, because only the count skips it.
     */
    private void createDrop()
    {
        if(mClientsAwardInfo == null)
            return;

        ArrayList<Object> items = (ArrayList<Object>)mClientsAwardInfo.get("items");
        if(items == null)
            return;

        int itemsCount = 0;
        for(int j = 0; j < items.size(); j++)
        {
            String itemId = String.valueOf(((HashMap<String, Object>)items.get(j)).get("id"));
            if(itemId.equals("exp") || itemId.equals("xp") || itemId.equals("pvpScore"))
                continue;

            itemsCount++;
        }

        LogicMap map = ServiceLocator.getGameService().getCurrentMap();
        String arenaName = PvPManager.getArenaName(mPvPId);
        Building build = map.getBuildings().get(arenaName);
        if(build == null)
        {
            build = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        }

        if(itemsCount > 0 && build != null)
        {
            MainScene scene = MainScene.instance();
            scene.getMapLayer().scrollTo(build);
        }

        for(int i = 0; i < items.size(); i++)
        {
            HashMap<String, Object> awardItem = (HashMap<String, Object>)items.get(i);
            String itemId = String.valueOf(awardItem.get("id"));
            String itemType = String.valueOf(awardItem.get("type"));
            int itemCount = AndroidHelpers.getIntValue(awardItem.get("count"));

            // String.valueOf(null) yields "null", so entries without an id or type are skipped.
            if(itemId.equals("null") || itemType.equals("null"))
                continue;

            // For stat items the id names the drop type, so a money1 stat drops as "money1".
            if(itemType.equals("stat"))
            {
                itemType = itemId;
            }

            // pvpScore gets no map drop, and with no building at all nothing is dropped.
            if(itemType.equals("pvpScore") || build == null)
                continue;

            ServiceLocator.getMap().showClickableDrop(itemCount, itemType, itemId, build.statusPosition());
        }
    }

    /**
     * Applies each item to the profile. Stats money1, money2 and exp go to their own apply
     * methods, other stat ids (such as pvpScore) change nothing here, and non-stat items are added
     * to the resource manager by id. The game is then saved. For example, money2 with count 15 is
     * applied and logged with cost -15.
     */
    private void applyAwardAndSave(ArrayList<Object> arrayList)
    {
        if(arrayList == null)
            return;

        for(int i = 0; i < arrayList.size(); i++)
        {
            HashMap<String, Object> awardItem = (HashMap<String, Object>)arrayList.get(i);
            String itemId = String.valueOf(awardItem.get("id"));
            String itemType = String.valueOf(awardItem.get("type"));
            int itemCount = AndroidHelpers.getIntValue(awardItem.get("count"));

            // The flag depends only on id and count, not on type.
            if(itemId.equals("pvpScore") && itemCount > 0){
                gotPvPScore = true;
            }

            if(itemType.equals("stat"))
            {
                if(itemId.equals("money1"))
                    ServiceLocator.getProfileState().applyMoney1(itemCount);
                else if(itemId.equals("money2"))
                {
                    ServiceLocator.getProfileState().applyMoney2(itemCount);
                    LogManager.instance().logEvent("egr","type", "action",
                            "itemId", "pvp_match_reward",
                            "cost", Integer.valueOf(-itemCount));
                }
                else if(itemId.equals("exp"))
                    ServiceLocator.getProfileState().applyExp(itemCount);
            }
            else
            {
                ServiceLocator.getProfileState().getResourceManager().addResource(itemId, itemCount);
            }
        }

        // The block window covers the synchronous saveGame call and is hidden right after it; its
        // click listener also hides it if tapped.
        showBlockWindow(null, new BlockWindow.OnClickListener()
        {
            public void onClick()
            {
                hideBlockWindow();
            }
        });

        ServiceLocator.getGameService().saveGame();
        hideBlockWindow();
    }

    /**
     * Builds and shows the whole window. It returns false, with no layout set, when battleInfo or
     * its "fighters" map is missing, and the caller then closes the window. The client lookup and
     * the efficiency sums must run before the terms text and the tabs, because those read _isDraw,
     * _isClientIn1stTeam and the team totals.
     */
    public boolean createDialog(HashMap<String, Object> battleInfo, final String _pvp)
    {
        if (battleInfo == null)
        {
            return false;
        }

        HashMap<String, Object> fighters = (HashMap<String, Object>)battleInfo.get("fighters");
        if (fighters == null)
        {
            return false;
        }

        if(_isClientWinner){
            SoundSystem.playSound(R.raw.fanf_2);
        }

        // If the client is not in the fighters map, mClientsAwardInfo stays null: the award strip
        // is hidden and no reward is applied on dismiss.
        HashMap<String, Object> me = ServiceLocator.getPvPManager().meAtFightersList(fighters);
        if(me != null)
        {
            mClientsAwardInfo = (HashMap<String, Object>)me.get("reward");
        }

        dialog().setContentView(R.layout.pvp_battle_result_view);

        Button btn_close = (Button)dialog().findViewById(R.id.button_close);
        btn_close.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog().dismiss();
            }
        });

        Button infoButton = (Button)dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                BossFaqWindow.show(PvPManager.getPvPFAQ(mPvPId) + ".html");
            }
        });

        Button btn_ok = (Button)dialog().findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog().dismiss();
            }
        });

        boolean connectedFacebook = false;
        // The share button replaces the normal button row only for a winner whose social account
        // is connected and allowed to post.
        if(SocialHelper.isFacebookConnected() && Facebook3.isPostPermissionGranted() && _isClientWinner)
            connectedFacebook = true;

        if(connectedFacebook)
        {
            dialog().findViewById(R.id.button_fb_layout).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.button1Layout).setVisibility(View.GONE);

            Button fbBtnShare = (Button)dialog().findViewById(R.id.buttonFbShare);
            fbBtnShare.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    SocialHelper.publishMerryBattleWinAction();
                    dialog().dismiss();
                }
            });
        }
        else
        {
            dialog().findViewById(R.id.button_fb_layout).setVisibility(View.GONE);
            dialog().findViewById(R.id.button1Layout).setVisibility(View.VISIBLE);
        }

        // Sets _isClientIn1stTeam, _isClientFirst and _isDraw from the fighter lists.
        findClientAndDetermineWinner(battleInfo);

        // The sums are reset first so that a rebuild does not add to old totals. For example,
        // "current" efficiencies 30, 50 and 20 give 100.
        mFirstTeamEfficiency = 0;
        mSecondTeamEfficiency = 0;

        for(HashMap<String, Object> player : (ArrayList<HashMap<String, Object>>)fighters.get("current"))
        {
                mFirstTeamEfficiency += AndroidHelpers.getIntValue(player.get("efficiency"));
        }

        for(HashMap<String, Object> player : (ArrayList<HashMap<String, Object>>)fighters.get("enemy"))
        {
            mSecondTeamEfficiency += AndroidHelpers.getIntValue(player.get("efficiency"));
        }

        TextView termsTv = (TextView) dialog().findViewById(R.id.termsTextView);
        // The draw check comes first, so a status-3 result with both teams still alive shows the
        // draw text. For example, a win with pvp id "x" reads "pvp_x_victory_text".
        String translationId = "pvp_" + _pvp + (_isDraw ? "_draw_text" : (_isClientWinner ? "_victory_text" : "_defeat_text"));
        termsTv.setText(Game.getStringById(translationId));


        // Every way of closing the window ends here. It clears the show guard, restarts PvP
        // updates, resets the battle, applies the reward or only requests a confirm, and opens the
        // ratings window only if applying the reward set gotPvPScore, which is why makeReward runs
        // first.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                forceDismiss();

                SoundSystem.playSound(R.raw.mouse_click);
                ServiceLocator.getPvPManager().startUpdate();
                dialog().dismiss();

                PvP pvp = ServiceLocator.getPvPManager().getPvP(_pvp);
                if(pvp != null)
                    pvp.reset();

                if (!makeReward())
                    ServiceLocator.getServerReward().requestRewardConfirm("pvp_reward");

                if(gotPvPScore){
                    PvPSlidingRatingsWindow.showWithRequest();
                }
                ServiceLocator.getSocial().updateStatus();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0)
            {
                appear();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0)
            {
            }
        });

        // The static PvP config for this id; its "result_window" map supplies the avatar, hp bar
        // text and title keys.
        final HashMap<String, Object> pvpWindow = (HashMap<String, Object>)StaticInfo.instance().getPvP().get(_pvp);
        final HashMap<String, Object> resultWindow = (HashMap<String, Object>)pvpWindow.get("result_window");

        // Both builders read the fields set above: tabs use the team flag and efficiency sums, and
        // the strip uses mClientsAwardInfo.
        setupTabs(fighters);
        setupResourcesView();

        ImageView glassImageView = (ImageView)dialog().findViewById(R.id.glassImageView);
        ImageView avatarImageView = (ImageView)dialog().findViewById(R.id.avatarImageView);

        // Failures to load an image are ignored, so a missing image leaves the layout's default in
        // place.
        Bitmap bmp = null;
        try {
            bmp = ServiceLocator.getContentService().getImage("glassAvatar.png");
        } catch (Exception e) {

        }

        if(bmp != null)
            glassImageView.setImageBitmap(bmp);


        ImageView defeatGlassImageView = (ImageView)dialog().findViewById(R.id.defeatGlassImageView);

        bmp = null;
        try {
            bmp = ServiceLocator.getContentService().getImage("brokenGlassAvatar.png");
        } catch (Exception e) {

        }

        // The broken glass is set for every non-win, including status 4 and draws.
        if(bmp != null && !_isClientWinner)
            defeatGlassImageView.setImageBitmap(bmp);

        ImageView victoryFlagAvatar = (ImageView)dialog().findViewById(R.id.flagVictoryOnAvatarIV);
        ImageView defeatFlagAvatar = (ImageView)dialog().findViewById(R.id.flagDefeatOnAvatarIV);
        ImageView leftFlag = (ImageView)dialog().findViewById(R.id.leftFlagIV);
        ImageView rightFlag = (ImageView)dialog().findViewById(R.id.rightFlagIV);
        // Only the non-win case changes the flags; a win keeps the layout's own flag setup.
        if(!_isClientWinner)
        {
            defeatFlagAvatar.setVisibility(View.VISIBLE);
            victoryFlagAvatar.setVisibility(View.INVISIBLE);
            leftFlag.setImageResource(R.drawable.boss_defeat_vertical_flag);
            rightFlag.setImageResource(R.drawable.boss_defeat_vertical_flag);
        }


        bmp = null;
        try {
            // A styled "avatar" field takes priority; otherwise a client in "current" sees
            // "enemiesAvatar" and a client in "enemy" sees "alliesAvatar".
            String avatarFileName = (String) ServiceLocator.getPvPManager().getPvP(_pvp).getPvpInfoStyledField("avatar", resultWindow);
            if (avatarFileName != null) {
                bmp = ServiceLocator.getContentService().getImage(avatarFileName);
            }else {
                bmp = ServiceLocator.getContentService().getImage(String.valueOf(resultWindow.get(_isClientIn1stTeam ? "enemiesAvatar" : "alliesAvatar")));
            }
        } catch (Exception e) {

        }

        if(bmp != null)
            avatarImageView.setImageBitmap(bmp);

        TextView hpBarTextView = (TextView)dialog().findViewById(R.id.hpBarTextView);
        String hpBarText = (String) ServiceLocator.getPvPManager().getPvP(_pvp).getPvpInfoStyledField("hpBarText", resultWindow);
        hpBarTextView.setText(Game.getStringById(hpBarText));

        TextView titleTextView = (TextView)dialog().findViewById(R.id.titleTextView);
        // The title key is chosen in the same order as the terms text (draw, then victory, then
        // defeat) and then looked up in result_window.
        String titleString = (_isDraw) ? "titleDraw" : ((_isClientWinner) ? "titleVictory" : "titleDefeat");
        titleTextView.setText(Game.getStringById(String.valueOf(resultWindow.get(titleString))));

        dialog().show();

        return true;
    }

    /**
     * Starts on the allies tab, which shows the client's own list. The isEnemies flag passed on
     * really means "this is the enemy list", because getPlayerView picks mSecondTeamEfficiency for
     * it. For example, a client in "enemy" sees "enemy" as allies with the flag true, so the rows
     * divide by the enemy total.
     */
    private void setupTabs(HashMap<String, Object> fighters) {
        final RadioButton alliesTab = (RadioButton)dialog().findViewById(R.id.alliesTab);
        final RadioButton enemiesTab = (RadioButton)dialog().findViewById(R.id.enemiesTab);

        alliesTab.setChecked(true);
        enemiesTab.setChecked(false);

        setupPlayersView((ArrayList<Object>)fighters.get(_isClientIn1stTeam ? "current" : "enemy"), !_isClientIn1stTeam);

        View.OnClickListener tabClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // The listener runs after the radio button has changed, so an unchecked allies tab
                // means the enemies tab was just chosen.
                if (!alliesTab.isChecked()) {
                    SoundSystem.playSound(R.raw.mouse_click);

                    enemiesTab.setBackgroundResource(R.drawable.pvp_tab_right_active);
                    alliesTab.setBackgroundResource(R.drawable.pvp_tab_left_unactive);
                    setupPlayersView((ArrayList<Object>) fighters.get(_isClientIn1stTeam ? "enemy" : "current"), _isClientIn1stTeam);
                } else {
                    SoundSystem.playSound(R.raw.mouse_click);

                    enemiesTab.setBackgroundResource(R.drawable.pvp_tab_right_unactive);
                    alliesTab.setBackgroundResource(R.drawable.pvp_tab_left_active);
                    setupPlayersView((ArrayList<Object>) fighters.get(!_isClientIn1stTeam ? "enemy" : "current"), !_isClientIn1stTeam);
                }
            }
        };

        alliesTab.setOnClickListener(tabClickListener);
        enemiesTab.setOnClickListener(tabClickListener);
    }

    /**
     * Scans the list values under the keys containing "enemy" or "current". It finds the client by
     * user_id and sums "hp" for the exact keys "current" and "enemy". A draw means both sums are
     * positive, whatever the status. For example, current hp [0, 0] against enemy [120] is not a
     * draw.
     */
    private void findClientAndDetermineWinner(HashMap<String, Object> battleInfo)
    {
        HashMap<String, Object> fighters = (HashMap<String, Object>)battleInfo.get("fighters");

        int firstTeamHp = 0;
        int secondTeamHp = 0;
        boolean isDraw = false;

        for(String key : fighters.keySet())
        {
            if(key.contains("enemy") || key.contains("current"))
            {
                if(fighters.get(key) instanceof ArrayList<?>)
                {
                    ArrayList<HashMap<String, Object>> team = (ArrayList<HashMap<String, Object>>)fighters.get(key);
                    for(HashMap<String, Object> player : team)
                    {
                        String user_id = String.valueOf(player.get("user_id"));
                        if(ServiceLocator.getSocial().myRealPlayerId().equals(user_id))
                        {
                            // If the client id matched in both lists, the last list scanned
                            // decides the team.
                            _isClientIn1stTeam = key.equals("current");
                            // Index 0 in the list means the client was listed first; the flag is
                            // only ever set to true here.
                            if(team.indexOf(player) == 0)
                                _isClientFirst = true;
                        }

                        if(key.equals("enemy"))
                            secondTeamHp += AndroidHelpers.getIntValue(player.get("hp"));

                        if(key.equals("current"))
                            firstTeamHp += AndroidHelpers.getIntValue(player.get("hp"));
                    }
                }
            }
        }

        // both teams still have hp left
        if(firstTeamHp > 0 && secondTeamHp > 0)
            isDraw = true;

        _isDraw = isDraw;
    }

    /**
     * Rebuilds the row list from scratch. Entries that are not maps are skipped, but the index
     * still counts, so row numbers and the last-row line follow list positions.
     */
    public void setupPlayersView(final ArrayList<Object> playersArray, boolean isEnemies)
    {
        if(playersArray == null)
            return;

        LinearLayout playersLayout = (LinearLayout)dialog().findViewById(R.id.playersLinearLayout);
        playersLayout.removeAllViewsInLayout();

        for(int i = 0; i < playersArray.size(); i++)
        {
            if(playersArray.get(i) instanceof HashMap<?,?>)
            {
                HashMap<String, Object> player = (HashMap<String, Object>)playersArray.get(i);
                playersLayout.addView(getPlayerView(player, i, i == playersArray.size() - 1, isEnemies));
            }
        }
    }

    /**
     * Builds one fighter row: chest badge, name, share of the team's efficiency, positive reward
     * counts, a "you" flag and a position icon.
     */
    private View getPlayerView(HashMap<String, Object> player, int i, boolean isLast, boolean isEnemyTeam)
    {
        LayoutInflater getinflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View playerView = getinflater.inflate(R.layout.pvp_battle_result_player_item, null, false);

        ImageView listNumImageView = (ImageView)playerView.findViewById(R.id.listNumImageView);
        final ImageView bucksIV = (ImageView)playerView.findViewById(R.id.bucksIV);
        final ImageView piastreIV = (ImageView)playerView.findViewById(R.id.piastreIV);
        final ImageView pvpScoreIV = (ImageView)playerView.findViewById(R.id.pvpScoreIV);
        final ImageView expIV = (ImageView)playerView.findViewById(R.id.expIV);
        ImageView bottomImg = (ImageView)playerView.findViewById(R.id.bottomLine);


        final ImageView chestIV = (ImageView)playerView.findViewById(R.id.chestImageView);
        HashMap<String, Object> rewardMap = (HashMap<String, Object>)player.get("reward");
        String chestId = "";
        boolean withChest = false;
        // A chest is an item whose type equals the config's "reward_chest_type"; if several match,
        // the last one's id is kept in the image tag for the click listener.
        if(rewardMap != null && rewardMap.containsKey("items"))
        {
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)rewardMap.get("items");
            for(HashMap<String, Object> item : items)
            {
                if(String.valueOf(item.get("type")).equals(String.valueOf(((HashMap<String, Object>) StaticInfo.instance().getPvP().get(mPvPId)).get("reward_chest_type"))))
                {
                    chestId = String.valueOf(item.get("id"));
                    withChest = true;
                }
            }
        }
        chestIV.setTag(chestId);

        if(withChest)
        {
            Button chestInfoButton = (Button)playerView.findViewById(R.id.chestInfoButton);
            chestInfoButton.setVisibility(View.VISIBLE);
            final View.OnClickListener chestInfoListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String tag = String.valueOf(chestIV.getTag());
                    SoundSystem.playSound(R.raw.mouse_click);

                    ArrayList<String> items;
                    String giftName = "";
                    String giftDescription = "";
                    String iconPath = "";


                    // An empty tag leaves the name, description and icon empty; the chest info
                    // window opens only when the possible-award list is not empty.
                    if(tag != null && !tag.equals("")){
                        giftName = ServiceLocator.getProfileState().getResourceManager().resourceName(tag);
                        giftDescription = ServiceLocator.getProfileState().getResourceManager().getResourceDescription(tag);
                        iconPath = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(tag);
                    }
                    String btnOkStr = Game.getStringById(R.string.buttonCloseText);
                    items = ServiceLocator.getProfileState().getResourceManager().getResourcesPossibleAward(tag);

                    if(items != null && items.size() > 0){
                        BonusChestInfoWindow.show(giftName, giftDescription, iconPath, items, null, btnOkStr);
                    }
                }
            };
            chestInfoButton.setOnClickListener(chestInfoListener);
            Bitmap bmp = ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(chestId));
            chestIV.setImageBitmap(bmp);
            chestIV.setOnClickListener(chestInfoListener);
        }else
        {
            chestIV.setVisibility(View.GONE);
        }

        if(isLast)
        {
            bottomImg.setVisibility(View.VISIBLE);
        }

        TextView nickTextView = (TextView)playerView.findViewById(R.id.nickTextView);
        TextView damageTextView = (TextView)playerView.findViewById(R.id.damageTextView);
        TextView bucksTextView = (TextView)playerView.findViewById(R.id.bucksTextView);
        TextView piastreTextView = (TextView)playerView.findViewById(R.id.piastreTextView);
        TextView expTextView = (TextView)playerView.findViewById(R.id.expTextView);
        TextView pvpScoreTextView = (TextView)playerView.findViewById(R.id.pvpScoreTextView);

        RelativeLayout youFlag = (RelativeLayout)playerView.findViewById(R.id.youFlagLayout);

        ProgressBar damageProgressBar = (ProgressBar)playerView.findViewById(R.id.damageProgressBar);

        String company_name = String.valueOf(player.get("companyName"));
        nickTextView.setText(company_name);

        // The team total must be the list this row comes from; setupTabs passes the flag that
        // selects it.
        int totalEfficiency = isEnemyTeam ? mSecondTeamEfficiency : mFirstTeamEfficiency;
        int individualEfficiency = AndroidHelpers.getIntValue(player.get("efficiency"));
        // Rounded share in percent: 30 of 120 gives 25.0, shown as 25%. If every player's
        // efficiency is 0, 0.0/0.0 is NaN and Math.round gives 0.
        int efficiencyPercents = (int)Math.round(((double)individualEfficiency/(double)totalEfficiency * 100.0));

        damageProgressBar.setMax(100);
        damageProgressBar.setProgress(efficiencyPercents);

        damageTextView.setText(efficiencyPercents + "%");

        HashMap<String, Object> reward = (HashMap<String, Object>)player.get("reward");
        ArrayList<Object> items = reward != null ? (ArrayList<Object>)reward.get("items") : null;
        if(items != null)
        {
            for(int j = 0; j < items.size(); j++)
            {
                HashMap<String, Object> item = (HashMap<String, Object>)items.get(j);
                int count = AndroidHelpers.getIntValue(item.get("count"));
                String itemId = String.valueOf(item.get("id"));
                // Zero or negative counts show nothing; the four known ids fill their own icon and
                // text, and other items appear only through the chest badge.
                if(count <= 0)
                    continue;

                if(itemId.equals("money1"))
                {
                    bucksIV.setVisibility(View.VISIBLE);
                    bucksTextView.setVisibility(View.VISIBLE);
                    bucksTextView.setText(String.valueOf(count));
                }
                else if(itemId.equals("money2"))
                {
                    piastreIV.setVisibility(View.VISIBLE);
                    piastreTextView.setVisibility(View.VISIBLE);
                    piastreTextView.setText(String.valueOf(count));
                }
                else if(itemId.equals("exp"))
                {
                    expIV.setVisibility(View.VISIBLE);
                    expTextView.setText(String.valueOf(count));
                    expTextView.setVisibility(View.VISIBLE);
                }
                else if(itemId.equals("pvpScore"))
                {
                    pvpScoreIV.setVisibility(View.VISIBLE);
                    pvpScoreTextView.setText(String.valueOf(count));
                    pvpScoreTextView.setVisibility(View.VISIBLE);

                }

            }
        }

        String myRealPlayerId = String.valueOf(player.get("user_id"));
        // Marks the row that belongs to the client.
        if(myRealPlayerId.equals(ServiceLocator.getSocial().myRealPlayerId()))
        {
            youFlag.setVisibility(View.VISIBLE);
        }

        Bitmap bmp = null;
        try
        {
            // Rows are numbered from 1, so the first row loads
            // "icons/boss/boss_fighter_level_1.png"; load errors are only printed.
            int number = i+1;
            String listNumberFileName = "icons/boss/boss_fighter_level_" + String.valueOf(number) + ".png";
                        bmp = ServiceLocator.getContentService().getImage(listNumberFileName);
            listNumImageView.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }

        return playerView;
    }

    /**
     * Fills the client's award strip. It is hidden when there is no award map, no "items" key, or
     * no item with a positive count and a non-null id and type. With more than 4 cells the strip
     * is left-aligned and scrolls with arrows; with 1 to 4 cells it is centred and the arrows are
     * hidden.
     */
    public void setupResourcesView()
    {
        if(mClientsAwardInfo == null)
        {
            dialog().findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
            return;
        }
        else if(mClientsAwardInfo != null && !mClientsAwardInfo.containsKey("items"))
        {
            dialog().findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
            return;
        }

        ArrayList<Object> awardItems = (ArrayList<Object>)mClientsAwardInfo.get("items");

        FrameLayout.LayoutParams params = null;

        awardLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
        scroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView1);

        mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);

        mArrowLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionArrowLeft(scroll);
            }

        });
        mArrowRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionArrowRight(scroll);
            }

        });

        // Zero saturation turns an arrow grey to show that it cannot move further.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        awardLayout.removeAllViews();

        if(awardItems != null)
        {
            for(int i = 0; i < awardItems.size(); i++)
            {
                HashMap<String, Object> award = (HashMap<String, Object>)awardItems.get(i);
                int itemCount = AndroidHelpers.getIntValue(award.get("count"));
                String itemId = String.valueOf(award.get("id"));
                String itemType = String.valueOf(award.get("type"));

                if(itemCount <= 0 || itemId.equals("null") || itemType.equals("null"))
                    continue;

                View view = getResourceView(itemType, itemId, itemCount);
                awardLayout.addView(view);

            }
        }

        // The strip starts at scroll 0, so the left arrow starts grey.
        mArrowLeft.setColorFilter(filter);

        if(awardLayout.getChildCount() > 4)
        {
            params = (FrameLayout.LayoutParams)awardLayout.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            awardLayout.setLayoutParams(params);

            // Touches re-evaluate the arrow states, taking content width as the first cell's width
            // times the cell count. Returning false lets the scroll view still handle the gesture.
            scroll.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if(scroll.getScrollX() == 0)
                    {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    }
                    else if (scroll.getScrollX() + scroll.getWidth()  >=  awardLayout.getChildAt(0).getWidth() * awardLayout.getChildCount())
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    }
                    else
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                    return false;
                }
            });
        }
        else if(awardLayout.getChildCount() > 0 && awardLayout.getChildCount() <= 4)
        {
            params = (FrameLayout.LayoutParams)awardLayout.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            mArrowLeft.setVisibility(View.GONE);
            mArrowRight.setVisibility(View.GONE);
        }
        else
        {
            dialog().findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
            return;
        }

    }

    /**
     * Inflates one award cell. Stat money1 uses "big_money1.png", exp uses "big_xp.png" and
     * pvpScore uses "pvpScore.png" without the prefix, while non-stat items use their resource
     * icon under "icons/". A chest-type cell opens the chest contents, pvpScore opens its
     * description for this PvP id, and any other cell hides the badge.
     */
    private View getResourceView(String itemType, final String resName, int itemCount)
    {
        LayoutInflater getinflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().
                getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout)getinflater.inflate(R.layout.battle_award_cell, null, false);

        ImageView resourceImage = (ImageView)v.findViewById(R.id.resourceImageView);

        String fileName = "big_";
        if(itemType.equals("stat"))
        {
            if(resName.equals("money1"))
                fileName += "money1.png";
            else if(resName.equals("money2"))
                fileName += "money2.png";
            else if(resName.equals("exp"))
                fileName += "xp.png";
            else if(resName.equals("pvpScore"))
                fileName = "pvpScore.png";
        }
        else
            fileName = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(resName);

        Bitmap bmp = null;
        try
        {
            bmp = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(fileName));
            resourceImage.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageView giftImageView = (ImageView)v.findViewById(R.id.awardImageView);
        // Compares the type string with the raw config value, so only a matching string value
        // enables the chest badge.
        if(itemType.equals(((HashMap<String, Object>) StaticInfo.instance().getPvP().get(mPvPId)).get("reward_chest_type")))
        {
            giftImageView.setClickable(true);
            giftImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SoundSystem.playSound(R.raw.mouse_click);
                    String giftName = ServiceLocator.getProfileState().getResourceManager().resourceName(resName);
                    String giftDescription = ServiceLocator.getProfileState().getResourceManager().getResourceDescription(resName);
                    String iconPath = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resName);
                    String btnOkStr = Game.getStringById(R.string.buttonCloseText);
                    ArrayList<String> items;
                    items = ServiceLocator.getProfileState().getResourceManager().getResourcesPossibleAward(resName);

                    BonusChestInfoWindow.show(giftName, giftDescription, iconPath, items, null, btnOkStr);
                }
            });
        }
        else if(resName.equals("pvpScore"))
        {
            giftImageView.setClickable(true);
            giftImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    WindowUtils.showInfoWindow(Game.getStringById(R.string.pvpScore),
                            Game.getStringById("pvpScoreDesc_" + mPvPId),
                            Game.getStringById(R.string.buttonOkText),
                            AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets("pvpScore.png")));
                }
            });
        }
        else
        {
            giftImageView.setVisibility(View.INVISIBLE);
        }

        TextView countTextView = (TextView)v.findViewById(R.id.countTextView);
        countTextView.setText(String.valueOf(itemCount));

        return v;
    }

    /**
     * Snaps back to the previous cell boundary. With cells 100 wide, x 250 goes to 200, x 200 goes
     * to 100, and x 0 stays. The arrow greying is then recomputed the same way as in the touch
     * listener.
     */
    private  void actionArrowLeft(HorizontalScrollView scroll)
    {
        int x = scroll.getScrollX();

        if(awardLayout.getChildCount() > 0)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int childWidth = awardLayout.getChildAt(0).getWidth();

            int remainder = x%childWidth;
            if(remainder != 0)
            {
                scroll.scrollTo(x - remainder, scroll.getScrollY());
            }
            else if(remainder == 0 && x != 0)
            {
                x -= childWidth;
                scroll.scrollTo(x, scroll.getScrollY());
            }

            if(scroll.getScrollX() == 0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if (scroll.getScrollX() + scroll.getWidth()  >=  (childWidth * awardLayout.getChildCount()))
            {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else
            {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Moves forward to the next cell boundary. With cells 100 wide, x 250 goes to 300, x 200 goes
     * to 300 and x 0 goes to 100. The arrow states are then updated with the same end tests as the
     * left arrow.
     */
    private void actionArrowRight(HorizontalScrollView scroll)
    {
        int x = scroll.getScrollX();

        if(awardLayout.getChildCount() > 0)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int childWidth = awardLayout.getChildAt(0).getWidth();

            int remainder = childWidth - x%childWidth;
            if(remainder != 0)
            {
                scroll.scrollTo(x + remainder, scroll.getScrollY());
            }
            else if(remainder == 0 && x != 0)
            {
                x += childWidth;
                scroll.scrollTo(x, scroll.getScrollY());
            }

            if(scroll.getScrollX() == 0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if (scroll.getScrollX() + scroll.getWidth()  >=  (childWidth * awardLayout.getChildCount()))
            {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else
            {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }
}
