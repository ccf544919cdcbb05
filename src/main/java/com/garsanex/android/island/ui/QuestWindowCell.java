/*
 * Fills and refreshes one quest-condition row inside the quest window. getView inflates
 * quest_item_cell, and updateView reads the QuestCondition to set the icon, description and
 * counter. updateView then switches the row into repair, single-action or progress-bar mode.
 * Clicks end in onAction, which may ask the listener to close the window before asking the quest
 * service to run the action. In repair mode a one-thread executor calls updateCounter every
 * second; it shows the remaining time on the UI thread and stops itself once the building leaves
 * state 7, and onWindowClose can stop it from outside.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class QuestWindowCell {
    /**
     * Callbacks to the owning window: onClose asks it to close, and onUpdate asks it to refresh
     * after an action.
     */
    public static interface UpdateListener {
        void onClose();
        void onUpdate();
    };

    /**
     * Used when the condition has no progress format; for example, 3 and 10 give "3/10".
     */
    private static final String DEFAULT_VALUE_FORMAT = "%d/%d";
    /**
     * Used for millions, where both sides are already strings such as "2M".
     */
    private static final String DEFAULT_VALUE_STRING_FORMAT = "%s/%s";
    
    private QuestCondition mCondition;
    private View mView;
    /**
     * When set, the row is drawn as completed whatever the condition reports, and the repair and
     * single-action modes are skipped.
     */
    private boolean mCongrat;
    /**
     * Single worker thread that runs the repair countdown; it is null once shut down.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private UpdateListener mListener;

    public void setCongrat(boolean val) {
        mCongrat = val;
    }

    public QuestWindowCell(QuestCondition condition) {
        mCondition = condition;
        mExecutor = new ScheduledThreadPoolExecutor(1);
    }
    
    public View getView()
    {
        Activity act = CCDirector.sharedDirector().getActivity();
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh view into mView, which all setup methods and the countdown
        // read, so getView must run before them.
        mView = inflater.inflate(R.layout.quest_item_cell, null, false);

        updateView();
        return mView;
    }

    public void onWindowClose() {
        // shutdownNow cancels the repeating countdown and interrupts a tick in progress; a
        // SecurityException from it is only printed.
        if (mExecutor != null) {
            try {
                mExecutor.shutdownNow();
                mExecutor = null;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }
    
    public void setQuestCondition(QuestCondition condition) {
        mCondition = condition;
    }
    
    private void updateView() {
        ImageView picture = (ImageView)mView.findViewById(R.id.imageView1);
        // The current value is truncated to int before it is formatted or used as progress.
        int currentVal = (int)mCondition.currentValue();
        int requiredVal = mCondition.requiredValue();

        boolean checkState = mCondition.check();
        String action = mCondition.getAction();
        boolean actionPresent = ((action != null) && (action.length() > 0));

        RelativeLayout relativeLayout2 = (RelativeLayout)mView.findViewById(R.id.relativeLayout2);

        // In congratulation mode the counter shows full progress: 4/10 is drawn as 10/10.
        if(mCongrat) {
        	checkState = true;
        	currentVal = requiredVal;
        }
        
        // Icon
        if ( mCondition.isCompositeIcon() ) {
            
        	// Composite icons layer the condition's icon over a shared empty background; if a load
        	// throws, the exception is printed and neither image is set.
        	ImageView imageBg = (ImageView)mView.findViewById(R.id.iconBgImage);
        	imageBg.setVisibility(View.VISIBLE);
        	
            try {
                Bitmap bitmapBg = ServiceLocator.getContentService().getImage("icons/quests/npc-icon-empty.png");
                Bitmap bitmapMain= ServiceLocator.getContentService().getImage(mCondition.getCompositeIcon());
                imageBg.setImageBitmap(bitmapBg);
                picture.setImageBitmap(bitmapMain);
            } catch(Exception e) {
            	e.printStackTrace();
            }
            
        } else {
            Bitmap bitmap;

            // A failed or null load leaves the layout's default picture.
            try {
                bitmap = ServiceLocator.getContentService().getImage(mCondition.getIcon());
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }

            if(bitmap!=null)
                picture.setImageBitmap(bitmap);
        }

        // Description

        String progressFormat = mCondition.getProgressFormat();
        // A custom format must accept two integers, because it is applied to currentVal and
        // requiredVal here and again in the progress text.
        if(progressFormat==null)
            progressFormat = DEFAULT_VALUE_FORMAT;

        TextView descriptionText = (TextView)mView.findViewById(R.id.descTextView);
        descriptionText.setText(mCondition.getDesc());

        TextView countText = (TextView)mView.findViewById(R.id.countTextView);
        
        // From one million up to just below 900 million, the counter shows whole millions by
        // integer division: 2,500,000 of 3,000,000 reads "2M/3M". progressFormat also becomes
        // "%s/%s", which the progress text below fills with the full numbers, "2500000/3000000".
        if ( (requiredVal >= 1000000) && (requiredVal < 900000000) ) {
               progressFormat = DEFAULT_VALUE_STRING_FORMAT;
               countText.setText(String.format(progressFormat,
            		   String.valueOf(currentVal/1000000) + "M",
            		   String.valueOf(requiredVal/1000000) + "M"));
        } else {
              countText.setText(String.format(progressFormat, currentVal, requiredVal));
        }

        // Action button visibility

        Button actionButton = (Button)mView.findViewById(R.id.button1);
        // Visible when the condition names an action; a met condition overrides this just below.
        actionButton.setVisibility(actionPresent == true ? View.VISIBLE : View.GONE);
        // A met condition always shows the complete sign and gets no click handler; otherwise both
        // the button and the pane run command 0.
        if(checkState==true) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setBackgroundResource(R.drawable.npc_complete_sign);
            relativeLayout2.setBackgroundResource(R.drawable.quest_price_pane_small);
        }
        else {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(0);
                }
            });

            relativeLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(0);
                }
            });
        }
        

        if(!mCongrat) {
            String conditionType = mCondition.getType();
            // The building name is the type minus its six-letter "Repair" suffix, so "FarmRepair"
            // gives "Farm".
            if(conditionType.endsWith("Repair")==true) {
                // strip the "Repair" suffix to get the building name
                String buildingName = conditionType.substring(0, conditionType.length()-6);
                setupRepairMode(buildingName);
            }
            else if(conditionType.equals("singleAction")==true && checkState==false) {
                View.OnClickListener singleAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAction(0);
                        if(mListener!=null)
                            mListener.onUpdate();
                    }
                };

                String actionName = Game.getStringById(mCondition.getActionText());
                setupSingleActionMode(actionName, singleAction);
            }
        }

                

        // Progress layout

        TextView progressText = (TextView)mView.findViewById(R.id.progressTextView);
        // Uses the same format as the counter, which may have become "%s/%s" in the millions
        // range.
        progressText.setText(String.format(progressFormat, currentVal, requiredVal));

        // Secondary action button visibility

        Button secondaryActionButton = (Button)mView.findViewById(R.id.Button01);
        secondaryActionButton.setVisibility((actionPresent == true ? View.VISIBLE : View.GONE));
        if(actionPresent==true)
            secondaryActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(0);
                }
            });

        // Progress-bar counters replace the pane with the bar; the plus variant uses the dollar
        // button picture instead of the hammer.
        if(mCondition.getCounterType().equals("progress_bar")==true) {
            setupProgressMode(currentVal, requiredVal, checkState, relativeLayout2, descriptionText, false);
        }
        else if(mCondition.getCounterType().equals("progress_bar_plus")==true) {
            setupProgressMode(currentVal, requiredVal, checkState, relativeLayout2, descriptionText, true);
        }
    }

    protected void setupStartActionMode() {
        Button startActionButton = (Button)mView.findViewById(R.id.Button01);
        startActionButton.setVisibility(View.GONE);
    }

    /**
     * The parameters progressText and countText receive the pane and the description text view
     * from updateView.
     */
    protected void setupProgressMode(int currentVal, int requiredVal, boolean checkState, RelativeLayout progressText, TextView countText, boolean showSecondaryButton) {
        Activity act = CCDirector.sharedDirector().getActivity();
        ProgressBar progress = (ProgressBar)mView.findViewById(R.id.progressBar1);
        // The clip drawable reveals the bar picture from the left in proportion to progress/max,
        // so 3 of 12 shows a quarter.
        progress.setProgressDrawable(new ClipDrawable(act.getResources().getDrawable(R.drawable.npc_progress_bar), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        progress.setMax(requiredVal);
        progress.setProgress(currentVal);


        mView.findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
        mView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

        // Hides the description when the condition has none.
        if(countText.getText().length()==0)
            countText.setVisibility(View.GONE);

        Button progressButton = (Button)mView.findViewById(R.id.Button01);

        if(showSecondaryButton==false)
            progressButton.setBackgroundResource(R.drawable.button_hammer);
        else
            progressButton.setBackgroundResource(R.drawable.button_dollar);

        // A row is actionable only when it is unchecked and below target: 7 of 10 unchecked can
        // act, while 10 of 10 shows the complete sign and loses its button and pane handlers.
        boolean actionPresent = (checkState || currentVal>=requiredVal) == false;

        if(actionPresent == true) {
            View.OnClickListener action = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(0);
                    if(mListener!=null)
                        mListener.onUpdate();
                }
            };

            progressButton.setOnClickListener(action);
            progressText.setOnClickListener(action);
            progress.setOnClickListener(action);
        }
        else {
            progressButton.setBackgroundResource(R.drawable.npc_complete_sign);
            progressButton.setOnClickListener(null);
            progressText.setOnClickListener(null);
        }

        // The reward button sends command 1 and appears only on an actionable row with a non-empty
        // secondary action.
        if(actionPresent== true) {
            String secondaryActionStr = mCondition.getSecondaryAction();
            Button rewardButton = (Button)mView.findViewById(R.id.Button02);
            if ((secondaryActionStr!=null) && (secondaryActionStr.length()>0)) {
                rewardButton.setVisibility(View.VISIBLE);
                rewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAction(1);
                        if(mListener!=null)
                            mListener.onUpdate();
                    }
                });
            }
        }
    }

    /**
     * Turns the pane into one large button labelled with the action name; a null listener removes
     * any click action from it.
     */
    private void setupSingleActionMode(String actionName, View.OnClickListener listener) {
        Button actionButton = (Button)mView.findViewById(R.id.button1);
        TextView countText = (TextView)mView.findViewById(R.id.countTextView);
        RelativeLayout progressLayout = (RelativeLayout)mView.findViewById(R.id.relativeLayout2);

        actionButton.setVisibility(View.GONE);
        countText.setText(actionName);
        progressLayout.setBackgroundResource(R.drawable.quest_button_fix);
        progressLayout.setOnClickListener(listener);
    }

    private void setupRepairMode(final String buildingName) {


        // Looked up by name in the map's building table; if the building is missing, only a log
        // line is written and the row stays as updateView set it.
        final Building repairBuilding = ServiceLocator.getMap().getBuildings().get(buildingName);

        if(repairBuilding!=null) {
            View.OnClickListener action = null;
            int state = repairBuilding.state();

            // State 2 makes the pane run the action and refresh; state 7 starts the countdown with
            // no click action; any other state gets no action.
            if(state==2) {
                action = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAction(0);
                        if(mListener!=null)
                            mListener.onUpdate();
                    }
                };
            }
            else if(state==7) {
                // Starts at once and repeats every 1000 ms on the executor's thread.
                mExecutor.scheduleAtFixedRate(new Runnable() {

					@Override
					public void run() {
						updateCounter(buildingName);
						
					}
				},
				0, 1000, TimeUnit.MILLISECONDS);
            }

            String actionName = Game.getStringById(mCondition.getActionText());
            setupSingleActionMode(actionName, action);
        }
        else {
            Log.v("questwindowcell", buildingName + " building not found!");
        }
    }

    private void onAction(int command) {
        
        // Closing is requested before the action runs, so the window may already be closing when
        // the quest service acts.
        if(mCondition.getCloseQuestWindowNeed() && (mListener!=null))
            mListener.onClose();
        
        // The sound plays only when the quest service reports that the action was done.
        if(ServiceLocator.getQuestService().doActionForQuest(mCondition.getQuestName(), mCondition.getIndexInQuest(), command))
            SoundSystem.playSoundFileWithName(mCondition.getActionSound());
    }

    private void updateCounter(final String buildingName) {
        Activity act = CCDirector.sharedDirector().getActivity();
        // View updates must run on the UI thread, but this method is called from the executor
        // thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView countText = (TextView)mView.findViewById(R.id.countTextView);
                Building building = ServiceLocator.getMap().getBuildings().get(buildingName);
                if(building!=null) {
                    int restTime = (int)building.restTime();
                    // The timer text shows while the building stays in state 7 with time left. At
                    // zero, or in any other state, the window is asked to close and the executor
                    // is stopped from inside its own task, so no further ticks run.
                    if(building.state()==7 && 0 < restTime) {
                        countText.setText(AndroidHelpers.timeStr(restTime));
                    }
                    else {
                        if(mListener!=null)
                            mListener.onClose();
                        try {
                            mExecutor.shutdownNow();
                            mExecutor = null;
                        }
                        catch(Exception e) {}
                    }
                }
                else {
                    // A missing building is only logged; the countdown keeps ticking.
                    Log.e("questwindowcell", "trader building not found!");
                }
            }
        });
    }
}
