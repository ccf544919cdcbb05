/*
 * Shows a modal window with a progress bar toward three daily chest goals, read from the "beach"
 * minigame config, and lets the player open each chest once its goal is reached. The static show()
 * method blocks duplicates with a shared flag and then posts construction to run later. The
 * constructor loads the goals, builds the row, wires the buttons and shows the dialog.
 * rebuildItemsLayout inflates a fresh row through createProgressRow, which reads the opened flags
 * and points from the network client. Clicking a chest opens a ChestRewardDialog; confirming a
 * reachable, unopened chest marks it opened, rebuilds the row, and grants and drops the rewards.
 */
package com.garsanex.android.island.minigame3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.minigame.GamerMinigame;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.c.d;

public class DailyProgressDialog {

	private Dialog dialog;
	private ArrayList<String> dailyGoals;

	/**
	 * Static, so it lasts across instances. show() sets it before the dialog exists and the
	 * dismiss listener clears it, so a second show() call before dismissal does nothing.
	 */
	private static boolean dialogShowing = false;
	/**
	 * Closed (_02) and opened (_01) artwork for the three chests in goal order: wooden for index
	 * 0, metal for 1, golden for 2. The same paths serve the row images and the confirm window
	 * image.
	 */
	private String woodenChestPath = "icons/chests/event_woodenchest_02.png";
	private String woodenChestOpenedPath = "icons/chests/event_woodenchest_01.png";
	private String metalChestPath = "icons/chests/event_metalchest_02.png";
	private String metalChestOpenedPath = "icons/chests/event_metalchest_01.png";
	private String goldenChestPath = "icons/chests/event_goldenchest_02.png";
	private String goldenChestOpenedPath = "icons/chests/event_goldenchest_01.png";
	/**
	 * These point at the current row's views and are reassigned on every createProgressRow call,
	 * so after a rebuild they refer to the newly inflated row.
	 */
	ImageView firstChestImage;
	ImageView secondChestImage;
	ImageView thirdChestImage;
	TextView firstChestPrice;
	TextView secondChestPrice;
	TextView thirdChestPrice;
	ProgressBar progressBar;
	/**
	 * Loaded in the constructor and refreshed on each row build, so it matches the most recent
	 * network client value.
	 */
	private int points;

	public DailyProgressDialog()
	{
		dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.pvp_daily_progress_view);

		Map<String, Object> mg = GameConfig.getInstance().getMinigame();
		// Expects a "beach" map whose "dailyGoals" list has at least three entries. Indices 0 to 2
		// are read directly, and the last entry also serves as the progress bar maximum.
		HashMap<String, Object> dailyConf = (HashMap<String, Object>)(mg.get("beach"));
		dailyGoals = (ArrayList)dailyConf.get("dailyGoals");
		points = ServiceLocator.getNetworkClient().getPoints();


