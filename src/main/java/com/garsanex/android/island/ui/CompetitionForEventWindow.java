/*
 * Runs a modal window for a resource competition attached to a game event: the player moves
 * resources into a box for points, views a paged leaderboard and, once the event is over, claims a
 * rating reward. show() freezes touch dispatch and the cocos2d director, then builds the window on
 * the GL view's thread. createLandScapeDialog loads a leaderboard page and the player's rank
 * through updateLBInfo, and shows the window only after that load succeeds. setupWindow picks the
 * rating, participation or reward layout from the selected tab and the countdown in mTimer, which
 * a one-second executor decrements until it closes the window. Pending uploads live in mNewValue,
 * measured against the stored per-resource counters, until sendPoints succeeds, and lockRequest
 * lets only one server request run at a time.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.json.JSONObject;

public class CompetitionForEventWindow extends WindowDialog
{

	/**
	 * Placeholder put in the place and score fields of the player's own row when no rank record is
	 * available.
	 */
	public static final String PLAYER_NO_TOP_RESULT = "--";
	/**
	 * Name pattern for the achievement counter that stores how many units of one resource were
	 * uploaded for one event; the first argument is the resource name, the second the event id, so
	 * resource "wood" and event 12 give "count_uploaded_resource_wood_event_12".
	 */
	public static final String UPLOADING_COUNTER_DUMMY = "count_uploaded_resource_%1$s_event_%2$s";
	/**
	 * Rows asked for per leaderboard request; page p starts at position (p - 1) * 25 + 1, so page
	 * 3 asks for 25 rows starting at position 51.
	 */
	public static final int LB_PAGE_CAPACITY = 25;
    /**
     * The player's own rank record from the last user-rank reply, read through the keys "pos",
     * "companyName" and "value". It stays null until such a reply arrives, and its "pos" decides
     * which reward tier getUserReward finds.
     */
    HashMap<String, Object> mPlayerRank;
    /**
     * Rows of the leaderboard page that loaded last; each successful leaderboard reply that has a
     * "data" list replaces it.
     */
    ArrayList<HashMap<String, Object>> mLeadersList;
	/**
	 * Single-thread executor that drives the countdown; setupParticipateLayout creates it only
	 * while it is null, and shutdownExecutor stops it and sets it back to null.
	 */
	private ScheduledThreadPoolExecutor mExecutorLocal;
	/**
	 * Static settings for this event type, taken from StaticInfo's competition map. The code reads
	 * keys such as "resources", "reward_building", "windows_string_ids", "chest_ids", "chest_list"
	 * and "box_image" from it, mostly without a null check, so it must be set before setupWindow
	 * runs.
	 */
	HashMap<String, Object> mEventStaticInfo;

	/**
	 * True while a request is in flight: sendRequest drops any new request while it is set, and
	 * the request listener clears it on success and on failure. It is volatile so a write from the
	 * thread that runs the request callbacks is seen by the next sendRequest call.
	 */
	private volatile boolean lockRequest = false;

	/**
	 * Both the AchievementsLogic reads and writes in this class build their key here, so changing
	 * the pattern makes values stored under the old key unreachable.
	 */
	public static String getCounter(final String resourceName, final int eventId)
	{
		return String.format(UPLOADING_COUNTER_DUMMY, resourceName, eventId);
	}


	/**
	 * "Please wait" window shown while a blocking request runs. showBlockWindow creates it in a
	 * task posted to the GL view, so it can still be null right after that call returns.
	 */
	private BlockWindow mBlockWindow;
	private Params mParams;

	/**
	 * Options passed to show(); they supply "eventId", "eventType" or "eventSubtype", an optional
	 * "resources" list and the "rating_rewards" tiers.
	 */
	private HashMap <String, Object> mOptions;
	/**
	 * Resource currently chosen for upload. It starts as the first entry of getResourcesList and
	 * changes only through the resource chooser.
	 */
	private String mActiveResource = null;
	/**
	 * Uploaded count of the active resource as read from its counter; it is reset together with
	 * mNewValue whenever the active resource changes.
	 */
	private long mCurrentValue = 0;
	/**
	 * Uploaded total the player is aiming for with the active resource, including units added with
	 * plus and minus that are not sent yet. For example, with a stored counter of 10 and three
	 * plus taps of step 1 it is 13, and the upload sends the difference of 3.
	 */
	private long mNewValue = 0;
	/**
	 * Points one unit of the active resource is worth, refreshed whenever the active resource
	 * changes.
	 */
	private int mPointValue = 1;
	private String mEventType;
	private int mEventId;
	/**
	 * One-based leaderboard page. The left arrow keeps it at 1 or more, and setupRatingLayout
	 * recomputes it from the position of the first loaded row.
	 */
	private int mCurrentRankPage = 1;
	/**
	 * Seconds until the event ends, from the active event or from the server's "time_left". It
	 * keeps its starting value while mTimer counts down, and the countdown closes the window at
	 * zero only when this is positive.
	 */
	private long mTimeToEnd = 0;
	/**
	 * Countdown in seconds, decremented once per executor tick. At zero or below the event counts
	 * as over, and the participation tab then shows the reward layout.
	 */
	private long mTimer = 0;
	/**
	 * Set when errorHandling receives one of its two listed error codes. onDialogDismiss then
	 * treats the player's missing rank as known when it decides whether to shut the event down.
	 */
	private boolean mPlayerNotInTop = false;

    /**
     * Single-instance guard: show() sets it and returns early while it is set, and onDialogDismiss
     * clears it.
     */
    private static boolean sShowed = false;

    /**
     * When no window is open, this stops touch dispatch and pauses the director, so the game does
     * not react beneath the dialog, then posts the construction to the GL view. Both stay off
     * until onDialogDismiss turns them back on, so each way the window can close has to reach that
     * method.
     */
    public static void show(final HashMap <String, Object> options)
    {
        if(sShowed) return;

        sShowed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new CompetitionForEventWindow(options);
            }
        });
    }

	/**
	 * Holds the show() options until createLandScapeDialog copies them into mOptions.
	 */
	private class Params {
		HashMap <String, Object> options = null;
		public Params(final HashMap <String, Object> options) {
			this.options = options;
		}
	}


	/**
	 * Keeps the options in mParams, where createLandScapeDialog reads them, before createDialog is
	 * called.
	 */
	public CompetitionForEventWindow(final HashMap <String, Object> options) {
		mParams = new Params(options);
		createDialog();
	}

	/**
	 * Wires the dialog listeners first, then checks the options. The window is shown only from the
	 * success callback of the first leaderboard load. Missing options, a non-positive id, a
	 * missing type or a failed first load call onDialogDismiss instead, which undoes what show()
	 * paused.
	 */
	public void createLandScapeDialog ()
	{
		dialog().setContentView(R.layout.competition_for_event_view);
        // Cancel, the close button and each dismiss() call in this class all arrive here, so
        // onDialogDismiss is the one place cleanup happens once the window was built.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogDismiss();
            }
        });
		// Cancel, for example the back key, is turned into dismiss so that the dismiss listener
		// runs.
		dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
            	 dialog().dismiss();
               }
        });
		// The entry animation starts only once the dialog is really visible.
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});

		Button btnClose = (Button)dialog().findViewById(R.id.button_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

		mOptions = mParams.options;

		if(mOptions != null)
		{
			// The id is read before getTimeToEnd, because that method looks up the active event by
			// mEventId.
			mEventId = getEventId();
			mEventType = getEventType();
			// mTimer starts equal to mTimeToEnd; the rank reply in updateLBInfo can overwrite both
			// with the server's "time_left".
			mTimeToEnd = getTimeToEnd();
			mTimer = mTimeToEnd;
			if(mEventId > 0 && mEventType != null)
			{
	            mEventStaticInfo = (HashMap<String, Object>)StaticInfo.instance().getCompetitionsForEvents().get(mEventType);
	            // The resources list must be non-empty here, because get(0) throws on an empty
	            // list.
	            mActiveResource = getResourcesList().get(0);
	    		mPointValue = getResourcePointValue(mActiveResource);
	    		// Both values start at the stored counter, so nothing is pending when the window
	    		// opens.
	    		mCurrentValue = mNewValue = AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId));

                // A non-null delegate marks this as the first load: updateLBInfo sends
                // errorIfNotInTop=1 in the rank request and hands the result to this delegate
                // instead of only redrawing the rating layout. setupWindow runs before show so the
                // first frame already holds data.
                updateLBInfo(new RequestDelegate() {
                    @Override
                    public void onSuccess(Object response) {
                        setupWindow();
                        dialog().show();
                    }

                    @Override
                    public void onError() {
                        // errorHandling runs before this callback and, for its two listed error
                        // codes, already shows the window; in that case it stays open, and
                        // otherwise cleanup runs because nothing was shown.
                        if (!dialog().isShowing())
                            onDialogDismiss();
                    }
                });
			}
			else
                onDialogDismiss();
		}
		else
            onDialogDismiss();
	}

	/**
	 * Stops the countdown, clears the single-instance guard, turns touch dispatch back on and
	 * resumes the director, then discards the window. It runs both on a real dismiss and when
	 * setup stops before showing anything.
	 */
	private void onDialogDismiss()
	{
		shutdownExecutor();
		sShowed = false;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
        // If the event has ended and the rank reply has shown the player has no reward tier, the
        // delayed event is shut down, because nothing is left to claim.
        if(mTimer <= 0 && (mPlayerRank != null || mPlayerNotInTop) && getUserReward()==null)
        {
            Event event = ServiceLocator.getEvents().event(mEventId);
            if(event != null)
                ServiceLocator.getEvents().forceShutdownDelayedEvent(event);
        }
        discard();

	}

