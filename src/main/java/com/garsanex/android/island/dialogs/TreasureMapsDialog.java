/*
 * Shows a modal window that pages through the player's treasure maps one at a time, drawing each
 * map's background and placing a marker for every step at percentage coordinates over it. The
 * dialog, the visible flag, the map id list and the current page index are static, so the page
 * survives closing and reopening, and selectMap can preset it before show is called. The
 * navigation buttons move currentMapIndex, then call updateButtons and refreshContent.
 * refreshContent rebuilds the step canvas from the map's quest state through addStepViews. Tapping
 * a step or the chest opens a detail window, and for steps or chests that can be opened it also
 * updates the map state and redraws.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.treasure.MapQuestState;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.CounterManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class TreasureMapsDialog {
	
	/**
	 * Single shared window; dismiss() reaches it statically, so it always closes the most recently
	 * built one.
	 */
	private static Dialog dialog;
	ImageView backgroundView;
	Button backButton;
	Button forwardButton;
	Button endButton;
	Button beginningButton;
	RelativeLayout stepsCanvas;
	private TextView descView;
	private TextView numView;
	private TextView titleView;
	/**
	 * Set in the constructor only when there is at least one map, and cleared in the dismiss
	 * listener; show() checks it so that only one window is open at a time.
	 */
	private static boolean visible = false;
	/**
	 * When true, tapping a locked step opens its step window instead of the locked-step message.
	 */
	private static boolean unlockOverride = false;
	/**
	 * Zero-based page into mapIds, kept across openings. It is forced back to 0 only on the very
	 * first opening recorded by the counter; otherwise it keeps the last page viewed or the value
	 * from selectMap.
	 */
	private static int currentMapIndex = 0;
	/**
	 * Reloaded from the maps manager by the constructor and selectMap; all navigation clamps
	 * against its size.
	 */
	private static ArrayList<String> mapIds;

    public static void show()
    {
        // visible is checked inside the posted Runnable rather than before posting, so two quick
        // calls still create only one window once the first has set the flag.
        c.h().f().post(new Runnable() {
			public void run() {
                if (visible==false)
					new TreasureMapsDialog();
            }
        });
    }
    public static void closeIfOpen()
    {
        // Like show(), the check runs inside the posted Runnable, so it sees the flag as it is
        // when the Runnable runs.
        c.h().f().post(new Runnable() {
			public void run() {
                if (visible)
					dismiss();
            }
        });
    }

	protected TreasureMapsDialog()
	{
		// With no maps the constructor returns before building anything, leaving visible false, so
		// a later show() tries again.
		mapIds = ServiceLocator.getGameState().getTreasureMapsManager().getMapIds();
		if (mapIds.size()==0)
			return;

		visible = true;

		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
    	dialog.setContentView(R.layout.treasure_maps_view);
    	
    	backgroundView  = (ImageView) dialog.findViewById(R.id.treasure_map_background);
    	backButton = (Button) dialog.findViewById(R.id.button_back);
    	forwardButton = (Button) dialog.findViewById(R.id.button_forward);
    	endButton = (Button) dialog.findViewById(R.id.button_end);
		beginningButton = (Button) dialog.findViewById(R.id.button_beginning);
    	stepsCanvas = (RelativeLayout) dialog.findViewById(R.id.canvas_for_steps);
    	descView = (TextView) dialog.findViewById(R.id.map_desc);
    	numView = (TextView) dialog.findViewById(R.id.map_num);
    	titleView = (TextView) dialog.findViewById(R.id.title);
    	Button closeButton = (Button) dialog.findViewById(R.id.button_close);
    	
    	backButton.setEnabled(false);

		// On the first opening ever, the window starts at map 0 and the counter is set to 1. Later
		// openings keep whatever currentMapIndex already holds.
		if (CounterManager.getInstance().get("TreasureMapsWindowOnceOpened")<1)
		{
			currentMapIndex = 0;

			CounterManager.getInstance().set(1,"TreasureMapsWindowOnceOpened");
		}

		// Button states are set before the dialog is shown so they match the restored page.
		updateButtons();

    	// Content is built once the dialog is shown, because step positions come from
    	// backgroundView's width and height, which are zero before the view has been laid out.
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				refreshContent();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				// Clamped at the first page: from index 0 it stays 0.
				currentMapIndex = currentMapIndex>0?currentMapIndex-1:0;
				updateButtons();
				refreshContent();
			}
		});

		beginningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				currentMapIndex = 0;
				updateButtons();
				refreshContent();
			}
		});

    	forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				// Clamped at the last page: with 3 maps, index 2 stays 2.
				currentMapIndex = currentMapIndex<mapIds.size()-1?currentMapIndex+1 :  mapIds.size()-1;
				updateButtons();
				refreshContent();
			}
		});

		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				currentMapIndex = mapIds.size()-1;
				updateButtons();
				refreshContent();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

    	// Clearing visible here lets show() open the window again after any kind of dismissal,
    	// including back-press.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				visible = false;
				SoundManager.playEffect(R.raw.mouse_click);

				if (ServiceLocator.getQuestManager().checkQuestEvent("quest_between_tutor_and_7lvl_4", "open_window", "treasure_map"))
				{
					AchievementManager.getInstance().increaseCounter(1l, "counter_elena_quest_open_window_treasure_map");
				}
			}
    	});

		// Hiding the scene toolbar is posted as well, so it runs after the current work rather
		// than inside the constructor.
		c.h().f().post(new Runnable() {
			public void run() {
				IslandScene.getInstance().getToolbar().hide();
			}
		});
    	
    	dialog.show();
    }

	/**
	 * Enables the four navigation buttons from the page position. With 1 map at index 0, all four
	 * are disabled. With 3 maps, index 0 disables back and beginning, index 1 enables all four,
	 * and index 2 disables forward and end.
	 */
	public void updateButtons()
	{
		if (currentMapIndex==0)
		{
			backButton.setEnabled(false);
			beginningButton.setEnabled(false);

			if (mapIds.size()==1)
			{
				forwardButton.setEnabled(false);
				endButton.setEnabled(false);
			}
			else
				endButton.setEnabled(true);
		}
		else
		{
			backButton.setEnabled(true);
			beginningButton.setEnabled(true);
			endButton.setEnabled(true);
		}

		// This check runs after the first block and overrides its endButton setting on the last
		// page.
		if (currentMapIndex==mapIds.size()-1)
		{
			forwardButton.setEnabled(false);
			endButton.setEnabled(false);
		}
		else
			forwardButton.setEnabled(true);
		
	}

    
    /**
     * Rebuilds the window for mapIds[currentMapIndex]. It clears the step canvas, sets the chest
     * state, then walks the steps in list order, adding views for each one according to that
     * step's state in the map's quest state. Step clicks that change state call this method again
     * to redraw.
     */
    protected void refreshContent()
    {
		if (mapIds.size()==0)
			return;
		// Relies on currentMapIndex lying within mapIds; the navigation handlers and selectMap
		// keep it in range.
		String mapId = mapIds.get(currentMapIndex);
		final HashMap<String, Object> mapData = ServiceLocator.getGameState().getTreasureMapsManager().getMapInfo(mapId);
		final MapQuestState map = ServiceLocator.getGameState().getTreasureMapsManager().getMapState(mapId);
		final ArrayList<HashMap<String, Object>> steps = ServiceLocator.getGameState().getTreasureMapsManager().getSteps(mapData);
		String bgPath = "treasure_maps/steps/" + mapData.get("background");

		// desc
    	descView.setText(IslandGameController.getLocalizedString(mapId+"_desc"));
    	descView.setTextColor(Color.rgb(98, 44, 12));

		// This one map uses a smaller, normal-weight description; all others use 14 and bold.
		if (mapId.equals("viral_map_1"))
		{
			descView.setTextSize(10);
			// Style 0 is Typeface.NORMAL and style 1, used below, is Typeface.BOLD.
			descView.setTypeface(null, 0);
			descView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
		}
		else
		{
			descView.setTextSize(14);
			descView.setTypeface(null, 1);
			descView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
		}
		
		// title
    	titleView.setText(IslandGameController.getString(R.string.treasure_map_window_title)+" ("+ String.format("%1$d/%2$d", currentMapIndex+1, mapIds.size())+")");

		// background
    	Bitmap background =  ServiceLocator.getResourceManager().getBitmap(bgPath);
		backgroundView.setImageBitmap(background);
    	
    	// steps
    	for (int i=0; i<stepsCanvas.getChildCount(); i++)
        {
        	View v=stepsCanvas.getChildAt(i);
        	v.clearAnimation();
        }
        stepsCanvas.removeAllViews();
        
        // These four views belong to the dialog layout, not to stepsCanvas, so they survive
        // removeAllViews and must be set explicitly in both branches below.
        final ImageView completedImage = (ImageView) dialog.findViewById(R.id.completed_image);
        final ImageView chest = (ImageView) dialog.findViewById(R.id.chest);
        final ImageView chestHighlight1 = (ImageView) dialog.findViewById(R.id.highlight_1);
		final ImageView chestHighlight2 = (ImageView) dialog.findViewById(R.id.highlight_2);
        
        if (map.isCompleted())
        {
        	completedImage.setVisibility(View.VISIBLE);
        	chest.setImageResource(R.drawable.treasure_window_chest_opened);

			boolean needHighlight = ServiceLocator.getTreasureChestManager().isHighlightEnabled();

			if (needHighlight)
			{
				chestHighlight1.setVisibility(View.VISIBLE);
				chestHighlight2.setVisibility(View.VISIBLE);

				// Two glows grow from 0 to full size around their centre and shrink back forever.
				// The second uses a different duration and a 500 ms delay, so the two pulse out of
				// step.
				ScaleAnimation scaleAnim1 = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim1.setDuration(2000);
				scaleAnim1.setRepeatCount(-1);
				scaleAnim1.setRepeatMode(ScaleAnimation.REVERSE);
				chestHighlight1.setAnimation(scaleAnim1);

				ScaleAnimation scaleAnim2 = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim2.setDuration(2500);
				scaleAnim2.setRepeatCount(-1);
				scaleAnim2.setRepeatMode(ScaleAnimation.REVERSE);
				scaleAnim2.setStartOffset(500);
				chestHighlight2.setAnimation(scaleAnim2);
			}
        }
        else
        {
        	completedImage.setVisibility(View.GONE);
        	chest.setImageResource(R.drawable.treasure_window_chest_closed);

	        chestHighlight1.setVisibility(View.GONE);
	        chestHighlight2.setVisibility(View.GONE);

			chestHighlight1.clearAnimation();
			chestHighlight2.clearAnimation();
        }
        // stays true until a step is found that is still available or in progress
        boolean treasure_is_opened = true;

		for (int i = 0; i< steps.size(); i++)
		{
			final HashMap<String, Object> step = steps.get(i);
			final String name = (String) step.get("name");
			final String description = IslandGameController.getLocalizedString(name + "_label");
			// Chest step, three cases. If an earlier step is unfinished it is greyed and opens a
			// read-only chest window. If the map is completed it gets the complete mark and opens
			// the chest window in view mode. Otherwise it gets a rotating prize glow and a pulse,
			// and a tap opens the chest, records it with openChest and redraws.
			if (step.containsKey("final_step"))
			{
				String src = (String) step.get("src");
				Point pos = IslandUtils.parsePoint((String) step.get("pos_percentage"));

				int colorFilter = 0;
				int animation = 0;
				boolean moreInfoVisible = false;


				View.OnClickListener clickListener = null;

				if (!treasure_is_opened)
				{
					colorFilter = 2;

					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							SoundManager.playEffect(R.raw.mouse_click);

							TreasureChestDialog.show(step, false, false);
						}
					};
				}
				else
				{
					if (map.isCompleted())
					{
						moreInfoVisible = true;
						clickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								SoundManager.playEffect(R.raw.mouse_click);

								TreasureChestDialog.show(step, true, false);
							}
						};
					}
					else
					{
						animation = 2;

						// The glow is added before the step image, so the step image, added later
						// to the RelativeLayout, draws on top of it.
						final ImageView iv_ = (ImageView) addStepViews("treasure_maps/bg_prize.png", pos, null, false).get("image");

						RotateAnimation rotateAnim = new RotateAnimation(0, 360,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
						rotateAnim.setDuration((long)3500);
						rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
						rotateAnim.setRepeatMode(RotateAnimation.RESTART);
						rotateAnim.setInterpolator(new LinearInterpolator());

						iv_.setAnimation(rotateAnim);

						clickListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								SoundManager.playEffect(R.raw.mouse_click);

								TreasureChestDialog.show(step, false, true);
								map.openChest();

								// Redraw so the map's new state after openChest replaces the
								// pulsing, clickable chest marker.
								refreshContent();
							}
						};
					}
				}

				// featured gives the chest label a wider box and larger text than ordinary steps.
				HashMap<String, Object> objects = addStepViews("treasure_maps/steps/" + src, pos, description, true);
				if (moreInfoVisible)
				{
					ImageView iv1 = (ImageView) addStepViews("complete.png", pos, null, false).get("image");
				}

				ImageView iv = (ImageView) objects.get("image");
				TextView tv = (TextView) objects.get("text");

				if (clickListener!=null)
				{
					iv.setOnClickListener(clickListener);
				}

				tv.setOnClickListener(clickListener);
				// The layout's chest image shares the final step's listener, so tapping it acts
				// like tapping the chest marker.
				chest.setOnClickListener(clickListener);

				if (colorFilter>0)
				{
					if (colorFilter==2)
					{
						// A saturation of 0 renders the image in greyscale to show it is not yet
						// reachable.
						ColorMatrix matrix = new ColorMatrix();
						matrix.setSaturation(0);
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
						iv.setColorFilter(filter);
					}
				}

				if (animation>0)
				{
					if (animation==2)
					{
						// scale
						ScaleAnimation scaleAnim = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						scaleAnim.setDuration(700);
						scaleAnim.setRepeatCount(-1);
						scaleAnim.setRepeatMode(ScaleAnimation.REVERSE);

						iv.setAnimation(scaleAnim);
					}
				}


			}
			else
			{
				String src = (String) step.get("src");
				Point pos = IslandUtils.parsePoint((String) step.get("pos_percentage"));

				int colorFilter = 0;
				int animation = 0;


				View.OnClickListener clickListener = null;

				// States are tested in order (available, in progress, completed, else locked), and
				// the first one that matches wins.
				if (map.isStepAvailable(name))
				{
					// An available step means the treasure is not reachable yet, so a later final
					// step is shown greyed.
					treasure_is_opened = false;

					animation = 1;

					ImageView iv_second = (ImageView) addStepViews("treasure_maps/bg_general.png", pos, null, false).get("image");

					RotateAnimation rotateAnim = new RotateAnimation(0, 360,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
					rotateAnim.setDuration((long)3500);
					rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
					rotateAnim.setRepeatMode(RotateAnimation.RESTART);
					rotateAnim.setInterpolator(new LinearInterpolator());

					iv_second.setAnimation(rotateAnim);

					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							SoundManager.playEffect(R.raw.mouse_click);

							TreasureStepWindow.show(step, true, false);
							// The step window is shown first, then the step is opened in the map
							// state and the canvas is redrawn to reflect it.
							ServiceLocator.getGameState().getTreasureMapsManager().openStep(map, step);

							refreshContent();
						}
					};

				}
				else if (map.isStepInProgress(name))
				{
					ImageView iv_second = (ImageView) addStepViews("treasure_maps/bg_general.png", pos, null, false).get("image");

					RotateAnimation rotateAnim = new RotateAnimation(0, 360,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
					rotateAnim.setDuration((long)3500);
					rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
					rotateAnim.setRepeatMode(RotateAnimation.RESTART);
					rotateAnim.setInterpolator(new LinearInterpolator());

					iv_second.setAnimation(rotateAnim);

					treasure_is_opened = false;

					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							SoundManager.playEffect(R.raw.mouse_click);
							
							TreasureStepWindow.show(step, false, false);
						}
					};
				}
				else if (map.isStepCompleted(name))
				{
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							SoundManager.playEffect(R.raw.mouse_click);

							TreasureStepWindow.show(step, false, true);
						}
					};
				}
				else
				{
					colorFilter = 2;

					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							if (!unlockOverride)
							{
								SoundManager.playEffect(R.raw.mouse_click);

								MessageDialog.show(IslandGameController.getString(R.string.treasure_map_step_locked_title), IslandGameController.getString(R.string.treasure_map_step_locked_text), IslandGameController.getString(R.string.buttonOkText), new MessageDialog.Callback() {
									@Override
									public void onClick() {
										SoundManager.playEffect(R.raw.mouse_click);
									}
								}, null, null, new MessageDialog.Callback() {
									@Override
									public void onClick() {
										SoundManager.playEffect(R.raw.mouse_click);
									}
								});
							}
							else
							{
								SoundManager.playEffect(R.raw.mouse_click);
								
								TreasureStepWindow.show(step, false, false);
							}
						}
					};
				}

				HashMap<String, Object> objects = addStepViews("treasure_maps/steps/" + src, pos, description, false);
				// The complete mark is added after the step image, so it draws over it.
				if (map.isStepCompleted(name))
				{
					ImageView iv1 = (ImageView) addStepViews("complete.png", pos, null, false).get("image");
				}

				ImageView iv = (ImageView) objects.get("image");
				TextView tv = (TextView) objects.get("text");

				if (clickListener!=null)
				{
					iv.setOnClickListener(clickListener);
					tv.setOnClickListener(clickListener);
				}

				if (colorFilter>0)
				{
					if (colorFilter==2)
					{
						ColorMatrix matrix = new ColorMatrix();
						matrix.setSaturation(0);
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
						iv.setColorFilter(filter);
					}
				}

				if (animation>0)
				{
					if (animation==1)
					{
						// scale
						ScaleAnimation scaleAnim = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						scaleAnim.setDuration(700);
						scaleAnim.setRepeatCount(-1);
						scaleAnim.setRepeatMode(ScaleAnimation.REVERSE);

						iv.setAnimation(scaleAnim);
					}
				}


			}
		}
    }


	/**
	 * Adds one image to stepsCanvas centred on a point given as a percentage of the background,
	 * plus an optional two-line label above it. srcIs is either a path for the resource manager or
	 * an Integer drawable id; the bitmap is scaled by screen density. For example, at density 2 a
	 * 40x30 bitmap becomes 80x60, and position (50,25) on a 600x400 background maps to (300,100),
	 * giving margins (260,70). Returns the views under "image" and, when desc is given, "text".
	 */
	protected HashMap<String, Object> addStepViews(Object srcIs, Point positionPercent, String desc, boolean featured)
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();

		Activity activity = c.h().b();

		ImageView iv = new ImageView(activity);
		iv.setSoundEffectsEnabled(false);

		Bitmap image = null;
		if (srcIs instanceof String)
		{
			image =  ServiceLocator.getResourceManager().getBitmap((String) srcIs);
		}
		else if (srcIs instanceof Integer)
		{
			try
			{
				image = BitmapFactory.decodeResource(c.h().b().getResources(), (Integer) srcIs);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Step bitmaps are scaled to density, so their size on screen follows dp rather than raw
		// pixels.
		float scale = c.h().b().getResources().getDisplayMetrics().density;

		try
		{
			image = Bitmap.createScaledBitmap(image, (int) (image.getWidth()*scale), (int) (image.getHeight()*scale), true);
			iv.setImageBitmap(image);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Point position = percentToPixels(positionPercent);

		// The scaled size is used, so the image's centre lands exactly on the target point.
		int x = position.x - image.getWidth()/2;
		int y = position.y - image.getHeight()/2;

		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(x, y, 0, 0);

		iv.setLayoutParams(params);

		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// The RelativeLayout params are built from the margin params, so the computed offsets
		// carry over as the view's position.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);

		stepsCanvas.addView(iv, layoutParams);

		ret.put("image", iv);

		// text
		if (desc!=null)
		{
			// Label box width is 43 or 41 dp times 2; at density 2 that is 172 or 164 px. It is
			// centred on the point and placed 14 or 17 dp above the image's top edge, and is 26 dp
			// high.
			int width = (int) ((featured?43:41)*scale*2);
			int tx = position.x - width/2;
			int ty = y - (int) ((featured?14:17)*scale);

			TextView tv = new TextView(activity);
			tv.setText(desc);
			tv.setMaxLines(2);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setTextColor(Color.rgb(98, 44, 12));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (int) (26*scale));
			lp.setMargins(tx, ty, 0, 0);
			tv.setLayoutParams(lp);
			tv.setTypeface(null, 1);

			if (featured)
				tv.setTextSize(12);
			else
				tv.setTextSize(10);

			stepsCanvas.addView(tv);

			ret.put("text", tv);
		}

		return ret;
	}
    
    /**
     * Callable from static code such as closeIfOpen. Dismissing fires the dismiss listener, which
     * clears visible and plays the click; the quest check also runs here.
     */
    protected static void dismiss()
    {
    	if (dialog!=null)
    		dialog.dismiss();
    	
		if (ServiceLocator.getQuestManager().checkQuestEvent("quest_between_tutor_and_7lvl_4", "open_window", "treasure_map"))
		{
			AchievementManager.getInstance().increaseCounter(1l, "counter_elena_quest_open_window_treasure_map");
		}
    }
    
	/**
	 * Percentages are whole numbers applied to backgroundView's current size. For example, width
	 * 600 and x=50 gives 600/100f*50 = 300.
	 */
	protected Point percentToPixels(Point percentPoint)
	{
		Point ret = new Point();
		
		ret.x = (int) (backgroundView.getWidth()/100f*percentPoint.x);
		ret.y = (int) (backgroundView.getHeight()/100f*percentPoint.y);
		
		return ret;
	}

	/**
	 * Sets the page only in the static fields, so it takes effect the next time a window is built
	 * or refreshed. If the id is not in the list, the index is left unchanged.
	 */
	public static void selectMap(String mapId)
	{
		mapIds = ServiceLocator.getGameState().getTreasureMapsManager().getMapIds();

		for (int i=0; i<mapIds.size(); i++)
		{
			if (mapId.equals(mapIds.get(i)))
			{
				currentMapIndex = i;
				break;
			}
		}
	}
}
