/*
 * Shows a modal, paged weekly leaderboard for the minigame, with the player's own row, reward
 * chests and a countdown to the end of the rating week. show() opens at most one window at a time,
 * sends unregistered players to registration, stops touch dispatch and pauses the scene director,
 * then builds the window on the OpenGL view's thread. The dialog fills itself either from the
 * "data" map it was opened with or from a server request for the page starting at the static
 * activePosition, 25 rows per page over ranks 1 to 250. The arrow and find-self buttons move
 * activePosition and request again. A one-second executor ticks the timer, and dismissing the
 * dialog queues closeWindow, which resets the shared static state and resumes the game.
 */
package com.garsanex.android.island.minigame;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.pvp.PvPTopRewardWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * Rows, chest cells and the player's own row are rebuilt from server maps with the keys "players",
 * "chests", "score", "pos", "ratingWeekTime" and "ratingText".
 */
public class MinigameWeeklyRatingsWindow extends WindowDialog {
    /**
     * Holds the map passed to show(); only its "data" entry is read, when the dialog is built.
     */
    private class Params {
        HashMap<String, Object> startInfo;

        public Params(HashMap<String, Object> info) {
            startInfo = info;
        }
    };

    /**
     * Lowest and highest ranks the pager can reach; 250 ranks at 25 per page make the fixed count
     * of 10 pages shown in the page label.
     */
    private static final int minPos = 1;
    private static final int maxPos = 250;
    /**
     * Static guard set by show() and cleared by closeWindow() or initDialogFail(), so a second
     * show() call while a window is open does nothing.
     */
    private static boolean showed = false;

    /**
     * The player's own rank and score; a rank of 0 or less means unranked, and the own row then
     * shows a dash for both.
     */
    int playerRankNum = 0;
    long playerScoreNum = 0;
    /**
     * Both lists are replaced by whatever the server sends, so they can become null when a
     * response lacks the key; every reader checks for null first.
     */
    private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> chests = new ArrayList<HashMap<String, Object>>();

    private LinearLayout mPlayersLayout = null;
    private LinearLayout mChestsLayout = null;

    /**
     * First rank of the shown page (1, 26, 51, ..., 226). It is static, so it outlives a window
     * until closeWindow() sets it back to 1. The page number is 1 + activePosition / 25; for
     * example, 226 / 25 = 9 gives page 10.
     */
    private static int activePosition = 1;

    private Params mParams;

    private Button btn_left;
    private Button btn_right;
    private TextView errorTextView;
    private TextView upperText;
    private RelativeLayout timerLayout;
    private TextView timerText;
    private static String UPPER_TEXT_KEY = "ratingText";
    /**
     * Seconds left in the rating week, taken from "ratingWeekTime" and lowered by one on each
     * timer tick.
     */
    private int mRatingWeekTime;
    /**
     * Single-thread scheduler driving update(); it is shut down and nulled in closeWindow().
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Row offset of the player within the current page, used by scrollTo(); the arrow buttons
     * reset it to 0.
     */
    private int scrollTo = 0;

    /**
     * Rows requested per page; the paging arithmetic also uses the literal 25, so both must change
     * together.
     */
    public static final int ELEMENTS_COUNT = 25;

    /**
     * Params is stored before createDialog() is called.
     */
    public MinigameWeeklyRatingsWindow(HashMap<String, Object> params) {
        mParams = new Params(params);
        createDialog();
    }

