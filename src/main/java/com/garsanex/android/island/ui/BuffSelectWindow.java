/*
 * Shows a dialog listing every buff of one group as a row, where the player can pay to hire a
 * specialist for a buff and watch the remaining time of one that is running. show() checks and
 * sets the static showed flag, then builds the window on the UI thread. createLandScapeDialog
 * inflates one row per buff through getView, which records the row index and buff name in
 * buffsIndex, and then starts a one-second timer. Each tick calls updateView for the rows in
 * inProgress; when a buff has ended it is removed and updateAllView redraws every row. Dismissing
 * the dialog clears showed, stops the timer and runs the caller's delegate on the OpenGL thread.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Each instance serves one showing of the dialog; while the static showed flag is true, show()
 * refuses to open another.
 */
public class BuffSelectWindow extends WindowDialog
{
	public static void show(final String _buffGroupName)
	{
		// Shows the window with no callback on dismissal.
		show(_buffGroupName, null);
	}
	
	/**
	 * showed is set before posting, so a second call made before the posted Runnable runs is
	 * already refused; only onDialogDismiss or initDialogFail clear it again.
	 */
	public static void show(final String _buffGroupName, final WindowUtils.CallbackDelegate delegate)
	{               
		if (showed)
			return;
		
		showed = true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
			@Override
			public void run()
			{
				// The constructor starts the dialog through createDialog, so the local reference
				// is not used further.
				BuffSelectWindow window = new BuffSelectWindow(_buffGroupName, delegate);
				return;
			}});		
	}


	/**
	 * Carries the constructor arguments to createLandScapeDialog, which reads them from mParams.
	 */
	private class Params
	{
		public String _buffGroupName;
		public WindowUtils.CallbackDelegate delegate;
		
		public Params(String buffGroupName, WindowUtils.CallbackDelegate _delegate)
		{
			_buffGroupName = buffGroupName;
			delegate = _delegate;
		}
	}


	private static WindowUtils.CallbackDelegate sDelegate;
	/**
	 * Static, so it spans instances: true from show() until the dialog is dismissed or fails to
	 * initialise.
	 */
	private static boolean showed = false;

	/**
	 * Holds the rows; a row's child index equals its position in the group list, which is the key
	 * used in buffsIndex and inProgress.
	 */
	private LinearLayout itemsLayout;
	/**
	 * Single-thread timer, created in startTimer and shut down in onDialogDismiss.
	 */
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Row indices, as strings, whose countdown updateView refreshes each second; the hire handlers
	 * and getView replace its contents with one index.
	 */
	private HashSet<String> 			inProgress = new HashSet<String>();
	/**
	 * Maps a row index string to its buff name; getView fills it and updateAllView and updateView
	 * read it.
	 */
	private HashMap<String, Object>		buffsIndex = new HashMap<String, Object>();

	/**
	 * Scale factor for the currency icons; for example, a 20-pixel icon at density 1.5 becomes 30
	 * pixels.
	 */
	float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
	
	public Params mParams;

	private BuffsManager mBuffManager = ServiceLocator.getProfileState().getBuffsManager();

	public BuffSelectWindow(String buffGroupName, WindowUtils.CallbackDelegate delegate)
	{
		// Must be assigned before createDialog, because createLandScapeDialog reads the group name
		// and delegate from mParams.
		mParams = new Params(buffGroupName, delegate);

		createDialog();
	}

	/**
	 * True when the bonus value for the buff parameter equals, by ==, the value for the named
	 * buff.
	 */
	private  boolean isBuffinProgress(String buffName, String buffParam)
	{
		return ServiceLocator.getBonuses().valueForBuffParam(buffParam) == ServiceLocator.getBonuses().valueForBonus(buffName);
	}

	/**
	 * Asks the profile whether the negated cost can be applied in the buff's currency; for a
	 * money1 cost of 50 it checks canApplyMoney1(-50). Any other money type counts as affordable.
	 */
	private  boolean canApplyMoney(String buffName)
	{
		String moneyType = mBuffManager.getMoneyType(buffName);
		int summ = mBuffManager.getMoneyForBuff(buffName);
		if (moneyType.equals("money2")) {

			return ServiceLocator.getProfileState().canApplyMoney2(-summ);
		} else if (moneyType.equals("money1")) {
			return ServiceLocator.getProfileState().canApplyMoney1(-summ);
		}
		return true;
	}

	/**
	 * Deducts the cost by applying its negative, and logs only money2 spending as an event; any
	 * other money type changes nothing. The hire handlers call canApplyMoney first.
	 */
	private void applyMoney(String buffName)
	{
		String moneyType = mBuffManager.getMoneyType(buffName);
		int summ = mBuffManager.getMoneyForBuff(buffName);
		if (moneyType.equals("money2")) {
			ServiceLocator.getProfileState().applyMoney2(-summ);
			LogManager.instance().logEvent("egi", "type", "buff", "cost", summ, "itemId", buffName);
		}else if (moneyType.equals("money1")) {
			ServiceLocator.getProfileState().applyMoney1(-summ);
		}
	}


	/**
	 * Builds the row for the buff at position _index: worker icon, title, description, price or
	 * countdown, and a hire button whose handlers pay, add the buff and redraw all rows. It stores
	 * the index in buffsIndex, and for a running buff makes that index the only entry in
	 * inProgress so the timer refreshes it.
	 */
	private View getView(final String _buffName, final int _index)
	{
		LayoutInflater inflater   = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rowView     = (RelativeLayout) inflater.inflate(R.layout.buff_select_item_view, null,false);

		final TextView		   titleText = (TextView) rowView.findViewById(R.id.titleText);
		TextView		   descText = (TextView) rowView.findViewById(R.id.descText);
		final RelativeLayout   greenlentLayout = (RelativeLayout) rowView.findViewById(R.id.greenlentLayout);
		final RelativeLayout   buttonLayout = (RelativeLayout) rowView.findViewById(R.id.buttonLayout);
		final TextView		   countText = (TextView) rowView.findViewById(R.id.countTextView);
		final ImageView		   dollarSmallIcon = (ImageView) rowView.findViewById(R.id.dollarSmallIcon);

		RelativeLayout		   npcIcon = (RelativeLayout) rowView.findViewById(R.id.npcIcon); 

		String type = BuffsManager.getTypeForBuff(_buffName);
		prepareBuffCell(npcIcon, type, BuffsManager.getInfoForBuff(_buffName));

		String moneyType = mBuffManager.getMoneyType(_buffName);
		int summ = mBuffManager.getMoneyForBuff(_buffName);
		String titleApply = Game.getStringById(R.string.buff_employee_block_title);
		String msgApply = Game.getStringById(R.string.buff_employer_apply_text);
		String yesApply	= Game.getStringById(R.string.workerHiredText);
		String symbol = null;
		if (moneyType.equals("money1")) {
			symbol = "$";
		} else if (moneyType.equals("money2")) {
			symbol = "€";
		}
		// The price is the currency symbol followed by the amount; a money1 cost of 250 puts $250
		// into the confirmation message.
		String msg = String.format(msgApply, symbol + String.valueOf(summ));

		// Confirmation used after the same-type warning. It pays, adds the buff with false as the
		// second argument, makes this row the only one the timer tracks and redraws every row. If
		// the player cannot pay, it shows a not-enough-money alert for the matching currency
		// instead.
		AlertLayer.OnClickListener ok = new AlertLayer.OnClickListener() {
			public void onClick() {
				if (canApplyMoney(_buffName)) {
					applyMoney(_buffName);
					mBuffManager.addBuffs(_buffName, false);
					inProgress.clear();
					inProgress.add(String.valueOf(_index));
					updateAllView();
				} else {
					if (mBuffManager.getMoneyType(_buffName).equals("money1")) {
						WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
					} else if (mBuffManager.getMoneyType(_buffName).equals("money2")) {
						WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
					}
				}
			}
		};
		
		// Confirmation used when no specialist of the same type is active; it differs from ok only
		// in calling the one-argument addBuffs.
		AlertLayer.OnClickListener no = new AlertLayer.OnClickListener() {
			public void onClick() {
				if (canApplyMoney(_buffName)) {
					applyMoney(_buffName);
					mBuffManager.addBuffs(_buffName);
					inProgress.clear();
					inProgress.add(String.valueOf(_index));
					updateAllView();
				} else {
					if (mBuffManager.getMoneyType(_buffName).equals("money1")) {
						WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
					} else if (mBuffManager.getMoneyType(_buffName).equals("money2")) {
						WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
					}
				}
			}
		};
		
		// Tapping does nothing while the buff is still running; an expired entry not yet removed
		// is removed first, so the row can be hired again.
		buttonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				removeIfExpired(_buffName);
				if(!mBuffManager.getBuffs().containsKey(_buffName)) 
				{
					// Name of an active buff of the same type, used to fill the warning text.
					String specOld = mBuffManager.isBuffWithSameTypeInActive(type);
					// a specialist of the same type is already working: warn before hiring
					if(type != null && specOld != "" )
					{
						String titleHireSame = Game.getStringById(R.string.warningTitleText);
						String txtHireSame = Game.getStringById("hireSameSpecialist");
						String Yes = Game.getStringById("butHireText");


						// The warning names both the new specialist and the one already working,
						// each looked up as its buff name plus _specialist.
						String msgHireSame = String.format(txtHireSame, Game.getStringById(_buffName + "_specialist"), Game.getStringById(specOld + "_specialist"));
						// Choosing to hire anyway opens the normal payment confirmation, which
						// then runs ok.
						AlertLayer.OnClickListener ignore = new AlertLayer.OnClickListener() {
							public void onClick() {
								AlertLayer.showAlert(titleApply, msg, yesApply,ok ,null,null);
								return;
							}
						};
						AlertLayer.showAlert(titleHireSame, msgHireSame, Yes, ignore,null,null);
						// Returns so that the plain confirmation below does not open as well.
						return;
					}
					AlertLayer.showAlert(titleApply, msg, yesApply, no ,null,null);	

				}
			}
		});


		// There are three display states: running (countdown, green layer, brown pane), recorded
		// but expired (price and hire button), and not recorded (price and hire button).
		if(mBuffManager.getBuffs().containsKey(_buffName)) 
		{
			// timeEnd and currTime are both in seconds, since the current time is divided from
			// milliseconds by 1000 before they are compared.
			long timeEnd = AndroidHelpers.getLongValue(((HashMap<String, Object>)mBuffManager.getBuffs().get(_buffName)).get("timeEnd"));
			long currTime = System.currentTimeMillis() / 1000;

			if (timeEnd > currTime) {
				// For example, a timeEnd 3600 seconds ahead of now gives a timeDelta of 3600,
				// which timeStrSecond formats for the remaining-time text.
				int timeDelta = (int)(timeEnd - (System.currentTimeMillis() / 1000));
				countText.setText(Game.getStringById("remain") + ": " + Helpers.timeStrSecond(timeDelta));
				greenlentLayout.setVisibility(View.VISIBLE);
				buttonLayout.setBackgroundResource(R.drawable.quest_brown_pane_bg);
				inProgress.clear();
				inProgress.add(String.valueOf(_index));
			} else {
				int money = mBuffManager.getMoneyForBuff(_buffName);
				countText.setText(Game.getStringById("butHireTextBy") + " " + String.valueOf(money));
				dollarSmallIcon.setVisibility(View.VISIBLE);
				greenlentLayout.setVisibility(View.INVISIBLE);
				// Errors while loading or scaling the icon are swallowed, and the icon view is
				// then left unchanged.
				Bitmap bigImg = null;
				try
				{
					if(mBuffManager.getMoneyType(_buffName).equals("money1"))
					{
						bigImg = ServiceLocator.getContentService().getImage("icons/building/cash.png");

						// Scaled by density so the icon keeps its size across screens.
						bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
					}
					else if(mBuffManager.getMoneyType(_buffName).equals("money2"))
					{
						bigImg = ServiceLocator.getContentService().getImage("icons/building/cash_piaster.png");

						bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
					}
				}
				catch(Exception exc)
				{

				}
				if(bigImg != null)
					dollarSmallIcon.setImageBitmap(bigImg);	

				buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
			}
		}
		else
		{
			int money = mBuffManager.getMoneyForBuff(_buffName);
			countText.setText(Game.getStringById("butHireTextBy") + " " + String.valueOf(money));
			dollarSmallIcon.setVisibility(View.VISIBLE);
			greenlentLayout.setVisibility(View.INVISIBLE);
			Bitmap bigImg = null;
			try
			{
				if(mBuffManager.getMoneyType(_buffName).equals("money1"))
				{
					bigImg = ServiceLocator.getContentService().getImage("icons/building/cash.png");

					bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
				}
				else if(mBuffManager.getMoneyType(_buffName).equals("money2"))
				{
					bigImg = ServiceLocator.getContentService().getImage("icons/building/cash_piaster.png");

					bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
				}
			}
			catch(Exception exc)
			{

			}
			if(bigImg != null)
				dollarSmallIcon.setImageBitmap(bigImg);		

			buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
		}
		// Stored for every row, so the redraw and timer code can map a child index back to its
		// buff.
		buffsIndex.put(String.valueOf(_index), _buffName);

		titleText.setText(Game.getStringById(_buffName + "_specialist"));

		// The work duration from getTimeForBuff is cast to int and formatted by timeStrSecond.
		String timeStr = String.format(Game.getStringById(R.string.specialist_time_work), Helpers.timeStrSecond((int)mBuffManager.getTimeForBuff(_buffName)));
		// The description is parsed as HTML so that the break tag puts the duration on its own
		// line.
		descText.setText(Html.fromHtml(mBuffManager.getBuffDesc(_buffName) + "<br />" + timeStr));

		return rowView;
	}
	
	/**
	 * The showed check makes a repeated dismissal do nothing. Shutting down the executor stops
	 * ticks from posting updates to a closed dialog's rows.
	 */
	private void onDialogDismiss()
	{
		if(!showed)
			return;
		
		showed = false;
		shutdownExecutor();
		discard();
	}
	
	/**
	 * Ticks every second after a one-second delay on the executor thread, but only posts
	 * updateView to the UI thread, because it changes views.
	 */
	private void startTimer()
	{
		executor = new ScheduledThreadPoolExecutor(1);

		executor.scheduleAtFixedRate( new Runnable() {

			@Override
			public void run() 
			{
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
					@Override
					public void run()
					{
						updateView();
					}});
			}			
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Refreshes the content and handlers of every recorded row in place from the current buff
	 * state, reusing the row views found by index instead of inflating new ones. It runs after a
	 * hire and when the timer sees a buff end. Unlike getView, it leaves inProgress alone; the
	 * hire handlers set it before calling here.
	 */
	private void updateAllView()
	{
		for (final String tmpKey: buffsIndex.keySet()) {
			// The key is the row index as a string, so converting it to int selects the matching
			// child view.
			View rowView   = itemsLayout.getChildAt(AndroidHelpers.getIntValue(tmpKey));
			final String _buffName 	= (String)buffsIndex.get(tmpKey);
			final String type 		= BuffsManager.getTypeForBuff(_buffName);
			final HashMap<String, Object> info = BuffsManager.getInfoForBuff(_buffName);

				
			final TextView			titleText = (TextView) rowView.findViewById(R.id.titleText);
			TextView				descText = (TextView) rowView.findViewById(R.id.descText);
			final RelativeLayout	greenlentLayout = (RelativeLayout) rowView.findViewById(R.id.greenlentLayout);
			final RelativeLayout	buttonLayout = (RelativeLayout) rowView.findViewById(R.id.buttonLayout);
			final TextView			countText = (TextView) rowView.findViewById(R.id.countTextView);
			final ImageView		   dollarSmallIcon = (ImageView) rowView.findViewById(R.id.dollarSmallIcon);

			RelativeLayout		   npcIcon = (RelativeLayout) rowView.findViewById(R.id.npcIcon); 
			// The worker image is redrawn too, because the buff's info can change after a hire.
			prepareBuffCell(npcIcon, type, info);

			String moneyType = mBuffManager.getMoneyType(_buffName);
			int summ = mBuffManager.getMoneyForBuff(_buffName);
			String titleApply = Game.getStringById(R.string.buff_employee_block_title);
			String msgApply = Game.getStringById(R.string.buff_employer_apply_text);
			String yesApply	= Game.getStringById(R.string.workerHiredText);
			String symbol = null;
			if (moneyType.equals("money1")) {
				symbol = "$";
			} else if (moneyType.equals("money2")) {
				symbol = "€";
			}
			String msg = String.format(msgApply, symbol + String.valueOf(summ));

			AlertLayer.OnClickListener ok = new AlertLayer.OnClickListener() {
				public void onClick() {
					if (canApplyMoney(_buffName)) {
						applyMoney(_buffName);
						mBuffManager.addBuffs(_buffName, false);
						inProgress.clear();
						// tmpKey already is the index string, so the entry matches the one getView
						// stored.
						inProgress.add(String.valueOf(tmpKey));
						updateAllView();
					} else {
						if (mBuffManager.getMoneyType(_buffName).equals("money1")) {
							WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
						} else if (mBuffManager.getMoneyType(_buffName).equals("money2")) {
							WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
						}
					}
				}
			};

			AlertLayer.OnClickListener no = new AlertLayer.OnClickListener() {
				public void onClick() {
					if (canApplyMoney(_buffName)) {
						applyMoney(_buffName);
						mBuffManager.addBuffs(_buffName);
						inProgress.clear();
						inProgress.add(String.valueOf(tmpKey));
						updateAllView();
					} else {
						if (mBuffManager.getMoneyType(_buffName).equals("money1")) {
							WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
						} else if (mBuffManager.getMoneyType(_buffName).equals("money2")) {
							WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
						}
					}
				}
			};


			buttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeIfExpired(_buffName);
					if(!mBuffManager.getBuffs().containsKey(_buffName)) 
					{ 
						String specOld = mBuffManager.isBuffWithSameTypeInActive(type);
						// a specialist of the same type is already working: warn before hiring
						if(type != null && specOld != "" )
						{
							String titleHireSame = Game.getStringById(R.string.warningTitleText);
							String txtHireSame = Game.getStringById("hireSameSpecialist");
							String Yes = Game.getStringById("butHireText");


							String msgHireSame = String.format(txtHireSame, Game.getStringById(_buffName + "_specialist"), Game.getStringById(specOld + "_specialist"));
							AlertLayer.OnClickListener ignore = new AlertLayer.OnClickListener() {
								public void onClick() {
									AlertLayer.showAlert(titleApply, msg, yesApply,ok ,null,null);
									return;
								}
							};
							AlertLayer.showAlert(titleHireSame, msgHireSame, Yes, ignore,null,null);
							return;
						}
						AlertLayer.showAlert(titleApply, msg, yesApply, no ,null,null);	
						
					}
				}
			});

			if(mBuffManager.getBuffs().containsKey(_buffName)) 
			{
				long timeEnd = AndroidHelpers.getLongValue(((HashMap<String, Object>)mBuffManager.getBuffs().get(_buffName)).get("timeEnd"));
				long currTime = System.currentTimeMillis() / 1000;

				if (timeEnd > currTime) {
					int timeDelta = (int)(timeEnd - (System.currentTimeMillis() / 1000));
					countText.setText(Game.getStringById("remain") + ": " + Helpers.timeStrSecond(timeDelta));
					// The price icon is taken out of the layout while the countdown shows.
					dollarSmallIcon.setVisibility(View.GONE);
					greenlentLayout.setVisibility(View.VISIBLE);
					buttonLayout.setBackgroundResource(R.drawable.quest_brown_pane_bg);
				} else {
					int money = mBuffManager.getMoneyForBuff(_buffName);
					countText.setText(Game.getStringById("butHireTextBy") + " " + String.valueOf(money));
					dollarSmallIcon.setVisibility(View.VISIBLE);
					greenlentLayout.setVisibility(View.INVISIBLE);
					Bitmap bigImg = null;
					try
					{
						if(mBuffManager.getMoneyType(_buffName).equals("money1"))
						{
							bigImg = ServiceLocator.getContentService().getImage("icons/building/cash.png");

							bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
						}
						else if(mBuffManager.getMoneyType(_buffName).equals("money2"))
						{
							bigImg = ServiceLocator.getContentService().getImage("icons/building/cash_piaster.png");

							bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
						}
					}
					catch(Exception exc)
					{

					}
					if(bigImg != null)
						dollarSmallIcon.setImageBitmap(bigImg);		

					buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
				}
			}
			else
			{
				int money = mBuffManager.getMoneyForBuff(_buffName);
				countText.setText(Game.getStringById("butHireTextBy") + " " + String.valueOf(money));
				dollarSmallIcon.setVisibility(View.VISIBLE);
				greenlentLayout.setVisibility(View.INVISIBLE);
				
				Bitmap bigImg = null;
				try
				{
					if(mBuffManager.getMoneyType(_buffName).equals("money1"))
					{
						bigImg = ServiceLocator.getContentService().getImage("icons/building/cash.png");

						bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
					}
					else if(mBuffManager.getMoneyType(_buffName).equals("money2"))
					{
						bigImg = ServiceLocator.getContentService().getImage("icons/building/cash_piaster.png");

						bigImg = Bitmap.createScaledBitmap(bigImg, (int) (bigImg.getWidth() * density), (int) (bigImg.getHeight() * density), true);
					}
				}
				catch(Exception exc)
				{

				}
				if(bigImg != null)
					dollarSmallIcon.setImageBitmap(bigImg);		

				buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
			}

			titleText.setText(Game.getStringById(_buffName + "_specialist"));

			String timeStr = String.format(Game.getStringById(R.string.specialist_time_work), Helpers.timeStrSecond((int)mBuffManager.getTimeForBuff(_buffName)));
			descText.setText(Html.fromHtml(mBuffManager.getBuffDesc(_buffName) + "<br/>" + timeStr));

			// Asks for a new layout pass, since the text and visibility in the row may have
			// changed size.
			rowView.requestLayout();
		}
	}
	/**
	 * Runs each second on the UI thread and refreshes the countdown of each tracked row. When a
	 * buff's end time is no longer ahead of now, it removes the buff and redraws all rows, so the
	 * row goes back to its hire state. Rows whose buff is no longer recorded are skipped.
	 */
	private void updateView()
	{
		Iterator<String> iter = inProgress.iterator();
		String _buffName = null;
		String index = null;

		while(iter.hasNext())
		{  
			index = iter.next(); 

			View rowView   = itemsLayout.getChildAt(AndroidHelpers.getIntValue(index));
			_buffName = (String)buffsIndex.get(index);
			TextView countText = (TextView) rowView.findViewById(R.id.countTextView);
			if(mBuffManager.getBuffs().containsKey(_buffName))
			{

				long timeEnd = AndroidHelpers.getLongValue(((HashMap<String, Object>)mBuffManager.getBuffs().get(_buffName)).get("timeEnd"));
				long currTime = System.currentTimeMillis() / 1000;

				if (timeEnd > currTime) {
					int timeDelta = (int)(timeEnd - (System.currentTimeMillis() / 1000));
					countText.setText(Game.getStringById("remain") + ": " + Helpers.timeStrSecond(timeDelta));
				} 
				else 
				{
					mBuffManager.removeBuffs(_buffName, false);
					updateAllView();
				}
			}           
		}
	} 

	/**
	 * A timeEnd equal to the current second counts as expired here, which matches the countdown
	 * code treating only timeEnd greater than now as running.
	 */
	private void removeIfExpired(String buffName) {
		if (mBuffManager.getBuffs().containsKey(buffName)
				&& AndroidHelpers.getLongValue(((HashMap<String, Object>)mBuffManager.getBuffs().get(buffName)).get("timeEnd")) <= System.currentTimeMillis() / 1000)
			mBuffManager.removeBuffs(buffName, false);
	}

	/**
	 * shutdown keeps new ticks from starting, and clearing the field makes a second call do
	 * nothing.
	 */
	private void shutdownExecutor() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}  

	/**
	 * Draws the shop border and the sign for the buff type. Each type picks at most one sign,
	 * checked in the order profit, energy, staff, exp; any other type leaves the sign empty. type
	 * must not be null, since equals is called on it. It then draws the worker images.
	 */
	private void prepareBuffCell(RelativeLayout layout ,String type, HashMap<String, Object> info)
	{
		ImageView frame_img = (ImageView)layout.findViewById( R.id.frame);
		ImageView sign_img = (ImageView)layout.findViewById( R.id.sign);
		
		Bitmap  frame_bmp  =  BitmapHelpers.readBitmapfromAssets("icons/resources/blueprint/shop_border.png");

		Bitmap  profit_bmp = null;
		Bitmap  energy_bmp = null;
		Bitmap  staff_bmp=null;
		Bitmap  exp_bmp=null;

		if (type.equals("profit"))
			profit_bmp = BitmapHelpers.readBitmapfromAssets("icons/building/cash.png");
		
		if (type.equals("energy")) 
			energy_bmp = BitmapHelpers.readBitmapfromAssets("icons/building/energy_use.png");
		
		if (type.equals("staff")) 
			staff_bmp = BitmapHelpers.readBitmapfromAssets("icons/building/staff.png");
			
		if(type.equals("exp"))
			exp_bmp = BitmapHelpers.readBitmapfromAssets("icons/building/exp.png");
		
		Bitmap  sign_bmp = profit_bmp;

		if(sign_bmp == null)
			sign_bmp = energy_bmp;

		if(sign_bmp == null)
			sign_bmp = staff_bmp;

		if(sign_bmp == null)
			sign_bmp = exp_bmp;

		frame_img.setImageBitmap(frame_bmp);
		sign_img.setImageBitmap(sign_bmp);

		updateBuffWorker(layout, type, info);  
	}

	/**
	 * Picks the worker and background images from info: no info gives the no-buff worker without a
	 * background; level 0 or a missing level gives worker_<type>_back alone; level 2 with type
	 * energy puts buff_2_back.png behind worker_energy.png.
	 */
	private void updateBuffWorker(RelativeLayout layout ,String type, HashMap<String, Object> info)
	{
		ImageView back_img = (ImageView)layout.findViewById( R.id.background);
		ImageView work_img = (ImageView)layout.findViewById( R.id.worker);

		int level = 0;

		if(info!=null && info.containsKey("level")) 
			level = AndroidHelpers.getIntValue(info.get("level"));

		Bitmap  work_bmp  = null;
		Bitmap  back_bmp  = null;

		if(info == null)
		{
			work_bmp  =  BitmapHelpers.readBitmapfromAssets("icons/buff/worker_nobuff.png");
			back_bmp  = null;
		}
		else
		{
			if(level == 0)
			{
				work_bmp  =  BitmapHelpers.readBitmapfromAssets(String.format("icons/buff/worker_%s_back.png", type));
				back_bmp  = null;
			}
			else
			{
				back_bmp  =  BitmapHelpers.readBitmapfromAssets(String.format("icons/buff/buff_%d_back.png",level));
				work_bmp  =  BitmapHelpers.readBitmapfromAssets(String.format("icons/buff/worker_%s.png", type));
			}
		}

		back_img.setImageBitmap(back_bmp);
		work_img.setImageBitmap(work_bmp);
	}

	/**
	 * Clears showed so that a later show() is not blocked when the dialog could not be created.
	 */
	@Override
	public void initDialogFail()
	{
		super.initDialogFail();
		showed = false;
	}

	/**
	 * Builds the dialog: layout, dismiss and button handlers, and one row per buff in the group,
	 * then starts the timer and shows the dialog.
	 */
	@Override
	public void createLandScapeDialog()
	{
		final String buffGroupName  = mParams._buffGroupName;

		final WindowUtils.CallbackDelegate delegate = mParams.delegate;

		dialog().setContentView(R.layout.buff_select_view);

		itemsLayout = (LinearLayout) dialog().findViewById(R.id.itemsLayout);

		dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){

			public void onDismiss(DialogInterface arg0) 
			{
				// The dismiss listener runs on the UI thread; cleanup and the caller's delegate
				// are queued onto the OpenGL thread instead.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {					
					@Override
					public void run() {
						onDialogDismiss();
						if (delegate != null)
							delegate.call();
					}
				});
			}			
		});

		Button button_close = (Button) dialog().findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				// Cancelling dismisses the dialog, so cleanup happens in the dismiss listener.
				dialog().cancel();

			}
		});

		Button build_but = (Button) dialog().findViewById(R.id.build_but);
		build_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				// Behaves the same as the close button.
				dialog().cancel();
			}
		});


		// Each entry is a map whose first key is taken as the buff name; its position i becomes
		// the row index used everywhere else.
		ArrayList<Object> categoryBuffs = BuffsManager.getBuffsArrayNameForParam(buffGroupName);
		ArrayList<String> allParams =  new ArrayList<String>();
		for(int i = 0; i < categoryBuffs.size(); i++)
		{
			HashMap<String, Object> buffParams   = (HashMap<String, Object>)categoryBuffs.get(i);
			String 					buffName 	 = buffParams.keySet().toArray()[0].toString();
			allParams.add(buffName);

			View rowView = getView(buffName, i);
			itemsLayout.addView(rowView);
		}

		// The timer starts only after all rows exist, so every index it reads has a child view.
		startTimer();
		dialog().show();
	}
}
