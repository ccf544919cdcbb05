/*
 * Shows quest dialogs one at a time. Windows wait in a static FIFO queue, and checkQueue shows the
 * head only while no window is current. createPortraitDialog builds the views and wires the
 * buttons and dialog listeners. It also registers an observer for "NotifyUpdateWindows"; each time
 * it fires, updateWindow redraws the quest text, the rewards and the cells. Closing goes through
 * actionClose, which credits the awards of a congratulation window and then dismisses. The dismiss
 * listener clears the current slot, unregisters the observer, posts NOTIFICATION_QWINDOW_SHOWED
 * with false and shows the next queued window.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.nodes.CCDirector;

public class QuestWindow extends WindowDialog {
	
    /**
     * Posted with the current window as sender, carrying Boolean true right after the dialog is
     * shown and Boolean false when it is dismissed.
     */
    public static final String NOTIFICATION_QWINDOW_SHOWED = "NotificationQWindowShowed";

	private String mButtonText;
	private String mTitle;
	private String mHint;
	private String mTerms;
	private String mAvatarId;
	private String mNpcName;
	/**
	 * Cells added to linearLayout1 by buildCells; they are only built when mAwards is null.
	 */
	private ArrayList<QuestWindowCell> mScrollItems;
	private Quest mQuest;
	private boolean mCongrats;
	/**
	 * Each map describes one award. "name" is money1, money2, exp, a blueprint, a cert or another
	 * resource, and "count" is the amount. "part_number" is optional and is used for blueprint
	 * parts. The list drives the award strip in updateDialog and the crediting in actionClose.
	 */
	private ArrayList<HashMap<String, Object>> mAwards;
	/**
	 * Together with mExpReward and mMoney2reward, this is set only by the four-argument
	 * setIsCongrats and is shown in the reward pane of a congratulation window.
	 */
	private int mMoney1Reward;
	private int mExpReward;
	private int mMoney2reward;
	/**
	 * The Facebook button replaces the OK button only when this, mCongrats, a Facebook connection
	 * and post permission all hold.
	 */
	private boolean mFacebookPost;
	private String mQuestName;
	private LinearLayout awardLayout;
	private HorizontalScrollView scroll;
	private ImageView mArrowLeft;
	private ImageView mArrowRight;
    private NotificationObserver mUpdateWindowsObserver;
    /**
     * True while the terms are clipped to four lines. The expand button toggles it, and
     * updateDialog reads it to decide whether to append the trailing newline.
     */
    private boolean mTermsCollapsed;

    /**
     * True from the moment a queued window is taken by checkQueue until its dismiss listener runs
     * or initDialogFail clears it.
     */
    public static boolean isWindowActive() {
        return sCurrWindow != null;
    }

    /**
     * Windows waiting to be shown, in the order they were queued. It is changed only inside
     * UI-thread runnables and dialog callbacks.
     */
    private static Queue<QuestWindow> sWinQueue = new LinkedList<QuestWindow>();
    /**
     * The window on screen, or waiting for its dialog. While it is non-null, checkQueue leaves the
     * queue untouched.
     */
    private static QuestWindow sCurrWindow = null;
    private static boolean mIsTutorWindow;

    /**
     * Shows at most one window: if none is current, it takes the head of the queue, makes it
     * current and builds its dialog; an empty queue does nothing. It is called after each enqueue
     * and after each dismissal, so windows appear strictly one after another.
     */
    private static void checkQueue() {
        if (sCurrWindow == null) {
            QuestWindow win = sWinQueue.poll();
            if (win != null) {
                sCurrWindow = win;
                win.showDialog();
            }
        }
    }

	/**
	 * Runs on the UI thread and closes whichever window is current when the runnable runs, not
	 * when the call was made; it does nothing if none is current.
	 */
	public static void closeWindow()
	{
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(sCurrWindow != null)
                    sCurrWindow.actionClose();
			}
		});

	}
	
	/**
	 * mIsTutorWindow is static, so whichever constructor ran last sets it for every window.
	 */
	public QuestWindow(String title, String terms, String hint, String avatarId, boolean isTutorWindow)
	{
		mTitle = title;
		mTerms = terms;
		mHint = hint;
		mAvatarId = avatarId;
		mAwards = null;
        mIsTutorWindow = isTutorWindow;
	}
	
	/**
	 * Same as the first constructor, but clears the static tutor flag.
	 */
	public QuestWindow(String title, String terms, String hint, String avatarId)
	{
		mTitle = title;
		mTerms = terms;
		mHint = hint;
		mAvatarId = avatarId;
		mAwards = null;
        mIsTutorWindow = false;
	}
	
	/**
	 * Supplies an award list, which makes updateDialog build the award strip instead of the scroll
	 * cells.
	 */
	public QuestWindow(String title, String terms, String hint, String avatarId, ArrayList<HashMap<String, Object>> awards)
	{
		mTitle = title;
		mTerms = terms;
		mHint = hint;
		mAvatarId = avatarId;
		mAwards = awards;
        mIsTutorWindow = false;
	}
	
	public void setAvatar(String avatar)
	{
		mAvatarId = avatar;
	}
	
	public void setNpcName(String npcName)
	{
		mNpcName = npcName;
	}
	
	public void setButtonText(String text)
	{
		mButtonText = text;
	}
	
	/**
	 * Used only when no awards are set; see updateWindow.
	 */
	public void setScrollItems(ArrayList<QuestWindowCell> scrollItems)
	{
		mScrollItems = scrollItems;
	}
	
	public void setQuest(Quest quest)
	{
		mQuest = quest;
	}
	
	public void setIsCongrats(boolean isGratz)
	{
		mCongrats = isGratz;
	}
	
	public void setFacebookPost(boolean facebookPost)
	{
		mFacebookPost = facebookPost;
	}
	
	public void setQuestName(String questName)
	{
		mQuestName = questName;
	}
	
	/**
	 * Any amount of zero or less hides its row in the reward pane, and if all three are zero or
	 * less no pane is added.
	 */
	public void setIsCongrats(boolean isGratz, int money1Reward, int money2reward, int expReward)
	{
		mCongrats = isGratz;
		mMoney1Reward = money1Reward;
		mMoney2reward = money2reward;
		mExpReward = expReward;
	}
	
	public boolean isCongrats()
	{
		return mCongrats;
	}

	/**
	 * Posts queue to the UI thread, and queue posts its enqueue again, so the window joins the
	 * queue two UI-thread turns later.
	 */
	public void show()
	{
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
			    queue();
		    }
        });
	}

    /**
     * If checkOrientation returns false the window is never enqueued and is simply dropped.
     */
    public void queue()
    {
        if (!checkOrientation())
            return;

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sWinQueue.add(QuestWindow.this);
                checkQueue();
            }
        });
    }

    private void showDialog()
    {
        createDialog();
    }

    /**
     * Dismisses the dialog of the current window if it exists and frees the slot. Other queued
     * windows stay waiting until the next enqueue or dismissal calls checkQueue.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        if(sCurrWindow != null && sCurrWindow.dialog() != null){
            sCurrWindow.dialog().dismiss();
        }
        sCurrWindow = null;
    }

    /**
     * Delegates to the WindowDialog overload with true.
     */
    @Override
	public boolean checkOrientation() {
	    return checkOrientation(true);
	}
	
	/**
	 * Landscape reuses the portrait layout.
	 */
	@Override
	public void createLandScapeDialog() {
	    createPortraitDialog();
	}

    /**
     * Builds the content once per display: it finds the views, wires the close, OK and Facebook
     * buttons and sets the dismiss, cancel and show listeners. It registers the update observer,
     * fills the views through updateWindow, then shows the dialog and announces it.
     */
    @Override
    public void createPortraitDialog() {
        dialog().setContentView(R.layout.quest_window);
        
        awardLayout = (LinearLayout) dialog().findViewById(R.id.awardLayout);
		scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
		mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
		mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        
        // Three or fewer awards fit without scrolling, so the arrows are hidden; with no award
        // list they stay visible.
        if (mAwards != null && mAwards.size() <= 3)
        {
        	mArrowLeft.setVisibility(View.INVISIBLE);
        	mArrowRight.setVisibility(View.INVISIBLE);
        }
        
		mArrowLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionArrowLeft(scroll);
			}
		});
        
		mArrowRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionArrowRight(scroll);	
			}
		});
		
		// Saturation 0 renders an arrow in grey. The left arrow starts greyed because the strip
		// starts at scroll position 0.
		ColorMatrix matrixA = new ColorMatrix();
		matrixA.setSaturation(0);
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
		mArrowLeft.setColorFilter(filter);
        
		// Re-tints the arrows on every touch, assuming all cells are as wide as the first. For
		// example, 5 cells of 100 px in a 300 px view count as at the end once scrollX is at least
		// 200. Returning false lets the scroll view still handle the touch.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (awardLayout.getChildCount() > 0)
					if (scroll.getScrollX() == 0)
					{
						mArrowLeft.setColorFilter(filter);
						mArrowRight.setColorFilter(null);
					}
					else if (scroll.getScrollX() + scroll.getWidth() >= awardLayout.getChildAt(0).getWidth() * awardLayout.getChildCount())
					{
						mArrowLeft.setColorFilter(null);
						mArrowRight.setColorFilter(filter);
					}
					else
					{
						mArrowLeft.setColorFilter(null);
						mArrowRight.setColorFilter(null);
					}
				return false;
			}
		});

        // Plays the quest sound on a congratulation window or when the state is 3, the value
        // updateDialog sets once a manually finished quest meets its conditions.
        if (mQuest != null) {
            int state = mQuest.getState();
            if (state == 3 || mCongrats) {
                SoundSystem.playSoundFileWithName(mQuest.getSound());
            }
        }

   		// Buttons
   		Button stockCloseButton = (Button) dialog().findViewById(R.id.button_close);
        stockCloseButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        actionClose();
                    }
                });
        
        // The congratulation label takes precedence over any custom button text.
        Button stockButton = (Button) dialog().findViewById(R.id.btn_ok);
        if (mCongrats == true) {
  	       stockButton.setText(R.string.buttonHurrahText);
	    } else if (mButtonText != null) {
	        stockButton.setText(mButtonText);
   	    }
        stockButton.setOnClickListener(new View.OnClickListener()
           {
               @Override
               public void onClick(View v) {
                   actionClose();
               }
           });

        // All four conditions must hold; otherwise the stock OK button and its background are
        // shown and the Facebook layout is hidden.
        Boolean fb = SocialHelper.isFacebookConnected() && Facebook3.isPostPermissionGranted() && mFacebookPost && mCongrats;
        if (fb)
        {
            stockButton.setVisibility(View.GONE);
            dialog().findViewById(R.id.btn_ok_bg).setVisibility(View.GONE);
            dialog().findViewById(R.id.button_fb_layout).setVisibility(View.VISIBLE);
            Button but = (Button) dialog().findViewById(R.id.but_first);
            but.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Posts the quest completion before closing, so the awards are credited by
                    // actionClose after the post call.
                    if (mFacebookPost)
                        SocialHelper.facebookCompleteQuest(mQuestName, true);
                    actionClose();
                }
            });
        }
        else
        {
            stockButton.setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.btn_ok_bg).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.button_fb_layout).setVisibility(View.GONE);
        }

        // Order matters here. The notification is posted while sCurrWindow is still this window,
        // so it carries it as sender. The slot is cleared before checkQueue, or the next window
        // would never be shown. discard runs last, after the observer is removed.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

           @Override
           public void onDismiss(DialogInterface dialog) {
               if(mQuest != null)
                   mQuest.setIsNew(false);

               NotificationCenter.defaultCenter().postNotification(NOTIFICATION_QWINDOW_SHOWED, sCurrWindow, new Boolean(false));
               sCurrWindow = null;
               NotificationCenter.defaultCenter().removeObserver(mUpdateWindowsObserver);

               checkQueue();

               QuestWindow.this.discard();
           }
        });

        // Cancelling, for example with the back key, goes through actionClose, so awards are
        // credited and cells notified exactly as with the buttons.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    actionClose();
                }
            });
       
        // Lets other code ask every open window to redraw; it is registered before the first
        // updateWindow and removed in the dismiss listener.
        mUpdateWindowsObserver = new NotificationObserver("NotifyUpdateWindows")
        {
            @Override
            public void onMessage(Object sender, Object arg)
            {
                updateWindow();
            };
        };
        NotificationCenter.defaultCenter().addObserver(mUpdateWindowsObserver);
        updateWindow();

        // Terms setup waits for the show event because TextView reports a line count only after
        // its text has been laid out.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final TextView termsTextView = (TextView)dialog().findViewById(R.id.termsTextView);
                setupExpandableTextview(termsTextView);
                appear();
            }
        });
        dialog().show();
        
        // Sent right after show; the sender is sCurrWindow, which checkQueue set to this window.
        NotificationCenter.defaultCenter().postNotification(NOTIFICATION_QWINDOW_SHOWED, sCurrWindow, new Boolean(true));
   }

    /**
     * Copies the window's state into the views. It can run many times, once at creation and again
     * on each update notification, so it sets visibility explicitly rather than assuming a fresh
     * layout.
     */
    private void updateDialog() {
        RelativeLayout r = (RelativeLayout)dialog().findViewById(R.id.awardMainLayout);

        // A long text in the expanded state gets a trailing newline, matching the expanded form
        // produced by expandOrCollapseTerms.
        if(mTerms != null){
            TextView terms = (TextView)dialog().findViewById(R.id.termsTextView);
            if (mTermsCollapsed){
                terms.setText(mTerms);
            } else if (terms.getLineCount() > 4){
                terms.setText(mTerms + "\n");
            } else {
                terms.setText(mTerms);
            }
        }
        if(mHint != null) {
            TextView hint = (TextView)dialog().findViewById(R.id.hintTextView);
            // Lets a long hint scroll inside its own view instead of growing the dialog.
            hint.setMovementMethod(new ScrollingMovementMethod());
            if(mCongrats || mHint.length() == 0){
                hint.setVisibility(View.GONE);
            } else {
                hint.setText(mHint);
            }
        }
        // The hint container is hidden for congratulation windows and when there is no hint text,
        // even when mHint is null.
        if(mCongrats || mHint == null || mHint.length() == 0){
            dialog().findViewById(R.id.relativeLayout3).setVisibility(View.GONE);
        }

        // Stays true only for a manually finished quest in state 3, so that its "complete" button
        // keeps its finishing action. In every other non-congratulation case it turns false, and
        // mButtonText then rewires the button to a plain close.
        boolean forceNoRotate = true;
        if(mCongrats)
        {
            RelativeLayout npcNameLayout = (RelativeLayout) dialog().findViewById(R.id.npcNameLayout);
            npcNameLayout.setBackgroundResource(R.drawable.npc_sign_bg);
            dialog().findViewById(R.id.flagsLayout).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.stars_sign).setVisibility(View.VISIBLE);
            
            // Add reward pane to completion window
            if (mMoney1Reward > 0 || mMoney2reward > 0 || mExpReward > 0) {
            	Activity activity = CCDirector.sharedDirector().getActivity();
            	LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.reward_pane, null);
                
                RelativeLayout awardContainer = (RelativeLayout) dialog().findViewById(R.id.award_container);
                awardContainer.addView(layout);
                
                TextView money1 = (TextView) layout.findViewById(R.id.money1_text);
                RelativeLayout money1R = (RelativeLayout) layout.findViewById(R.id.money1_layout);
                if (mMoney1Reward > 0) {
                	money1.setText(String.valueOf(mMoney1Reward));
                    money1R.setVisibility(View.VISIBLE);
                } else
                    money1R.setVisibility(View.GONE);
                
                TextView money2 = (TextView) layout.findViewById(R.id.money2_text);
                RelativeLayout money2R = (RelativeLayout) layout.findViewById(R.id.money2_layout);
                if (mMoney2reward > 0) {
                	money2.setText(String.valueOf(mMoney2reward));
                    money2R.setVisibility(View.VISIBLE);
                } else
                    money2R.setVisibility(View.GONE);
                
                TextView xp = (TextView) layout.findViewById(R.id.xp_text);
                RelativeLayout xpR = (RelativeLayout) layout.findViewById(R.id.xp_layout);
                if (mExpReward > 0) {
                	xp.setText(String.valueOf(mExpReward));
                    xpR.setVisibility(View.VISIBLE);
                } else
                    xpR.setVisibility(View.GONE);

            }

            // The award strip is emptied and rebuilt on every call, so repeated updates do not
            // duplicate cells.
            if(mAwards != null)
            {
            	LayoutInflater li;
            	
                r.setVisibility(View.VISIBLE);

            	awardLayout.removeAllViews();
            	Log.v("QuestWindow", "build award cell");

                
                // Re-fetches the scroll view and arrows and rewires their handlers, as in
                // createPortraitDialog, against the current dialog views.
                scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
                mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
                mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
                
                if (mAwards != null && mAwards.size() <= 3)
                {
                	mArrowLeft.setVisibility(View.INVISIBLE);
                	mArrowRight.setVisibility(View.INVISIBLE);
                }
                
        		mArrowLeft.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				actionArrowLeft(scroll);
        			}
        		});
                
        		mArrowRight.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				actionArrowRight(scroll);	
        			}
        		});
                
                // Each award gets a cell with an icon, an info button and a count.
                for(final HashMap<String, Object> desc : mAwards)
                {
    				li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
    							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                	
                	RelativeLayout qLayout = (RelativeLayout) li.inflate(R.layout.quest_award_cell, null, false);
                	
                    final ImageView iconImageView = (ImageView)qLayout.findViewById(R.id.resourceImageView);
                    
                    final ImageView awardImageView = (ImageView)qLayout.findViewById(R.id.awardImageView);
                    final String resourceName =  (String)desc.get("name");
                    String path = "big_";
                    boolean preLoaded = false, hasInfo;
                                        
                    // Currency and experience use bundled "big_" icons and have no info to show,
                    // so their info button is hidden.
                    if(resourceName.contains("money") || resourceName.equals("exp"))
                    {
                    	hasInfo = false;
                    	
                    	if (resourceName.equals("money1"))
                    		path += "money1.png";
                    	else if (resourceName.equals("money2"))
                        	path += "money2.png";
                    	else if (resourceName.equals("exp"))
                    		path += "xp.png";
                    }
                    else if(ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(resourceName))
                    {
                    	hasInfo = true;
                    	// Blueprints are drawn directly from their name and part number, so the
                    	// asset load below is skipped through preLoaded.
                    	iconImageView.setImageBitmap(ServiceLocator.getProfileState().getBlueprintManager().createBlueprintShopBitmap(resourceName, String.valueOf(AndroidHelpers.getIntValue(desc.get("part_number"))), false, false));
                    	preLoaded = true;
                    }
                    else
                    {
                    	// Any other resource loads the icon path from the resource manager, under
                    	// the icons folder.
                    	path = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(resourceName) ;
                    	hasInfo = true;
                    }
                    
                    if(!preLoaded)
                    {
	                    // A failed icon load is only logged, and the cell stays without an icon.
	                    try {
	                    	iconImageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(path)));
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                    
                    
                    if(!hasInfo){
                    	awardImageView.setVisibility(View.INVISIBLE);
                    } else {
                    	awardImageView.setClickable(true);
                    	// Tapping opens the matching detail window. For a blueprint this is the
                    	// whole blueprint, or the part when "part_number" is present. For a cert
                    	// named "build_..." it is the info window with the prefix removed, e.g.
                    	// "build_house" becomes "house". Anything else opens the resource info.
                    	awardImageView.setOnClickListener(new View.OnClickListener()
                    	{	                    	
	                    	public void onClick(View v)
	                    	{
	                    		if(ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(resourceName))
	                    		{
	                    			if(!desc.containsKey("part_number"))
	                    			{
	                    				BlueprintWindow.showWholeBlueprint(resourceName,AndroidHelpers.getIntValue(desc.get("count")));
	                    			}
	                    			else
	                    			{
	                                    BlueprintWindow.showBlueprintPart(resourceName,AndroidHelpers.getIntValue(desc.get("part_number")),AndroidHelpers.getIntValue(desc.get("count")));
	                    			}
	                    		}
	                    		else if (ServiceLocator.getProfileState().getResourceManager().isCert(resourceName))
	                    		{
	                    			if(resourceName.startsWith("build_"))
	                    			{
                                        InfoWindow.show(resourceName.substring(6), true, true);
	                    			}
	                    			else
                                    {
                                        WindowUtils.showResourceInfo(resourceName);
                                    }
	                    		}
	                    		else
	                    		{
                                    WindowUtils.showResourceInfo(resourceName);
	                    		}
	                    	}	
                    	});
                    }
                    TextView countTextView = (TextView)qLayout.findViewById(R.id.countTextView);
                    // The count is shown exactly as stored, through toString.
                    String count = desc.get("count").toString();
                    countTextView.setText(count);
                    
                    awardLayout.addView(qLayout);
                    
                    // With three or fewer awards the strip fills its parent and is centered, since
                    // there is nothing to scroll.
                    if (mAwards != null && mAwards.size() <= 3)
                    {
                    	FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    	lParam.gravity = Gravity.CENTER;
                    	awardLayout.setLayoutParams(lParam);
                    }
                }
            }
            else r.setVisibility(View.GONE);
        }
        else
        {
            // Quests that finish manually move from state 2 to 3 once their conditions hold. In
            // state 3 the OK button becomes "complete", which finishes the quest through the quest
            // service before closing.
            if (mQuest != null && mQuest.finishesManually())
            {
                if(mQuest.getState() == 2 && mQuest.checkConditions())
                {
                    mQuest.setState(3);
                }

                if(mQuest.getState() == 3){
                    Button stockButton = (Button) dialog().findViewById(R.id.btn_ok);
                    stockButton.setText(R.string.button_complete_text);
                    stockButton.setOnClickListener(new View.OnClickListener()
                       {
                           @Override
                           public void onClick(View v) {
                               ServiceLocator.getQuestService().finishQuest(mQuest);
                               actionClose();
                           }
                       });
                }else{
                    forceNoRotate = false;
                }
            }else{
                forceNoRotate = false;
            }

            // Applies the custom button text and a plain close action unless the "complete" action
            // above must stay.
            if(!forceNoRotate && mButtonText != null) {
                Button stockButton = (Button) dialog().findViewById(R.id.btn_ok);
                stockButton.setText(mButtonText);
                stockButton.setOnClickListener(new View.OnClickListener()
                   {
                       @Override
                       public void onClick(View v) {
                           actionClose();
                       }
                   });
            }
        }

        if(mTitle != null) {
            TextView titleView = (TextView)dialog().findViewById(R.id.titleTextView);
            // Congratulation windows always use the fixed congratulation title instead of mTitle.
            if (mCongrats)
                titleView.setText(R.string.gratsTitleText);
            else
                titleView.setText(mTitle);
        }
        if(mNpcName != null) {
            TextView nameView = (TextView)dialog().findViewById(R.id.npcNameTextView);
            nameView.setText(mNpcName);
        }
        ImageView avaView = (ImageView)dialog().findViewById(R.id.ImageView01);

        // Any failure loading the frame image leaves the view unchanged; the density read here is
        // not used afterwards.
        Bitmap bitmap = null;
        try {
            float sc = CCDirector.sharedDirector().getActivity().
                getResources().getDisplayMetrics().density;
            bitmap = ServiceLocator.getContentService().getImage("glassAvatar.png");
        }catch (Exception e){
        }
        if(bitmap != null) {
            avaView.setImageBitmap(bitmap);
        }
        // The avatar image is loaded by its id from the content service; failures are ignored and
        // the view keeps its default.
        if(mAvatarId != null) {
            ImageView av = (ImageView)dialog().findViewById(R.id.imageView1);
            Bitmap avatarBitmap = null;
            try {
                avatarBitmap = ServiceLocator.getContentService().getImage(mAvatarId);
            }catch (Exception e){
            }
            if(avatarBitmap != null) {
                av.setImageBitmap(avatarBitmap);
            }
        }
    }

    /**
     * Offers expand and collapse only for a non-congratulation window of a quest whose name lacks
     * "tutor" and whose terms exceed four lines. A quest that is no longer new starts collapsed,
     * and a new one starts expanded with a trailing newline. Each click passes the current
     * collapsed flag as shouldExpand, then flips it.
     */
    private void setupExpandableTextview(final TextView terms){

        final ImageView expandCollapseButton = (ImageView)dialog().findViewById(R.id.more_text_button);

        boolean shouldExpand = !mCongrats && terms.getLineCount() > 4 && mQuest != null && !mQuest.getName().contains("tutor");
        if(!shouldExpand) { // if there's nothing to expand or it's a reward/tutor window
            expandCollapseButton.setVisibility(View.GONE);
            terms.setText(mTerms);
            return;
        }

        if(!mQuest.isNew()){
            mTermsCollapsed = true;
            terms.setText(mTerms);
            expandOrCollapseTerms(terms, false);
        }else {
            terms.setText(mTerms + "\n");
        }

        expandCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandOrCollapseTerms(terms, mTermsCollapsed);
                mTermsCollapsed = !mTermsCollapsed;
            }
        });
    }

    /**
     * Collapsing limits the text to 4 lines and a height of 75 dp; at density 2.0 that is
     * (int)(2.0 * 75) = 150 px. Expanding removes the line limit. Both the frame and the text are
     * then handed to ExpandHelper with that collapsed height.
     */
    private void expandOrCollapseTerms(final TextView terms, final boolean shouldExpand){
        final ImageView expandCollapseButton = (ImageView)dialog().findViewById(R.id.more_text_button);

        final float dpi = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        final int maxHeightCollapsed = (int)(dpi * 75);

        terms.setMaxLines(shouldExpand ? Integer.MAX_VALUE : 4);
        if(shouldExpand){
            expandCollapseButton.setImageResource(R.drawable.more_text_collapse);
            terms.setText(mTerms + "\n");
        }else{
            expandCollapseButton.setImageResource(R.drawable.more_text_expand);
            terms.setText(mTerms);
        }
        ExpandHelper.expandOrCollapse(dialog().findViewById(R.id.termsFrameLayout), terms, maxHeightCollapsed);
    }

    /**
     * Does nothing without scroll items. Otherwise it clears the container and re-adds every
     * cell's view, sharing one listener: a cell update redraws the whole window, and a cell close
     * closes it.
     */
    private void buildCells()
    {
        if(mScrollItems == null)
            return;

        LinearLayout l = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        l.removeAllViews();

        QuestWindowCell.UpdateListener actionListener = new QuestWindowCell.UpdateListener() {
            @Override
            public void onUpdate() {
                updateWindow();
            }

            @Override
            public void onClose() {
                actionClose();
            }
        };

        for(QuestWindowCell item : mScrollItems)
        {
            item.setUpdateListener(actionListener);

            View qLayout = item.getView();
            l.addView(qLayout);
        }
    }
   
    /**
     * Awards are credited only on congratulation windows, checked in this order: money1, money2
     * and exp as long amounts; then a blueprint, as a part when "part_number" is present and whole
     * otherwise; then a cert; and finally any other resource. The cells are told the window is
     * closing before dismiss, which then triggers the dismiss listener.
     */
    public void actionClose()
    {
        if(mAwards != null && mCongrats)
        {
            for(HashMap<String, Object> desc : mAwards)
            {
                String resourceName = (String)desc.get("name");
                int count = AndroidHelpers.getIntValue(desc.get("count"));
                // The part number is read for every award but used only when a blueprint part is
                // added.
                int part_number = AndroidHelpers.getIntValue(desc.get("part_number"));
                if(((String)desc.get("name")).equals("money1"))
                {
                	ServiceLocator.getProfileState().applyMoney1(AndroidHelpers.getLongValue(desc.get("count")));
                	continue;
                }
                else if(((String)desc.get("name")).equals("money2"))
                {
                	ServiceLocator.getProfileState().applyMoney2(AndroidHelpers.getLongValue(desc.get("count")));
                	continue;
                }
                else if(((String)desc.get("name")).equals("exp"))
                {
                	ServiceLocator.getProfileState().applyExp(AndroidHelpers.getLongValue(desc.get("count")));
                	continue;
                }
                else if(ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(desc.get("name").toString()))
                {
                	if(desc.containsKey("part_number"))
                	{
                		ServiceLocator.getProfileState().getBlueprintManager().addBlueprintPart(resourceName,part_number,count);
                		continue;
                	}
                	else
                	{
                		ServiceLocator.getProfileState().getBlueprintManager().addWholeBlueprint(resourceName,count);
                		continue;
                	}
                }
                else if(ServiceLocator.getProfileState().getResourceManager().isCert(resourceName))
                {
                	ServiceLocator.getProfileState().getResourceManager().addCert(resourceName,count);
                	continue;
                }
                ServiceLocator.getProfileState().getResourceManager().addResource((String)desc.get("name"), AndroidHelpers.getLongValue(desc.get("count")));
            }
        }
        if(mScrollItems != null)
        {
            for(QuestWindowCell item : mScrollItems)
            {
                item.onWindowClose();
            }
        }
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

	/**
	 * Cells are rebuilt only for windows without an award list, since award windows draw their
	 * strip inside updateDialog.
	 */
	private void updateWindow()
    {    
        updateDialog();
        if(mAwards == null)
        {
        	buildCells();
        }
    }

	/**
	 * Snaps the strip back to the previous cell boundary and then re-tints the arrows. With cells
	 * 100 px wide, offset 250 gives a remainder of 50 and scrolls to 200; offset 200 scrolls to
	 * 100; offset 0 stays put.
	 */
	private void actionArrowLeft(HorizontalScrollView scroll) {
		
		int offset = scroll.getScrollX();
		
		if (awardLayout.getChildCount() > 0)
		{				
			ColorMatrix matrixA = new ColorMatrix();
			matrixA.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
			
			int width = awardLayout.getChildAt(0).getWidth();
			
			// The remainder from the cell boundary; a non-zero value means the strip sits partway
			// into a cell.
			int leftOffset = offset % width;
			if (leftOffset != 0)
				scroll.scrollTo(offset - leftOffset, scroll.getScrollY());
			else if (leftOffset == 0 && offset != 0)
				scroll.scrollTo(offset - width, scroll.getScrollY());
			
			// The tint rules match the touch listener: grey left at the start, grey right once the
			// view's right edge reaches the total width of all cells, and neither in between.
			if (scroll.getScrollX() == 0)
			{
				mArrowLeft.setColorFilter(filter);
				mArrowRight.setColorFilter(null);
			}
			else if (scroll.getScrollX() + scroll.getWidth() >= awardLayout.getChildCount() * width)
			{
				mArrowRight.setColorFilter(filter);
				mArrowLeft.setColorFilter(null);
			}
			else
			{
				mArrowLeft.setColorFilter(null);
				mArrowRight.setColorFilter(null);
			}
		}
	}
	
	/**
	 * Advances the strip to the next cell boundary and then re-tints the arrows as actionArrowLeft
	 * does. With cells 100 px wide, offset 250 gives 100 - 50 = 50 and scrolls to 300; offset 200
	 * gives 100 and also scrolls to 300.
	 */
	private void actionArrowRight(HorizontalScrollView scroll) {

		int offset = scroll.getScrollX();
		
		if (awardLayout.getChildCount() > 0)
		{		
			ColorMatrix matrixA = new ColorMatrix();
			matrixA.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
			
			int width = awardLayout.getChildAt(0).getWidth();
			// Distance to the next boundary. Because offset % width is below width, this lies
			// between 1 and width, so the strip always moves right by at least one pixel.
			int leftOffset = width - offset % width;
			
			if (leftOffset != 0)
				scroll.scrollTo(offset + leftOffset, scroll.getScrollY());
			else if (leftOffset == 0 && offset != 0)
				scroll.scrollTo(offset + width, scroll.getScrollY());
			
			if (scroll.getScrollX() == 0)
			{
				mArrowLeft.setColorFilter(filter);
				mArrowRight.setColorFilter(null);
			}
			else if (scroll.getScrollX() + scroll.getWidth() >= awardLayout.getChildCount() * width)
			{
				mArrowRight.setColorFilter(filter);
				mArrowLeft.setColorFilter(null);
			}
			else
			{
				mArrowLeft.setColorFilter(null);
				mArrowRight.setColorFilter(null);
			}
		}
	}
}
