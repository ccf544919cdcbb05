/*
 * Shows a modal leaderboard for one PvP event: pages of 25 ranked players (positions 1 to 250, so
 * ten pages), a row of reward chests, and a summary row for the local player. The static show()
 * blocks a second opening, sends unregistered players to registration, pauses the cocos2d director
 * and touch dispatch, and then builds the window on the GL view's queue. The dialog fills from the
 * map handed to show() when it carries "data", and otherwise calls updateAllInfo(), which asks
 * PvPManager for the page starting at activePosition and rebuilds the rows in posted runnables.
 * Paging, find-self and closing all share the static activePosition and showed flags;
 * closeWindow() resets both and restarts PvP updates, which are stopped while the window is open.
 */
package com.garsanex.android.island.ui.pvp;

import android.annotation.SuppressLint;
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
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PvPRatingsWindow extends WindowDialog {
    /**
     * Rows per page, and the row count requested from getRanking; with positions 1..250 this gives
     * the ten pages the counter and arrows assume.
     */
    public static final int ELEMENTS_COUNT = 25;
    /**
     * Bounds of the rankable positions; a rank above maxPos cannot be paged to and gets an alert
     * in onFindSelfClick().
     */
    private static final int minPos = 1;
    private static final int maxPos = 250;
    /**
     * First position of the current page (1, 26, 51 … 226). It is static, so it outlives a single
     * window until closeWindow() resets it to minPos.
     */
    private static int activePosition = minPos;
    private static String UPPER_TEXT_KEY = "ratingText";
    /**
     * Static guard set by show() and cleared by closeWindow() or initDialogFail(), so only one
     * ratings window exists at a time.
     */
    private static boolean showed = false;
    private Params mParams;
    private Button btn_left;
    private Button btn_right;
    private TextView errorTextView;
    private TextView upperText;
    /**
     * Local player's rank and score from the latest response; a rank of 0 or less means unranked
     * and is shown as a dash.
     */
    int playerRankNum = 0;
    long playerScoreNum = 0;

    /**
     * Raw maps from the server response; each list is replaced on every response and may become
     * null when the response lacks the key.
     */
    private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> chests = new ArrayList<HashMap<String, Object>>();
    private LinearLayout mPlayersLayout = null;
    private LinearLayout mChestsLayout = null;
    private String mPvpId;

    /**
     * Row offset within the current page to scroll to after the next load; 0 means the top of the
     * page.
     */
    private int scrollTo = 0;

    /**
     * mParams is set before createDialog() so that the dialog build can read the start data and
     * the event id.
     */
    public PvPRatingsWindow(HashMap<String, Object> content, String pvpId) {
        mParams = new Params(content, pvpId);
        createDialog();
    }

    /**
     * Clears the static guard so a later show() call is not blocked by a window that never
     * appeared.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void createLandScapeDialog() {
        mPvpId = mParams.pvpId;
        // The "data" map of the start info, or null when show() was given no info, which makes the
        // dialog fetch the first page itself.
        HashMap<String, Object> startInfo = mParams.startInfo == null ? null : (HashMap<String, Object>) mParams.startInfo.get("data");
        dialog().setContentView(R.layout.pvp_ratings_view);

        // Periodic PvP updates are paused while the table is open; closeWindow() starts them
        // again.
        ServiceLocator.getPvPManager().stopUpdate();

        mPlayersLayout = (LinearLayout) dialog().findViewById(R.id.playersLayout);
        mChestsLayout = (LinearLayout) dialog().findViewById(R.id.chestsLayout);

        errorTextView = (TextView) dialog().findViewById(R.id.errorTextView);
        // Hidden until refreshArrows() finds that the players list is null.
        errorTextView.setVisibility(View.INVISIBLE);

        upperText = (TextView) dialog().findViewById(R.id.text);

        btn_left = (Button) dialog().findViewById(R.id.arrowLeft);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftClick();
            }
        });

        btn_right = (Button) dialog().findViewById(R.id.arrowRight);
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // Every dismissal, whether from the close button, a visit or the system, ends in
        // closeWindow(), which runs on the GL thread through queueEvent.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        closeWindow();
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
        
        // Without start data the page is requested from the server; with it, the rows, chests and
        // upper text come straight from the given map and no request is made.
        if (startInfo==null) {
            updateAllInfo();
        } else {
            playerScoreNum = AndroidHelpers.getLongValue(startInfo.get("score"));
            playerRankNum = AndroidHelpers.getIntValue(startInfo.get("pos"));
            players = (ArrayList) startInfo.get("players");
            // Row views are built inside a posted runnable, so the rows appear only after this
            // method returns and the dialog has been shown.
            CCDirector.sharedDirector().getOpenGLView().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Rows are rebuilt from scratch; the page counter reads e.g. "1/10"
                            // for activePosition 1 or "2/10" for 26.
                            mPlayersLayout.removeAllViews();
                            if (players != null) {
                                for(HashMap<String, Object> player : players) {
                                    View playerView = getPlayerView(player);
                                    mPlayersLayout.addView(playerView);
                                }
                            }
                            ((TextView) dialog().findViewById(R.id.rating_pagecount)).setText(String.format("%1$d/%2$d", (activePosition / ELEMENTS_COUNT)+1, 10));

                            refreshArrows();
                        }
                    }
            );

            chests = (ArrayList) startInfo.get("chests");
            CCDirector.sharedDirector().getOpenGLView().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mChestsLayout.removeAllViews();

                            if (chests != null) {
                                for (final HashMap<String, Object> chest : chests) {
                                    View playerView = getChestView(chest);
                                    mChestsLayout.addView(playerView);
                                }
                            }
                        }
                    }
            );

            // The optional text above the table is shown only when the data map carries the
            // "ratingText" key; its value is turned into a string.
            if (startInfo.containsKey(UPPER_TEXT_KEY)) {
                upperText.setVisibility(View.VISIBLE);
                upperText.setText(String.valueOf(startInfo.get(UPPER_TEXT_KEY)));
            } else {
                upperText.setVisibility(View.INVISIBLE);
            }
        }

        // Called in both branches; on the request path it first shows zero values (dash and
        // placeholders), and updateAllInfo() refreshes it once the response arrives.
        refreshPlayerLayout();

        dialog().show();
    }


    /**
     * Does nothing while a window is already open. An unregistered player sees the registration
     * window instead, and showed stays false.
     */
    public static void show(final HashMap<String, Object> info, final String pvpId) {
        if (showed) return;
        if (!ServiceLocator.getSocial().isPlayerRegistered()) {
            RegisterWindow.show(null);
            return;
        }

        showed = true;
        // Touch dispatch and the director are paused before the window exists; closeWindow() below
        // restarts only the PvP updates.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // The window is built later on the GL view's queue, so show() returns before the dialog
        // exists.
        CCDirector.sharedDirector().getOpenGLView().post(
                new Runnable() {
                    @Override
                    public void run() {
                        new PvPRatingsWindow(info, pvpId);
                    }
                }
        );
    }

    /**
     * Fills the fixed summary row for the local player from playerRankNum and playerScoreNum; the
     * name comes from the social service with line breaks flattened to spaces.
     */
    private void refreshPlayerLayout() {
        ImageView playerRankImage = (ImageView) dialog().findViewById(R.id.playerRankImage);
        TextView playerPosition = (TextView) dialog().findViewById(R.id.playerPosition);
        TextView playerName = (TextView) dialog().findViewById(R.id.playerName);
        TextView playerScore = (TextView) dialog().findViewById(R.id.playerScore);
        Button playerFindSelf = (Button) dialog().findViewById(R.id.playerFindSelf);
        // Unranked players get a dash for position and score, and no find-self button.
        if (playerRankNum <= 0) {
            playerPosition.setText(" \u2014");
            playerRankImage.setVisibility(View.INVISIBLE);
            playerFindSelf.setVisibility(View.INVISIBLE);
        } else {
            playerPosition.setText(String.valueOf(playerRankNum));

            playerRankImage.setVisibility(View.INVISIBLE);
            // The icon is hidden first and shown again only for ranks 1 to 3, so a reused view
            // never keeps a star from an earlier call.
            if (playerRankNum<=3) {
                playerRankImage.setImageResource(getRankImageID(playerRankNum));
                playerRankImage.setVisibility(View.VISIBLE);
            }

            playerFindSelf.setVisibility(View.VISIBLE);
            playerFindSelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFindSelfClick();
                }
            });
        }

        playerName.setText(ServiceLocator.getSocial().myPublicName().replaceAll("\n", " "));

        if (playerRankNum>0) {
            playerScore.setText(AndroidHelpers.formatNumberWithComas(playerScoreNum));
        }else{
            playerScore.setText(" \u2014");
        }
    }

    /**
     * Asks the server for the player's own rank, then jumps to the page holding it and scrolls to
     * that row.
     */
    private void onFindSelfClick() {
        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getPvPManager().getPlayerRank(mPvpId, new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object info) {
                if (info instanceof HashMap<?,?>) {
                    HashMap<String, Object> pvpInfo = (HashMap<String, Object>) info;

                    HashMap<String, Object> innerInfo = (HashMap<String, Object>)pvpInfo.get("data");
                    int pos = AndroidHelpers.getIntValue(innerInfo.get("pos"));

                    // Ranks beyond the 250 shown positions only raise an alert, and the current
                    // page stays as it is.
                    if (pos>=251) {
                        Resources res = CCDirector.theApp.getResources();

                        AlertLayer.showAlert(res.getString(R.string.oops),
                                res.getString(R.string.pvpTopNot250),
                                res.getString(R.string.buttonOkText),
                                null);
                        return;
                    }

                    // first position of the page that contains pos
                    activePosition = Math.min(Math.max(minPos,pos), maxPos);
                    // Worked example: pos 37 clamps to 37, then (36 / 25) * 25 + 1 = 26, so page 2
                    // (rows 26..50) is loaded.
                    activePosition = (activePosition - 1) / ELEMENTS_COUNT * ELEMENTS_COUNT + 1;
                    // Row index inside the page, 37 - 26 = 11 in the example; scrollTo() turns it
                    // into pixels.
                    scrollTo = pos-activePosition;
                    updateAllInfo();
                }
            }

            // Failures are ignored: no alert is shown and the page does not change.
            @Override
            public void onError() {
            }
        });
    }

    /**
     * Steps one page back, clamped to at least 1; e.g. 26 becomes 1, and 1 stays 1.
     */
    private void onLeftClick() {
        SoundSystem.playSound(R.raw.mouse_click);

        activePosition = Math.min(Math.max(minPos, activePosition - ELEMENTS_COUNT), maxPos - ELEMENTS_COUNT);
        scrollTo = 0;
        updateAllInfo();
    }

    /**
     * Steps one page forward, clamped to at most 250 - 25 + 1 = 226, the start of page 10; e.g.
     * 226 stays 226.
     */
    private void onRightClick() {
        SoundSystem.playSound(R.raw.mouse_click);

        activePosition = Math.min(Math.max(minPos, activePosition + ELEMENTS_COUNT), maxPos - ELEMENTS_COUNT + 1);
        scrollTo = 0;
        updateAllInfo();
    }

    /**
     * Runs on the GL view's queue and grays the arrow that cannot move further: left on page 1,
     * right on page 10.
     */
    private void refreshArrows() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 // Page number from the first position: 1 / 25 + 1 =
                                                                 // 1, 26 / 25 + 1 = 2, 226 / 25 + 1 = 10.
                                                                 int cur_page = activePosition / ELEMENTS_COUNT + 1;

                                                                 if (cur_page == 1) {
                                                                     setButtonEnabledUsingAlpha(btn_left, false);
                                                                     setButtonEnabledUsingAlpha(btn_right, true);
                                                                 } else if (cur_page == 10) {
                                                                     setButtonEnabledUsingAlpha(btn_left, true);
                                                                     setButtonEnabledUsingAlpha(btn_right, false);
                                                                 } else if (cur_page > 1 && cur_page < 10) {
                                                                     setButtonEnabledUsingAlpha(btn_left, true);
                                                                     setButtonEnabledUsingAlpha(btn_right, true);
                                                                 }

                                                                 // Only a null players list (a response without
                                                                 // "players") shows the error text; after onError the
                                                                 // list is cleared but not null, so the text stays
                                                                 // hidden.
                                                                 if (players != null) {
                                                                     errorTextView.setVisibility(View.INVISIBLE);
                                                                 } else {
                                                                     errorTextView.setVisibility(View.VISIBLE);
                                                                 }
                                                             }
                                                         }
        );

    }

    /**
     * Despite its name, it changes saturation rather than alpha: false renders the background
     * grayscale and true restores full color. Only the look changes; the click listener stays, and
     * the clamps in onLeftClick and onRightClick keep paging in range.
     */
    private void setButtonEnabledUsingAlpha(Button btn_left, Boolean usingAlpha) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(usingAlpha ? 1 : 0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        if (btn_left != null) {
            btn_left.getBackground().setColorFilter(filter);
        }
    }

    /**
     * Dismissing after the jump also runs closeWindow() through the dismiss listener.
     */
    private void onGotoFriend(String player_id) {
        ServiceLocator.getGameService().gotoPlayer(player_id);
        dialog().dismiss();
    }

    /**
     * Builds one chest cell; tapping it opens PvPTopRewardWindow with the same chest map.
     */
    private View getChestView(final HashMap<String, Object> chest) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout chestView = (RelativeLayout) inflater.inflate(R.layout.pvp_ratings_chest_cell, null, false);

        ImageView chestImageView = (ImageView) chestView.findViewById(R.id.chestImage);
        TextView chestTextView = (TextView) chestView.findViewById(R.id.chestText);

        String resourceName = String.valueOf(chest.get("icon"));
        String name = String.valueOf(chest.get("topIconText"));
        // String.valueOf turns a missing "icon" into the text "null", so the lookup path is still
        // built.
        Bitmap bmp = ServiceLocator.getContentService().getImage("icons/chests/"+resourceName);

        chestImageView.setImageBitmap(bmp);
        chestTextView.setText(name);

        chestView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    PvPTopRewardWindow.show(chest);
                }
            }
        );

        return chestView;
    }

    /**
     * Builds one leaderboard row from a player map whose "publicName" and "score" are expected as
     * strings and whose "uid" is expected to be present.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View getPlayerView(final HashMap<String, Object> player) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout playerView = (RelativeLayout) inflater.inflate(R.layout.pvp_ratings_cell, null, false);

        ImageView playerRankImage = (ImageView) playerView.findViewById(R.id.playerRankImageN);
        TextView playerPosition = (TextView) playerView.findViewById(R.id.playerPositionN);

        // Only String and Integer values are read; any other type leaves pos at 0, and a
        // non-numeric string throws NumberFormatException.
        Object posObj = player.get("pos");
        int pos = 0;
        if (posObj instanceof String) pos = Integer.parseInt((String) posObj);
        if (posObj instanceof Integer) pos = (Integer) posObj;

        playerPosition.setText(String.valueOf(pos));

        playerRankImage.setVisibility(View.INVISIBLE);
        // Ranks 1 to 3 get their star; pos 0 from an unread value also passes this test and gets
        // the metal star from getRankImageID.
        if (pos<=3) {
            playerRankImage.setImageResource(getRankImageID(pos));
            playerRankImage.setVisibility(View.VISIBLE);
        }


        TextView playerName = (TextView) playerView.findViewById(R.id.playerNameN);
        playerName.setText(((String)player.get("publicName")).replaceAll("\n", " "));
        TextView playerScore = (TextView) playerView.findViewById(R.id.playerScoreN);
        // The score is parsed from a string and formatted with separators, e.g. "1234567" becomes
        // the grouped form from formatNumberWithComas.
        String valueStr = (String)player.get("score");
        long val = Long.valueOf(valueStr);
        String formated = AndroidHelpers.formatNumberWithComas(val);
        playerScore.setText(formated);

        final Button playerVisit = (Button) playerView.findViewById(R.id.playerVisitN);
        final ImageView greenBg = (ImageView) playerView.findViewById(R.id.green_bg);
        // The player's own row has no visit button and keeps the green background on; other rows
        // carry the uid in the button tag for onGotoFriend.
        if (player.get("uid").equals(ServiceLocator.getSocial().myRealPlayerId())) {
            playerVisit.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        } else {
            playerVisit.setVisibility(View.VISIBLE);
            playerVisit.setTag(player.get("uid"));
            playerVisit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGotoFriend((String)v.getTag());
                }
            });
            // The green background acts as a pressed highlight: it is shown on ACTION_DOWN and
            // hidden on every other action, including moves, so dragging clears it.
            playerVisit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_DOWN) {
                        CCDirector.sharedDirector().getOpenGLView().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    greenBg.setVisibility(View.VISIBLE);
                                }
                            }
                        );
                    }else{
                        CCDirector.sharedDirector().getOpenGLView().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    greenBg.setVisibility(View.INVISIBLE);
                                }
                            }
                        );
                    }

                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    return false;
                }
            });
        }

        return playerView;
    }

    /**
     * Loads the page starting at activePosition and refreshes rows, chests, counter, arrows,
     * summary row and upper text; it is used by paging, find-self and the first open without start
     * data.
     */
    public void updateAllInfo() {
        // Old rows' data is cleared at once; the views stay on screen until the posted rebuild
        // removes them.
        if (players != null) {
            players.clear();
        }
        if (chests != null) {
            chests.clear();
        }


        // Requests ELEMENTS_COUNT entries starting at activePosition; the callback may run after
        // the user has paged again.
        ServiceLocator.getPvPManager().getRanking(mPvpId, activePosition, ELEMENTS_COUNT, new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object info) {
                if (info instanceof HashMap<?,?>) {
                    HashMap<String, Object> pvpInfo = (HashMap<String, Object>) info;
                    HashMap<String, Object> newPvpInfo = (HashMap<String, Object>)pvpInfo.get("data");

                    playerScoreNum = AndroidHelpers.getLongValue(newPvpInfo.get("score"));
                    playerRankNum = AndroidHelpers.getIntValue(newPvpInfo.get("pos"));
                    players = (ArrayList<HashMap<String, Object>>) newPvpInfo.get("players");
                    // The rebuild, page counter, arrows and summary row run together in one posted
                    // runnable, so they always reflect the same response.
                    CCDirector.sharedDirector().getOpenGLView().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mPlayersLayout.removeAllViews();

                                    if (players != null) {
                                        for(HashMap<String, Object> player : players) {
                                            View playerView = getPlayerView(player);
                                            mPlayersLayout.addView(playerView);
                                        }
                                    }

                                    ((TextView) dialog().findViewById(R.id.rating_pagecount)).setText(String.format("%1$d/%2$d", activePosition / ELEMENTS_COUNT + 1, 10));

                                    refreshArrows();
                                    refreshPlayerLayout();
                                }
                            }
                    );

                    // Called right after the row rebuild is posted; its own 100 ms delay lets
                    // those rows usually exist before the offset is measured.
                    scrollTo();

                    chests = (ArrayList<HashMap<String, Object>>) newPvpInfo.get("chests");
                    CCDirector.sharedDirector().getOpenGLView().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mChestsLayout.removeAllViews();

                                    if (chests != null) {
                                        for (HashMap<String, Object> chest : chests) {
                                            View playerView = getChestView(chest);
                                            mChestsLayout.addView(playerView);
                                        }
                                    }
                                }
                            }
                    );

                    // Same rule as in createLandScapeDialog: the text shows only when the key is
                    // present, and is hidden otherwise.
                    if (newPvpInfo.containsKey(UPPER_TEXT_KEY)) {
                        upperText.setVisibility(View.VISIBLE);
                        upperText.setText(String.valueOf(newPvpInfo.get(UPPER_TEXT_KEY)));
                    } else {
                        upperText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Clears both lists and posts removal of all rows and chests; the counter and summary
            // row keep their last values.
            @Override
            public void onError() {
                if (players != null) {
                    players.clear();
                }

                if (chests != null) {
                    chests.clear();
                }

                CCDirector.sharedDirector().getOpenGLView().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                mPlayersLayout.removeAllViews();
                                mChestsLayout.removeAllViews();
                            }
                        }
                );
                // Posts the arrow update; since the lists are non-null after clearing, the error
                // text stays hidden here.
                refreshArrows();
            }
        });
    }

    /**
     * Runs on the GL thread after dismissal and undoes the window's shared state before discard().
     */
    private void closeWindow() {
        if (players!=null) {
            players.clear();
        }
        if (chests!=null) {
            chests.clear();
        }
        // The next window opens on page 1, and show() works again.
        activePosition = minPos;
        showed = false;
        ServiceLocator.getPvPManager().startUpdate();
        SoundSystem.playSound(R.raw.mouse_click);
        discard();
    }

    /**
     * Scrolls to the row given by scrollTo, estimating row height as total measured height divided
     * by row count; e.g. 25 rows measuring 2000 px give 80 px, so scrollTo 11 scrolls to y = 880.
     */
    private void scrollTo() {
        final ScrollView scrollView = (ScrollView)dialog().findViewById(R.id.scrollView1);

        // The 100 ms delay lets the posted row rebuild run first, so the child count and height
        // reflect the new page.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayersLayout.getChildCount()>0) {
                    // measure(0, 0) passes UNSPECIFIED specs, so the layout reports its full
                    // height, not the visible height of the scroll view.
                    mPlayersLayout.measure(0,0);
                    scrollView.smoothScrollTo(scrollView.getScrollX(), (scrollTo * mPlayersLayout.getMeasuredHeight()) / mPlayersLayout.getChildCount());
                }else {
                    // With no rows yet, a fixed 40 px per row is assumed.
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo * 40);
                }
            }
        }, 100);

    }

    /**
     * Star icon for a rank: gold for 1, silver for 2, bronze for 3, and the metal star for any
     * other value, including 0 or negative ranks.
     */
    public static int getRankImageID(int rank) {
        switch (rank) {
            case 1:
                return R.drawable.icon_star_gold;
            case 2:
                return R.drawable.icon_star_silver;
            case 3:
                return R.drawable.icon_star_bronze;
        }

        return R.drawable.star_metal;
    }


    /**
     * Holds the constructor arguments until the dialog build reads them; startInfo may be null.
     */
    private class Params {
        public HashMap<String, Object> startInfo;
        public String pvpId;

        public Params(HashMap<String, Object> info, String pvpId) {
            this.startInfo = info;
            this.pvpId = pvpId;
        }
    }

}
