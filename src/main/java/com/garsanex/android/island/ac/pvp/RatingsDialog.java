/*
 * Shows a paged PvP leaderboard in a dialog, with 25 player rows per page over ten pages
 * (positions 1 to 250), a strip of chest reward cells and a fixed row for the current player. show
 * refuses a second dialog and opens one only once a public name exists. The constructor then
 * either renders the page data it was given or fetches a page through loadPage. The paging
 * buttons, jumpToSelf and loadPage all move the static pageStart and refetch, and each successful
 * response rebuilds the rows and chests and refreshes the arrows, page counter and self row.
 * Dismissal resets pageStart and isShowing, so the next show starts on page one.
 */
package com.garsanex.android.island.ac.pvp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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

import java.util.ArrayList;
import java.util.HashMap;

public class RatingsDialog 
{
	//information about the current player passed in from the server
	int			playerPosition 	= 0;
	/**
	 * A playerPosition of zero or less is treated as unranked: updateSelfRow then shows dashes for
	 * both rank and score and hides the find-self button. Both fields are overwritten by every
	 * successful response.
	 */
	long		playerScore 	= 0;
	
	//current cached page
	private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
	/**
	 * Both lists are replaced by the server's lists on each response and become null when a
	 * response lacks the key. Every reader checks for null before iterating, and updateArrows uses
	 * a null players list to show errorText.
	 */
	private ArrayList<HashMap<String, Object>> chests = new ArrayList<HashMap<String, Object>>();

    /**
     * Key of the optional text line in the response data; when it is absent the ratingText view is
     * hidden rather than cleared.
     */
    private static String ratingTextKey = "ratingText";

	//references to the UI objects:
	//parent dialog, parent view for the rows container
    private Dialog 			dialog;
    private LinearLayout 	playersLayout = null;
    private LinearLayout 	chestsLayout = null;
    private TextView errorText;
    private TextView ratingText;
    private Button prevButton;
    private Button nextButton;
	
	/**
	 * Static guard shared by all instances: it is set in show before the dialog is created and
	 * cleared only in onDismissed.
	 */
	private static boolean isShowing = false;
	//first position of the current page (eg 1, 26)
	private static int pageStart    = 1;
    //scroll the row to the current position in this page:
    private int positionInPage = 0;
    /**
     * Passed to every requestRatings and requestPlayerPosition call, so all pages and the self
     * jump read the same board. pageStart is static as well, which is why onDismissed resets it to
     * 1.
     */
    private String leaderboardId;

	/**
	 * Returns at once while a dialog is already showing. Without a public name it opens
	 * IslandNameDialog instead and leaves isShowing false, so a later call can try again.
	 * _playerinfo may carry a cached page under "data"; the constructor decides whether to fetch.
	 */
	public static void show(final HashMap<String, Object> _playerinfo, final String leaderboardId) {
		if (isShowing)
		    return;

		if (!ServiceLocator.getSocialService().hasPublicName())
        {
            IslandNameDialog.show(null);
            return;
        }
		
		isShowing = true;
		
		// Paired with the calls in onDismissed, which pass true to a(...) and call s() where r()
		// is called here.
		org.cocos2d.c.d.b().a(false);
		org.cocos2d.h.c.h().r();
		
		// The dialog is built inside a posted Runnable. isShowing is already true by then, so
		// repeated calls made before the Runnable runs return early.
		org.cocos2d.h.c.h().f().post(new Runnable() {
			
			@Override
			public void run() {
				new RatingsDialog(_playerinfo, leaderboardId);
				
			}
		});
	}
	
