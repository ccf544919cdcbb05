/*
 * Shows a modal dialog for one StelaBuilding, with a title, an icon, an info panel refreshed every
 * second and speedup action buttons chosen by the building's state. show() guards with the static
 * showing flag and posts the construction through f().post. The constructor wires close and
 * dismiss handling, starts the refresh timer and builds the actions before calling dialog.show().
 * Each timer tick posts updateInfo, which fills the info layout on the UI thread and may dismiss
 * the dialog once the fill completes. Dismissal stops the timer, resets showing through stopTimer
 * and makes the a(true) call that pairs with the a(false) in show().
 */
package com.garsanex.android.island.ac.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garsanex.android.island.building.StelaBuilding;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BuildingActionDialog {

    /**
     * Set by show() before the dialog is built and cleared only in stopTimer on dismiss, so show()
     * opens nothing while a dialog is pending or open; a dialog that is never dismissed keeps
     * every later show() call ignored.
     */
    private static boolean showing = false;
    private Dialog dialog;
    /**
     * These four arrays have one slot each and are indexed by spec index, so addActions can only
     * record the spec at index 0; addActionsForState only ever passes that index.
     */
    private Button[] actionButtons = new Button[1];
    private TextView[] actionTexts = new TextView[1];
    private TextView[] actionPriceTexts = new TextView[1];
    private ImageView[] priceImages = new ImageView[1];

    StelaBuilding building;

    private ScheduledThreadPoolExecutor timer;

    LinearLayout infoLayout;

    private LinearLayout actionsLayout;


    /**
     * Screen density is read once per instance and used to turn the dp bottom padding into pixels.
     */
    float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;


    public BuildingActionDialog(StelaBuilding pvpBuilding) {
        building = pvpBuilding;

        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_view_new);

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stopping the timer here ends the once-a-second refresh for a closed dialog and
                // resets showing so the next show() can open.
                stopTimer();
                org.cocos2d.h.c.h().s();
                // Pairs with the a(false) call that show() makes before the dialog is built.
                org.cocos2d.c.d.b().a(true);
            }
        });

        String buildingVectorObjectName = pvpBuilding.getName();

        ImageView imageView = (ImageView)dialog.findViewById(R.id.image);

        TextView buildingNameText = (TextView)dialog.findViewById(R.id.title);
        buildingNameText.setText(IslandGameController.getLocalizedString(buildingVectorObjectName));

        RelativeLayout allLayout = (RelativeLayout)dialog.findViewById(R.id.all_layout);
        // Only the bottom padding changes, to 31 dp scaled by density: 31 × 2.0 = 62 px, and the
        // int cast truncates, so 31 × 1.5 = 46.5 becomes 46.
        allLayout.setPadding(allLayout.getPaddingLeft(), allLayout.getPaddingTop(), allLayout.getPaddingRight(), (int)(31.0*density));

        // Refresh the building info once a second
        timer = new ScheduledThreadPoolExecutor(1);
        // The executor's single worker thread touches no views and only posts updateInfo through
        // f().post; the zero initial delay makes the first fill come right after construction.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfo();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        // The icon is loaded only when the building has a texture; a decode failure is printed and
        // leaves the image view as the layout defines it.
        if (pvpBuilding.getTexture() != null) {
            try {
                imageView.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingVectorObjectName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        actionsLayout = (LinearLayout)dialog.findViewById(R.id.actions_layout);
        // Actions are added before dialog.show(), so the buttons are already in place when the
        // dialog first appears.
        setupActions(actionsLayout);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                RelativeLayout infoImageLayout = (RelativeLayout) BuildingActionDialog.this.dialog.findViewById(R.id.info_text_image_layout);
                ImageView leftImage = (ImageView) BuildingActionDialog.this.dialog.findViewById(R.id.imageView2);

                ViewGroup.LayoutParams params = leftImage.getLayoutParams();
                // Once the dialog is shown, the left image takes the info layout's height, which
                // is written into the image's existing LayoutParams object.
                params.height = infoImageLayout.getHeight();
            }
        });

        dialog.show();
    }

    /**
     * Because showing is set before the post, repeated calls made before the dialog exists are
     * ignored instead of building duplicates.
     */
    public static void show(final StelaBuilding building) {
        if (!showing) {
            org.cocos2d.c.d.b().a(false);
            showing = true;

            org.cocos2d.h.c.h().r();

            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuildingActionDialog(building);
                }
            });
        }
    }

    /**
     * Runs once per timer tick. It looks up infoLayout again each time and asks the building to
     * fill it, with a completion callback that dismisses the dialog only when TutorialManager
     * reports the tutorial is over. The null check is repeated inside the runnable because that
     * runnable runs later, handed to the UI thread by runOnUiThread.
     */
    private void updateInfo() {
        if (building != null) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(building != null) {
                        infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
                        building.fillInfo(new BuildingWindow.InfoCallback() {
                            @Override
                            public void onComplete() {
                                if(TutorialManager.getInstance().isOver()) dialog.dismiss();
                            }
                        }, infoLayout);
                    }
                }
            };
            org.cocos2d.h.c.h().b().runOnUiThread(r);
        }
    }

    /**
     * Inflates one building_view_action row for each of the first count entries of
     * actionsButtonsIndices, styles it from the chosen ActionSpec and records its views in the
     * per-index arrays. With count 0 the loop never reads the index array, so a null array passes
     * through.
     */
    private void addActions(int[] actionsButtonsIndices, int count, LinearLayout actionsLayout)
    {
        LayoutInflater inflater;

        // Holds one action: the button background, a string resource id shown as the action text
        // (kept in imageSuffix), the price text, a price icon drawable or -1 for none, and the
        // click handler.
        final class ActionSpec {
            public ActionSpec(int icon, int imageId, String aText, int ppImage, View.OnClickListener l)
            {
                iconImageId = icon;
                imageSuffix = imageId;
                priceText = aText;
                priceImage = ppImage;
                listener= l;
            }
            int iconImageId;
            int imageSuffix;
            String priceText;
            int priceImage;
            View.OnClickListener listener;
        }

        // Spec 0 shows getSpeedTier() as its price, spec 1 shows getSpeedupCost() and spec 2 shows
        // getRepairSpeedupCost(), each cast to long and formatted by formatNumberWithSpaces.
        String totalGemsText = CommonUtils.formatNumberWithSpaces((long) building.getSpeedTier());
        String quarterPriceText = CommonUtils.formatNumberWithSpaces((long) building.getSpeedupCost());
        String halfPriceText = CommonUtils.formatNumberWithSpaces((long) building.getRepairSpeedupCost());
        ActionSpec[] specs = new ActionSpec[]{
                new ActionSpec(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, totalGemsText, R.drawable.piastr_small, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each action dismisses the dialog and then hands its speedup call to
                        // f().a instead of calling it directly.
                        dialog.dismiss();
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                speedupInstant();
                            }
                        });
                    }
                }),
                new ActionSpec(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, quarterPriceText, R.drawable.dollars_small, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                speedupQuarter();
                            }
                        });
                    }
                }),
                new ActionSpec(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, halfPriceText, R.drawable.dollars_small, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                speedupHalf();
                            }
                        });
                    }
                }),
        };

        inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < count; i++)
        {
            int index = actionsButtonsIndices[i];
            ActionSpec action = specs[index];
            // The row is inflated against the container without being attached, so it takes the
            // container's layout params; addView then attaches it.
            View infoView = inflater.inflate(R.layout.building_view_action,actionsLayout,false);
            actionsLayout.addView(infoView);
            Button actionImage = (Button)infoView.findViewById(R.id.actionImage);
            actionImage.setBackgroundResource(action.iconImageId);
            actionImage.setOnClickListener(action.listener);
            actionButtons[index] = actionImage;

            TextView actionText = (TextView)infoView.findViewById(R.id.actionText);
            actionText.setText(action.imageSuffix);
            actionTexts[index] = actionText;

            ImageView priceImage = (ImageView)infoView.findViewById(R.id.priceImage);
            // The value -1 marks an action without a price icon; none of the three specs uses it.
            if (action.priceImage == -1) {
                priceImage.setVisibility(View.GONE);
            } else {
                priceImage.setVisibility(View.VISIBLE);
                priceImage.setBackgroundResource(action.priceImage);
            }
            priceImages[index] = priceImage;

            TextView actionTextPrice = (TextView) infoView.findViewById(R.id.actionTextPrice);
            // An empty price text hides the price label instead of showing a blank one.
            if (action.priceText.equals("")) {
                actionTextPrice.setVisibility(View.GONE);
            } else {
                actionTextPrice.setVisibility(View.VISIBLE);
                actionTextPrice.setText(action.priceText);
            }

            actionPriceTexts[index] = actionTextPrice;
            // With neither a price icon nor a price text, the bottom area shrinks to wrap its
            // content under a 2 px top margin.
            if (action.priceImage == -1 && action.priceText.equals("")) {
                RelativeLayout bottomLayout = (RelativeLayout)infoView.findViewById(R.id.bottomLayout);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
                layoutParams.setMargins(0, 2, 0, 0);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                bottomLayout.setLayoutParams(layoutParams);
            }
        }
    }

    private void addActionsForState(int stateIndex,LinearLayout actionsLayout)
    {
        // Only stateIndex 0 yields an action, the one-element list {0}, which is the instant
        // speedup spec. Any other index clears count and indices, so addActions adds no rows.
        int[] indices = {0};
        int count = indices.length;
        switch (stateIndex)
        {
            case 0:
                break;
            default:
                count = 0;
                indices = null;
                break;
        }
        addActions(indices,count,actionsLayout);
    }

    // Maps the building state to the set of actions offered
    private void setupActions(LinearLayout actionsLayout)
    {
        // Worked cases: states 1, 4 and 7 give index 0 and one speedup button. States 2 and 8 give
        // 1, state 5 gives 3, and states 3, 6 and every unlisted state reach 2 through the default
        // label; all of these add no buttons.
        int stateIndex = 0;
        switch (building.getState())
        {
            case 1:
            case 7:
            case 4:
                stateIndex = 0;
                break;
            case 2:
            case 8:
                stateIndex = 1;
                break;
            case 5:
                stateIndex = 3;
                break;
            default:
            case 3:
            case 6:
                stateIndex = 2;
                break;
        }
        addActionsForState(stateIndex, actionsLayout);

        // actionButtons[0] is set only when index 0 was added, and canSpeedup then decides whether
        // that row stays visible.
        if (actionButtons[0] != null) {
            setActionEnabled(0, ServiceLocator.getMapController().getBuildingActions().canSpeedup(building));
        }
    }

    /**
     * The three speedup methods share one pattern: skip when no building is set, play the click
     * sound, then delegate to the map controller's building actions with this building.
     */
    private void speedupInstant() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingActions().speedupInstant(building);
        }
    }

    private void speedupQuarter() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingActions().speedupQuarter(building);
        }
    }

    private void speedupHalf() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingActions().speedupHalf(building);
        }
    }

    /**
     * This method only hides. A false flag sets the button's parent view to GONE, while true
     * leaves the view as it is, so a hidden action is never shown again here.
     */
    private void setActionEnabled(int index, boolean isEnabled) {
        if (!isEnabled) {
            View actionView = (View)actionButtons[index].getParent();
            actionView.setVisibility(View.GONE);
        }
    }

    /**
     * shutdownNow cancels the periodic refresh. A second call finds timer null and only resets
     * showing again.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        showing = false;
    }
}