/**
 * Chooses one of three layouts: the rating tab shows the leaderboard, and the participation tab
 * shows the upload controls while mTimer is positive or the reward layout once it is not. Uploads
 * and resource changes call it again to rebuild the views, and the tab listeners are set anew on
 * each call.
 */
private void setupWindow()
	{
		final RadioButton participationTab = (RadioButton)dialog().findViewById(R.id.participationTab);

        RadioButton ratingTab = (RadioButton)dialog().findViewById(R.id.ratingTab);
		final RelativeLayout participationLayout = (RelativeLayout)dialog().findViewById(R.id.participation_layout);
		final RelativeLayout ratingLayout = (RelativeLayout)dialog().findViewById(R.id.rating_layout);
		final RelativeLayout take_reward_layout = (RelativeLayout)dialog().findViewById(R.id.take_reward_layout);

		// The first build draws the rating tab from the cached leaderboard data without sending a
		// request.
		if(!participationTab.isChecked())
		{
			setupRatingLayout();
			participationLayout.setVisibility(View.GONE);
			take_reward_layout.setVisibility(View.GONE);
			ratingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			ratingLayout.setVisibility(View.GONE);
			if(mTimer>0)
			{
				setupParticipateLayout();
				participationLayout.setVisibility(View.VISIBLE);
				take_reward_layout.setVisibility(View.GONE);
			}
			else
			{
				setupRewardLayout();
				participationLayout.setVisibility(View.GONE);
				take_reward_layout.setVisibility(View.VISIBLE);
			}
		}

		// Picking the rating tab reloads the current page with a non-null delegate, so the rank
		// request carries errorIfNotInTop=1. Both callbacks show the rating layout, drawn from
		// whatever data is cached. The participation tab sends no request.
		View.OnClickListener tabPressListener = new View.OnClickListener() {
			
			public void onClick(View v) {

                SoundSystem.playSound(R.raw.mouse_click);
                if(!participationTab.isChecked())
                {
                    updateLBInfo(new RequestDelegate() {
                        @Override
                        public void onSuccess(Object response) {
                            // updateLBInfo has already stored this same non-null rank map in
                            // mPlayerRank and redrawn the rating layout before this callback runs.
                            HashMap<String, Object> data = (HashMap<String, Object>)((HashMap)response).get("data");
                            if (data != null) {
                                mPlayerRank = data;
                            }
                            setupRatingLayout();
                            participationLayout.setVisibility(View.GONE);
                            take_reward_layout.setVisibility(View.GONE);
                            ratingLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            // On failure the rating tab still opens and shows the previous page
                            // and rank.
                            setupRatingLayout();
                            participationLayout.setVisibility(View.GONE);
                            take_reward_layout.setVisibility(View.GONE);
                            ratingLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else
                {
                    ratingLayout.setVisibility(View.GONE);
                    // mTimer is read at click time, so switching tabs after the countdown reached
                    // zero shows the reward layout.
                    if(mTimer>0)
                    {
                        participationLayout.setVisibility(View.VISIBLE);
                        take_reward_layout.setVisibility(View.GONE);
                        setupParticipateLayout();
                    }
                    else
                    {
                        setupRewardLayout();
                        participationLayout.setVisibility(View.GONE);
                        take_reward_layout.setVisibility(View.VISIBLE);
                    }
                }

            }
		};

		participationTab.setOnClickListener(tabPressListener);
		ratingTab.setOnClickListener(tabPressListener);
	}
	
	/**
	 * Snaps the strip to the item boundary to the left, taking every child to be as wide as the
	 * first. With items 100 wide, scrollX 250 gives a remainder of 50 and scrolls to 200, and
	 * scrollX 200 gives a remainder of 0 and scrolls to 100; at 0 nothing moves. Then it greys
	 * whichever arrow points past an end.
	 */
	private void actionArrowLeft(final HorizontalScrollView _scrollView, final ImageView _arrowLeft, final ImageView _arrowRight, final LinearLayout _linearLayout) 
	{
		int scrollPosition = _scrollView.getScrollX();

		if (_linearLayout.getChildCount() > 0) 
		{
			// Saturation 0 gives a greyscale filter that marks an arrow as having nowhere to go;
			// it changes only the look, and the arrows stay clickable.
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			final ColorMatrixColorFilter cmpf = new ColorMatrixColorFilter(cm);
			
			int childItemWidth = _linearLayout.getChildAt(0).getWidth();
			int scrollDelta = scrollPosition % childItemWidth;
			if (scrollDelta!=0) {
				_scrollView.scrollTo( (scrollPosition-scrollDelta) , _scrollView.getScrollY());
			}
			else 
			{
				if (scrollDelta == 0 && scrollPosition != 0) {
					_scrollView.scrollTo(scrollPosition - childItemWidth, _scrollView.getScrollY());
				}
			}
			
			// The start is tested first, so when the whole strip fits in view only the left arrow
			// is greyed. The end counts as reached when the visible right edge is at or beyond
			// first-child width times child count.
			if (_scrollView.getScrollX() == 0) 
			{
				_arrowLeft.setColorFilter(cmpf);
				_arrowRight.setColorFilter(null);
			}
			else if (_scrollView.getScrollX() + _scrollView.getWidth() >= childItemWidth*_linearLayout.getChildCount()) 
			{
				_arrowRight.setColorFilter(cmpf);
				_arrowLeft.setColorFilter(null);
			} 
			else
			{
				_arrowLeft.setColorFilter(null);
				_arrowRight.setColorFilter(null);
			}			
		}
	}

	/**
	 * Moves to the next item boundary to the right: with items 100 wide, scrollX 250 gives a delta
	 * of 50 and scrolls to 300, and scrollX 200 gives a full delta of 100 and also scrolls to 300.
	 * HorizontalScrollView.scrollTo clamps positions past the end of the content. The arrow
	 * colours follow the same rules as actionArrowLeft.
	 */
	private void actionArrowRight(final HorizontalScrollView _scrollView, final ImageView _arrowLeft, final ImageView _arrowRight, final LinearLayout _linearLayout)
	{
		int scrollPosition = _scrollView.getScrollX();

		if (_linearLayout.getChildCount() > 0) 
		{
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			final ColorMatrixColorFilter cmpf = new ColorMatrixColorFilter(cm);
			
			int childItemWidth = _linearLayout.getChildAt(0).getWidth();
			int scrollDelta = childItemWidth - (scrollPosition%childItemWidth);
			if (scrollDelta!=0) {
				_scrollView.scrollTo( (scrollPosition+scrollDelta) , _scrollView.getScrollY());
			}
			else 
			{
				if (scrollDelta == 0 && scrollPosition != 0) {
					_scrollView.scrollTo(scrollPosition + childItemWidth, _scrollView.getScrollY());
				}
			}
			
			if (_scrollView.getScrollX() == 0) 
			{
				_arrowLeft.setColorFilter(cmpf);
				_arrowRight.setColorFilter(null);
			}
			else if (_scrollView.getScrollX() + _scrollView.getWidth() >= childItemWidth*_linearLayout.getChildCount()) 
			{
				_arrowRight.setColorFilter(cmpf);
				_arrowLeft.setColorFilter(null);
			} 
			else
			{
				_arrowLeft.setColorFilter(null);
				_arrowRight.setColorFilter(null);
			}			
		}
	}	
	
	/**
	 * Binds the two arrows of the reward strip. The left arrow starts greyed because the strip
	 * starts at position 0. The touch listener recomputes both arrow colours on each touch event
	 * and returns false, so the scroll view still handles the drag itself.
	 */
	private void setupArrows(final LinearLayout linearLayout) 
	{
		final ImageView arrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
		final ImageView arrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
		final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);		

		
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) { actionArrowLeft(scroll, arrowLeft, arrowRight, linearLayout); }
		});
		
		
		arrowRight.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v)
			{
				actionArrowRight(scroll, arrowLeft, arrowRight, linearLayout);
			}
		});

		
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		final ColorMatrixColorFilter cmpf = new ColorMatrixColorFilter(cm);
		arrowLeft.setColorFilter(cmpf);

		
		scroll.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent me) 
			{
				if (linearLayout.getChildCount() > 0) 
				{
					if (scroll.getScrollX() == 0) 
					{
						arrowLeft.setColorFilter(cmpf);
						arrowRight.setColorFilter(null);
					}
					else if (scroll.getScrollX() + scroll.getWidth() >= (linearLayout.getChildAt(0).getWidth()*linearLayout.getChildCount())) 
					{
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(cmpf);
					} 
					else
					{
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(null);
					}
				}
				return false;
			}
		});

	}
	
	/**
	 * Rebuilds the leaderboard view from mLeadersList and mPlayerRank. A null or empty list hides
	 * the list and the page arrows and shows the empty-rating text. It is called after each rank
	 * reply, on tab switches, and after failed loads that have no outer delegate.
	 */
	private void setupRatingLayout() 
	{
		final RelativeLayout scrollRatingArrowLayout = (RelativeLayout) dialog().findViewById(R.id.scrollRatingArrowLayout);
		final RelativeLayout leadersListLayout = (RelativeLayout) dialog().findViewById(R.id.leadersListLayout);
		final LinearLayout leadersLayout = (LinearLayout) dialog().findViewById(R.id.leadersLayout);
		
		final TextView userPlace = (TextView) dialog().findViewById(R.id.user_place);
		final TextView userNickname = (TextView) dialog().findViewById(R.id.user_nickname);
		final TextView userScore = (TextView) dialog().findViewById(R.id.user_score);		
		
		final TextView pageCounter = (TextView) dialog().findViewById(R.id.pageCounter);
		final TextView ratingsText = (TextView) dialog().findViewById(R.id.ratingsText);
        HashMap<String, Object> stringIds = (HashMap<String, Object>)mEventStaticInfo.get("windows_string_ids");

		// Old rows are removed first, so repeated calls do not stack a second copy of the page.
		leadersLayout.removeAllViews();
		
		if(mLeadersList != null && mLeadersList.size()>0)
		{
			scrollRatingArrowLayout.setVisibility(RelativeLayout.VISIBLE);
			leadersListLayout.setVisibility(LinearLayout.VISIBLE);
			ratingsText.setText(Game.getStringById(R.string.competition_for_event_ratings_congrats_text));
			
		
			for (HashMap<String, Object> leader :mLeadersList)
			{
				View view = getLeaderCellView(leader);
				if (view != null) leadersLayout.addView(view);
			}
			
			if(mPlayerRank != null && mPlayerRank.size()>0)
			{
				// The player's own row comes from the rank record; without a record it shows the
				// placeholders and the player's public name.
				userPlace.setText("" + AndroidHelpers.getIntValue(mPlayerRank.get("pos")));
				userNickname.setText((String)mPlayerRank.get("companyName"));
				userScore.setText("" + AndroidHelpers.getIntValue(mPlayerRank.get("value")));
			}
			else
			{
				userPlace.setText(PLAYER_NO_TOP_RESULT);
				userNickname.setText(ServiceLocator.getSocial().myPublicName());
				userScore.setText(PLAYER_NO_TOP_RESULT);
			}

			
			final ImageView ratingArrowLeft = (ImageView) dialog().findViewById(R.id.ratingArrowLeft);
			final ImageView ratingArrowRight = (ImageView) dialog().findViewById(R.id.ratingArrowRight);

			// The page arrows only change mCurrentRankPage and reload. The null delegate sends
			// errorIfNotInTop=0 in the rank request, and on failure updateLBInfo just redraws this
			// layout from the old data.
			View.OnClickListener leftPageListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mCurrentRankPage--;
					if(mCurrentRankPage == 0)
						mCurrentRankPage = 1;
					updateLBInfo(null);
				}
			};

			View.OnClickListener rightPageListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mCurrentRankPage++;
					if(mCurrentRankPage == 10)
						mCurrentRankPage = 10;
					updateLBInfo(null);
				}
			};

			ratingArrowLeft.setOnClickListener(leftPageListener);
			ratingArrowRight.setOnClickListener(rightPageListener);

			// The page shown is worked out from the first row's position rather than from the page
			// requested: position 51 gives 51 / 25 + 1 = 3, and position 1 gives 1. A position of
			// 0 or less leaves the page unchanged.
			int pos = AndroidHelpers.getIntValue(mLeadersList.get(0).get("pos"));
			if(pos > 0)
				mCurrentRankPage = pos / LB_PAGE_CAPACITY + 1;

			pageCounter.setVisibility(View.VISIBLE);
			pageCounter.setText(String.format("%d/10", mCurrentRankPage));
			
			ColorMatrix arrowPageColorMatrix = new ColorMatrix();
			arrowPageColorMatrix.setSaturation(0);
			final ColorMatrixColorFilter arrowPageColorMatrixFilter = new ColorMatrixColorFilter(arrowPageColorMatrix);
			// Page 1 greys and disables the left arrow, and page 10 greys and disables the right
			// one; the colours and enabled states of the other pages are reset only in the last
			// branch.
			if (mCurrentRankPage == 1)
			{
				ratingArrowLeft.setColorFilter(arrowPageColorMatrixFilter);
				ratingArrowLeft.setEnabled(false);
			}
			else
				if (mCurrentRankPage == 10)				
				{
					ratingArrowRight.setColorFilter(arrowPageColorMatrixFilter);
					ratingArrowRight.setEnabled(false);
				}
				else				
				{
					ratingArrowLeft.setColorFilter(null);
					ratingArrowRight.setColorFilter(null);
					ratingArrowLeft.setEnabled(true);
					ratingArrowRight.setEnabled(true);
				}
		} 
		else
		{
			scrollRatingArrowLayout.setVisibility(RelativeLayout.GONE);
			pageCounter.setVisibility(View.GONE);
			ratingsText.setVisibility(View.VISIBLE);
			ratingsText.setText(Game.getStringById(R.string.competition_for_event_ratings_empty_text));
			leadersListLayout.setVisibility(LinearLayout.GONE);
		}		
	}

	
	/**
	 * Inflates one leaderboard row from a leader map with the keys "companyName", "uid", "value"
	 * and "pos". A null leader gives null, which the caller skips. The go-to button is hidden on
	 * the player's own row and on rows without a uid; places 3 and below in number, including 0 or
	 * negatives, get a rank image.
	 */
	private View getLeaderCellView(HashMap<String, Object> leader) 
	{
		View rowView = null;
		
		if (leader != null)
		{
			final Context context = CCDirector.sharedDirector().getActivity();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.competition_for_event_rating_cell, null, false);
			
			ImageView rankImage = (ImageView) rowView.findViewById(R.id.rankImage);
			ImageView gotoButton = (ImageView) rowView.findViewById(R.id.gotoButton);
			final TextView place = (TextView) rowView.findViewById(R.id.place);
			TextView nickname = (TextView) rowView.findViewById(R.id.nickname);
			TextView score = (TextView) rowView.findViewById(R.id.score);

			String nick = (String) leader.get("companyName");
			final String playerId = (String)leader.get("uid");
			// String.valueOf turns a missing score into the text "null" instead of throwing.
			String scr = String.valueOf(leader.get("value"));
			int pPlace = AndroidHelpers.getIntValue(leader.get("pos"));
			
			place.setText("" + pPlace);
			nickname.setText(nick);
			score.setText(scr);

			if(playerId != null && playerId.equals(ServiceLocator.getSocial().myRealPlayerId())) {
				gotoButton.setVisibility(View.GONE);
			}

			if(playerId != null) {
				gotoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Dismissing first runs onDialogDismiss, which resumes the director,
						// before the game moves to the other player.
						dialog().dismiss();
						ServiceLocator.getGameService().gotoPlayer(playerId);
					}
				});
			} else {
				gotoButton.setVisibility(View.GONE);
			}


			// The image comes from getRankImageID, where places 1 to 3 get gold, silver and bronze
			// stars and any other value, such as 0, gets the metal star.
			if(pPlace <= 3) {
				rankImage.setImageResource(getRankImageID(pPlace));
				rankImage.setVisibility(View.VISIBLE);
			}
			
		}
		
		return rowView;		
	}
	
	
	/**
	 * Fills the participation tab. With "reward_building" set it shows a building that can be
	 * built once registered points reach the building's "rating_point"; otherwise it shows the
	 * points counter. "pointsAutoUpload" hides the manual upload controls, and otherwise upload
	 * and plus and minus are wired. Last come the timer text, the chest image and, once per
	 * window, the countdown executor.
	 */
	private void setupParticipateLayout()
	{
		final ImageView rewardChestInfo = (ImageView) dialog().findViewById(R.id.rewardChestInfo);
		final ImageView rewardChestImage = (ImageView) dialog().findViewById(R.id.rewardChestImage);
		
		final ImageView btn_minus = (ImageView) dialog().findViewById(R.id.btn_minus);
		final ImageView btn_plus = (ImageView) dialog().findViewById(R.id.btn_plus);
		final ImageView infoButtonRes = (ImageView) dialog().findViewById(R.id.infoButton_res);
		final ImageView eventBox = (ImageView) dialog().findViewById(R.id.event_box);
		ImageView buildingInfoRect = (ImageView) dialog().findViewById(R.id.buildingInfo);
		ImageView timeLeftBgImage = (ImageView)dialog().findViewById(R.id.timeLeftBgImage);
		final ImageView buildingImage = (ImageView) dialog().findViewById(R.id.buildingImage);
		
		final ImageView resBoxIcon = (ImageView) dialog().findViewById(R.id.resBoxIcon);		
		final TextView resCountText = (TextView) dialog().findViewById(R.id.resCountText);
		final TextView timerText = (TextView) dialog().findViewById(R.id.timerText);
		final TextView inBoxCount = (TextView) dialog().findViewById(R.id.inBoxCount);
		final TextView inBoxCountText = (TextView) dialog().findViewById(R.id.inBoxCountText);
		final TextView participationText = (TextView) dialog().findViewById(R.id.participationText);
		final TextView timeLeftText = (TextView) dialog().findViewById(R.id.timeLeftText);
		Button uploadButton = (Button)dialog().findViewById(R.id.uploadButton);
		final LinearLayout uploadedPointsLinear = (LinearLayout)dialog().findViewById(R.id.uploadedPointsLinear);
		final RelativeLayout buildingLayout = (RelativeLayout)dialog().findViewById(R.id.buildingLayout);

		final String buildingName = String.valueOf(mEventStaticInfo.get("reward_building"));

		// Points already stored on the counters of all resources; units pending in mNewValue are
		// not included.
		int count = countRegisteredPoints();

		// amount of the active resource already uploaded to the box
		long registeredValue = AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId));

		if(mEventStaticInfo.get("reward_building") != null)
		{
			uploadedPointsLinear.setVisibility(View.GONE);
			buildingLayout.setVisibility(View.VISIBLE);

			// The building is active only when the flag is false and registered points reach its
			// "rating_point"; for example, a rating_point of 500 with 480 registered points leaves
			// it inactive.
			final boolean rewardBuildingNotForPoints = AndroidHelpers.getBooleanValue(mEventStaticInfo.get("rewardBuildingNotForPoints"));
			boolean active = !rewardBuildingNotForPoints &&
					AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(buildingName).get("rating_point")) <= count;
			final RelativeLayout btnLayout = (RelativeLayout)dialog().findViewById(R.id.btnLayout);
			final ImageButton takeBtn = (ImageButton)dialog().findViewById(R.id.take_btn);

			Event event= null;

			// For this subtype the matching active event is looked up, so that its
			// "xmas_tree_built" option, rather than the number of buildings on the map, decides
			// whether the build button shows.
			if(mEventType.equals("xmasResourceCompetition15"))
			{
				ArrayList<Event> array = ServiceLocator.getEvents().getActiveEventArrayByType("resourcesCompetition", false);
				for(Event e: array)
				{
					String subType = e.getSubType();
					if(subType.equals("xmasResourceCompetition15"))
					{
						event = e;
						break;
					}
				}
			}

			boolean showBuildBtn;

			// With a matching event the button needs an active building, no "xmas_tree_built" flag
			// and a passing checkMaxCount. Without one it needs an active building and none of
			// that name on the map yet.
			if(event != null)
				showBuildBtn = (active &&
						!AndroidHelpers.getBooleanValue(event.getOptions().get("xmas_tree_built")) &&
						ServiceLocator.getMap().getController().checkMaxCount(buildingName,true));
			else
				showBuildBtn = (active &&
						ServiceLocator.getMap().countBuildingsByName(buildingName)<1);

            final boolean needBldBtn = showBuildBtn;
            final Event xmasEvent = event;
			// Each tap opens the building's InfoWindow. Its callback dismisses this window and,
			// when the building can be constructed, posts notifications that close the shop and
			// other windows and start placing the building; for the matching event it also sets
			// "xmas_tree_placing_start".
			View.OnClickListener viewListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					InfoWindow.show(buildingName, !needBldBtn, true, false, null, new InfoWindow.OnClick() {
						@Override
						public void onClick() {
							dialog().dismiss();

							if (ServiceLocator.getMap().getController().canConstructBuildingByName(buildingName)) {
								SoundSystem.playSound(R.raw.mouse_click);

								HashMap<String, Object> params = new HashMap<String, Object>();
								NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
								NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
								NotificationCenter.defaultCenter().postNotification("ActionCloseChestPursuit", null, null);
								NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", params, buildingName);

                                if(xmasEvent != null)
                                    xmasEvent.getOptions().put("xmas_tree_placing_start", true);
							}
						}
					});
				}
			};
			// The build button appears only when building is allowed, while the info rectangle and
			// the building image always open the info window.
			if (showBuildBtn)
			{
				btnLayout.setVisibility(View.VISIBLE);
				btnLayout.setOnClickListener(viewListener);
				takeBtn.setOnClickListener(viewListener);
			}
			else
				btnLayout.setVisibility(View.GONE);
			buildingInfoRect.setOnClickListener(viewListener);
			buildingImage.setOnClickListener(viewListener);

			buildingImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(String.valueOf(mEventStaticInfo.get("reward_building")))));
		}
		else
		{
			buildingLayout.setVisibility(View.GONE);
			timeLeftText.setVisibility(View.VISIBLE);
			uploadedPointsLinear.setVisibility(View.VISIBLE);
			// Shown points are registered points plus pending units times the point value: with
			// 120 registered, mNewValue 15, a counter of 10 and 2 points per unit that is 120 + 5
			// * 2 = 130.
			resCountText.setText(""+(count +(mNewValue - registeredValue)*getResourcePointValue(mActiveResource)));
		}

		// In auto-upload mode the plus, minus and upload controls are hidden, the box info opens a
		// hint alert with the large balloon icon, and the box count comes from a separate counter
		// keyed only by event id.
		if(AndroidHelpers.getBooleanValue(mEventStaticInfo.get("pointsAutoUpload")))
		{
			dialog().findViewById(R.id.plus_minus_layout).setVisibility(View.GONE);
			dialog().findViewById(R.id.uploadingResLayout).setVisibility(View.GONE);
			uploadButton.setVisibility(View.GONE);
			dialog().findViewById(R.id.event_box_info).setVisibility(View.VISIBLE);
			dialog().findViewById(R.id.event_box_info).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String msg = Game.getStringById(R.string.competition_for_basket_balloon_hint_text);
							String title = Game.getStringById(R.string.birthdayBasketTitle);
							String button = Game.getStringById(R.string.buttonOkText);
							Bitmap image = ServiceLocator.getContentService().getImage(
									ServiceLocator.getProfileState().getResourceManager().resourceIconLarge("balloon"));
							AlertLayer alert = new AlertLayer(title, msg, button, null, null, null, null, false, null);
							alert.setImage(image);

						}
					});
				}
			});
			inBoxCount.setText(""+AchievementsLogic.sharedLogic().valueForCounter("count_competition_for_event_spent_resource_" + getEventId()));
		}
		else {
			// Both step buttons' tags go back to 0, so their step acceleration starts over. When
			// the shown box count equals the registered points nothing is pending, and the tap
			// opens the resource chooser instead; for example, 120 shown with 120 registered opens
			// the chooser.
			uploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					btn_minus.setTag(0);
					btn_plus.setTag(0);
					if (AndroidHelpers.getIntValue(inBoxCount.getText()) == count) {
						showChooseResWindow(resBoxIcon);
					}
					else
					{
						// The pending units of the active resource, mNewValue minus its stored
						// counter, are checked against the resource manager before anything is
						// sent.
						final long diff = mNewValue - AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId));
						if(ServiceLocator.getProfileState().getResourceManager().canApplyResource(mActiveResource, (int) diff))
						{
							// The request carries the new total, not the change: 120 registered
							// points plus 3 units at 2 points each sends 126.
							final int pointsToRegister = countRegisteredPoints() + (int)diff*getResourcePointValue(mActiveResource);
							sendPoints(pointsToRegister, new RequestDelegate() {
								@Override
								public void onSuccess(Object response) {
									// Resources are taken and the counters written only after the
									// server accepts, so the next countRegisteredPoints includes
									// the upload and nothing is left pending.
									ServiceLocator.getProfileState().getResourceManager().applyResource(mActiveResource, (int) diff);
									AchievementsLogic.sharedLogic().setValue(pointsToRegister, "count_" + mEventType + "_uploaded_points");
									AchievementsLogic.sharedLogic().setValue(mNewValue, getCounter(mActiveResource, mEventId));
									setupWindow();
									GameCounters.instance().setValue(pointsToRegister, "count_competition_for_event_point_" + getEventId());
								}

								@Override
								public void onError() {
									// On failure the window is rebuilt with mNewValue kept, so the
									// pending units stay on display.
									setupWindow();
								}
							});
						}
						else
							WindowUtils.showNotEnoughResourcesAlert();

					}
				}
			});
			Bitmap bitmap =  ServiceLocator.getContentService().getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(mActiveResource));
			resBoxIcon.setImageBitmap(bitmap);
			infoButtonRes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showChooseResWindow(resBoxIcon);
				}
			});
			resBoxIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showChooseResWindow(resBoxIcon);
				}
			});
			eventBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showChooseResWindow(resBoxIcon);
				}
			});

			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			final ColorMatrixColorFilter cmpf = new ColorMatrixColorFilter(cm);

			// Plus and minus share the same greyscale filter used to mark them disabled.
			setupPlusMinusButtons(btn_plus, btn_minus, inBoxCount, cmpf);

			// Same points formula as the building-free branch above.
			inBoxCount.setText("" + (count + (mNewValue - registeredValue) * getResourcePointValue(mActiveResource)));
		}
		// "windows_string_ids" must exist; its values are resource names that Game.getStringById
		// resolves to text.
		HashMap<String, Object> stringIds = (HashMap<String, Object>)mEventStaticInfo.get("windows_string_ids");

		String participationTextStr = Game.getStringById(String.valueOf(stringIds.get("participationText")));
		String inBoxCountTextStr = Game.getStringById(String.valueOf(stringIds.get("inBoxCountText")));

		participationText.setText(participationTextStr);
		inBoxCountText.setText(inBoxCountTextStr);

		if(mEventStaticInfo.containsKey("box_image"))
		{
			String path = String.valueOf(mEventStaticInfo.get("box_image"));
            eventBox.setImageBitmap(ServiceLocator.getContentService().getImage(path));
		}

		// When the countdown is already at exactly zero, the expired text replaces the time, and
		// any running countdown executor is stopped.
		if(mTimer == 0)
		{
			timerText.setText(Game.getStringById(R.string.eventExpiredShort));
			shutdownExecutor();
		}
		else
		{
			timerText.setText(Helpers.timeStr((int)mTimer, true));
		}

		// The chest image uses the first id in "chest_ids", so that list must exist and be
		// non-empty.
		ArrayList<Object> chestArray = (ArrayList<Object>)mEventStaticInfo.get("chest_ids");
		String id = String.valueOf(chestArray.get(0));

		Bitmap chestBitmap = ServiceLocator.getContentService().getImage("competitions/" + id+".png");
		rewardChestImage.setImageBitmap(chestBitmap);

		// Both chest views open the list of every chest and its possible awards, the active=true
		// form.
		setupRewardChestInfo(rewardChestInfo, true);
		setupRewardChestInfo(rewardChestImage, true);

		// Ticks start after one second and repeat each second. Each tick is posted to the GL view,
		// so mTimer and the timer text change on that thread.
		if(mExecutorLocal == null)
		{
			mExecutorLocal = new ScheduledThreadPoolExecutor(1);
			mExecutorLocal.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run()
				{
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
						public void run()
						{

							// The current value is shown before it is decremented: at 3 the text
							// shows 3 and mTimer becomes 2, and at 0 the expired text appears.
							if((mTimer - 1) >= 0)
							{
								timerText.setText(Helpers.timeStr((int) mTimer, true));
								mTimer--;
							}
							else
								timerText.setText(Game.getStringById(R.string.eventExpiredShort));
							// The positive mTimeToEnd check keeps a window that opened after the
							// end, with mTimer already 0, from closing itself; a window that
							// counts down to zero dismisses, and onDialogDismiss then decides on
							// the event.
							if (mTimeToEnd > 0 && mTimer <=0)
							{
								dialog().dismiss();
							}
						}
					});

				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Opens the chooser at the active resource's index; indexOf gives -1 when that resource is not
	 * in the list. A pick switches the icon and point value and resets mNewValue to the new
	 * resource's stored counter, so units pending for the old resource are dropped, then rebuilds
	 * the window.
	 */
	private void showChooseResWindow(final ImageView resBoxIcon) {
		int currentIndex = 0;
		if(getResourcesList().size()>0)
			currentIndex = getResourcesList().indexOf(mActiveResource);
		CompetitionForEventChooseResWindow.show(mEventType, getResourcesList(), currentIndex, new CompetitionForEventChooseResWindow.Delegate() {
			@Override
			public void onResourceChose(String res) {
				mActiveResource = res;

				Bitmap bitmap =  ServiceLocator.getContentService().
						getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(mActiveResource));
				resBoxIcon.setImageBitmap(bitmap);
				mPointValue = getResourcePointValue(mActiveResource);
				mNewValue = mCurrentValue = AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId));
				setupWindow();
			}
		});
	}

	/**
	 * shutdownNow cancels the pending ticks, and the null lets a later setupParticipateLayout
	 * start a new executor.
	 */
	private void shutdownExecutor()
	{
		if(mExecutorLocal != null)
		{
			mExecutorLocal.shutdownNow();
			mExecutorLocal = null;
		}
	}


	/**
	 * Builds the after-event reward tab. getUserReward finds the tier for the player's position;
	 * its items are converted, loaded into a Bonus and applied to get the drop list shown in the
	 * strip. The claim button sends rewardReceived and only on success shows the drops, applies
	 * the bonus, saves, shuts the event down and dismisses. Without a tier only the not-in-top
	 * text is shown.
	 */
	private void setupRewardLayout()
	{
		ImageView chestImage = (ImageView) dialog().findViewById(R.id.chestImage);
		ImageView chestRoundFrame = (ImageView)dialog().findViewById(R.id.chestRoundFrame);
		ImageView awardInfo = (ImageView)dialog().findViewById(R.id.awardInfo);
		TextView rewardText = (TextView) dialog().findViewById(R.id.rewardText);
		LinearLayout rewardLinear = (LinearLayout)dialog().findViewById(R.id.rewardLinear);
		RelativeLayout awardMainLayout = (RelativeLayout)dialog().findViewById(R.id.awardMainLayout);
		RelativeLayout button1Layout = (RelativeLayout)dialog().findViewById(R.id.button1Layout);
		final Button getRewardButton = (Button) dialog().findViewById(R.id.getRewardButton);

		setupArrows(rewardLinear);

        HashMap<String, Object> stringIds = (HashMap<String, Object>)mEventStaticInfo.get("windows_string_ids");

        String rewardTextStr = Game.getStringById(String.valueOf(stringIds.get("rewardText")));

		HashMap<String, Object> rewardInfo = getUserReward();

		if (rewardInfo != null){

            chestImage.setVisibility(View.VISIBLE);
            chestRoundFrame.setVisibility(View.VISIBLE);
            awardInfo.setVisibility(View.VISIBLE);
            awardMainLayout.setVisibility(View.VISIBLE);
            button1Layout.setVisibility(View.VISIBLE);

            String chestIcon = String.valueOf(rewardInfo.get("icon"));

            Bitmap bitmap = ServiceLocator.getContentService().getImage("competitions/" + chestIcon);
            chestImage.setImageBitmap(bitmap);
            setupRewardChestInfo(awardInfo, false);

            // The tier text is a format string that receives the player's position, for example 7.
            rewardText.setText(String.format(rewardTextStr, getUserIndexInLeaders()));

            ArrayList<HashMap<String, Object>> itemsList = (ArrayList<HashMap<String, Object>>) rewardInfo.get("items");
            itemsList = makeRewardForApply(itemsList);

            HashMap<String, Object> paramHash = new HashMap<String, Object>();
            paramHash.put("items", itemsList);

            final Bonus b = new Bonus();
            // The bonus action name carries the event id, so event 42 gives
            // "competition_for_event_42_reward".
            final String action = "competition_for_event_" + mEventId + "_reward";
            b.load(paramHash, action);

            final ArrayList<BonusDropItem> applyBonus = b.apply();

            getRewardButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    sendRewardReceived(new RequestDelegate() {
                        @Override
                        public void onSuccess(Object response) {

                            LogicMap map = ServiceLocator.getGameService().getCurrentMap();
                            MapObject defaultDropPoint = map.getDefaultDropBuilding();

                            // The drop animation starts at the centre of the default drop
                            // building's sprite, position plus half its content size; without such
                            // a building the bonus is still applied.
                            if (defaultDropPoint != null) {
                                CGPoint p = defaultDropPoint.getSpr().getPosition();
                                CGSize s = defaultDropPoint.getSpr().getContentSize();
                                p = CGPoint.ccp(p.x + s.width / 2.0f, p.y + s.height / 2.0f);

                                map.showBonuses(applyBonus, p);
                            }
                            ServiceLocator.getBonuses().applyBonus(b);

                            ServiceLocator.getGameService().saveGame();

                            // After a claim the delayed event is shut down, the same step
                            // onDialogDismiss takes when there is no reward.
                            Event event = ServiceLocator.getEvents().event(mEventId);
                            if (event != null)
                                ServiceLocator.getEvents().forceShutdownDelayedEvent(event);
                            dialog().dismiss();
                        }

                        @Override
                        public void onError() {
                            String msg = Game.getStringById(R.string.clan_connection_error);
                            String title = Game.getStringById(R.string.warningTitleText);
                            String buttonText = Game.getStringById(R.string.buttonOkText);
                            // On failure the window stays open with the button still wired, so the
                            // claim can be sent again.
                            AlertLayer.showAlert(title, msg, null, null, buttonText, null);
                        }
                    });
                }
            });

            rewardLinear.removeAllViews();

            // Each drop item becomes one cell in the strip, and "money2" items are also logged
            // with a negative cost.
            for (BonusDropItem it : applyBonus) {

                if (it.getType().equals("money2")) {
                    LogManager.instance().logEvent("egr", "type", "action", "itemId", "ratingReward", "cost", -it.getAmount());
                }
                View view = getRewardView(it);
                if (view != null)
                    rewardLinear.addView(view);
            }
        }
        else // player not in top
        {
            chestImage.setVisibility(View.GONE);
            chestRoundFrame.setVisibility(View.GONE);
            awardInfo.setVisibility(View.GONE);
            awardMainLayout.setVisibility(View.GONE);
            button1Layout.setVisibility(View.GONE);

            // Without a reward the text gets 30-pixel side margins and the reward views are
            // hidden.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)rewardText.getLayoutParams();
            param.setMargins(30, param.topMargin,30,0);
            rewardText.setLayoutParams(param);
            rewardText.setText(Game.getStringById(R.string.player_not_in_top_error));

        }


	}

	/**
	 * Builds one reward cell. "money1", "money2" and "xp" get fixed large images and hide the
	 * award overlay; other items use the large resource icon of their drop name, and items with no
	 * name keep the layout's default image. The number shown is count, or amount when count is 0:
	 * count 0 with amount 500 shows 500.
	 */
	private View getRewardView(BonusDropItem it)
	{
		View view = null;

		LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.competition_for_event_res_cell, null, false);

		ImageView resourceImageView = (ImageView) view.findViewById(R.id.resourceImageView);
		ImageView awardImageView = (ImageView) view.findViewById(R.id.awardImageView);
		TextView countTextView = (TextView) view.findViewById(R.id.countTextView);

		String type = it.getType();
		String name = it.getDropName();
		int count = it.getCount();
		int amount = it.getAmount();

		Bitmap bitmap = null;

		if(type.equals("money1")) {
			awardImageView.setVisibility(View.GONE);
			bitmap = ServiceLocator.getContentService().getImage("big_money1.png");
		}
		else if(type.equals("money2")) {
			awardImageView.setVisibility(View.GONE);
			bitmap = ServiceLocator.getContentService().getImage("big_money2.png");
		}
		else if(type.equals("xp")) {
			awardImageView.setVisibility(View.GONE);
			bitmap = ServiceLocator.getContentService().getImage("big_xp_new.png");
		}
		else if (name != null)
		{
			bitmap = ServiceLocator.getContentService().
					getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(name));
		}

		if(bitmap != null)
			resourceImageView.setImageBitmap(bitmap);
		countTextView.setText("" + (count==0 ? amount : count));
		return view;
	}


	/**
	 * Converts the server's tier items ("type", "id", "count", "weight") into the Bonus item form
	 * ("type", "value", "min_count", "max_count", "weight"), with min and max both set to count so
	 * the amount is fixed. "art" becomes "resource", "skill" with id money1 or money2 becomes that
	 * id for both fields, and "stat" uses its id as type. For example, stat "xp" with count 50
	 * gives type "xp", value "xp", 50 to 50.
	 */
	private ArrayList<HashMap<String, Object>> makeRewardForApply(ArrayList<HashMap<String, Object>> items)
	{
		ArrayList<HashMap<String, Object>> newItemsList = new ArrayList<HashMap<String, Object>>();

		for (HashMap<String, Object> itemsHash : items)
		{
			HashMap<String, Object> newItem = new HashMap<String, Object>();

			String type = String.valueOf(itemsHash.get("type"));
			// String.valueOf turns a missing type or id into the text "null", which matches none
			// of the cases below.
			String value = String.valueOf(itemsHash.get("id"));


			if(type.equals("art"))
				type = "resource";
			else if (type.equals("skill")) {
				if (value.equals("money1")) {
					type = "money1";
					value = type;
				}
				else
				if (value.equals("money2")) {
					type = "money2";
					value = type;
				}
			}
			else
			if(type.equals("stat"))
				type = value;

			newItem.put("type", type);
			newItem.put("value", value);
			newItem.put("min_count", AndroidHelpers.getIntValue(itemsHash.get("count")));
			newItem.put("max_count", AndroidHelpers.getIntValue(itemsHash.get("count")));
			newItem.put("weight", AndroidHelpers.getDoubleValue(itemsHash.get("weight")));
			newItemsList.add(newItem);
		}

		return newItemsList;
	}

	/**
	 * Plus moves units of the active resource into pending mNewValue and minus takes them out.
	 * Minus never goes below the stored counter, and plus stops at the amount the player holds.
	 * Each button's tag counts progress to speed up its step, and pressing one button resets the
	 * other's tag. The box count text is redrawn after each step.
	 */
	private void setupPlusMinusButtons(final ImageView btnPlusView, final ImageView btnMinusView, final TextView inBoxCount,
			final ColorMatrixColorFilter cmpf)
	{
		// count is captured once when the listeners are made; setupWindow rebuilds them after the
		// counters change.
		int count = countRegisteredPoints();

		long temp = AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId)) - mNewValue;
		// Проверяем на ноль вынутых ресурсов так как минусовать можно только ресурсы вставленные в коробку
		if ((temp) == 0)
		{
			btnMinusView.setEnabled(false);
			btnMinusView.setColorFilter(cmpf);
		}
		else
		{
			btnMinusView.setEnabled(true);
			btnMinusView.setColorFilter(null);
		}

		// Проыеряем на ноль ресурсов в РМ, соответсвенно на добавление ресурсов в коробку
		final long resCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(mActiveResource);
		if(resCount == 0)
		{
			btnPlusView.setEnabled(false);
			btnPlusView.setColorFilter(cmpf);
		}
		else
		{
			btnPlusView.setEnabled(true);
			btnPlusView.setColorFilter(null);
		}

		btnPlusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view)
			{
				// Step grows with the tag: below 20 it is 1, from 20 to 49 it is 5, from 50 to 99
				// it is 10 and from 100 it is 50. The tag grows by the step, so 20 single taps
				// lead to steps of 5, and four of those (20, 25, 30, 35, 40, 45) lead to 10.
				long step = 1;
				btnMinusView.setTag(0);
				int tag = AndroidHelpers.getIntValue(view.getTag());
				if(tag < 20)
					step = 1;
				else if(tag>=20 && tag<50)
					step = 5;
				else if(tag>=50 && tag<100)
					step = 10;
				else if(tag>=100)
					step = 50;

				tag +=step;
				final String resource = mActiveResource;

				// A resource whose name is the text "null" is skipped; only the tag advances.
				if (!resource.equals("null"))
				{
					long valueBuff = AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId));

					long newAmount = mNewValue;

					long resourcesCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);

					// The step is cut so pending units never exceed the amount held: with a
					// counter of 10, mNewValue 18, 10 held and step 5, 18 + 5 - 10 = 13 >= 10, so
					// the step becomes 10 - 18 + 10 = 2 and plus is greyed.
					if (( (newAmount+step) - valueBuff) >= resourcesCount)
					{
						step = resourcesCount - newAmount + valueBuff;
						btnPlusView.setEnabled(false);
						btnPlusView.setColorFilter(cmpf);
					}
					// The check covers the whole pending amount after this step, not just the step
					// itself.
					boolean canApply = ServiceLocator.getProfileState().getResourceManager().
							canApplyResource(resource, (int) ((newAmount+step)-valueBuff));
					if(canApply)
					{

						mNewValue += step;

						long temp = mNewValue;
						inBoxCount.setText(String.valueOf(count + (temp - valueBuff) * getResourcePointValue(mActiveResource)));

						if(temp > valueBuff)
						{
							btnMinusView.setEnabled(true);
							btnMinusView.setColorFilter(null);
						}
					}
					else if ((newAmount+step)-valueBuff == resourcesCount)
					{
						WindowUtils.showNotEnoughResourcesAlert();
						btnMinusView.setEnabled(false);
						btnMinusView.setColorFilter(cmpf);
					}
				}
				// The tag is stored even when no units were added.
				view.setTag(tag);

			}
		});

		btnMinusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view)
			{
				long step = 1;
				btnPlusView.setTag(0);

				int tag = AndroidHelpers.getIntValue(view.getTag());
				if(tag < 20)
					step = 1;
				else if(tag>=20 && tag<50)
					step = 5;
				else if(tag>=50 && tag<100)
					step = 10;
				else if(tag>=100)
					step = 50;

				tag +=step;
				{
					// Получаем сколько ресурсов было вставлено в коробку
					long valueBuff = AchievementsLogic.sharedLogic().valueForCounter(getCounter(mActiveResource, mEventId));

					long newAmount = mNewValue;
					final String resource = mActiveResource;

					long resourcesCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);
					// Plus is enabled again once a removal leaves room below the amount held.
					if (resourcesCount > (newAmount - step))
					{
						btnPlusView.setEnabled(true);
						btnPlusView.setColorFilter(null);
					}
					if (resourcesCount >= (newAmount - valueBuff))
					{
						btnPlusView.setEnabled(true);
						btnPlusView.setColorFilter(null);
					}
					// The step is cut so pending never drops below the stored counter: with a
					// counter of 10, mNewValue 13 and step 5, the step becomes 3, mNewValue goes
					// to 10 and minus is greyed.
					if ((newAmount - step) < valueBuff)
					{
						step = newAmount - valueBuff;
					}
					mNewValue -= step;
					long temp = newAmount - step;
					if (temp == valueBuff)
					{
						btnMinusView.setEnabled(false);
						btnMinusView.setColorFilter(cmpf);
					}

					// The box count uses the same points formula as plus, based on the new pending
					// amount.
					inBoxCount.setText(String.valueOf(count + (temp - valueBuff) * getResourcePointValue(mActiveResource)));
				}
				view.setTag(tag);
			}
		});
	}

	/**
	 * A tap opens the chest list window. With active true it lists every "chest_list" entry and
	 * its "possible_award". With active false it walks the reward tiers, pairing tier i with
	 * chest_list[i], which then needs at least as many entries as "rating_rewards", and lists the
	 * item ids of each tier. The empty-selection text is "rewardNotSelectedText" when present and
	 * non-empty, and a default string otherwise.
	 */
	private void setupRewardChestInfo(final ImageView  view, final boolean active)
    {
        view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String title = Game.getStringById(R.string.Gain);
                    String text = Game.getStringById(R.string.pvp_desc_text_1);
                    String button = Game.getStringById(R.string.buttonCloseText);


                    final ArrayList<String> topList = new ArrayList<>();
                    final ArrayList<Object> bottomList = new ArrayList<>();
                    final ArrayList<String> descText = new ArrayList<>();

                    final ArrayList chestList = (ArrayList) mEventStaticInfo.get("chest_list");

                    if(active) {
                        for (Object obj : chestList) {

                            HashMap item = (HashMap) obj;
                            String chestIcon = (String) item.get("id");
                            ArrayList possibleAwardItems = (ArrayList) item.get("possible_award");
                            String chestDesc = Game.getStringById((String) item.get("chest_desc"));

                            topList.add(chestIcon);
                            bottomList.add(possibleAwardItems);
                            descText.add(chestDesc);
                        }
                    }
                    else
                    {
						iterateRewardsWithDelegate(new IterationDelegate() {
							@Override
							public Object onRewardRange(Object param) {

								if (param instanceof HashMap)
								{
									HashMap obj = (HashMap)param;
									int index = AndroidHelpers.getIntValue(obj.get("index"));
									HashMap chest = (HashMap)chestList.get(index);
									String chestIcon = String.valueOf(chest.get("id"));
									String chestDesc = String.valueOf(chest.get("chest_desc"));
									// Chests missing "id" or "chest_desc" are left out of topList
									// and descText, while their tier's items still go into
									// bottomList.
									if(!chestIcon.equals("null") && !chestDesc.equals("null")) {
										topList.add(chestIcon);
										descText.add(chestDesc);
									}

									HashMap<String, Object> reward = (HashMap)obj.get("reward");
									ArrayList<Object> items = (ArrayList<Object>)reward.get("items");
									ArrayList<String> itemsArray = new ArrayList<>();
									for(Object item:items)
									{
										HashMap <String, Object>itemHash = (HashMap<String, Object>)item;
										String resource = String.valueOf(itemHash.get("id"));
										if(!resource.equals("null"))
											itemsArray.add(resource);
									}
									bottomList.add(itemsArray);
								}
								return null;
							}
						});
                    }

                    HashMap<String, Object> stringIds = (HashMap<String, Object>)mEventStaticInfo.get("windows_string_ids");
                    String error = "";
                    if(stringIds.containsKey("rewardNotSelectedText") && String.valueOf(stringIds.get("rewardNotSelectedText")).length() > 0)
                        error = Game.getStringById(String.valueOf(stringIds.get("rewardNotSelectedText")));
                    else
                        error = Game.getStringById(R.string.competition_no_select_text);
                    BonusChestsListInfoWindow.show(title, text, topList, bottomList, null, button, descText, error, 0, Game.getStringById(R.string.Gain));
                }
         });

    }


	/**
	 * Seconds left equal the active event's timeEnd minus the current time in seconds, never below
	 * 0: timeEnd 1000 at time 400 gives 600. It gives 0 when no active event has mEventId, so
	 * mEventId has to be set first.
	 */
	public long getTimeToEnd()
	{
		long result = 0;
		Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
		if (event != null)
		{
			result = ServiceLocator.getEvents().getActiveEventByID(mEventId).timeEnd() - System.currentTimeMillis()/1000;
			if (result < 0)
				result = 0;
		}
		return result;
	}
	
	/**
	 * A "resources" list in the options takes priority over the static one. The result is null
	 * when neither has a list, and the callers iterate it or call get(0) without checking.
	 */
	public ArrayList<String> getResourcesList()
	{
		ArrayList<String> result = null;
		
		if (mOptions.containsKey("resources")) 
		{
			result = (ArrayList<String>)mOptions.get("resources");
		} 
		else
		{
			if (mEventStaticInfo != null) result = (ArrayList<String>)mEventStaticInfo.get("resources"); 
		}			
		
		return result;
	}
	
	public int getResourcePointValue(final String resource)
	{
		return ServiceLocator.getProfileState().getResourceManager().getResourcesEventCompetitionPoints(resource);
	}
	
	/**
	 * createLandScapeDialog treats a value of 0 or below as invalid and closes at once.
	 */
	public int getEventId()
	{
		return AndroidHelpers.getIntValue(mOptions.get("eventId"));
	}
	
	/**
	 * "eventSubtype" is preferred over "eventType"; the result is both the StaticInfo key and the
	 * subtype compared against active events.
	 */
	public String getEventType()
	{
		if(mOptions.containsKey("eventSubtype"))
			return (String)mOptions.get("eventSubtype");
		else
			return (String)mOptions.get("eventType");
	}

    /**
     * Scans only the loaded page for the row whose uid equals the player's id, so it returns null
     * when the player is on another page; String.valueOf turns a missing uid into "null".
     */
    public HashMap<String, Object> findUserInLeaders()
    {
        if(mLeadersList != null)
        {
            for(HashMap<String, Object> leader : mLeadersList)
            {
                if(String.valueOf(leader.get("uid"))
						.equals(ServiceLocator.getSocial().myRealPlayerId()))
                   return leader;
            }
        }
        return null;
    }

	/**
	 * Gives 0 without a rank record, and 0 yields no reward, because the reward lookups require a
	 * position above 0.
	 */
	public int getUserIndexInLeaders()
	{
		if(mPlayerRank != null)
        	return AndroidHelpers.getIntValue(mPlayerRank.get("pos"));
		else
			return 0;
	}
	
	/**
	 * Uses the same range match as getUserReward and picks an icon by tier index: 1 is gold, 2
	 * silver, 3 bronze, and 0 or anything above 3 wooden. A range is a map from start to length or
	 * a string "{start,length}", covering positions from start up to but not including start plus
	 * length.
	 */
	public String getChestIcon()
	{
		String rewardChestIcon = null;
		ArrayList<HashMap <String, Object>>rewardInfoArr = (ArrayList<HashMap <String, Object>>)mOptions.get("rating_rewards");
		int myLeaderPos = getUserIndexInLeaders();
		if(myLeaderPos > 0 && rewardInfoArr != null)
		{
			for(HashMap<String, Object> rewardInfo : rewardInfoArr)
			{
				Object rangeObj = rewardInfo.get("range");
				int firstValue = 0;
				int lastValue = 0;
				if(rangeObj instanceof HashMap)
				{
					HashMap<String, Object> range = (HashMap<String, Object>)rangeObj;
					Set<String> keys = range.keySet();
					// With several keys in a range map, the last key iterated sets the bounds.
					for( String key:keys )
					{
						firstValue = AndroidHelpers.getIntValue(key);
						int valueCount = AndroidHelpers.getIntValue(range.get(key));
						lastValue = firstValue + valueCount;
					}
				}
				else
				if(rangeObj instanceof String)
				{
					String range = String.valueOf(rangeObj);
					// Braces are stripped before the split, so "{4,6}" becomes "4,6", giving first
					// 4 and last 10, which covers positions 4 to 9.
					range = range.replaceAll("\\{","");
					range = range.replaceAll("\\}","");
					String[] splitRange = range.split(",");
					firstValue = AndroidHelpers.getIntValue(splitRange[0]);
					lastValue = firstValue + AndroidHelpers.getIntValue(splitRange[1]);
				}

				if(myLeaderPos>=firstValue && myLeaderPos < lastValue)
				{
					int rewardIndex = rewardInfoArr.indexOf(rewardInfo);
					switch(rewardIndex)
					{
					case 1:
						rewardChestIcon = "competitions/competition_gold_chest.png";
						break;
					case 2:
						rewardChestIcon = "competitions/competition_silver_chest.png";
						break;
					case 3:
						rewardChestIcon = "competitions/competition_bronze_chest.png";
						break;
					default:
						rewardChestIcon = "competitions/competition_wooden_chest.png";
						break;
					}
					break;
				}
			}
		}
		
		return rewardChestIcon;
	}

	
	/**
	 * Returns the first tier in "rating_rewards" whose range holds the player's position, or null
	 * when there are no tiers, no position above 0, or no match. The reward layout and
	 * onDialogDismiss both depend on this.
	 */
	public HashMap<String, Object> getUserReward()
	{
		HashMap<String, Object> result = null;

		ArrayList<HashMap <String, Object>>rewardInfoArr = (ArrayList<HashMap <String, Object>>)mOptions.get("rating_rewards");
		if (rewardInfoArr != null)
		{
			int myLeaderPos = getUserIndexInLeaders();

			if(myLeaderPos > 0)
			{
				for(HashMap<String, Object> rewardInfo : rewardInfoArr)
				{
					Object rangeObj = rewardInfo.get("range");
					int firstValue = 0;
					int lastValue = 0;
					if(rangeObj instanceof HashMap)
					{
						HashMap<String, Object> range = (HashMap<String, Object>)rangeObj;
						Set<String> keys = range.keySet();
						for( String key:keys )
						{
							firstValue = AndroidHelpers.getIntValue(key);
							int valueCount = AndroidHelpers.getIntValue(range.get(key));
							lastValue = firstValue + valueCount;
						}
					}
					else
					if(rangeObj instanceof String)
					{
						String range = String.valueOf(rangeObj);
						range = range.replaceAll("\\{", "");
						range = range.replaceAll("\\}", "");
						String[] splitRange = range.split(",");
						firstValue = AndroidHelpers.getIntValue(splitRange[0]);
						lastValue = firstValue + AndroidHelpers.getIntValue(splitRange[1]);
					}

					if(myLeaderPos>=firstValue && myLeaderPos < lastValue)
					{
						result = rewardInfo;
						break;
					}
				}
			}
		}


		return result;
	}

	/**
	 * Callback given one reward tier at a time; its return value is ignored.
	 */
	interface IterationDelegate
	{
		Object onRewardRange(Object param);
	}

	/**
	 * Calls the delegate once per tier with the same map each time, overwritten with "pos",
	 * "start", "finish" (exclusive), "index" and "reward", so a delegate must copy any value it
	 * keeps. All tiers are visited whatever the player's position.
	 */
	private void iterateRewardsWithDelegate(IterationDelegate delegate)
	{
		ArrayList<HashMap <String, Object>>rewardInfoArr = (ArrayList<HashMap <String, Object>>)mOptions.get("rating_rewards");
		if (rewardInfoArr != null)
		{
			int myLeaderPos = getUserIndexInLeaders();

			HashMap<String, Object> obj = new HashMap<String, Object>();
			obj.put("pos", myLeaderPos);

			{
				int index = 0;
				for(HashMap<String, Object> rewardInfo : rewardInfoArr)
				{
					int firstValue = 0;
					int lastValue = 0;

					Object rangeObj = rewardInfo.get("range");
					if(rangeObj instanceof HashMap)
					{
						HashMap<String, Object> range = (HashMap<String, Object>)rangeObj;
						Set<String> keys = range.keySet();
						for( String key:keys )
						{
							firstValue = AndroidHelpers.getIntValue(key);
							int valueCount = AndroidHelpers.getIntValue(range.get(key));
							lastValue = firstValue + valueCount;
						}
					}
					else
					if(rangeObj instanceof String)
					{
						String range = String.valueOf(rangeObj);
						range = range.replaceAll("\\{","");
						range = range.replaceAll("\\}","");
						String[] splitRange = range.split(",");
						firstValue = AndroidHelpers.getIntValue(splitRange[0]);
						lastValue = firstValue + AndroidHelpers.getIntValue(splitRange[1]);
					}

					obj.put("start", firstValue);
					obj.put("finish", lastValue);
					obj.put("index", index);
					obj.put("reward", rewardInfo);

					if (delegate != null)
						delegate.onRewardRange(obj);

					index++;
				}
			}
		}
	}

	/**
	 * Sums each resource's stored counter times its point value: 10 units at 2 points plus 5 at 3
	 * gives 35. The compound += narrows the long product to int.
	 */
	private int countRegisteredPoints()
	{
		int count = 0;
		for(String curRes : getResourcesList())
		{
			long curValue = AchievementsLogic.sharedLogic().valueForCounter(
					CompetitionForEventWindow.getCounter(curRes, mEventId)
			);

			count += curValue * getResourcePointValue(curRes);
		}
		return count;
	}

    /**
     * onSuccess receives the parsed response map; onError carries no details, since alerts are
     * handled before it runs.
     */
    public interface RequestDelegate {
        void onSuccess(Object message);
        void onError();
    }

	/**
	 * For its two listed error codes it marks the player as not in the top and builds and shows
	 * the window; this is how the first load still opens the window when the rank request fails.
	 * Code 4 opens the register window with an empty callback. Any other code shows an alert with
	 * the server's "msg" when present, or the connection error text.
	 */
	public void errorHandling(HashMap<String, Object> errorData)
	{
		String msg = Game.getStringById(R.string.clan_connection_error);
		String title = Game.getStringById(R.string.warningTitleText);
		String button = Game.getStringById(R.string.buttonOkText);

		int error = AndroidHelpers.getIntValue(errorData.get("error"));
		if(error == 9014 || error == 11001)
        {
            mPlayerNotInTop = true;
            setupWindow();
            dialog().show();
        }
		else
        if (error == 4)
		{
			RegisterWindow.show(new RegisterWindow.RegisterListener() {
				@Override
				public void showWindow() {

				}
			});
		}
		else {
			if (errorData.containsKey("msg")) {
				msg = String.valueOf(errorData.get("msg"));
			}

			AlertLayer.showAlert(title, msg, null, null, button, null);
		}
	}
	
	/**
	 * Any block window already present is hidden, and the new one is created in a task posted to
	 * the GL view.
	 */
	public void showBlockWindow()
	{
		hideBlockWindow();
		if(mBlockWindow == null)
		{
			final String text = Game.getStringById(R.string.pleaseWaitText);
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
				
				@Override
				public void run() {
					mBlockWindow = new BlockWindow(null, text);
					
				}
			});
		}
	}
	
	public void hideBlockWindow()
	{
		if(mBlockWindow != null)
		{
			mBlockWindow.dismiss();
			mBlockWindow = null;
		}
	}

	public static void showNetworkError()
	{
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("msg", Game.getStringById(R.string.clan_connection_error));
		ErrorHandlerWindow.show(param);
	}

	/**
	 * Adapts RequestManager callbacks to a RequestDelegate. A reply is a failure when it cannot be
	 * parsed or carries an "error" key. The block window is hidden after the delegate returns.
	 */
	private RequestManager.RequestListener getRequestListener(final RequestDelegate delegate, final boolean silent)
	{
		return new RequestManager.RequestAdapter()
		{

			@Override
			public void onSuccess(int statusCode, byte[] content)
			{
				// The lock is released before the delegate runs, so that a request the delegate
				// chains, such as the rank request after the leaderboard, is not dropped by
				// sendRequest.
				lockRequest = false;
				String response = new String(content);
				HashMap<String, Object> responseHash = RequestManager.instance().parseJSONResponse(statusCode, response);
				if (responseHash != null)
				{
					// An "error" key in the response counts as a failure even though the transport
					// succeeded. The alert or recovery runs first unless the request is silent,
					// then the delegate.
					if (responseHash.containsKey("error"))
					{
						if(!silent)
							errorHandling(responseHash);
						if(delegate != null)
							delegate.onError();
					}
					else
					{
						if(delegate != null)
							delegate.onSuccess(responseHash);
					}
				}
				else if(delegate != null)
					delegate.onError();
				hideBlockWindow();
			}

			@Override
			public void onFailure()
			{
				lockRequest = false;
				if(!silent)
					showNetworkError();
				if(delegate != null)
					delegate.onError();
				hideBlockWindow();
			}
		};
	}

	/**
	 * Query for one leaderboard page; for page 2 it is
	 * "objectPursuitLeaderboard&pos=26&num=25&event_id=..." with the current event id. It blocks
	 * the UI and reports errors.
	 */
	private void requestObjectPursuitLeaderboard(final int position, final int count, final RequestDelegate delegate)
	{
		String url = "objectPursuitLeaderboard";
		url += "&pos=" + position;
		url += "&num=" + count;
		url += "&event_id=" + mEventId;
		sendRequest(true, url, getRequestListener(delegate, false));
	}

	/**
	 * errorIfNotInTop is sent as 1 or 0, and the caller decides whether errors are reported.
	 */
	private void requestObjectPursuitUserRank(final int errorIfNotInTop, final RequestDelegate delegate, boolean isSilent)
	{
		String request = "objectPursuitUserRank";
		request += "&event_id=" + mEventId;
		request += "&errorIfNotInTop=" + errorIfNotInTop;
		sendRequest(true, request, getRequestListener(delegate, isSilent));
	}

	/**
	 * rewardIds is a URL-encoded JSON object with the event id as its key and an empty string as
	 * value, so event 42 gives {"42":""}. If encoding throws, the trace is printed, nothing is
	 * sent and the delegate is never called.
	 */
	private void sendRewardReceived(final RequestDelegate delegate)
	{
		String strUrl = "rewardReceived";
		strUrl += "&rewardType=objectPursuit";
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("" + mEventId, "");

		try
		{
			String url_params = new JSONObject(map).toString();
			strUrl += "&rewardIds=" + URLEncoder.encode(url_params, "UTF-8");
			sendRequest(true, strUrl, getRequestListener(delegate, false));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the event's new point total as URL-encoded JSON keyed by event id, so event 42 with
	 * 126 points gives {"42":126}; an encoding failure sends nothing.
	 */
	private void sendPoints(final int points, final RequestDelegate delegate)
	{
		String strUrl = "sync";

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(String.valueOf(mEventId), points);

		try
		{
			String url_params = new JSONObject(map).toString();
			strUrl += "&point_events=" + URLEncoder.encode(url_params, "UTF-8");
			sendRequest(true, strUrl, getRequestListener(delegate, false));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A request made while another is in flight is dropped without calling its listener, so the
	 * caller's callbacks never fire. Otherwise it takes the lock, shows the block window when
	 * asked, and posts the POST to the app URL with the fixed timeout and count shown.
	 */
	protected void sendRequest(boolean blockUI, final String url, final RequestManager.RequestListener listener)
	{
		if (lockRequest)
			return;

		lockRequest = true;
		if (blockUI)
		{
			showBlockWindow();
		}


		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
			@Override
			public void run()
			{
				RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), url,
						7000, 2, listener);
			}
		});
	}

	/**
	 * Chains two requests: a leaderboard page, then the player's rank. A non-null outer delegate
	 * sends errorIfNotInTop=1 and receives the final result; with null, failures just redraw the
	 * rating layout. The rank reply can replace the countdown with the server's time left, moves
	 * the matching active events' end times, stores the rank and redraws the rating layout.
	 */
	private void updateLBInfo(final RequestDelegate outterDelegate)
	{
		// First position of the current page: page 1 gives 1, page 4 gives 76.
		int position = (mCurrentRankPage - 1) * LB_PAGE_CAPACITY + 1;
		int count = LB_PAGE_CAPACITY;
		RequestDelegate delegate = new RequestDelegate()
		{
			@Override
			public void onSuccess(Object response)
			{
				HashMap<String, Object> gotData = (HashMap<String, Object>) response;
				ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) gotData.get("data");
				// A leaderboard reply without a "data" list is handled as an error.
				if (data != null)
				{
					mLeadersList = data;

					requestObjectPursuitUserRank((outterDelegate != null) ? 1 : 0, new RequestDelegate() {
						@Override
						public void onSuccess(Object response) {
							HashMap<String, Object> gotData = (HashMap<String, Object>)response;
							HashMap<String, Object> data = (HashMap<String, Object>)gotData.get("data");
							// The server's time replaces the local countdown: a time_left of 3600
							// sets mTimer to 3600 and moves the matching active events to end 3600
							// seconds from now.
							if(data != null && data.containsKey("time_left"))
								mTimer = mTimeToEnd = AndroidHelpers.getLongValue(data.get("time_left"));

							if (mTimeToEnd > 0)
							{
                                ArrayList<Event> events = ServiceLocator.getEvents().
                                        getActiveEventArrayByType("resourcesCompetition", true);
                                for (Event ev:events)
                                {
                                    String type = ev.getSubType();
                                    if (type.equals(mEventType) && ev.status() == Event.EVENT_STATUS_ACTIVE)
                                    {
                                        // This moves the matching active event's end time to the
                                        // server's value, and the notification lets other views
                                        // pick up the change.
                                        ev.setNewEndTime((System.currentTimeMillis() / 1000) + mTimeToEnd);
                                        NotificationCenter.defaultCenter().postNotification("NotificationEventsChanged", null, null);
                                    }
                                }
							}

							if (data != null)
							{
								mPlayerRank = data;
								setupRatingLayout();
							}

							if(outterDelegate != null)
								outterDelegate.onSuccess(response);
							hideBlockWindow();
						}

						@Override
						public void onError() {
							if(outterDelegate != null)
								outterDelegate.onError();
							else
								setupRatingLayout();
						}
					}, false);
				}
				else
					onError();

			}

			@Override
			public void onError()
			{
				if(outterDelegate != null)
					outterDelegate.onError();
				else
					setupRatingLayout();
			}
		};

		requestObjectPursuitLeaderboard(position, count, delegate);
	}

	/**
	 * Star drawable for a leaderboard place: places 1 to 3 get gold, silver and bronze, and any
	 * other value, including 0 or negatives, gets the metal star.
	 */
	private static int getRankImageID(int rank) {
		switch (rank) {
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
