/*
 * Builds and shows a modal daily PvP progress dialog for one arena key. It has a progress row with
 * three chest milestones at 1, 5 and 10, and a row with a double-experience fight counter. The
 * static show method queues at most one instance, using the shared showing flag. The constructor
 * reads the arena's custom_windows.daily_progress config and the win count, builds both rows,
 * wires the buttons and shows the dialog. Every close path ends in the dismiss listener, which
 * clears the flag and reverses the cocos2d calls made in show; tapping any chest fetches the chest
 * list and opens a BonusChestInfoDialog.
 */
package com.garsanex.android.island.ac.pvp;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.BonusChestInfoDialog;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class DailyProgressWindow {

    private Dialog dialog;
    /**
     * Static, so it is shared by all instances. It is set in show before the window exists and
     * cleared only in the dismiss listener, so calls to show while a window is queued or open are
     * ignored.
     */
    private static boolean showing = false;
    /**
     * Captured once in the constructor from getWins(); the rows are not refreshed if the count
     * changes while the dialog is open.
     */
    private int progress;
    /**
     * Full asset paths built as "icons/chests/" plus a file name. They stay null for any chest id
     * the config does not list, and the layout's own image is then kept.
     */
    private String chest1OpenedIcon, chest1ClosedIcon;
    private String chest2OpenedIcon, chest2ClosedIcon;
    private String chest3OpenedIcon, chest3ClosedIcon;
    private final String windowKey;
    /**
     * Stays null when the arena entry, its custom_windows map or daily_progress is missing;
     * createProgressBarItem then works from an empty chest list.
     */
    private HashMap<String, Object> dailyProgressData;

    ImageView chest1Image, chest2Image, chest3Image;
    TextView chest1Price, chest2Price, chest3Price;
    ProgressBar progressBar;

    /**
     * The calls with false and r() made here are paired with the calls with true and s() in the
     * dismiss listener, so the two places must change together. Construction is posted as a
     * Runnable to the handler from org.cocos2d.h.c.h().f() rather than run inline.
     */
    public static void show(final String windowKey){
        if(!showing){
            showing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable(){
                public void run(){
                    new DailyProgressWindow(windowKey);
                }
            });
        }
    }

    /**
     * windowKey, dailyProgressData and progress must all be set before setupViews, because
     * createProgressBarItem and the chest click handlers read them.
     */
    public DailyProgressWindow(String windowKey){
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_daily_progress_view);
        this.windowKey = windowKey;
        // Unchecked cast of the arena config entry looked up by windowKey; each level of the
        // lookup is null-checked before the next.
        HashMap<String, Object> pvpArena = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(windowKey);
        if(pvpArena != null) {
            HashMap<String, Object> customWindows = (HashMap<String, Object>) pvpArena.get("custom_windows");
            if (customWindows != null)
                dailyProgressData = (HashMap<String, Object>) customWindows.get("daily_progress");
        }
        progress = ServiceLocator.getSoundManager().getWins();

        setupViews();

        // Both buttons only dismiss, so all cleanup stays in the dismiss listener.
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button button = (Button) dialog.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The only place the showing flag is reset. Close, the second button and cancel (for
        // example the back key, through the cancel listener below) all lead here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
            }
        });

        // Routes a cancel through dismiss so the dismiss listener's cleanup runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Inserts the progress row at index 0 and the double-experience row at index 1, so both appear
     * ahead of any children itemsLayout already holds.
     */
    private void setupViews(){
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll);
        LinearLayout itemsLayout = (LinearLayout) dialog.findViewById(R.id.itemsLayout);
        itemsLayout.addView(createProgressBarItem(), 0);
        itemsLayout.addView(createDoubleExpItem(), 1);
    }

    /**
     * Each image is replaced only when its bitmap loads, so a missing asset leaves the layout's
     * default image.
     */
    private View createDoubleExpItem(){
        LayoutInflater inflater = (LayoutInflater)org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.pvp_daily_progress_double_exp_item, null, false);
        ImageView chestImage = (ImageView) itemView.findViewById(R.id.chest_image);
        ImageView multiplierImage = (ImageView) itemView.findViewById(R.id.multiplier_image);
        TextView dailyProgressText = (TextView) itemView.findViewById(R.id.daily_progress_double_exp_text);
        TextView fightsCounter = (TextView) itemView.findViewById(R.id.fights_counter);

        Bitmap chestBitmap = ServiceLocator.getAssetLoader().loadBitmap("big_xp_new.png");
        if(chestBitmap != null)
            chestImage.setImageBitmap(chestBitmap);

        Bitmap multiplierBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/pvp/pvp_exp_x2_icon.png");
        if(multiplierBitmap != null)
            multiplierImage.setImageBitmap(multiplierBitmap);

        dailyProgressText.setText(IslandGameController.getLocalizedString("pvp_daily_progress_double_exp_text"));

        boolean isFirstFight = ServiceLocator.getSoundManager().isFirstFight();
        // Shows "0/1" when isFirstFight() is true and "1/1" otherwise.
        fightsCounter.setText(String.format("%1$s/%2$s", isFirstFight ? 0 : 1, 1));

        return itemView;
    }

    /**
     * Assigns the chest and progress bar fields that updateChestStates and setProgress use, so it
     * must run before they do, as it does at its end.
     */
    private View createProgressBarItem(){
        LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.pvp_daily_progress_bar_item, null, false);
        chest1Image = (ImageView) itemView.findViewById(R.id.chest1_image);
        chest2Image = (ImageView) itemView.findViewById(R.id.chest2_image);
        chest3Image = (ImageView) itemView.findViewById(R.id.chest3_image);
        chest1Price = (TextView) itemView.findViewById(R.id.chest1_price);
        chest2Price = (TextView) itemView.findViewById(R.id.chest2_price);
        chest3Price = (TextView) itemView.findViewById(R.id.chest3_price);
        // The labels 1, 5 and 10 and the maximum of 10 must match the thresholds in
        // updateChestStates.
        chest1Price.setText(String.valueOf(1));
        chest2Price.setText(String.valueOf(5));
        chest3Price.setText(String.valueOf(10));
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        progressBar.setMax(10);

        // All three chests call the same showRewardDialog with no chest index, so each tap shows
        // the same list for windowKey.
        chest1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardDialog();
            }
        });

        chest2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardDialog();
            }
        });

        chest3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardDialog();
            }
        });

        TextView dailyProgressText = (TextView) itemView.findViewById(R.id.daily_progress_text);
        dailyProgressText.setText(IslandGameController.getLocalizedString("pvp_daily_progress_text"));

        // Icons come from the config; missing ones fall back to the built-in chest images
        ArrayList<HashMap<String, Object>> chests = dailyProgressData != null
                ? (ArrayList)dailyProgressData.get("chests") : new ArrayList<HashMap<String, Object>>();
        // Each id goes through String.valueOf before parsing, so both a number and a numeric
        // string work. A non-numeric id throws NumberFormatException, and ids other than 1 to 3
        // are ignored.
        for(HashMap<String, Object> chest : chests){
            int chestId = Integer.parseInt(String.valueOf(chest.get("id")));
            String closedIcon = (String) chest.get("icon_closed");
            String openedIcon = (String) chest.get("icon_opened");
            switch (chestId){
                case 1:
                {
                    // If either icon is missing, both are replaced with the defaults, so a chest
                    // never pairs a configured icon with a default one.
                    if(closedIcon == null || openedIcon == null){
                        closedIcon = "pvp_daily_chest_icon_x2.png";
                        openedIcon = "event_leatherchest_01.png";
                    }
                    chest1ClosedIcon = "icons/chests/" + closedIcon;
                    chest1OpenedIcon = "icons/chests/" + openedIcon;
                    break;
                }
                case 2:
                {
                    if(closedIcon == null || openedIcon == null){
                        closedIcon = "pvp_daily_chest_icon_x2.png";
                        openedIcon = "event_woodenchest_01.png";
                    }
                    chest2ClosedIcon = "icons/chests/" + closedIcon;
                    chest2OpenedIcon = "icons/chests/" + openedIcon;
                    break;
                }
                case 3:
                {
                    if(closedIcon == null || openedIcon == null){
                        closedIcon = "pvp_daily_chest_icon_x3.png";
                        openedIcon = "event_metalchest_01.png";
                    }
                    chest3ClosedIcon = "icons/chests/" + closedIcon;
                    chest3OpenedIcon = "icons/chests/" + openedIcon;
                    break;
                }
            }
        }


        // A load is tried only when a path was set, so chests absent from the config keep the
        // layout image.
        Bitmap chest1Bitmap = chest1ClosedIcon != null ? ServiceLocator.getAssetLoader().loadBitmap(chest1ClosedIcon) : null;
        Bitmap chest2Bitmap = chest2ClosedIcon != null ? ServiceLocator.getAssetLoader().loadBitmap(chest2ClosedIcon) : null;
        Bitmap chest3Bitmap = chest3ClosedIcon != null ? ServiceLocator.getAssetLoader().loadBitmap(chest3ClosedIcon) : null;

        if(chest1Bitmap != null)
            chest1Image.setImageBitmap(chest1Bitmap);
        if(chest2Bitmap != null)
            chest2Image.setImageBitmap(chest2Bitmap);
        if(chest3Bitmap != null)
            chest3Image.setImageBitmap(chest3Bitmap);

        // Example: with 6 wins, chests 1 and 5 get the full style, chest 10 stays plain, and the
        // bar shows 6 of 10.
        updateChestStates(progress);
        setProgress(progress);

        return itemView;
    }

    /**
     * Shows loading and requests the chest list for windowKey. On success, the info dialog opens
     * only when the result has possible_award, award_text and no_select_text. onFailure does
     * nothing.
     */
    private void showRewardDialog(){
        ServiceLocator.getSoundManager().showLoading();
        ServiceLocator.getSoundManager().requestChestList(windowKey, new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                String header = IslandGameController.getLocalizedStringById(R.string.Gain);
                String messageText = IslandGameController.getLocalizedStringById(R.string.pvp_desc_text_1);
                String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
                HashMap<String, Object> result = (HashMap)data;
                if(result != null && result.containsKey("possible_award") && result.containsKey("award_text") && result.containsKey("no_select_text")){
                    ArrayList<String> possibleChest = (ArrayList)result.get("possible_award");
                    ArrayList<ArrayList<String>> possibleAward = new ArrayList<ArrayList<String>>();
                    ArrayList<String> chestNames = (ArrayList)result.get("award_text");
                    // The value stored under no_select_text is a localization key, resolved here.
                    String no_select_text = IslandGameController.getLocalizedString((String)result.get("no_select_text"));

                    // Looks up each listed chest's own possible_award list. This builds a list
                    // parallel to possibleChest and chestNames, with index i describing the same
                    // chest in all three.
                    for(String chestId : possibleChest) {
                        HashMap<String, Object> chest = ServiceLocator.getUserProfile().getChestManager().getChestConfig(chestId);
                        possibleAward.add((ArrayList<String>) chest.get("possible_award"));
                    }
                    BonusChestInfoDialog.show(header, messageText, possibleChest, possibleAward, null, buttonText, chestNames, no_select_text, -1);
                }
            }

            @Override
            public void onFailure() {

            }
        });

    }

    /**
     * Each milestone switches between score_full with white text and a black shadow, and score
     * with brown text and no shadow. Example: progress 0 leaves all three plain; progress 10 or
     * more fills all three.
     */
    private void updateChestStates(int progress){
        if(progress >= 1){
            chest1Price.setBackgroundResource(R.drawable.score_full);
            chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest1Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }else{
            chest1Price.setBackgroundResource(R.drawable.score);
            chest1Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest1Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if(progress >= 5){
            chest2Price.setBackgroundResource(R.drawable.score_full);
            chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest2Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }else{
            chest2Price.setBackgroundResource(R.drawable.score);
            chest2Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest2Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if(progress >= 10){
            chest3Price.setBackgroundResource(R.drawable.score_full);
            chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest3Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }else{
            chest3Price.setBackgroundResource(R.drawable.score);
            chest3Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest3Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * The bar's maximum is 10, and ProgressBar clamps larger win counts to that maximum.
     */
    private void setProgress(int progress){
        progressBar.setProgress(progress);
    }
}
