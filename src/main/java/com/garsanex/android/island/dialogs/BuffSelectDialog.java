/*
 * Shows a dialog listing every buff of one type as a row the player can hire with money1 or
 * money2, with a per-second countdown for a running buff. The static show method sets the shown
 * flag and posts construction; the constructor builds one row per buff with createItemView,
 * records each row's position and buff id, starts a one-second timer and shows the dialog. A
 * successful hire pays through payCost, applies or replaces the buff in BuffManager, marks that
 * row as pending and rebinds all rows with refreshItems. Each timer tick runs updateCountdowns,
 * which rewrites pending rows' remaining time and removes a buff once its timeEnd passes.
 * Dismissing the dialog clears the flag, stops the timer and then calls the caller's callback.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.BuffManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class BuffSelectDialog
{
	// Keeps a second dialog from being opened while one is already showing
	private static boolean shown = false;
	private Dialog dialog;
	/**
	 * Holds one row per buff; a row's child index is the position used as its key in
	 * itemIdsByPosition and pendingIds.
	 */
	private LinearLayout itemsLayout;
	// Item positions whose countdown text is refreshed by the timer
	private HashSet<String> pendingIds = new HashSet<String>(); 
	/**
	 * Maps a position, stored as a decimal string such as "0" or "3", to the buff id shown in that
	 * row; refreshItems and updateCountdowns turn the key back into a child index of itemsLayout.
	 */
	private HashMap<String, Object> itemIdsByPosition = new HashMap<String, Object>();
	/**
	 * Single-thread scheduler created by startTimer and shut down and cleared by stopTimer.
	 */
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Scale factor for the currency icons: with a density of 2.0, a 20x20 bitmap is drawn at
	 * 40x40.
	 */
	float density = c.h().b().getResources().getDisplayMetrics().density;
	
	/**
	 * Read once when the dialog is built; every price check, payment and buff change in this
	 * dialog goes through this manager.
	 */
	private BuffManager hireManager = ServiceLocator.getUserProfile().getBuffManager();
	
	/**
	 * Builds the rows, starts the timer and shows the dialog; show is the entry point that sets
	 * the shown flag this class clears on dismissal.
	 */
	public BuffSelectDialog(String buffType, final WindowUtils.SimpleCallback callback)
	{
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.buff_select_view);
		
		itemsLayout = (LinearLayout)dialog.findViewById(R.id.itemsLayout);
		
		// Both buttons below cancel the dialog, and cancelling dismisses it, so this listener runs
		// however the dialog is closed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				c.h().f().a(new Runnable()
				{				
					@Override
					public void run()
					{
						// onDismissed runs before callback.onConfirm, so the flag is cleared and
						// the timer stopped before the caller reacts to the close.
						BuffSelectDialog.this.onDismissed();
						callback.onConfirm();
					}
				});
			}
		});
		
		Button button = (Button)dialog.findViewById(R.id.button_close);
		button.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				dialog.cancel();
			}
		});
		
		// This button closes the dialog like the close button; hiring happens only through each
		// row's own button.
		button = (Button)dialog.findViewById(R.id.build_but);
		button.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				dialog.cancel();
			}
		});
		
		// Each element is a map; only the first key of its key set is used, as the buff id.
		ArrayList<Object> items = BuffManager.getSortedBuffsOfType(buffType);
		ArrayList<String> temp = new ArrayList<String>();
		
		for (int i=0; i < items.size(); i++)
		{
			String id = ((HashMap<String, Object>)items.get(i)).keySet().toArray()[0].toString();
			temp.add(id);
			
			// Rows are appended in order, so position i is the row's child index as long as
			// itemsLayout starts with no children.
			View v = createItemView(id, i);
			itemsLayout.addView(v);
		}
		
		// The first countdown update comes one second after the dialog is built.
		startTimer();
		
		dialog.show();
	}
	
	// The price is checked as a negative balance change
	private boolean canAfford(String buffId)
	{
		// A currency other than money1 or money2 matches neither test, so the buff counts as
		// affordable. Example: a money1 price of 50 asks canChangeMoney1(-50).
		String cur = hireManager.getPriceCurrency(buffId);
		int price = hireManager.getPrice(buffId);
		
		if (cur.equals("money2") && !ServiceLocator.getUserProfile().canChangeMoney2(-price))
			return false;
		else if (cur.equals("money1") && !ServiceLocator.getUserProfile().canChangeMoney1(-price))
			return false;
		
		return true;
	}
	
	/**
	 * Charges the buff's price in its currency; only money2 payments are logged as events, and any
	 * other currency is not charged.
	 */
	private void payCost(String buffId)
	{
		String cur = hireManager.getPriceCurrency(buffId);
		int price = hireManager.getPrice(buffId);
		
		if (cur.equals("money2"))
		{
			ServiceLocator.getUserProfile().changeMoney2(-price);
			EventLogger.getInstance().logEvent("egi", "type", "buff", "cost", price, "itemId", buffId);
		}
		else if (cur.equals("money1"))					
			ServiceLocator.getUserProfile().changeMoney1(-price);
	}
	
	/**
	 * Inflates one row, wires its hire button and sets its price or countdown from the buff's
	 * current state; position is the index the row will take in itemsLayout.
	 */
	private View createItemView(final String buffId, final int position)
	{
		LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.buff_select_item_view, null, false);
		
		TextView name = (TextView)view.findViewById(R.id.titleText);
		TextView desc = (TextView)view.findViewById(R.id.descText);
		
		RelativeLayout greenlentLayout = (RelativeLayout)view.findViewById(R.id.greenlentLayout);
		final RelativeLayout buttonLayout = (RelativeLayout)view.findViewById(R.id.buttonLayout);
		final TextView countTextView = (TextView)view.findViewById(R.id.countTextView);
		
		final ImageView dollar_icon = (ImageView)view.findViewById(R.id.dollarSmallIcon);
		
		final RelativeLayout npc = (RelativeLayout) view.findViewById(R.id.npcIcon);
		final String buffType = BuffManager.getBuffType(buffId);
		setNpcIcon(npc, buffType, BuffManager.getBuffConfig(buffId));
		
		
		final String moneyType = hireManager.getPriceCurrency(buffId);
		final int cost = hireManager.getPrice(buffId);
		
		final String title = IslandGameController.getLocalizedStringById(R.string.buff_employee_block_title);
		final String descTemplate = IslandGameController.getLocalizedStringById(R.string.buff_employer_apply_text);
		final String okButton = IslandGameController.getLocalizedStringById(R.string.workerHiredText);
		
		// Prefixes the cost with a symbol for its currency: a money1 cost of 300 becomes "$300" in
		// the description template.
		String costStr = null;
		if (moneyType.equals("money1")) costStr = "$"; 
		else if (moneyType.equals("money2")) costStr = "\u20AC";
		
		final String costText = String.format(descTemplate, costStr + String.valueOf(cost));
		
		// Used after the same-type warning is confirmed: it pays, then swaps this buff in through
		// replaceBuff instead of adding it next to the active one.
		final MessageDialog.Callback activateCallback = new MessageDialog.Callback()
		{
			@Override
			public void onClick()
			{
				if (canAfford(buffId))
				{
					payCost(buffId);
					hireManager.replaceBuff(buffId, false);
					
					// Only the row just hired keeps counting down; clearing drops any row that was
					// pending before.
					pendingIds.clear();
					pendingIds.add(String.valueOf(position));
					
					// Every row is rebound, not just this one, because replacing a buff can end
					// another row's active state.
					refreshItems();
				}
				else if (hireManager.getPriceCurrency(buffId).equals("money1"))
					WindowUtils.showNotEnoughMoneyDialog(0);
				else if (hireManager.getPriceCurrency(buffId).equals("money2"))
					WindowUtils.showNotEnoughMoneyDialog(1);
			}
		};
		
		// Used when no buff of this type is active: pays and adds the buff through applyBuff.
		final MessageDialog.Callback applyCallback = new MessageDialog.Callback()
		{
			@Override
			public void onClick()
			{
				if (canAfford(buffId))
				{
					payCost(buffId);
					hireManager.applyBuff(buffId);
					
					pendingIds.clear();
					pendingIds.add(String.valueOf(position));
					
					refreshItems();
				}
				else if (hireManager.getPriceCurrency(buffId).equals("money1"))
					WindowUtils.showNotEnoughMoneyDialog(0);
				else if (hireManager.getPriceCurrency(buffId).equals("money2"))
					WindowUtils.showNotEnoughMoneyDialog(1);
			}
		};
		
		buttonLayout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				// Clicks on a row whose buff is already active do nothing. An expired entry that
				// has not been removed yet is removed first, so the row can be hired again.
				removeIfExpired(buffId);
				if (!hireManager.getActiveBuffs().containsKey(buffId))
				{
					String hiredBuffId = hireManager.getActiveBuffIdOfType(buffType);					
					
					// With another buff of the same type active, the player first sees a warning
					// naming both specialists; confirming it opens the price dialog wired to
					// activateCallback.
					if (buffType != null && hiredBuffId != "")
					{
						String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
						String descTemplate = IslandGameController.getLocalizedString("hireSameSpecialist");
						String buttonText = IslandGameController.getLocalizedString("butHireText");
						String msg = String.format(descTemplate, 
								IslandGameController.getLocalizedString(buffId + "_specialist"), 
								IslandGameController.getLocalizedString(hiredBuffId + "_specialist"));
						MessageDialog.show(warningTitle, msg, buttonText, new MessageDialog.Callback()
						{
							@Override
							public void onClick()
							{
								MessageDialog.show(title, costText, okButton, activateCallback, null, null);
							}
						}, null, null);
					}
					else
					{
						MessageDialog.show(title, costText, okButton, applyCallback, null, null);
					}
				}
			}
		});
		
		// Three states: not active shows the price; active and still running shows the remaining
		// time on a brown background; active but past timeEnd shows the price as if not active.
		if (!hireManager.getActiveBuffs().containsKey(buffId))
		{
			int price = hireManager.getPrice(buffId);
			countTextView.setText(IslandGameController.getLocalizedString("butHireTextBy") + " " + String.valueOf(price));
			dollar_icon.setVisibility(View.VISIBLE);
			greenlentLayout.setVisibility(View.INVISIBLE);
			
			Bitmap dollar = null;
			
			try
			{
				if (hireManager.getPriceCurrency(buffId).equals("money1"))
				{
					dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash.png");			
					dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
				}
				else if (hireManager.getPriceCurrency(buffId).equals("money2"))
				{
					dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash_piaster.png");
					dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
				}
			}
			catch(Exception exception){}
			
			if (dollar != null) dollar_icon.setImageBitmap(dollar);
			
			buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
		}
		else
		{			
			long endTime = CommonUtils.toLong(((HashMap) hireManager.getActiveBuffs().get(buffId)).get("timeEnd"));
			
			// timeEnd is in seconds, so the current time is divided down from milliseconds.
			// Example: timeEnd 5000 and a current time of 4940 seconds leave 60 seconds to format.
			if(endTime > System.currentTimeMillis()/1000)
			{
				int remain = (int)(endTime - System.currentTimeMillis()/1000);
				countTextView.setText(IslandGameController.getLocalizedString("remain") + ": " + IslandUtils.formatDuration(remain));
				greenlentLayout.setVisibility(View.VISIBLE);
				
				buttonLayout.setBackgroundResource(R.drawable.quest_brown_pane_bg);
				
				// Each running row clears the set first, so when several rows run only the last
				// one built stays pending.
				pendingIds.clear();
				pendingIds.add(String.valueOf(position));
			}
			else
			{
				int price = hireManager.getPrice(buffId);
				countTextView.setText(IslandGameController.getLocalizedString("butHireTextBy") + " " + String.valueOf(price));
				dollar_icon.setVisibility(View.VISIBLE);
				greenlentLayout.setVisibility(View.INVISIBLE);
				
				Bitmap dollar = null;
				
				try
				{
					if (hireManager.getPriceCurrency(buffId).equals("money1"))
					{
						dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash.png");
						dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
					} 
					else if (hireManager.getPriceCurrency(buffId).equals("money2"))
					{
						dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash_piaster.png");
						dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
					}
				}
				catch (Exception exception){}
				
				if (dollar != null) dollar_icon.setImageBitmap(dollar);
				
				buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
			}
		}
		
		// Recorded for every row, active or not, so refreshItems can rebind all of them.
		itemIdsByPosition.put(String.valueOf(position), buffId);
		
		name.setText(IslandGameController.getLocalizedString(buffId + "_specialist"));
		String buffDesc = hireManager.getDescription(buffId);		
		
		// The working duration goes on its own line via a br tag, which Html.fromHtml renders as a
		// line break; the description is read as HTML too.
		String timeString = String.format(IslandGameController.getLocalizedStringById(R.string.specialist_time_work), 
				IslandUtils.formatDuration((int)hireManager.getDuration(buffId)));
		buffDesc = buffDesc + "<br />" + timeString;
		
		desc.setText(Html.fromHtml(buffDesc));
		
		return view;
	}
	
	/**
	 * The shown check makes a second call do nothing, so the timer is stopped at most once per
	 * dialog.
	 */
	private void onDismissed()
	{
		if (shown)
		{
			shown = false;
			stopTimer();
		}
	}
	
	private void startTimer()
	{
		scheduler = new ScheduledThreadPoolExecutor(1);
		// Each tick only posts updateCountdowns instead of calling it, so the scheduler thread
		// does no view work itself; the first tick and each one after come 1000 ms apart.
		scheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				c.h().f().post(new Runnable()
				{
					@Override
					public void run()
					{
						updateCountdowns();
					}
				});
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Rebinds every recorded row in place with the current buff state, fresh click handlers and
	 * texts. Unlike createItemView it hides the currency icon for a running buff and leaves
	 * pendingIds unchanged.
	 */
	private void refreshItems()
	{
		for (String key : itemIdsByPosition.keySet())
		{
			// The stored key is turned back into the row's child index.
			View view = itemsLayout.getChildAt(CommonUtils.toInt(key));
			final String buffId = (String)itemIdsByPosition.get(key);
			final String positionKey = key;			
			
			final String buffType = BuffManager.getBuffType(buffId);
			final HashMap<String, Object> buffInfo = BuffManager.getBuffConfig(buffId);			
			
			TextView name = (TextView)view.findViewById(R.id.titleText);
			TextView desc = (TextView)view.findViewById(R.id.descText);
			RelativeLayout greenlentLayout = (RelativeLayout)view.findViewById(R.id.greenlentLayout);
			RelativeLayout buttonLayout = (RelativeLayout)view.findViewById(R.id.buttonLayout);
			TextView countTextView = (TextView)view.findViewById(R.id.countTextView);
			
			final ImageView dollar_icon = (ImageView)view.findViewById(R.id.dollarSmallIcon);
			
			final RelativeLayout npc = (RelativeLayout) view.findViewById(R.id.npcIcon);
			setNpcIcon(npc, buffType, buffInfo);
			
			final String moneyType = hireManager.getPriceCurrency(buffId);
			final int cost = hireManager.getPrice(buffId);
			
			final String title = IslandGameController.getLocalizedStringById(R.string.buff_employee_block_title);
			final String descTemplate = IslandGameController.getLocalizedStringById(R.string.buff_employer_apply_text);
			final String okButton = IslandGameController.getLocalizedStringById(R.string.workerHiredText);
			
			String costStr = null;
			if (moneyType.equals("money1")) costStr = "$"; 
			else if (moneyType.equals("money2")) costStr = "\u20AC";
			
			final String costText = String.format(descTemplate, costStr + String.valueOf(cost));
			
			final MessageDialog.Callback activateCallback = new MessageDialog.Callback()
			{
				@Override
				public void onClick()
				{
					if (canAfford(buffId))
					{
						payCost(buffId);
						hireManager.replaceBuff(buffId, false);
						
						pendingIds.clear();
						// positionKey is already the row's key string, so the same key goes back
						// into the set.
						pendingIds.add(String.valueOf(positionKey));
						
						refreshItems();
					}
					else if (hireManager.getPriceCurrency(buffId).equals("money1"))
						WindowUtils.showNotEnoughMoneyDialog(0);
					else if (hireManager.getPriceCurrency(buffId).equals("money2"))
						WindowUtils.showNotEnoughMoneyDialog(1);
				}
			};
			
			final MessageDialog.Callback applyCallback = new MessageDialog.Callback()
			{
				@Override
				public void onClick()
				{
					if (canAfford(buffId))
					{
						payCost(buffId);
						hireManager.applyBuff(buffId);
						
						pendingIds.clear();
						pendingIds.add(String.valueOf(positionKey));
						
						refreshItems();
					}
					else if (hireManager.getPriceCurrency(buffId).equals("money1"))
						WindowUtils.showNotEnoughMoneyDialog(0);
					else if (hireManager.getPriceCurrency(buffId).equals("money2"))
						WindowUtils.showNotEnoughMoneyDialog(1);
				}
			};
			
			buttonLayout.setOnClickListener(new View.OnClickListener()
			{			
				@Override
				public void onClick(View v)
				{				
					removeIfExpired(buffId);
					if (!hireManager.getActiveBuffs().containsKey(buffId))
					{
						String hiredBuffId = hireManager.getActiveBuffIdOfType(buffType);					
						
						if (buffType != null && hiredBuffId != "")
						{
							String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
							String descTemplate = IslandGameController.getLocalizedString("hireSameSpecialist");
							String buttonText = IslandGameController.getLocalizedString("butHireText");
							String msg = String.format(descTemplate, 
									IslandGameController.getLocalizedString(buffId + "_specialist"), 
									IslandGameController.getLocalizedString(hiredBuffId + "_specialist"));
							MessageDialog.show(warningTitle, msg, buttonText, new MessageDialog.Callback()
							{
								@Override
								public void onClick()
								{
									MessageDialog.show(title, costText, okButton, activateCallback, null, null);
								}
							}, null, null);
						}
						else
						{
							MessageDialog.show(title, costText, okButton, applyCallback, null, null);
						}
					}
				}
			});
			
			// Same three states as in createItemView, judged against the current time at refresh.
			if (!hireManager.getActiveBuffs().containsKey(buffId))
			{
				int price = hireManager.getPrice(buffId);
				countTextView.setText(IslandGameController.getLocalizedString("butHireTextBy") + " " + String.valueOf(price));
				dollar_icon.setVisibility(View.VISIBLE);
				greenlentLayout.setVisibility(View.INVISIBLE);
				
				Bitmap dollar = null;
				
				try
				{
					if (hireManager.getPriceCurrency(buffId).equals("money1"))
					{
						dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash.png");
						dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
					} 
					else if (hireManager.getPriceCurrency(buffId).equals("money2"))
					{
						dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash_piaster.png");
						dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
					}
				}
				catch (Exception exception){}
				
				if (dollar != null) dollar_icon.setImageBitmap(dollar);
				
				buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
			}
			else
			{			
				long endTime = CommonUtils.toLong(((HashMap) hireManager.getActiveBuffs().get(buffId)).get("timeEnd"));
				
				if(endTime > System.currentTimeMillis()/1000)
				{
					int remain = (int)(endTime - System.currentTimeMillis()/1000);
					countTextView.setText(IslandGameController.getLocalizedString("remain") + ": " + IslandUtils.formatDuration(remain));
					dollar_icon.setVisibility(View.GONE);
					greenlentLayout.setVisibility(View.VISIBLE);			
					
					buttonLayout.setBackgroundResource(R.drawable.quest_brown_pane_bg);			
				}
				else
				{
					int price = hireManager.getPrice(buffId);
					countTextView.setText(IslandGameController.getLocalizedString("butHireTextBy") + " " + String.valueOf(price));
					dollar_icon.setVisibility(View.VISIBLE);
					greenlentLayout.setVisibility(View.INVISIBLE);
					
					Bitmap dollar = null;
					
					try
					{
						if (hireManager.getPriceCurrency(buffId).equals("money1"))
						{
							dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash.png");
							dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
						}
						else if (hireManager.getPriceCurrency(buffId).equals("money2"))
						{
							dollar = ServiceLocator.getAssetLoader().getBitmap("icons/building/cash_piaster.png");
							dollar = Bitmap.createScaledBitmap(dollar, (int)(dollar.getWidth() * density), (int)(dollar.getHeight() * density), true);
						}
					}
					catch (Exception exception){}
					
					if (dollar != null) dollar_icon.setImageBitmap(dollar);
					
					buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
				}
			}
			
			name.setText(IslandGameController.getLocalizedString(buffId + "_specialist"));
			String buffDesc = hireManager.getDescription(buffId);			
			
			String timeString = String.format(IslandGameController.getLocalizedStringById(R.string.specialist_time_work), 
					IslandUtils.formatDuration((int)hireManager.getDuration(buffId)));
			
			buffDesc = buffDesc + "<br/>" + timeString;
			
			desc.setText(Html.fromHtml(buffDesc));
			// Texts, visibilities and backgrounds may have changed size, so the row is laid out
			// again.
			view.requestLayout();
		}
	}
	
	/**
	 * Updates only rows in pendingIds. A row whose buff is no longer active is skipped, so a key
	 * can stay in the set without effect.
	 */
	private void updateCountdowns()
	{
		for (String positionKey : pendingIds)
		{
			View view = itemsLayout.getChildAt(CommonUtils.toInt(positionKey));
			final String buffId = (String)itemIdsByPosition.get(positionKey);
			TextView countTextView = (TextView)view.findViewById(R.id.countTextView);
			
			if (hireManager.getActiveBuffs().containsKey(buffId))
			{
				long endTime = CommonUtils.toLong(((HashMap) hireManager.getActiveBuffs().get(buffId)).get("timeEnd"));
				
				// Example: timeEnd 5000 at 4990 seconds shows ten seconds left; from 5000 on the
				// buff is removed instead.
				if (endTime > System.currentTimeMillis()/1000)
				{
					int remain = (int)(endTime - System.currentTimeMillis()/1000);
					countTextView.setText(IslandGameController.getLocalizedString("remain") + ": " + IslandUtils.formatDuration(remain));
				}
				else
				{
					// The buff has run out
					hireManager.removeBuff(buffId, false);
					// refreshItems does not change pendingIds, so the loop keeps going; on the
					// next tick the removed buff fails the active check and its row is left alone.
					refreshItems();
				}
			}
		}		
	}
	
	/**
	 * Removes a buff whose timeEnd is at or before the current second; the <= is the complement of
	 * the > test used to show a countdown, so a buff is shown as running or removed, never both.
	 */
	private void removeIfExpired(String buffId)
	{
		if (hireManager.getActiveBuffs().containsKey(buffId)
				&& CommonUtils.toLong(((HashMap) hireManager.getActiveBuffs().get(buffId)).get("timeEnd")) <= System.currentTimeMillis()/1000)
			hireManager.removeBuff(buffId, false);
	}
	
	private void stopTimer()
	{
		if (scheduler != null)
		{
			// shutdown stops further periodic runs of the tick; clearing the field makes a second
			// stopTimer do nothing.
			scheduler.shutdown();
			scheduler = null;
		}
	}
	
	/**
	 * Opens the dialog unless one is already open; the flag is set before construction is posted,
	 * so calls made while construction is pending are ignored as well.
	 */
	public static void show(final String buffType, final WindowUtils.SimpleCallback callback)
	{
		if (shown == false)
		{
			shown = true;
			
			c.h().f().post(new Runnable()
			{			
				@Override
				public void run()
				{
					new BuffSelectDialog(buffType, callback);
				}
			});
		}
	}
	
	/**
	 * Sets the common frame and a sign chosen by buff type: profit, energy, staff or exp; any
	 * other type leaves the sign empty. The worker picture is set last by setWorkerIcon.
	 */
	private void setNpcIcon(RelativeLayout npcIconLayout, String buffType, HashMap<String, Object> buffConfig)
	{
		ImageView frame = (ImageView) npcIconLayout.findViewById(R.id.frame);
		ImageView sign = (ImageView) npcIconLayout.findViewById(R.id.sign);
		frame.setImageBitmap(ResourceHelper.loadBitmapFromResource("icons/resources/blueprint/shop_border.png"));
		Bitmap legendSignBitmap = null;
		
		if (buffType.equals("profit"))
			legendSignBitmap = ResourceHelper.loadBitmapFromResource("icons/building/cash.png");
			
		if (buffType.equals("energy"))
			legendSignBitmap = ResourceHelper.loadBitmapFromResource("icons/building/energy_use.png");
		
		if (buffType.equals("staff"))
			legendSignBitmap = ResourceHelper.loadBitmapFromResource("icons/building/staff.png");
		
		if (buffType.equals("exp"))
			legendSignBitmap = ResourceHelper.loadBitmapFromResource("icons/building/exp.png");
	
		sign.setImageBitmap(legendSignBitmap);		
		setWorkerIcon(npcIconLayout, buffType, buffConfig);
	}
	
	/**
	 * Chooses the worker picture from the buff config: no config shows worker_nobuff.png; a
	 * missing or zero level shows worker_<type>_back.png with no background; otherwise a level
	 * background is added. Example: type "exp" at level 2 uses buff_2_back.png behind
	 * worker_exp.png.
	 */
	private void setWorkerIcon(RelativeLayout npcIconLayout, String buffType, HashMap<String, Object> buffInfo)
	{
		ImageView backImage = (ImageView) npcIconLayout.findViewById(R.id.background);
		ImageView imageView = (ImageView) npcIconLayout.findViewById(R.id.worker);
		Bitmap backBitmap = null;
		Bitmap buffImage = null;	
		
		int level = 0;
		if (buffInfo != null && buffInfo.containsKey("level"))
			level = CommonUtils.toInt(buffInfo.get("level"));
		
		if (buffInfo == null)
		{
			buffImage = ResourceHelper.loadBitmapFromResource("icons/buff/worker_nobuff.png");
		}
		else if (buffInfo != null && level == 0)
		{
			buffImage = ResourceHelper.loadBitmapFromResource(String.format("icons/buff/worker_%s_back.png", buffType));			
		}
		else
		{
			backBitmap = ResourceHelper.loadBitmapFromResource(String.format("icons/buff/buff_%d_back.png", level));			
			buffImage = ResourceHelper.loadBitmapFromResource(String.format("icons/buff/worker_%s.png", buffType));			
		}		
		
		// In the first two cases backBitmap is still null, so the background view is cleared
		// rather than keeping an earlier image.
		backImage.setImageBitmap(backBitmap);
		imageView.setImageBitmap(buffImage);
	}
}
