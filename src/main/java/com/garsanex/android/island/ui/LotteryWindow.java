/*
 * Shows the lottery dialog with a live countdown, two ticket purchase options, an optional
 * social-page prompt and an optional winners list, and passes the user's choices back through a
 * LotteryWindowDelegate. Static show() uses the shared showed flag to allow one window at a time
 * and posts construction to the UI thread. createLandScapeDialog() then picks one of three panels
 * from the timer and winnersknow values. While the timer is positive, a single-thread executor
 * calls updateTimer() every second; it updates the label on the UI thread and dismisses the dialog
 * at zero. Owned ticket counts come from the profile's ResourceManager, matched against the first
 * two product IDs from PurchaseData.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class LotteryWindow extends WindowDialog {

    /**
     * Shared across instances; set from the current window's timer, true when that timer was zero
     * or less.
     */
    private static boolean actionFinish = false;
    private static boolean showed = false;

    private TextView mTimerView;
    /**
     * Remaining seconds; set at setup and then decremented by each updateTimer() call.
     */
    private long mTimer;
    private ScheduledThreadPoolExecutor mExecutor;
    private Params mParams;

    /**
     * Decrements the timer and clamps it at zero, then either stops the countdown and dismisses,
     * or shows the new time. UI changes go through runOnUiThread because the executor calls this
     * off the UI thread. Example: a timer of 3 shows the formatted 2 on the first call and 1 a
     * second later, and the next tick dismisses.
     */
    private void updateTimer()
    {
        mTimer--;
        mTimer = Math.max( mTimer, 0 );
        if( mTimer <= 0 )
        {
            // Any exception from shutdownNow is swallowed, so the dismiss below still runs.
            try {
                mExecutor.shutdownNow();
            } catch (Exception e) {}

            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
               public void run() 
               {
                   dialog().dismiss();
               };
            });
        }
        else
        {
            // Formatted on the calling thread, so the UI runnable only sets the text.
            final String text = AndroidHelpers.timeStr((int)mTimer);
    
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
               public void run() 
               {
                   mTimerView.setText(text);
               };
            });
        }
    }
   /**
    * Callbacks for the user's choices: buying ticket one or ticket two, visiting the social page,
    * or ignoring the lottery.
    */
   public interface LotteryWindowDelegate {
    	public void onBuy1();
    	public void onBuy2();
        public void onVisitFb();
        public void onIgnore();
    }

    public static void show(final LotteryWindowDelegate _delegate, final long _timer, final boolean _winnersknow, final HashMap<String,Object> _options)
    {
        // Same single-window guard as the reward window. The flag stays set until dismissal, a
        // failed setup, or the early return for missing ticket products.
        if(showed) return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                LotteryWindow window = new  LotteryWindow(_delegate, _timer, _winnersknow, _options);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        // Clearing the flag lets a later show() try again.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        LotteryWindowDelegate delegate = mParams.delegate;
        boolean winnersknow = mParams.winnersknow;
        final HashMap<String,Object> options = mParams.options;

        dialog().setContentView(R.layout.lotto_window);
        mTimer = mParams.timer;
        // A timer of zero or less means the draw has ended.
        if( mTimer <= 0 ) {
            actionFinish = true;
        }   else    {
            actionFinish = false;
        }

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                // The flag is cleared later, by an event queued to the OpenGL renderer thread,
                // while the countdown executor is stopped at once.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                    public void run() {
                        showed = false;
                    }
                });
                if (mExecutor != null) mExecutor.shutdownNow();
                discard();
            }            
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        
        
        if(options.containsKey("title"))
        {
            String title = (String)options.get("title");
            StrokedTextView titleText = (StrokedTextView)dialog().findViewById(R.id.lotto_title);
            titleText.setText(title);
        }
        
        // The text is parsed as HTML, and LinkMovementMethod makes links in it tappable.
        if(options.containsKey("text"))
        {
            TextView textText = (TextView) dialog().findViewById(R.id.lottotext);
            textText.setMovementMethod(LinkMovementMethod.getInstance());
            String text = (String)options.get("text");
            textText.setText(Html.fromHtml(text));
        }

        if(options.containsKey("ticket1"))
        {
        	TextView ticket1Text = (TextView)dialog().findViewById(R.id.ticket_simple);
        	ticket1Text.setText((String)options.get("ticket1"));
        }

        if(options.containsKey("ticket2"))
        {
        	TextView ticket2Text = (TextView)dialog().findViewById(R.id.ticket_cool);
        	ticket2Text.setText((String)options.get("ticket2"));
        }
        
        // This label is shared by all three panels; which option key fills it depends on the state
        // chosen below.
        final TextView conditionsText = (TextView) dialog().findViewById(R.id.requirements);
        
        final View forMoney = dialog().findViewById(R.id.ticket_bottom_layout);
        final View forFb = dialog().findViewById(R.id.facebooklayout);
        final View forWinners = dialog().findViewById(R.id.winnerslayout);

        final Button closeBtn = (Button) dialog().findViewById(R.id.buttonclose);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                actionCancel();                
            }
        });

        final Button ignoreBtn = (Button) dialog().findViewById(R.id.buttonignore);
        ignoreBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // onIgnore runs on the OpenGL thread, while actionCancel dismisses right away
                // without waiting for it.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        {
                            delegate.onIgnore();
                        }
                    }
                });
                actionCancel();

            }
        });

        final Button cancelBtn = (Button) dialog().findViewById(R.id.buttoncancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Unlike the close button, this queues actionCancel onto the OpenGL thread instead
                // of running it here.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        {
                            actionCancel();
                        }
                    }
                });
            }
        });

        Button btn1 = (Button) dialog().findViewById(R.id.item_panel01);
        Button buyBtn1 = (Button) dialog().findViewById(R.id.buyButton01);

        // Shared by the whole ticket panel and its buy button. The delegate is called before
        // dismissal, and a null delegate still dismisses.
        View.OnClickListener onClickTicket1 = new View.OnClickListener()
        {
            public void onClick (View v)
            {
                if(delegate != null)
                    delegate.onBuy1();
                dialog().dismiss();						        
            }
        };
        btn1.setOnClickListener(onClickTicket1);
        buyBtn1.setOnClickListener(onClickTicket1);

        Button btn2 = (Button) dialog().findViewById(R.id.item_panel02);
        Button buyBtn2 = (Button) dialog().findViewById(R.id.buyButton02);

        View.OnClickListener onClickTicket2 = new View.OnClickListener() {
            public void onClick (View v)
            {
                if(delegate != null)
                    delegate.onBuy2();
                dialog().dismiss();						        
            }
        };
        btn2.setOnClickListener(onClickTicket2);
        buyBtn2.setOnClickListener(onClickTicket2);

        final Button showRewardBtn = (Button) dialog().findViewById(R.id.button1);
        showRewardBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // Opens the prize dialog with the same options map; this window stays open
                // underneath.
                LotteryRewardWindow.show(options);
            }
        });

        final Button fbBtn = (Button) dialog().findViewById(R.id.fbButton);
        fbBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
				// The delegate is called first, then the window closes.
				if(delegate != null)
                    delegate.onVisitFb(); 
				dialog().dismiss();
            }
        });
        
        this.mTimerView = (TextView)dialog().findViewById(R.id.region_disc_timer);

        
        TextView ticket1Count = (TextView)dialog().findViewById(R.id.you_have_ticket_simple);
        TextView ticket2Count = (TextView)dialog().findViewById(R.id.you_have_ticket_cool);
        
        // Same view as mTimerView; it is hidden along with the clock whenever no countdown is
        // shown.
        View timerSubLayoutView =  dialog().findViewById(R.id.region_disc_timer);
        View clockImage =  dialog().findViewById(R.id.clock);
        
        // Ended draw: the social panel shows, the timer is hidden, and the finish and fb keys
        // replace the title, text and conditions.
        if( actionFinish )
        {
        	forMoney.setVisibility(View.GONE);
        	forFb.setVisibility(View.VISIBLE);
        	forWinners.setVisibility(View.GONE);
        	
        	timerSubLayoutView.setVisibility(View.GONE);
        	clockImage.setVisibility(View.GONE);
        	
            if(options.containsKey("finishTitle"))
            {            
                String title = (String)options.get("finishTitle");
                StrokedTextView titleText = (StrokedTextView)dialog().findViewById(R.id.lotto_title);        
                titleText.setText(title);
            }
            
            if(options.containsKey("finishText"))
            {
                TextView textText = (TextView) dialog().findViewById(R.id.lottotext);
                textText.setMovementMethod(LinkMovementMethod.getInstance());
                String text = (String)options.get("finishText");
                textText.setText(Html.fromHtml(text));        
            }
            
            if(options.containsKey("fbTitle"))
            {
            	conditionsText.setText((String)options.get("fbTitle"));
            }
            
            if(options.containsKey("fbText"))
            {
            	TextView textText = (TextView) dialog().findViewById(R.id.facebooktext);
            	textText.setText((String)options.get("fbText"));
            }
        }
        else
        {           
            // Called once now so the label shows a value before the first tick; this call already
            // takes one second off the timer.
            this.updateTimer();

        	forMoney.setVisibility(View.VISIBLE);
        	forFb.setVisibility(View.GONE);
        	forWinners.setVisibility(View.GONE);
    		
            // Ticks every second after a one-second delay; the executor is stopped when the
            // countdown reaches zero, when the window is not shown, or when it is dismissed.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.scheduleAtFixedRate(new Runnable() {
                  @Override
                  public void run() {
                            updateTimer();
                  }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
            
            if(options.containsKey("conditionsText"))
            {
            	conditionsText.setText((String)options.get("conditionsText"));
            }
        }

        // Checked after the branch above, so winners mode overrides either panel. An executor
        // started there keeps running, updating a hidden label.
        if( winnersknow )
        {
        	forMoney.setVisibility(View.GONE);
        	forFb.setVisibility(View.GONE);
        	forWinners.setVisibility(View.VISIBLE);
        	
        	timerSubLayoutView.setVisibility(View.GONE);
        	clockImage.setVisibility(View.GONE);
        	
            if(options.containsKey("winnersText"))
            {
            	conditionsText.setText((String)options.get("winnersText"));
            }
        }

        ArrayList<Object> tickets = PurchaseData.sharedData().tickets();
        // Fewer than two ticket products returns before show(), so the dialog is never displayed;
        // the winners list and ticket counts are also skipped, and the timer and flag released.
        if(tickets.size() < 2) {
            if (mExecutor != null) mExecutor.shutdownNow();
            showed = false;
            return;
        }

        // The first two product IDs define ticket one and ticket two for the counts below.
        String ticket1ProductId = (String)tickets.get(0);
        String ticket2ProductId = (String)tickets.get(1);

        PurchaseData.sharedData().info(ticket1ProductId);
        PurchaseData.sharedData().info(ticket2ProductId);

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        int ticket1Number = 0;
        int ticket2Number = 0;

        // Counts owned tickets by product; entries missing productId or number are skipped, and
        // tickets of any other product are not counted. Example: owned tickets of products A, A
        // and B, with A first in the list, give counts 2 and 1.
        for(String uid : resourceManager.getTickets())
        {
            HashMap<String, Object> ticket = resourceManager.getTicket(uid);

            String productId = (String)ticket.get("productId");
            String number = (String)ticket.get("number");

            if(productId == null || number == null) continue;

            if(productId.equals(ticket1ProductId)) ticket1Number++;
            else if(productId.equals(ticket2ProductId)) ticket2Number++;
        }

        String ticketString = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.youHaveTextText);

        // Each label is the localised prefix, a space and the count.
        ticket1Count.setText(ticketString + " " + String.valueOf(ticket1Number));
        ticket2Count.setText(ticketString + " " + String.valueOf(ticket2Number));

        final LinearLayout winnersLayoutList = (LinearLayout)dialog().findViewById( R.id.winners_layout_list );

        // Rows are added only in winners mode and only when the winners key holds a list.
        if( winnersknow )
        {
            final ArrayList<HashMap<String,Object> > winners = (ArrayList<HashMap<String,Object> >)options.get("winners");

            if( winners != null ) {
                for( HashMap<String,Object>winner : winners )
                {
                    View cellView = getView(winner);
                    winnersLayoutList.addView(cellView);
                }
            }
        }

        dialog().show();        
    }

    private LotteryWindow(final LotteryWindowDelegate delegate, final long timer, final boolean winnersknow, final HashMap<String,Object> options) {

        mParams = new Params(delegate, timer, winnersknow, options);

        createDialog();
    }

    /**
     * Builds one winners row from a map with companyTitle, avatarId, uid and exp. exp must be a
     * decimal string, since Long.parseLong throws on anything else, including null. Tapping the
     * face visits that player, and the reward button closes this window before opening the winner
     * details.
     */
    private View getView(final HashMap<String,Object> item) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the caller adds it to the list itself.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.char_cell, null, false);
        TextView title = (TextView) view.findViewById(R.id.text_name_char_cell);
        Button face  = (Button) view.findViewById(R.id.face_char_cell);
        TextView text = (TextView) view.findViewById(R.id.textView2);

        title.setText( (String)item.get( "companyTitle" ) );
        face.setBackgroundResource( WindowUtils.avatarId((String)item.get( "avatarId" ) ));
        face.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
               onGotoFriend((String) item.get("uid"));
            }
        });
        Button rewardBtn = (Button) view.findViewById(R.id.reward_btn);
        rewardBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
                LotteryWindowWinners.show(item);
            }
        });
        // Shows the level computed from the experience value, not the experience itself.
        text.setText(String.valueOf(ServiceLocator.getProfileState().expToLevel(Long.parseLong((String)item.get( "exp" ))) ) );

        view.setPadding(7, 7, 7, 7);

        return view;
    }

    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Navigates to the player first, then closes this window.
     */
    private void onGotoFriend(final String _friendId)
    {
        ServiceLocator.getGameService().gotoPlayer(_friendId);
        dialog().dismiss();
    }

    private class Params
    {
        public LotteryWindowDelegate delegate;
        public long timer;
        public boolean winnersknow;
        public HashMap<String,Object> options;

        public Params(LotteryWindowDelegate _delegate, long _timer, boolean _winnersknow, HashMap<String,Object> _options)
        {
            this.delegate = _delegate;
            this.timer = _timer;
            this.winnersknow = _winnersknow;
            this.options = _options;
        }
    }


}
