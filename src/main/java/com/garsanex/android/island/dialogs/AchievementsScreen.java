/*
 * Shows a dialog listing achievements in two tabs, each row built from AchievementManager data
 * with medal or cup images, a progress bar and rewards. show() guards against opening twice and
 * posts construction through c.h().f(); the constructor builds the dialog, wires the tabs and the
 * list, and shows it. The static tab index and per-tab scroll positions outlive each dialog, so
 * reopening restores the last tab and its position. The inner adapter reads currentIds from the
 * outer instance, so currentIds must be replaced before the adapter is invalidated. Closing saves
 * the scroll position, then a posted runnable resets the open flag and drops the view references.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class AchievementsScreen {
	private Dialog dialog;
	private ListView listView;
	/**
	 * Static, so it blocks a second dialog even while the first is still being built; it is
	 * cleared only by the dismiss handler's posted runnable.
	 */
	private static boolean isOpen = false;
	private static int currentTab = 0;
	/**
	 * First visible list position per tab, indexed by currentTab (0 or 1).
	 */
	private static int[] savedScroll = { 0, 0 };
	/**
	 * Ids for the active tab, in display order; list position N shows currentIds.get(N).
	 */
	private ArrayList<String> currentIds;
	private AchievementAdapter adapter;

	public static void show() {
		if (!isOpen) {
			isOpen = true;
			c.h().r();
			// isOpen is set before posting, so repeated calls made before this runnable runs
			// create no extra dialogs.
			c.h().f().post(new Runnable() {
				public void run() {
					new AchievementsScreen();
				}
			});
		}
	}

	public AchievementsScreen() {
		currentIds = loadIds();
		dialog = new Dialog(c.h().b(),
				R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.achievement_view);
		
		// Array order gives the tab index: 0 is the main list and 1 is the extra list, matching
		// the cases in loadIds and updateProgress.
		final int[] tabIds = new int[] { R.id.common_achievs, R.id.special_achievs };
		for (int i = 0; i < tabIds.length; ++i) {
			// The tag holds the tab index that the click listener reads back.
			dialog.findViewById(tabIds[i]).setTag(i);
		}
		View.OnClickListener tabListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playClick();
				// The old tab's position is saved before currentTab changes; otherwise it would be
				// stored under the new tab.
				savedScroll[currentTab] = listView.getFirstVisiblePosition();
				currentTab = (Integer) v.getTag();
				currentIds = loadIds();
				// Cached icons are keyed by list position, and positions now map to different ids,
				// so stale icons would show without this.
				adapter.clearCache();
				adapter.notifyDataSetInvalidated();
				listView.setSelection(savedScroll[currentTab]);
				updateProgress(currentTab);
			}
		};

		for (int i = 0; i < tabIds.length; ++i) {
			((RadioButton) dialog.findViewById(tabIds[i]))
					.setOnClickListener(tabListener);
		}
		((RadioGroup) dialog.findViewById(R.id.achiev_tabs)).check(tabIds[currentTab]);
		updateProgress(currentTab);

		// listView is assigned after the tab listener is created, but the listener reads it only
		// on clicks, which come after show().
		listView = (ListView) dialog.findViewById(R.id.listview);
		adapter = new AchievementAdapter(c.h().b());
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		// Restores the position saved for this tab by an earlier dialog, or 0 on first open.
		listView.setSelection(savedScroll[currentTab]);

		((Button) dialog.findViewById(R.id.but_close))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dialog.cancel() runs the cancel listener and then dismisses, so both
						// handlers below fire.
						dialog.cancel();
					}
				});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Captured before release() nulls listView in the posted runnable.
				savedScroll[currentTab] = listView.getFirstVisiblePosition();
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						// The flag is reset inside the posted runnable, so show() stays blocked
						// until that runnable has run.
						isOpen = false;
						release();
						c.h().s();
					}
				});
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						playClick();
					}
				});
			}
		});

		dialog.show();
	}

	private int getIdCount() {
		return currentIds.size();
	}
	
	/**
	 * Drops the view references once the dialog is closed; the static tab and scroll state are
	 * kept.
	 */
	private void release() {
		dialog = null;
		listView = null;
		adapter = null;
	}

	/**
	 * Picks the id list by currentTab; any index other than 0 or 1 yields null.
	 */
	private ArrayList<String> loadIds() {
		ArrayList<String> ids = null;
		AchievementManager achievementManager = AchievementManager.getInstance();
		switch (currentTab) {
		case 0:
			ids = achievementManager.getMainAchievementIds();
			break;
		case 1:
			ids = achievementManager.getExtraAvailableIds();
			break;
		default:
			break;
		}
		return ids;
	}

    /**
     * Fills the top progress bar and summary text for the given tab. Example: 8 unlocked ids
     * including birthday_completed, with totalCount 20, gives count 7 and percent 7*100/20 = 35,
     * using integer division.
     */
    private void updateProgress(int tab) {
        int totalCount = 0;
        ArrayList<String> progressIds = null;
        switch (tab) {
        case 0:
            totalCount = AchievementManager.getInstance().getMainCount();
            progressIds = AchievementManager.getInstance().getMainUnlockedIds();
            break;
        case 1:
            totalCount = AchievementManager.getInstance().getExtraCount();
            progressIds = AchievementManager.getInstance().getExtraUnlockedIds();
            break;
        }
        int count = progressIds.size();
        // birthday_completed is left out of the unlocked count shown here.
        if (progressIds.contains("birthday_completed")) {
            --count;
        }
        int percent = count * 100 / totalCount;
        ((ProgressBar) dialog.findViewById(R.id.total_progress)).setProgress(percent);
        String str = c.a.getString(R.string.youCollectedAwardsText, count, totalCount, percent);
        ((TextView) dialog.findViewById(R.id.progress_text)).setText(str);
    }

	/**
	 * Adapter for the list; its row count and ids come from the outer currentIds.
	 */
	public class AchievementAdapter extends BaseAdapter {
		private Context context;

		/**
		 * Icons keyed by list position; soft references let the collector reclaim them, and a
		 * cleared reference is rebuilt in getView.
		 */
		HashMap<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();

		/**
		 * Seven medal slots, so the loop in getView covers at most seven levels per group.
		 */
		private final int[] medalIds = new int[] { R.id.medalimage_1,
				R.id.medalimage_2, R.id.medalimage_3, R.id.medalimage_4,
				R.id.medalimage_5, R.id.medalimage_6, R.id.medalimage_7 };

		public AchievementAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return getIdCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void clearCache() {
			bitmapCache.clear();
		}

		/**
		 * Builds or refills one row. Views may be recycled, so every branch sets visibility and
		 * color filters both ways rather than relying on the inflated defaults.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AchievementManager achievementManager;

			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(
						R.layout.achievement_cell_new, parent, false);
			}

			TextView caption = (TextView) view
					.findViewById(R.id.achiv_caption);
			TextView desc = (TextView) view.findViewById(R.id.achiv_desc);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.cell_progress);
			TextView progressText = (TextView) view
					.findViewById(R.id.progress_cell_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			RelativeLayout layoutMoney1 = (RelativeLayout) view
					.findViewById(R.id.layout_money1);
			TextView textMoney1 = (TextView) view
					.findViewById(R.id.text_money1);
			RelativeLayout layoutMoney2 = (RelativeLayout) view
					.findViewById(R.id.layout_money2);
			TextView textMoney2 = (TextView) view
					.findViewById(R.id.text_money2);
			RelativeLayout layoutExp = (RelativeLayout) view
					.findViewById(R.id.layout_xp);
			TextView textExp = (TextView) view.findViewById(R.id.text_xp);
			ImageView isNewImageView = (ImageView) view
					.findViewById(R.id.is_new);

			String id = currentIds.get(position);
			achievementManager = AchievementManager.getInstance();
			AchievementManager.AchievementInfo infoObject = achievementManager.getAchievementInfo(id);
			boolean unlocked = achievementManager.isUnlocked(id);
			
			Button unlockAchievButton = (Button) view.findViewById(R.id.unlockAchievButton);
			// The two buttons in the cell layout are always hidden here.
			unlockAchievButton.setVisibility(View.GONE);
			Button addCounterButton = (Button) view.findViewById(R.id.addCounterButton);
			addCounterButton.setVisibility(View.GONE);

			if (infoObject.isNew) {
				if (infoObject.isNew) {
					isNewImageView.setVisibility(View.VISIBLE);
				}else{
					isNewImageView.setVisibility(View.INVISIBLE);
				}
			}else{
				isNewImageView.setVisibility(View.INVISIBLE);
			}
			Resources res = c.h().b().getResources();
			
			String group = infoObject.group;
            boolean hideProgress = infoObject.hideProgress;

			// Achievements without a group count as a single-level group, which shows a cup
			// instead of medals.
			int groupSize = 1;
			int level = 1;
			if (group != null) {
				level = infoObject.level;
				groupSize = achievementManager.getGroupSize(group);
			}
			
			RelativeLayout bigMedals = (RelativeLayout) view.findViewById(R.id.layout_chip); 
			RelativeLayout oneCup = (RelativeLayout) view.findViewById(R.id.cup_layout);

			if (groupSize != 1) {
				bigMedals.setVisibility(View.VISIBLE);
				oneCup.setVisibility(View.GONE);
			} else {
				bigMedals.setVisibility(View.GONE);
				oneCup.setVisibility(View.VISIBLE);
			}

			if (groupSize != 1) {
				for (int i = 0; i < 7; i++) {
					ImageView medal = (ImageView) view.findViewById(medalIds[i]);
					
					try {
						// Shows only as many medal slots as the group has levels.
						if(i + 1 <= groupSize) {
							medal.setVisibility(View.VISIBLE);
						} else {
							medal.setVisibility(View.GONE);
						}
						
						String medalFileName = "medal_none.png";
						// A slot gets a medal when a higher level has been reached. Example: level
						// 3 gives medal1 and medal2, and slot 3 onward shows medal_none.
						if(i + 2 <= level && level != 1) {
							medalFileName =  String.format("medal%d", i + 1);
							medalFileName += ".png";
						}
						medal.setImageBitmap(ServiceLocator.getAssetLoader().a(medalFileName));
					} catch (Exception ex) {
					}
				}	
				
				// At the top level, once unlocked, the last slot also shows its medal.
				if(level == groupSize && unlocked) {
					ImageView medal = (ImageView) view.findViewById(medalIds[groupSize - 1]);
					try {				
						String medalFileName =  String.format("medal%d", groupSize);
							medalFileName += ".png";
						medal.setImageBitmap(ServiceLocator.getAssetLoader().a(medalFileName));
					} catch (Exception ex) {
					}
				}
			} else {
				ImageView cupImage = (ImageView) view.findViewById(R.id.cup_image);
				try {
					// Single achievements show cup_001 when unlocked and cup_000 when locked.
					String cupFileName = unlocked ? "cup_001.png" : "cup_000.png";
					cupImage.setImageBitmap(ServiceLocator.getAssetLoader().a(cupFileName));
				} catch (Exception ex) {
				}
			}

			caption.setText(IslandGameController.getLocalizedString("achi_"
					+ id + "_caption"));
			
			caption.setTextColor(unlocked ? res.getColor(R.color.enabled_text) : res.getColor(R.color.enabled_text));
			
			boolean hasNoProgress = false;
			
			// Hidden achievements show a placeholder text until unlocked.
			if (!unlocked && infoObject.hidden) {
				desc.setText(R.string.youMustUnlockText);
				
				desc.setTextColor(unlocked ? res.getColor(R.color.enabled_text) : res.getColor(R.color.enabled_text));
			} else {
				String formatType = infoObject.format;
				String descrString = "achi_" + id + "_desc";
				String descr = IslandGameController
						.getLocalizedString(descrString);
				int value = infoObject.value;
				// The localized description is a format string that receives the target value.
				desc.setText(String.format(descr, value));
				
				desc.setTextColor(unlocked ? res.getColor(R.color.enabled_text) : res.getColor(R.color.enabled_text));

				// A counter progress is shown only for locked achievements whose format is not
				// "none"; a null format also qualifies.
				if ((formatType == null || !formatType.equals("none"))	&& !unlocked) {
					long counter = AchievementManager
							.getInstance()
							.getCounter(
									infoObject.counter);
					String current = IslandUtils
							.formatValue(
									formatType,
									counter);
					String summary = IslandUtils.formatValue(formatType, value);

					// Percent from the counter and target. Example: counter 30 and value 120 give
					// 25.
					progressBar.setProgress((int) ((float) counter / value * 100.0F));
					
					String progressString = current + "/" + summary;
					// A target of 1 has no meaningful partial progress, so the bar is hidden
					// below.
					hasNoProgress = value == 1;
					progressText.setText(progressString);
					progressText.setVisibility(View.VISIBLE);
				}
			}
			
			// The bar is hidden for hidden or hideProgress entries, single achievements, a fully
			// completed group, or a target of 1.
			if (infoObject.hidden || hideProgress || groupSize == 1 || (level == groupSize && unlocked)
					|| hasNoProgress) {
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			int exp = infoObject.experience;
			int money1 = infoObject.moneyReward1;
			int money2 = infoObject.moneyReward2;

			// Additive and multiplicative bonuses from the server store, both applied to
			// experience and to the first money reward.
			int increase_exp_and_money_buff_count = ServiceLocator.getServerStore().a("global_increase_exp_and_money_for_achivs_buff", "add");
			float increase_exp_and_money_buff_mult = ServiceLocator.getServerStore().a("global_increase_exp_and_money_for_achivs_buff", "mult");
			
			boolean highlightColor = false;

			// Example: exp 50, mult 1.5 and add 10 give 50*1.5 = 75, then 85, drawn in green.
			if (exp > 0) {
				
				if(increase_exp_and_money_buff_count > 0 || increase_exp_and_money_buff_mult > 0) {
					highlightColor = true;
					if(increase_exp_and_money_buff_mult > 0) {
						// The compound assignment truncates the float product back to int.
						exp *= increase_exp_and_money_buff_mult;
					}
					exp += increase_exp_and_money_buff_count;
				}
				
				layoutExp.setVisibility(View.VISIBLE);
				textExp.setText(exp + "");

				if(highlightColor) {
					textExp.setTextColor(Color.parseColor("#0E760E"));
					// Reset so the money check below sets the highlight only from its own branch.
					highlightColor = false;
				}
			} else {
				layoutExp.setVisibility(View.INVISIBLE);
			}

			if (money1 > 0) {
				if(increase_exp_and_money_buff_count > 0 || increase_exp_and_money_buff_mult > 0) {
					if(increase_exp_and_money_buff_mult > 0) {
						money1 *= increase_exp_and_money_buff_mult;
					}
					money1 += increase_exp_and_money_buff_count;
					highlightColor = true;
				}
				
				layoutMoney1.setVisibility(View.VISIBLE);
				textMoney1.setText(money1 + "");

				if(highlightColor) {
					textMoney1.setTextColor(Color.parseColor("#0E760E"));
				}
			} else {
				layoutMoney1.setVisibility(View.INVISIBLE);
			}

			// The second money reward gets no bonus and no highlight.
			if (money2 > 0) {
				layoutMoney2.setVisibility(View.VISIBLE);
				textMoney2.setText(money2 + "");
			} else {
				layoutMoney2.setVisibility(View.INVISIBLE);
			}

			try {
				// A missing entry or a reclaimed bitmap both leave bitmap null and trigger a
				// rebuild.
				SoftReference<Bitmap> refGot = bitmapCache.get(position);
				Bitmap bitmap = null;
				if(refGot != null) {
					bitmap = refGot.get();
				}
				
				if (bitmap == null) {
					// icon name: grouped achievements drop their trailing level digit, keeping any _partN suffix
					String reservedId = currentIds.get(position);
					// Example: "catch2_part1" becomes "catch2", then "catch" when groupSize > 1,
					// then "catch_part1"; ids shorter than five characters make substring throw,
					// which the catch below absorbs.
					String lastPart = reservedId.substring(
							reservedId.length() - 5, reservedId.length());
					if (lastPart.equals("part1") || lastPart.equals("part2")) {
						reservedId = reservedId.substring(0,
								reservedId.length() - 6);
						String chip = reservedId.substring(
								reservedId.length() - 1, reservedId.length());
						if (CommonUtils.isNumeric(chip) && groupSize > 1) {
							reservedId = reservedId.substring(0,
									reservedId.length() - 1);
						}
						reservedId += "_" + lastPart;
					} else {
						String lastChar = reservedId.substring(
								reservedId.length() - 1, reservedId.length());
						if (CommonUtils.isNumeric(lastChar) && groupSize > 1) {
							reservedId = reservedId.substring(0,
									reservedId.length() - 1);
						}
					}

					// Built from the group-level icon name together with the level, group size and
					// unlock state.
					bitmap = achievementManager.buildIconBitmap(reservedId,
							level, groupSize, unlocked);

					bitmapCache.put(position, new SoftReference<Bitmap>(bitmap));
				}

				imageView.setImageBitmap(bitmap);

				// Locked entries at level 1 or below are drawn in grayscale; others clear the
				// filter a recycled view may still carry.
				if (!unlocked && level <= 1) {
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					imageView.setColorFilter(new ColorMatrixColorFilter(cm));
				} else {
					imageView.setColorFilter(null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return view;
		}
	}
	
	private void playClick() {
		SoundManager.playEffect(R.raw.mouse_click);
	}
}
