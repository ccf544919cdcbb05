/*
 * Shows a modal window that offers to sell one resource from the given list at a fixed unit price,
 * paid in one of two currencies. The static show() uses the volatile isShowing flag to block a
 * second request and builds the dialog inside a posted Runnable. The constructor sets the content
 * view and the dismiss listener, then calls bindData(). bindData() picks an item (randomly when
 * there are several, never repeating lastId), limits the slider to what the player owns up to 100,
 * and wires the plus, minus, switch, sell and close buttons. The shared completed flag decides
 * whether dismissCallback fires when the window closes.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ResourceSellSliderDialog {
    boolean pending;
    /**
     * Read by the dismiss listener: dismissCallback runs only while this is true. It starts true,
     * the close path and a successful sale set it to true, and a confirmed sale that finds too few
     * units sets it to false.
     */
    private boolean completed;
    private ResourceManager resources;

    private float density;
    /**
     * Id picked by the previous pickRandomIndex() call on this instance; null until the first
     * random pick, so the first pick is never rejected as a repeat.
     */
    private String lastId;
    /**
     * Static and volatile: show() sets it on the calling thread and the dismiss listener clears
     * it, so it stays true from the show() call until the window is dismissed.
     */
    private static volatile boolean isShowing;
    Dialog dialog;

    /**
     * Callback type used for both hooks the constructor takes; the dismiss hook is invoked from
     * the dismiss listener.
     */
    public interface SellCallback {
        public void onDismissed();
    }

    /**
     * Building an instance is enough to display the window, because the constructor ends with
     * dialog.show(); show() runs it inside a posted Runnable.
     */
    public ResourceSellSliderDialog(final int type, final SellCallback dismissCallback, final SellCallback sellCallback, final ArrayList<HashMap<String, Object>> items) {
        completed = true;
        pending = false;
        density = c.h().b().getResources().getDisplayMetrics().density;
        resources = ServiceLocator.getUserProfile().getResourceManager();

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.resource_sell_slider_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A dismiss that follows a failed sale (completed false) skips the callback.
                // isShowing is cleared in every case, so show() can open the window again.
                if (completed && dismissCallback != null)
                    dismissCallback.onDismissed();

                isShowing = false;
            }
        });
        // bindData looks up every widget by id, so it must run after setContentView above.
        bindData(type, dismissCallback, sellCallback, items);
        dialog.show();
    }

    public static void show(final int type, final SellCallback dismissCallback, final SellCallback sellCallback, final ArrayList<HashMap<String, Object>> items) {
        // The flag is set before the Runnable is posted, so two quick calls create only one
        // dialog; later calls do nothing until the window is dismissed.
        if (!isShowing) {
            isShowing = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ResourceSellSliderDialog(type, dismissCallback, sellCallback, items);
                }
            });
        }
    }

    /**
     * Fills the widgets for one chosen item and installs every listener. The switch button calls
     * it again on the same dialog, so each call replaces the earlier listeners and resets the
     * slider to one unit. The list must not be empty.
     */
    private void bindData(final int type, final SellCallback dismissCallback, final SellCallback sellCallback, final ArrayList<HashMap<String, Object>> _allresource) {

        ArrayList<HashMap<String, Object>> allresource = _allresource;

        // With a single item the index is 0 and lastId is left untouched; otherwise
        // pickRandomIndex also records the chosen id.
        int _random = (_allresource.size() == 1) ? 0 : pickRandomIndex(allresource);
        HashMap<String, Object> item = allresource.get(_random);
        final String fId = String.valueOf(item.get("id"));
        final int fprice = CommonUtils.toInt(item.get("price"));
        // Sale limit is the owned count capped at 100: owning 250 gives 100, owning 7 gives 7.
        final int fmax = Math.min((int)resources.getResourceCount(fId), 100);

        // Any type other than 1 or 2 is treated as 1, which selects the first currency suffix and
        // pays out through addDollars.
        final int moneyType = ((type == 1) || (type == 2)) ? type : 1;

        final TextView summ = (TextView) dialog.findViewById(R.id.summ);
        final TextView name = (TextView) dialog.findViewById(R.id.name);
        final TextView desciption = (TextView) dialog.findViewById(R.id.desciption);
        final ImageView icon = (ImageView) dialog.findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider);
        final TextView count = (TextView) dialog.findViewById(R.id.count);
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.main_layout);

        // An alpha of 128 out of 255 makes the background about half transparent.
        layout.getBackground().setAlpha(128);

        Button btnSwitch = (Button) dialog.findViewById(R.id.resUpdate);
        final Button btnIncrease = (Button) dialog.findViewById(R.id.inc_1);
        final Button btnColl = (Button) dialog.findViewById(R.id.dec_1);

        if (allresource.size() == 1) {
            btnSwitch.setVisibility(View.GONE);
        } else {
            btnSwitch.setVisibility(View.VISIBLE);
            btnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String message = IslandGameController.getLocalizedStringById(R.string.resource_selling_update_confirmation);
                    String yesButton = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                    String noButton = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

                    MessageDialog.show(title, message, yesButton, new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {

                            // Drawing another item costs one piastre. canAddPiastres(-1) checks
                            // that the deduction is allowed before it is made, then the new item
                            // is bound into the same dialog.
                            if (ServiceLocator.getUserProfile().canAddPiastres(-1)) {
                                ServiceLocator.getUserProfile().addPiastres(-1);
                                bindData(type, dismissCallback, sellCallback, _allresource);
                            } else {
                                WindowUtils.showNotEnoughMoneyDialog(1);
                            }
                        }
                    }, noButton, null);
                }
            });
        }

        // Progress is zero-based while counts start at 1: progress p means p+1 units, so a max of
        // fmax-1 lets the slider reach fmax units. With fmax 7, max is 6 and progress 6 means 7
        // units.
        slider.setMax(fmax - 1);
        slider.setProgress(0);

        // The total is units times unit price: progress 0 at price 15 shows 15 with the currency
        // suffix.
        summ.setText(String.valueOf((slider.getProgress() + 1) * fprice) + ((moneyType == 1) ? " $" : " \u20AC"));
        count.setText(String.valueOf(slider.getProgress() + 1) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
        desciption.setText(IslandGameController.getLocalizedStringById(R.string.resource_sell_text));
        String iconImage = String.format("icons/%s", resources.getLargeIconPath(fId));
        name.setText(IslandGameController.getLocalizedString(resources.getResourceKey(fId)));

        try {
            icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconImage));
        } catch (Exception e) {
            Log.e("resourceSellSliderW", "icon lost");
        }

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.showItemInfo(fId);
            }
        });

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                summ.setText(String.valueOf((progress + 1) * fprice) + ((moneyType == 1) ? " $" : " \u20AC"));
                count.setText(String.valueOf(progress + 1) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText));

                // Plus is disabled at the top end, minus at zero, and both are enabled in between.
                // The top-end test comes first.
                if (slider.getMax() <= progress) {
                    btnIncrease.setEnabled(false);
                    btnColl.setEnabled(true);
                } else if (progress == 0) {
                    btnIncrease.setEnabled(true);
                    btnColl.setEnabled(false);
                } else {
                    btnIncrease.setEnabled(true);
                    btnColl.setEnabled(true);
                }
            }
        });

        // The change listener is attached after setProgress(0), so the button states for the
        // starting position are set here directly.
        int progress = slider.getProgress();

        if (slider.getMax() <= progress) {
            btnIncrease.setEnabled(false);
            btnColl.setEnabled(progress > 0);
        } else if (progress == 0) {
            btnIncrease.setEnabled(true);
            btnColl.setEnabled(false);
        } else {
            btnIncrease.setEnabled(true);
            btnColl.setEnabled(true);
        }

        btnIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // SeekBar clamps the value to 0..max, and the change runs onProgressChanged, which
                // refreshes the labels and the button states.
                int progress = slider.getProgress() + 1;
                slider.setProgress(progress);
            }
        });

        btnColl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                int progress = slider.getProgress() - 1;
                slider.setProgress(progress);
            }
        });

        Button btnSell = (Button) dialog.findViewById(R.id.buy_res);
        btnSell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SoundManager.playEffect(R.raw.mouse_click);

                String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                String text = ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(fId);
                // Both the resource title and the total price are read from the slider at click
                // time.
                String message = String.format(IslandGameController.getLocalizedStringById(R.string.resource_sell_confirmation), text, (slider.getProgress() + 1) * fprice);
                String yesButton = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                String noButton = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

                MessageDialog.show(title, message, yesButton, new MessageDialog.Callback() {
                    @Override
                    public void onConfirm() {

                        // The owned count is checked again at confirm time, because it may have
                        // changed since the slider was limited. On success the player is paid
                        // first, then the units are removed and added to the achievement counter,
                        // all from the same slider value.
                        if (resources.hasResourceCount(fId, slider.getProgress() + 1)) {
                            if (moneyType == 1) {
                                ServiceLocator.getUserProfile().addDollars((long) ((slider.getProgress() + 1) * fprice));
                            } else if (moneyType == 2) {
                                ServiceLocator.getUserProfile().addPiastres((long) ((slider.getProgress() + 1) * fprice));
                            }

                            completed = true;
                            resources.removeResource(fId, (long) (slider.getProgress() + 1));
                            AchievementManager.getInstance().increaseCounter(slider.getProgress() + 1, "count_resources_sold");
                        } else {
                            // Prevents dismissCallback from running for this dismiss.
                            completed = false;
                            WindowUtils.showResourcesPrompt(null, false);
                        }
                        // The window closes whether or not the sale went through.
                        dialog.dismiss();
                    }
                }, noButton, null);

            }
        });

        Button btnClose = (Button) dialog.findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // Restores completed to true, so closing always lets dismissCallback run.
                completed = true;
                dialog.dismiss();
            }
        });
    }

    /**
     * Scales Math.random() by the list size and turns the result into an index with
     * CommonUtils.toInt. It draws again by recursion while the drawn id is the string "null"
     * (String.valueOf of a missing value) or equals lastId, then stores the accepted id in lastId.
     */
    private int pickRandomIndex(ArrayList<HashMap<String, Object>> allresource) {

        int rand = CommonUtils.toInt(Math.random() * (double) allresource.size());
        String current = String.valueOf(allresource.get(rand).get("id"));
        // The first pick has nothing to compare against and is accepted as is.
        if (lastId == null) {
            lastId = current;
        } else {
            if (current.equals("null") || (lastId.equals(current))) {
                return pickRandomIndex(allresource);
            }
            lastId = current;
        }
        return rand;
    }

}
