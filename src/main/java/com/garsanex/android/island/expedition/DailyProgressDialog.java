/*
 * Shows a modal dialog with today's expedition count against three daily goals read from the
 * "dailyGoals" static config, each goal paired with a chest. show() guards against a second copy
 * with a static flag, pauses the director and turns off touch dispatch, then builds the dialog on
 * the UI thread. Every close path ends in the dismiss listener, which undoes those steps. Clicking
 * a chest opens an award window. For a chest whose goal is met but which is not yet taken,
 * confirming marks it taken, rebuilds the row, grants the bonus items and shows them at the
 * expeditionary center.
 */
package com.garsanex.android.island.expedition;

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

import com.garsanex.android.island.R;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

import java.util.ArrayList;
import java.util.HashMap;

import static com.garsanex.android.common.CommonUtils.toInt;

public class DailyProgressDialog {
    /**
     * Static so that show() can refuse to open a second dialog while one is up. It is set in
     * show() and cleared only by the dismiss listener.
     */
    private static boolean isShowing = false;
    private Dialog dialog;

    ProgressBar progressBar;
    ImageView chest1Image;
    ImageView chest2Image;
    ImageView chest3Image;
    TextView chest1Price;
    TextView chest2Price;
    TextView chest3Price;

    /**
     * Read once in the constructor and not refreshed while the dialog is open. The bar, the label
     * styles and which chests can be opened all reflect the count at opening time.
     */
    private int currentProgress;
    /**
     * The _02 images are drawn for chests not yet taken, and the _01 images for chests already
     * taken.
     */
    private String woodenChest02Path = "icons/chests/event_woodenchest_02.png";
    private String woodenChest01Path = "icons/chests/event_woodenchest_01.png";
    private String metalChest02Path = "icons/chests/event_metalchest_02.png";
    private String metalChest01Path = "icons/chests/event_metalchest_01.png";
    private String goldenChest02Path = "icons/chests/event_goldenchest_02.png";
    private String goldenChest01Path = "icons/chests/event_goldenchest_01.png";

    /**
     * The code reads indexes 0 to 2 of this list, each with a "goal" threshold and an
     * "award_bonus" name. It uses the last entry's goal as the bar maximum, so the list must hold
     * at least three entries.
     */
    ArrayList<HashMap<String,Object>> goals;

