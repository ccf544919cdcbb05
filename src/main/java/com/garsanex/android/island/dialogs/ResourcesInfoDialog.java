/*
 * Shows what a building needs, looked up by its key in the key-value store: a title, a
 * description, an icon and one row for each required resource, showing the player's progress
 * toward it. A static busy flag stops a second dialog. The rows are rebuilt on every
 * "NotifyUpdateWindows" event; that listener is registered in initDialog and removed on dismissal
 * or when the item is missing. Tapping a row that is short of its amount opens a purchase dialog
 * for the missing amount, capped by the resource manager. The build button runs the callback from
 * the data if there is one; the constructor passes none, so it hides the shop and starts placing
 * the building.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ResourcesInfoDialog {
    private Dialog dialog;
    private ResourcesInfoData info;
    private String itemKey;

    /**
     * Set by show before construction is queued and cleared on dismissal, or straight away when
     * the item key is not found.
     */
    private static volatile boolean busy = false;
    private EventListener updateListener;

    /**
     * Returns at once while busy. Setting busy before posting also turns away calls made before
     * the queued constructor has run.
     */
    public static void show(final String itemKey) {
        if (busy)
            return;

        busy = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new ResourcesInfoDialog(itemKey);
            }
        });
    }

    /**
     * initDialog registers the update listener before the lookup, so a missing item must remove
     * that listener and clear busy; no dialog is shown in that case. The item map supplies "icon",
     * a "resources" map of resource key to required count, and an optional "resources_order" list.
     */
    private ResourcesInfoDialog(String itemKey) {
        this.itemKey = itemKey;
        initDialog();
        HashMap<String, Object> item = ServiceLocator.getKeyValueStore().get(itemKey);
        if(item != null) {
            String infoText = ServiceLocator.getMapController().getBuildingManager().getDescription(this.itemKey, false);
            String title = IslandGameController.getLocalizedString(itemKey);
            // This path is never null, so bindHeader always tries the icon. The bitmap itself
            // comes from openBuildingIcon(itemKey), not from this path.
            String image = "icons/" + (String) item.get("icon");
            HashMap<String, Object> resourcesMap = (HashMap<String, Object>) item.get("resources");
            ArrayList<String> resourcesOrder = item.containsKey("resources_order") ? (ArrayList<String>) item.get("resources_order") : new ArrayList<String>();
            info = new ResourcesInfoData(infoText, title, image, resourcesMap, resourcesOrder, null);
            bindButtons();
            bindHeader();
            fillResources();
            dialog.show();
        } else {
            EventBus.getInstance().removeListener(updateListener);
            busy = false;
        }
    }

    /**
     * Builds the dialog and registers for updates. The dismiss listener undoes both the busy flag
     * and the registration.
     */
    private void initDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.resources_info_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                busy = false;
                EventBus.getInstance().removeListener(updateListener);
            }
        });

        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object param1, Object param2) {
                fillResources();
            }
        };
        EventBus.getInstance().addListener(updateListener);
    }

    /**
     * The build button dismisses first, then either calls the callback or queues hideShopAndPlace
     * through c.h().f().a. The close and cancel buttons behave the same way.
     */
    private void bindButtons() {
        Button build_but = (Button) dialog.findViewById(R.id.build_but);
        // buttonText is not set by the constructor, so the layout's own label stays unless a
        // caller fills it in.
        if (info.buttonText != null) {
            build_but.setText(info.buttonText);
        }
        build_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(info.callback == null) {
                    c.h().f().a(new Runnable() {
                        public void run() {
                            hideShopAndPlace(itemKey);
                        }
                    });
                } else {
                    info.callback.onBuild();
                }
            }
        });

        Button close_but = (Button) dialog.findViewById(R.id.but_close);
        close_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button cancel_but = (Button) dialog.findViewById(R.id.cancel_but);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private void bindHeader() {
        TextView titleLabel = (TextView) dialog.findViewById(R.id.title);
        TextView infoLabel = (TextView) dialog.findViewById(R.id.info_text);

        titleLabel.setText(info.title);
        infoLabel.setText(info.infoText);

        if (info.imagePath != null) {
            try {
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                // A decode failure is printed, and the image keeps the layout's content.
                image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(this.itemKey)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // set once no more resources can be bought; further purchase attempts are ignored
    boolean no_stock = false;
    /**
     * Does nothing when the item has no resources map. Otherwise it removes all rows and builds
     * them again, so repeated update events never duplicate rows.
     */
    private void fillResources() {
        if (info.resourceCounts != null) {
            LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout resources_layout = (LinearLayout) dialog.findViewById(R.id.resources);
            ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

            resources_layout.removeAllViews();
            ArrayList<String> order = new ArrayList<String>();
            // With no explicit order, keys are sorted by ascending secondary price: prices 50 and
            // 20 put the 20 item first. The raw Comparator's Object method hands off to the String
            // overload.
            if(info.resourceOrder == null || info.resourceOrder.size() == 0) {
                for (String key : info.resourceCounts.keySet()) {
                    order.add(key);
                }
                // no explicit order given: sort by price
                Collections.sort(order, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String s1 = (String) o1;
                        String s2 = (String) o2;
                        return this.compare(s1, s2);
                    }

                    public int compare(String s1, String s2) {
                        int ret = GameConfig.getItemSecondaryPrice(s1) - GameConfig.getItemSecondaryPrice(s2);
                        return ret;
                    }
                });
            } else {
                // With an explicit order, only the keys listed there get rows.
                order = info.resourceOrder;
            }
            for (int i = 0; i < order.size(); i++) {
                final String key = order.get(i);
                final int itemCount = CommonUtils.toInt(info.resourceCounts.get(key));
                // Resources with a required count of 0 get no row.
                if (itemCount == 0)
                    continue;

                View resLayout = inflater.inflate(R.layout.resources_button, resources_layout, false);

                RelativeLayout buyBack = (RelativeLayout) resLayout.findViewById(R.id.buy);
                ImageView resImage = (ImageView) resLayout.findViewById(R.id.resource);
                TextView caption = (TextView) resLayout.findViewById(R.id.caption);
                TextView text = (TextView) resLayout.findViewById(R.id.text);

                resImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + rm.getLargeIconPath(key)));
                caption.setText(IslandGameController.getLocalizedString(rm.getResourceKey(key)));

                // Below the requirement the row shows have/need in red, so 3 of 10 gives "3/10".
                // Otherwise it shows the collected string in green.
                int resCount = (int) rm.getResourceCount(key);
                String resStr;
                if (resCount < itemCount) {
                    resStr = resCount + "/" + itemCount;
                    text.setTextColor(Color.argb(255, 220, 20, 60));
                } else {
                    resStr = c.a.getResources().getString(R.string.resource_collected);
                    text.setTextColor(Color.argb(255, 0, 153, 0));
                }
                text.setText(resStr);

                // This is the missing amount, so 10 needed and 3 held gives 7. It is 0 or negative
                // once enough is held, and then a tap does nothing.
                final int finalCount = itemCount - resCount;
                buyBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalCount > 0) {
                            buyResource(key, finalCount);
                        }
                    }
                });
                resources_layout.addView(resLayout);
            }
        }
    }

    private void buyResource(String key, int count) {

        GameConfig.getInstance();
        GameConfig.getShopResourcesWithPrice();

        if (no_stock)
            return;

        int price = GameConfig.getItemSecondaryPrice(key);
        // maxToBuy is how many the resource manager allows at this price. Zero or less marks
        // no_stock for the rest of this dialog's life.
        int maxToBuy = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);

        if (maxToBuy <=0) no_stock = true;
        else {
            // Caps the request, so 7 missing with maxToBuy 5 asks for 5. The same number is passed
            // as both limits.
            if (count >= maxToBuy) count = maxToBuy;
            ResourceDialogLauncher.showWithLimits(key, price, count, count);
        }
    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Checks the itemKey field, not the key parameter. Only when it can be placed does it play the
     * click and fire three events in order; the last carries itemKey as its second parameter.
     */
    private void hideShopAndPlace(String key) {
        if(ServiceLocator.getMapController().getBuildingManager().canPlace(itemKey)) {
            SoundManager.playEffect(R.raw.mouse_click);
            EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
            EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
            EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, itemKey);
        }
    }

    /**
     * Holds the text, images, resource counts, order and optional callback that the binding
     * methods read. buttonText is the one field the constructor leaves unset.
     */
    public static class ResourcesInfoData {
        public String infoText;
        public String title;
        public String imagePath;
        public HashMap<String, Object> resourceCounts;
        public ArrayList<String> resourceOrder;
        public ResourcesInfoCallback callback;
        public String buttonText;


        public ResourcesInfoData(String infoText, String title, String imagePath, HashMap<String, Object> resourceCounts, ArrayList<String> resourceOrder,  ResourcesInfoCallback callback) {
            this.infoText = infoText;
            this.title = title;
            this.imagePath = imagePath;
            this.resourceCounts = resourceCounts;
            this.resourceOrder = resourceOrder;
            this.callback = callback;
        }
    }

    /**
     * Replaces the default placement when the build button is pressed.
     */
    public interface ResourcesInfoCallback {
        public void onBuild();
    }
}
