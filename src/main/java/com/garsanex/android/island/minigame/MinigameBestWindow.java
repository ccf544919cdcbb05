/*
 * Shows the minigame leaderboard in a dialog, one page of 25 rows at a time across positions 1 to
 * 250, with a strip for the current player's own place, score and rank. showWindow pauses the game
 * scene and posts construction of the window, and the dialog then fills its rows from the
 * passed-in data or from a server request. Arrow and find-self clicks move the static
 * activePosition and the scroll target, then call updateAllInfo. updateAllInfo stores the reply in
 * the fields, then posts a rebuild of the rows, the page counter, the arrows and the player strip.
 * Dismissing the dialog runs closeWindow, which resets the shared static state and resumes the
 * scene.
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
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class MinigameBestWindow extends WindowDialog
{
    /**
     * Rows per page; it is both the request size and the step used when paging.
     */
    public static final int ELEMENTS_COUNT = 25;
    /**
     * First leaderboard position of the page shown. It is static, so it carries over to the next
     * window until closeWindow sets it back to 1.
     */
    private static int activePosition = 1;
    private static final int minPos = 1;
    private static final int maxPos = 250;

    private class Params
    {
        HashMap<String, Object> startInfo;

        public Params(HashMap<String, Object> startInfo)
        {
            this.startInfo = startInfo;
        }
    }
    private Params mParams;

    /**
     * Player's own leaderboard position from the last data received; 0 or less is treated as
     * unranked in refreshPlayerLayout.
     */
    int playerRankNum = 0;
    long playerScoreNum = 0;
    int playerRank = 0;

    private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
    private LinearLayout    mPlayersLayout = null;
    /**
     * Row index within the current page to scroll to after the next load; paging sets it to 0 and
     * find-self sets it to the player's offset.
     */
    private int scrollTo = 0;

    /**
     * Guards against opening a second window. It is set in showWindow and cleared by closeWindow
     * or by a failed dialog init.
     */
    static private boolean showed = false;

    private Button btn_right;
    private Button btn_left;
    private TextView errorTextView;

    public MinigameBestWindow(HashMap<String, Object> param)
    {
        mParams = new Params(param);
        createDialog();
    }

    @Override
    public void createLandScapeDialog()
    {
        // The "data" map holds the same keys that updateAllInfo reads from a server reply; if it
        // is absent the page is fetched instead.
        HashMap<String, Object> startInfo = (HashMap<String, Object>)mParams.startInfo.get("data");
        mDialog.setContentView(R.layout.minigame_best_view);

        mPlayersLayout = (LinearLayout)mDialog.findViewById(R.id.playersLayout);
        errorTextView = (TextView) mDialog.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.INVISIBLE);
        btn_left = (Button)mDialog.findViewById(R.id.arrowLeft);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onLeftClick(); }
        });
        btn_right = (Button)mDialog.findViewById(R.id.arrowRight);
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onRightClick(); }
        });

        Button closeButton = (Button) mDialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // Dismissal from any path, including the close button and onGotoFriend, ends up here.
        // closeWindow is queued onto the OpenGL view's event queue, while discard runs at once.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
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

        if (startInfo == null)
        {
            updateAllInfo();
        }
        else
        {
            // Preloaded data skips the first request, so the fields are filled straight from it.
            playerScoreNum = AndroidHelpers.getLongValue(startInfo.get("score"));
            playerRankNum = AndroidHelpers.getIntValue(startInfo.get("pos"));
            playerRank = AndroidHelpers.getIntValue(startInfo.get("rank"));
            players = (ArrayList<HashMap<String, Object>>) startInfo.get("players");

            //После показа диалога нужно перерисовать
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    mPlayersLayout.removeAllViews();
                    if (players != null)
                    {
                        for (HashMap<String, Object> curr : players)
                        {
                            View element = getPlayerView(curr);
                            mPlayersLayout.addView(element);
                        }
                    }

                    TextView pagecount = (TextView)mDialog.findViewById(R.id.rating_pagecount);
                    // The second number is fixed at 10, which matches the (250 - 1 + 1) / 25 used
                    // in updateAllInfo.
                    pagecount.setText(String.format("%1$d/%2$d", activePosition / ELEMENTS_COUNT + 1, 10));
                    refreshArrows();
                }
            });
        }

        // At this point the fields may still hold defaults (rank 0), so the strip shows dashes
        // until a posted refresh or a reply updates it.
        refreshPlayerLayout();
        mDialog.show();
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        // Clears the guard so a later showWindow call can try again after the dialog failed to
        // build.
        showed = false;
    }

    public static void showWindow(final HashMap<String, Object> info)
    {
        if(showed)
        {
            return;
        }
        // Unregistered players get the registration window instead, and the game stays unpaused.
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            RegisterWindow.show(null);
            return;
        }
        showed = true;
        // Touch dispatch and the director stay off until closeWindow turns them back on.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new MinigameBestWindow(info);
            }
        });
    }

    /**
     * Ranks 1 to 3 get gold, silver and bronze stars; any other value falls through to the metal
     * star.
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

    public static Bitmap getRankImageBitmap(int rank) {
        // The asset path is built from the rank number; for example, rank 3 gives
        // icons/minigame_ranks/minigame_rank_3.png.
        return ServiceLocator.getContentService().getImage("icons/minigame_ranks/minigame_rank_" + rank + ".png");
    }

    private void refreshPlayerLayout()
    {
        ImageView playerRankImage = (ImageView) mDialog.findViewById(R.id.playerRankImage);
        TextView playerPosition = (TextView) mDialog.findViewById(R.id.playerPosition);

        TextView playerName = (TextView) mDialog.findViewById(R.id.playerName);
        TextView playerScore = (TextView) mDialog.findViewById(R.id.playerScore);
        Button findSelfButton = (Button) mDialog.findViewById(R.id.playerFindSelf);

        // An unranked player gets dashes for position and score, and the find-self button is
        // hidden, since there is no row to jump to.
        if (playerRankNum <= 0) {
            playerPosition.setText(" —");
            playerRankImage.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.INVISIBLE);
        } else {
            playerPosition.setText(String.valueOf(playerRankNum));
            // The rank star is hidden first and shown again only for the top three places.
            playerRankImage.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.VISIBLE);
            if (playerRankNum <= 3) {
                playerRankImage.setImageResource(getRankImageID(playerRankNum));
                playerRankImage.setVisibility(View.VISIBLE);
            }
            findSelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFindSelfClick();
                }
            });
        }

        ImageView playerAchievementImage = (ImageView) mDialog.findViewById(R.id.rankImage);
        Bitmap bmp = getRankImageBitmap(AndroidHelpers.getIntValue(playerRank));
        // If no bitmap comes back, the image view keeps whatever the layout gave it.
        if (bmp != null)
            playerAchievementImage.setImageBitmap(bmp);
        // Newlines in the public name are swapped for spaces, so the name stays on one line.
        playerName.setText(ServiceLocator.getSocial().myPublicName().replaceAll("\n", " "));

        long playerScoreWas = playerScoreNum;
        if (playerRankNum > 0)
            playerScore.setText(AndroidHelpers.formatNumberWithComas(playerScoreWas));
        else
            playerScore.setText(" —");
    }

    private void onFindSelfClick()
    {
        // Asks the server for the player's current position, then loads the page that holds it.
        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getMiniGameManager().getMinigameRankPos(new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof HashMap)
                {
                    HashMap<String, Object> resp = (HashMap<String, Object>)response;
                    HashMap<String, Object> data = (HashMap<String, Object>) resp.get("data");
                    int n = AndroidHelpers.getIntValue(data.get("pos"));
                    // Positions past 250 are outside the list, so an alert is shown and the page
                    // stays as it is.
                    if (n >= 251) {
                        Resources res = CCDirector.theApp.getResources();
                        AlertLayer.showAlert(res.getString(R.string.oops),
                                res.getString(R.string.pvpTopNot250),
                                res.getString(R.string.buttonOkText), null);
                    } else {
                        // Clamp to 1..250, then snap down to a multiple of 25 plus 1. For example,
                        // n = 130 gives 129/25*25+1 = 126, and scrollTo becomes 4, which is the
                        // row index within the page. Note that n = 250 snaps to 226, so scrollTo
                        // is 24.
                        activePosition = Math.min(Math.max(minPos, n), maxPos);
                        activePosition = (activePosition - 1) / ELEMENTS_COUNT * ELEMENTS_COUNT + 1;
                        // Uses the unclamped n, so for n below 1 the offset comes out negative.
                        scrollTo = n - activePosition;
                        updateAllInfo();
                    }
                }
            }

            // A failed position request is ignored; nothing on screen changes.
            @Override
            public void onError()
            {

            }
        });
    }

    private void onLeftClick()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        // Moves one page back, never below 1. For example, 26 becomes 1, and 1 stays 1.
        activePosition = Math.min(Math.max(minPos, activePosition - ELEMENTS_COUNT), maxPos - ELEMENTS_COUNT);
        scrollTo = 0;
        updateAllInfo();
    }

    private void onRightClick()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        // Moves one page forward, capped at 226, the start of the last page. For example, 201
        // becomes 226, and 226 stays 226.
        activePosition = Math.min(Math.max(minPos, activePosition + ELEMENTS_COUNT), maxPos - ELEMENTS_COUNT + 1);
        scrollTo = 0;
        updateAllInfo();
    }

    private void refreshArrows()
    {
        // Posted to the view's thread because it touches widgets and may be called from a request
        // callback.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run()
            {
                // Same page formula as the counter: activePosition 1 gives page 1, 26 gives page 2
                // and 226 gives page 10. The left arrow is greyed on the first page and the right
                // arrow on the last.
                int pageCount = activePosition / ELEMENTS_COUNT + 1;
                if(pageCount == 1)
                {
                    setButtonEnabledUsingAlpha(btn_left, false);
                    setButtonEnabledUsingAlpha(btn_right, true);
                }
                else if(pageCount == 10)
                {
                    setButtonEnabledUsingAlpha(btn_left, true);
                    setButtonEnabledUsingAlpha(btn_right, false);
                }
                else if(pageCount > 1 && pageCount < 10)
                {
                    setButtonEnabledUsingAlpha(btn_left, true);
                    setButtonEnabledUsingAlpha(btn_right, true);
                }

                // The error text shows only when the last response had no players list.
                if (players!= null)
                    errorTextView.setVisibility(View.INVISIBLE);
                else
                    errorTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    // A disabled button gets a fully desaturated background
    private void setButtonEnabledUsingAlpha(Button imageButton, Boolean isEnabled)
    {
        // A saturation of 1 leaves the colours as they are, while 0 turns them to grey. The same
        // filter object replaces any earlier one on the background drawable.
        int i  = isEnabled ? 1 : 0;
        ColorMatrix brightnessMatrix = new ColorMatrix();
        brightnessMatrix.setSaturation(i);
        ColorMatrixColorFilter filterInvert = new ColorMatrixColorFilter(brightnessMatrix);
        if(imageButton != null)
            imageButton.getBackground().setColorFilter(filterInvert);
    }

    private void onGotoFriend(final String friendId)
    {
        // Asks the game to visit that player, then closes the leaderboard, which goes through the
        // dismiss listener and closeWindow.
        ServiceLocator.getGameService().gotoPlayer(friendId);

        mDialog.dismiss();
    }

    private View getPlayerView(HashMap<String, Object> curr)
    {
        // Each row is inflated from minigame_best_cell with no parent, and the caller adds it to
        // mPlayersLayout.
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout playerLayout = (RelativeLayout)inflater.inflate(R.layout.minigame_best_cell, null, false);
        final ImageView greenBg = (ImageView)playerLayout.findViewById(R.id.green_bg);
        ImageView playerRankImage = (ImageView)playerLayout.findViewById(R.id.playerRankImageN);
        TextView playerPosition = (TextView)playerLayout.findViewById(R.id.playerPositionN);
        // The position can come as a String or an Integer; any other type leaves index at 0.
        Object posStr = curr.get("pos");

        int index = 0;
        if (posStr instanceof  String)
        {
            index =  Integer.parseInt((String)posStr);
        }
        if (posStr instanceof  Integer)
        {
            index = (Integer) posStr;
        }

        playerPosition.setText(String.valueOf(index));
        playerRankImage.setVisibility(View.INVISIBLE);
        // Any index of 3 or less passes this test, so 0 also gets an image, which getRankImageID
        // maps to the metal star.
        if (index <= 3) {
            playerRankImage.setImageResource(getRankImageID(index));
            playerRankImage.setVisibility(View.VISIBLE);
        }

        ImageView playerAchievementImage = (ImageView)playerLayout.findViewById(R.id.rankImage);
        Bitmap bmp = getRankImageBitmap(AndroidHelpers.getIntValue(curr.get("rank")));
        if (bmp != null)
            playerAchievementImage.setImageBitmap(bmp);
        ((TextView)playerLayout.findViewById(R.id.playerNameN)).setText(((String) curr.get("publicName")).replaceAll("\n", " "));
        ((TextView)playerLayout.findViewById(R.id.playerScoreN)).setText(AndroidHelpers.formatNumberWithComas(Long.valueOf((String) curr.get("score"))));
        Button playerVisitN = (Button)playerLayout.findViewById(R.id.playerVisitN);

        // The player's own row is marked with the green background and gets no visit button.
        if(curr.get("uid").equals(ServiceLocator.getSocial().myRealPlayerId()))
        {
            playerVisitN.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        }
        else
        {
            playerVisitN.setVisibility(View.VISIBLE);
            // The uid is stored on the button and read back in the click listener, so each row
            // visits its own player.
            playerVisitN.setTag(curr.get("uid"));
            playerVisitN.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    onGotoFriend((String)view.getTag());
                }
            });

            // The green background works as a press highlight: it shows on ACTION_DOWN and hides
            // on any other action. Returning false lets the click listener still fire.
            playerVisitN.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN)
                    {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                greenBg.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
                    {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                greenBg.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    return false;
                }
            });
        }

        return  playerLayout;
    }

    public void updateAllInfo()
    {
        // Clears the old list before the request, so the error path sees an empty list.
        if (players != null)players.clear();

        // Requests ELEMENTS_COUNT rows starting at activePosition; the reply also carries the
        // player's own score, position and rank.
        ServiceLocator.getMiniGameManager().getMinigameRankList(activePosition, ELEMENTS_COUNT, new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onSuccess(Object response)
            {
                if(response instanceof HashMap)
                {
                    HashMap<String, Object> resp = (HashMap<String, Object>)response;
                    HashMap<String, Object> startInfo = (HashMap<String, Object>)resp.get("data");

                    playerScoreNum = AndroidHelpers.getLongValue(startInfo.get("score"));
                    playerRankNum = AndroidHelpers.getIntValue(startInfo.get("pos"));
                    playerRank = AndroidHelpers.getIntValue(startInfo.get("rank"));
                    players = (ArrayList<HashMap<String, Object>>) startInfo.get("players");

                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            mPlayersLayout.removeAllViews();
                            if (players != null) {
                                for (HashMap<String, Object> curr : players) {
                                    View element = getPlayerView(curr);
                                    mPlayersLayout.addView(element);
                                }
                            }

                            TextView pagecount = (TextView) mDialog.findViewById(R.id.rating_pagecount);
                            // The total is (250 - 1 + 1) / 25 = 10 pages.
                            pagecount.setText(String.format("%1$d/%2$d", activePosition / ELEMENTS_COUNT + 1, (maxPos - minPos + 1) / ELEMENTS_COUNT));
                            refreshArrows();
                            refreshPlayerLayout();
                        }
                    });
                    // Called from the callback right after posting the rebuild; scrollTo delays
                    // its own work by 100 ms.
                    scrollTo();
                }
            }

            @Override
            public void onError()
            {
                // On failure the rows are removed but the player strip and page counter keep their
                // old values.
                if (players != null)players.clear();
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        mPlayersLayout.removeAllViews();
                    }
                });
                refreshArrows();
            }
        });
    }

    private void closeWindow()
    {
        if (players != null)players.clear();
        // Resetting the static page means the next window opens on page 1.
        activePosition = 1;
        showed = false;
        // Undoes the pause and touch block set in showWindow.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void scrollTo()
    {
        final ScrollView scrollView = (ScrollView)mDialog.findViewById(R.id.scrollView1);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The row height is estimated as total height divided by the number of rows. For
                // example, 25 rows measuring 1000 px give 40 px a row, so scrollTo = 4 scrolls to
                // 160 px.
                if (mPlayersLayout.getChildCount() > 0)
                {
                    mPlayersLayout.measure(0, 0);
                    int realsize = mPlayersLayout.getMeasuredHeight();
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo * realsize / mPlayersLayout.getChildCount());
                }
                else
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo * 40);
            }
        }, 100);
    }
}
