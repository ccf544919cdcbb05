/*
 * Shows the expedition center's info window as an Android Dialog on top of the cocos2d scene, and
 * only one can be open at a time. show sets the static opened flag, makes two calls on the engine
 * singletons, and posts the window's construction in a Runnable. The constructor fills the dialog
 * from ExpeditionManager, AchievementManager and GameConfig, wires its buttons and shows it.
 * Dismissing or cancelling the dialog runs onDismissed, which clears the flag and makes the paired
 * engine calls. Several buttons close this dialog and open another expedition window.
 */
package com.garsanex.android.island.expedition;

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
import com.garsanex.android.common.view.ProgressPieView;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpeditionBuildingWindow {

    /**
     * Set in show before the window exists and cleared only in onDismissed, so a second show is
     * ignored both while construction is pending and while the dialog is open.
     */
    private static volatile boolean opened = false;

    private ExpeditionManager expeditionData;
    private Dialog dialog;

    /**
     * Returns at once; the dialog is built later, when the posted Runnable runs, and nothing at
     * all happens if opened is already set.
     */
    public static void show(final ExpeditionCenter center) {
        if (!opened) {
            opened = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();

            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExpeditionBuildingWindow(center);
                }
            });
        }
    }

    /**
     * Runs from both the dismiss and the cancel listener. It clears opened so the next show works,
     * and it makes the calls matching those in show: a(true) where show used a(false), and s() in
     * place of r().
     */
    private void onDismissed() {
        opened = false;
        org.cocos2d.c.d.b().a(true);
        org.cocos2d.h.c.h().s();
    }


    /**
     * Reads every count once here, so the texts and the pie do not change while the dialog stays
     * open.
     */
    public ExpeditionBuildingWindow(final ExpeditionCenter center) {
        expeditionData = ServiceLocator.getExpeditionManager();
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.expedition_building_view);

        ImageView icon=((ImageView)dialog.findViewById(R.id.glassImageView));
        // A missing image is only logged; the view keeps what the layout gives it, and the rest of
        // the window is still built.
        try {
            Bitmap bitmap = ResourceHelper.loadBitmapFromResource("glassAvatar.png");
            icon.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("ExpeditionBuildingWindow", "icon lost");
        }

        icon = ((ImageView) dialog.findViewById(R.id.avatarImageView));
        try {
            Bitmap bitmap = ResourceHelper.loadBitmapFromResource("expedition_center_avatar.png");
            icon.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("ExpeditionBuildingWindow", "icon lost");
        }

        ((Button)dialog.findViewById(R.id.upgradeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The window stays open when tryUpgrade returns false, so the player still sees it
                // after a refused upgrade.
                if (center.tryUpgrade())
                    dialog.dismiss();
            }
        });

        TextView title = (TextView)dialog.findViewById(R.id.titleWindow);
        TextView label = (TextView)dialog.findViewById(R.id.underAvatarTxt);
        TextView text = (TextView)dialog.findViewById(R.id.levelText);

        int lvl = center.getLevel();
        // The stored level is zero-based, so a getLevel of 0 is displayed as the level text
        // followed by " 1".
        String level = IslandGameController.getLocalizedStringById(R.string.soc_levelText) + " " + (lvl + 1);

        title.setText(IslandGameController.getLocalizedStringById(R.string.expeditionary_center));
        label.setText(IslandGameController.getLocalizedStringById(R.string.expeditionary_center_short));
        text.setText(level);

        int inPlace = expeditionData.getExpeditions().size();
        int atOnce = expeditionData.getExpeditionsAtOnce();
        int completed = 0;
        String v1;
        // Completed expeditions are summed over one achievement counter per loot id; for example,
        // counters of 4 and 2 for two ids give 6.
        for (String id : expeditionData.getLoots().keySet()) {
            String parameter = "expeditions_completed_" + id + "_now";
            completed += AchievementManager.getInstance().getCounter(parameter);
        }

        v1 = String.format(IslandGameController.getLocalizedStringById(R.string.send), inPlace, atOnce);
        v1 += "\n";
        v1 += String.format(IslandGameController.getLocalizedStringById(R.string.completed), completed);
        v1 += "\n";
        // The two count variables are reused here for the daily line, which shows free slots and
        // the daily count instead of the sent-and-limit pair above.
        inPlace = expeditionData.getFreeSlots();
        atOnce = expeditionData.getDailyCount();
        v1 += String.format(IslandGameController.getLocalizedStringById(R.string.completed_in_day), inPlace, atOnce);


        ((TextView)dialog.findViewById(R.id.travel_info_text)).setText(v1);
        Button button = (Button) dialog.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.infoButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                FaqDialog.showPage("expedition_faq.html");
            }
        });
        icon = (ImageView) dialog.findViewById(R.id.travelButton);
        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/travel_button.png");
            icon.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The expedition dialog is opened before this one is dismissed, and the dismissal
                // then clears opened through onDismissed.
                ExpeditionDialog2.show();
                dialog.dismiss();
            }
        });
        RelativeLayout layout=(RelativeLayout)dialog.findViewById(R.id.dailyLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here the order is the other way round: this dialog is dismissed first, then the
                // daily progress dialog opens.
                dialog.dismiss();
                DailyProgressDialog.show();
            }
        });

        //круглая статистика
        GameConfig configGame=GameConfig.getInstance();
        //найдем финальную цель
        ArrayList<Object> goals=(ArrayList<Object>)configGame.getExpeditionCenter().get("dailyGoals");
        // The pie's maximum is the "goal" of the last dailyGoals entry. An empty list makes the
        // index -1, and get throws.
        int finalGoal=CommonUtils.toInt(((HashMap<String, Object>)goals.get(goals.size()-1)).get("goal"));
        ProgressPieView progressPie=(ProgressPieView)dialog.findViewById(R.id.progressPieView);
        progressPie.setMax(finalGoal);

        //найдем текущий уровень
        int goalCurrent=ServiceLocator.getExpeditionManager().getTodayCount();
        // Clamping keeps the pie at most full; with a final goal of 10 and 14 expeditions today,
        // it shows 10 of 10.
        if (goalCurrent>finalGoal)
        {
            goalCurrent=finalGoal;
        }
        progressPie.setProgress(goalCurrent);

        // Both listeners call onDismissed, because the dialog can close through a button's dismiss
        // or through a cancel such as the back key. On Android a cancel is also followed by a
        // dismiss, so onDismissed can run twice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        // All listeners are attached before showing, so no way of closing skips onDismissed.
        dialog.show();
    }
}
