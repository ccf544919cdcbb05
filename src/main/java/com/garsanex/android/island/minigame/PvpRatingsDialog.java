/*
 * Shows a leaderboard dialog in pages of 25 ranks, ten pages covering ranks 1 to 250, with the
 * current player's own row, reward chest icons and a countdown for the rating week. The static
 * show() method lets only one dialog open at a time and builds it through a posted runnable. The
 * constructor either renders the data it is given or asks the ratings manager for the page at
 * rankOffset. The arrow buttons and the find-self button move the static rankOffset and call
 * loadRatings, whose callback replaces the shared fields and rebuilds the rows. Dismissing the
 * dialog runs cleanup, which stops the one-second timer and resets the static state so the next
 * show() starts on page one.
 */
package com.garsanex.android.island.minigame;

import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.ac.pvp.RewardInfoDialog;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class PvpRatingsDialog {
    /**
     * Set by show() and cleared only in cleanup, so a second show() call while a dialog is open or
     * being built does nothing.
     */
    private static boolean opening = false;
    /**
     * First rank of the page on screen, kept static so it is shared by every instance; stays of
     * the form 25k+1 (1, 26, ..., 226) and is reset to 1 in cleanup.
     */
    private static int rankOffset = 1;
    private Dialog dialog;
    private TextView errorText;
    private TextView messageText;
    private Button leftArrow;
    private Button rightArrow;
    private TextView clockText;
    /**
     * Remaining time of the rating week; updateTimer lowers it by one each second, so it is
     * handled as seconds, and a value of zero or below hides the timer.
     */
    private int weekTimeLeft;
    private RelativeLayout weekTimerLayout;
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Player's own rank and score from the latest response; a rank of zero or below means the
     * player has no rank and shows dashes.
     */
    int playerPos = 0;
    long playerScore = 0;

    private static String ratingTextKey = "ratingText";

    private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> chests = new ArrayList<HashMap<String, Object>>();
    private LinearLayout playersLayout = null;
    private LinearLayout chestsLayout = null;
    /**
     * Row within the current page that scrollToSelf scrolls to; findSelf sets it and the arrow
     * handlers reset it to 0.
     */
    private int scrollIndex = 0;

    /**
     * Params whose "data" entry, when present, is rendered directly without a request; otherwise
     * the page at rankOffset is fetched.
     */
    public PvpRatingsDialog(HashMap<String, Object> params) {
        HashMap data = (HashMap) params.get("data");
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.minigame_ratings_view);
        // Paired with onDialogClosed in cleanup, which runs only once the dialog is dismissed.
        ServiceLocator.getGameController().onDialogOpened();
        playersLayout = (LinearLayout)dialog.findViewById(R.id.playersLayout);
        chestsLayout = (LinearLayout)dialog.findViewById(R.id.chestsLayout);

        errorText = (TextView) dialog.findViewById(R.id.errorTextView);
        errorText.setVisibility(View.INVISIBLE);
        messageText = (TextView) dialog.findViewById(R.id.text);

        leftArrow = (Button) dialog.findViewById(R.id.arrowLeft);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousPage();
            }
        });

        rightArrow = (Button) dialog.findViewById(R.id.arrowRight);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
            }
        });

        clockText = (TextView)dialog.findViewById(R.id.clockText);
        weekTimerLayout = (RelativeLayout)dialog.findViewById(R.id.rating_week_timer_layout);

        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Every way of closing, including the close button and visitPlayer, goes through dismiss,
        // so cleanup always runs and clears the opening flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The cleanup call is handed to c.h().f() rather than being called directly in the
                // listener.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        PvpRatingsDialog.this.cleanup();
                    }
                });
            }
        });

        if (data == null) {
        	loadRatings();
        } else {
            // Same handling as the success path of loadRatings, but the rows come from the
            // supplied data and no scrollToSelf is done.
            weekTimeLeft = CommonUtils.toInt(data.get("ratingWeekTime"));
            if (weekTimeLeft <= 0) {
                weekTimerLayout.setVisibility(View.GONE);
            } else {
                weekTimerLayout.setVisibility(View.VISIBLE);
            }

            playerScore = CommonUtils.toLong(data.get("score"));
            playerPos = CommonUtils.toInt(data.get("pos"));

            players = (ArrayList<HashMap<String, Object>>) data.get("players");
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    playersLayout.removeAllViews();
                    if (players != null) {
                        for (HashMap player : players) {
                            View item = createPlayerView(player);
                            playersLayout.addView(item);
                        }
                    }
                    TextView pageCountText = (TextView)dialog.findViewById(R.id.rating_pagecount);
                    // The page number comes from rankOffset: 1/25+1 = 1 and 226/25+1 = 10; the
                    // total is fixed at 10 pages.
                    pageCountText.setText(String.format("%1$d/%2$d", rankOffset / 25 + 1, 10));
                    updateArrowStates();
                }
            });

            chests = (ArrayList<HashMap<String, Object>>) data.get("chests");
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    chestsLayout.removeAllViews();
                    if (chests != null) {
                        for (HashMap chest : chests) {
                            View chestView = createChestView(chest);
                            chestsLayout.addView(chestView);
                        }
                    }
                }
            });

            // A finished week (no time left) overrides any server text with the last-week message;
            // server text is shown only while the week runs.
            if (weekTimeLeft <= 0) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.minigame_last_week_text);
            } else if (data.containsKey(ratingTextKey)) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(String.valueOf(data.get(ratingTextKey)));
            } else {
                messageText.setVisibility(View.INVISIBLE);
            }
        }

        updatePlayerInfo();

        // Timer
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    /**
     * Opens the dialog unless one is already open; a player without a public name is sent to the
     * name dialog instead and no ratings are shown.
     */
    public static void show(final HashMap<String, Object> data) {
        if ( !PvpRatingsDialog.opening ) {
            if (!ServiceLocator.getProfile().hasPublicName() ) {
                IslandNameDialog.show(null);
            } else {
                // Set before the post so that repeated taps before the constructor runs do not
                // build a second dialog.
                PvpRatingsDialog.opening = true;
                org.cocos2d.c.d.b().a(false);
                c.h().r();
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        new PvpRatingsDialog(data);
                    }
                });
            }
        }
    }

    /**
     * Maps ranks 1, 2 and 3 to gold, silver and bronze stars; any other value, including 0 or a
     * negative, gets the metal star.
     */
    public static int getRankIcon(int position) {
        int imgId;
        switch (position) {
            case 1: {
                imgId = R.drawable.icon_star_gold;
                break;
            }
            case 2: {
                imgId = R.drawable.icon_star_silver;
                break;
            }
            case 3: {
                imgId = R.drawable.icon_star_bronze;
                break;
            }
            default: {
                imgId = R.drawable.star_metal;
                break;
            }
        }

        return imgId;
    }

    /**
     * Called from the executor thread each second; view changes are handed to runOnUiThread
     * because the views must not be touched from that thread.
     */
    private void updateTimer() {
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (weekTimeLeft > 0) {
                    // The displayed value is formatted before the decrement, so a week with 3
                    // seconds left shows 3, 2, 1 and then hides the timer on the next tick.
                    String wholeText = IslandUtils.formatDuration(weekTimeLeft);
                    clockText.setText(wholeText);
                    weekTimeLeft--;
                } else {
                    if (weekTimerLayout.getVisibility() == View.VISIBLE) {
                        weekTimerLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Refreshes the header row for the current player from playerPos and playerScore; it runs once
     * in the constructor and again after each page is loaded.
     */
    private void updatePlayerInfo() {
        ImageView playerRankImage = (ImageView) dialog.findViewById(R.id.playerRankImage);
        TextView playerPosition = (TextView) dialog.findViewById(R.id.playerPosition);
        TextView playerName = (TextView) dialog.findViewById(R.id.playerName);
        // This local shadows the playerScore field, which is why the field is read below through
        // PvpRatingsDialog.this.
        TextView playerScore = (TextView) dialog.findViewById(R.id.playerScore);
        Button findSelfButton = (Button) dialog.findViewById(R.id.playerFindSelf);

        // With no rank, the rank icon and the find-self button are hidden, since there is no page
        // to jump to.
        if ( playerPos <= 0 ) {
            playerPosition.setText(" \u2014");
            playerRankImage.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.INVISIBLE);
        } else {
            playerPosition.setText(String.valueOf(playerPos));
            // Hidden first so that a rank above 3 after an earlier top-3 rank does not keep the
            // old star.
            playerRankImage.setVisibility(View.INVISIBLE);
            if (playerPos <= 3) {
                playerRankImage.setImageResource(getRankIcon(playerPos));
                playerRankImage.setVisibility(View.VISIBLE);
            }
            findSelfButton.setVisibility(View.VISIBLE);
            // A new listener replaces the old one on each refresh, so repeated calls do not stack
            // handlers.
            findSelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PvpRatingsDialog.this.findSelf();
                }
            });
        }
        playerName.setText(ServiceLocator.getProfile().getPublicName().replaceAll("\n", " "));
        long score = PvpRatingsDialog.this.playerScore;
        if ( playerPos > 0 )
        {
            playerScore.setText(CommonUtils.formatNumber(score));
        } else {
            playerScore.setText(" \u2014");
        }        
    }

    /**
     * Asks the server for the player's rank and jumps to the page that holds it; ranks beyond 250
     * fall outside the ten pages, so a message is shown instead.
     */
    private void findSelf() {
        SoundManager.playEffect(R.raw.mouse_click);

        ServiceLocator.getRatingsManager().requestPlayerPosition(new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object result) {
                if ( result instanceof HashMap ) {
                    HashMap response = (HashMap)result;
                    HashMap data = (HashMap) response.get("data");
                    int pos = CommonUtils.toInt(data.get("pos"));

                    if (pos >= 251) {
                        Resources res = c.a.getResources();
                        MessageDialog.show(res.getString(R.string.oops), res.getString(R.string.pvpTopNot250),
                                res.getString(R.string.buttonOkText), null);
                    } else {
                        // align to the first rank of the 25-rank page that holds pos
                        rankOffset = Math.min(Math.max(1, pos), 250);
                        // Integer division rounds down to the page start: pos 60 gives
                        // ((60-1)/25)*25+1 = 51, and scrollIndex 60-51 = 9 puts the player on the
                        // tenth row of page 3.
                        rankOffset = ((rankOffset - 1) / 25) * 25 + 1;
                        scrollIndex = pos - rankOffset;
                        loadRatings();
                    }
                }
            }

            // A failed request leaves the current page and scroll position unchanged.
            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Moves one page back, never below rank 1: from 26 the offset goes to 1, and from 1 it stays
     * at 1.
     */
    private void previousPage() {
        SoundManager.playEffect(R.raw.mouse_click);
        rankOffset = Math.min(Math.max(1, rankOffset - 25), 225);
        scrollIndex = 0;
        loadRatings();
    }

    /**
     * Moves one page forward, capped at 226, the start of page 10: from 201 it goes to 226, and
     * from 226 it stays at 226.
     */
    private void nextPage() {
        SoundManager.playEffect(R.raw.mouse_click);
        rankOffset = Math.min(Math.max(1, rankOffset + 25), 226);
        scrollIndex = 0;
        loadRatings();
    }

    /**
     * Grays out the arrow that would leave the 1..10 page range; it also shows the error text when
     * the last response carried no players list.
     */
    private void updateArrowStates() {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                int curPage = rankOffset / 25 + 1;
                if (curPage == 1) {
                    setArrowEnabled(leftArrow, false);
                    setArrowEnabled(rightArrow, true);
                } else if (curPage == 10) {
                    setArrowEnabled(leftArrow, true);
                    setArrowEnabled(rightArrow, false);
                } else if (curPage > 1 && curPage < 10) {
                    setArrowEnabled(leftArrow, true);
                    setArrowEnabled(rightArrow, true);
                }

                if (players != null) {
                    errorText.setVisibility(View.INVISIBLE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Gives the button background a saturation of 1 (normal colours) or 0 (grayscale); this
     * changes only the look, so the click listener stays active and the clamps in previousPage and
     * nextPage keep the offset in range.
     */
    private void setArrowEnabled(Button arrowBtn, Boolean enable) {
        int satCoef = (enable ? 1 : 0);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(satCoef);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        if (arrowBtn != null) {
            arrowBtn.getBackground().setColorFilter(filter);
        }
    }

    /**
     * Dismissing after starting the visit also runs cleanup through the dismiss listener.
     */
    private void visitPlayer(String playerID) {
        ServiceLocator.getVisitManager().visitPlayer(playerID);
        dialog.dismiss();
    }

    /**
     * Builds one chest cell whose image is loaded from "icons/chests/" plus the chest's icon
     * entry; tapping it opens the reward info for that same map.
     */
    private View createChestView(final HashMap<String, Object> chest) {
        RelativeLayout chestItem = null;

        Context appContext = c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId = R.layout.pvp_ratings_chest_cell;
        chestItem = (RelativeLayout)inflater.inflate(resId, null, false);
        ImageView chestImageView = (ImageView)chestItem.findViewById(R.id.chestImage);
        TextView chestTextView = (TextView)chestItem.findViewById(R.id.chestText);

        // String.valueOf turns a missing entry into the text "null" rather than throwing.
        String iconFile = String.valueOf(chest.get("icon"));
        String iconText = String.valueOf(chest.get("topIconText"));

        Bitmap iconBmp = ServiceLocator.getResourceManager().getBitmap("icons/chests/" + iconFile);
        chestImageView.setImageBitmap(iconBmp);
        chestTextView.setText(iconText);
        chestItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                RewardInfoDialog.show(chest);
            }
        });
        return chestItem;
    }

    /**
     * Builds one leaderboard row; the map must hold publicName and score as Strings and a non-null
     * uid, or the casts and the equals call throw.
     */
    private View createPlayerView(final HashMap<String, Object> player) {
        RelativeLayout playerItem = null;

        Context appContext = c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId = R.layout.pvp_ratings_cell;
        playerItem = (RelativeLayout)inflater.inflate(resId, null, false);

        ImageView rankImageView = (ImageView)playerItem.findViewById(R.id.playerRankImageN);
        TextView playerPositionView = (TextView)playerItem.findViewById(R.id.playerPositionN);
        // The rank may come as a String or an Integer; any other type leaves it at 0, and such a
        // row then shows the metal star because 0 is at most 3.
        Object posObj = player.get("pos");
        int posInt = 0;
        if ( posObj instanceof String ) {
            posInt = Integer.parseInt((String)posObj);
        }
        if ( posObj instanceof Integer ) {
            posInt = (Integer)posObj;
        }
        playerPositionView.setText(String.valueOf(posInt));
        rankImageView.setVisibility(View.INVISIBLE);
        if ( posInt <= 3 ) {
            rankImageView.setImageResource(getRankIcon(posInt));
            rankImageView.setVisibility(View.VISIBLE);
        }

        TextView playerNameView = (TextView)playerItem.findViewById(R.id.playerNameN);
        playerNameView.setText(((String)player.get("publicName")).replaceAll("\n", " "));

        TextView playerScoreView = (TextView)playerItem.findViewById(R.id.playerScoreN);
        // Score arrives as a decimal string and is parsed to a long before formatting, so a
        // non-numeric value throws.
        String scoreString = CommonUtils.formatNumber(Long.valueOf((String)player.get("score")));
        playerScoreView.setText(scoreString);

        Button visitButton = (Button)playerItem.findViewById(R.id.playerVisitN);
        final ImageView greenBg = (ImageView)playerItem.findViewById(R.id.green_bg);
        // The player's own row is highlighted in green and has no visit button, since visiting
        // oneself is not offered.
        if ( player.get("uid").equals(ServiceLocator.getProfile().getUid()) ) {
            visitButton.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        } else {
            visitButton.setVisibility(View.VISIBLE);
            visitButton.setTag(player.get("uid"));
            visitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String playerID = (String) view.getTag();
                    PvpRatingsDialog.this.visitPlayer(playerID);
                }
            });
            // Shows the green highlight while the button is pressed and hides it on any other
            // action; returning false lets the click listener still fire.
            visitButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        c.h().f().post(new Runnable() {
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
        
        return playerItem;
    }

    /**
     * Requests 25 ranks starting at rankOffset and replaces the shared fields with the response;
     * the row rebuild, page label, arrows and header refresh are posted together.
     */
    public void loadRatings() {
        // Clearing first means that a page turn during the request does not leave the old rows in
        // the lists.
        if (players != null) {
            players.clear();
        }
        if (chests != null) {
            chests.clear();
        }
        ServiceLocator.getRatingsManager().requestRatings(rankOffset, 25, new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object result) {
                if ( result instanceof HashMap ) {
                    HashMap response = (HashMap)result;
                    HashMap data = (HashMap) response.get("data");
                    PvpRatingsDialog.this.weekTimeLeft = CommonUtils.toInt(data.get("ratingWeekTime"));
                    if (PvpRatingsDialog.this.weekTimeLeft <= 0) {
                        weekTimerLayout.setVisibility(View.GONE);
                    } else {
                        weekTimerLayout.setVisibility(View.VISIBLE);
                    }
                    playerScore = CommonUtils.toLong(data.get("score"));
                    playerPos = CommonUtils.toInt(data.get("pos"));


                    // The fields are replaced by the response's own lists, so a response without
                    // "players" leaves players null, and updateArrowStates then shows the error
                    // text.
                    players = (ArrayList<HashMap<String, Object>>) data.get("players");
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            playersLayout.removeAllViews();
                            if (players != null) {
                                for (HashMap player : players) {
                                    View item = createPlayerView(player);
                                    playersLayout.addView(item);
                                }
                            }
                            TextView pageCountText = (TextView)dialog.findViewById(R.id.rating_pagecount);
                            pageCountText.setText(String.format("%1$d/%2$d", rankOffset / 25 + 1, 10));
                            updateArrowStates();
                            updatePlayerInfo();
                        }
                    });
                    // Called after the row rebuild has been posted; scrollToSelf waits 100 ms
                    // before reading the row count.
                    scrollToSelf();

                    chests = (ArrayList<HashMap<String, Object>>) data.get("chests");
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            chestsLayout.removeAllViews();
                            if (chests != null) {
                                for (HashMap chest : chests) {
                                    View chestView = PvpRatingsDialog.this.createChestView(chest);
                                    chestsLayout.addView(chestView);
                                }
                            }
                        }
                    });
                    if (weekTimeLeft <= 0) {
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText(R.string.minigame_last_week_text);
                    } else if (data.containsKey(ratingTextKey)) {
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText(String.valueOf(data.get(ratingTextKey)));
                    } else {
                        messageText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Clears both lists and their views; since the lists are cleared rather than set to
            // null, the error text is only shown if players was already null.
            @Override
            public void onFailure() {
                if (players != null) {
                    players.clear();
                }
                if (chests != null) {
                    chests.clear();
                }
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        playersLayout.removeAllViews();
                        chestsLayout.removeAllViews();
                    }
                });
                updateArrowStates();
            }
        });
    }

    /**
     * Undoes what show() and the constructor set up: stops the timer, resets the page to 1 and
     * clears the opening flag so the next show() can open.
     */
    private void cleanup() {
        if (players != null) {
            players.clear();
        }
        if (chests != null) {
            chests.clear();
        }
        if (timerExecutor != null)
        {
            // shutdownNow stops further ticks, so updateTimer does not touch the views of a
            // dismissed dialog.
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        rankOffset = 1;
        PvpRatingsDialog.opening = false;
        ServiceLocator.getGameController().onDialogClosed();
        org.cocos2d.c.d.b().a(true);
        c.h().s();
        SoundManager.playEffect(R.raw.mouse_click);
    }

    /**
     * Scrolls the list to row scrollIndex after a 100 ms delay, estimating row height from the
     * measured list.
     */
    private void scrollToSelf() {
        final ScrollView scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // row height is estimated from the measured list height
                if (playersLayout.getChildCount() > 0) {
                    playersLayout.measure(0, 0);
                    int height = playersLayout.getMeasuredHeight();
                    // Each row is taken to be equally tall: 25 rows measuring 1000 px give 40 px
                    // per row, so scrollIndex 9 scrolls to 360.
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollIndex * height / (playersLayout.getChildCount()));
                } else {
                    // With no rows yet, a fixed 40 px per row is used instead.
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollIndex * 40);
                }
            }
        }, 100);
    }
}
