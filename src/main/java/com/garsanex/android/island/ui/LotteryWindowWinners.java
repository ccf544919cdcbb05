/*
 * Shows a lottery-winner dialog in one of two forms, picked by which static show overload is
 * called. show sets the static showed flag, then posts construction to the UI thread through the
 * OpenGL view. The constructor stores a Params and calls createDialog, and createLandScapeDialog
 * branches on Params.isOnlyWinner to one of two builders. Button taps are queued back onto the GL
 * thread, and they end in dismissing the dialog. The dismiss listener clears showed and discards
 * the window, so each call of show yields at most one open window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class LotteryWindowWinners extends WindowDialog {
	/**
	 * Immutable-by-convention bundle of the constructor arguments; the one-argument form leaves
	 * ticketID null and piastre and reward at zero.
	 */
	private class Params{
		public HashMap<String,Object> winner;
		public String ticketID;
		public long piastre;
		public int reward;
		public boolean isOnlyWinner = false;
		
		public Params(HashMap<String,Object>p_winner,String p_ticketID,long p_piastre,int p_reward){
			winner = p_winner;
			ticketID = p_ticketID;
			piastre = p_piastre;
			reward = p_reward;
		}
		/**
		 * Marks the single-winner form, which createLandScapeDialog uses to choose
		 * createDialogOnlyWinner.
		 */
		public Params(HashMap<String,Object>p_winner){
			isOnlyWinner = true;
			winner = p_winner;
		}
	}
	
	
    /**
     * Shared across all instances: true from a show call until dismissal or initDialogFail, so a
     * second show in between returns without doing anything.
     */
    private static boolean showed;
	
	public static void show(final HashMap<String,Object>winner,final String ticketID,final long piastre,final int reward)
    {
        // The flag is checked and set on the calling thread before posting, so a repeated call
        // made before the post runs is also ignored.
        if(showed) return;
        showed = true;
		
        // View.post runs the Runnable on the UI thread, where dialogs must be built; the instance
        // is kept alive by the dialog's listeners, not by the local variable.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {			
			@Override
			public void run() {
				LotteryWindowWinners w = new LotteryWindowWinners(winner,ticketID,piastre,reward);
			}
		});
	 	        
    }
	
	public static void show(final HashMap<String,Object>winner)
    {
		if(showed) return;
		showed = true;
		
	    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {			
			@Override
			public void run() {
				LotteryWindowWinners w = new LotteryWindowWinners(winner);			
			}
		});
 
    }
	
	@Override
	public void initDialogFail(){
		// Clears the flag when dialog setup fails; otherwise no later show call could open a
		// window.
		super.initDialogFail();
		showed = false;
	}
	
	@Override
	public void createLandScapeDialog() {
		if(mParams.isOnlyWinner)
			createDialogOnlyWinner();
		else
			createDialogNotOnlyWinner();
	}

	
	/**
	 * Builds the single-winner layout: the winner's map must hold "companyTitle", an "exp" String
	 * that parses as a long, and "avatarId", plus the prize keys read by getView.
	 */
	private void createDialogOnlyWinner(){	
		final HashMap<String,Object> winner = mParams.winner;
		
		
		dialog().setContentView(R.layout.winners_lotto_window);
		LinearLayout layout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
		
		Button cancel_button = (Button)dialog().findViewById(R.id.buttoncancel);
		// Both close buttons only queue actionCancel on the GL thread; the sound and dismissal
		// happen there.
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								actionCancel();					
							}
						});	                  
		            }
		        });	
		
		cancel_button = (Button)dialog().findViewById(R.id.Button01);
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								actionCancel();					
							}
						});	                  
		            }
		        });

		  
		TextView text_name_in_cell= (TextView)dialog().findViewById(R.id.text_name_char_cell);
		Button avatar = (Button)dialog().findViewById(R.id.face_char_cell);
		TextView textView2 = (TextView)dialog().findViewById(R.id.textView2);

		text_name_in_cell.setText((String)winner.get("companyTitle"));

		// Here exp arrives as a decimal String, so a non-numeric value throws
		// NumberFormatException from Long.parseLong.
		textView2.setText(String.valueOf(ServiceLocator.getProfileState().expToLevel(Long.parseLong((String)winner.get("exp")))));		
		avatar.setBackgroundResource(WindowUtils.avatarId((String)winner.get("avatarId")));	

		
		// The prize cell is added into linearLayout1; getView also wires the dialog's reward_btn
		// to visit the winner.
		View view = getView(winner);
		layout.addView(view);		

		// Both listeners are set before show(), so the show callback and the flag reset cannot be
		// missed.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {					
			@Override
			public void onDismiss(DialogInterface arg0) {
				showed = false;
				LotteryWindowWinners.this.discard();
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				appear();	
			}
		});
		dialog().show();
	}
	
	/**
	 * Builds the winner-with-ticket layout: here the map holds "name", "exp" as a Long object and
	 * "avatarID", and the piastre amount comes from Params.
	 */
	private void createDialogNotOnlyWinner(){	
		final HashMap<String,Object> winner = mParams.winner;
				
		dialog().setContentView(R.layout.winners_lotto_window);
		Button cancel_button = (Button)dialog().findViewById(R.id.buttoncancel);
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								actionCancel();					
							}
						});	                  
		            }
		        });	
		
		cancel_button = (Button)dialog().findViewById(R.id.buttonclose);
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								actionCancel();					
							}
						});	                  
		            }
		        });

		  
		TextView text_name_in_cell= (TextView)dialog().findViewById(R.id.text_name_char_cell);
		Button avatar = (Button)dialog().findViewById(R.id.face_char_cell);
		TextView textView2 = (TextView)dialog().findViewById(R.id.textView2);

		text_name_in_cell.setText((String)winner.get("name"));
		
		// Unboxing the cast throws if "exp" is missing (null) or is not a Long, for example a
		// String.
		long expLong = (Long)winner.get("exp");
		textView2.setText(String.valueOf(ServiceLocator.getProfileState().expToLevel(expLong)));		
		avatar.setBackgroundResource(WindowUtils.avatarId((String)winner.get("avatarID")));		
		
		Button exp = (Button)dialog().findViewById(R.id.Button1);
		TextView piast = (TextView)dialog().findViewById(R.id.textView1);
		piast.setText(String.valueOf(mParams.piastre));
		
		ImageView image = (ImageView)dialog().findViewById(R.id.rollercoaster);
        
        int reward = mParams.reward;
		
		// The reward button dismisses by jumping to the winner's island through onGotoFriend,
		// using the map's "uid".
		Button exit_button = (Button)dialog().findViewById(R.id.reward_btn);
		exit_button.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {							
								onGotoFriend((String)winner.get("uid"));	
							}
						});	                  
		            }
		        });
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				appear();	
			}
		});
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {					
			@Override
			public void onDismiss(DialogInterface arg0) {
				showed = false;
				LotteryWindowWinners.this.discard();
			}
		});
		
		dialog().show();
	}
	
	private LotteryWindowWinners(HashMap<String,Object>winner,String ticketID,long piastre,int reward){
		// mParams is assigned before createDialog because createLandScapeDialog and both builders
		// read it.
		mParams = new Params(winner,ticketID,piastre,reward);
		createDialog();
	}

	private LotteryWindowWinners(HashMap<String,Object>winner){
		mParams = new Params(winner);
		createDialog();
	}
	
	
	/**
	 * Inflates a reward_cell and shows only the prize parts present in cellData: money when
	 * "prizeMoney2" is non-null, and each building slot when its name is non-empty.
	 */
	private View getView(HashMap<String, Object> cellData){


		final HashMap<String, Object> data = cellData;


		Context context=CCDirector.sharedDirector().getActivity().getApplicationContext();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cell_layout =(RelativeLayout) inflater.inflate(R.layout.reward_cell, null,false);


		ImageView reward_img1 = (ImageView)cell_layout.findViewById(R.id.ImageView1);

		RelativeLayout piastres = (RelativeLayout)cell_layout.findViewById(R.id.money2_layout);
		// All optional parts start hidden, so a map with no prize keys yields an empty cell.
		piastres.setVisibility(View.GONE);

		TextView textView = (TextView)cell_layout.findViewById(R.id.textView1);
		// The String cast throws ClassCastException if the value is present but not a String.
		if ((String)data.get("prizeMoney2")!=null){
			piastres.setVisibility(View.VISIBLE);
			textView.setText(String.valueOf(data.get("prizeMoney2")));      
		}


		RelativeLayout reward1 = (RelativeLayout)cell_layout.findViewById(R.id.reward_layout);
		RelativeLayout reward2 = (RelativeLayout)cell_layout.findViewById(R.id.reward_layout_2);
		ImageView reward1_image = (ImageView)cell_layout.findViewById(R.id.rollercoaster);
		ImageView reward2_image = (ImageView)cell_layout.findViewById(R.id.ImageView02);

		reward1.setVisibility(View.GONE);
		reward2.setVisibility(View.GONE);

		if (data.get("prizeBuilding1")!=null && ((String)data.get("prizeBuilding1")).length()!=0){
			reward1.setVisibility(View.VISIBLE);
			try {			
				// Image path is built from the name; for example, prizeBuilding1 "tower" loads
				// "lottery/tower.png".
				reward1_image.setImageBitmap(ServiceLocator.getContentService().getImage("lottery/"+(String)data.get("prizeBuilding1")+".png"));
			} catch (Exception e) 
			{
				// A failed load only logs; the slot stays visible without its picture.
				Log.e("LotteryWindowWinners", "icon lost");
			}
		}

		if ((data.get("prizeBuilding2")!=null)&& ((String)data.get("prizeBuilding2")).length()!=0){
			reward2.setVisibility(View.VISIBLE);
			try {			
				reward2_image.setImageBitmap(ServiceLocator.getContentService().getImage("lottery/"+(String)data.get("prizeBuilding2")+".png"));
			} catch (Exception e) 
			{
				Log.e("LotteryWindowWinners", "icon lost2");
			}
		}

		// Looked up in the dialog, not in cell_layout, so this replaces any listener already on
		// the dialog's reward_btn.
		Button ok = (Button)dialog().findViewById(R.id.reward_btn);
		ok.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {							
								onGotoFriend((String)data.get("uid"));	
							}
						});	                  
		            }
		        });


		return cell_layout;
	}
	
	/**
	 * Runs on the GL thread when triggered by buttons; dismissing fires the dismiss listener,
	 * which resets showed.
	 */
	public void actionCancel()
	{				
		SoundSystem.playSound(R.raw.mouse_click);	
		dialog().dismiss();
	}

	/**
	 * Starts the visit first, then dismisses, which also clears showed and discards this window.
	 */
	private void onGotoFriend(String uid)
	{
		ServiceLocator.getGameService().gotoPlayer(uid);
		dialog().dismiss();
	}
	
	private Params mParams;
}
