/*
 * Shows a paged leaderboard dialog of up to 250 ranks, 25 per page over 10 pages, with the current
 * player's position, score and rank in a header. show uses the static opening flag to block a
 * second open and builds the dialog through c.h().f(). The constructor either renders a prefetched
 * "data" map or calls loadPage. The arrow buttons and findSelf move the static rankOffset and call
 * loadPage, whose network callback stores the header fields and players list, then rebuilds the
 * rows, header, page counter and arrow tint. Dismissing the dialog runs onDismissed, which resets
 * rankOffset to 1 and clears opening so show can run again.
 */
package com.garsanex.android.island.minigame;

import android.app.Activity;
import android.app.Dialog;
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
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class BestPlayersDialog
{
    /**
     * Set by show and cleared only in onDismissed; while it is true, further show calls do
     * nothing, so show opens at most one dialog at a time.
     */
    private static boolean opening = false;
    /**
     * First rank of the current page, kept static so it survives between dialog instances; pages
     * start at 1, 26, 51 and so on up to 226, and onDismissed puts it back to 1.
     */
    private static int rankOffset = 1;

    private Dialog dialog;
    private TextView errorText;
    private Button leftArrow;
    private Button rightArrow;

    /**
     * Header fields for the current player, filled from the "pos", "score" and "rank" entries of a
     * response; a pos of 0 or less is shown as not ranked.
     */
    int playerPos = 0;
    long playerScore = 0;
    int playerRank = 0;
    /**
     * Rows of the current page as received; each successful response replaces it, so it becomes
     * null when a response has no "players" entry, and updateArrowStates then shows the error
     * text.
     */
    private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
    private LinearLayout playersLayout = null;

    /**
     * Zero-based row on the current page to scroll to after loading; findSelf sets it to the
     * player's row and both arrows reset it to 0.
     */
    private int scrollIndex = 0;

    public static void show(final HashMap<String, Object> data)
    {
        if (!opening)
        {
            // Without a public name the name dialog opens instead and opening stays false, so a
            // later call can try again.
            if (!ServiceLocator.getSocialService().hasPublicName())
            {
                IslandNameDialog.show(null);
            }
            else
            {
                // Set before the dialog exists, so a second call that arrives before the posted
                // Runnable runs is ignored.
                opening = true;
                d.b().a(false);
                c.h().r();
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        new BestPlayersDialog(data);
                    }
                });
            }
        }
    }

    /**
     * Ranks 1, 2 and 3 get the gold, silver and bronze stars; every other value, including 0 and
     * negatives, gets the metal star.
     */
    public static int getRankIcon(int rank)
    {
        int rankIcon;
        switch (rank)
        {
            case 1:
                rankIcon = R.drawable.icon_star_gold;
                break;
            case 2:
                rankIcon = R.drawable.icon_star_silver;
                break;
            case 3:
                rankIcon = R.drawable.icon_star_bronze;
                break;
            default:
                rankIcon = R.drawable.star_metal;
                break;
        }
        return rankIcon;
    }

    /**
     * Builds the asset path from the number, e.g. rank 4 reads
     * icons/minigame_ranks/minigame_rank_4.png; both callers check the result for null before
     * using it.
     */
    public static Bitmap getRankBitmap(int rank)
    {
        return ServiceLocator.getAssetLoader().loadBitmap("icons/minigame_ranks/minigame_rank_" + rank + ".png");
    }

    public BestPlayersDialog(HashMap<String, Object> data)
    {
        // Optional prefetched page with the same shape as the "data" map of a requestTopPlayers
        // response; when it is absent the constructor fetches the page itself.
        HashMap<String, Object> eventData = (HashMap<String, Object>)data.get("data");

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.minigame_best_view);

        playersLayout = (LinearLayout)dialog.findViewById(R.id.playersLayout);
        errorText = (TextView)dialog.findViewById(R.id.errorTextView);
        // Hidden until updateArrowStates finds no players list.
        errorText.setVisibility(View.INVISIBLE);

        leftArrow = (Button)dialog.findViewById(R.id.arrowLeft);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                previousPage();
            }
        });

        rightArrow = (Button)dialog.findViewById(R.id.arrowRight);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        final Button closebutton = (Button) dialog.findViewById(R.id.closeButton);
        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        // Every dismissal, whether from the close button, visitPlayer or the system, reaches
        // onDismissed through c.h().f(), and that is where the opening flag is cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onDismissed();
                    }
                });
            }
        });

        // Without prefetched data the header fields are still zero when fillPlayerInfo runs below,
        // so the header shows dashes until loadPage's callback fills it again.
        if (eventData == null)
            loadPage();
        else
        {
            playerScore = CommonUtils.toLong(eventData.get("score"));
            playerPos = CommonUtils.toInt(eventData.get("pos"));
            playerRank = CommonUtils.toInt(eventData.get("rank"));

            players = (ArrayList<HashMap<String, Object>>)eventData.get("players");

            c.h().f().post(new Runnable() {
                @Override
                public void run()
                {
                    playersLayout.removeAllViews();

                    if(players != null) {
                        for (HashMap<String, Object> player : players) {
                            View cell = createPlayerView(player);
                            playersLayout.addView(cell);
                        }
                    }

                    TextView countText = (TextView)dialog.findViewById(R.id.rating_pagecount);
                    // The page number is rankOffset / 25 + 1, e.g. rankOffset 51 gives page 3 of a
                    // fixed total of 10.
                    countText.setText(String.format("%1$d/%2$d", rankOffset / 25 + 1, 10));

                    updateArrowStates();
                }
            });
        }

        fillPlayerInfo();

        dialog.show();
    }

    private void fillPlayerInfo() {
        final ImageView playerRankImage = (ImageView)dialog.findViewById(R.id.playerRankImage);
        final TextView playerPosition = (TextView)dialog.findViewById(R.id.playerPosition);
        final TextView playerName = (TextView)dialog.findViewById(R.id.playerName);
        final TextView playerScoreText = (TextView)dialog.findViewById(R.id.playerScore);
        final Button playerFindSelf = (Button)dialog.findViewById(R.id.playerFindSelf);

        // A position of 0 or less means the player has no place, so the header shows a dash and
        // hides both the medal icon and the find-self button.
        if (playerPos <= 0)
        {
            playerPosition.setText(" \u2014");

            playerRankImage.setVisibility(View.INVISIBLE);
            playerFindSelf.setVisibility(View.INVISIBLE);
        }
        else
        {
            playerPosition.setText(String.valueOf(playerPos));
            playerFindSelf.setVisibility(View.VISIBLE);
            // Hidden first because loadPage refills these same header views on every page, so a
            // top-3 icon from an earlier fill must not stay visible.
            playerRankImage.setVisibility(View.INVISIBLE);
            if(playerPos <= 3)
            {
                playerRankImage.setImageResource(getRankIcon(playerPos));
                playerRankImage.setVisibility(View.VISIBLE);
            }

            playerFindSelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    findSelf();
                }
            });
        }

        ImageView rankImage = (ImageView)dialog.findViewById(R.id.rankImage);
        Bitmap rank_image = getRankBitmap(CommonUtils.toInt(playerRank));
        if (rank_image != null)
            rankImage.setImageBitmap(rank_image);

        // Line breaks in the public name become spaces so the name shows on one line.
        playerName.setText(ServiceLocator.getSocialService().getPublicName().replaceAll("\n", " "));

        long score = playerScore;
        // The score is shown only when the player has a position, matching the dash in the
        // position field.
        if (playerPos > 0)
            playerScoreText.setText(CommonUtils.formatNumber(score));
        else
            playerScoreText.setText(" \u2014");
    }

    private void findSelf()
    {
        SoundManager.playEffect(R.raw.mouse_click);

        // The result is handled only when it is a HashMap; onFailure does nothing, so a failed
        // lookup leaves the current page as it is.
        ServiceLocator.getNetworkClient().requestOwnPosition(new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object object)
            {
                if (object instanceof HashMap)
                {
                    HashMap<String, Object> response = (HashMap<String, Object>)object;
                    HashMap<String, Object> eventData = (HashMap<String, Object>)response.get("data");

                    int pos = CommonUtils.toInt(eventData.get("pos"));
                    // Only ranks 1 to 250 can be paged to, so a position of 251 or more shows a
                    // message instead of loading a page.
                    if(pos >= 251)
                    {
                        Resources resources = c.a.getResources();
                        MessageDialog.show(resources.getString(R.string.oops), resources.getString(R.string.pvpTopNot250), resources.getString(R.string.buttonOkText), null);
                    }
                    else
                    {
                        int offset = 25;

                        // snap to the first rank of the page containing the player
                        rankOffset = Math.min(Math.max(1, pos), 250);
                        // Example: pos 60 gives 59/25*25+1 = 51, the third page, and pos 25 gives
                        // 1, the first page.
                        rankOffset = ((rankOffset - 1) / offset) * offset + 1;

                        // Row within the page, e.g. pos 60 on the page starting at 51 gives 9, the
                        // tenth row, which scrollToSelf turns into a pixel offset.
                        scrollIndex = pos - rankOffset;

                        loadPage();
                    }
                }
            }

            @Override
            public void onFailure()
            {
            }
        });
    }

    private void previousPage() {
        SoundManager.playEffect(R.raw.mouse_click);

        int offset = 25;
        // Steps back 25 ranks, clamped to the range 1 to 225, e.g. 26 goes to 1 and 1 stays at 1;
        // loadPage then fetches the new page.
        rankOffset = Math.min(Math.max(1, rankOffset - offset), 225);
        scrollIndex = 0;
        loadPage();
    }

    private void nextPage() {
        SoundManager.playEffect(R.raw.mouse_click);

        int offset = 25;
        // Steps forward 25 ranks but never past 226, the start of page 10, e.g. 201 goes to 226
        // and 226 stays at 226.
        rankOffset = Math.min(Math.max(1, rankOffset + offset), 226);
        scrollIndex = 0;
        loadPage();
    }

    /**
     * The arrows are only tinted, never disabled, so the clamping in previousPage and nextPage is
     * what keeps the page in range.
     */
    private void updateArrowStates()
    {
        c.h().f().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Same formula as the page counter; rankOffset 226 gives page 10, which greys out
                // the right arrow.
                int page = rankOffset / 25 + 1;

                if (page == 1)
                {
                    setArrowEnabled(leftArrow, false);
                    setArrowEnabled(rightArrow, true);
                }
                else if (page == 10)
                {
                    setArrowEnabled(leftArrow, true);
                    setArrowEnabled(rightArrow, false);
                }
                else if (page > 1 && page < 10)
                {
                    setArrowEnabled(leftArrow, true);
                    setArrowEnabled(rightArrow, true);
                }

                // The error text appears only when the last response had no players list; an empty
                // list shows no rows and no error.
                if (players != null)
                    errorText.setVisibility(View.INVISIBLE);
                else
                    errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setArrowEnabled(Button arrow, Boolean enabled)
    {
        // Saturation 1 keeps the background's normal colours, and 0 draws it in grey.
        int sat = enabled?1:0;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(sat);
        ColorMatrixColorFilter colorScale = new ColorMatrixColorFilter(matrix);

        if (arrow != null)
            arrow.getBackground().setColorFilter(colorScale);
    }

    private void visitPlayer(String uid) {
        ServiceLocator.getGameController().visitIsland(uid);
        // dismiss fires the dismiss listener, so onDismissed runs after the visit has been
        // requested.
        dialog.dismiss();
    }

    private View createPlayerView(HashMap<String, Object> playerInfo) {
        LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.minigame_best_cell, null, false);
        final ImageView playerRankImage = (ImageView)cell.findViewById(R.id.playerRankImageN);
        final TextView playerPosition = (TextView)cell.findViewById(R.id.playerPositionN);

        // The position may arrive as a String or an Integer; any other type or a missing entry
        // leaves it at 0, and a non-numeric String makes parseInt throw.
        Object pos = playerInfo.get("pos");
        int position = 0;
        if (pos instanceof  String)
            position = Integer.parseInt((String)pos);
        if(pos instanceof Integer)
            position = (Integer)pos;

        playerPosition.setText(String.valueOf(position));
        playerRankImage.setVisibility(View.INVISIBLE);
        if(position <= 3)
        {
            playerRankImage.setImageResource(getRankIcon(position));
            playerRankImage.setVisibility(View.VISIBLE);
        }

        ImageView rankImage = (ImageView)cell.findViewById(R.id.rankImage);
        Bitmap rank_image = getRankBitmap(CommonUtils.toInt(playerInfo.get("rank")));
        if (rank_image != null)
            rankImage.setImageBitmap(rank_image);

        TextView playerName = (TextView)cell.findViewById(R.id.playerNameN);
        String pub_name = (String)playerInfo.get("publicName");
        playerName.setText(pub_name.replaceAll("\n", " "));


        TextView playerScore = (TextView)cell.findViewById(R.id.playerScoreN);
        // The score must arrive as a numeric String; Long.valueOf throws NumberFormatException for
        // anything else.
        long score = Long.valueOf((String)playerInfo.get("score"));
        playerScore.setText(CommonUtils.formatNumber(score));

        final Button playerVisit = (Button)cell.findViewById(R.id.playerVisitN);
        final ImageView greenBg = (ImageView)cell.findViewById(R.id.green_bg);

        // The row for the signed-in user keeps its green background and gets no visit button.
        if (playerInfo.get("uid").equals(ServiceLocator.getSocialService().getUserId()))
        {
            playerVisit.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        }
        else
        {
            playerVisit.setVisibility(View.VISIBLE);
            playerVisit.setTag(playerInfo.get("uid"));
            playerVisit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    visitPlayer((String) v.getTag());
                }
            });
            // Pressing the visit button shows the green highlight, and any later touch action
            // hides it again; returning false leaves the event to the button, so its click
            // listener still fires.
            playerVisit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.VISIBLE);
                            }
                        });
                    else
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.INVISIBLE);
                            }
                        });

                    return false;
                }
            });
        }

        return cell;
    }

    public void loadPage()
    {
        // The old list is cleared before the request starts, and the success callback then
        // replaces it with the list from the response.
        if (players != null)
            players.clear();

        ServiceLocator.getNetworkClient().requestTopPlayers(rankOffset, 25, new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object object)
            {
                if (object instanceof HashMap)
                {
                    HashMap<String, Object> response = (HashMap<String, Object>)object;
                    HashMap<String, Object> eventData = (HashMap<String, Object>)response.get("data");

                    // Each successful page also refreshes the header fields, so the player's own
                    // entry stays current while paging.
                    playerScore = CommonUtils.toLong(eventData.get("score"));
                    playerPos = CommonUtils.toInt(eventData.get("pos"));
                    playerRank = CommonUtils.toInt(eventData.get("rank"));

                    players = (ArrayList<HashMap<String, Object>>)eventData.get("players");

                    c.h().f().post(new Runnable() {
                        @Override
                        public void run()
                        {
                            playersLayout.removeAllViews();
                            if(players != null) {
                                for (HashMap<String, Object> player : players) {
                                    View cell = createPlayerView(player);
                                    playersLayout.addView(cell);
                                }
                            }

                            TextView countText = (TextView)dialog.findViewById(R.id.rating_pagecount);
                            countText.setText(String.format("%1$d/%2$d", rankOffset / 25 + 1, 10));

                            fillPlayerInfo();
                            updateArrowStates();
                        }
                    });

                    // Called right after the rebuild is posted; scrollToSelf waits 100 ms before
                    // it measures the rows.
                    scrollToSelf();
                }
            }

            @Override
            public void onFailure()
            {
                // The cleared list is still non-null, so after a failure updateArrowStates keeps
                // the error text hidden and the page is simply empty.
                if (players != null)
                    players.clear();

                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        playersLayout.removeAllViews();
                    }
                });

                updateArrowStates();
            }
        });
    }

    private void onDismissed()
    {
        if (players != null)
            players.clear();

        // The next dialog opens again at the first page.
        rankOffset = 1;

        // Lets show open a new dialog.
        opening = false;
        d.b().a(true);
        c.h().s();

        SoundManager.playEffect(R.raw.mouse_click);
    }

    private void scrollToSelf()
    {
        final ScrollView scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playersLayout.getChildCount() > 0)
                {
                    // measure(0, 0) asks for unspecified sizes so the layout reports its full
                    // content height, and the row height is taken as that height divided by the
                    // row count; e.g. 25 rows measuring 2500 px with scrollIndex 9 scroll to 900.
                    playersLayout.measure(0, 0);
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollIndex * playersLayout.getMeasuredHeight() / playersLayout.getChildCount());
                }
                else
                {
                    // With no rows yet, 40 px per row is assumed.
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollIndex * 40);
                }
            }
        }, 100);


    }
}
