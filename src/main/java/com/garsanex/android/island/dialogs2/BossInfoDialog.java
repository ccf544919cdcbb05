/*
 * Shows a modal boss-info window. The static show method ignores calls while sShowing is set,
 * calls a(false) and r() on the cocos2d objects, and posts construction of the dialog through
 * f().post. The constructor fills the views from the boss's GameConfig entry, starts a countdown
 * and shows the dialog. The dismiss and cancel listeners both go through resumeGame, which
 * reverses those calls and clears sShowing. The fight button opens BattleCreateDialog directly, or
 * for an unregistered player through a registration message and then IslandNameDialog.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BossInfoDialog {

    /**
     * Assigned in fillInfo before startTimer is called, so timer ticks find it set.
     */
    TextView timerView;
	/**
	 * Volatile because the runnable posted by onTick reads it. It stays null until the
	 * CountdownTimer constructor returns.
	 */
	private volatile CountdownTimer timer;

	/**
	 * Shared by all instances. It is set in show before the dialog exists and cleared only in
	 * resumeGame, so show calls made while a window is open or still pending are ignored.
	 */
	private static volatile boolean sShowing = false;

	/**
	 * Boss definitions keyed by the boss id as a string, read once when each instance is created.
	 */
	private HashMap<String, Object> bossData = GameConfig.getInstance().getBosses();

	/**
	 * Built in the field initializer, before the constructor body runs, with the object from
	 * org.cocos2d.h.c.h().b() as its Context. startTimer also calls runOnUiThread on that same
	 * object.
	 */
	private Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);

    private BossBattle boss;

	public static void show(BossBattle boss,int timeleft) {
		if (!sShowing) {
			sShowing = true;

			// These two calls are reversed by a(true) and s() in resumeGame, which only runs when
			// the window closes through dismiss or cancel.
			org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();

			org.cocos2d.h.c.h().f().post(new Runnable() {
				@Override
				public void run() {
					// No reference is kept here; the listeners registered on the dialog hold the
					// instance while the dialog lives.
					new BossInfoDialog(boss,timeleft);

				}
			});

		}
	}

	public BossInfoDialog(BossBattle b,int timeleft) {
		dialog.setContentView(R.layout.boss_info_view);

        boss = b;

		Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

        TextView textView = (TextView) dialog.findViewById(R.id.textView1);

        // Ids are looked up as strings: for example, id 7 uses key "7". fillInfo requires the
        // entry to be non-null.
        HashMap<String, Object> bossInfo = (HashMap<String, Object>)bossData.get(String.valueOf(b.getId()));

        fillInfo(bossInfo,timeleft);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resumeGame();
			}
		});

		// On Android, cancelling a dialog also dismisses it, so a cancel runs resumeGame twice.
		// The sShowing check inside resumeGame keeps s() and saveAll to a single run.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});

		dialog.show();
	}

	private void fillInfo(HashMap<String, Object> bossInfo, int timeleft) {
		// The title fills both the window header and the caption under the avatar with the same
		// localized string.
		if(bossInfo.containsKey("title")) {
			TextView boosName = (TextView) dialog.findViewById(R.id.titleWindow);
			TextView botName = (TextView) dialog.findViewById(R.id.underAvaterTxt);
			String bossName = IslandGameController.getLocalizedString((String) bossInfo.get("title"));
			boosName.setText(bossName);
			botName.setText(bossName);
		}
		if(bossInfo.containsKey("replica")) {
			TextView topDeitText = (TextView) dialog.findViewById(R.id.topDescText);
			topDeitText.setText(IslandGameController.getLocalizedString((String) bossInfo.get("replica")));
		}

		if(bossInfo.containsKey("award_replica")) {
			TextView topDeitText = (TextView) dialog.findViewById(R.id.bottomDescText);
			topDeitText.setText(IslandGameController.getLocalizedString((String) bossInfo.get("award_replica")));
		}

		Button infoButton = (Button) dialog.findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.playEffect(R.raw.mouse_click);
                FaqDialog.showBossFaq();
			}});

		String bossAvatar;

		// The picture is optional. A failed load is only logged, and the layout's default image
		// stays.
		if(bossInfo.containsKey("picture")) {
			bossAvatar = (String) bossInfo.get("picture");

			ImageView avaterImage = (ImageView) dialog.findViewById(R.id.avatarImageView);
			try {
				Bitmap bitmap = ResourceHelper.loadBitmapFromResource(bossAvatar);
				avaterImage.setImageBitmap(bitmap);
			} catch (Exception e) {
				Log.e("BossEventWindow", "icon lost");
			}
		}
		ServiceLocator.getUserProfile().getBossManager();

		Button button = (Button) dialog.findViewById(R.id.button1);


		// A boss-specific event_window entry replaces the attack button label. Without it, the
		// layout's own text stays.
		HashMap<String, Object> customWindows = BossManager.getCustomWindows(boss.getId());

		if (customWindows != null) {
			if (customWindows.containsKey("event_window")) {

				HashMap<String, Object> eventWindow = (HashMap<String, Object>) customWindows.get("event_window");

				TextView buttonText = (TextView) dialog.findViewById(R.id.button1TextView);

				buttonText.setText(IslandGameController.getLocalizedString((String) eventWindow.get("attack_button")));

			}
		}

		ImageView glassImage = (ImageView) dialog.findViewById(R.id.glassImageView);

		try {
			Bitmap bitmap = ResourceHelper.loadBitmapFromResource("glassAvatar.png");
			glassImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e("BossEventWindow", "icon lost");
		}

		ImageView awardImage = (ImageView) dialog.findViewById(R.id.awardPicture);
		try {
			// Any exception from this load is caught and logged, leaving the award image
			// unchanged.
			Bitmap bitmap = ResourceHelper.loadBitmapFromResource((String) bossInfo.get("picture_award"));
			awardImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e("BossEventWindow", "icon lost");
		}

		awardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SoundManager.playEffect(R.raw.mouse_click);
				// The keys are built from the id: for example, id 7 gives boss_7_chest_title and
				// boss_7_chest_desc.
				String title = IslandGameController.getLocalizedString("boss_"+boss.getId()+"_chest_title");
				String desc = IslandGameController.getLocalizedString("boss_"+boss.getId()+"_chest_desc");

				// This lookup uses String.valueOf as in the constructor. If bInfo
				// is null, the next line throws even though the icon path was guarded.
				HashMap<String,Object> bInfo = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(String.valueOf(boss.getId()));
				String awardFrame = "";
				if(bInfo != null)
					awardFrame = "icons/resources/"+bInfo.get("chest_icon")+".png";
				ArrayList rewards = (ArrayList) bInfo.get("possible_award");
				ChestRewardDialog2.show(title,desc,awardFrame,rewards);

			}
		});

		timerView = (TextView) dialog.findViewById(R.id.timerView);

		// The timer starts while the view is still being built, before the dialog is shown. Its
		// ticks reach the views through runOnUiThread.
		startTimer(timeleft);

		RelativeLayout awardContainer = (RelativeLayout) dialog.findViewById(R.id.award_container);

		// base_award must hold money1, money2 and exp maps. Each has a count, plus an optional
		// extra_win_count that is added to it: count 100 with extra_win_count 50 shows 150.
		if(bossInfo.containsKey("base_award")) {
			awardContainer.setVisibility(View.VISIBLE);
			HashMap<String, Object> awardsInfo = (HashMap<String, Object>) bossInfo.get("base_award");

			HashMap<String, Object> awardInfo = (HashMap<String, Object>) awardsInfo.get("money1");

			int coins = CommonUtils.toInt(awardInfo.get("count"));

			if (awardInfo.containsKey("extra_win_count")) {
				coins += CommonUtils.toInt(awardInfo.get("extra_win_count"));
			}

			awardInfo = (HashMap<String, Object>) awardsInfo.get("money2");

			int rubies = CommonUtils.toInt(awardInfo.get("count"));

			if (awardInfo.containsKey("extra_win_count")) {
				rubies += CommonUtils.toInt(awardInfo.get("extra_win_count"));
			}

			awardInfo = (HashMap<String, Object>) awardsInfo.get("exp");

			int  xp = CommonUtils.toInt(awardInfo.get("count"));

			if (awardInfo.containsKey("extra_win_count")) {
				xp += CommonUtils.toInt(awardInfo.get("extra_win_count"));
			}

			TextView goldView = (TextView) awardContainer.findViewById(R.id.money1_text);
			RelativeLayout goldTextContainer = (RelativeLayout) awardContainer.findViewById(R.id.money1_layout);
			// A total of zero or less hides the row instead of showing 0. Rubies and xp follow the
			// same rule below.
			if (coins > 0) {
				goldView.setText(String.valueOf(coins));
				goldTextContainer.setVisibility(View.VISIBLE);
			} else {
				goldTextContainer.setVisibility(View.GONE);
			}

			TextView rubyView = (TextView) awardContainer.findViewById(R.id.money2_text);
			RelativeLayout rubyTextContainer = (RelativeLayout) awardContainer.findViewById(R.id.money2_layout);
			if (rubies > 0) {
				rubyView.setText(String.valueOf(rubies));
				rubyTextContainer.setVisibility(View.VISIBLE);
			} else {
				rubyTextContainer.setVisibility(View.GONE);
			}

			TextView xpView = (TextView) awardContainer.findViewById(R.id.xp_text);
			RelativeLayout xpTextContainer = (RelativeLayout) awardContainer.findViewById(R.id.xp_layout);
			if (xp > 0) {
				xpView.setText(String.valueOf(xp));
				xpTextContainer.setVisibility(View.VISIBLE);
			} else {
				xpTextContainer.setVisibility(View.GONE);
			}
		}else
		{
			awardContainer.setVisibility(View.GONE);
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFightClicked();
			}
		});
	}
	/**
	 * Dismissing fires the dismiss listener, so resumeGame follows.
	 */
	private void close()
	{
		SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
	}

	private void resumeGame() {
		// a(true) runs on every call. s() and saveAll run only while sShowing is still set, which
		// is once per shown window.
		org.cocos2d.c.d.b().a(true);

		if (sShowing) {
			sShowing = false;
            org.cocos2d.h.c.h().s();
			ServiceLocator.getGameController().saveAll();
		}
	}

    private void onFightClicked()
    {
		SoundManager.playEffect(R.raw.mouse_click);
        // The info window is closed before either the battle dialog or the registration prompt is
        // opened.
        dialog.dismiss();

		if(ServiceLocator.getSocialService().isRegistered()) {
			BattleCreateDialog.show(boss);
		}else
		{
			// This is the default alert text. A registration_window_text in the boss's custom
			// registration_window replaces it.
			String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);

			String message = IslandGameController.getLocalizedStringById(R.string.not_regist_boss_alert_text);

			ServiceLocator.getUserProfile().getBossManager();

			HashMap<String, Object> customWindows = BossManager.getCustomWindows(boss.getId());

			if (customWindows != null) {
				if (customWindows.containsKey("registration_window")) {

					HashMap<String, Object> registrationWindow = (HashMap<String, Object>) customWindows.get("registration_window");

					if (registrationWindow.containsKey("registration_window_text")) {
						message = IslandGameController.getLocalizedString((String) registrationWindow.get("registration_window_text"));
					}
				}
			}

			String okTxt = IslandGameController.getLocalizedStringById(R.string.actionSocReg);

			// Confirming opens IslandNameDialog, and BattleCreateDialog opens only when that
			// dialog completes.
			MessageDialog.show(title,message,okTxt,new MessageDialog.Callback() {
				@Override
				public void onConfirm() {
					IslandNameDialog.show(new IslandNameDialog.Callback() {
						@Override
						public void onComplete() {
							BattleCreateDialog.show(boss);
						}
					});
				}
			},null,null);
		}

    }

	private void startTimer(int timeleft){

		timer = new CountdownTimer(timeleft,true,new CountdownTimer.Listener(){
			@Override
			public void onTick() {

				// View updates are posted through runOnUiThread, because Android views may only be
				// changed on the UI thread.
				org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The field is assigned only after the CountdownTimer constructor returns,
						// so a tick posted before then sees null and is skipped.
						if (timer == null)
							return;

						// At zero the window is dismissed, and the text is still updated once more
						// with the final time.
						if(timer.getRemaining() == 0){
							dialog.dismiss();
						}

						String prettyTime = timer.toString();

						timerView.setText(prettyTime);

					}
				});
			}

			// Left empty because onTick already closes the window at zero.
			@Override
			public void onFinish() {

			}
		});
	}



}
