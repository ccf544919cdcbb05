/*
 * Builds one quest-list row from a QuestCondition. createView inflates the row and bindQuestData
 * fills in the icon, description, counters and buttons. bindQuestData then hands off to
 * showProgress for progress-bar counters, to showActionLink for link-style rows and to
 * bindBuildingAction for repair types. Every tap ends in performAction, which passes the quest id,
 * index and action number to the achievement tracker and may notify the QuestCellListener. The
 * single-thread executor drives a per-second countdown only for a building in state 7, and
 * updateTimerText or stopTimer shuts it down. setSkipActions takes effect only if called before
 * createView.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class QuestWindowCell
{
    /**
     * Callbacks to the owner of the cell. onFinished is raised when the quest asks to close its
     * window or a building countdown ends. onAction follows a tap on the progress, single-action
     * or repair controls.
     */
    public interface QuestCellListener
    {
        public void onFinished();
        public void onAction();
    }

	/**
	 * Inflated row; null until createView runs, and every bind and timer method reads its views
	 * from it.
	 */
	private View rootView;
	private QuestCondition quest;
    private QuestCellListener listener;
    /**
     * Single-thread scheduler for the repair countdown; set to null once stopTimer or
     * updateTimerText shuts it down.
     */
    private ScheduledThreadPoolExecutor timerExecutor;
    /**
     * When true, the row renders as completed with full progress and the repair and single-action
     * bindings are skipped; it is read only inside bindQuestData.
     */
    private boolean skipActions;

    public void setSkipActions(boolean skipActions)
    {
        this.skipActions = skipActions;
    }

	/**
	 * The executor is created here for every cell, whether or not a countdown later uses it.
	 */
	public QuestWindowCell( QuestCondition quest )
	{
		this.quest = quest;
        timerExecutor = new ScheduledThreadPoolExecutor(1);
	}

	/**
	 * Inflates without a parent, so the caller must attach the returned view; calling it again
	 * replaces rootView and binds anew.
	 */
	public View createView()
    {
		LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.quest_item_cell, null, false);

		bindQuestData();
		
		return rootView;
	}

    /**
     * Cancels any running countdown and drops the executor; shutdownNow can throw
     * SecurityException, which is only logged and leaves the field set.
     */
    public void stopTimer()
    {
        if(timerExecutor != null) {
            try {
                timerExecutor.shutdownNow();
                timerExecutor = null;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(QuestCellListener listener)
    {
        this.listener = listener;
    }

	/**
	 * Reads the quest state once, then applies it to the views in order, and later steps overwrite
	 * earlier ones: showActionLink replaces the count text, and showProgress hides the background
	 * pane bound here.
	 */
	private void bindQuestData()
	{
		ImageView image = (ImageView) rootView.findViewById(R.id.imageView1);

		// get quest info
		int progress = (int) quest.getProgress();
		int requiredCount = quest.getRequiredCount();
		boolean questDone = quest.isDone();
		String actionText = quest.getAction();
		// An action button appears only for a non-empty action string; null and "" both hide it.
		boolean showButton = actionText!=null && actionText.length()>0;
        RelativeLayout questBg = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);

        // Skipping actions fakes completion, e.g. 3 of 10 becomes 10 of 10, and the done styling
        // below then applies.
        if(skipActions) {
            questDone = true;
            progress = requiredCount;
        }

        // Composite icons layer the quest icon over a shared empty NPC frame; any loading failure
        // is logged and leaves both images as the layout defines them.
        if(quest.isCompositeIcon()) {
            ImageView background = (ImageView) rootView.findViewById(R.id.iconBgImage);
            background.setVisibility(View.VISIBLE);
            try {
                Bitmap backBit = ServiceLocator.getAssetLoader().getBitmap("icons/quests/npc-icon-empty.png");
                Bitmap foregroundBit = ServiceLocator.getAssetLoader().getBitmap(quest.getIconName());
                background.setImageBitmap(backBit);
                image.setImageBitmap(foregroundBit);
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap bitmap = null;
            try {
				bitmap = ServiceLocator.getAssetLoader().getBitmap(quest.getIconPath());
            }catch (Exception e) {
	            if(e!=null) e.printStackTrace();
            }
            if (bitmap != null) {
	            image.setImageBitmap(bitmap);
            }
        }

        // The default format prints progress and required count as integers, e.g. "3/10".
        String progressFormat = quest.getProgressFormat();
		if( progressFormat==null )
			progressFormat = "%d/%d";

		// description
		TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
		descTextView.setText(quest.getDescription());

		// count text
        TextView countTextView = (TextView) rootView.findViewById(R.id.countTextView);
        // Large targets are shown in whole millions using integer division: progress 1,200,000 of
        // 2,500,000 becomes "1M/2M". At 900,000,000 and above the normal format is used again.
        if (requiredCount >= 1000000 && requiredCount < 900000000) {
            // The switched format stays in effect for progressTextView below, where %s prints the
            // full numbers, e.g. "1200000/2500000".
            progressFormat = "%s/%s";
            countTextView.setText(String.format(progressFormat, (String.valueOf(progress/1000000)+"M"), (String.valueOf(requiredCount/1000000)+"M")));
        } else {
            countTextView.setText(String.format(progressFormat, progress, requiredCount));
        }

		// action button
		final Button actionButton = (Button) rootView.findViewById(R.id.button1 );
		actionButton.setVisibility(showButton?RelativeLayout.VISIBLE:RelativeLayout.GONE);
        // A completed quest always shows the button as a completed sign, even without action text,
        // and gets no click handlers here.
        if(questDone) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setBackgroundResource(R.drawable.npc_complete_sign);
            questBg.setBackgroundResource(R.drawable.quest_price_pane_small);
        } else {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(0);
                }
            });
            questBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(0);
                }
            });
        }

        if(!skipActions) {
            String actionType = quest.getType();

            // Repair types carry the building id before the suffix, so a type "XRepair" binds
            // building "X".
            if(actionType.endsWith("Repair")) {
                String buildingLimit = "Repair";
                String buildingId = actionType.substring(0, actionType.length() - buildingLimit.length());
                bindBuildingAction(buildingId);
            } else if(actionType.equals("singleAction") && !questDone) {
                View.OnClickListener testListner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performAction(0);
                        if(listener != null) {
                            listener.onAction();
                        }
                    }
                };
                showActionLink(IslandGameController.getLocalizedString(quest.getActionText()), testListner);
            }
        }

		TextView progressTextView = (TextView) rootView.findViewById(R.id.progressTextView);
		progressTextView.setText(String.format(progressFormat, progress, requiredCount));
		
		// The small button follows the same visibility rule as the main button; showProgress may
		// later restyle and rebind it.
		final Button actionSmallButton = (Button) rootView.findViewById(R.id.Button01 );
		actionSmallButton.setVisibility(showButton?RelativeLayout.VISIBLE:RelativeLayout.GONE);
		if( showButton )
		{
			actionSmallButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					performAction( 0 );
				}
			} );
		}

		// show progress bar
		if( quest.getCounterType().equals("progress_bar") )
		{
			// A plain progress bar uses the hammer button style; "progress_bar_plus" below differs
			// only in using the dollar style, and other counter types keep the plain count layout.
			showProgress( progress, requiredCount, questDone, questBg, descTextView, false );
		}
		else if( quest.getCounterType().equals("progress_bar_plus") ) {
            showProgress(progress, requiredCount, questDone, questBg, descTextView, true);
        }
		else if( quest.getCounterType().equals("start_action") )
		{
		}
	}
	
	/**
	 * Switches the row from the background pane to the progress layout. The bar is clipped from
	 * the left, so its filled width follows progress/max, e.g. 30 of 120 fills a quarter.
	 */
	protected void showProgress( int progress, int max, boolean questDone, RelativeLayout actionInfo, TextView descTextView, boolean dollarButton )
	{
        Activity activity = c.h().b();
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		progressBar.setProgressDrawable(new ClipDrawable( activity.getResources().getDrawable(R.drawable.npc_progress_bar), Gravity.LEFT, ClipDrawable.HORIZONTAL));

		progressBar.setMax(max);
		progressBar.setProgress(progress);

		RelativeLayout actionSimpleRelativeLayout2 = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);
		actionSimpleRelativeLayout2.setVisibility(View.GONE);
		View progressRelativeLayout = rootView.findViewById(R.id.progressLayout);
		progressRelativeLayout.setVisibility(View.VISIBLE);

        // An empty description is collapsed so it takes no space in the progress layout.
        if(descTextView.getText().length() == 0) {
            descTextView.setVisibility(TextView.GONE);
        }

		Button actionSmallButton = (Button) rootView.findViewById(R.id.Button01 );
        if(!dollarButton){
            actionSmallButton.setBackgroundResource(R.drawable.button_hammer);
        } else {
            actionSmallButton.setBackgroundResource(R.drawable.button_dollar);
        }

		// Actions stay available only while the quest is open and below target. Reaching max, e.g.
		// 120 of 120, shows the completed sign and clears the button and pane handlers.
		boolean isButtonvisible = !questDone && progress<max;
        if(isButtonvisible) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(0);
                    if(QuestWindowCell.this.listener != null) {
                        QuestWindowCell.this.listener.onAction();
                    }
                }
            };
            actionSmallButton.setOnClickListener(listener);
            actionInfo.setOnClickListener(listener);
            progressBar.setOnClickListener(listener);
        } else {
            actionSmallButton.setBackgroundResource(R.drawable.npc_complete_sign);
            actionSmallButton.setOnClickListener(null);
            actionInfo.setOnClickListener(null);
        }

        // The second button appears only when the quest offers a second action, and it sends
        // action 1 instead of 0.
        if(isButtonvisible) {
            String secondActionText = quest.getSecondAction();
            Button actionSmallButton2 = (Button) rootView.findViewById(R.id.Button02);
            if(secondActionText != null && secondActionText.length() > 0) {
                actionSmallButton2.setVisibility(View.VISIBLE);
                actionSmallButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performAction(1);
                        if(QuestWindowCell.this.listener != null) {
                            QuestWindowCell.this.listener.onAction();
                        }
                    }
                });
            }
        }
	}

	/**
	 * Shows the given text in the count view in place of the counter, hides the main button and
	 * makes the whole pane the tap target; a null action leaves the pane without a handler.
	 */
	private void showActionLink( String url, View.OnClickListener action) {
        final Button actionButton = (Button) rootView.findViewById(R.id.button1 );
		TextView descTextView = (TextView) rootView.findViewById(R.id.countTextView);
        RelativeLayout bg = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);
		actionButton.setVisibility(Button.GONE);
		descTextView.setText(url);

        bg.setBackgroundResource(R.drawable.quest_button_fix);
        bg.setOnClickListener(action);
    }

    /**
     * Looks the building up on each call; if it is missing, the row keeps its normal bindings and
     * only a log line is written.
     */
    private void bindBuildingAction(String buildingId) {
        final String _buildingId = buildingId;
        Building building = (Building) ServiceLocator.getMapController().getBuildingManager().getBuilding(buildingId);
        if (building != null) {
            View.OnClickListener listener = null;
            // state 2 allows the action, state 7 shows a countdown
            switch (building.getState()) {
                case 2:
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performAction(0);
                            if(QuestWindowCell.this.listener != null) {
                                QuestWindowCell.this.listener.onAction();
                            }
                        }
                    };
                    break;
                case 7:
                    // Ticks start immediately and repeat every second on the executor thread;
                    // updateTimerText moves the view work to the UI thread.
                    timerExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            updateTimerText(_buildingId);
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);

                    break;
            }
            // This runs for every state, so in states other than 2 the link text is shown with no
            // click handler.
            showActionLink(IslandGameController.getLocalizedString(quest.getActionText()), listener);
        } else {
            Log.v("questwindowcell",buildingId + " building not found!");
        }
    }

	/**
	 * The close notification comes before the tracker call, so the owner may dismiss the window
	 * while the action is still being applied. The sound plays only when the tracker reports
	 * success.
	 */
	private void performAction( int action )
	{
		if( quest.isCloseQuestWindow() && listener != null )
		{
			listener.onFinished();
		}
		boolean result = ServiceLocator.getAchievementTracker().applyQuestAction( quest.getQuestId(), quest.getIndex(), action );
        if(result)
            SoundManager.playSound(quest.getActionSound());
	}

    /**
     * Each tick re-reads the building. Once it leaves state 7 or its remaining time reaches zero,
     * the owner gets onFinished and the executor is shut down; otherwise the count view shows the
     * remaining time as clock text.
     */
    private void updateTimerText(final String buildingId) {
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView countTextView = (TextView) rootView.findViewById(R.id.countTextView);

                Building building = (Building) ServiceLocator.getMapController().getBuildingManager().getBuilding(buildingId);
                if (building != null) {
                    int time = (int) building.getRemainingTime();
                    boolean canFinish = building.getState() == 7;
                    if (canFinish == false || time <= 0) {
                        if(listener != null){
                            listener.onFinished();
                        }
                        // Catching every exception also covers a tick that was already posted
                        // after the executor was cleared, when the field is null.
                        try {
                            timerExecutor.shutdownNow();
                            timerExecutor = null;
                        } catch (Exception e) {

                        }
                        return;
                    }
                    String timeString = CommonUtils.formatClockTime(time);
                    countTextView.setText(timeString);

                } else {
                    // A missing building logs an error but leaves the timer running, so the
                    // message repeats every second.
                    Log.e("questwindowcell", "trader building not found!");
                }
            }
        });
    }
}
