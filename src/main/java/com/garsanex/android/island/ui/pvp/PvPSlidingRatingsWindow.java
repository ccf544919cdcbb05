/*
 * Builds a full-screen overlay showing the local player's rating row above a list of other players
 * sorted by position, then plays a chain of animations and removes the overlay on a timer. The
 * chain runs in a fixed order: playAnimation slides the panel in, its end starts
 * playRotateAnimation, and that animation's end starts playCloseAnimation. Separately, a Timer
 * removes the overlay through closeView 6000 ms after construction. Three static entry points
 * either take a ready config map or fetch one through the PvP manager. Each posts construction
 * through the OpenGL view's post so the views are built on the UI thread.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2d.nodes.CCDirector;

public class PvPSlidingRatingsWindow {
    /**
     * Durations are in milliseconds. The full chain takes 700 + (400 + 3000) + (400 + 700) = 5200
     * ms, so the 6000 ms removal timer fires after the slide-out has finished.
     */
    private static final int SHOW_ANIMATION_LENGTH = 700;
    private static final int PLAY_ANIMATION_LENGTH = 3000;
    private static final int ANIMATION_DELAY = 400;
    private static final int DISMISS_TIME = 6000;
    /**
     * Root view added to the activity; it is set to null once removed, so a later closeView does
     * nothing.
     */
    private RelativeLayout mLayout;
    /**
     * The local player's row, shifted up by four of its own heights during the middle animation.
     */
    final RelativeLayout playerLayout;

    /**
     * Panel moved horizontally by the show and close animations.
     */
    private RelativeLayout mainLayoutToMove;

    /**
     * Holds one cell per entry of "players"; it is shifted down by a quarter of its own height
     * while the player row moves up.
     */
    final LinearLayout playersLayout;

    /**
     * Touches views and adds a content view, so it must run on the UI thread. The config must hold
     * "pos", "score" and "players" (a list of maps); a null title keeps the layout's header text.
     */
    public PvPSlidingRatingsWindow(HashMap<String, Object> config, String title) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (RelativeLayout)inflater.inflate(R.layout.pvp_sliding_ratings, null, false);
        TextView playerPos = (TextView)mLayout.findViewById(R.id.playerPositionN);
        TextView playerNickname = (TextView)mLayout.findViewById(R.id.playerNickName);
        TextView playerScore = (TextView)mLayout.findViewById(R.id.playerScore);

        mainLayoutToMove = (RelativeLayout)mLayout.findViewById(R.id.mainLayoutToMove);
        if(title!=null){
            TextView head = (TextView)mLayout.findViewById(R.id.ratingHeader);
            head.setText(title);
        }

        // The position is parsed to an int here, but the score is shown as its raw value.
        String positionStr = String.valueOf(AndroidHelpers.getIntValue(config.get("pos")));
        // The displayed name comes from the social service, not from the config.
        String name = ServiceLocator.getSocial().myPublicName();
        String scoreStr = String.valueOf( config.get("score"));

        playerPos.setText(positionStr);
        playerNickname.setText(name);
        playerScore.setText(scoreStr);

        int pos = AndroidHelpers.getIntValue(config.get("pos"));
        ImageView star = (ImageView)mLayout.findViewById(R.id.star);
        star.setVisibility(View.INVISIBLE);
        // Only ranks 1 to 3 show a star: pos 2 gives the silver icon, while pos 0 or 4 leaves the
        // star invisible.
        if(pos<=3 && pos>0){
            star.setVisibility(View.VISIBLE);
            star.setImageResource(getRankImageID(pos));
        }

        playerLayout = (RelativeLayout)mLayout.findViewById(R.id.playerLayout);
        playersLayout = (LinearLayout)mLayout.findViewById(R.id.otherPlayersLayout);

        // The list is sorted in place, so the order inside the caller's config map changes too.
        ArrayList<HashMap<String, Object>> players = (ArrayList<HashMap<String, Object>> )config.get("players");
        Collections.sort(players,new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> object, HashMap<String, Object> object2) {
                int pos1 = AndroidHelpers.getIntValue(object.get("pos"));
                int pos2 = AndroidHelpers.getIntValue(object2.get("pos"));

                // Ascending by position, e.g. 5, 2, 7 becomes 2, 5, 7; equal positions return 0
                // and keep their order, since Collections.sort is stable.
                if(pos1 != pos2) {
                    return pos1 - pos2;
                }

                return 0;
            }
        });
        for(HashMap<String, Object> player :players){
            playersLayout.addView(getView(player));
        }

        playAnimation();

        // The Timer runs its task on its own thread; cancelling inside run ends that thread after
        // this single run, and closeView moves the removal back to the UI thread.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                t.cancel();
                closeView();
            }
        }, DISMISS_TIME);

        // FILL_PARENT in both directions lays the overlay over the whole activity content.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        CCDirector.sharedDirector().getActivity().addContentView(mLayout, lp);
    }

    /**
     * Returns silently when "players" is absent, because the constructor needs that list.
     */
    public static void show(final HashMap<String, Object> config) {
        if (!config.containsKey("players")) return;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new PvPSlidingRatingsWindow(config,null);
            }
        });
    }

    /**
     * Fetches the config through getSlidingRatingsInfo; the reply must be a map whose "data" entry
     * is the config. Errors and other reply shapes show nothing.
     */
    public static void showWithRequest(){
        PvPManager.PvPRequestDelegate delegate = new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof HashMap){
                    HashMap<String, Object> result = (HashMap<String, Object>)object;
                    if (result == null || !result.containsKey("data")) return;

                    final HashMap<String, Object> config = (HashMap<String, Object>)result.get("data");
                    if (!config.containsKey("players")) return;

                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        public void run() {
                            new PvPSlidingRatingsWindow(config,null);
                        }
                    });
                }
            }

            @Override
            public void onError() {

            }
        };

        ServiceLocator.getPvPManager().getSlidingRatingsInfo(delegate);
    }

    /**
     * Same flow as showWithRequest, but it sends the "minigameMiniTop" request and passes the
     * minigame title as the header.
     */
    public static void showWithMiniGameRequest(){
        PvPManager.PvPRequestDelegate delegate = new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof HashMap){
                    HashMap<String, Object> result = (HashMap<String, Object>)object;
                    if (result == null || !result.containsKey("data")) return;

                    final HashMap<String, Object> config = (HashMap<String, Object>)result.get("data");
                    if (!config.containsKey("players")) return;

                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        public void run() {
                            new PvPSlidingRatingsWindow(config, Game.getStringById(R.string.minigame_title));
                        }
                    });
                }
            }

            @Override
            public void onError() {

            }
        };

        ServiceLocator.getPvPManager().sendCommonRequest("minigameMiniTop",delegate);
    }

    /**
     * Moves the panel from one of its own widths to the left back to its laid-out place over 700
     * ms; fillAfter keeps the end position.
     */
    private void playAnimation(){
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(SHOW_ANIMATION_LENGTH);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playRotateAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mainLayoutToMove.startAnimation(anim);
    }

    /**
     * Reverse of the show slide, from 0 to one width left, after a 400 ms delay; fillAfter keeps
     * the panel off-screen until closeView removes the layout.
     */
    private void playCloseAnimation(){
        TranslateAnimation closeAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0);
        closeAnim.setDuration(SHOW_ANIMATION_LENGTH);
        closeAnim.setStartOffset(ANIMATION_DELAY);
        closeAnim.setFillAfter(true);

        mainLayoutToMove.startAnimation(closeAnim);
    }

    /**
     * Called from the timer thread, so the removal goes through runOnUiThread. mLayout is cleared
     * only when it had a parent to be removed from.
     */
    private void closeView(){
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mLayout!=null){
                    ViewGroup parent = ((ViewGroup)mLayout.getParent());
                    if(parent != null){
                        parent.removeView(mLayout);
                        mLayout = null;
                    }
                }
            }
        });
    }

    /**
     * Builds one list cell. The position text uses the raw value, while the star uses the parsed
     * int; a missing key shows as "null" through String.valueOf.
     */
    public View getView(HashMap<String, Object> config){
        LayoutInflater mInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.pvp_sliding_ratings_cell, null, false);

        TextView playerPos = (TextView)view.findViewById(R.id.playerPositionN);
        TextView playerNickname = (TextView)view.findViewById(R.id.playerNickName);
        TextView playerScore = (TextView)view.findViewById(R.id.playerScore);

        String positionStr = String.valueOf( config.get("pos"));
        String name = String.valueOf( config.get("publicName"));
        String scoreStr = String.valueOf( config.get("score"));

        playerPos.setText(positionStr);
        playerNickname.setText(name);
        playerScore.setText(scoreStr);

        int pos = AndroidHelpers.getIntValue(config.get("pos"));
        ImageView star = (ImageView)view.findViewById(R.id.star);
        star.setVisibility(View.INVISIBLE);
        if(pos<=3 && pos>0){
            star.setVisibility(View.VISIBLE);
            star.setImageResource(getRankImageID(pos));
        }

        return view;
    }

    /**
     * Both moves share the same 400 ms delay and 3000 ms duration, so they end together, and the
     * listener on anim2 alone is enough to start the close slide.
     */
    private void playRotateAnimation(){
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,0, Animation.RELATIVE_TO_SELF, -4);
        anim.setDuration(PLAY_ANIMATION_LENGTH);
        anim.setStartOffset(ANIMATION_DELAY);
        anim.setFillAfter(true);

        playerLayout.startAnimation(anim);

        TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,0, Animation.RELATIVE_TO_SELF, 0.25f);
        anim2.setDuration(PLAY_ANIMATION_LENGTH);
        anim2.setStartOffset(ANIMATION_DELAY);
        anim2.setFillAfter(true);
        playersLayout.startAnimation(anim2);

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playCloseAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        

    }

    /**
     * Every branch assigns a drawable, so the initial -1 is never returned; ranks other than 1 to
     * 3 get the metal star.
     */
    public static int getRankImageID(int rank){
        int resID = -1;
        switch (rank) {
            case 1: resID = R.drawable.icon_star_gold;
                break;
            case 2: resID = R.drawable.icon_star_silver;
                break;
            case 3: resID = R.drawable.icon_star_bronze;
                break;
            default: resID = R.drawable.star_metal;
                break;
        }

        return resID;
    }
}
