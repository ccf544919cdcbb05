/*
 * Shows the beach minigame dialog with an NPC description, a countdown-or-start button and an
 * expandable text block, and launches the minigame once the cooldown has passed. A static flag
 * keeps at most one window pending or open; it is reset when dialog creation fails or the dialog
 * is dismissed. While the dialog is open a one-thread executor calls update every second, which
 * hops to the UI thread to refresh the cell text and button label from timeLeft. Starting a game
 * stamps the last game time, closes the dialog and chains through up to two FAQ windows before
 * MiniGameScene.reallyShow.
 */
package com.garsanex.android.island.minigame;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ExpandHelper;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class GamerWindow extends WindowDialog
{
	/**
	 * Cooldown in seconds; timeLeft multiplies it by 1000, so 4500 gives 4,500,000 ms, or 75
	 * minutes between games.
	 */
	public static final long GAME_PERIOD = 4500L;
	
    private Button mButtonOk;
    /**
     * True from show until dismiss or initDialogFail, so repeated show calls while a window exists
     * do nothing.
     */
    private static boolean sShowed = false;
    

    private TextView mCellTextView;
	private ScheduledThreadPoolExecutor mExecutor;

	private String mTerms;	
	private boolean mTermsCollapsed;


	public static void show()
	{
		if(!sShowed)
		{
			sShowed = true;
			// View.post runs the constructor on the UI thread, where Android dialogs must be
			// built.
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
			{
				@Override
				public void run()
				{
					new GamerWindow();
				}
			});
		}
	}
	
	@Override
	public void initDialogFail()
	{
		super.initDialogFail();
		sShowed = false;
	}

	@Override
	public void createLandScapeDialog()
	{
		mDialog.setContentView(R.layout.quest_window);
		
	    Button button = (Button) mDialog.findViewById(R.id.button_close);
	    
		button.setOnClickListener(new android.view.View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   mDialog.dismiss();
		   }
		});
	    
	    

		TextView titleTextView = (TextView) mDialog.findViewById(R.id.titleTextView);
		titleTextView.setText(getTitle());

		final TextView termsTextView = (TextView) mDialog.findViewById(R.id.termsTextView);
		mTerms = getText();
		setupExpandableTextView(termsTextView);

		// mButtonOk must be assigned before getView below, since getView calls update, which
		// writes to both mButtonOk and mCellTextView.
		mButtonOk = (Button) mDialog.findViewById(R.id.btn_ok);
		mButtonOk.setText(getButtonText());
		mButtonOk.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startGame returns early while the cooldown is running, so pressing the button
				// during the countdown has no effect.
				startGame("beach");
			}
		});
	    
	    View relativeLayout = mDialog.findViewById(R.id.relativeLayout3);
	    relativeLayout.setVisibility(View.GONE);
	    
	    LinearLayout linearLayout = (LinearLayout) mDialog.findViewById(R.id.linearLayout1);
	    linearLayout.addView(getView("tutor_beach"));

	    TextView npcNameTextView = (TextView) mDialog.findViewById(R.id.npcNameTextView);
	    npcNameTextView.setText(Game.getStringById(R.string.splash_tourist));
	    
	    ImageView infoButton = (ImageView)  mDialog.findViewById(R.id.infoButton);
	    infoButton.setVisibility(View.VISIBLE);
	    infoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BossFaqWindow.show("minigame_faq.html");
			}
		});
	    
			// Both the close button and startGame go through mDialog.dismiss and land here, which
			// stops the timer and releases the static guard.
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dismiss();
				}
			});
			
			ImageView imageView = (ImageView) mDialog.findViewById(R.id.imageView1);
			ImageView glassImageView = (ImageView) mDialog.findViewById(R.id.ImageView01);
			try {
				imageView.setImageBitmap(ServiceLocator.getContentService().getImage("avatarLeprechaun.png"));
				glassImageView.setImageBitmap(ServiceLocator.getContentService().getImage("glassAvatar.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// First tick after one second, then every second; the task is stopped by shutdownNow
			// in dismiss.
			mExecutor = new ScheduledThreadPoolExecutor(1);
			mExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run()
				{
					update();
				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);

		mDialog.show();
	}
	
	public GamerWindow()
    {
    	createDialog();
    }

	private void dismiss()
	{
		if(mExecutor != null)
		{
			mExecutor.shutdownNow();
			mExecutor = null;
		}
		sShowed = false;
		discard ();
	}

	private String getTitle()
	{
		return Game.getStringById(R.string.search_text);
	}
	
	private String getText()
	{
		return Game.getStringById(R.string.splash_beach_npc_text);
	}


	private String getButtonText()
	{
		if(!canPlay())
		{
			long timeLeft = timeLeft();
			// The remaining milliseconds are converted to int and divided by 1000, so 900,000 ms
			// becomes 900 seconds for timeStr.
			String timeStr = AndroidHelpers.timeStr(AndroidHelpers.getIntValue(timeLeft) / 1000);
			return String.valueOf(timeStr);
		}
		else
		{
			return Game.getStringById(R.string.start_button);
		}
	}

	private String getCellText(boolean isActive)
	{
		if(isActive)
			return Game.getStringById(R.string.spalsh_beach_npc_time);
		else
			return Game.getStringById(R.string.splash_beach_npc_not_time);
	}
	
	
     private void startGame(final String miniGameId)
     {
    	 
    	 if(!canPlay())
    	 {
    		 return;
    	 }
    	 
    	 // The cooldown is stamped before the FAQ chain, so it runs even while FAQ windows are
    	 // open.
    	 ServiceLocator.getProfileState().setLastGameTime(System.currentTimeMillis());
         
    	 mDialog.dismiss();
    	 
    	 
    	 final String faqName = MiniGame.faq(miniGameId);
    	 
    	 // Each FAQ is shown only while its counter faq_window_<name>_show is 0; the game-specific
    	 // one comes first, then the beach one, and the game starts from the last window's
    	 // onDismiss. With both unseen the order is faqName, then minigame_beach_faq.html, then
    	 // reallyShow; with both seen the game starts at once.
    	 boolean noFaq = GameCounters.instance().valueForCounter("faq_window_"+faqName+"_show") == 0;
    	 boolean noBeachFaq = GameCounters.instance().valueForCounter("faq_window_minigame_beach_faq.html_show") == 0;

    	 if(noFaq)
    	 {
    		 if(noBeachFaq)
    		 {
    			 BossFaqWindow.show(faqName, new BossFaqWindow.BossFaqDelegate()
    			 {
    				 @Override
    				public void onDismiss()
    			 	{
    					BossFaqWindow.show("minigame_beach_faq.html", new BossFaqWindow.BossFaqDelegate()
    					{
    						@Override
    						public void onDismiss()
    						{
    							MiniGameScene.reallyShow(miniGameId);
    						}

						    @Override
						    public void onButtonOk()
						    {
						    }
    						
    						@Override
    						public void onButtonClose()
    						{

    						}
    					});
    			 	}
    				
    				@Override
    				public void onButtonOk() 
    				{

    				}
    				
    				@Override
    				public void onButtonClose() 
    				{
    					
    				}
    				
    			 });
    		 }
    		 else
    		 {
    			 BossFaqWindow.show(faqName, new BossFaqWindow.BossFaqDelegate()
    			 {
    				 @Override
    				 public void onDismiss()
    				 {
    					 MiniGameScene.reallyShow(miniGameId);
    				}

				    @Override
				    public void onButtonOk()
				    {

				    }
    				
    				@Override
    				public void onButtonClose() 
    				{
    					
    				}
    				
    			 });
    		 }
    	 }
    	 else
    	 {
    		if(noBeachFaq)
    		{
    			BossFaqWindow.show("minigame_beach_faq.html", new BossFaqWindow.BossFaqDelegate()
    			{
    				
    				@Override
    				public void onDismiss()
    				{
    					MiniGameScene.reallyShow(miniGameId);
    				}

				    @Override
				    public void onButtonOk()
				    {

				    }
    				
    				@Override
    				public void onButtonClose() 
    				{
    					
    				}
    			});
    		}
    		else
    		{
    			MiniGameScene.reallyShow(miniGameId);
    		}
    	 }
    	 
     }

	/**
	 * Milliseconds until the next game: last game time plus 4,500,000 ms minus now. A game played
	 * 60 minutes ago gives 4,500,000 - 3,600,000 = 900,000 ms remaining.
	 */
	private long timeLeft(){ return ServiceLocator.getProfileState().getLastGameTime() + AndroidHelpers.getLongValue(GAME_PERIOD * 1000L) - System.currentTimeMillis(); }
	
	/**
	 * Strictly negative, so a remaining time of exactly 0 still counts as waiting.
	 */
	private boolean canPlay(){ return timeLeft() < 0;}

	private void update()
	{			
		// Runs on the executor thread, so the view changes are posted to the activity's UI thread.
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCellTextView.setText(getCellText(canPlay()));
				mButtonOk.setText(getButtonText());
			}
		});
	}	

	
	private View getView(String miniGameId)
    {
    	LayoutInflater lInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
	      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        view=lInflater.inflate(R.layout.quest_item_cell, null, false);
        
        HashMap<String, Object> miniGame = StaticInfo.instance().getMinigames();
		// Walks minigames[miniGameId].window.gamer_person_window to reach the icon name; if any
		// level is missing, the next get runs on null and throws NullPointerException.
		miniGame = (HashMap<String, Object>) miniGame.get(miniGameId);
		miniGame = (HashMap<String, Object>) miniGame.get("window");
		miniGame = (HashMap<String, Object>) miniGame.get("gamer_person_window");

		// Assigned before update is called so the posted runnable has a text view to write to.
		mCellTextView = (TextView) view.findViewById(R.id.descTextView);
		
        update();

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
		try {
			imageView.setImageBitmap(ServiceLocator.getContentService().getImage((String) miniGame.get("icon")));
		} catch (Exception e) {
			e.printStackTrace();
		}

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
        relativeLayout.setVisibility(View.GONE);
        
        return view;
    }

	private void setupExpandableTextView(final TextView textView)
	{
		final ImageView moreTextButton = (ImageView) mDialog.findViewById(R.id.more_text_button);

		// Starts collapsed; each tap passes the current state as the expand flag and then flips
		// it, so taps alternate between expanding and collapsing.
		mTermsCollapsed = true;

		textView.setText(mTerms);
		expandOrCollapseTerms(textView, false);

		moreTextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expandOrCollapseTerms(textView, mTermsCollapsed);
				mTermsCollapsed = !mTermsCollapsed;
			}
		});
	}

	private void expandOrCollapseTerms(final TextView textView, boolean expand)
	{
		ImageView moreTextButton = (ImageView) mDialog.findViewById(R.id.more_text_button);
		final float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
		// 75 density-independent pixels converted to screen pixels, for example 150 at density
		// 2.0, passed to ExpandHelper as the height.
		int height = (int) (75 * scale);

		// Collapsed text is limited to 4 lines; expanded text has no limit.
		textView.setMaxLines(expand ? Integer.MAX_VALUE : 4);

		if(expand)
		{
			moreTextButton.setImageResource(R.drawable.more_text_collapse);
			// The expanded text gets a trailing newline that the collapsed text lacks.
			textView.setText(mTerms+"\n");
		}
		else
		{
			moreTextButton.setImageResource(R.drawable.more_text_expand);
			textView.setText(mTerms);
		}

		ExpandHelper.expandOrCollapse(mDialog.findViewById(R.id.termsFrameLayout), textView, height);
	}


		

}
