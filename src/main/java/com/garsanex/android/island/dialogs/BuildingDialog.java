/*
 * Shows a modal window for a multi-stage building. Before the building is placed, the window
 * offers to start placing it. After placement, it lists the resources the current stage needs and
 * lets the player pay to complete that stage. The static show method uses the dialogOpen flag so
 * only one window exists at a time, then creates the instance inside a runnable. The constructor
 * registers a "NotifyUpdateWindows" listener that rebuilds the resource list, and the dismiss
 * listener clears the flag and removes that listener. Required amounts come from the building's
 * per-stage maps of resource name to count, which are compared against the player's
 * ResourceManager counts.
 */
package com.garsanex.android.island.dialogs;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.MultiStageBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class BuildingDialog {
    private MultiStageBuilding building;
    private Dialog dialog;
    private String buildingName;

    /**
     * Static guard shared by all instances. It is set in show before the dialog exists, and
     * cleared on dismiss or when the constructor bails out for a finished building. Any show call
     * in between is ignored.
     */
    private static boolean dialogOpen = false;

    /**
     * name is the building key, used both for the map lookup and to build localized string keys. A
     * null infoText is replaced by the localized "<name>_info_text".
     */
    public static void show(final String name, final String infoText) {
        if(dialogOpen) return;

        // The flag is set here rather than in the constructor, so repeated calls made before the
        // runnable runs are also rejected.
        dialogOpen = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BuildingDialog(name, infoText);
            }
        });
    }

    private BuildingDialog(final String buildingName, String infoText) {
        // The listener is added before the finished-building check, which is why that branch must
        // remove it again.
        EventBus.getInstance().addListener(updateListener);

        // A null result means the building is not on the map yet. A null building selects
        // placement mode in every method of this class.
        building = (MultiStageBuilding) ServiceLocator.getMapController().getBuildingManager().findBuilding(buildingName);
        if(null != building && building.getCurrentStage() == building.stageCount) {
            // No dialog is shown for a finished building
            dialogOpen = false;
            EventBus.getInstance().removeListener(updateListener);
            return;
        }

        this.buildingName = buildingName;

        // Order matters. createDialog must run first because the other steps look up views in
        // dialog. fillResources runs after setupButtons and overwrites the build button's label.
        createDialog();
        setupButtons();
        fillInfo(infoText);
        fillResources();

        dialog.show();
    }

    /**
     * Field initializers run before the constructor body, so updateListener is already assigned
     * when addListener is called.
     */
    private EventListener updateListener = new EventListener("NotifyUpdateWindows") {

        @Override
        public void onEvent(Object sender, Object param) {
            fillResources();
        }
    };

    /**
     * The mode is chosen by building: null means start placing a new building, otherwise pay for
     * the current upgrade stage.
     */
    private void onBuildClick() {
        if(null == building) { // Click on BUILD button
            // A nonzero tick from the game controller shows the "<name>_second_part" message and
            // closes the window. Placement only proceeds when the tick is 0.
            if( ServiceLocator.getGameController().getTick() != 0 ) {
                MessageDialog.show(IslandGameController.getLocalizedString(buildingName+"_second_part_title"), IslandGameController.getLocalizedString(buildingName+"_second_part"), IslandGameController.getLocalizedString("buttonOkText"), null);

                dialog.dismiss();
            } else
            if( ServiceLocator.getMapController().getPlacementRules().canPlace(buildingName) ) {
                SoundManager.playEffect(R.raw.mouse_click);
                // Other windows are hidden before the placement action is broadcast, with the
                // building name as its parameter.
                EventBus.getInstance().notifyListeners("ActionHideShop",null,null);
                EventBus.getInstance().notifyListeners("ActionValentineWindowHide",null,null);
                EventBus.getInstance().notifyListeners("ActionPlaceBuilding",null,buildingName);
                dialog.dismiss();
            }
        }
        else { // Click on PAY UPGRADE button
            HashMap stageData = getStageData(building.getUpgradeLevel());
            if(null != stageData) {
                // availableAll ends false if any single required count exceeds the player's count.
                // For example, needing 5 wood while holding 3 fails even if every other resource
                // suffices.
                Boolean availableAll = true;
                for(Object obj: stageData.keySet()) {
                    String resource = (String) obj;
                    int availableCount = (int) ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);
                    int needCount = CommonUtils.toInt(getRequiredAmount(building.getUpgradeLevel(), resource));
                    if(needCount > availableCount)
                        availableAll = false;
                }

                // completeStage is reached only when every count suffices. This method removes no
                // resources itself, and on success it closes the window.
                if(availableAll) {
                    building.completeStage();
                    dialog.dismiss();
                } else {
                    WindowUtils.showNotEnoughResources();
                }
            }
        }
    }

    private void onCloseClick() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    private void setupButtons() {

        Button closeButton =  (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick();
            }
        });

        Button cancelButton =  (Button) dialog.findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick();
            }
        });

        Button buildButton =  (Button) dialog.findViewById(R.id.build_but);
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBuildClick();
            }
        });
        if (building!=null){
            // Exceptions from the building's accessors are printed and the button keeps its layout
            // label.
            try {
                if (building.getCurrentStage()>=0 && building.getCurrentStage()<building.getOrigPrice()){
                    buildButton.setText(IslandGameController.getLocalizedStringById(R.string.buttonBuildFinishText));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // The info button opens BuildingInfoWindow for the same building name, passing true.
        Button info =  (Button) dialog.findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingInfoWindow.showInfo(buildingName, true);
            }
        });
    }

    private void fillInfo(String infoText) {
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView info = (TextView) dialog.findViewById(R.id.info_text);
        title.setText(IslandGameController.getLocalizedString(buildingName));

        if(null != infoText) {
            info.setText(infoText);
        } else {
            info.setText(IslandGameController.getLocalizedString(buildingName+"_info_text"));
        }

        // Icon failures are caught, so a missing icon leaves the image empty instead of aborting
        // construction.
        try {
            ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
            imageView.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingName)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.multistage_building_view);
        // Every way the dialog closes goes through this listener, which is the only place the flag
        // and event listener are released after a successful show.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        dialogOpen = false;
                        EventBus.getInstance().removeListener(updateListener);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the resource list from scratch. It removes the old rows, then inflates one row per
     * nonzero entry of the current stage's map. It runs once at construction and again on each
     * NotifyUpdateWindows event.
     */
    private void fillResources() {
        LayoutInflater layoutInflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout resources = (LinearLayout) dialog.findViewById(R.id.resources);
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        Button build = (Button) dialog.findViewById(R.id.build_but);
        resources.removeAllViews();

        final TextView foundationText = (TextView) dialog.findViewById(R.id.foundationText);
        if(null == building) { // Building not placed yet
            foundationText.setText(IslandGameController.getLocalizedString("superhero_window_plashka_text1"));
            foundationText.setVisibility(View.VISIBLE);

            build.setText(IslandGameController.getLocalizedString("buttonBuildText"));
        } else {
            foundationText.setVisibility(View.INVISIBLE);
            build.setText(IslandGameController.getLocalizedStringById(R.string.buttonBuildFinishText));
            int currentStage = building.getCurrentStage();
            // For a finished building, or one with no stage resources, the list is left empty.
            if(currentStage == building.stageCount)
                return;

            HashMap stageData = getStageData(currentStage);
            if(null == stageData)
                return;
            for(Object obj: stageData.keySet()) {
                final String resource = (String) obj;

                int resourceCount = CommonUtils.toInt(stageData.get(resource));
                if(0 == resourceCount) // Resources with zero amount are not shown
                    continue;
                final int count = resourceCount;
                View view = layoutInflater.inflate(R.layout.resources_button, resources, false);
                final RelativeLayout buyLayout = (RelativeLayout) view.findViewById(R.id.buy);
                ImageView img = (ImageView) view.findViewById(R.id.resource);
                TextView textView = (TextView) view.findViewById(R.id.caption);
                TextView count_text = (TextView) view.findViewById(R.id.text);

                Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/"+resourceManager.getLargeIconPath(resource));
                img.setImageBitmap(bm);
                textView.setText((IslandGameController.getLocalizedString(resourceManager.getResourceKey(resource))));
                int availableResource = (int) resourceManager.getResourceCount(resource);

                String count_str;
                // For example, holding 3 of 5 shows "3/5" in red. Holding 5 or more shows the
                // collected string in green.
                if(availableResource < count) {
                    count_str = availableResource+"/"+count;
                    count_text.setTextColor(Color.argb(255, 220, 20, 60));
                } else {
                    count_str = c.a.getResources().getString(R.string.resource_collected);
                    count_text.setTextColor(Color.argb(255, 0, 153, 0));
                }

                count_text.setText(count_str);

                // missing is captured when the row is built. With 3 of 5 held it is 2; at 0 or
                // below, clicks on the buy area are ignored. Rows are rebuilt on every update
                // event, so the captured value follows the player's counts.
                final int missing = count - availableResource;
                buyLayout.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        if(missing > 0) {
                            buyResource(resource, missing);
                        }
                    }
                });

                resources.addView(view);
            }
        }
    }

    /**
     * Returns the map at index in the building's stage list, or null when that list is null. An
     * index past the list's end makes ArrayList.get throw.
     */
    private HashMap<String, Object> getStageData(int index) {

        HashMap stageData = null;
        ArrayList stageResources = building.getStageResources();
        if(null != stageResources)
            stageData = (HashMap) stageResources.get(index);

        return stageData;
    }

    /**
     * Returns the value stored under preferredName in the stage map for the building's
     * getUpgradeLevel, cast to Integer. It returns 0 when the name is absent.
     */
    private int getRequiredAmount(int stage, String preferredName) {

        int result = 0;
        int upgradeLevel = building.getUpgradeLevel();

        HashMap stageData = (HashMap) building.getStageResources().get(upgradeLevel);
        for(Object obj: stageData.keySet()) {
            String name = (String) obj;
            if(name.equals(preferredName))
                result = (Integer) stageData.get(name);
        }

        return result;
    }

    /**
     * Computes how many of resource the player still lacks at the current upgrade level. It then
     * opens the purchase dialog for that amount, capped by getRollDurationShort of the resource's
     * secondary price.
     */
    private void buyResource(final String resource, final int countMissing) {
        int price = 0;

        GameConfig config = GameConfig.getInstance();
        ArrayList<HashMap<String, Object>> shopItems = config.getShopResourcesWithPrice();
        for( HashMap<String,Object> shopItem : shopItems) {
            String resourceType = (String) shopItem.get("name");
            if( resourceType.equals(resource) ) {
                String priceStr = (String) shopItem.get("money2");
                price = countMissing * Integer.parseInt(priceStr);
                price = Integer.parseInt(priceStr);
                break;
            }
        }

        int availableResource = (int) ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);
        int countRequired = getRequiredAmount(building.getUpgradeLevel(), resource);
        // Example: 8 required and 3 held gives missing 5. If the cap is 4, the dialog opens with 4
        // as both limits.
        final int missing = CommonUtils.toInt(countRequired) - availableResource;


        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                int itemPrice = GameConfig.getItemSecondaryPrice(resource);
                int dur = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(itemPrice);
                int quantity = missing;
                if(quantity>dur)
                    quantity=dur;
                ResourceDialogLauncher.showWithLimits(resource, itemPrice, quantity, quantity);
            }
        });
    }
}
