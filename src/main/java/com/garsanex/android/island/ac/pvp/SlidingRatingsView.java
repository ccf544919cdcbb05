/*
 * Shows a short-lived ranking overlay on top of the current screen: the player's own position,
 * name and score above a list of other players sorted by position. show and showMinigame fetch a
 * mini top and, when the response has a "players" list, post construction of the view. The
 * constructor fills the rows, starts the animation chain and schedules removal after six seconds.
 * The chain runs slideIn, then moveOutPanels when slideIn ends, then slideOut when the other
 * players' animation ends; with the given durations and offsets it finishes at about 5.2 s, before
 * the timer removes the view.
 */
package com.garsanex.android.island.ac.pvp;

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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SlidingRatingsView {
    private RelativeLayout rootView;
    private RelativeLayout mainLayout;
    /**
     * moveOutPanels animates these two layouts in opposite directions; both are set once in the
     * constructor.
     */
    final RelativeLayout playerLayout;
    final LinearLayout otherPlayersLayout;

    /**
     * data is the inner "data" map of a mini-top response and must contain a "players" list. A
     * non-null title replaces the header text.
     */
    public SlidingRatingsView(HashMap<String, Object> data, String title) {
        LayoutInflater lInflater = (LayoutInflater)org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) lInflater.inflate(R.layout.pvp_sliding_ratings, null, false);

        TextView txtPlayerPosition = (TextView) rootView.findViewById(R.id.playerPositionN);
        TextView txtPlayerNickName = (TextView) rootView.findViewById(R.id.playerNickName);
        TextView txtPlayerScore = (TextView) rootView.findViewById(R.id.playerScore);

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayoutToMove);

        if (title != null) {
            TextView header = (TextView) rootView.findViewById(R.id.ratingHeader);
            header.setText(title);
        }

        // In the player's own row the score is shown as its raw string value without formatting.
        // The star appears only for positions 1 to 3, so a position of 0 shows none.
        int position = CommonUtils.toInt(data.get("pos"));

        String spos = String.valueOf(position);
        String name = ServiceLocator.getSocialService().getPublicName();
        String sscore = String.valueOf(data.get("score"));

        txtPlayerPosition.setText(spos);
        txtPlayerNickName.setText(name);
        txtPlayerScore.setText(sscore);

        ImageView starImage = (ImageView) rootView.findViewById(R.id.star);
        starImage.setVisibility(View.INVISIBLE);
        if (position <= 3 && position > 0)
        {
            starImage.setVisibility(View.VISIBLE);
            starImage.setImageResource(SlidingRatingsView.getRankIcon(position));
        }

        playerLayout = (RelativeLayout) rootView.findViewById(R.id.playerLayout);
        otherPlayersLayout = (LinearLayout) rootView.findViewById(R.id.otherPlayersLayout);

        final ArrayList<HashMap<String,Object>> players = (ArrayList<HashMap<String,Object>>)data.get("players");

       // Sorts the rows in place by ascending position before they are added, so the server's
       // order does not matter. For example, positions 5 and 3 compare to 2, which puts 3 first.
       // Equal positions return 0 and keep their relative order, because Collections.sort is
       // stable.
       Collections.sort (players, new Comparator() {

            @Override
            public int compare(Object object1, Object object2) {
                return comparePositions((HashMap<String, Object>) object1, (HashMap<String, Object>) object2);
            }

           public int comparePositions(HashMap<String, Object> player1, HashMap<String, Object> player2) {

               int position1 = CommonUtils.toInt(player1.get("pos"));
               int position2 = CommonUtils.toInt(player2.get("pos"));

               if (position1 == position2) {
                   return 0;
               }

               return position1 - position2;
           }
        });

        for (HashMap<String, Object> row : players) {
            View rowv = createPlayerRow(row);
            otherPlayersLayout.addView(rowv);
        }


        slideIn();

        // The TimerTask runs on the Timer's own thread. It cancels the timer so that thread ends,
        // and hands removal to removeView, which moves the work onto the UI thread. Six seconds
        // leaves time for the roughly 5.2 s animation chain to finish.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                timer.cancel();
                removeView();
            }
        }, 6L * 1000L);


        // The overlay is added full-screen on top of the existing content rather than replacing
        // it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        org.cocos2d.h.c.h().b().addContentView(rootView, lp);
    }




    /**
     * Requests the default mini top and shows it with no title. A failed request, a response that
     * is not a map, or one without "data" and "players" shows nothing.
     */
    public static void show() {
		ServiceLocator.getPvpManager().requestMiniTop(new PvpManager.ResultCallback() {
			
			@Override
			public void onFailure() {
				
			}
			
			@Override
			public void onSuccess(final Object _playerinfo) {
				
				if (_playerinfo instanceof HashMap) {
					HashMap<String,Object> data = (HashMap<String,Object>)_playerinfo;
					if (data != null && data.containsKey("data")) {                        
				    	data = (HashMap<String, Object>)data.get("data");
				    	
				    	if (data.containsKey("players")) {
				    		
				    		final HashMap<String, Object> to_return = data;
				    		
				    		org.cocos2d.h.c.h().f().post(new Runnable() {
								
								@Override
								public void run() {
						    		new SlidingRatingsView(to_return, null); 	
								}
							});
				    		
				    	}	
				    }
				}					
			}
		});
	}

    /**
     * Same flow as show, but for the "minigameMiniTop" board and with the localized minigame title
     * in the header.
     */
    public static void showMinigame() {

        ServiceLocator.getPvpManager().requestMiniTop("minigameMiniTop", new PvpManager.ResultCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(Object response) {
                if (response instanceof HashMap) {
                    HashMap<String,Object> data = (HashMap<String,Object>)response;
                    if (data != null && data.containsKey("data")) {
                        data = (HashMap<String, Object>)data.get("data");

                        if (data.containsKey("players")) {

                            final HashMap<String, Object> to_return = data;

                            org.cocos2d.h.c.h().f().post(new Runnable() {

                                @Override
                                public void run() {
                                    new SlidingRatingsView(to_return, IslandGameController.getLocalizedStringById(R.string.minigame_title));
                                }
                            });

                        }
                    }
                }
            }
        });


    }
	
	/**
	 * Same mapping as RatingsDialog.getRankIcon; the callers in this class use it only for
	 * positions 1 to 3.
	 */
	public static int getRankIcon(int pos) {
		int iconId;
		
		switch (pos) {
		case 1:
			
			iconId = R.drawable.icon_star_gold;

			break;
			
		case 2:
			

			iconId = R.drawable.icon_star_silver;

			break;
			
		case 3:
			
			iconId = R.drawable.icon_star_bronze;

			break;
			
		default:
			
			iconId = R.drawable.star_metal;
			
			break;
			
		}
		return iconId;
	}
	
	/**
	 * Slides mainLayout in from one full width to the left over 700 ms. fillAfter keeps it at the
	 * end position, and the end of the slide starts moveOutPanels.
	 */
	private void slideIn() {		
		TranslateAnimation translateAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translateAnim.setDuration(700);
		translateAnim.setFillAfter(true);
		translateAnim.setAnimationListener(new TranslateAnimation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				moveOutPanels();
			}
		});
		mainLayout.startAnimation(translateAnim);
	}

	
	 /**
	  * Reverse of slideIn: after a 400 ms delay it moves mainLayout one width to the left over 700
	  * ms and holds it there until removeView takes the view away.
	  */
	 private void slideOut() {
	    TranslateAnimation translateAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
	    		TranslateAnimation.RELATIVE_TO_SELF, -1.0f, 
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
	    translateAnim.setDuration(700);
	    
	    
	    translateAnim.setStartOffset(400);
	    translateAnim.setFillAfter(true);
	    mainLayout.startAnimation(translateAnim);
	 }
	
	/**
	 * Removes the overlay from its parent on the UI thread and nulls rootView, so a repeated call
	 * finds nothing to remove.
	 */
	private void removeView() {
        final SlidingRatingsView self = this;

		org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (self.rootView != null) {
			        ViewGroup parent = (ViewGroup) self.rootView.getParent();
			        if (parent != null) {
			            parent.removeView(self.rootView);
			            self.rootView = null;
			        }
		        }
			}
		});
	}
	
	/**
	 * Builds one row from "pos", "publicName" and "score", each shown as its string form, so a
	 * missing value appears as "null". The star follows the same rule as the player's own row,
	 * positions 1 to 3 only.
	 */
	public View createPlayerRow(HashMap<String, Object> player) {
		LayoutInflater ltInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout vi = (RelativeLayout) ltInflater.inflate(R.layout.pvp_sliding_ratings_cell, null, false);

        TextView txtPlayerPosition = (TextView) vi.findViewById(R.id.playerPositionN);
        TextView txtPlayerNickName = (TextView) vi.findViewById(R.id.playerNickName);
        TextView txtPlayerScore = (TextView) vi.findViewById(R.id.playerScore);

        String spos = String.valueOf(player.get("pos"));
        String name = String.valueOf(player.get("publicName"));
        String sscore = String.valueOf(player.get("score"));

        txtPlayerPosition.setText(spos);
        txtPlayerNickName.setText(name);
        txtPlayerScore.setText(sscore);

        int position = CommonUtils.toInt(player.get("pos"));
        ImageView starImage = (ImageView) vi.findViewById(R.id.star);

        starImage.setVisibility(View.INVISIBLE);
        if (position <= 3 && position > 0) {
            starImage.setVisibility(View.VISIBLE);
            starImage.setImageResource(SlidingRatingsView.getRankIcon(position));
        }

        return vi;
	}
	
	/**
	 * Runs once slideIn ends. After 400 ms, and over 3 s, playerLayout moves up by four of its own
	 * heights while otherPlayersLayout moves down by a quarter of its height, and fillAfter holds
	 * both at the end. Only the second animation has a listener, whose end starts slideOut; both
	 * share the same offset and duration, so they end together.
	 */
	private void moveOutPanels() {
		
		TranslateAnimation translateAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, -4.0f);
		translateAnim.setDuration(3000);
		translateAnim.setStartOffset(400);
		translateAnim.setFillAfter(true);

		playerLayout.startAnimation(translateAnim);
		
		
   	 	TranslateAnimation translateAnim1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
   	 				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
   	 				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
   	 				TranslateAnimation.RELATIVE_TO_SELF, 0.25f);
   	 	translateAnim1.setDuration(3000);
	    translateAnim1.setStartOffset(400);
	    translateAnim1.setFillAfter(true);

	    otherPlayersLayout.startAnimation(translateAnim1);
	    
	    translateAnim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				slideOut();
			}
		});

	}

}
