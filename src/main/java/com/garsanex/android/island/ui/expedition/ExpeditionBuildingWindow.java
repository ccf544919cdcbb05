/*
 * Shows the information dialog for the expeditions building. show() sets a static showed flag,
 * stops cocos2d touch dispatch, pauses the director, and then posts construction of the window to
 * the OpenGL view. createLandScapeDialog reads mParams.building, so the constructor sets mParams
 * before calling createDialog(). The window fills its texts from ExpeditionManager, achievement
 * counters and the static daily-goal list, and its buttons lead to the upgrade, FAQ, expedition
 * list and daily-progress screens. Dismiss, cancel or failed initialisation clears showed, so that
 * show() can open the window again.
 */
package com.garsanex.android.island.ui.expedition;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.view.ProgressPieView;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.expedition.DailyProgressDialog;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ExpeditionBuildingWindow extends WindowDialog {

    private ExpeditionManager mManager;

    public ExpeditionBuildingWindow(final ExpeditionsBuilding b)
	{
        mManager = ServiceLocator.getExpeditionManager();
		mParams = new Params(b);
		createDialog();
	}

    /**
     * Set by show() and cleared by actionCancel and initDialogFail; while it is true, further
     * show() calls return at once, so only one of these windows is opened at a time.
     */
    private static volatile boolean showed = false;

    public static void show(final ExpeditionsBuilding b)
    {
        if ( showed)
            return;
        showed = true;

        // Touch events stop reaching the game scene, and the director pauses, before the dialog is
        // even built.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // View.post queues the construction on the UI thread, where Android dialogs must be
        // created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run()
            {
                new ExpeditionBuildingWindow(b);
            }
        });
    }

    /**
     * Clears the flag when the dialog cannot be built, otherwise every later show() call would
     * return without doing anything.
     */
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }


    public void createLandScapeDialog()
    {
		dialog().setContentView(R.layout.expedition_building_view);

		ImageView icon=(ImageView)dialog().findViewById(R.id.glassImageView);
		// A missing asset is only logged, and the dialog still opens without that picture.
		try {
			icon.setImageBitmap(BitmapHelpers.readBitmapfromAssets("glassAvatar.png"));
		}
		catch(Exception e){
			Log.e("ExpeditionBuildingWindow", "icon lost");
		}

		ImageView avater=(ImageView)dialog().findViewById(R.id.avatarImageView);
		try {
			avater.setImageBitmap(BitmapHelpers.readBitmapfromAssets("expedition_center_avatar.png"));
		}
		catch(Exception e){
			Log.e("ExpeditionBuildingWindow", "icon lost");
		}
		Button upgradeBtn = (Button)dialog().findViewById(R.id.upgradeButton);
		upgradeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				// The window closes only when tryToUpgrade reports success; on a refused upgrade
				// it stays open.
				if (mParams.building.tryToUpgrade()) {
					dialog().dismiss();
				}
			}
		});

		TextView titleTxt = (TextView) dialog().findViewById(R.id.titleWindow);
		TextView nameTxt = (TextView) dialog().findViewById(R.id.underAvatarTxt);
		TextView levelTxt = (TextView) dialog().findViewById(R.id.levelText);

		int upgradeLvl = mParams.building.upgradeLevel();
		// upgradeLevel counts from zero and the label counts from one, so level 0 is displayed as
		// "level 1".
		String levelText = Game.getStringById(R.string.soc_levelText) + " " + (upgradeLvl + 1);

		titleTxt.setText(Game.getStringById(R.string.expeditionary_center));
		nameTxt.setText(Game.getStringById(R.string.expeditionary_center_short));
		levelTxt.setText(levelText);

        //region Now controls
        final TextView textNow = (TextView)dialog().findViewById(R.id.travel_info_text);
        final int now = mManager.activeExpeditions().size();
        final int maxNow = mManager.limitExpeditionsAtOnce();

        // Sums the counter "expeditions_completed_<key>_now" over every key of the loot map,
        // casting the running total to int at each step; with keys a and b holding 3 and 4,
        // mostExp is 7.
        int mostExp = 0;
        for (String exp : mManager.loot().keySet()) {
            mostExp = (int) (mostExp + AchievementsLogic.sharedLogic().valueForCounter("expeditions_completed_" + exp + "_now"));
        }

        // remainsCount is printed against limitDailyCount in the third line of the status text.
        final int completedInDay = mManager.remainsCount();
        final int completedInDayMax = mManager.limitDailyCount();

        String s = String.format(Game.getStringById(R.string.send), now, maxNow) + "\n" +
                String.format(Game.getStringById(R.string.completed), mostExp) + "\n" +
                String.format(Game.getStringById(R.string.completed_in_day), completedInDay, completedInDayMax);
        textNow.setText(s);
        //endregion

        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        Button infoButton = (Button)dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                BossFaqWindow.show("expedition_faq.html");
            }
        });

        ImageView img = (ImageView)dialog().findViewById(R.id.travelButton);
        try {
            Bitmap bmp = ServiceLocator.getContentService().getImage("icons/expedition/travel_button.png");
            img.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Opens the expedition list before dismissing; the dismiss listener then clears
                // showed.
                ExpeditionWindow.show();
                dialog().dismiss();
            }
        });

        RelativeLayout dailyLayout = (RelativeLayout)dialog().findViewById(R.id.dailyLayout);
        dailyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other controls, this one plays no click sound.
                dialog().dismiss();
                DailyProgressDialog.show();
            }
        });

        // The last entry of the dailyGoals list gives the pie's maximum; an empty list would make
        // arr.get(-1) throw.
        ArrayList arr = (ArrayList)StaticInfo.instance().getExpeditionCenter().get("dailyGoals");
        HashMap m = (HashMap)arr.get(arr.size()-1);
        final int maxGoal = AndroidHelpers.getIntValue(m.get("goal"));

        ProgressPieView progressPieView = (ProgressPieView)dialog().findViewById(R.id.progressPieView);
        progressPieView.setMax(maxGoal);
        int todayCount = ServiceLocator.getExpeditionManager().todayCount();
        // Progress is capped at the maximum goal: with a goal of 10 and 12 done today, the pie
        // shows 10.
        progressPieView.setProgress(todayCount <= maxGoal ? todayCount : maxGoal);

		// Android's cancel also ends in a dismiss, so actionCancel can run through both this
		// listener and the cancel listener.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				actionCancel();
			}
		});

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {

			public void onShow(DialogInterface arg0) {
				appear();
			}
		});

		dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0)
			{
				actionCancel();
			}
		});

		dialog().show();
	}

    /**
     * Carries the building passed to show() so that the upgrade handler can call tryToUpgrade on
     * it.
     */
    private class Params
    {
        public Params(ExpeditionsBuilding b) {
			building = b;
		}
        public ExpeditionsBuilding building;
    }
    private Params mParams;

	/**
	 * Lets show() work again and releases the window through discard().
	 */
	private void actionCancel()
    {
        showed = false;
        discard();
    }
}
