/*
 * Shows a modal dialog for a craft building with a title, an icon, an info pane refreshed about
 * once a second, and speed-up buttons chosen by the building's state. The static show method sets
 * a flag and posts construction. The constructor wires the layout, starts a one-thread timer whose
 * ticks reach updateInfo, and builds buttons through setupActions, addActionsByState and
 * addActions. Every dismissal runs stopUpdates, which ends the timer and clears the flag so
 * another dialog can open. An action click dismisses first and then queues the matching speed-up
 * manager call.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class BuildingViewDialog {
    /**
     * Screen density used to turn dp values into pixels; for example, 31 dp at density 2.0 becomes
     * 62 px.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;
    CraftBuilding building;
    /**
     * Static so that only one dialog opens across instances. It is set in show and cleared only in
     * stopUpdates, which runs on dismissal.
     */
    private static boolean dialogShowing = false;
    private Dialog dialog;
    LinearLayout infoLayout;
    private ScheduledThreadPoolExecutor updateExecutor;
    /**
     * Indexed by action number n from allActions, not by position in the layout; only slot 0 is
     * ever filled, because addActionsByState passes at most action 0.
     */
    private Button actionButtons[] = new Button[1];
    private TextView actionTexts[] = new TextView[1];
    private TextView actionPrices[] = new TextView[1];
    private ImageView priceImages[] = new ImageView[1];
    private LinearLayout actionsLayout;

    /**
     * Repeated calls while a dialog is open are ignored. The dialog is built inside the posted
     * Runnable rather than in place; the instance is kept alive by its shown Dialog and listeners,
     * not by the local variable.
     */
    public static void show(final CraftBuilding building) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Paired with d.b().a(true) and c.h().s() in the dismiss listener, which undo these
            // two calls when the dialog closes.
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    BuildingViewDialog buildingDialog = new BuildingViewDialog(building);

                }
            });
        }
    }

    public BuildingViewDialog(CraftBuilding building) {
        this.building = building;
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_view_new);
        final Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Every dismissal path ends here, including the close button, the action clicks and the
        // tutorial check in updateInfo, so the timer always stops and the static flag is reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopUpdates();
                c.h().s();
                d.b().a(true);
            }
        });

        String type = building.getObjectId();

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(IslandGameController.getLocalizedString(type));

        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.all_layout);
        // Keeps the layout's other padding and overrides only the bottom with 31 dp converted to
        // pixels.
        layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(),layout.getPaddingRight(), (int)(31.0*density));

        // Fixed-rate ticks start at once and repeat every 1000 ms on the executor's own thread, so
        // each tick posts updateInfo instead of touching views directly.
        updateExecutor = new ScheduledThreadPoolExecutor(1);
        updateExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfo();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        // The icon bitmap is loaded only when the building reports an icon. A decode failure is
        // printed and the dialog still opens, just without an image.
        if (building.getIcon() != null) {
            try {
                Bitmap bitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(type));
                image.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        actionsLayout = (LinearLayout) dialog.findViewById(R.id.actions_layout);
        setupActions(actionsLayout);

        // The height copy waits for the show callback because view heights read as zero until the
        // dialog has been laid out.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                RelativeLayout textImageLayout = (RelativeLayout) BuildingViewDialog.this.dialog.findViewById(R.id.info_text_image_layout);
                ImageView textImage = (ImageView) BuildingViewDialog.this.dialog.findViewById(R.id.imageView2);
                textImage.getLayoutParams().height = textImageLayout.getHeight();
            }
        });

        dialog.show();
    }

    /**
     * Reached once per timer tick. It hops to the UI thread via runOnUiThread, then lets the
     * building refill the info pane; building is rechecked inside because the task runs later.
     */
    private void updateInfo() {
        if (building != null) {

            Runnable updateInfoPaneTask = new Runnable() {
                @Override
                public void run() {
                    if (building != null) {
                        infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
                        building.fillInfoLayout(new FillInfoCallback() {
                            @Override
                            public void onComplete() {
                                // After each refill, the dialog closes if the tutorial manager
                                // reports isOver; dismissal then stops further ticks.
                                if (TutorialManager.getInstance().isOver())
                                    dialog.dismiss();
                            }
                        }, infoLayout);
                    }
                }
            };
            c.h().b().runOnUiThread(updateInfoPaneTask);
        }
    }

    /**
     * Builds one row per entry of actions[0..actionsCount). With a null array and a count of 0,
     * the loop never runs and the layout stays empty.
     */
    private void addActions(int[] actions, int actionsCount, LinearLayout layout) {

        // All three costs are formatted up front even though only the entries named in actions are
        // shown.
        String cost0 = CommonUtils.formatNumberWithSpaces((long) building.getSpeedTier());
        String cost1 = CommonUtils.formatNumberWithSpaces((long) building.getSpeedupCost());
        String cost2 = CommonUtils.formatNumberWithSpaces((long) building.getRepairSpeedupCost());


        class ActionsData {
            int imageId, textId;
            String cost;
            int costImageId;
            View.OnClickListener listener;

            public ActionsData(int imageId, int textId, String cost, int costImageId, View.OnClickListener listener) {
                this.imageId = imageId;
                this.textId = textId;
                this.cost = cost;
                this.costImageId = costImageId;
                this.listener = listener;
            }
        }

        // Array order fixes the action numbers: 0 is the full speed-up priced with cost0, 1 is the
        // 25 variant priced with cost1, and 2 is the 50 variant priced with cost2.
        final ActionsData[] allActions = {
                //speedup total
                new ActionsData(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint,
                        cost0, R.drawable.piastr_small,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissing first stops the timer and clears the static flag
                                // before the speed-up Runnable is handed to c.h().f().a.
                                dialog.dismiss();
                                c.h().f().a(new Runnable() {
                                    @Override
                                    public void run() {
                                        speedupFull();
                                    }
                                });
                            }
                        }
                ),

                //speedup 25
                new ActionsData(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint,
                        cost1, R.drawable.dollars_small,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                c.h().f().a(new Runnable() {
                                    @Override
                                    public void run() {
                                        speedup25();
                                    }
                                });
                            }
                        }
                ),
                //speedup 50
                new ActionsData(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint,
                        cost2, R.drawable.dollars_small,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                c.h().f().a(new Runnable() {
                                    @Override
                                    public void run() {
                                        speedup50();
                                    }
                                });
                            }
                        }
                )};

        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < actionsCount; ++i) {
            int n = actions[i];
            ActionsData data = allActions[n];

            // Inflated with attachToRoot false so the row gets layout params from the parent
            // without being attached, then it is added explicitly on the next line.
            View actionView = inflater.inflate(R.layout.building_view_action, layout, false);
            layout.addView(actionView);

            Button actionImage = (Button) actionView.findViewById(R.id.actionImage);
            actionImage.setBackgroundResource(data.imageId);
            actionImage.setOnClickListener(data.listener);
            actionButtons[n] = actionImage;

            TextView textView = (TextView) actionView.findViewById(R.id.actionText);
            textView.setText(data.textId);
            actionTexts[n] = textView;

            ImageView priceImage = (ImageView) actionView.findViewById(R.id.priceImage);
            // A cost image id of -1 means no currency icon, and the view is removed from layout
            // with GONE.
            if (data.costImageId == -1) {
                priceImage.setVisibility(View.GONE);
            } else {
                priceImage.setVisibility(View.VISIBLE);
                priceImage.setBackgroundResource(data.costImageId);

            }
            priceImages[n] = priceImage;

            TextView priceText = (TextView) actionView.findViewById(R.id.actionTextPrice);
            // An empty cost string hides the price text in the same way.
            if (data.cost.equals("")) priceText.setVisibility(View.GONE);
            else {
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(data.cost);
            }
            actionPrices[n] = priceText;

            if ((data.costImageId == -1) && (data.cost.equals(""))) {
                // если нет цены, нет пиастра и доллара, то... отцентровать иначе
                RelativeLayout bottomLayout = (RelativeLayout) actionView.findViewById(R.id.bottomLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                // Top margin of 2 raw pixels, not scaled by density.
                lp.setMargins(0,(int)(2),0,0);
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                bottomLayout.setLayoutParams(lp);
            }
        }

    }

    /**
     * Only status 0 yields a button, action 0. Statuses 1, 2 and 3 fall to default and add no
     * actions.
     */
    private void addActionsByState(int status, LinearLayout layout) {
        switch (status) {
            case 0: {
                int actions[] = {0};
                addActions(actions, 1, layout);
            } break;
            default:
                addActions(null, 0,layout);
        }
    }

    private void setupActions(LinearLayout actionsLayout1) {
        int status;
        // map the building state code to an action set
        switch (building.getState()) {
            case 1:
            case 4:
            case 7:
                status = 0; break;

            case 2:
            case 8:
                status = 1; break;

            case 5:
                status = 3; break;


            default:
                status = 2;
        }

        addActionsByState(status, actionsLayout1);

        // actionButtons[0] is non-null only when status 0 added the button. The speed-up manager
        // can still hide it if no speed-up is available for this building.
        if (actionButtons[0] != null) {
            boolean visible = ServiceLocator.getMapController().getSpeedupManager().isSpeedupAvailable(building);
            setActionVisible(0, visible);
        }

    }

    /**
     * Each speed-up method rechecks building, plays the click sound, and delegates the actual
     * speed-up to the speed-up manager.
     */
    private void speedupFull() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getSpeedupManager().speedupInstant(building);
        }
    }

    private void speedup25() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getSpeedupManager().speedup25(building);
        }
    }

    private void speedup50() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getSpeedupManager().speedup50(building);
        }
    }

    /**
     * Only hides. Passing true leaves the row as it is, and the button's parent is hidden so its
     * text and price go with it.
     */
    private void setActionVisible(int index, boolean visible) {

        if (!visible) {
            View blockLayout = (View) actionButtons[index].getParent();
            blockLayout.setVisibility(View.GONE);
        }
    }

    /**
     * shutdownNow cancels the repeating task, and nulling the field makes a second call a no-op
     * apart from resetting the flag.
     */
    private void stopUpdates() {
        if (updateExecutor != null) {
            updateExecutor.shutdownNow();
            updateExecutor = null;
        }
        dialogShowing = false;
    }

}
