/*
 * Shows one modal list of three battery items, each tied to a resource name, where the player can
 * buy a battery through a slider window or use one to add roll energy. A static flag allows only
 * one window at a time. show posts construction to the UI thread, and the constructor parks the
 * delegate in a static Params. createLandScapeDialog then wires the layout, fills each row with
 * initBatteryItem and updateBatteryItem, and subscribes to "NotifyUpdateWindows" so the counts
 * refresh. Using a battery asks for confirmation in an AlertLayer, passes the energy amount to the
 * delegate, consumes one unit and closes; dismissal or cancel runs onClose, which unsubscribes and
 * clears the flag.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BatteryListWindow extends WindowDialog {
    /**
     * One flag shared by all three Use buttons. It is set when a confirmation alert opens and
     * cleared by any of that alert's three listeners, so while one alert is open a tap on any
     * row's Use button is ignored. initBatteryItem resets it to false each time it runs.
     */
    public Boolean buttonUseClicked;

    public interface BatteryApplyDelegate {
        /**
         * Receives the roll energy amount the resource manager reports for the chosen battery; it
         * is called before the battery is consumed.
         */
        void onApply(int rollEnergyAmount);
    }

    private BatteryApplyDelegate mApplyDelegate;
    private NotificationObserver mNotifyUpdateWindowObserver;

    /**
     * Resource names used to look up counts, icons, shop prices and energy amounts;
     * batteryNameByType maps each BatteryType to one of them.
     */
    final static public String SMALL_BATTERY_NAME = "roll_energy_0";
    final static public String MEDIUM_BATTERY_NAME = "roll_energy_10";
    final static public String LARGE_BATTERY_NAME = "roll_energy_20";

    /**
     * Blocks a second window. show sets it, and onClose or initDialogFail clears it, so if neither
     * runs, every later show call returns without doing anything.
     */
    static private boolean showed = false;

    static public void show(final BatteryApplyDelegate aDelegate) {
        if (showed) {
            return;
        }
        showed = true;

        // Construction is posted to the OpenGL view, so it runs on the Android UI thread. The flag
        // is set beforehand, so a second call made before the post runs is still rejected.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BatteryListWindow(aDelegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Clearing the flag lets a later show call try again after the dialog could not be built.
        super.initDialogFail();

        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        CCDirector.sharedDirector().getActivity();
        // The delegate comes from the static mParams, which the constructor fills before calling
        // createDialog.
        mApplyDelegate = mParams.delegate;

        dialog().setContentView(R.layout.battery_list_window);

        // Dismiss and cancel both route to onClose, so the observer is removed and the flag
        // cleared however the dialog goes away.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onClose();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClose();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        Button closeButton = (Button)dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button btnOk = (Button)dialog().findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // Each row first gets its icon and listeners, then its count and which of Buy or Use is
        // visible.
        for (BatteryType value : BatteryType.values()) {
            initBatteryItem(value);
            updateBatteryItem(value);
        }

        // Refreshes every row whenever "NotifyUpdateWindows" is posted, including by this window
        // after a battery is used.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {
                for (BatteryType value : BatteryType.values()) {
                    updateBatteryItem(value);
                }
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        dialog().show();
    }

    /**
     * Static, so it holds the delegate of the most recently constructed window.
     */
    private static Params mParams;

    private class Params {
        public BatteryApplyDelegate delegate;

        public Params(BatteryApplyDelegate aDelegate) {
            delegate = aDelegate;
        }
    }

    /**
     * mParams is assigned before createDialog because createLandScapeDialog reads the delegate
     * from it.
     */
    public BatteryListWindow(BatteryApplyDelegate aDelegate) {
        mParams = new Params(aDelegate);
        createDialog();
    }

    private void initBatteryItem(BatteryType aBatteryType) {
        final ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        final Resources resActivity = CCDirector.sharedDirector().getActivity().getResources();
        String batteryName = batteryNameByType(aBatteryType);

        ImageView batteryIcon;
        Button buyButton;
        Button useButton;
        ImageView infoIcon;

        // Rows are fixed in the layout with suffixes 1 to 3; LARGE_BATTERY, the only other type,
        // falls to the third row.
        switch (aBatteryType) {
            case SMALL_BATTERY:
                batteryIcon = (ImageView)dialog().findViewById(R.id.battery_avatar_1);
                buyButton = (Button)dialog().findViewById(R.id.battery_btn_buy_1);
                useButton = (Button)dialog().findViewById(R.id.battery_btn_use_1);
                infoIcon = (ImageView)dialog().findViewById(R.id.battery_info_1);
                break;

            case MEDIUM_BATTERY:
                batteryIcon = (ImageView)dialog().findViewById(R.id.battery_avatar_2);
                buyButton = (Button)dialog().findViewById(R.id.battery_btn_buy_2);
                useButton = (Button)dialog().findViewById(R.id.battery_btn_use_2);
                infoIcon = (ImageView)dialog().findViewById(R.id.battery_info_2);
                break;

            default:
                batteryIcon = (ImageView)dialog().findViewById(R.id.battery_avatar_3);
                buyButton = (Button)dialog().findViewById(R.id.battery_btn_buy_3);
                useButton = (Button)dialog().findViewById(R.id.battery_btn_use_3);
                infoIcon = (ImageView)dialog().findViewById(R.id.battery_info_3);
                break;
        }

        // The icon is set only when the content service returns a bitmap; otherwise the layout's
        // own image stays.
        Bitmap batteryImage = ServiceLocator.getContentService().getImage(manager.resourceCondIcon(batteryName));

        if (batteryImage != null) {
            batteryIcon.setImageBitmap(batteryImage);
        }

        // The resource name travels in the view tag, and the click listeners read it back from
        // there.
        infoIcon.setTag(batteryName);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowUtils.showResourceInfo((String)view.getTag());
            }
        });

        buyButton.setTag(batteryName);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String batteryName = (String)view.getTag();
                // Stays 0 if no shop entry's "name" matches; the first match wins, and its
                // "money2" value becomes the price.
                int price = 0;

                for (Object resourceObj : StaticInfo.resourcesShop()) {
                    HashMap<String, Object> resource = (HashMap<String, Object>)resourceObj;
                    String name = (String)resource.get("name");

                    if (name.equals(batteryName)) {
                        price = AndroidHelpers.getIntValue(resource.get("money2"));
                        break;
                    }
                }

                // The slider then ranges from 1 up to the largest count the player can pay for at
                // this price.
                int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);

                SliderWindow.show(batteryName, price, 1, maxCount);
            }
        });

        useButton.setTag(batteryName);
        buttonUseClicked = false;

        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only one confirmation alert may be open at a time
                if (buttonUseClicked) {
                    return;
                }

                buttonUseClicked = true;

                final String batteryName = (String)v.getTag();

                String warningTitle = resActivity.getString(R.string.warningTitleText);
                String warningButtonCancel = resActivity.getString(R.string.buttonCancelText);
                String warningButtonUse = resActivity.getString(R.string.buttonUseText);
                String questionStringOriginal = resActivity.getString(R.string.useEnergizerQuestion);
                String warningMessage;
                final int rollEnergyAmount = manager.getRollEnergyAmount(batteryName);

                // The roll energy buff's "add" and "mult" values only choose how the amount is
                // shown. mult is divided by 100, so a value of 50 becomes 0.5.
                int buffValueAdd = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", "add");
                float buffValueMult = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", "mult") / 100.0f;

                // With no buff (add 0, mult 0) the amount is wrapped in bold; with any nonzero
                // value, for example add 5, it is bold and green. The delegate gets
                // rollEnergyAmount either way.
                if ((buffValueAdd == 0) && (buffValueMult == 0.0)) {
                    warningMessage = String.format(questionStringOriginal, String.format("<b>%1$s</b>", String.valueOf(rollEnergyAmount)));
                } else {
                    warningMessage = String.format(questionStringOriginal, String.format("<font color='#0E760E'><b>%1$s</b></font>", String.valueOf(rollEnergyAmount)));
                }

                AlertLayer.OnClickListener applyAction = new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        // The flag is cleared first, so the Use buttons work again even if the
                        // count check below fails.
                        buttonUseClicked = false;

                        // The count is checked again when the player confirms; if it has dropped
                        // to zero, nothing is applied and the window stays open.
                        if (manager.resourceCount(batteryName) > 0) {
                            // Order: the delegate gets the amount, then one unit is consumed, the
                            // sound plays, all listening windows refresh, and finally the
                            // dismissal triggers onClose.
                            mApplyDelegate.onApply(rollEnergyAmount);
                            manager.applyResource(batteryName, 1);
                            SoundSystem.playSoundFileWithName("energy_applied");
                            NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                            dialog().dismiss();
                        }
                    }
                };

                AlertLayer.OnClickListener cancelAction = new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        buttonUseClicked = false;
                    }
                };

                // The third listener passed to AlertLayer also clears the flag, so the Use buttons
                // unlock whichever of the alert's listeners fires.
                AlertLayer.OnClickListener anotherAction = new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        buttonUseClicked = false;
                    }
                };

                AlertLayer alert = new AlertLayer(warningTitle,
                        warningMessage,
                        warningButtonUse,
                        applyAction,
                        warningButtonCancel,
                        cancelAction,
                        anotherAction,
                        false, null);

                // Uses the same icon lookup as the row icon and shows the result in the alert.
                Bitmap iconImage =  ServiceLocator.getContentService().getImage(manager.resourceCondIcon(batteryName));
                alert.setImage(iconImage);
            }
        });
    }

    /**
     * A count above 0 shows the number and the Use button, with Buy hidden. A count of 0 or less
     * shows the localized empty word and Buy, with Use hidden. For example, 3 batteries shows "3"
     * and Use.
     */
    private void updateBatteryItem(BatteryType aBatteryType) {
        String batteryName = batteryNameByType(aBatteryType);

        TextView countLabel;
        Button buyButton;
        Button useButton;

        switch (aBatteryType) {
            case SMALL_BATTERY:
                countLabel = (TextView) dialog().findViewById(R.id.battery_qty_text_1);
                buyButton = (Button) dialog().findViewById(R.id.battery_btn_buy_1);
                useButton = (Button) dialog().findViewById(R.id.battery_btn_use_1);
                break;

            case MEDIUM_BATTERY:
                countLabel = (TextView) dialog().findViewById(R.id.battery_qty_text_2);
                buyButton = (Button) dialog().findViewById(R.id.battery_btn_buy_2);
                useButton = (Button) dialog().findViewById(R.id.battery_btn_use_2);
                break;

            default:
                countLabel = (TextView) dialog().findViewById(R.id.battery_qty_text_3);
                buyButton = (Button) dialog().findViewById(R.id.battery_btn_buy_3);
                useButton = (Button) dialog().findViewById(R.id.battery_btn_use_3);
                break;
        }

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        long batteryCount = resourceManager.resourceCount(batteryName);

        if (batteryCount > 0) {
            countLabel.setText(String.valueOf(batteryCount));
            buyButton.setVisibility(View.GONE);
            useButton.setVisibility(View.VISIBLE);
        } else {
            countLabel.setText(Game.getStringById(R.string.emptyWord));
            buyButton.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.GONE);
        }
    }

    enum BatteryType {
        SMALL_BATTERY, MEDIUM_BATTERY, LARGE_BATTERY
    };

    private String batteryNameByType(BatteryType aBatteryType) {
        String batteryName;

        // The default branch maps LARGE_BATTERY to LARGE_BATTERY_NAME.
        switch (aBatteryType) {
            case SMALL_BATTERY:
                batteryName = SMALL_BATTERY_NAME;
                break;

            case MEDIUM_BATTERY:
                batteryName = MEDIUM_BATTERY_NAME;
                break;

            default:
                batteryName = LARGE_BATTERY_NAME;
                break;
        }

        return batteryName;
    }

    /**
     * Removes the refresh observer, clears the single-window flag and discards the dialog. It runs
     * from both the dismiss and the cancel listener.
     */
    private void onClose() {
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);

        showed = false;
        discard();
    }

}