    /**
     * Clears the open guard so that a failed build does not block every later show() call.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // A null "data" entry makes the window fetch its first page from the server instead of
        // using preloaded values.
        final HashMap<String, Object> data = (HashMap<String, Object>) mParams.startInfo.get("data");

        mDialog.setContentView(R.layout.minigame_ratings_view);

        // PvP updates stay stopped while this window is open; closeWindow() starts them again.
        ServiceLocator.getPvPManager().stopUpdate();

        mPlayersLayout = (LinearLayout) mDialog.findViewById(R.id.playersLayout);
        mChestsLayout = (LinearLayout) mDialog.findViewById(R.id.chestsLayout);

        errorTextView = (TextView) mDialog.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.INVISIBLE);
        upperText = (TextView) mDialog.findViewById(R.id.text);

        btn_left = (Button) mDialog.findViewById(R.id.arrowLeft);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftClick();
            }
        });
        btn_right = (Button) mDialog.findViewById(R.id.arrowRight);
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });
        timerText = (TextView)mDialog.findViewById(R.id.clockText);
        timerLayout = (RelativeLayout)mDialog.findViewById(R.id.rating_week_timer_layout);

        Button closeButton = (Button)mDialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

        // closeWindow() is queued onto the GL thread, while discard() runs right away on the
        // dismissing thread.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            closeWindow();
                        }
                    });
                    discard();
                }
            });

        if (data == null)
        {
            updateAllInfo();
        }
        else
        {
            // A week time of 0 or less hides the countdown; update() also hides it when the count
            // runs out.
            mRatingWeekTime = AndroidHelpers.getIntValue(data.get("ratingWeekTime"));
            if (mRatingWeekTime <= 0)
            {
                timerLayout.setVisibility(View.GONE);
            }
            else
            {
                timerLayout.setVisibility(View.VISIBLE);
            }
            playerScoreNum = AndroidHelpers.getLongValue(data.get("score"));
            playerRankNum = AndroidHelpers.getIntValue(data.get("pos"));

            // The row views are built in a posted runnable, so this list is read later on the
            // view's thread, not during this method.
            players = (ArrayList<HashMap<String, Object>>) data.get("players");
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    mPlayersLayout.removeAllViews();
                    if (players != null)
                    {
                        for (HashMap<String, Object> playerData : players)
                        {
                            View row = getPlayerView(playerData);
                            mPlayersLayout.addView(row);
                        }
                    }

                    TextView count = (TextView)mDialog.findViewById(R.id.rating_pagecount);
                    // For example, activePosition 1 gives 1 + 0 = 1, so the label reads "1/10".
                    count.setText(String.format("%1$d/%2$d", 1 + activePosition / ELEMENTS_COUNT, 10));

                    refreshArrows();
                }
            });

            chests = (ArrayList<HashMap<String, Object>>) data.get("chests");
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    mChestsLayout.removeAllViews();
                    if (chests != null)
                    {
                        for (HashMap<String, Object> chestData : chests)
                        {
                            View row = getChestView(chestData);
                            mChestsLayout.addView(row);
                        }
                    }
                }
            });

            // An ended week always shows the fixed last-week text; a running week shows the
            // server's "ratingText" only when that key is present, and hides the header otherwise.
            if (mRatingWeekTime <= 0)
            {
                upperText.setVisibility(View.VISIBLE);
                upperText.setText(R.string.minigame_last_week_text);
            }
            else
            {
                if (data.containsKey(UPPER_TEXT_KEY))
                {
                    upperText.setVisibility(View.VISIBLE);
                    upperText.setText(String.valueOf(data.get(UPPER_TEXT_KEY)));
                }
                else
                {
                    upperText.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Runs at once with the fields set above; when data was null these are still 0, so the own
        // row shows dashes until updateAllInfo's callback calls this method again.
        refreshPlayerLayout();

        // The first tick comes after one second and then every second, each one handed to the UI
        // thread by update().
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                update();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        mDialog.show();
    }

    /**
     * Entry point; info is passed on to the constructor unchanged on the GL view's thread.
     */
    static public void show(final HashMap<String, Object> info) {
        if (showed)
            return;

        // An unregistered player gets the registration window instead, and the open guard stays
        // false.
        if (!ServiceLocator.getSocial().isPlayerRegistered()) {
            RegisterWindow.show(null);
            return;
        }

        showed = true;

        // Touches are turned off and the director is paused before the window exists; only
        // closeWindow() undoes both.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new MinigameWeeklyRatingsWindow(info);
            }
        });
    }

    /**
     * Called on the executor thread and does its work through runOnUiThread, so views and
     * mRatingWeekTime change only on the UI thread. The value is shown before it is lowered, so a
     * start of 5 shows 5, 4, 3, 2 and 1, and the timer is hidden on the next tick.
     */
    private void update()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRatingWeekTime > 0)
                {
                    String time = Helpers.timeStrSecond(mRatingWeekTime);
                    timerText.setText(time);
                    mRatingWeekTime--;
                }
                else
                {
                    if (timerLayout.getVisibility() == View.VISIBLE)
                    {
                        timerLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }



    /**
     * Fills the fixed row for the current player from playerRankNum and playerScoreNum. The
     * find-self button appears only when the player is ranked, and the star image appears only for
     * ranks 1 to 3.
     */
    private void refreshPlayerLayout() {
        ImageView rank = (ImageView) mDialog.findViewById(R.id.playerRankImage);

        TextView position = (TextView) mDialog.findViewById(R.id.playerPosition);
        TextView playerName = (TextView) mDialog.findViewById(R.id.playerName);
        TextView playerScore = (TextView) mDialog.findViewById(R.id.playerScore);
        Button findSelfButton = (Button) mDialog.findViewById(R.id.playerFindSelf);

        if (playerRankNum <= 0) {
            position.setText(" " + "\u2014");
            rank.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.INVISIBLE);
        } else {
            position.setText(String.valueOf(playerRankNum));
            rank.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.VISIBLE);
            // Ranks 1 to 3 get the gold, silver or bronze star from getRankImageID; ranks 4 and up
            // keep the image hidden.
            if (playerRankNum <= 3) {
                int index = playerRankNum;
                rank.setImageResource(getRankImageID(index));
                rank.setVisibility(View.VISIBLE);
            }

            // Set again on every refresh; the new listener replaces the old one.
            findSelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFindSelfClick();
                }
            });
        }

        // Newlines in the public name become spaces so the name stays on one line.
        playerName.setText(ServiceLocator.getSocial().myPublicName().replaceAll("\n", " "));

        long score = playerScoreNum;
        if (playerRankNum > 0) {
            playerScore.setText(AndroidHelpers.formatNumberWithComas(score));
        } else {
            playerScore.setText(" " + "\u2014");
        }
    }

    /**
     * Asks the server for the player's current rank, jumps to the page holding it and scrolls to
     * the player's row. The error callback is empty, so a failed request leaves the window as it
     * is.
     */
    private void onFindSelfClick() {
        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getMiniGameManager().getMinigameUserPos(new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onSuccess(Object responce) {
                if (responce instanceof HashMap)
                {
                    HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap) responce).get("data");
                    int pos = AndroidHelpers.getIntValue(data.get("pos"));
                    // Ranks past 250 lie beyond the last page, so an alert is shown and the page
                    // stays unchanged.
                    if (pos >= 251)
                    {
                        Resources res = CCDirector.theApp.getResources();
                        AlertLayer.showAlert(res.getString(R.string.oops), res.getString(R.string.pvpTopNot250), res.getString(R.string.buttonOkText), null);
                        return;
                    }

                    // Snaps a server rank to the first rank of its 25-row page, clamped to ranks
                    // 1..250. Example: pos 57 gives min(max(1,57),250)-1=56, then 56/25*25=50, plus
                    // 1 is 51, so the page shows ranks 51-75. A rank of 226-250 lands on page
                    // 226-250.
                    activePosition = Math.min(Math.max(minPos, pos), maxPos) - 1;
                    activePosition /= 25;
                    activePosition *= 25;
                    activePosition++;

                    // The player's row index within the page; for pos 57 on the page starting at
                    // 51 this is 6.
                    scrollTo = pos - activePosition;

                    updateAllInfo();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Steps back one page, clamped to rank 1. For example, 26 - 25 = 1 stays 1, and 1 - 25 = -24
     * is raised to 1.
     */
    private void onLeftClick()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        activePosition = Math.min(Math.max(minPos, activePosition - 25), maxPos - 25);
        scrollTo = 0;
        updateAllInfo();
    }

    /**
     * Steps forward one page, clamped to 226, the first rank of page 10. For example, 201 + 25 =
     * 226, and 226 + 25 = 251 is lowered back to 226.
     */
    private void onRightClick()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        activePosition = Math.min(Math.max(minPos, activePosition + 25), maxPos - 24);
        scrollTo = 0;
        updateAllInfo();
    }

    /**
     * Greys out the left arrow on page 1 and the right arrow on page 10, and leaves both coloured
     * between them. It also shows the error text when the player list is null.
     */
    private void refreshArrows()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                if (activePosition / ELEMENTS_COUNT + 1 == 1)
                {
                    setButtonEnabledUsingAlpha(btn_left, false);
                    setButtonEnabledUsingAlpha(btn_right, true);
                }
                else if (activePosition / ELEMENTS_COUNT + 1 == 10)
                {
                    setButtonEnabledUsingAlpha(btn_left, true);
                    setButtonEnabledUsingAlpha(btn_right, false);
                }
                else if (activePosition / ELEMENTS_COUNT + 1 > 1  && activePosition / ELEMENTS_COUNT + 1 < 10 )
                {
                    setButtonEnabledUsingAlpha(btn_left, true);
                    setButtonEnabledUsingAlpha(btn_right, true);
                }
                if (players != null)
                    errorTextView.setVisibility(View.INVISIBLE);
                else
                    errorTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only changes the saturation of the button background, so a greyed arrow still takes clicks;
     * the clamping in the click handlers keeps the page in range.
     */
    private void setButtonEnabledUsingAlpha(Button button, Boolean enabled) {
        int saturation = enabled ? 1 : 0; // zero saturation makes the button look disabled
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        if (button != null)
            button.getBackground().setColorFilter(filter);
    }

    /**
     * Dismissing here fires the dismiss listener, so closeWindow() runs before the game moves to
     * that player.
     */
    private void onGotoFriend(String uid) {
        ServiceLocator.getGameService().gotoPlayer(uid);
        mDialog.dismiss();
    }


    /**
     * Builds one reward cell from a chest map. The icon is loaded from "icons/chests/" plus the
     * "icon" value, and tapping the cell opens PvPTopRewardWindow with the whole map. A missing
     * key becomes the text "null" through String.valueOf.
     */
    private View getChestView(final HashMap<String, Object> data) {
        LayoutInflater vi = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout chestCell = (RelativeLayout) vi.inflate(R.layout.pvp_ratings_chest_cell, null, false);

        ImageView chestIcn = (ImageView) chestCell.findViewById(R.id.chestImage);
        TextView chestText = (TextView) chestCell.findViewById(R.id.chestText);

        String chestIconName = String.valueOf(data.get("icon"));
        String chestText1 = String.valueOf(data.get("topIconText"));

        Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/chests/" + chestIconName);
        chestIcn.setImageBitmap(bitmap);
        chestText.setText(chestText1);

        chestCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                PvPTopRewardWindow.show(data);
            }
        });

        return chestCell;
    }

    /**
     * Builds one leaderboard row from a player map whose "publicName" and "score" are Strings and
     * whose "pos" may be a String or an Integer.
     */
    private View getPlayerView(HashMap<String, Object> data)
    {
        LayoutInflater vi = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout playerCell = (RelativeLayout) vi.inflate(R.layout.pvp_ratings_cell, null, false);

        ImageView rank = (ImageView) playerCell.findViewById(R.id.playerRankImageN);
        TextView position = (TextView) playerCell.findViewById(R.id.playerPositionN);
        Object oldPos = data.get("pos");
        int pos = 0;
        // Any other type leaves pos at 0, which then counts as a top-3 case below and gets the
        // default metal star from getRankImageID.
        if (oldPos instanceof String)
        {
            pos = Integer.parseInt((String)oldPos);
        }
        if (oldPos instanceof Integer)
        {
            pos = (int)oldPos;
        }
        position.setText(String.valueOf(pos));
        rank.setVisibility(View.INVISIBLE);
        if (pos <= 3) {
            rank.setImageResource(getRankImageID(pos));
            rank.setVisibility(View.VISIBLE);
        }

        TextView playerName = (TextView) playerCell.findViewById(R.id.playerNameN);
        playerName.setText(((String) (data.get("publicName"))).replaceAll("\n", " "));

        TextView playerScore = (TextView) playerCell.findViewById(R.id.playerScoreN);
        // The score must arrive as a decimal String, which Long.valueOf parses before it is
        // formatted with commas.
        String scoreStr = (String) data.get("score");
        long score = Long.valueOf(scoreStr);
        playerScore.setText(AndroidHelpers.formatNumberWithComas(score));

        Button visitButton = (Button) playerCell.findViewById(R.id.playerVisitN);
        final ImageView greenBg = (ImageView) playerCell.findViewById(R.id.green_bg);

        // The player's own row is marked with the green background and has no visit button.
        if (data.get("uid").equals(ServiceLocator.getSocial().myRealPlayerId())) {
            visitButton.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        } else {
            visitButton.setVisibility(View.VISIBLE);
            // The uid is kept in the tag so the shared click code can read it back when the button
            // is pressed.
            visitButton.setTag(data.get("uid"));
            visitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGotoFriend((String) v.getTag());
                }
            });
            // Shows the green highlight while the button is pressed and hides it on any other
            // action. It returns false so the click listener still fires.
            visitButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
                    {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    return false;
                }
            });
        }

        return playerCell;
    }

    /**
     * Requests 25 rows starting at activePosition and rebuilds the page from the reply. The
     * callback sets the fields first, then posts the player rows, the page label, the arrows and
     * the own row, then the chest cells. The timer and header views are changed directly in the
     * callback, and scrollTo() is called after the row rebuild has been posted.
     */
    public void updateAllInfo()
    {
        // The old lists are emptied before the request, so readers see no stale rows while the
        // request is pending.
        if (players != null)
        {
            players.clear();
        }
        if (chests != null)
        {
            chests.clear();
        }

        ServiceLocator.getMiniGameManager().getMinigameRatings(activePosition, ELEMENTS_COUNT, new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onSuccess(Object responce) {
                if (responce instanceof HashMap) {
                    HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap) responce).get("data");
                    mRatingWeekTime = AndroidHelpers.getIntValue(data.get("ratingWeekTime"));
                    if (mRatingWeekTime <= 0)
                    {
                        timerLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        timerLayout.setVisibility(View.VISIBLE);
                    }
                    playerScoreNum = AndroidHelpers.getLongValue(data.get("score"));
                    playerRankNum = AndroidHelpers.getIntValue(data.get("pos"));
                    MinigameWeeklyRatingsWindow.this.players = (ArrayList<HashMap<String, Object>>) data.get("players");

                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            mPlayersLayout.removeAllViews();
                            if (players != null)
                            {
                                for (HashMap<String, Object> playerData : players)
                                {
                                    View row = getPlayerView(playerData);
                                    mPlayersLayout.addView(row);
                                }
                            }

                            TextView count = (TextView)mDialog.findViewById(R.id.rating_pagecount);
                            count.setText(String.format("%1$d/%2$d", 1 + activePosition / ELEMENTS_COUNT, 10));

                            refreshArrows();
                            refreshPlayerLayout();
                        }
                    });

                    // scrollTo() waits 100 ms so that the posted rows are usually in place before
                    // it measures them.
                    scrollTo();

                    MinigameWeeklyRatingsWindow.this.chests = (ArrayList<HashMap<String, Object>>) data.get("chests");

                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            mChestsLayout.removeAllViews();
                            if (chests != null)
                            {
                                for (HashMap<String, Object> chestData : chests)
                                {
                                    View row = getChestView(chestData);
                                    mChestsLayout.addView(row);
                                }
                            }
                        }
                    });

                    if (mRatingWeekTime <= 0)
                    {
                        upperText.setVisibility(View.VISIBLE);
                        upperText.setText(R.string.minigame_last_week_text);
                    }
                    else
                    {
                        if (data.containsKey(UPPER_TEXT_KEY))
                        {
                            upperText.setVisibility(View.VISIBLE);
                            upperText.setText(String.valueOf(data.get(UPPER_TEXT_KEY)));
                        }
                        else
                        {
                            upperText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            // A failed request empties both lists and both layouts, then refreshes the arrows; the
            // error text shows only if the player list is null.
            @Override
            public void onError()
            {
                if (players != null)
                {
                    players.clear();
                }
                if (chests != null)
                {
                    chests.clear();
                }
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayersLayout.removeAllViews();
                        mChestsLayout.removeAllViews();
                    }
                });
                refreshArrows();
            }
        });
    }

    /**
     * Undoes everything show() and createLandScapeDialog() set up: it stops the timer, resets the
     * page to 1 and clears the open guard, restarts PvP updates, turns touch dispatch back on and
     * resumes the director.
     */
    private void closeWindow()
    {
        if (players != null)
        {
            players.clear();
        }

        if (chests != null)
        {
            chests.clear();
        }

        if (mExecutor != null)
        {
            mExecutor.shutdownNow();
            mExecutor = null;
        }

        activePosition = 1;
        showed = false;
        ServiceLocator.getPvPManager().startUpdate();
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();

        SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * Scrolls to row scrollTo using the average row height, found as the measured list height
     * divided by the row count. For example, 25 rows measuring 1000 px give 40 px per row, so
     * scrollTo 6 scrolls to 240. With no rows it assumes 40 px per row.
     */
    private void scrollTo() {
        final ScrollView scrollView = (ScrollView) mDialog.findViewById(R.id.scrollView1);

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayersLayout.getChildCount() > 0) {
                    mPlayersLayout.measure(0, 0);
                    scrollView.smoothScrollTo(scrollView.getScrollX(),
                            scrollTo * mPlayersLayout.getMeasuredHeight() / mPlayersLayout.getChildCount());
                } else {
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo * 40);
                }
            }
        }, 100);
    }

    /**
     * Maps a rank to its star drawable: ranks 1, 2 and 3 get gold, silver and bronze, and any
     * other value gets the metal star.
     */
    public static int getRankImageID(int pos)
    {
        switch (pos)
        {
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
