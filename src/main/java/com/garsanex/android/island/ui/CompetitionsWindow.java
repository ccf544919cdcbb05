/*
 * Shows a modal competitions window with a participation tab, where the player stages and uploads
 * a resource against a countdown or claims a won chest, and a rating tab listing yesterday's
 * leaders. showWindow blocks touches and pauses the cocos director, then builds the window on the
 * GL view's UI thread. createLandScapeDialog loads the available competitions and either alerts
 * and restores the game, or calls setupWindow. setupWindow refreshes the active competition from
 * the service before the dialog is shown. The shared state is the competition list, the static
 * mActiveTab index, a one-second timer executor and the player's found leaderboard position.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.competitions.Competition;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CompetitionsWindow extends WindowDialog
{
	/**
	 * Current list of available competitions, indexed by mActiveTab; each refresh replaces it with
	 * a fresh list from the competitions service.
	 */
	private ArrayList<Competition> mCompetitions;
	/**
	 * Single-thread scheduler that updates the countdown once a second. A new one is only created
	 * while this is null, so shutdownExecutor must clear it before a rebuild can start a timer
	 * bound to the new competition.
	 */
	private ScheduledThreadPoolExecutor mExecutorLocal;
	/**
	 * Static guard that is true from showWindow until dismissal or a failed load; it stops a
	 * second window from opening while one is pending or visible.
	 */
	private static boolean sShowed = false;
	private final String DEFAULT_NPC_ICON = "girlAvatar.png";
	private final String DEFAULT_RES_ICON = "competitions/competition_default_res_icon.png";
	/**
	 * Static, so the selected competition survives closing and reopening the window. Every use
	 * first resets it to 0 when it is past the end of the current list.
	 */
	private static int mActiveTab = 0;
	/**
	 * Leaderboard position of the local player, written by getLeaderView when a row's uid matches;
	 * while it stays 0, onFindSelfClick shows the "not in top" alert.
	 */
	int myRatingPos = 0;
	
	public CompetitionsWindow()
	{
		createDialog();
	}
	
	/**
	 * Returns at once if a window is already up. Otherwise it disables cocos touch dispatch and
	 * pauses the director before queuing construction with View.post, so the dialog is created on
	 * the Android UI thread.
	 */
	public static void showWindow()
	{
		if (sShowed)
			return;
		sShowed = true;

		// Touch dispatch and the director are turned back on explicitly in the load-failure paths
		// below; on normal dismissal the flag is cleared and discard() is called.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
			public void run()
			{
				new CompetitionsWindow();
			}
		});
	}
	
	/**
	 * Binds the layout and the dismiss, cancel and show listeners, then loads competitions. With
	 * none available it may show a level-based alert and restores the game state. Otherwise
	 * setupWindow(true) fetches fresh data and shows the dialog when that succeeds.
	 */
	public void createLandScapeDialog()
	{
		dialog().setContentView(R.layout.competitions_view);
		
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
                // Stops the countdown first so no pending tick keeps posting timer updates to a
                // window that is being discarded.
                shutdownExecutor();
				sShowed = false;
				discard();
			}
		});
		
		dialog().setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				 // Cancelling, for example with the back key, is routed through dismiss so the
				 // same cleanup in onDismiss runs.
				 dialog().dismiss();	
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener()
		{
	        @Override
	        public void onShow(DialogInterface arg0)
	        {
	            appear();
	        }
	    });
		
		// The available list can be empty while the full list is not; the full list is then used
		// below to explain why nothing is open.
		mCompetitions = ServiceLocator.getCompetitionsService().getAvailableCompetitions();
		if (mCompetitions.size() == 0)
		{
			// If no competitions exist at all, no alert is shown, but the flag, touch dispatch and
			// director are still restored.
			if(ServiceLocator.getCompetitionsService().getCompetitions().size()>0)
			{
				// hasCompToMinLevel is set when some competition's minimum level is at or above
				// the player's level, and hasCompToMaxLevel when its maximum is at or below it.
				// Example: at level 10, a competition with min 12 and max 30 sets only the min
				// flag.
				boolean hasCompToMaxLevel = false;
				boolean hasCompToMinLevel = false;
				for (Competition inf : ServiceLocator.getCompetitionsService().getCompetitions())
				{
					if(inf.getMinLevel()>=ServiceLocator.getProfileState().getLevel())
						hasCompToMinLevel = true;
					if(inf.getMaxLevel()<=ServiceLocator.getProfileState().getLevel())
						hasCompToMaxLevel = true;
				}
				String titleText = Game.getStringById(R.string.warningTitleText);
				String closeStr = Game.getStringById(R.string.buttonOkText);
				String noActiveString = "";
				// The low-level text is assigned last, so it wins when both flags are set. When
				// neither flag is set, noActiveString keeps its initial value.
				if(hasCompToMaxLevel)
					noActiveString = Game.getStringById(R.string.competitions_alert_no_active_text);
				if(hasCompToMinLevel)
					noActiveString = Game.getStringById(R.string.competitions_alert_low_level_text);
				AlertLayer.showAlert(titleText, noActiveString, closeStr, null);
			}
			// The dialog was never shown on this path, so onDismiss will not run; the guard, touch
			// dispatch and director are restored here directly.
			shutdownExecutor();
			sShowed = false;
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			CCDirector.sharedDirector().resume();
		}
		else
			setupWindow(true);
		
		// The close button is bound on both branches; closing goes through dismiss and therefore
		// through onDismiss.
		Button buttonClose = (Button) dialog().findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog().dismiss();
			}
		});
	}
	
	/**
	 * With needReadCounters true, it asks the service to refresh the active competition. Success
	 * reloads the list, builds the content and tabs, then shows the dialog; an error either
	 * rebuilds the visible dialog from current data or, if it was never shown, restores the game.
	 * With false it only rebuilds from local data, as after an upload.
	 */
	private void setupWindow(boolean needReadCounters)
	{
		if (needReadCounters)
		{
			// Example: with mActiveTab 2 and a list of size 2, the index is reset to 0 before the
			// lookup.
			if(mActiveTab > mCompetitions.size()-1)
				mActiveTab = 0;
			
			ServiceLocator.getCompetitionsService().updateCompetitionInfo(mCompetitions.get(mActiveTab), false, new CompetitionsManager.RequestDelegate()
			{
				@Override
				public void onSuccess(Object object)
				{
					// The list is reloaded because the refresh can change which competitions are
					// available.
					mCompetitions = ServiceLocator.getCompetitionsService().getAvailableCompetitions();
					setupWindowContent();
					setupVerticalTabs();
					dialog().show();
				}

				@Override
				public void onError()
				{
					// A failed refresh for a window that is already open, such as after a tab
					// switch, keeps it open with existing data; a failure on first load behaves
					// like the empty case.
					if (dialog().isShowing())
					{
						setupWindowContent();
						setupVerticalTabs();
					}
					else
					{
						shutdownExecutor();
						sShowed = false;
						CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
						CCDirector.sharedDirector().resume();
					}
				}
			});
		}
		else
		{
			mCompetitions = ServiceLocator.getCompetitionsService().getAvailableCompetitions();
			setupWindowContent();
			setupVerticalTabs();
		}
	}
	
	/**
	 * Shows the rating or participation layout depending on the participation radio button, then
	 * installs one shared click listener on both radio buttons.
	 */
	private void setupWindowContent()
	{
		final RadioButton participationTab = (RadioButton) dialog().findViewById(R.id.participationTab);
		final RadioButton ratingTab = (RadioButton) dialog().findViewById(R.id.ratingTab);
		
		final RelativeLayout participationLayout = (RelativeLayout) dialog().findViewById(R.id.participation_layout);
		final RelativeLayout ratingLayout = (RelativeLayout) dialog().findViewById(R.id.rating_layout);
		
		if (!participationTab.isChecked())
		{
			setupRatingLayout();
			participationLayout.setVisibility(View.GONE);
			ratingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			setupParticipateLayout();
			participationLayout.setVisibility(View.VISIBLE);
			ratingLayout.setVisibility(View.GONE);
		}

		
		// When a RadioButton's click listener runs, its checked state has already changed, so the
		// handler reads the new selection and switches layouts to match.
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				if(!participationTab.isChecked())
				{
					SoundSystem.playSound(R.raw.mouse_click);
					participationLayout.setVisibility(View.GONE);
					ratingLayout.setVisibility(View.VISIBLE);
					setupRatingLayout();
				}
				else
				{
					SoundSystem.playSound(R.raw.mouse_click);
					participationLayout.setVisibility(View.VISIBLE);
					setupParticipateLayout();
					ratingLayout.setVisibility(View.GONE);
				}
				// The side tabs are rebuilt because their resource icon depends on the selected
				// tab: the current counter for participation, the last counter for ratings.
				setupVerticalTabs();
			}
		};
		participationTab.setOnClickListener(clickListener);
		ratingTab.setOnClickListener(clickListener);
		
	}
	
	/**
	 * shutdownNow cancels the repeating tick. The field is cleared so the next active-competition
	 * build can schedule a new timer.
	 */
	private void shutdownExecutor()
	{
		if (mExecutorLocal != null)
		{
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
		}
	}
	
	/**
	 * Builds one of four participation states: no competitions (waiting text, and the dialog is
	 * shown here), a reward to claim (getWonReward non-null), an active competition with staging
	 * controls and a timer, or an ended competition without a reward (waiting text).
	 */
	private void setupParticipateLayout()
	{
		boolean emptyCompetitions = (mCompetitions == null || mCompetitions.size() == 0);
		Log.e("", "setupParticipateLayout "+emptyCompetitions);
		
		final LinearLayout resourceLayout = (LinearLayout) dialog().findViewById(R.id.resourceLayout);
		final RelativeLayout takeRewardLayout = (RelativeLayout) dialog().findViewById(R.id.takeRewardLayout);
		final RelativeLayout timeLeftLayout = (RelativeLayout) dialog().findViewById(R.id.timeLeftLayout);
		final Button uploadButton = (Button) dialog().findViewById(R.id.uploadButton);
		final ImageView plusButton = (ImageView) dialog().findViewById(R.id.btn_plus);
		final ImageView resBoxIcon = (ImageView) dialog().findViewById(R.id.resBoxIcon);
		final ImageView infoButton = (ImageView) dialog().findViewById(R.id.infoButton);
		final ImageView uploadingBadge = (ImageView) dialog().findViewById(R.id.uploading_badge);
		final ImageView chestImage = (ImageView) dialog().findViewById(R.id.chestImage);
		final ImageView minusButton = (ImageView) dialog().findViewById(R.id.btn_minus);
		final TextView uploadingCounter = (TextView) dialog().findViewById(R.id.uploadingCounter);
		final TextView participationSpeech = (TextView) dialog().findViewById(R.id.elenaParticipationSpeech);
		final ImageView npcAvatar = (ImageView) dialog().findViewById(R.id.npcAvatar);
		final RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.buttonLayout);
		
		// The find-self button belongs to the rating tab, so its listener is removed and its bar
		// hidden whenever participation is built.
		final Button btnFirst = (Button) dialog().findViewById(R.id.btn_first);
		btnFirst.setOnClickListener(null);
		buttonLayout.setVisibility(View.INVISIBLE);

		if(emptyCompetitions)
		{
			resourceLayout.setVisibility(View.VISIBLE);
			takeRewardLayout.setVisibility(View.GONE);
			timeLeftLayout.setVisibility(View.GONE);
			minusButton.setVisibility(View.GONE);
			plusButton.setVisibility(View.GONE);
			uploadButton.setVisibility(View.GONE);
			resBoxIcon.setImageBitmap(ServiceLocator.getContentService().getImage(DEFAULT_RES_ICON));
			infoButton.setVisibility(View.GONE);
			chestImage.setVisibility(View.GONE);
			uploadingCounter.setText("");
			uploadingCounter.setVisibility(View.GONE);
			uploadingBadge.setVisibility(View.GONE);
			participationSpeech.setText(Game.getStringById("competition_waiting_bubble_text"));
			
			final ImageView infoButtonRes = (ImageView) dialog().findViewById(R.id.infoButton_res);
			infoButtonRes.setVisibility(View.GONE);
			infoButtonRes.setOnClickListener(null);
			
			npcAvatar.setImageBitmap(ServiceLocator.getContentService().getImage(DEFAULT_NPC_ICON));
			
		    dialog().show();
			return;
		}

		if(mActiveTab > mCompetitions.size()-1)
			mActiveTab = 0;
		
		final Competition competition = mCompetitions.get(mActiveTab);
		String npcIcon = "";
		
		// The competition's NPC icon is used only when the key exists and the value is neither the
		// text "null" nor empty; otherwise the default avatar is loaded.
		if (competition.dictionary().containsKey("npcIcon") && !(competition.getNpcIcon().equals("null")) && !(competition.getNpcIcon().equals("")))
			npcIcon = String.valueOf(competition.getNpcIcon());
		else
			npcIcon = DEFAULT_NPC_ICON;
		
		Bitmap npc = ServiceLocator.getContentService().getImage(npcIcon);
		
		HashMap<String, Object> stuff = competition.getWonReward();
		
		// chest_list comes from static info. Entry 0's id forms the chest picture path shown in
		// the active state.
		ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>)StaticInfo.instance().getCompetitions().get("chest_list");
		String chestId = (String) chests.get(0).get("id");
		String wonChestPath = String.format("competitions/%s.png", chestId);
		
		// When the image is missing, the avatar keeps whatever bitmap it already had.
		if(npc!=null)
			npcAvatar.setImageBitmap(npc);
		
		if (competition.getWonReward() != null)
		{
			final int pos = AndroidHelpers.getIntValue(stuff.get("pos"));
			final ImageView chestRewardIcon = (ImageView) dialog().findViewById(R.id.chestRewardIcon);
			resourceLayout.setVisibility(View.GONE);
			takeRewardLayout.setVisibility(View.VISIBLE);
			participationSpeech.setVisibility(View.VISIBLE);
			participationSpeech.setText(Game.getStringById("competition_ended_bubble_text"));
			// The server position is 1-based and chest indices are 0-based. A position of 0 or
			// less hides the chest icon. Positions past the list use the last chest: position 7
			// with 4 chests gives rewardPos 6, clamped to index 3.
			final int rewardPos = pos - 1;
			if(rewardPos < 0)
			{
				chestRewardIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
					int dictChannel = rewardPos;
					if (rewardPos > chests.size()-1)
					{
						dictChannel = chests.size()-1;
					}
					chestRewardIcon.setVisibility(View.VISIBLE);
					String id = (String) chests.get(dictChannel).get("id");
					chestRewardIcon.setImageBitmap(ServiceLocator.getContentService().getImage("competitions/"+id+".png"));
			}

			String templateStr = Game.getStringById("competition_award_plate_text");
			TextView rewardHintText = (TextView) dialog().findViewById(R.id.rewardHintText);
			// rewardPos + 1 gives back the original position, so position 2 reads as 2 in the
			// plate text.
			rewardHintText.setText(String.format(templateStr, rewardPos + 1));

			Button takeRewardButton = (Button) dialog().findViewById(R.id.takeRewardButton);
			chestImage.setVisibility(View.GONE);
			infoButton.setVisibility(View.GONE);
			final String rewardId = (String) stuff.get("rewardId");
			takeRewardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The window is dismissed before the reward is applied; the service gets the
					// reward id and the 0-based position.
					dialog().dismiss();
					ServiceLocator.getCompetitionsService().checkRewardsForApply(rewardId, rewardPos);
				}
			});
		}
		else
		{
			// endTime is in seconds, so the current time is divided down to seconds before
			// comparing.
			boolean isCompetitionActive = (competition.getEndTime() > System.currentTimeMillis()/1000);
			
			if (isCompetitionActive)
			{
				// A saturation-0 matrix turns icons grey; it marks the plus and minus buttons as
				// unavailable.
				final ColorMatrix matrixA = new ColorMatrix();
				matrixA.setSaturation(0);
				final ColorMatrixColorFilter filterA = new ColorMatrixColorFilter(matrixA);
				
				chestImage.setVisibility(View.VISIBLE);

				// The dict counter value is what has already been uploaded, and the new counter
				// value is what is staged. Minus is enabled only when more is staged than
				// uploaded.
				long dictCountValue = competition.getDictCounterValue();
				long counterValue = competition.getNewCounterValue();
				if (dictCountValue < counterValue)
				{
					minusButton.setColorFilter(null);
					minusButton.setEnabled(true);
				}
				else
				{
					minusButton.setColorFilter(filterA);		
				}
				
				String currentCounter = String.valueOf(competition.getCounter());
				if (!(currentCounter.equals("null")))
				{
					long dictCounterValue = competition.getDictCounterValue();
					// uplCounterValue is the pending amount. Plus is disabled once that reaches
					// the player's stock: holding 30 with 30 pending disables it.
					long uplCounterValue = competition.getNewCounterValue() - dictCounterValue;
					long resourceCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(currentCounter);
					if (uplCounterValue >= resourceCount)
					{
						plusButton.setEnabled(false);
						plusButton.setColorFilter(filterA);
					}
					else
					{
						plusButton.setEnabled(true);
						plusButton.setColorFilter(null);
					}
				}
				timeLeftLayout.setVisibility(View.VISIBLE);
				minusButton.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.VISIBLE);
				uploadButton.setVisibility(View.VISIBLE);
				uploadingCounter.setVisibility(View.VISIBLE);
				uploadingBadge.setVisibility(View.VISIBLE);
				
				
				resourceLayout.setVisibility(View.VISIBLE);
				takeRewardLayout.setVisibility(View.GONE);
				participationSpeech.setVisibility(View.VISIBLE);
				participationSpeech.setText(Game.getStringById("competition_npc_bubble_text"));
				
				final ImageView uploadedResIcon = (ImageView) dialog().findViewById(R.id.uploadedResIcon);
				final TextView timerText = (TextView) dialog().findViewById(R.id.timerText);

				TextView resCountText = (TextView) dialog().findViewById(R.id.resCountText);
				resCountText.setText(String.valueOf(competition.getCurrentCounterValue()));
				

				float fromDegree = 0f;
				float toDegree = 5f;

				RotateAnimation r = new RotateAnimation(fromDegree, toDegree, 0, 0);
				r.setInterpolator(new LinearInterpolator());
				r.setRepeatCount(-1);
				
				final ImageView minus = minusButton;
				final ImageView plus = plusButton;				
				
				r.setDuration((long)0);
				
				// The pending amount is clamped at 0 for display, so a staged value below the
				// uploaded one shows 0.
				long number = competition.getNewCounterValue() - competition.getDictCounterValue();
				number = number < 0 ? 0 : number;
				uploadingCounter.setText(String.valueOf(number));
				uploadingCounter.setAnimation(r);
				timerText.setText(Helpers.timeStr((int)(AndroidHelpers.getLongValue(competition.dictionary().get("endTime")) - System.currentTimeMillis()/1000), true));

				// This handler reads the competition through mActiveTab at click time, not through
				// the captured competition. It lists every chest with its description and the
				// possible awards for that competition's id and counter.
				View.OnClickListener onClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String title = Game.getStringById(R.string.Gain);
						String text = Game.getStringById(R.string.pvp_desc_text_1);
						String buttonText = Game.getStringById(R.string.buttonCloseText);
						ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>)StaticInfo.instance().getCompetitions().get("chest_list");
						ArrayList<String> icons = new ArrayList<String>();
						ArrayList<String> texts = new ArrayList<String>();
						String id = mCompetitions.get(mActiveTab).getId();

						String counter = mCompetitions.get(mActiveTab).getCounter();
						ArrayList<Object> items = ServiceLocator.getCompetitionsService().getPossibleAwardList(id, counter, true, -1);
						for (HashMap<String, Object> chest : chests)
						{
							icons.add((String) chest.get("id"));
							texts.add(Game.getStringById((String) chest.get("chest_desc")));
						}
						BonusChestsListInfoWindow.show(title, text, icons, items, null, buttonText, texts, Game.getStringById(R.string.competition_no_select_text), 0);
					}
				};
				infoButton.setOnClickListener(onClickListener);
				chestImage.setOnClickListener(onClickListener);

				chestImage.setImageBitmap(ServiceLocator.getContentService().getImage(wonChestPath));
				// A timer is created only when none is running. After a 1000 ms delay it ticks
				// every 1000 ms, posting to the UI thread. Each tick recomputes the seconds left
				// from the dictionary endTime and dismisses the window once that time is reached.
				// The tick uses the competition and timerText captured by this build.
				if(mExecutorLocal == null)
				{
					mExecutorLocal = new ScheduledThreadPoolExecutor(1);
					mExecutorLocal.scheduleAtFixedRate(new Runnable()
					{
						@Override
						public void run()
						{
							CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
							{		
			                    @Override
			                    public void run()
			                    {
			                    	long endTime = AndroidHelpers.getLongValue(competition.dictionary().get("endTime"));
			                    	long curTime = System.currentTimeMillis()/1000;
			            			timerText.setText(Helpers.timeStr((int)(endTime - curTime), true));
			            			if (endTime <= curTime)
			            				dialog().dismiss();
			                    }
			            	});
						}
					}, 1000, 1000, TimeUnit.MILLISECONDS);
				}

				// Before uploading, needShowAlert rejects the upload when the player holds none of
				// the resource or nothing is staged. Both click tags are reset so the stepping
				// restarts from 1.
				uploadButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						long diff = competition.getNewCounterValue() - competition.getDictCounterValue();
						if (needShowAlert(competition.getCounter(), diff))
							return;
						else
						{
							plus.setTag(0);
							minus.setTag(0);
							
							// The uploaded value is captured before the request. On success,
							// applyResource receives the staged value minus this captured value:
							// uploaded 10 and staged 25 pass 15.
							final long dictCount = competition.getDictCounterValue();
							
							ServiceLocator.getCompetitionsService().updateCompetitionInfo(competition, true, new CompetitionsManager.RequestDelegate()
							{
								@Override
								public void onSuccess(Object object)
								{
									ServiceLocator.getProfileState().getResourceManager().applyResource(String.valueOf(competition.getCounter()),  competition.getNewCounterValue() - dictCount);
									ServiceLocator.getGameService().saveGame();
									
									// The rebuild uses local data only; a second request is not
									// needed because the upload request already updated the
									// competition.
									setupWindow(false);
									setupVerticalTabs();

									// The duplicate-upload alert is shown on both outcomes when
									// the current counter is above the recorded uploaded value.
									if (competition.getCurrentCounterValue() > competition.getDictCounterValue())
										ServiceLocator.getCompetitionsService().showDuplicateUploadAlert();
								}

								@Override
								public void onError()
								{
									if (competition.getCurrentCounterValue() > competition.getDictCounterValue())
										ServiceLocator.getCompetitionsService().showDuplicateUploadAlert();
								}
							});

						}
					}
				});

				// When the player holds none of the resource, both buttons are disabled and
				// greyed, overriding the states set above.
				if (ServiceLocator.getProfileState().getResourceManager().resourceCount(competition.getCounter()) == 0)
				{
					plus.setEnabled(false);
					minus.setEnabled(false);
					plus.setColorFilter(filterA);
					minus.setColorFilter(filterA);		
				}
				
				// The step grows with the number of consecutive clicks on the same button
				plus.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						
						minus.setTag(0);
						
						// The view tag holds this button's streak of consecutive clicks, and
						// pressing the other button resets it to 0. Clicks 1–20 step by 1, 21–50
						// by 5, 51–100 by 10, and later ones by 50, so the 21st click adds 5.
						int clicksCount = AndroidHelpers.getIntValue(v.getTag()) + 1;						
						
						long incValue;
						
						if (clicksCount <= 20)
							incValue = 1;
						else if (clicksCount > 20 && clicksCount <= 50)
							incValue = 5;
						else if (clicksCount > 50 && clicksCount <= 100)
							incValue = 10;
						else
							incValue = 50;
						
						String currentCounter = String.valueOf(competition.getCounter());
						if (!(currentCounter.equals("null")))
						{
							long dictCounterValue = competition.getDictCounterValue();
							long counterValue = competition.getNewCounterValue();
							
							long resourceCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(currentCounter);
							// A step that would bring the pending amount to or past the stock is
							// cut to exactly fill it, and plus is disabled. Example: stock 40,
							// uploaded 0, staged 38, step 5 gives 43 ≥ 40, so the step becomes 2
							// and the pending amount becomes 40.
							if(counterValue + incValue - dictCounterValue >= resourceCount)
							{
								incValue = resourceCount - counterValue + dictCounterValue;
								plus.setEnabled(false);
								plus.setColorFilter(filterA);		
							}
							
							ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
							// The resource manager must accept the whole pending amount after the
							// step, cast to int, before the staged value is raised.
							if(resourceManager.canApplyResource(currentCounter, (int)(incValue + counterValue - dictCounterValue)))
							{
								competition.incNewCounterValue(incValue);
							
								long number = competition.getNewCounterValue() - dictCounterValue;
								uploadingCounter.setText(String.valueOf(number));
							
							
								if (competition.getNewCounterValue() > dictCounterValue)
								{
									minus.setEnabled(true);
									minus.setColorFilter(null);
								}
							}
							else if(counterValue + incValue - dictCounterValue == resourceCount)
							{
								WindowUtils.showNotEnoughResourcesAlert();
								minus.setEnabled(false);
								minus.setColorFilter(filterA);									
							}
						}
						
						// The streak is stored after the update, so the step for the next click
						// uses this click count plus one.
						v.setTag(clicksCount);						
					}
				});
				
				minus.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{						
						plus.setTag(0);
						
						// Uses the same streak-based stepping as plus; pressing plus clears this
						// button's streak.
						int clicksCount = AndroidHelpers.getIntValue(v.getTag()) + 1;
						
						long incValue;
						
						if (clicksCount <= 20)
							incValue = 1;
						else if (clicksCount > 20 && clicksCount <= 50)
							incValue = 5;
						else if (clicksCount > 50 && clicksCount <= 100)
							incValue = 10;
						else
							incValue = 50;
						
						long dictCounterValue = competition.getDictCounterValue();
						long counterValue = competition.getNewCounterValue();
						String currentCounter = String.valueOf(competition.getCounter());
						long resourceCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(currentCounter);
						// Either condition re-enables plus, because removing staged units leaves
						// room to add again.
						if (resourceCount > counterValue - incValue)
						{
							plus.setEnabled(true);
							plus.setColorFilter(null);
						}
						if (resourceCount >= counterValue - dictCounterValue)
						{
							plus.setEnabled(true);
							plus.setColorFilter(null);
						}
						// The step is clamped so the staged value cannot drop below the uploaded
						// one. Staged 12, uploaded 10 and step 5 give a step of 2.
						if (counterValue - incValue < dictCounterValue)
							incValue =  counterValue - dictCounterValue;
						competition.incNewCounterValue(-incValue);
						// Once the staged value is back at the uploaded value, minus is disabled.
						// The displayed count is computed from the values read before the
						// decrement.
						if (counterValue - incValue == dictCounterValue)
						{
							minus.setEnabled(false);
							minus.setColorFilter(filterA);
						}
						uploadingCounter.setText(String.valueOf(counterValue - incValue - dictCounterValue));
						
						v.setTag(clicksCount);
					}
				});
				
				// The counter id chooses the large resource icon, which is shown both as the
				// uploaded icon and in the resource box; the info button opens details for that
				// resource.
				final String resId = String.valueOf(competition.getCounter());
				String resIconName = ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId);
				
				Bitmap uploadedImg = ServiceLocator.getContentService().getImage("icons/" + resIconName);
				uploadedResIcon.setImageBitmap(uploadedImg);

				resBoxIcon.setImageBitmap(uploadedImg);
				final ImageView infoButtonRes = (ImageView) dialog().findViewById(R.id.infoButton_res);
				infoButtonRes.setVisibility(View.VISIBLE);
				infoButtonRes.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						WindowUtils.showResourceInfo(resId);						
					}
				});
			}
			else
			{
				// The competition has ended with no reward to claim, so the layout falls back to
				// the waiting state. Unlike the empty case, the dialog is not shown here and the
				// avatar keeps the competition's NPC image.
				resourceLayout.setVisibility(View.VISIBLE);
				takeRewardLayout.setVisibility(View.GONE);
				timeLeftLayout.setVisibility(View.GONE);
				minusButton.setVisibility(View.GONE);
				plusButton.setVisibility(View.GONE);
				uploadButton.setVisibility(View.GONE);
				resBoxIcon.setImageBitmap(ServiceLocator.getContentService().getImage(DEFAULT_RES_ICON));
				infoButton.setVisibility(View.GONE);
				chestImage.setVisibility(View.GONE);
				uploadingCounter.setText("");
				uploadingCounter.setVisibility(View.GONE);
				uploadingBadge.setVisibility(View.GONE);
				participationSpeech.setText(Game.getStringById("competition_waiting_bubble_text"));
				
				final ImageView infoButtonRes = (ImageView) dialog().findViewById(R.id.infoButton_res);
				infoButtonRes.setVisibility(View.GONE);
				infoButtonRes.setOnClickListener(null);
			}
		}
	}
	
	/**
	 * With no competitions it shows the waiting state. Otherwise it lists the active competition's
	 * last leaders and reveals the find-self button only when that list has entries.
	 */
	private void setupRatingLayout()
	{
		
		if(mCompetitions == null || mCompetitions.size() == 0)
		{
			getRatingLayout(null);
			return;
		}
		
		if(mActiveTab > mCompetitions.size()-1)
			mActiveTab = 0;
		
		ArrayList<HashMap<String, Object>> lastLeaders = mCompetitions.get(mActiveTab).getLastLeaders();
		
		getRatingLayout(lastLeaders);
		
		if(lastLeaders!= null && lastLeaders.size()>0)
		{
			RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.buttonLayout);
			final Button btnFirst = (Button) dialog().findViewById(R.id.btn_first);
			btnFirst.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onFindSelfClick();
				}
			});
			buttonLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears the leader rows, then shows the default avatar and waiting text for a null or empty
	 * list. For a non-empty list it shows the competition's NPC, the winners text with the last
	 * counter's resource name, and one row per leader.
	 */
	private void getRatingLayout(ArrayList<HashMap<String, Object>> data)
	{

		final ImageView elenaAvatar = (ImageView) dialog().findViewById(R.id.elenaAvatar);
		final LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.leadersLayout);
		layout.removeAllViews();
		TextView elenaSpeech = (TextView) dialog().findViewById(R.id.elenaSpeech);
		
		String npcIcon = DEFAULT_NPC_ICON;
		if(data == null)
		{
			elenaAvatar.setImageBitmap(ServiceLocator.getContentService().getImage(npcIcon));
			elenaSpeech.setText(Game.getStringById(R.string.competitions_wait_for_leaders_list_text));
			return;
		}
		else
		{
			if(data.size() == 0)
			{
				elenaAvatar.setImageBitmap(ServiceLocator.getContentService().getImage(npcIcon));
				elenaSpeech.setText(Game.getStringById(R.string.competitions_wait_for_leaders_list_text));
				return;
			}
		}
		
		// This reset is needed because getRatingLayout indexes the list again independently of its
		// caller.
		if(mActiveTab > mCompetitions.size()-1)
			mActiveTab = 0;
		
		Competition competition = mCompetitions.get(mActiveTab);
		
		if (competition.dictionary().containsKey("npcIcon") && !(competition.getNpcIcon().equals("null")) && !(competition.getNpcIcon().equals("")))
			npcIcon = String.valueOf(competition.getNpcIcon());
		else
			npcIcon = DEFAULT_NPC_ICON;
		
		Bitmap npc = ServiceLocator.getContentService().getImage(npcIcon);
		
		if(npc!=null)
			elenaAvatar.setImageBitmap(npc);
		
		String resName = ServiceLocator.getProfileState().getResourceManager().getResourceStringName(mCompetitions.get(mActiveTab).getLastCounter());
		elenaSpeech.setText(Game.getStringById("competitions_yesterday_winners_text") + "\n" + resName);
		
		TextView noLeadersText = (TextView) dialog().findViewById(R.id.noLeadersText);
		layout.removeAllViews();
		
		if(data != null && data.size()>0)
		{
			for (HashMap<String, Object> inf : data)
	        {
				View leaderCell = getLeaderView(inf);
				if (leaderCell != null)
					layout.addView(leaderCell);
	        }
			noLeadersText.setVisibility(View.GONE);
		}
		else
			noLeadersText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Inflates one leaderboard row. The chest icon index is min(pos-1, last index): position 1
	 * uses chest 0, and position 9 with 4 chests uses chest 3. The competition's getRewardIndex
	 * decides whether the chest is hidden and which chest info opens on click.
	 */
	private View getLeaderView(HashMap<String, Object> info)
    {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.competitions_top_cell, null, false);
        
        ImageView imgRank = (ImageView) view.findViewById(R.id.img_rank);
        ImageView imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
        ImageView rewardImage = (ImageView) view.findViewById(R.id.rewardImage);
        
        TextView textPos = (TextView) view.findViewById(R.id.soc_lb_textPos);
        TextView textName = (TextView) view.findViewById(R.id.soc_lb_publicname);
        TextView clanName = (TextView) view.findViewById(R.id.clan_name);
        
        Button visitButton = (Button) view.findViewById(R.id.soc_lb_visit);
        
        int resultPos = AndroidHelpers.getIntValue(info.get("pos"));
        
        ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>)StaticInfo.instance().getCompetitions().get("chest_list");
        String chestIcon = String.format("competitions/%s.png", (String) chests.get(Math.min(resultPos-1, chests.size()-1)).get("id"));
        rewardImage.setImageBitmap(ServiceLocator.getContentService().getImage(chestIcon));
        // The tag stores the icon path so the click handler can pass the same image to
        // BonusChestInfoWindow.
        rewardImage.setTag(chestIcon);
        
        if(mActiveTab > mCompetitions.size()-1)
			mActiveTab = 0;
        
        final int chestNumber = mCompetitions.get(mActiveTab).getRewardIndex(resultPos);
        
        if (chestNumber < 0)
        {	
        	rewardImage.setVisibility(View.GONE);
        }
        
        rewardImage.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
            	HashMap<String, Object> chest = ((ArrayList<HashMap<String, Object>>)StaticInfo.instance().getCompetitions().get("chest_list")).get(chestNumber);
            	
            	String id = mCompetitions.get(mActiveTab).getId();
            	String counter = mCompetitions.get(mActiveTab).getCounter();
            	ArrayList<Object> resultList = ServiceLocator.getCompetitionsService().getPossibleAwardList(id, counter, false, chestNumber);
            	
            	String name = Game.getStringById(String.valueOf(chest.get("chest_title")));
            	String desc = Game.getStringById(String.valueOf(chest.get("chest_desc")));
	        	String closeButtonText = Game.getStringById(R.string.buttonCloseText);
	        	
            	BonusChestInfoWindow.show(name, desc, String.valueOf(v.getTag()), resultList, null, closeButtonText);               	
            }
        });
        
        // Only positions 1 to 3 get a star image; other rows keep the layout's default rank image.
        if(resultPos <=3)
            imgRank.setImageResource(getRankImageID(resultPos));
        
        textPos.setText(String.valueOf(resultPos));

        imgAvatar.setImageResource(WindowUtils.avatarId(String.valueOf(info.get("avatarId"))));
        
        textName.setText(String.valueOf(info.get("companyName")));
        clanName.setText(Game.getStringById("competitions_already_sent_resources_text") + " " + info.get("result"));
        
        TextView youText = (TextView) view.findViewById(R.id.youText);
        // When the row's uid matches the player's own id, its position is remembered for
        // find-self, and the visit button is hidden in favour of the "you" label.
        if(info.get("uid").equals(ServiceLocator.getSocial().myRealPlayerId()))
        {
        	myRatingPos = resultPos;
        	visitButton.setVisibility(View.INVISIBLE);
        	youText.setVisibility(View.VISIBLE);
        }
        else
        {
        	visitButton.setVisibility(View.VISIBLE);
        	youText.setVisibility(View.INVISIBLE);
        }

        // The uid is kept on the visit button; clicking it opens that player's island and then
        // closes the window.
        visitButton.setTag(info.get("uid"));
        visitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ServiceLocator.getGameService().gotoPlayer(String.valueOf(v.getTag()));
				dialog().dismiss();
			}
		});

        return view;
    }
	
	/**
	 * A remembered position of 0 or less means the player's row was not built, so an alert is
	 * shown instead of scrolling.
	 */
	private void onFindSelfClick()
	{
		if (myRatingPos <= 0)
		{

	        String titleText = Game.getStringById(R.string.warningTitleText);
	        String infoText = Game.getStringById(R.string.notInCompTop);
	        String closeButtonText = Game.getStringById(R.string.buttonOkText);
			
			AlertLayer.showAlert(titleText, infoText, closeButtonText, null);
		}
		else
			scrollTo(myRatingPos);		
	}
	
	/**
	 * Waits 100 ms so the rows are laid out first, then scrolls to the row's estimated top.
	 * measure(0, 0) gives the unconstrained height, and rows are assumed equal: 10 rows in 600 px
	 * is 60 px each, so position 4 scrolls to 180. With no rows it assumes 40 px per row.
	 */
	private void scrollTo(final int pos)
	{
		final ScrollView scrollView = (ScrollView) dialog().findViewById(R.id.scroll_leader);

		final LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.leadersLayout);
		
		scrollView.postDelayed(new Runnable()
		{
			public void run()
			{
				if(layout.getChildCount() > 0)
				{
		            layout.measure(0, 0);
		            scrollView.smoothScrollTo(scrollView.getScrollX(), (pos-1)*layout.getMeasuredHeight()/layout.getChildCount());
				}
				else    			
	    			scrollView.smoothScrollTo(scrollView.getScrollX(), (pos-1)*40);
			}
		}, 100);
	}
	
	/**
	 * Side tabs appear only when more than one competition is available; a competition whose
	 * counter is unset gets no tab because getVerticalTabView returns null.
	 */
	private void setupVerticalTabs()
	{
		LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.resource_tabs_layout);
		layout.removeAllViews();
		if(mCompetitions.size() > 1)
		{
			layout.setVisibility(View.VISIBLE);
			for (Competition c : mCompetitions)
			{
				View v = getVerticalTabView(c);
				if(v != null)
					layout.addView(v);
			}
		}
		else
			layout.setVisibility(View.GONE);
	}
	
	/**
	 * Builds one side tab: the active or inactive background is chosen by comparing its list index
	 * with mActiveTab. The icon comes from the current counter, or the last counter while the
	 * rating tab is checked. Tapping a different tab stores the index, stops the timer and runs a
	 * full server refresh through setupWindow(true).
	 */
	private View getVerticalTabView(final Competition competition)
	{
		final int index = mCompetitions.indexOf(competition);
		
		final RadioButton participationTab = (RadioButton) dialog().findViewById(R.id.participationTab);
		
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.competitions_resource_cell, null, false);
        
        ImageView imageActive = (ImageView) view.findViewById(R.id.tabActive);
        ImageView imageUnactive = (ImageView) view.findViewById(R.id.tabUnactive);
        ImageView resIcon = (ImageView) view.findViewById(R.id.resIcon);
        
        String tabIcon = competition.getTabIcon();
        Bitmap activeImage = ServiceLocator.getContentService().getImage("competitions/active_" + tabIcon);
        if(activeImage != null)
        	imageActive.setImageBitmap(activeImage);
        
        Bitmap unactiveImage = ServiceLocator.getContentService().getImage("competitions/" + tabIcon);
        if(unactiveImage != null)
        	imageUnactive.setImageBitmap(unactiveImage);
        
        if(index == mActiveTab)
        {
        	imageActive.setVisibility(View.VISIBLE);
        	imageUnactive.setVisibility(View.GONE);
        }
        else
        {
        	imageActive.setVisibility(View.GONE);
        	imageUnactive.setVisibility(View.VISIBLE);
        }

        String currentCounter = String.valueOf(mCompetitions.get(index).getCounter());
        RadioButton ratingTab = (RadioButton) dialog().findViewById(R.id.ratingTab);
        if(ratingTab.isChecked())
        	currentCounter = String.valueOf(mCompetitions.get(index).getLastCounter());
        
        // An unset counter is turned into the text "null" by String.valueOf, and no tab is built
        // for it.
        if (currentCounter.equals("null"))
        	return null;
        String resIconName = ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(currentCounter);
        Bitmap img = ServiceLocator.getContentService().getImage("icons/" + resIconName);
        if(img != null)
        	resIcon.setImageBitmap(img);
		
        view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(index != mActiveTab)
				{
					mActiveTab = index;
					shutdownExecutor();
					setupWindow(true);
				}
			}
		});
		
		return view;
	}
		
	/**
	 * Returns true after showing an alert when the player holds none of the resource or when the
	 * pending amount is 0; otherwise returns false and the upload proceeds.
	 */
	private boolean needShowAlert(String currentCounter, long uplCounterValue)
	{
		long resourceCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(currentCounter);
		String alertButtonText = Game.getStringById(R.string.buttonOkText);
        String titleText = Game.getStringById(R.string.warningTitleText);
		
        if (resourceCount == 0)
		{
        	String infoText = Game.getStringById(R.string.noResToUploadAlert);
	        AlertLayer.showAlert(titleText, infoText, alertButtonText, null);
	        return true;
		}
        else if (resourceCount > 0 && uplCounterValue == 0)
        {
        	String infoText = Game.getStringById(R.string.addResToUploadAlert);
	        AlertLayer.showAlert(titleText, infoText, alertButtonText, null);
	        return true;
        }
        return false;
	}
	
	/**
	 * Maps positions 1, 2 and 3 to gold, silver and bronze stars, and any other value to the metal
	 * star.
	 */
	public int getRankImageID ( int num )
	{
		switch (num)
		{
			case 1:
				return R.drawable.star_gold; 
			case 2:
				return R.drawable.star_silver; 
			case 3:
				return R.drawable.star_bronze;
			default:
				return R.drawable.star_metal;
		}
            
	}
	
}
