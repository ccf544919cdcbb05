/*
 * Shows the PvP leaderboard in pages of 25 rows covering ranks 1 to 250, with a header card for
 * the current user, visit buttons on rows and a find-self jump. show requires a public name, sets
 * the static isOpen flag and posts the construction. The constructor draws the data it was given,
 * or calls reload, which asks ServiceLocator.getSoundManager().requestRatings for the page
 * starting at currentPage and rebuilds rows and arrows in a posted runnable. The arrows and
 * findSelf change currentPage and pageOffset before each reload. Dismissal runs reset, which
 * restores the static state and undoes show's calls.
 */
package com.garsanex.android.island.ac.pvp;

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
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class PvpRatingsDialog {
    private static boolean isOpen = false;
    /**
     * First rank (1-based) of the page being shown: 1, 26, 51 … 226. It is static, so it outlives
     * an instance until reset sets it back to 1. The page number is currentPage / 25 + 1; for
     * example, 51 gives page 3.
     */
    private static int currentPage = 1;

    /**
     * Header card values for the current user. myPosition 0 means unranked, and all three stay 0
     * until data arrives.
     */
    int myPosition = 0;
    long wins = 0;
    int rank = 0;

    /**
     * Rows of the current page, replaced by each response. It becomes null when a response has no
     * "players" entry, and only then does updateArrows show errorTextView.
     */
    private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
    private LinearLayout playersLayout = null;
    private Button leftButton;
    private Button rightButton;
    private TextView errorTextView;
    private Dialog dialog;
    /**
     * Number of rows below the top of the page to scroll to after the next load. findSelf sets it
     * and both arrows reset it to 0.
     */
    private int pageOffset = 0;
    private String userId;

    /**
     * data must not be null. If its "data" entry is missing, the page is fetched with reload;
     * otherwise it is drawn from the given map. updatePlayerCard runs immediately either way, so
     * on the fetch path the card shows dashes until reload's callback redraws it.
     */
    public PvpRatingsDialog( final HashMap<String, Object> data, String pUserId) {
        userId = pUserId;
        HashMap<String, Object> arenaData = (HashMap<String, Object>) data.get("data");
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_new_ratings_view);

        // Paired with onRatingsClosed in reset.
        ServiceLocator.getSoundManager().onRatingsOpened();

        playersLayout = (LinearLayout) dialog.findViewById(R.id.playersLayout);

        errorTextView = (TextView) dialog.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.INVISIBLE);

        leftButton = (Button) dialog.findViewById(R.id.arrowLeft);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });

        rightButton = (Button) dialog.findViewById(R.id.arrowRight);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Every way the dialog closes, including visitPlayer, ends here. reset is handed to
        // c.h().f().a instead of running inline.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        reset();
                    }
                });
            }
        });

        if (arenaData == null) {
            reload();
        }
        else {
            wins = CommonUtils.toLong(arenaData.get("wins"));
            myPosition = CommonUtils.toInt(arenaData.get("pos"));
            rank = CommonUtils.toInt(arenaData.get("rank"));

            players = (ArrayList<HashMap<String, Object>>) arenaData.get("players");

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    playersLayout.removeAllViews();
                    if (players != null) {
                        for (HashMap<String, Object> info : players) {
                            View viewPlayer = createPlayerRow(info);

                            playersLayout.addView(viewPlayer);
                        }
                    }

                    TextView tw = (TextView) dialog.findViewById(R.id.rating_pagecount);
                    // The page total is fixed at 10, matching the 225 and 226 clamps in the paging
                    // methods.
                    tw.setText(String.format("%1$d/%2$d", currentPage / 25 + 1, 10));

                    updateArrows();
                }
            });
        }

        updatePlayerCard();

        dialog.show();
    }

    public static void show(final HashMap<String, Object> data, final String userId) {
        if (!isOpen) {
            // Without a public name, the ratings do not open and the name dialog is shown instead.
            // isOpen stays false, so a later show can try again.
            if (!ServiceLocator.getSocialService().hasPublicName()) {
                IslandNameDialog.show(null);
            }
            else {
                // isOpen is set before the posted construction runs, so a second show in between
                // is ignored until reset clears it.
                isOpen = true;
                d.b().a(false);
                c.h().r();

                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        new PvpRatingsDialog(data, userId);
                    }
                });
            }
        }
    }

    /**
     * Medal icon for a leaderboard place: 1, 2 and 3 get gold, silver and bronze. Any other value,
     * including 0, gets the metal star.
     */
    public static int getRankIcon(int position) {
        int rankIcon;
        
        switch (position) {
            case 1: rankIcon = R.drawable.icon_star_gold; break;
            case 2: rankIcon = R.drawable.icon_star_silver; break;
            case 3: rankIcon = R.drawable.icon_star_bronze; break;
            default: rankIcon = R.drawable.star_metal; break;
        }
        
        return rankIcon;
    }

    private void updatePlayerCard() {

        ImageView rankImage = (ImageView) dialog.findViewById(R.id.playerRankImage);
        TextView positionText = (TextView) dialog.findViewById(R.id.playerPosition);
        TextView nameText = (TextView) dialog.findViewById(R.id.playerName);
        TextView scoreText = (TextView) dialog.findViewById(R.id.playerScore);
        Button findSelfButton = (Button) dialog.findViewById(R.id.playerFindSelf);

        // Only a ranked user gets a number, a find-self button and, for places 1 to 3, a medal.
        // Otherwise both position and score show a dash.
        if (myPosition > 0) {
            positionText.setText(String.valueOf(myPosition));
            rankImage.setVisibility(View.INVISIBLE);
            if (myPosition <= 3) {
                rankImage.setImageResource(getRankIcon(myPosition));
                rankImage.setVisibility(View.VISIBLE);
            }
            findSelfButton.setVisibility(View.VISIBLE);
            findSelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findSelf();
                }
            });
        }
        else {
            positionText.setText(" \u2014");
            rankImage.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.INVISIBLE);
        }
        
        ImageView pvpRankImage = (ImageView) dialog.findViewById(R.id.playerPvPRankImage);
        // The PvP rank image keeps its layout default when PvpManager returns no icon for this
        // rank.
        Bitmap rankIcon = PvpManager.getRankIcon(CommonUtils.toInt(rank));
        if ( rankIcon != null ) {
            pvpRankImage.setImageBitmap(rankIcon);
        }
        
        // Newlines in the public name are replaced with spaces.
        nameText.setText( ServiceLocator.getSocialService().getPublicName().replaceAll("\n", " ") );

        long wins_ = wins;
        if (myPosition > 0) {
            scoreText.setText(CommonUtils.formatNumber(wins_));
        }
        else {
            scoreText.setText(" \u2014");
        }
    }
    
    private void findSelf() {
        SoundManager.playEffect(R.raw.mouse_click);

        // Asks requestOwnPosition for this dialog's userId. A failure does nothing and leaves the
        // current page as it is.
        ServiceLocator.getSoundManager().requestOwnPosition( userId, new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof HashMap) {
                    HashMap resultArrived = (HashMap)result;
                    HashMap<String, Object> arenaData = (HashMap<String, Object>) resultArrived.get("data");
                    int pos = CommonUtils.toInt(arenaData.get("pos"));

                    // Ranks from 251 up lie past the last page, so a message is shown and the page
                    // does not change.
                    if (pos >= 251) {
                        Resources r = c.a.getResources();
                        MessageDialog.show(r.getString(R.string.oops), r.getString(R.string.pvpTopNot250), r.getString(R.string.buttonOkText), null);
                    }
                    else {
                        // Worked example: pos 37 gives 36 after the clamp, rounded down to page start 26,
                        // and gives pageOffset 11, so the row is 11 below the top. For pos 250,
                        // the clamp to 225 gives page start 226 with offset 24.
                        currentPage = Math.min(Math.max(0, pos - 1), 225);
                        currentPage = (currentPage / 25) * 25 + 1;
                        pageOffset = pos - currentPage;

                        reload();
                    }
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }    

    /**
     * Moves back 25 ranks, never below 1: 26 gives 1, and 1 stays 1. The offset is cleared so the
     * new page opens at its top.
     */
    private void previousPage() {
        SoundManager.playEffect(R.raw.mouse_click);
        currentPage = Math.min(Math.max(1, currentPage - 25), 225);
        pageOffset = 0;
        reload();
    }

    /**
     * Moves forward 25 ranks, capped at 226, the first rank of page 10: 201 gives 226, and 226
     * stays 226.
     */
    private void nextPage() {
        SoundManager.playEffect(R.raw.mouse_click);
        currentPage = Math.min(Math.max(1, currentPage + 25), 226);
        pageOffset = 0;
        reload();
    }

    /**
     * Works out the page from currentPage (1 gives page 1, 226 gives page 10). It greys the arrow
     * that would leave pages 1 to 10 and colors both arrows for pages in between.
     */
    private void updateArrows() {
        c.h().f().post(new Runnable() {
            public void run() {
                int page = currentPage / 25 + 1;
                if (page == 1) {
                    setButtonEnabled(leftButton, false);
                    setButtonEnabled(rightButton,true);
                }
                else if (page == 10) {
                    setButtonEnabled(leftButton, true);
                    setButtonEnabled(rightButton,false);
                }
                else if ((page > 1) && (page < 10)) {
                    setButtonEnabled(leftButton, true);
                    setButtonEnabled(rightButton, true);
                }

                if (players != null) {
                    errorTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets saturation 0 (grey) or 1 (full color) on the background drawable only. The button stays
     * clickable, and the page range is kept by the clamps in previousPage and nextPage. A null
     * button is skipped.
     */
    private void setButtonEnabled(Button button, Boolean condition) {
        int bright = condition ? 1 : 0;
        ColorMatrix grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(bright);
        ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(grayscaleMatrix);
        if (button != null) {
            button.getBackground().setColorFilter(grayscaleFilter);
        }
    }

    /**
     * The dismissal that follows the visit runs reset through the dismiss listener.
     */
    private void visitPlayer(String userId) {
        ServiceLocator.getGameController().visitIsland(userId);
        dialog.dismiss();
    }

    /**
     * Inflates one row from a player map. "pos" may be a String or an Integer; any other type
     * leaves 0, and a non-numeric String throws. "wins" and "publicName" must be Strings, and
     * "uid" must not be null.
     */
    private View createPlayerRow(HashMap<String, Object> playerInfo) {
        LayoutInflater layoutInflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout viewPlayer = (RelativeLayout) layoutInflater.inflate(R.layout.pvp_new_ratings_cell, null, false);

        ImageView rankImage = (ImageView) viewPlayer.findViewById(R.id.playerRankImageN);
        TextView positionText = (TextView) viewPlayer.findViewById(R.id.playerPositionN);

        Object playerPosition = playerInfo.get("pos");
        int position = 0;

        if (playerPosition instanceof String) {
            position = Integer.parseInt((String)playerPosition);
        }
        if (playerPosition instanceof Integer) {
            position = (Integer)playerPosition;
        }

        positionText.setText(String.valueOf(position));
        rankImage.setVisibility(View.INVISIBLE);
        // This also holds for a position left at 0, which then shows the metal star.
        if (position <= 3) {
            rankImage.setImageResource(getRankIcon(position));
            rankImage.setVisibility(View.VISIBLE);
        }

        ImageView playerPvPRankImage = (ImageView) viewPlayer.findViewById(R.id.playerPvPRankImage);
        Bitmap rankIcon = PvpManager.getRankIcon(CommonUtils.toInt(playerInfo.get("rank")));
        if ( rankIcon != null ) {
            playerPvPRankImage.setImageBitmap(rankIcon);
        }


        TextView nameText = (TextView) viewPlayer.findViewById(R.id.playerNameN);
        nameText.setText( ((String) playerInfo.get("publicName")).replaceAll("\n", " ") );

        TextView scoreText = (TextView) viewPlayer.findViewById(R.id.playerScoreN);
        long wins_ = Long.valueOf((String)playerInfo.get("wins"));
        scoreText.setText(CommonUtils.formatNumber(wins_));


        final Button visitButton = (Button) viewPlayer.findViewById(R.id.playerVisitN);
        final ImageView greenBg = (ImageView) viewPlayer.findViewById(R.id.green_bg);

        // The user's own row gets no visit button and keeps the green highlight on. Other rows
        // store the uid in the button tag for the click handler to read.
        if (playerInfo.get("uid").equals(ServiceLocator.getSocialService().getUserId())) {
            visitButton.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        }
        else {
            visitButton.setVisibility(View.VISIBLE);
            visitButton.setTag(playerInfo.get("uid"));
            visitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visitPlayer((String) v.getTag());
                }
            });
            // ACTION_DOWN shows the green highlight and any other action hides it. Returning false
            // lets the click listener still fire.
            visitButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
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

        return viewPlayer;
    }

    /**
     * Clears the rows, then requests 25 rows starting at currentPage. On success it stores the
     * header values, posts a rebuild of the rows, page counter, arrows and card, and schedules
     * scrollToSelf. A result that is not a HashMap is ignored. On failure it empties the row
     * layout and refreshes the arrows.
     */
    public void reload() {
        if (players != null) {
            players.clear();
        }

        ServiceLocator.getSoundManager().requestRatings(userId, currentPage, 25, new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof HashMap) {
                    HashMap resultArrived = (HashMap)result;
                    HashMap<String, Object> arenaData = (HashMap<String, Object>) resultArrived.get("data");

                    wins = CommonUtils.toLong(arenaData.get("wins"));
                    myPosition = CommonUtils.toInt(arenaData.get("pos"));
                    rank = CommonUtils.toInt(arenaData.get("rank"));
                    players = (ArrayList<HashMap<String, Object>>) arenaData.get("players");

                    c.h().f().post(new Runnable() {
                        public void run() {
                            playersLayout.removeAllViews();
                            if (players != null) {
                                for (HashMap<String, Object> info : players) {
                                    View viewPlayer = createPlayerRow(info);
                                    playersLayout.addView(viewPlayer);
                                }
                            }

                            TextView tw = (TextView) dialog.findViewById(R.id.rating_pagecount);
                            tw.setText(String.format("%1$d/%2$d", currentPage / 25 + 1, 10));

                            updateArrows();
                            updatePlayerCard();
                        }
                    });

                    scrollToSelf();
                }
            }

            @Override
            public void onFailure() {
                if (players != null) {
                    players.clear();
                }

                c.h().f().post(new Runnable() {
                    public void run() {
                        playersLayout.removeAllViews();
                    }
                });

                updateArrows();
            }
        });
    }

    /**
     * Undoes what show and the constructor set up. It returns the page to 1, clears isOpen so show
     * works again, and calls onRatingsClosed to pair with onRatingsOpened. It also calls
     * d.b().a(true) and c.h().s() to pair with the calls in show.
     */
    private void reset() {
        if (players != null) {
            players.clear();
        }
        currentPage = 1;
        isOpen = false;
        ServiceLocator.getSoundManager().onRatingsClosed();
        d.b().a(true);
        c.h().s();

        SoundManager.playEffect(R.raw.mouse_click);
    }

    /**
     * Scrolls to pageOffset rows after a 100 ms delay, taking the measured layout height divided
     * by the row count as the row height. For example, 2500 px over 25 rows with offset 11 scrolls
     * to 1100. With no rows it assumes 40 px per row.
     */
    private void scrollToSelf() {
        final ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( playersLayout.getChildCount() > 0 ) {
                    // measure(0, 0) passes unspecified specs, so the measured height is the rows'
                    // natural total.
                    playersLayout.measure(0, 0);
                    int h = playersLayout.getMeasuredHeight();
                    int y = h * pageOffset / playersLayout.getChildCount();

                    scrollView.smoothScrollTo(scrollView.getScrollX(), y);
                }
                else {
                    scrollView.smoothScrollTo(scrollView.getScrollX(), pageOffset * 40);
                }
            }
        }, 100);
    }

}