	/**
	 * Maps a 1-based rank to its star drawable: 1 is gold, 2 silver, 3 bronze, and any other
	 * value, including 0 or a negative, gets the metal star.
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
	 * Fills the fixed row for the current player from playerPosition and playerScore, using the
	 * social service's public name with newlines turned into spaces so it stays on one line. It
	 * looks views up by id, so it must run after the dialog has its content view. The constructor
	 * calls it at its end, and loadPage calls it again after each successful response.
	 */
	private void updateSelfRow() {
        ImageView this_player_icon = (ImageView)dialog.findViewById(R.id.playerRankImage);
        TextView this_player_rank_icon = (TextView)dialog.findViewById(R.id.playerPosition);
        TextView this_player_name_view = (TextView)dialog.findViewById(R.id.playerName);
        TextView this_player_score_view = (TextView)dialog.findViewById(R.id.playerScore);
        Button findSelfButton = (Button)dialog.findViewById(R.id.playerFindSelf);

		// Unranked case (position 0 or less): a dash for the rank, and neither the star nor the
		// find-self button is shown.
		if (playerPosition <= 0)
		{
            this_player_rank_icon.setText(" —");

            this_player_icon.setVisibility(View.INVISIBLE);
            findSelfButton.setVisibility(View.INVISIBLE);
		}
		else
        {
            this_player_rank_icon.setText(String.valueOf(playerPosition));
            findSelfButton.setVisibility(View.VISIBLE);
            // The star is hidden first and shown again only for the top three, so a rank of 4 or
            // more shows no star even though getRankIcon has a metal fallback.
            this_player_icon.setVisibility(View.INVISIBLE);

            if(playerPosition<=3)
            {
                this_player_icon.setImageResource(getRankIcon(playerPosition));
                this_player_icon.setVisibility(View.VISIBLE);
            }

            findSelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToSelf();
                }
            });
        }
		
		this_player_name_view.setText(ServiceLocator.getSocialService().getPublicName().replaceAll("\n", " "));

		long score = playerScore;

		// The score is shown only alongside a position, so an unranked player's stored score never
		// appears.
		if (playerPosition > 0) {
			this_player_score_view.setText(CommonUtils.formatNumber(score));
		} else {
			this_player_score_view.setText(" —");
		}
	}
	
	/**
	 * Builds the dialog and wires its buttons. data is the raw response wrapper. When its "data"
	 * map is present, that map is rendered directly and no request is made; otherwise loadPage
	 * fetches the page at the current pageStart.
	 */
	public RatingsDialog(final HashMap<String, Object> data, final String leaderboardId) {
		this.leaderboardId = leaderboardId;

        // A missing "data" key yields null here, which sends the constructor down the loadPage
        // branch.
        HashMap<String, Object> dataInfo = (HashMap<String, Object>)data.get("data");

		dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_ratings_view);
		
		// Matched by onRatingsClosed in onDismissed. That method runs from the dismiss listener
		// whether the close button or reportPlayer dismissed the dialog.
		ServiceLocator.getPvpManager().onRatingsOpened();
		
		playersLayout = (LinearLayout)dialog.findViewById(R.id.playersLayout);
		chestsLayout = (LinearLayout)dialog.findViewById(R.id.chestsLayout);
        errorText = (TextView)dialog.findViewById(R.id.errorTextView);
            errorText.setVisibility(View.INVISIBLE); //hidden by default

        ratingText = (TextView)dialog.findViewById(R.id.text);

        prevButton = (Button)dialog.findViewById(R.id.arrowLeft);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });


        nextButton = (Button)dialog.findViewById(R.id.arrowRight);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });
		
		Button closeButton 	= (Button) dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// All cleanup goes through this listener, so every path that dismisses the dialog resets
		// the static state. onDismissed is handed to a(...) as a Runnable rather than called
		// directly.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				org.cocos2d.h.c.h().f().a(new Runnable() {
		 			public void run() {
		 				onDismissed();
		 			}
		 		});
				}
		});


		if (dataInfo == null) {
            loadPage();
        } else {
			//cached page data is available, update with this:
			playerScore = CommonUtils.toLong(dataInfo.get("score"));
			playerPosition = CommonUtils.toInt(dataInfo.get("pos"));
			
			players = (ArrayList<HashMap<String,Object>>)dataInfo.get("players");
            // removeAllViews runs before the rows are added, so a later rebuild never stacks rows
            // on top of old ones.
            org.cocos2d.h.c.h().f().post( new Runnable() {
                public void run() {
                    playersLayout.removeAllViews();

                    if (players != null) {
                        for (HashMap<String, Object> row : players) {
                            View rowv = createPlayerRow(row);
                            playersLayout.addView(rowv);
                        }
                    }
					
					TextView pagecount = (TextView)dialog.findViewById(R.id.rating_pagecount);
					// The page number is pageStart / 25 + 1 against a fixed total of 10. For
					// example, pageStart 1 gives "1/10", 26 gives "2/10" and 226 gives "10/10".
					pagecount.setText( String.format("%1$d/%2$d",(pageStart / 25)+1,10) );

                    // Unlike loadPage, this cached path never calls scrollToPlayer, so the list
                    // opens at its top.
                    updateArrows();
                }
            });

			chests = (ArrayList<HashMap<String,Object>>)dataInfo.get("chests");
			org.cocos2d.h.c.h().f().post( new Runnable() {
				public void run() {
					chestsLayout.removeAllViews();

					if (chests != null) {
						for (HashMap<String, Object> chest : chests) {
							View rowv = createChestCell(chest);
							chestsLayout.addView(rowv);
						}
					}
				}
			});

            if (dataInfo.containsKey(ratingTextKey))
            {
                ratingText.setVisibility(View.VISIBLE);
                ratingText.setText(String.valueOf(dataInfo.get(ratingTextKey)));
            }
            else
            {
                ratingText.setVisibility(View.INVISIBLE);
            }

		}

        // Runs on both branches. On the loadPage branch it first shows the initial zero values as
        // dashes, and loadPage refreshes the row once the response arrives.
        updateSelfRow();
        
        dialog.show();
	}
	
	/**
	 * Asks the server for the player's position on this board, then moves pageStart to the page
	 * holding it and stores the offset for scrollToPlayer. A failed request does nothing.
	 */
	private void jumpToSelf() {
        //jump so that the player's position is in view:
        //load the page containing the player, then scroll to them.
        SoundManager.playEffect(R.raw.mouse_click);

        ServiceLocator.getPvpManager().requestPlayerPosition(leaderboardId, new PvpManager.ResultCallback() {
            @Override
            public void onFailure() {

            }
        	 public void onSuccess(Object _playerinfo) {
                 if (_playerinfo instanceof HashMap) {
                     HashMap<String, Object> info = (HashMap<String, Object>)_playerinfo;

                     HashMap<String, Object> dataInfo = (HashMap<String, Object>)info.get("data");

                     int pos = CommonUtils.toInt(dataInfo.get("pos"));
                     // Only the first 250 positions are paged, so position 251 or beyond shows a
                     // message and leaves the current page unchanged.
                     if (pos >= 251) {
                         Resources resources = org.cocos2d.h.c.a.getResources();
                         MessageDialog.show(resources.getString(R.string.oops), resources.getString(R.string.pvpTopNot250),
                                 resources.getString(R.string.buttonOkText), null);
                     } else {
                         pageStart = pos;
                         // The position is clamped to 1..250 and then snapped to a page start. For
                         // example, pos 30 gives 29/25*25+1 = 26, with positionInPage = 4. Pos 25
                         // gives 24/25*25+1 = 1, with positionInPage = 24.
                         pageStart = Math.min( Math.max(1, pageStart), 250 );
                         pageStart = ((pageStart - 1) / 25) * 25 + 1;
                         positionInPage =  pos - pageStart;

                         loadPage();
                     }
                 }
        	 }
        });
    }
	
	/**
	 * Steps back one page of 25. The lower clamp keeps the first page: from 1, 1 - 25 = -24
	 * becomes 1. positionInPage is reset so the new page scrolls to its top.
	 */
	private void previousPage() {
        SoundManager.playEffect(R.raw.mouse_click);
        pageStart -= 25;
        pageStart = Math.min( Math.max(1, pageStart), 225 );
        positionInPage = 0;
		loadPage();
		
	}
	
	/**
	 * Steps forward one page. The upper clamp holds the tenth page start: from 226, 226 + 25 = 251
	 * becomes 226, so pressing next on the last page reloads that page.
	 */
	private void nextPage() {
        SoundManager.playEffect(R.raw.mouse_click);
		pageStart += 25;
        pageStart = Math.min( Math.max(1, pageStart), 226 );
        positionInPage = 0;
		loadPage();
	}
	
	/**
	 * Greys out the arrow that would leave the range of pages 1 to 10, using the same page formula
	 * as the counter. errorText is shown only when players is null, which happens when a
	 * response's data lacks a "players" entry. A failed load clears players but leaves it
	 * non-null.
	 */
	private void updateArrows() {
        org.cocos2d.h.c.h().f().post (new Runnable() {
            @Override
            public void run() {
        		int pageNum = (pageStart / 25) + 1;

                if (pageNum == 1) {
                    setButtonEnabled(prevButton, false);
                    setButtonEnabled(nextButton, true);
                }
                else if (pageNum == 10) {
                    setButtonEnabled(nextButton, false);
                    setButtonEnabled(prevButton, true);
                }
                else if (pageNum > 1 && pageNum < 10) {
                    setButtonEnabled(prevButton, true);
                    setButtonEnabled(nextButton, true);
                }
                if (players != null )
                {
                    errorText.setVisibility(View.INVISIBLE);
                }
                else
                {
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });
	}

    /**
     * Changes only the look: saturation 1 keeps full colour and 0 renders the background in
     * greyscale. Click listeners stay active; it is the clamps in previousPage and nextPage that
     * keep pageStart in range.
     */
    private void setButtonEnabled(Button view, Boolean enabled){
        int matrtx = enabled ? 1 : 0;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(matrtx);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        if(view != null)
            view.getBackground().setColorFilter(filter);
    }

    /**
     * Opens the given player's island through the game controller, then dismisses the dialog,
     * which triggers onDismissed and its cleanup.
     */
    private void reportPlayer(String uid) {
        ServiceLocator.getGameController().visitPlayer(uid);
        dialog.dismiss();
    }
	
	/**
	 * Builds one chest cell from the item's "icon" and "topIconText" values; a missing key turns
	 * into the text "null" through String.valueOf. Tapping the cell opens RewardInfoDialog with
	 * the whole item map.
	 */
	private View createChestCell (final HashMap<String, Object> item) {
		LayoutInflater ltInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout vi = (RelativeLayout) ltInflater.inflate(R.layout.pvp_ratings_chest_cell, null, false);

        ImageView chestImage = (ImageView)vi.findViewById(R.id.chestImage);
        TextView cheatText = (TextView)vi.findViewById(R.id.chestText);

		String icon = String.valueOf(item.get("icon"));
		String topIconText = String.valueOf(item.get("topIconText"));
		
		// The icon value is taken as a file name under icons/chests/ and loaded by the asset
		// loader.
		chestImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/chests/" +icon));
		cheatText.setText(topIconText);


		vi.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                SoundManager.playEffect(R.raw.mouse_click);
				RewardInfoDialog.show(item);
			}
		});


        return vi;
	}
	
	/**
	 * Builds one leaderboard row. "pos" may arrive as a String or an Integer, and any other type
	 * leaves posInt at 0. "score" is cast to String and parsed as a long, and "publicName" must
	 * also be a String.
	 */
	private View createPlayerRow (final HashMap<String, Object> player) {
		LayoutInflater ltInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout vi = (RelativeLayout) ltInflater.inflate(R.layout.pvp_ratings_cell, null, false);

        ImageView player_icon = (ImageView)vi.findViewById(R.id.playerRankImageN);
        
        TextView player_rank_icon = (TextView)vi.findViewById(R.id.playerPositionN);
        
        Object pos = player.get("pos");
        int posInt = 0;
        
        if(pos instanceof String) {
        	posInt = Integer.parseInt((String)pos);
        }
		if(pos instanceof Integer) {			
        	posInt = (Integer)pos;
        }
		
		player_rank_icon.setText( String.valueOf( posInt ) );
		
		player_icon.setVisibility(View.INVISIBLE);
        
        // A position of 0 also passes this check and gets the metal star from getRankIcon's
        // default case.
        if(posInt<=3) {
            player_icon.setImageResource(getRankIcon(posInt));
            player_icon.setVisibility(View.VISIBLE);
        }
        
        TextView player_name_view = (TextView)vi.findViewById(R.id.playerNameN);
        player_name_view.setText( ((String)player.get("publicName")).replaceAll("\n", " ") );
        
        TextView player_score_view = (TextView)vi.findViewById(R.id.playerScoreN);
        long score = Long.valueOf((String)(player.get("score")));
        player_score_view.setText(CommonUtils.formatNumber(score));


        final Button player_visit = (Button)vi.findViewById(R.id.playerVisitN);
        final ImageView green_bg = (ImageView)vi.findViewById(R.id.green_bg);


        // The player's own row is marked with the green background and has no visit button. equals
        // is called on the row's uid, so every row needs a "uid" entry.
        if (player.get("uid").equals(ServiceLocator.getSocialService().getUid()))
        {
            player_visit.setVisibility(View.INVISIBLE);
            green_bg.setVisibility(View.VISIBLE);
        }
        else
        {
            player_visit.setVisibility(View.VISIBLE);
            // Visit
            player_visit.setTag(player.get("uid"));
            player_visit.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportPlayer((String) v.getTag());
                }
            });

            // Shows the green highlight while the button is pressed: ACTION_DOWN shows it and any
            // other action, a move included, hides it. Returning false leaves the event
            // unconsumed, so the click listener above still fires.
            player_visit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        org.cocos2d.h.c.h().f().post(new Runnable() {
                            public void run() {
                                green_bg.setVisibility(View.VISIBLE);
                            }
                        });
                    else
                        org.cocos2d.h.c.h().f().post(new Runnable() {
                            public void run() {
                                green_bg.setVisibility(View.INVISIBLE);
                            }
                        });
                    return false;
                }
            });
        }

        return vi;
	}
	
	/**
	 * Clears the cached lists and requests 25 rows starting at pageStart. On success it stores the
	 * self position and score, posts the row rebuild (which also refreshes the counter, arrows and
	 * self row), schedules scrollToPlayer, then posts the chest rebuild and sets ratingText. On
	 * failure both layouts are emptied and the arrows are refreshed.
	 */
	public void loadPage() {
        if (players != null)
            players.clear();
        if (chests != null)
            chests.clear();

        ServiceLocator.getPvpManager().requestRatings(leaderboardId, pageStart, 25,  new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(final Object _playerinfo) {
                if (_playerinfo instanceof HashMap) {
                    HashMap<String, Object> info = (HashMap<String, Object>)_playerinfo;

                    HashMap<String, Object> info2 = (HashMap<String, Object>)info.get("data");

                    playerScore = CommonUtils.toLong(info2.get("score"));
                    playerPosition = CommonUtils.toInt(info2.get("pos"));
                    players = (ArrayList<HashMap<String,Object>>)info2.get("players");
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        public void run() {
                            playersLayout.removeAllViews();

                            if (players != null) {
                                for (HashMap<String, Object> row : players) {
                                    View rowv = createPlayerRow(row);
                                    playersLayout.addView(rowv);
                                }
                            }

                            TextView pagecount = (TextView)dialog.findViewById(R.id.rating_pagecount);
                            pagecount.setText( String.format("%1$d/%2$d",(pageStart / 25)+1,10) );

                            updateArrows();
                            updateSelfRow();
                        }
                    });

                    // scrollToPlayer waits 100 ms before reading the layout, giving the posted
                    // rebuild time to add the rows. If no rows are there yet, it falls back to 40
                    // px per row.
                    scrollToPlayer();

                    chests = (ArrayList<HashMap<String,Object>>)info2.get("chests");
                    org.cocos2d.h.c.h().f().post( new Runnable() {
                        public void run() {
                            chestsLayout.removeAllViews();

                            if (chests != null) {
                                for (HashMap<String, Object> chest : chests) {
                                    View rowv = createChestCell(chest);
                                    chestsLayout.addView(rowv);
                                }
                            }
                        }
                    });

                    if (info2.containsKey(ratingTextKey))
                    {
                        ratingText.setVisibility(View.VISIBLE);
                        ratingText.setText(String.valueOf(info2.get(ratingTextKey)));
                    }
                    else
                    {
                        ratingText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (players != null)
                {
                    players.clear();
                }
                if (chests != null)
                {
                    chests.clear();
                }
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    public void run() {
                        playersLayout.removeAllViews();
                        chestsLayout.removeAllViews();

                    }
                });
                updateArrows();
            }
        });
	}
	
	/**
	 * Resets the state that outlives this instance, pageStart back to 1 and isShowing to false, so
	 * the next show opens on page one. The two cocos2d calls mirror the ones made in show.
	 */
	private void onDismissed() { 
		//clean up UI objects
		if (players != null) {
			players.clear();
		}
		if (chests != null) {
			chests.clear();
		}
		pageStart    = 1;
		isShowing = false;
		ServiceLocator.getPvpManager().onRatingsClosed();

		org.cocos2d.c.d.b().a(true);
		org.cocos2d.h.c.h().s();
		SoundManager.playEffect(R.raw.mouse_click);
	}

    /**
     * Scrolls the list so the row at positionInPage comes into view. Rows are taken as equal in
     * height, so the target is positionInPage times the measured content height divided by the row
     * count. For example, 25 rows measuring 1000 px with positionInPage 4 scroll to 4 * 1000 / 25
     * = 160.
     */
    private void scrollToPlayer() {
        final ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);

        int delayMs= 100;
        //after a short delay to allow the scrollview to become populated/measured
        scrollView.postDelayed(new Runnable() {
            public void run() {
                if (playersLayout.getChildCount()>0) {

                    // Measured with UNSPECIFIED specs so the full height of all rows is known
                    // without waiting for a layout pass.
                    playersLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int totalHeight = playersLayout.getMeasuredHeight();

                    //rows are of equal height, so the content height is shared out by the child count
                    int totalItems = playersLayout.getChildCount();

                    //scroll to the position:
                    scrollView.smoothScrollTo(
                            scrollView.getScrollX(),
                            positionInPage * totalHeight / totalItems);
                }
                else
                {
                    // With no rows to measure it assumes 40 px per row, so positionInPage 4
                    // scrolls to 160.
                    scrollView.smoothScrollTo(
                            scrollView.getScrollX(),
                            positionInPage * 40);
                }
            }
        }, delayMs);
    }
}
