/*
 * Queues quest and reward dialogs and shows them one at a time. A caller fills an instance through
 * a constructor and setters, then calls enqueue, which adds it to the static pending queue inside
 * runOnUiThread and calls showNext. showNext builds a dialog only while current is null; the
 * dismiss listener clears current and calls showNext again, so queued windows appear in order.
 * buildDialog wires the buttons and arrows and subscribes to NotifyUpdateWindows, and refresh
 * redraws the content and, when there are no awards, the item cells. claimAndClose grants a reward
 * window's awards to the user profile, stops the cell timers and dismisses.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.h.c;

public class QuestWindow
{
	/**
	 * The window whose dialog is up. It is set from showNext until that window's dismiss listener
	 * runs, and while it is non-null nothing else leaves the queue.
	 */
	private static QuestWindow current = null;
	private static boolean pinned = false;
	/**
	 * FIFO of windows waiting for current to clear; enqueue adds to it only inside its
	 * runOnUiThread runnable.
	 */
	private static Queue<QuestWindow> pending = new LinkedList<QuestWindow>();

	/**
	 * True from the moment a window is taken off the queue until its dismiss listener runs, so it
	 * already holds while buildDialog is still running.
	 */
	public static boolean isShowing() {
		return current != null;
	}

	/**
	 * Does nothing while a window is current, so a later enqueue just waits. Otherwise it takes
	 * the oldest pending window and builds it. current is assigned before buildDialog so that the
	 * shown notification sent at the end of buildDialog carries this window.
	 */
	private static void showNext() {
		if (current == null) {
			QuestWindow dlg = pending.poll();
			if(dlg != null) {
				current = dlg;
				dlg.buildDialog();
			}
		}
	}
	
	private Dialog dialog;
	private Quest quest;
	private String title;
	private String terms;
	private String hint;
	private String npcName;
	private String avatar;
	private String buttonText;
	private boolean reward;
	private int money1;
	private int money2;
	private int xp;
	/**
	 * Award maps read by key: name (String), count, and an optional part_number. A non-null list
	 * makes refresh draw the award strip instead of item cells.
	 */
	private ArrayList<HashMap<String, Object>> awards;
	private ArrayList<QuestWindowCell> items;
	private String facebookId;
	private boolean facebookEnabled;
	private EventListener refreshListener;
	/**
	 * True while the terms are collapsed behind the more button. It is the argument the next tap
	 * passes to setTermsExpanded, and updateContent reads it to pick the text without a trailing
	 * newline.
	 */
	private boolean termsExpanded;
	private LinearLayout awardLayout;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private HorizontalScrollView scrollView;
	
	public QuestWindow(String title, String terms, String hint, String avatar, boolean pinned)
	{
		this.title = title;
		this.terms = terms;
		this.hint = hint;
		this.avatar = avatar;
		this.awards = null;
		QuestWindow.pinned = pinned;
	}
	
	public QuestWindow(String title, String terms, String hint, String avatar)
	{
		this.title = title;
		this.terms = terms;
		this.hint = hint;
		this.avatar = avatar;
		this.awards = null;
		QuestWindow.pinned = false;
	}
	
	/**
	 * The only constructor that takes awards; when reward is also set, claimAndClose grants them.
	 */
	public QuestWindow(String title, String terms, String hint, String avatar, ArrayList<HashMap<String, Object>> awards)
	{
		this.title = title;
		this.terms = terms;
		this.hint = hint;
		this.avatar = avatar;
		this.awards = awards;
		QuestWindow.pinned = false;
	}
	
	/**
	 * Acts on whichever window is current when the runnable runs, granting its awards just as its
	 * own buttons would; with none current it does nothing.
	 */
	public static void closeCurrent() { 
		c.h().b().runOnUiThread(new Runnable() {
			public void run() {
				if (current != null) {
					current.claimAndClose();
				}
			}
		});
	}
	
	/**
	 * Snaps the strip back to the previous cell boundary, using the first cell's width as the
	 * width of every cell.
	 */
	private void scrollLeft(final HorizontalScrollView scrollView) {
		int scrollPos = scrollView.getScrollX();
		if(awardLayout.getChildCount() > 0) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);			
			int w = awardLayout.getChildAt(0).getWidth();
				// A remainder means the view sits between cells, so it moves back to that cell's
				// start. For example, 250 with w 100 goes to 200, an aligned 200 goes to 100, and
				// 0 stays put.
				if (scrollPos%w != 0) {
				scrollView.scrollTo(scrollPos-scrollPos % w, scrollView.getScrollY());
			} else if (scrollPos % w == 0 && scrollPos != 0) {
				scrollView.scrollTo(scrollPos-w, scrollView.getScrollY());
			}
			// Grays the arrow that can go no further: the left one at scroll 0, and the right one
			// once the visible end reaches the total width, w times the number of cells.
			if (scrollView.getScrollX() == 0) {
				arrowLeft.setColorFilter(filter);
				arrowRight.setColorFilter(null);
			}
			else if (scrollView.getScrollX()+scrollView.getWidth() >= w*awardLayout.getChildCount()) {
				arrowRight.setColorFilter(filter);
				arrowLeft.setColorFilter(null);
			}
			else {
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);				
			}
		}
	}
	
	/**
	 * Advances the strip to the next cell boundary and then re-tints the arrows by the same rule
	 * as scrollLeft.
	 */
	private void scrollRight(final HorizontalScrollView scrollView) {
		int scrollPos = scrollView.getScrollX();
		
		if(awardLayout.getChildCount() > 0) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);			
			int w = awardLayout.getChildAt(0).getWidth();
			// w minus the remainder is the distance to the next boundary. From 250 with w 100 it
			// moves 50 to 300, and from an aligned 200 it moves a full 100 to 300.
			if(w-scrollPos%w != 0) {
				scrollView.scrollTo(scrollPos+w-scrollPos % w, scrollView.getScrollY());
			} else if (w-scrollPos % w == 0 && scrollPos != 0) {
				scrollView.scrollTo(scrollPos+w, scrollView.getScrollY());
			}
			if(scrollView.getScrollX() == 0) {
				arrowLeft.setColorFilter(filter);
				arrowRight.setColorFilter(null);
			} else if (scrollView.getScrollX()+scrollView.getWidth() >= w*awardLayout.getChildCount()) {
				arrowRight.setColorFilter(filter);
				arrowLeft.setColorFilter(null);
			}
			else {
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);				
			}
		}
	}
	
	public void setNpcName(String npcName) {
		this.npcName = npcName;
	}
	
	public void setButtonText(String text) {
		this.buttonText = text;
	}
	
	public void setItems(ArrayList<QuestWindowCell> items) {
		this.items = items;
	}
	
	public void setQuest(Quest quest) {
		this.quest = quest;
	}
	
	public void setReward(boolean reward) {
		this.reward = reward;
	}
	
	public void setFacebookEnabled(boolean enabled) {
		this.facebookEnabled = enabled;
	}
	
	public void setFacebookId(String id) {
		this.facebookId = id;
	}
	
	/**
	 * Only queues this window through enqueue, which posts once more; nothing is dismissed here.
	 */
	public void closeOnUiThread() {
		c.h().b().runOnUiThread(new Runnable() {
			public void run() { 
				enqueue();
			}
		});
	}
	
	/**
	 * Adding and showing happen in the same runnable. The window appears at once if nothing is
	 * current, or otherwise after every window queued ahead of it has been dismissed.
	 */
	public void enqueue() {
		c.h().b().runOnUiThread(new Runnable() {
			public void run() {
				pending.add(QuestWindow.this);
				showNext();
			}
		});
	}	
	
	/**
	 * Called only from showNext once this window is current; every listener is attached before
	 * refresh and show.
	 */
	private void buildDialog()
	{
		this.dialog = new Dialog(c.h().b(),R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.quest_window);		
		awardLayout = (LinearLayout)dialog.findViewById(R.id.awardLayout);
		scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);
		arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
		arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);
		
		// Three or fewer awards hide both arrows, the same count for which updateContent centers
		// the strip.
		if((awards != null) && (awards.size() <= 3)) {
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
		}
		
		arrowLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				scrollLeft(scrollView);
			}
		});
		
		arrowRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				scrollRight(scrollView);							
			}
		});
		
		// The left arrow starts grayed because the strip opens at scroll 0.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		arrowLeft.setColorFilter(filter);
		
		// Re-tints the arrows on each touch, based on the position at that moment. Returning false
		// leaves the touch to the scroll view so it still scrolls.
		scrollView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(awardLayout.getChildCount() > 0) {
					if (scrollView.getScrollX() == 0) {
						arrowLeft.setColorFilter(filter);
						arrowRight.setColorFilter(null);
					}
					else if (scrollView.getScrollX()+scrollView.getWidth() >= awardLayout.getChildAt(0).getWidth()*awardLayout.getChildCount()) {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(filter);
					}
					else {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(null);					
					}
				}
				return false;
			}
		});
		
		// Plays the quest sound for a quest already in state 3, the state updateContent moves a
		// state-2 quest to once its conditions are met, and for any reward window with a quest.
		if ((quest != null) && ((quest.getState() == 3) || (reward))) {
			SoundManager.playEffect(quest.getSound());
		}		
		
		((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				claimAndClose();
			}
		});
		
		// For non-reward windows updateContent may relabel this button and replace its listener
		// after this point.
		Button btn = (Button)dialog.findViewById(R.id.btn_ok);
		if (reward) {
			btn.setText(R.string.buttonHurrahText);			
		} else if (buttonText != null) {
			btn.setText(buttonText);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				claimAndClose();
			}
		});
		
		Button btn_ok= (Button)dialog.findViewById(R.id.btn_ok);
		// The Facebook row replaces the OK button only when the user is logged in with publish
		// permission and this is a reward window with Facebook enabled.
		if ((Boolean) (SocialSharing.isFacebookLoggedIn() && Facebook3.hasPublishPermission() && facebookEnabled && reward)) {
			btn_ok.setVisibility(View.GONE);
			dialog.findViewById(R.id.btn_ok_bg).setVisibility(View.GONE);
	
			dialog.findViewById(R.id.button_fb_layout).setVisibility(View.VISIBLE);
			((Button)dialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posting is checked again, but the close and award claim follow either way.
					if(facebookEnabled)
						SocialSharing.postFacebookItem2(facebookId, true);
					claimAndClose();
				}
			});
			
		}
		else {
			btn_ok.setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.btn_ok_bg).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.button_fb_layout).setVisibility(View.GONE);
		}
		
		// This runs for every close path. It clears the quest's new flag, sends the false
		// notification while current still names this window, then releases current, unsubscribes
		// refresh and shows the next window. current must be null before showNext, or the queue
		// would stall.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(quest != null)
					quest.setNew(false);
				EventBus.getInstance().notifyListeners("NotificationQWindowShowed", QuestWindow.current, new Boolean(false));
				QuestWindow.current = null;
				EventBus.getInstance().removeListener(refreshListener);
				showNext();
			}
		});
		
		// A cancel also goes through claimAndClose, so the awards are granted and the cell timers
		// stopped just as with the buttons.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				claimAndClose();		
			}
		});
		
		// Each NotifyUpdateWindows event redraws this window until the dismiss listener removes
		// the listener.
		refreshListener = new EventListener("NotifyUpdateWindows") {
			@Override
			public void onEvent(Object sender, Object param)
			{
				QuestWindow.this.refresh();
			}
		};
		EventBus.getInstance().addListener(refreshListener);
		
		// The first fill happens before show, so the dialog opens with content already in place.
		refresh();
		
		// setupTerms depends on getLineCount, which reads 0 until the TextView is laid out, so it
		// runs from onShow instead of here.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				final TextView terms = (TextView)QuestWindow.this.dialog.findViewById(R.id.termsTextView);
				setupTerms(terms);
			}
		});
		
		dialog.show();
		EventBus.getInstance().notifyListeners("NotificationQWindowShowed", QuestWindow.current, new Boolean(true));
	}
	
	private void updateContent()
	{
		RelativeLayout awardMainLayout = (RelativeLayout)dialog.findViewById(R.id.awardMainLayout);
		
		// When the text is collapsed (termsExpanded true) it is set plain. Otherwise a text longer
		// than four lines gets the trailing newline that setupTerms and setTermsExpanded use for
		// the full view.
		if(terms != null) {
			final TextView terms = (TextView)dialog.findViewById(R.id.termsTextView);
			if(termsExpanded) {
				terms.setText(this.terms);
			} else if(terms.getLineCount() > 4) {
				terms.setText(this.terms + "\n");
			} else {
				terms.setText(this.terms);
			}			
		}
		
		if(hint != null) {			
			final TextView hintTextView = (TextView)dialog.findViewById(R.id.hintTextView);
			hintTextView.setMovementMethod(new ScrollingMovementMethod());
			// An empty hint is hidden just like a reward window's hint; the check below also hides
			// the whole hint block for these cases and for a null hint.
			if(reward || (hint.length() == 0)) {
				hintTextView.setVisibility(View.GONE);
			} else {
				hintTextView.setText(hint);
			}
		}		

		if(reward || (hint == null) || (hint.length() == 0)) {
			dialog.findViewById(R.id.relativeLayout3).setVisibility(View.GONE);
		}
		
		// Reward windows swap the sign background and show the flags and stars. The money and xp
		// pane is added only if one of money1, money2 or xp is positive, and inside it each row
		// shows only for a positive value.
		if (reward) {
			((RelativeLayout)dialog.findViewById(R.id.npcNameLayout)).setBackgroundResource(R.drawable.npc_sign_bg);
			dialog.findViewById(R.id.flagsLayout).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.stars_sign).setVisibility(View.VISIBLE);			

			
			if(money1 > 0 || money2 > 0 || xp > 0) {

				LayoutInflater inflater2 = (LayoutInflater)c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout rl = (RelativeLayout)inflater2.inflate(R.layout.reward_pane,null);
				
				((RelativeLayout)dialog.findViewById(R.id.award_container)).addView(rl);
				
				TextView text_m1 = (TextView)rl.findViewById(R.id.money1_text);
				RelativeLayout rel1 = (RelativeLayout)rl.findViewById(R.id.money1_layout);
				
				if(money1 > 0)
				{
					text_m1.setText(String.valueOf(money1));
					rel1.setVisibility(View.VISIBLE);
				}
				else
				{
					rel1.setVisibility(View.GONE);
				}
				
				TextView text_m2 = (TextView)rl.findViewById(R.id.money2_text);
				RelativeLayout rel2 = (RelativeLayout)rl.findViewById(R.id.money2_layout);
				if(money2 > 0)
				{
					text_m2.setText(String.valueOf(money2));
					rel2.setVisibility(View.VISIBLE);
				}
				else
				{
					rel2.setVisibility(View.GONE);
				}
				
				TextView text_xp = (TextView)rl.findViewById(R.id.xp_text);
				RelativeLayout rel3 = (RelativeLayout)rl.findViewById(R.id.xp_layout);
				if(xp > 0)
				{
					text_xp.setText(String.valueOf(xp));
					rel3.setVisibility(View.VISIBLE);
				}
				else
				{
					rel3.setVisibility(View.GONE);
				}
			}
			
			// The award strip is rebuilt on every refresh: removeAllViews keeps old cells from
			// piling up, and the arrows and their listeners are looked up and set again.
			if(awards != null) {
				awardMainLayout.setVisibility(View.VISIBLE);
				awardLayout.removeAllViews();	
				Log.v("QuestWindow", "build award cell");			
				scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);
				arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
				arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);
				
				if((awards != null) && (awards.size() <= 3)) {
					arrowLeft.setVisibility(View.INVISIBLE);
					arrowRight.setVisibility(View.INVISIBLE);
				}
				
				arrowLeft.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						scrollLeft(scrollView);
					}
				});
				
				arrowRight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						scrollRight(scrollView);							
					}
				});
				
				for (HashMap<String, Object> award : awards) {
					
					RelativeLayout relativeLayout = (RelativeLayout)((LayoutInflater)c.h().b().getApplicationContext().
							   getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
							   inflate(R.layout.quest_award_cell, null, false);			
					
					TextView countTextView = (TextView)relativeLayout.findViewById(R.id.countTextView);
					ImageView resourceImageView = (ImageView)relativeLayout.findViewById(R.id.resourceImageView);

					String imgName = "big_";
					final String itemName = (String)award.get("name");
					boolean isPartImage = false;
					boolean needShowButton = false;
					
					// Money and xp awards map to fixed files, for example money1 to big_money1.png
					// and exp to big_xp.png.
					if (itemName.contains("money") || itemName.equals("exp")) {							
								
						if (itemName.equals("money1")) {
							imgName = imgName + ("money" + 1) + ".png";
						}
						else if (itemName.equals("money2")) {
							imgName = imgName + ("money" + 2) + ".png";
						}
						else if (itemName.equals("exp")) {
							imgName = imgName + "xp" + ".png";
						}							

					} 
					else {
						// A blueprint draws its part image directly and skips the file load below;
						// any other item loads icons/ plus its inventory icon name.
						if(ServiceLocator.getUserProfile().getBlueprints().isBlueprint(itemName)) {
							isPartImage = true;
							needShowButton = true;
							resourceImageView.setImageBitmap(ServiceLocator.getUserProfile().getBlueprints().getPartImage(itemName,
									String.valueOf(CommonUtils.toInt(award.get("part_number"))),
									false,
									false));
						}
						else {
							needShowButton = true;
							imgName = "icons" + "/" + ServiceLocator.getUserProfile().getInventory().getIconName(itemName);
						}
					}

					// A failed load is printed and leaves the image view as the layout defined it.
					if(!isPartImage) {
						try
						{
							resourceImageView.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openResource(imgName)));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}	
					
					ImageView awardImageView = (ImageView)relativeLayout.findViewById(R.id.awardImageView);
					if(needShowButton) {
						awardImageView.setClickable(true);
						awardImageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The info target is decided at click time. A blueprint opens
								// BlueprintWindow, with the part number when the award has one. An
								// inventory item starting with build_ has that prefix dropped, so
								// build_mill becomes mill. Anything else shows the item info.
								if(ServiceLocator.getUserProfile().getBlueprints().isBlueprint(itemName)) {
									if(!award.containsKey("part_number")) {
										BlueprintWindow.show(itemName, CommonUtils.toInt(award.get("count")));
									}
									else {
										BlueprintWindow.show(itemName,
												CommonUtils.toInt(award.get("part_number")),
												CommonUtils.toInt(award.get("count")));
									}
								}
								else if(ServiceLocator.getUserProfile().getInventory().isItem(itemName)) {
									if(itemName.startsWith("build_")) {
										BuildingInfoWindow.show(itemName.substring(6), true, true);
									}
									else {
										WindowUtils.showItemInfo(itemName);
									}
								}
								else {
									WindowUtils.showItemInfo(itemName);
								}
							}
						});
					}
					else {
						awardImageView.setVisibility(View.INVISIBLE);
					}

					// count must be present, since calling toString on a missing key throws.
					countTextView.setText(award.get("count").toString());
					
					awardLayout.addView(relativeLayout);
					// With three or fewer awards the strip fills its parent and is centered; this
					// is set again after each cell is added.
					if(awards.size() <= 3) {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
						lp.gravity = Gravity.CENTER;
						awardLayout.setLayoutParams(lp);
					}
				}				
			}	
			else {
				awardMainLayout.setVisibility(View.GONE);
			}
		}
		else {
			// For a quest whose isFinishManually is true, a state-2 quest with its conditions met
			// is moved to state 3. In state 3 the OK button reports the quest to the achievement
			// tracker before closing.
			boolean autoCheck = (quest != null) && quest.isFinishManually();
			boolean completed = false;
			
			
			if(autoCheck) {
				if((quest.getState() == 2) && quest.areConditionsCompleted()) {
					quest.setState(3);
				}
				
				if (quest.getState() == 3) {
					Button btn = (Button)dialog.findViewById(R.id.btn_ok);
					btn.setText(R.string.button_complete_text);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ServiceLocator.getAchievementTracker().completeQuest(quest);
							claimAndClose();
						}
					});
					completed = true;
				}
			}
			
			// Otherwise a custom buttonText rebinds OK to a plain close, replacing what
			// buildDialog set.
			if(!completed && (this.buttonText != null)) {
				Button btn = (Button)dialog.findViewById(R.id.btn_ok);
				btn.setText(this.buttonText);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						claimAndClose();
					}
				});
			}
		}
		
		if(title != null) {
			TextView tv = (TextView)dialog.findViewById(R.id.titleTextView);
			// Reward windows show R.string.gratsTitleText instead of the title, but only when a
			// title was given.
			if (reward) {
				tv.setText(R.string.gratsTitleText);
			} else {
				tv.setText(title);
			}
		}
			
		if (npcName != null) {
			TextView tv = (TextView)dialog.findViewById(R.id.npcNameTextView);
			tv.setText(npcName);
		}
		
		Bitmap bmp = null;		
		ImageView BG = (ImageView)dialog.findViewById(R.id.ImageView01);
		// A failed load of the frame or the avatar is swallowed, and the ImageView keeps its
		// layout image.
		try
		{
			float density  = c.h().b().getResources().getDisplayMetrics().density;
			bmp = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
		}
		catch(Exception e)
		{
			
		}
		if(bmp != null)			
			BG.setImageBitmap(bmp);		
		
		//NPC
		if (avatar != null) {
			ImageView iv = (ImageView)dialog.findViewById(R.id.imageView1);			
			Bitmap avatarBmp = null;
			try
			{
				avatarBmp = ServiceLocator.getAssetLoader().loadBitmap(avatar);
			}
			catch(Exception e)
			{

			}
			
			if(avatarBmp != null)
				iv.setImageBitmap(avatarBmp);
		}
	}
	
	/**
	 * Only non-reward windows whose quest id lacks tutor and whose text runs past four lines get
	 * the more toggle. A quest that is no longer new starts collapsed, with termsExpanded true so
	 * the first tap expands it. A new quest starts with the full text plus a newline and
	 * termsExpanded false.
	 */
	private void setupTerms(final TextView terms) {
		final ImageView more = (ImageView)dialog.findViewById(R.id.more_text_button);
		
		if(!reward && (terms.getLineCount() > 4) && (this.quest != null) && !quest.getId().contains("tutor")) {
			if(!quest.isNew()) {
				termsExpanded = true;
				terms.setText(this.terms);
				setTermsExpanded(terms, false);
			} else {
				terms.setText(this.terms + "\n");
			}
			
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current value is passed first and then flipped: a collapsed text (true)
					// expands, and the field then reads false so the next tap collapses it.
					setTermsExpanded(terms, termsExpanded);
					termsExpanded = !termsExpanded;
				}
			});
		} else {
			more.setVisibility(View.GONE);
			terms.setText(this.terms);
		}
	}
	
	/**
	 * Expanded lifts the line cap, appends a newline and shows the collapse icon; collapsed caps
	 * the text at four lines with the expand icon. frameHeight is 75 dp in pixels, for example 150
	 * at density 2.0, and is passed to ViewHeightHelper.fitHeight for the terms frame.
	 */
	private void setTermsExpanded(TextView textView, boolean expanded) {
		final ImageView more = (ImageView)dialog.findViewById(R.id.more_text_button);
		
		int frameHeight = (int)(75 * c.h().b().getResources().getDisplayMetrics().density);		
		textView.setMaxLines((expanded) ? Integer.MAX_VALUE : 4);
		if(expanded) {
			more.setImageResource(R.drawable.more_text_collapse);
			textView.setText(this.terms + "\n");
		} else {
			more.setImageResource(R.drawable.more_text_expand);
			textView.setText(this.terms);
		}
		
		ViewHeightHelper.fitHeight(dialog.findViewById(R.id.termsFrameLayout), textView, frameHeight);
	}
	
	/**
	 * Rebuilds the cell views on every refresh. One shared listener makes a cell's action redraw
	 * the whole window and its finish close the window with awards claimed.
	 */
	private void updateItems()
	{
		if (items != null) {
			LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
			layout.removeAllViews();

			QuestWindowCell.QuestCellListener listener = new QuestWindowCell.QuestCellListener() {
				@Override
				public void onAction() {
					refresh();
				}
				
				@Override
				public void onFinished() {
					claimAndClose();
				}
			};
			
			for (QuestWindowCell item : items) {
				item.setListener(listener);
				layout.addView(item.createView());
			}
		}
	}
		
	/**
	 * Grants awards only for reward windows, then stops the item timers, plays the click and
	 * dismisses; the dismiss listener then advances the queue.
	 */
	public void claimAndClose() 
	{
		// claim awards
		if (awards != null && reward) {
			// The checks run in order: first the fixed names money1, money2 and exp, then
			// blueprints (the whole blueprint, or one part when part_number exists), then
			// inventory items. Anything else is added as a resource with a long count.
			for (HashMap<String, Object> res : awards) {
				final String name = (String)res.get("name");
				final int count = CommonUtils.toInt(res.get("count"));
				// itemIndex is only used when the part_number key is present.
				final int itemIndex = CommonUtils.toInt(res.get("part_number"));
				
				if (((String)res.get("name")).equals("money1")) {
				  ServiceLocator.getUserProfile().addMoney1(CommonUtils.toLong(res.get("count")));
				}
				else if (((String)res.get("name")).equals("money2")) {
					ServiceLocator.getUserProfile().addMoney2(CommonUtils.toLong(res.get("count")));
				}
				else if(((String)res.get("name")).equals("exp")) {
					ServiceLocator.getUserProfile().addExperience(CommonUtils.toLong(res.get("count")));
				}
				else if(ServiceLocator.getUserProfile().getBlueprints().isBlueprint(res.get("name").toString())) {
					if (!res.containsKey("part_number")) {
						ServiceLocator.getUserProfile().getBlueprints().addBlueprint(name, count);
					}
					else {
						ServiceLocator.getUserProfile().getBlueprints().addPart(name, itemIndex, count);
					}
				}
				else if(ServiceLocator.getUserProfile().getInventory().isItem(name)) {
					ServiceLocator.getUserProfile().getInventory().addItem(name, count);
				}
				else {
					ServiceLocator.getUserProfile().getInventory().addResource((String)res.get("name"), CommonUtils.toLong(res.get("count")));
				}
			}
		}
		
		if(items != null) {
			for(QuestWindowCell item : items) {
				item.stopTimer();
			}		
		}
		
		// close
		SoundManager.playEffect(com.garsanex.android.island.R.raw.mouse_click);
		dialog.dismiss();
	}
	
	/**
	 * Awards and item cells never show together: item cells are drawn only when awards is null.
	 */
	private void refresh()
	{		
		updateContent();
		if(awards == null) {
			updateItems();
		}
	}
}
