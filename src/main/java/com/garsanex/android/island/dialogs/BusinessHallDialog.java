/*
 * Shows a modal window listing a business hall's contract cells, each either ready to sell a batch
 * of a resource or waiting on a countdown, and gathers the rewards of sales made while it is open.
 * The static show method uses the shared showing flag to block a second window. The constructor
 * builds the views, fills them through refreshCells and starts a ticker. On each tick the ticker
 * compares every cell's live state with the state recorded in cellStates when its view was built,
 * and rebuilds all cell views if any differ. Sell clicks only add money1, money2 and xp to
 * pendingRewards; onClosed, run by the dismiss listener, resets the flag, stops the ticker and
 * applies those totals to the profile in one batch.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class BusinessHallDialog {
    public Dialog dialog;
    /**
     * Shared by every instance: show sets it before the window is built and only onClosed clears
     * it, so a call to show while a window is open does nothing.
     */
    private static boolean showing = false;
    BusinessHall hall;
    LinearLayout cellLayout;
    private CountdownTimer ticker;
    /**
     * Guards the cell buttons against re-entry. The speed-up handler leaves it set until one of
     * its message dialog callbacks clears it, so other cell buttons are ignored while that prompt
     * is open.
     */
    private boolean actionInProgress = false;
    /**
     * Maps a cell index, stored as a decimal string, to the state that cell had when createCell
     * last built its view; the ticker compares it with live cell data to detect changes.
     */
    private HashMap<String, Object> cellStates = new HashMap<>();

    /**
     * Running totals under the keys money1, money2 and xp for contracts sold in this window; they
     * are paid only in onClosed.
     */
    HashMap<String, Object> pendingRewards = new HashMap<>();

    public  BusinessHallDialog(final BusinessHall building)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.business_hall_view);
        // The close button and the relocate button both dismiss the window, so the reward payout
        // and flag reset in onClosed run whichever way the window closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onClosed();
            }
        });

        final Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        hall = building;
        // Cells are filled on the hall before refreshCells reads getCells2 below.
        hall.fillCells();

        final Button relocateButton = (Button)dialog.findViewById(R.id.relocateButton);
        relocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the window is dismissed, the queued runnable starts relocation and then
                // clears hall. The null check keeps relocation from starting when hall is already
                // cleared, and onClosed looks the building up again when hall is null.
                dialog.dismiss();
                c.h().f().a(new Runnable(){
                    public void run() {
                        if (BusinessHallDialog.this.hall != null)
                        {
                            BusinessHallDialog.this.hall.hideBadge();
                            SoundManager.playEffect(R.raw.mouse_click);
                            IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("relocationHint"));
                            ServiceLocator.getWorld().getBuildController().startRelocation(BusinessHallDialog.this.hall);
                            BusinessHallDialog.this.hall = null;
                        }
                    }
                });
            }
        });

        final TextView titleText = (TextView)dialog.findViewById(R.id.title);
        titleText.setText(IslandGameController.getLocalizedString("business_hall"));

        cellLayout = (LinearLayout)dialog.findViewById(R.id.cellLinearLayout);

        // Builds the first cell views and records each cell's state in cellStates, which the
        // ticker below depends on.
        refreshCells();

        // Runs with no limit until onClosed finishes it; each tick posts its work as a runnable
        // instead of touching the views inside onTick.
        ticker = new CountdownTimer(CountdownTimer.UNLIMITED, true, new CountdownTimer.Listener() {
            @Override
            public void onTick() {
                c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            boolean changeState = false;
                            // Only cells recorded in cellStates are checked, and indices at or
                            // beyond the current cell count are skipped, so a shorter cell list
                            // causes no out-of-range read.
                            for (String key : cellStates.keySet())
                            {
                                int cell = CommonUtils.toInt(key);
                                ArrayList<BusinessHall.Cell> cells = building.getCells2();
                                if (cell < cells.size()) {
                                    BusinessHall.Cell cellData = cells.get(cell);
                                    // Any cell whose state differs from the recorded one marks the
                                    // whole list for a rebuild after the loop, so cellStates is
                                    // never rebuilt while it is being iterated.
                                    if (cellData.state != CommonUtils.toInt(cellStates.get(key))) {
                                        changeState = true;
                                    }
                                    // State 1 is the waiting state; its timer text is updated in
                                    // place. Once endTime has passed, updateCell is called
                                    // instead, and any state change it makes is caught by the
                                    // comparison above.
                                    if (cellData.state == 1) {
                                        View cellView = cellLayout.getChildAt(cell);
                                        TextView timeText = (TextView) cellView.findViewById(R.id.timerTextView);
                                        long timeEnd = cellData.endTime;
                                        if (timeEnd < System.currentTimeMillis()) {
                                            building.updateCell(cell, false);
                                        } else {
                                            // Remaining milliseconds become seconds for
                                            // formatClock; for example, 90500 ms left is divided
                                            // by 1000 to give 90.5 before conversion to int.
                                            float t = timeEnd - System.currentTimeMillis();
                                            timeText.setText(IslandUtils.formatClock(CommonUtils.toInt(t / 1000.0f), true));
                                        }
                                    }
                                }
                            }

                            if (changeState)
                                refreshCells();
                        }
            });
            }

            @Override
            public void onFinish() {

            }
        });
        ticker.start();

        dialog.show();
    }

    /**
     * The flag is set at once, so repeated calls made before the posted constructor runs are
     * ignored too. The two calls made before posting are paired with the matching calls at the
     * start of onClosed.
     */
    public static void show(final BusinessHall building)
    {
        if(showing == false) {
            showing = true;
            d.b().a(false);
            c.h().r();

            c.h().f().post(new Runnable() {
                public void run() {
                    new BusinessHallDialog(building);
                }
            });
        }
    }

    /**
     * Discards every cell view and builds one per cell in getCells2 order, so child i of
     * cellLayout is cell i; the ticker relies on this when it calls getChildAt.
     */
    private void refreshCells()
    {
        Log.d("BusinessHall", "update Views");
        cellLayout.removeAllViews();
        int i = 0;
        for (BusinessHall.Cell cellData: hall.getCells2()) {
            View newCell = createCell(cellData, i);
            cellLayout.addView(newCell);
            ++i;
        }
    }

    /**
     * Inflates the view for cellData at position index. State 0 shows the ready layout with
     * resource icon, rewards, progress, and sell and cancel buttons; any other state shows the
     * wait layout with a countdown. The state used is recorded in cellStates at the end.
     */
    private View createCell(final BusinessHall.Cell cellData, final int index)
    {
        LayoutInflater ltInflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = ltInflater.inflate(R.layout.business_hall_cell, null, false);
        final RelativeLayout readyLayout = (RelativeLayout)cell.findViewById(R.id.readyLayout);
        final RelativeLayout waitLayout = (RelativeLayout)cell.findViewById(R.id.waitLayout);

        ArrayList elements = (ArrayList)GameConfig.getInstance().getContracts().get("elements");

        Button infoButton = (Button)cell.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shown if loadLayout returns null or has no resource; String.valueOf
                // turns a missing value into the text "null", which the check below filters out.
                if (!actionInProgress) {
                    actionInProgress = true;

                    HashMap<String, Object> resConfig = BusinessHall.loadLayout(cellData.contractId);
                    if (resConfig != null) {
                        String resName = String.valueOf(resConfig.get("resource"));
                        if (resName != null && !resName.equals("null"))
                            WindowUtils.showItemWindow(resName, IslandGameController.getLocalizedString("res_" + resName + "_shortdesc"), true);
                    }

                    actionInProgress = false;
                }
            }
        });

        Button speedupButton = (Button)cell.findViewById(R.id.speedUpButton);
        speedupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!actionInProgress) {
                    actionInProgress = true;

                    String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    // endTime is in milliseconds, so it is divided by 1000 before it goes to
                    // getSpeedUpPrice.
                    long timeEnd = cellData.endTime/1000;
                    final int diamondPrice = cellData.getSpeedUpPrice(timeEnd);
                    MessageDialog.show(title
                            , String.format(IslandGameController.getLocalizedString("speed_contract_update_alert_text"), diamondPrice)
                            , IslandGameController.getLocalizedStringById(R.string.buttonOkText)
                            , new MessageDialog.Callback() {
                        @Override
                        public void onAction() {
                            // The price is checked, then charged as a negative money2 change
                            // before the cell is renewed; if the player cannot afford it, the
                            // not-enough-money dialog for currency 2 appears. Both callbacks clear
                            // actionInProgress, releasing the lock taken when the prompt opened.
                            if(ServiceLocator.getProfile().canChangeMoney2(-diamondPrice))
                            {
                                ServiceLocator.getProfile().changeMoney2(-diamondPrice);
                                cellData.renew(index);
                            } else {
                                WindowUtils.showNotEnoughMoneyDialog(2);
                            }
                            actionInProgress = false;
                        }
                    }
                            , new MessageDialog.Callback() {
                                @Override
                                public void onAction() {
                                    actionInProgress = false;
                                }
                            }
                    );
                }
            }
        });

        // State 0 is the ready state, shown with the contract's resource, rewards and sell
        // controls.
        if (cellData.state == 0) {
            waitLayout.setVisibility(View.GONE);
            readyLayout.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView)cell.findViewById(R.id.iconRes);

            HashMap<String, Object> resConfig = BusinessHall.loadLayout(cellData.contractId);
            String resName = String.valueOf(resConfig.get("resource"));
            long resCount = ServiceLocator.getProfile().getResourceStorage().getCount(resName);
            Bitmap bmp = ServiceLocator.getBitmapCache().getBitmap("icons/" + ServiceLocator.getProfile().getResourceStorage().getIconName(resName));
            if (bmp != null)
                icon.setImageBitmap(bmp);
            else
                Log.d("icon", "lost icon for resId = " + resName);


            ImageView moneyImage = (ImageView)cell.findViewById(R.id.moneyImage);
            ImageView xpImage = (ImageView)cell.findViewById(R.id.xpImage);

            HashMap<String, Object> prices = (HashMap<String, Object>)resConfig.get("prices");
            TextView moneyText = (TextView)cell.findViewById(R.id.moneyText);
            TextView xpText = (TextView)cell.findViewById(R.id.xpText);

            // Only one currency is shown: money1 if the price map has it, otherwise money2. Each
            // amount is the unit price times cellData.amount; for example, a money2 price of 3
            // with an amount of 20 shows "+ 60".
            if (prices.containsKey("money1"))
            {
                bmp = ServiceLocator.getBitmapCache().getBitmap("big_money1.png");
                int bonus = CommonUtils.toInt(prices.get("money1")) * cellData.amount;
                moneyText.setText("+ "+bonus);
            }
            else
            {
                bmp = ServiceLocator.getBitmapCache().getBitmap("big_money2.png");
                int bonus =CommonUtils.toInt(prices.get("money2")) * cellData.amount;
                moneyText.setText("+ "+bonus);
            }

            if (bmp != null)
                moneyImage.setImageBitmap(bmp);

            // The xp amount text is set only when its icon loads.
            bmp = ServiceLocator.getBitmapCache().getBitmap("big_xp_new.png");
            if (bmp != null) {
                xpImage.setImageBitmap(bmp);
                xpText.setText("+ "+CommonUtils.toInt(prices.get("xp")) * cellData.amount);
            }

            Button closeButton = (Button)cell.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!actionInProgress) {
                        actionInProgress = true;
                        cellData.cancel(false);

                        actionInProgress = false;
                    }
                }
            });

            ImageView sellButton = (ImageView)cell.findViewById(R.id.buttonSell);
            // When stock is below the contract amount, the sell button is greyed with a
            // zero-saturation filter, but its click handler is still attached and sellContract
            // decides whether the sale happens.
            if (resCount < cellData.amount)
            {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                sellButton.setColorFilter(filter);
            }
            sellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!actionInProgress) {
                        actionInProgress = true;

                        // A successful sale switches the cell to the sold view and adds the
                        // contract's rewards to pendingRewards instead of paying them now. For
                        // example, money1 5 and xp 2 per unit with amount 10 add 50 and 20;
                        // onClosed pays these totals.
                        if (hall.sellContract(cellData)) {
                            final Animation animation = AnimationUtils.loadAnimation(c.h().b(),R.anim.sold_contract_pulse);
                            final RelativeLayout soldLayout = (RelativeLayout)cell.findViewById(R.id. soldLayout);
                            soldLayout.setVisibility(View.VISIBLE);
                            ImageView soldImage = (ImageView) cell.findViewById(R.id.soldImage);
                            waitLayout.setVisibility(View.VISIBLE);
                            readyLayout.setVisibility(View.GONE);
                            cell.findViewById(R.id.speedUpButton).setVisibility(View.GONE);
                            cell.findViewById(R.id.timerLayout).setVisibility(View.GONE);
                            cell.findViewById(R.id.timerText).setVisibility(View.GONE);
                            int pendingReward1 = CommonUtils.toInt(pendingRewards.get("money1"));
                            int pendingReward2 = CommonUtils.toInt(pendingRewards.get("money2"));
                            int pendingXp = CommonUtils.toInt(pendingRewards.get("xp"));
                            int reward1 = CommonUtils.toInt(prices.get("money1")) * cellData.amount;
                            int reward2 = CommonUtils.toInt(prices.get("money2")) * cellData.amount;
                            int reward3 = CommonUtils.toInt(prices.get("xp")) * cellData.amount;
                            pendingRewards.put("money1", pendingReward1 + reward1);
                            pendingRewards.put("money2", pendingReward2 + reward2);
                            pendingRewards.put("xp", pendingXp + reward3);

                            BusinessHallDialog.this.hall.hideBadge();

                            // When the sold pulse ends, the overlay is hidden and the cell is
                            // renewed; the ticker picks up any state change from renew and
                            // rebuilds the list.
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    soldLayout.setVisibility(View.GONE);
                                    cellData.renew(index);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            soldImage.setAnimation(animation);

                        } else {
                            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText)
                                    , IslandGameController.getLocalizedString("produce_more_resources_alert")
                                    , IslandGameController.getLocalizedStringById(R.string.buttonOkText)
                                    , null);
                        }

                        actionInProgress = false;
                    }
                }
            });


            // Progress is capped at the contract amount: 35 in stock for an amount of 20 shows a
            // full bar, while the text still reads 35/20.
            ProgressBar progressBar = (ProgressBar)cell.findViewById(R.id.cellProgress);
            progressBar.setMax(cellData.amount);
            if (resCount > cellData.amount)
            {
                progressBar.setProgress(cellData.amount);
            }
            else
            {
                progressBar.setProgress(CommonUtils.toInt(resCount));
            }

            TextView progressText = (TextView)cell.findViewById(R.id.progressText);
            progressText.setText(String.format("%1$d/%2$d", resCount, cellData.amount));
        }
        else
        {
            // Waiting cells show the time left until endTime, computed the same way as on each
            // tick, so the first display matches the ticker's later updates.
            TextView timerText = (TextView)cell.findViewById(R.id.timerText);
            timerText.setText(IslandGameController.getLocalizedString("time_to_next_contract_text")+":");
            timerText = (TextView)cell.findViewById(R.id.timerTextView);
            timerText.setText(IslandUtils.formatClock(CommonUtils.toInt((cellData.endTime - System.currentTimeMillis()) / 1000.0f), true));

            waitLayout.setVisibility(View.VISIBLE);
            readyLayout.setVisibility(View.GONE);
        }

        // Recorded after the view is built so the ticker can detect a later state change at this
        // index; each rebuild overwrites the entries under the same index strings.
        cellStates.put(String.valueOf(index), cellData.state);

        return cell;
    }

    /**
     * Runs from the dismiss listener. It clears the shared flag so show works again, stops the
     * ticker, then pays any pending sale rewards to the profile in one batch and shows them on the
     * hall.
     */
    public void onClosed()
    {
        showing = false;
        d.b().a(true);
        c.h().s();
        if (ticker!= null)
            ticker.finish();

        int money1 = CommonUtils.toInt(pendingRewards.get("money1"));
        int money2 = CommonUtils.toInt(pendingRewards.get("money2"));
        int xp = CommonUtils.toInt(pendingRewards.get("xp"));

        // Nothing is paid or shown when no sale happened in this window. If relocation cleared
        // hall, the building is looked up by the business_hall id; the reward display is skipped
        // if that lookup finds nothing.
        if (money1 > 0 || money2 > 0 || xp > 0) {
            ServiceLocator.getProfile().changeMoney1(money1);
            ServiceLocator.getProfile().changeMoney2(money2);
            ServiceLocator.getProfile().changeXp(xp);
            if (hall == null)
                hall = (BusinessHall)ServiceLocator.getWorld().getBuildingManager().findBuilding("business_hall");
            if (hall != null)
                hall.showReward(money1, money2, 0, 0, xp, null);
        }
    }
}