    public DailyProgressDialog() {
        dialog = new Dialog(CCDirector.sharedDirector().getActivity(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_daily_progress_view);

        // Must be set before populateItems runs, because createItemView indexes goals directly.
        goals = (ArrayList<HashMap<String,Object>>) StaticInfo.instance().getExpeditionCenter().get("dailyGoals");
        currentProgress = ServiceLocator.getExpeditionManager().todayCount();


        // Runs after goals and currentProgress are set, since the row is built from both.
        populateItems();

        Button button = dialog.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // The second button closes the dialog exactly as the close button does; the cleanup
        // happens in the dismiss listener.
        button = dialog.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Every close path reaches this listener: both buttons dismiss, and cancel is forwarded to
        // dismiss. It clears the flag, re-enables touch dispatch and resumes the director,
        // reversing what show() did.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShowing = false;
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                CCDirector.sharedDirector().resume();
            }
        });

        // Cancel is sent to dismiss so that the dismiss listener's cleanup also covers a cancelled
        // dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The flag check, the touch switch-off and the pause run on the calling thread. The dialog is
     * built later through View.post, which runs it on the UI thread as Android views require.
     * Because the flag is set before posting, a second call made before the post runs is still
     * rejected.
     */
    public static void show() {
        if (!isShowing) {
            isShowing = true;
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
            CCDirector.sharedDirector().pause();
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    // The constructor shows the dialog itself, so the reference is not kept.
                    DailyProgressDialog dialog = new DailyProgressDialog();
                }
            });
        }
    }

    /**
     * Called from the constructor and again after a chest is opened. removeAllViews keeps the
     * rebuilt row from stacking on top of the old one.
     */
    private void populateItems() {

        LinearLayout mList = dialog.findViewById(R.id.itemsLayout);
        mList.removeAllViews();
        mList.addView(createItemView(), 0);

    }

    /**
     * Inflates the row and stores the chest and price views in fields, which updateChestStates
     * later reads. It fixes the taken and reachable flags for each chest at this moment. The click
     * listeners capture these finals, so the row has to be rebuilt by populateItems to reflect a
     * chest opened afterwards.
     */
    private View createItemView()
    {

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.exp_daily_progress_bar_item, null, false);

        chest1Image = itemView.findViewById(R.id.chest1_image);
        chest2Image = itemView.findViewById(R.id.chest2_image);
        chest3Image = itemView.findViewById(R.id.chest3_image);

        chest1Price = itemView.findViewById(R.id.chest1_price);
        chest2Price = itemView.findViewById(R.id.chest2_price);
        chest3Price = itemView.findViewById(R.id.chest3_price);

        chest1Price.setText(String.valueOf(goals.get(0).get("goal")));
        chest2Price.setText(String.valueOf(goals.get(1).get("goal")));
        chest3Price.setText(String.valueOf(goals.get(2).get("goal")));

        progressBar = itemView.findViewById(R.id.progressbar);
        // The bar maximum is the last goal in the list; for example, goals 5, 10 and 20 give a
        // maximum of 20.
        progressBar.setMax(toInt(goals.get(goals.size() - 1).get("goal")));


        final boolean opened1 = ServiceLocator.getExpeditionManager().getDailyChestTaken(0);
        final boolean opened2 = ServiceLocator.getExpeditionManager().getDailyChestTaken(1);
        final boolean opened3 = ServiceLocator.getExpeditionManager().getDailyChestTaken(2);

        // A chest is reachable when today's count meets its goal. With a count of 12 and goals 5,
        // 10 and 20, chests 1 and 2 are reachable and chest 3 is not.
        final boolean canOpen1 = currentProgress >= toInt(goals.get(0).get("goal"));
        final boolean canOpen2 = currentProgress >= toInt(goals.get(1).get("goal"));
        final boolean canOpen3 = currentProgress >= toInt(goals.get(2).get("goal"));

        chest1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                showChestDialog(0, canOpen1, opened1, String.valueOf(goals.get(0).get("award_bonus")));
            }
        });

        chest2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                showChestDialog(1, canOpen2, opened2, String.valueOf(goals.get(1).get("award_bonus")));
            }
        });

        chest3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                showChestDialog(2, canOpen3, opened3, String.valueOf(goals.get(2).get("award_bonus")));
            }
        });
        TextView textView = itemView.findViewById(R.id.daily_progress_text);
        textView.setText(Game.getStringById("exp_daily_progress_text"));

        // Starts each chest on its not-taken image, then swaps in the taken image for each chest
        // already collected.
        Bitmap chest1Bit = ServiceLocator.getContentService().getImage(woodenChest02Path);
        Bitmap chest2Bit = ServiceLocator.getContentService().getImage(metalChest02Path);
        Bitmap chest3Bit = ServiceLocator.getContentService().getImage(goldenChest02Path);

        if (opened1)
            chest1Bit = ServiceLocator.getContentService().getImage(woodenChest01Path);
        if (opened2)
            chest2Bit = ServiceLocator.getContentService().getImage(metalChest01Path);
        if (opened3)
            chest3Bit = ServiceLocator.getContentService().getImage(goldenChest01Path);

        chest1Image.setImageBitmap(chest1Bit);
        chest2Image.setImageBitmap(chest2Bit);
        chest3Image.setImageBitmap(chest3Bit);

        // Both calls rely on the price views and progressBar bound above.
        updateChestStates(currentProgress);
        updateProgress(currentProgress);

        return itemView;
    }

    /**
     * Shows the bonus contents in an award window, with the title and text looked up as bonus_name
     * plus "_title" and "_desc". Only a chest that is reachable and not yet taken gets the open
     * button and a callback. Otherwise the window has just an OK button and a null callback, so it
     * is for viewing only.
     */
    private void showChestDialog(final int chestNumber, final Boolean canOpen, final Boolean opened, final String bonus_name) {
        String backgrounFileName = "";
        String titleName = Game.getStringById(bonus_name + "_title");

        String message = Game.getStringById(bonus_name + "_desc");
        String buttonName = Game.getStringById(R.string.buttonOkText);

        BonusChestAwardWindow.onClickListener dismissCallback = null;

        if (canOpen && !opened) {
            buttonName = Game.getStringById(R.string.open_text);
            dismissCallback = new BonusChestAwardWindow.onClickListener() {
                @Override
                public void onOk() {
                    // The chest is marked taken and the row rebuilt before the items are granted.
                    // The chest then shows its taken image, and a new click no longer offers to
                    // open it.
                    ServiceLocator.getExpeditionManager().setDailyChestTaken(chestNumber, true);
                    populateItems();

                    // apply() yields the items granted here, while the window preview below is
                    // built from fakeApply().
                    ArrayList<BonusDropItem> items = StaticInfo.getBonus(bonus_name).apply();
                    ServiceLocator.getBonuses().applyDropItems(items);
                    applyAwards(items);
                    SoundSystem.playSound(R.raw.zamok);
                }
            };
        }

        // A chestNumber outside 0 to 2 matches no case and leaves the background as the empty
        // string.
        if (opened) {
            switch (chestNumber) {
                case 0: backgrounFileName = woodenChest01Path; break;
                case 1: backgrounFileName = woodenChest01Path; break;
                case 2: backgrounFileName = woodenChest01Path; break;
            }
        } else {
            switch (chestNumber) {
                case 0: backgrounFileName = woodenChest02Path; break;
                case 1: backgrounFileName = metalChest02Path; break;
                case 2: backgrounFileName = goldenChest02Path; break;
            }
        }

        BonusChestAwardWindow.show(StaticInfo.getBonus(bonus_name).fakeApply(), titleName, message, backgrounFileName, dismissCallback, buttonName, false);

    }

    /**
     * Visual only: the items were already granted by the caller. This scrolls the map to the
     * center and shows the items at its sprite's position.
     */
    private void applyAwards(ArrayList<BonusDropItem> awards) {

        Building expeditionaryCenter = ServiceLocator.getMap().getBuildings().get("expeditionary_center");
        // Without the center on this map there is no place to drop the awards; the caller has
        // already granted them.
        if (expeditionaryCenter != null) {
            MainScene.instance().getMapLayer().scrollTo(expeditionaryCenter);
            ServiceLocator.getMap().showBonuses(awards, expeditionaryCenter.getSpr().getPosition());
        }

    }


    /**
     * Compares the count with each goal to style its label. A reached goal gets the score_full
     * background with white text and a black shadow. An unreached one gets score with brown text
     * and the shadow cleared.
     */
    private void updateChestStates(int currentProgress) {

        int price1 = 0;
        int price2 = 0;
        int price3 = 0;
        price1 = toInt(goals.get(0).get("goal"));
        price2 = toInt(goals.get(1).get("goal"));
        price3 = toInt(goals.get(2).get("goal"));

        if (currentProgress >= price1) {
            chest1Price.setBackgroundResource(R.drawable.score_full);
            chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest1Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
        }
        else {
            chest1Price.setBackgroundResource(R.drawable.score);
            chest1Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest1Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (currentProgress >= price2) {
            chest2Price.setBackgroundResource(R.drawable.score_full);
            chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest2Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
        }
        else {
            chest2Price.setBackgroundResource(R.drawable.score);
            chest2Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest2Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (currentProgress >= price3)
        {
            chest3Price.setBackgroundResource(R.drawable.score_full);
            chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest3Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
        }
        else
        {
            chest3Price.setBackgroundResource(R.drawable.score);
            chest3Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest3Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

    }


    /**
     * Caps the value at the bar maximum; for example, a count of 25 with a maximum of 20 sets the
     * bar to 20.
     */
    private void updateProgress(int currentTime) {

        int balance = currentTime;

        final int progress = balance > progressBar.getMax() ? progressBar.getMax() : balance;


        progressBar.setProgress(progress);
    }

}
