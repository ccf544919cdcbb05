/*
 * Shows a modal window in which the player pages through treasure maps, one at a time, in the
 * order the treasure map manager sorts them. For each map it draws the background, a marker for
 * every step and the final prize, all on top of that background. The dialog, the sorted name list,
 * the current index and the shown flag are static, so they outlive any single window instance; a
 * map picked with setCurrentMap stays selected for the next opening. createLandScapeDialog wires
 * the views and buttons. Each navigation click moves the index, refreshes the arrows with
 * updateArrows and redraws with updateMap, which builds every step view through
 * placeImageInCanvas. The window can be closed by its close button, by close(), or by an
 * "ActionCloseWindow" notification; the dismiss listener unregisters the observer and discards the
 * window.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.treasure.TreasureMapState;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class TreasureMapsWindow extends WindowDialog
{
	/**
	 * General images such as halos and backgrounds load from PATH_PREFIX. Step icons and map
	 * backgrounds load from the "steps/" subfolder under it.
	 */
	public static final String PATH_PREFIX = "treasure_maps/";
	public static final String PATH_PREFIX_STEPS = PATH_PREFIX + "steps/";
	/**
	 * Static so that the static close() and actionClose() can reach the dialog of the current
	 * window. It is replaced each time createLandScapeDialog runs.
	 */
	private static Dialog	_dialog;
	ImageView _mapBg;
	RelativeLayout _canvasForSteps;
    /**
     * Map names in display order; mCurrentMap indexes into this list. It is reloaded when the
     * dialog is created and when setCurrentMap is called.
     */
    private static ArrayList<String> _mapsAfterSort;    //для стрелочек
    /**
     * Static, so the selected map carries over between openings within the process. It is forced
     * back to 0 only on the very first opening, which the TreasureMapsWindowOnceOpened counter
     * detects.
     */
    private static int mCurrentMap = 0;
    /**
     * While true, clicking a locked step opens its step window instead of the locked-step alert.
     */
    private static boolean mIgnoreDisableState = false;
	
	Button mButtonBack;
	Button mButtonForward;
	Button mButtonEnd;
	Button mButtonBegin;

	private TextView mMapDescView;
	private TextView mMapTitle;
	private TextView mMapPosition;

    private NotificationObserver mNotifyCloseWindow;
	
	/**
	 * Guards show() and close(). It becomes true only after the map list is known to be non-empty,
	 * and returns to false on dismiss or when init fails.
	 */
	private static boolean _showed = false;
	
	/**
	 * Returns at once if the window is already showing. Otherwise it builds the window on the
	 * OpenGL view's thread rather than on the caller's thread.
	 */
	public static void show(){
		if(_showed){
			return;
		}
		
		 _showed = false;
		 
		 CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new TreasureMapsWindow();		
			}
		});
	}
	
	/**
	 * The close is posted to the OpenGL view thread. _showed is set to false just before posting,
	 * so the posted check looks at whether the dialog is still showing.
	 */
	public static void close(){
		if(!_showed){
			return;
		}
		
		_showed = false;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				if(_dialog != null && _dialog.isShowing())
					actionClose();
				
			}
		});
	}
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		_showed = false;
	}
		
	@Override
	public void createLandScapeDialog() {
		_dialog = dialog();

        // The list is fetched fresh on every opening. If it is empty, the method returns before
        // the layout is set and before _dialog.show(), so nothing appears and _showed stays false.
        _mapsAfterSort = ServiceLocator.getGameService().getTreasureMapsManager().getSortedMapsNames();
        if(_mapsAfterSort.size() == 0)
            return;

        _showed = true;

        _dialog.setContentView(R.layout.treasure_maps_view);

        _mapBg = (ImageView) _dialog.findViewById(R.id.treasure_map_background);
        mButtonBack = (Button) _dialog.findViewById(R.id.button_back);
        mButtonForward = (Button) _dialog.findViewById(R.id.button_forward);
        mButtonEnd = (Button) _dialog.findViewById(R.id.button_end);
        mButtonBegin = (Button) _dialog.findViewById(R.id.button_beginning);
        _canvasForSteps =(RelativeLayout) _dialog.findViewById(R.id.canvas_for_steps);
        mMapDescView = (TextView) _dialog.findViewById(R.id.map_desc);
        mMapPosition = (TextView) _dialog.findViewById(R.id.map_num);
        mMapTitle = (TextView) _dialog.findViewById(R.id.title);

        Button closeButton = (Button) _dialog.findViewById(R.id.button_close);

        // updateArrows, called below, recomputes all four buttons from the index. This line only
        // sets the starting state.
        mButtonBack.setEnabled(false);
        // Only on the first opening ever (counter below 1) is the index reset to 0 and the counter
        // set to 1. On later openings the static index is kept, including one chosen through
        // setCurrentMap.
        if(GameCounters.instance().valueForCounter("TreasureMapsWindowOnceOpened") < 1){
            mCurrentMap = 0;
            GameCounters.instance().setValue(1L, "TreasureMapsWindowOnceOpened");
        }
        updateArrows();

        // Drawing waits for the show event. getRealPositionStepByPercent turns step positions into
        // pixels from the background view's width and height, so those sizes must be available.
        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                updateMap();
                appear();
            }
        });

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Moves back one map, stopping at 0.
                mCurrentMap = (mCurrentMap > 0)?mCurrentMap-1:0;
                updateArrows();
                updateMap();
            }
        });

        mButtonBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                mCurrentMap = 0;
                updateArrows();
                updateMap();
            }
        });

        mButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Moves forward one map, stopping at the last index. With 3 maps, index 2 stays 2.
                mCurrentMap = (mCurrentMap < _mapsAfterSort.size()-1)?mCurrentMap+1:_mapsAfterSort.size()-1;
                updateArrows();
                updateMap();
            }
        });

        mButtonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                mCurrentMap = _mapsAfterSort.size()-1;
                updateArrows();
                updateMap();
            }
        });

		closeButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				actionClose();		
			}
		});
		
		// Every close path ends here: the close button, actionClose, and the notification
		// observer. The observer is removed here so that a window which has been closed no longer
		// receives "ActionCloseWindow".
		_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {

                _showed = false;
                SoundSystem.playSound(R.raw.mouse_click);
				if(ServiceLocator.getQuestService().checkForSpecialCondition("quest_between_tutor_and_7lvl_4", "open_window", "treasure_map"))
				{
					AchievementsLogic.sharedLogic().addValue(1L, "counter_elena_quest_open_window_treasure_map");
				}


                NotificationCenter.defaultCenter().removeObserver(mNotifyCloseWindow);

				discard();
			}
		});
		
		// stop tips animation
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				MainScene.instance().getSidePanel().stopTreasureIconAnimation();				
			}
		}); 
		
		_dialog.show();
		
	}

	/**
	 * createDialog runs first. The close observer is then registered, and it is removed again in
	 * the dismiss listener.
	 */
	protected TreasureMapsWindow()
	{
		createDialog();
        mNotifyCloseWindow = new NotificationObserver("ActionCloseWindow") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Dismissing here goes through the dismiss listener set in createLandScapeDialog.
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyCloseWindow);
	}

    /**
     * Derives the arrow states from mCurrentMap and the list size. With 1 map, all four buttons
     * are disabled. With 3 maps at index 0, Back and Begin are off and Forward and End are on. At
     * index 2, Back and Begin are on and Forward and End are off. The second if runs after the
     * first and overrides Forward and End at the last index.
     */
    public void updateArrows(){
        if(mCurrentMap == 0){
            mButtonBack.setEnabled(false);
            mButtonBegin.setEnabled(false);

            if(_mapsAfterSort.size() == 1){
                mButtonForward.setEnabled(false);
                mButtonEnd.setEnabled(false);
            } else {
                mButtonEnd.setEnabled(true);
            }

        } else {
            mButtonBack.setEnabled(true);
            mButtonBegin.setEnabled(true);
            mButtonEnd.setEnabled(true);
        }

        if(mCurrentMap == _mapsAfterSort.size()-1){
            mButtonForward.setEnabled(false);
            mButtonEnd.setEnabled(false);
        } else{
            mButtonForward.setEnabled(true);
        }
    }
	
	/**
	 * Rebuilds the whole map view for mCurrentMap: the description, the title, the background, the
	 * chest state, and every step marker. It runs on show, after each navigation click, and after
	 * a click that claims a step reward or the final prize.
	 */
	protected void updateMap()
	{
        if(_mapsAfterSort.size() == 0)
            return;

        String currMapName = _mapsAfterSort.get(mCurrentMap);
        HashMap<String, Object> curMapInfo = ServiceLocator.getGameService().getTreasureMapsManager().getMapInfo(currMapName);
        TreasureMapState curMapState = ServiceLocator.getGameService().getTreasureMapsManager().getMapState(currMapName);
        ArrayList<HashMap<String, Object>> steps = ServiceLocator.getGameService().getTreasureMapsManager().getStepsInfo(curMapInfo);
		// The map's "background" entry is a file name resolved under the steps folder.
		String bgPath = PATH_PREFIX_STEPS + (String) curMapInfo.get("background");

		// The description text is looked up by the map name plus "_desc".
		mMapDescView.setText(Game.getStringById(currMapName + "_desc"));

		mMapDescView.setTextColor(Color.rgb(98, 44, 12));

        // Only "viral_map_1" gets smaller, non-bold description text. Every other map uses 14 and
        // bold, and both cases set a zero-radius shadow.
        if(currMapName.equals("viral_map_1")) {
            mMapDescView.setTextSize(10);
            mMapDescView.setTypeface(null, Typeface.NORMAL);
            mMapDescView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
        } else {
            mMapDescView.setTextSize(14);
            mMapDescView.setTypeface(null, Typeface.BOLD);
            mMapDescView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
        }

        // The position is 1-based, so index 1 of 4 maps shows "(2/4)".
        mMapTitle.setText(Game.getStringById(R.string.treasure_map_window_title)
                + " (" + String.format("%1$d/%2$d", mCurrentMap + 1, _mapsAfterSort.size()) + ")");

        Bitmap bg = ServiceLocator.getContentService().getImage(bgPath);
        _mapBg.setImageBitmap(bg);

		// Each step view's animation is stopped before removeAllViews drops the old markers, so no
		// animation stays attached to a discarded view.
		for(int i = 0; i < _canvasForSteps.getChildCount(); i++)
		{
			_canvasForSteps.getChildAt(i).clearAnimation();
		}

		_canvasForSteps.removeAllViews();

        // Starts true and becomes false as soon as any step is pending a reward or is tracked. The
        // final step reads it, so it reflects only the steps placed before the final one in the
        // list.
        boolean stepIsNotFinishedNow = true;
        // Set only when the final step is drawn on a finished map. It decides whether the
        // completed overlay goes on the prize icon.
        boolean markFinishShowed = false;

        // These views belong to the layout, not the step canvas, so they survive removeAllViews.
        // Each call must reset them explicitly for the shown map.
        ImageView markFinished = (ImageView)_dialog.findViewById(R.id.completed_image);
        ImageView mapChest = (ImageView)_dialog.findViewById(R.id.chest);
        ImageView highlightImage1 = (ImageView) _dialog.findViewById(R.id.highlight_1);
        ImageView highlightImage2 = (ImageView) _dialog.findViewById(R.id.highlight_2);

        // On a finished map the chest opens and the completed mark shows. If particles are
        // enabled, two highlights pulse between zero and full size; their different durations and
        // the 500 ms offset keep them out of step.
        if(curMapState.isFinish())
        {
            markFinished.setVisibility(View.VISIBLE);
            mapChest.setImageResource(R.drawable.treasure_window_chest_opened);
            if(ServiceLocator.getGraphicsService().isParticlesEnabled()) {
                highlightImage1.setVisibility(View.VISIBLE);
                highlightImage2.setVisibility(View.VISIBLE);
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setDuration(2000);
                scaleAnimation1.setRepeatCount(Animation.INFINITE);
                scaleAnimation1.setRepeatMode(Animation.REVERSE);
                highlightImage1.setAnimation(scaleAnimation1);

                ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(2500);
                scaleAnimation.setRepeatCount(Animation.INFINITE);
                scaleAnimation.setRepeatMode(Animation.REVERSE);
                scaleAnimation.setStartOffset(500);
                highlightImage2.setAnimation(scaleAnimation);
            }
        }else{
            // Hiding the highlights and clearing their animations keeps them from carrying over
            // when the player pages from a finished map to an unfinished one.
            markFinished.setVisibility(View.GONE);
            mapChest.setImageResource(R.drawable.treasure_window_chest_closed);

            highlightImage1.setVisibility(View.GONE);
            highlightImage2.setVisibility(View.GONE);
            highlightImage1.clearAnimation();
            highlightImage2.clearAnimation();
        }

		// Any entry without a "final_step" key is a regular step. Its state is tested in order:
		// pending reward, tracked, finished, then locked, and the first match decides the look and
		// the click action.
		for(int i = 0; i < steps.size(); i++)
		{
			// place images

			HashMap<String, Object> step = steps.get(i);

			String stepId = (String) step.get("name");

            String stepName = Game.getStringById(stepId + "_label");

			if(!step.containsKey("final_step"))
			{
				String imagePath = (String) step.get("src");
				// pos_percentage gives the marker centre as a percentage of the background size.
				// getRealPositionStepByPercent converts it to pixels.
				Point pos = Helpers.parseStringToPoint((String) step.get("pos_percentage"));

				View.OnClickListener onClickListener = null;
				ColorMatrixColorFilter filterToApply = null;
				ScaleAnimation scaleAnimation = null;
				RotateAnimation rotateAnimation = null;

				// A step pending its reward gets a rotating halo behind it and a pulsing icon.
				// Clicking opens the step window, finishes the step through the manager, and
				// redraws, which replaces these views.
				if(curMapState.isStepPendingAward(stepId))
				{
					stepIsNotFinishedNow = false;
					// The halo is added before the icon, so the RelativeLayout draws the icon on
					// top of it.
					HashMap<String, Object> stepCurrentStateMap = placeImageInCanvas(PATH_PREFIX +"bg_general.png", pos, null, false);
					ImageView currentIcon = (ImageView) stepCurrentStateMap.get("image");
					
					rotateAnimation = new RotateAnimation(0.0f, 360.0f,	RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setDuration(3500);
					rotateAnimation.setRepeatCount(Animation.INFINITE);
					rotateAnimation.setRepeatMode(Animation.RESTART);
					rotateAnimation.setInterpolator(new  LinearInterpolator());
					currentIcon.setAnimation(rotateAnimation);
					
					
					scaleAnimation = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f,  ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(700);
					scaleAnimation.setRepeatCount(Animation.INFINITE);
					scaleAnimation.setRepeatMode(Animation.REVERSE);
					
					onClickListener = new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
                            SoundSystem.playSound(R.raw.mouse_click);
							TreasureStepWindow.show(step, true, false);
                            ServiceLocator.getGameService().getTreasureMapsManager().realFinishStep(curMapState, step);
                            updateMap();
                        }
					};
				}
				else if(curMapState.isStepTracked(stepId))
				{
					stepIsNotFinishedNow = false;

					HashMap<String, Object> stepCurrentStateMap = placeImageInCanvas(PATH_PREFIX +"bg_general.png", pos, null, false);
					ImageView currentIcon = (ImageView) stepCurrentStateMap.get("image");
					
					rotateAnimation = new RotateAnimation(0.0f, 360.0f,	RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setDuration(3500);
					rotateAnimation.setRepeatCount(Animation.INFINITE);
					rotateAnimation.setRepeatMode(Animation.RESTART);
					rotateAnimation.setInterpolator(new  LinearInterpolator());
					currentIcon.setAnimation(rotateAnimation);
					
					
					onClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
                            SoundSystem.playSound(R.raw.mouse_click);
							TreasureStepWindow.show(step, false, false);
						}
					};
					
				}
				else
				{
					// A finished step keeps full colour and opens its step window with the third
					// flag set.
					if(curMapState.isStepFinish(stepId))
					{
						onClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
                                SoundSystem.playSound(R.raw.mouse_click);
								TreasureStepWindow.show(step, false, true);
							}
						};
					}
					else
					{
						// A locked step is drawn in greyscale by setting the saturation to 0.
						ColorMatrix disabledColorMatrix = new ColorMatrix();
						disabledColorMatrix.setSaturation(0.0f);
						filterToApply = new ColorMatrixColorFilter(disabledColorMatrix);

						onClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Normally a locked step only shows the locked alert with an OK
								// button. While mIgnoreDisableState is set, it opens the step
								// window instead.
								if( !mIgnoreDisableState ) {
                                    SoundSystem.playSound(R.raw.mouse_click);
                                    AlertLayer.showAlert(Game.getStringById(R.string.treasure_map_step_locked_title),
                                            Game.getStringById(R.string.treasure_map_step_locked_text),
                                            Game.getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener() {
                                                @Override
                                                public void onClick() {
                                                    SoundSystem.playSound(R.raw.mouse_click);
                                                }
                                            },  null, null, new AlertLayer.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            SoundSystem.playSound(R.raw.mouse_click);
                                        }
                                    });
                                } else {
                                    SoundSystem.playSound(R.raw.mouse_click);
									TreasureStepWindow.show(step, false, false);
								}
							}
						};
					}
				}


				// The icon is placed after any halo so it sits on top. Because a label is passed,
				// the returned map holds a "text" entry, which the listener setup below relies on.
				HashMap<String, Object> resultMap = placeImageInCanvas(PATH_PREFIX_STEPS +imagePath, pos, stepName, false);

				ImageView view = (ImageView) resultMap.get("image");

				TextView text = (TextView) resultMap.get("text");


				// The completed overlay is added after the icon, so it is drawn above it. Its path
				// is passed without a folder prefix.
				if(curMapState.isStepFinish(stepId))
				{
					// сделано дополнительное изображение

					HashMap<String, Object> completeMap = placeImageInCanvas("complete.png", pos, null, false);
					ImageView plusImage = (ImageView) completeMap.get("image");
				}

                // Icon and label share one listener, so a click on either one acts the same way.
                // Every branch above assigns a listener.
                view.setOnClickListener(onClickListener);
                text.setOnClickListener(onClickListener);

                if(filterToApply != null)
                {
                    view.setColorFilter(filterToApply);
                }

                if(scaleAnimation != null)
                {
                    view.setAnimation(scaleAnimation);
                }
			}
			else
			{
                // добавить иконку с призом

                String imagePath = (String) step.get("src");
                Point pos = Helpers.parseStringToPoint((String) step.get("pos_percentage"));

                View.OnClickListener onClickListener = null;
                ColorMatrixColorFilter filterToApply = null;
                ScaleAnimation scaleAnimation = null;


                // If an earlier step is still pending or tracked, the prize is greyed out.
                // Clicking it opens the award window as a preview only.
                if(!stepIsNotFinishedNow)
                {
                    ColorMatrix disabledColorMatrix = new ColorMatrix();
                    disabledColorMatrix.setSaturation(0.0f);
                    filterToApply = new ColorMatrixColorFilter(disabledColorMatrix);

                    onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SoundSystem.playSound(R.raw.mouse_click);
                            TreasureMapFinalAwardWindow.show(step, false, false);
                        }
                    };
                }
                else
                {
                    // если карта завершена и приз не взят
                    if(!curMapState.isFinish())
                    {
                        // If no earlier step is open and the map is not finished, the prize pulses
                        // on a rotating prize halo. Clicking shows the award window, marks the map
                        // finished and redraws, so the next draw takes the finished branch with
                        // the opened chest.
                        scaleAnimation = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(700);
                        scaleAnimation.setRepeatCount(Animation.INFINITE);
                        scaleAnimation.setRepeatMode(Animation.REVERSE);

                        HashMap<String, Object> stepCurrentStateMap = placeImageInCanvas(PATH_PREFIX + "bg_prize.png", pos, null, false);

                        ImageView currentIcon = (ImageView) stepCurrentStateMap.get("image");
                        RotateAnimation rotateAnimation1 = new RotateAnimation(0.0f, 360.0f,	RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation1.setDuration(3500);
                        rotateAnimation1.setRepeatCount(Animation.INFINITE);
                        rotateAnimation1.setRepeatMode(Animation.RESTART);
                        rotateAnimation1.setInterpolator(new  LinearInterpolator());
                        currentIcon.setAnimation(rotateAnimation1);

                        onClickListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                                SoundSystem.playSound(R.raw.mouse_click);
                                TreasureMapFinalAwardWindow.show(step, false, true);
                                curMapState.setFinishState();
                                updateMap();
                            }
                        };
                    }
                    else
                    {
                        // The map is already finished, so the award window opens in its claimed
                        // form and the completed overlay is requested.
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundSystem.playSound(R.raw.mouse_click);
                                TreasureMapFinalAwardWindow.show(step, true, false);
                            }
                        };

                        markFinishShowed = true;
                    }
                }

                // isLastStep widens and enlarges the label for the prize marker.
                HashMap<String, Object> stepResultMap = placeImageInCanvas(PATH_PREFIX_STEPS +imagePath, pos, stepName, true);

                if(markFinishShowed)
                {
                    HashMap<String, Object> completeMap = placeImageInCanvas("complete.png", pos, null, false);
                    ImageView plusImage = (ImageView) completeMap.get("image");
                }

                final ImageView view = (ImageView) stepResultMap.get("image");
                final TextView text = (TextView) stepResultMap.get("text");

                view.setOnClickListener(onClickListener);
                text.setOnClickListener(onClickListener);
                // The chest is a layout view, so each redraw that reaches a final step gives it
                // the same action as the prize icon.
                mapChest.setOnClickListener(onClickListener);

                if(filterToApply != null)
                {
                    view.setColorFilter(filterToApply);
                }

                if(scaleAnimation != null)
                {
                    view.setAnimation(scaleAnimation);
                }
			}
		}
	}
	
	
	
	/**
	 * Loads an image from a content path (String) or a resource id (Integer) and scales it by the
	 * display density. It adds the image to the step canvas centred on the percentage position.
	 * When a label is given, it also adds a label above the image. It returns a map with "image",
	 * plus "text" only when a label was given.
	 */
	protected HashMap<String, Object> placeImageInCanvas(Object image, Point position, String text, boolean isLastStep)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		Activity activity = CCDirector.sharedDirector().getActivity();
		ImageView view = new ImageView(activity);
		view.setSoundEffectsEnabled(false);
		
		Bitmap bitmap = null;
		
		if(image instanceof  String)
		{
			bitmap = ServiceLocator.getContentService().getImage((String)image);
		}else if(image instanceof Integer)
		{			
			try {
				bitmap = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), ((Integer) image).intValue());
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		}
		
		// Scaling is by density: at 2.0, a 40x40 bitmap becomes 80x80.
		float densityMultiplier = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

		
		
		try {
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * densityMultiplier), (int)(bitmap.getHeight() * densityMultiplier), true);
			view.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		Point realPos = getRealPositionStepByPercent(position);
		// The offsets use the scaled size, so the image is centred on the point. For a point of
		// (300,200) and an 80x80 bitmap, the margins are (260,160).
		int imageX = realPos.x - bitmap.getWidth()/2;
		int imageY = realPos.y - bitmap.getHeight()/2;
		
		
		
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(imageX,  imageY, 0, 0);
		view.setLayoutParams(layoutParams);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		
		// The RelativeLayout params are built from the margin params so that the computed margins
		// carry over.
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(layoutParams);

		_canvasForSteps.addView(view, relParams);
		
		result.put("image", view);
		
		if(text != null)
		{
            // The label width is twice 41 (or 43 for the last step) density units. At density 2
            // that is 164 px wide and 52 px tall, centred on the point: 300 minus 82 gives a left
            // margin of 218.
            int hintWidth = 41;

            if( isLastStep ) {
                hintWidth = 43;
            }

            final int  textFrameWidth = (int) (hintWidth * densityMultiplier * 2);
			final int  textFrameHeight =  (int) (26 * densityMultiplier);
            int textMarginTop = 17;

            if( isLastStep ) {
                textMarginTop = 14;
            }

			final int  textMarginLeft =  realPos.x - textFrameWidth/2;
			// The label starts 17 units (14 for the last step) above the image's top edge. At
			// density 2 with an image top of 160, that is 160 minus 34, or 126.
			final int  textMarginTop2 =  imageY - (int) (textMarginTop * densityMultiplier);
			final int  textMarginBottom = 0;
			
			
			TextView textView = new TextView(activity);

            textView.setText(text);
            // Long names wrap to at most two lines inside the fixed frame.
            textView.setMaxLines(2);
            textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.rgb(98, 44, 12));

			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(textFrameWidth, textFrameHeight);
			textLayoutParams.setMargins(textMarginLeft, textMarginTop2, textMarginBottom, 0);
			textView.setLayoutParams(textLayoutParams);
			textView.setTypeface(null, Typeface.BOLD);

            if( isLastStep ) {
                textView.setTextSize(12);
            }
            else {
                textView.setTextSize(10);
            }
			
			_canvasForSteps.addView(textView);
			
			result.put("text", textView);
		}	
		
		
		return result;
	}
	
	/**
	 * Dismissing fires the dismiss listener, which discards the window. This method then runs its
	 * own quest condition check on top of that. It relies on _dialog having been set by an earlier
	 * window.
	 */
	protected static void  actionClose()
	{
		_dialog.dismiss();
		if(ServiceLocator.getQuestService().checkForSpecialCondition("quest_between_tutor_and_7lvl_4", "open_window", "treasure_map"))
		{
			AchievementsLogic.sharedLogic().addValue(1L, "counter_elena_quest_open_window_treasure_map");
		}
	}
	
	
	/**
	 * Converts percentages into pixels from the background view's current size and truncates
	 * toward zero. For a 600 px wide background, x = 50 gives 300. A view that has not been laid
	 * out yet has size 0, which would put every point at 0.
	 */
	protected Point getRealPositionStepByPercent(Point percentPosition)
	{
		Point realPoint = new Point();
		realPoint.x = (int)((float)_mapBg.getWidth()/100.0f * (float)percentPosition.x);
		realPoint.y = (int)(_mapBg.getHeight()/100.0f * percentPosition.y);		
		
		return realPoint;
	}
	
	/**
	 * Reloads the sorted names and moves the index to the first name that matches. If no name
	 * matches, the index is left as it was. Because the state is static, this can be called before
	 * show() to choose the map that opens.
	 */
	public static void setCurrentMap(String mapName)
	{
        _mapsAfterSort = ServiceLocator.getGameService().getTreasureMapsManager().getSortedMapsNames();

        for(int i = 0; i < _mapsAfterSort.size(); i++)
		{
			if(mapName.equals(_mapsAfterSort.get(i)))
            {
                mCurrentMap = i;
                break;
            }
		}
	}

    /**
     * Lets locked steps open their step window. It stays in effect until
     * disableIgnoreDisabeledState is called, and it affects only markers created after the change.
     */
    public static void enableIgnoreDisabeledState()
    {
        mIgnoreDisableState = true;
    }

    public static void disableIgnoreDisabeledState()
    {
        mIgnoreDisableState = false;
    }
}