		// Must come after dailyGoals is loaded, because the row reads the goals for its labels and
		// thresholds.
		rebuildItemsLayout();

		Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.playEffect(R.raw.mouse_click);
				dialog.dismiss();
			}
		});

		Button okButton = (Button)dialog.findViewById(R.id.button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.playEffect(R.raw.mouse_click);
				dialog.dismiss();
			}
		});

		// Clears the shared flag and pairs with show(): d.b().a receives true here where show()
		// passed false, and s() is called here where show() called r().
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShowing = false;
				d.b().a(true);
				org.cocos2d.h.c.h().s();
			}
		});

		// The parameter named dialog hides the field, so the outer dialog is reached through the
		// qualified reference to dismiss it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				DailyProgressDialog.this.dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The flag is set synchronously, so repeated calls made before the posted construction runs
	 * are ignored. Construction itself is posted through the handler from f() and runs later, not
	 * inside this call.
	 */
	public static void show()
	{
		if (!dialogShowing)
		{
			dialogShowing = true;
			d.b().a(false);
			org.cocos2d.h.c.h().r();

			org.cocos2d.h.c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new DailyProgressDialog();
				}
			});
		}
	}

	/**
	 * Replaces the whole row instead of patching it, so after a chest is opened the images, labels
	 * and click handlers all pick up fresh state together.
	 */
	private void rebuildItemsLayout()
	{
		LinearLayout itemsLayout = (LinearLayout)dialog.findViewById(R.id.itemsLayout);
		itemsLayout.removeAllViews();
		View progressElem =  createProgressRow();
		itemsLayout.addView(progressElem, 0);
	}

	/**
	 * Builds one row from dailyGoals and network state, where a chest is available when points >=
	 * its goal. For example, with goals 10, 25 and 50 and 30 points, chests 0 and 1 are available,
	 * chest 2 is not, and the bar shows 30 of 50.
	 */
	private View createProgressRow()
	{
		LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.exp_daily_progress_bar_item, null, false);
		firstChestImage = (ImageView) rootView.findViewById(R.id.chest1_image);
		secondChestImage = (ImageView) rootView.findViewById(R.id.chest2_image);
		thirdChestImage = (ImageView) rootView.findViewById(R.id.chest3_image);
		firstChestPrice = (TextView)rootView.findViewById(R.id.chest1_price);
		secondChestPrice = (TextView)rootView.findViewById(R.id.chest2_price);
		thirdChestPrice = (TextView)rootView.findViewById(R.id.chest3_price);
		firstChestPrice.setText(String.valueOf(dailyGoals.get(0)));
		secondChestPrice.setText(String.valueOf(dailyGoals.get(1)));
		thirdChestPrice.setText(String.valueOf(dailyGoals.get(2)));

		boolean firstChestOpend = ServiceLocator.getNetworkClient().isChestOpened(0);
		boolean secondChestOpened = ServiceLocator.getNetworkClient().isChestOpened(1);
		boolean thirdChestOpened = ServiceLocator.getNetworkClient().isChestOpened(2);
		// Re-read here rather than reusing the constructor value, so a rebuild after opening a
		// chest sees current points.
		points = ServiceLocator.getNetworkClient().getPoints();

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		progressBar.setMax(CommonUtils.toInt(dailyGoals.get(dailyGoals.size() - 1)));

		boolean firstChestAvailable = (points >= CommonUtils.toInt(dailyGoals.get(0)));
		boolean secondChestAvailable = (points >= CommonUtils.toInt(dailyGoals.get(1)));
		boolean thirdChestAvailable = (points >= CommonUtils.toInt(dailyGoals.get(2)));

		// Each handler captures availability and opened state as of this build. They stay current
		// because opening a chest rebuilds the row with new handlers.
		final boolean f_firstChestAvailable = firstChestAvailable;
		final boolean f_firstChestOpend = firstChestOpend;
		firstChestImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.playEffect(R.raw.mouse_click);
				showChestConfirm(0, f_firstChestAvailable, f_firstChestOpend);
			}
		});
		final boolean f_secondChestAvailable = secondChestAvailable;
		final boolean f_secondChestOpened = secondChestOpened;

		secondChestImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.playEffect(R.raw.mouse_click);
				showChestConfirm(1, f_secondChestAvailable, f_secondChestOpened);
			}
		});
		final boolean f_thirdChestAvailable = thirdChestAvailable;
		final boolean f_thirdChestOpened = thirdChestOpened;

		thirdChestImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.playEffect(R.raw.mouse_click);
				showChestConfirm(2, f_thirdChestAvailable, f_thirdChestOpened);
			}
		});

		TextView subtitle = (TextView)rootView.findViewById(R.id.daily_progress_text);
		subtitle.setText(IslandGameController.getLocalizedStringById(R.string.minigame_daily_text));

		// The local Bitmap variables below shadow the ImageView fields of the same names, which is
		// why the fields are reached through this.
		Bitmap woodenchestImage = ServiceLocator.getAssetLoader().loadBitmap(woodenChestPath);
		Bitmap metalchestImage = ServiceLocator.getAssetLoader().loadBitmap(metalChestPath);
		Bitmap goldenchestImage = ServiceLocator.getAssetLoader().loadBitmap(goldenChestPath);

		// An opened chest loads its opened artwork; otherwise the closed bitmap loaded above is
		// reused.
		Bitmap firstChestImage = firstChestOpend ? ServiceLocator.getAssetLoader().loadBitmap(woodenChestOpenedPath) : woodenchestImage;
		Bitmap secondChestImage = secondChestOpened ? ServiceLocator.getAssetLoader().loadBitmap(metalChestOpenedPath) : metalchestImage;
		Bitmap thirdChestImage = thirdChestOpened ? ServiceLocator.getAssetLoader().loadBitmap(goldenChestOpenedPath) : goldenchestImage;

		this.firstChestImage.setImageBitmap(firstChestImage);
		this.secondChestImage.setImageBitmap(secondChestImage);
		this.thirdChestImage.setImageBitmap(thirdChestImage);

		updateChestStyles(points);
		updateProgressBar(points);

		return rootView;
	}

	/**
	 * Only a chest that is reachable and not yet opened gets the open button and a callback. Any
	 * other state shows an OK button with a null callback, so closing grants nothing. Title and
	 * description keys are built from the index, e.g. minigame_daily_chest_1_title.
	 */
	private void showChestConfirm(int chest, Boolean exist, Boolean opened)
	{
		String title = IslandGameController.getLocalizedString("minigame_daily_chest_" + chest + "_title");
		String text = IslandGameController.getLocalizedString("minigame_daily_chest_" + chest + "_desc");
		final int chestIndex = chest;
		String image = "";
		String buttonText;
		ChestRewardDialog.DismissCallback callback = null;
		if (exist && !opened)
		{
			buttonText = IslandGameController.getLocalizedStringById(R.string.open_text);
			// Marks the chest opened before rebuilding, so the new row shows the opened artwork
			// and its handler no longer offers opening. Rewards are then added to the inventory
			// and dropped on the map. The event logs the chest 1-based, so index 0 logs 1.
			callback = new ChestRewardDialog.DismissCallback() {
				@Override
				public void onClosed() {
					ServiceLocator.getNetworkClient().markChestOpened(chestIndex, true);
					rebuildItemsLayout();
					ArrayList<RewardItem> rewards = ServiceLocator.getNetworkClient().getChestRewards(chestIndex);
					ServiceLocator.getInventoryController().addItems(rewards);
					dropRewards(rewards);
					EventLogger.getInstance().logEvent("beach_minigame_daily_reward_taken", "chest", chestIndex + 1);
					// The extra event fires only for the metal and golden chests, with cost logged
					// as the negated index (-1 or -2).
					if (chestIndex == 1 || chestIndex == 2)
					{
						EventLogger.getInstance().logEvent("egr","type","minigame","itemId","dailyChest","cost",-chestIndex);
					}
					SoundManager.playEffect(R.raw.zamok);
				}
			};
		}
		else
		{
			buttonText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
		}

		// The preview image follows the opened flag, independent of whether the goal is reached.
		if (opened)
		{
			switch (chest)
			{
				case 0:
					image = woodenChestOpenedPath;
					break;
				case 1:
					image = metalChestOpenedPath;
					break;
				case 2:
					image = goldenChestOpenedPath;
					break;
			}
		}
		else
			switch (chest)
			{
				case 0:
					image = woodenChestPath;
					break;
				case 1:
					image = metalChestPath;
					break;
				case 2:
					image = goldenChestPath;
					break;
			}

		// Rewards are fetched for the preview in every case, even when the chest cannot be opened.
		ArrayList<RewardItem> items = ServiceLocator.getNetworkClient().getChestRewards(chest);

		ChestRewardDialog.show(items, title, text, image, callback, buttonText, false);
	}

	/**
	 * Looks up the object stored under GamerMinigame.badgeOffset and removes it from the map layer
	 * if it is a GamerMinigame. Rewards then drop at that object's main sprite position. If no
	 * object is found, nothing drops, though addItems has already put the rewards in the
	 * inventory.
	 */
	private void dropRewards(final ArrayList<RewardItem> items)
	{

		IslandObject obj = ServiceLocator.getGameController().getObjectManager().getObject(GamerMinigame.badgeOffset);
		if (obj != null && obj instanceof GamerMinigame)
			IslandScene.getInstance().getMapLayer().removeObject(obj);

		if (obj != null)
			ServiceLocator.getMapController().dropItems(items, obj.getMainSprite().getPosition());
	}

	/**
	 * Each goal label switches to the filled background with white, shadowed text once points
	 * reach that goal, and to the plain background with brown text and no shadow otherwise.
	 */
	private void updateChestStyles(int points)
	{
		if (points >= CommonUtils.toInt(dailyGoals.get(0)))
		{
			firstChestPrice.setBackgroundResource(R.drawable.score_full);
			firstChestPrice.setTextColor(Color.argb(255, 255, 255, 255));
			firstChestPrice.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			firstChestPrice.setBackgroundResource(R.drawable.score);
			firstChestPrice.setTextColor(Color.argb(255, 87, 41, 0));
			firstChestPrice.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}

		if (points >= CommonUtils.toInt(dailyGoals.get(1)))
		{
			secondChestPrice.setBackgroundResource(R.drawable.score_full);
			secondChestPrice.setTextColor(Color.argb(255, 255, 255, 255));
			secondChestPrice.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			secondChestPrice.setBackgroundResource(R.drawable.score);
			secondChestPrice.setTextColor(Color.argb(255, 87, 41, 0));
			secondChestPrice.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}

		if (points >= CommonUtils.toInt(dailyGoals.get(2)))
		{
			thirdChestPrice.setBackgroundResource(R.drawable.score_full);
			thirdChestPrice.setTextColor(Color.argb(255, 255, 255, 255));
			thirdChestPrice.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			thirdChestPrice.setBackgroundResource(R.drawable.score);
			thirdChestPrice.setTextColor(Color.argb(255, 87, 41, 0));
			thirdChestPrice.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}
	}

	private void updateProgressBar(int points)
	{
		// Clamps the value to the bar maximum; for example, 70 points on a bar of 50 shows 50.
		int value = points > progressBar.getMax() ? progressBar.getMax() : points;
		progressBar.setProgress(value);

	}
}
