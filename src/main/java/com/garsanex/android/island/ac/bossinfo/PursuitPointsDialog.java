/*
 * Shows a dialog where the player picks a number of point packs on a slider and buys them with
 * piastres, then asks for confirmation before applying the purchase. The static show method lets
 * only one dialog open at a time through a flag that only the dismiss listener clears, and it
 * posts construction as a Runnable. The constructor reads the pack size and pack cost from the
 * event's options map, sizes the slider from count, and preselects a pack count from lvl and the
 * player's piastres. Slider changes update the shared selectedCost field, which buyPoints reads
 * for the affordability check, the confirmation text, the deduction and the log.
 */
package com.garsanex.android.island.ac.bossinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class PursuitPointsDialog {

    /**
     * Price of the selected packs, (progress + 1) * pack cost; every slider change rewrites it,
     * and the confirm callback reads it when it runs.
     */
    int selectedCost = 0;
    Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
    private GameEvent pursuitData;
    private String buyForText;
    // Prevents more than one instance of the dialog from being opened at once
    private static volatile boolean dialogOpen = false;

    public static void show(final int lvl, final int count, final GameEvent pursuitData){
        // The flag is set before posting, so a second call made before the first dialog is built
        // is also ignored.
        if(!dialogOpen) {
            dialogOpen = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new PursuitPointsDialog(lvl, count, pursuitData);
                }
            });
        }
    }

    public PursuitPointsDialog(int lvl, int count, GameEvent pursuitDataNew) {
        dialog.setContentView(R.layout.slider_window);
        HashMap<String, String> options = pursuitDataNew.getOptions();
        this.pursuitData = pursuitDataNew;
        // The option must be a numeric string; a missing or non-numeric value makes
        // Integer.valueOf throw, and a pack size of zero fails on the division below.
        final int pointsCount = Integer.valueOf(options.get("point_pack"));
        final int pointsCost = Integer.valueOf(options.get("point_pack_cost"));
        // Whole packs that fit in count, e.g. count 25 with packs of 10 gives 2.
        final int maxCount = count / pointsCount;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogOpen = false;
            }
        });

        final TextView name = (TextView) dialog.findViewById(R.id.name);
        final TextView desciption = (TextView) dialog.findViewById(R.id.desciption);
        final TextView price = (TextView) dialog.findViewById(R.id.price);
        ImageView picRes = (ImageView) dialog.findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider);
        final TextView resAmount = (TextView) dialog.findViewById(R.id.count);

        ((TextView) dialog.findViewById(R.id.titleTextView)).setText(pursuitData.getOptions().containsKey("title") ? (String)pursuitData.getOptions().get("title") : IslandGameController.getLocalizedString("pursuitEventName"));

        RelativeLayout main_layout=(RelativeLayout)dialog.findViewById(R.id.main_layout);
        Drawable dr = main_layout.getBackground();
        // Sets the background to about half opacity (128 of 255).
        dr.setAlpha(128);
        final Button increase1 = (Button)dialog.findViewById(R.id.inc_1);
        final Button decrease1 = (Button)dialog.findViewById(R.id.dec_1);

        final String currency = options.get("points_id");
        String desTxt = options.get("slider_window_text");
        String nameTxt = options.get("points_name");

        desciption.setText(desTxt);
        name.setText(nameTxt);

        // Slider progress is zero-based, so progress p means p + 1 packs; at progress 0 with packs
        // of 10 costing 5, it shows 10 points for 5.
        resAmount.setText(String.valueOf((slider.getProgress() + 1) * pointsCount));
        buyForText = org.cocos2d.h.c.h().b().getResources().getString(R.string.buy_for_text);
        selectedCost = (slider.getProgress() + 1)*pointsCost;
        price.setText(String.format(buyForText, selectedCost));

        String pursuitImg = "pursuit_diamond.png";
        // A non-empty style option picks pursuit_<style>.png in place of the default icon.
        if(options.containsKey("style") && !options.get("style").equals("")){
            pursuitImg = String.format("pursuit_%s.png", options.get("style"));
        }

        // A failed image load is only logged, and the dialog still opens without that icon.
        try{
            picRes.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap(pursuitImg));
        }catch (Exception ex){
            Log.e("sliderWindow", "icon lost");
        }

        ImageView money = (ImageView)dialog.findViewById(R.id.money_pic);
        try{
            money.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("piastrSmall.png"));
        }catch (Exception ex){
            Log.e("sliderWindow", "icon lost");
        }

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {

                selectedCost = (progressValue + 1) * pointsCost;
                resAmount.setText(String.valueOf((progressValue + 1) * pointsCount));
                price.setText(String.format(buyForText, selectedCost));
                // At or past the maximum the increase button is disabled, and at zero the decrease
                // button is disabled, so the buttons never push past either end.
                if (seekBar.getMax() <= progressValue) {
                    increase1.setEnabled(false);
                    decrease1.setEnabled(true);
                }
                else if (progressValue == 0){
                    increase1.setEnabled(true);
                    decrease1.setEnabled(false);
                }
                else{
                    increase1.setEnabled(true);
                    decrease1.setEnabled(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // When count is below one pack, maxCount is 0 and the slider keeps the maximum it has from
        // the layout.
        if(maxCount>0){
            slider.setMax(maxCount-1);
        }
        int progress;
        // Preselect the needed number of packs, limited by what the player can afford
        int neededCount = (int)Math.ceil((double)lvl/pointsCount);
        // Example: lvl 25 with packs of 10 needs 3 packs; with 12 piastres at cost 5, 12 < 15, so
        // progress = 12 / 5 - 1 = 1, which is 2 packs.
        if(neededCount>0){
            int pia = (int)ServiceLocator.getUserProfile().getPiastres();
            if(pia<pointsCost*neededCount)
                progress = pia/pointsCost-1;
            else
                progress = Math.min(slider.getMax(), neededCount-1);
            // A negative or too-large value is clamped by the SeekBar to its range. A changed
            // value triggers the listener, which keeps the texts and selectedCost in step.
            slider.setProgress(progress);
        }

        // Read back because the clamped value can differ from what was requested.
        progress = slider.getProgress();
        Log.e("", "progress:" + progress);

        // Repeats the listener's button rule because the listener does not run when the
        // preselected value equals the current one; here decrease also stays off when the maximum
        // is 0.
        if (slider.getMax() <= progress) {
            increase1.setEnabled(false);
            decrease1.setEnabled(progress > 0 ? true : false);
        }
        else if (progress == 0){
            increase1.setEnabled(true);
            decrease1.setEnabled(false);
        }
        else{
            increase1.setEnabled(true);
            decrease1.setEnabled(true);
        }

        increase1.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                int p = slider.getProgress();
                // The SeekBar clamps to its range, so extra clicks at an end change nothing.
                slider.setProgress(p + 1);
            }
        });

        decrease1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int p = slider.getProgress();
                slider.setProgress(p - 1);
            }
        });

        ((Button)dialog.findViewById(R.id.buy_res)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The amount comes from the slider, while the cost comes from selectedCost, which
                // the listener keeps matched to it.
                buyPoints((slider.getProgress() + 1) * pointsCount, currency);
            }
        });

        ((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void buyPoints(final int amount, final String pointsId) {
        // The deduction is checked as a negative amount; if it cannot be applied, the
        // not-enough-money dialog is shown and no confirmation is offered.
        if (! ServiceLocator.getUserProfile().canApplyPiastres(-selectedCost)){
            WindowUtils.showNotEnoughMoneyDialog(1);
            return;
        }

        Activity activity = org.cocos2d.h.c.h().b();
        String title = activity.getString(R.string.pursuitpointsBuyingTitle);
        String okString = activity.getString(R.string.buttonOkText);
        String noString = activity.getString(R.string.buttonCancelText);
        String resourcesName = activity.getString(R.string.resourcesBuyingText);
        String currencyName = (String)pursuitData.getOptions().get("points_name_2");
        // The localized format receives the amount, the cost and the points name, in that order.
        String text= String.format(IslandGameController.getLocalizedString("pursuitpointsBuyingText2"), amount, selectedCost, currencyName);

        MessageDialog.show(title, text, okString, new MessageDialog.Callback() {

            @Override
            public void call() {
                SoundManager.playEffect(R.raw.click_to_collect_profit);
                // On confirm, piastres are deducted, points are added, the purchase is logged, the
                // two chest pursuit windows are told to refresh, and the dialog is dismissed,
                // which also clears the open flag.
                ServiceLocator.getUserProfile().applyPiastres((long) -selectedCost);
                ServiceLocator.getUserProfile().addPoints(amount, pointsId);
                // Whole seconds since the event's activation time, e.g. 90500 ms gives 90.
                long activeSeconds = (System.currentTimeMillis() - pursuitData.getActivationTime())/1000L;
                EventLogger.getInstance().addEvent("event_chestpursuit_points_bought", "points_id", pointsId, "count", amount, "cost", selectedCost, "time", activeSeconds);
                EventBus.getInstance().notifyListeners("ActionUpdateChestPursuitWindow", null, null);
                EventBus.getInstance().notifyListeners("ActionUpdateChestPursuitPackWindow", null, null);
                dialog.dismiss();
            }

            }, noString, new MessageDialog.Callback(){

            // Cancel and the last callback do nothing, so the slider dialog stays open for another
            // choice.
            @Override
            public void call() {
            }
            }, new MessageDialog.Callback(){

            @Override
            public void call() {
            }
        });
    }
}
