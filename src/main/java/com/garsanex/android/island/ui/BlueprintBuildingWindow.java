/*
 * Shows a dialog for a building that needs a blueprint: icon, title, description, the blueprint
 * label and a 0/1 completion mark, with buttons to close, build or buy the missing parts.
 * showWindow opens it only when the building's map-object info names a blueprint. Building
 * requires the distinct owned parts to reach the required count; it then hides the warehouse and
 * shop and posts ActionPlaceBuilding from a GL task. Buying charges the blueprint's money2 value
 * for each missing part and, after confirmation, adds each part and deducts the total.
 */
package com.garsanex.android.island.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;

public class BlueprintBuildingWindow extends WindowDialog {
    /**
     * Building key, set from mParams in createLandScapeDialog.
     */
    String _buildingName;
    /**
     * Blueprint key, used for all part counts, prices and image paths.
     */
    private String _name;
    /**
     * Holds the constructor arguments until createLandScapeDialog reads them.
     */
    private Params mParams;

    public static void showWindow(final String name) {
        // If the info has no "blueprint" key, nothing is shown.
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
        if (info.containsKey("blueprint")) {
            final String blueprintName = (String) info.get("blueprint");
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                public void run() {
                    new BlueprintBuildingWindow(name, blueprintName);
                }
            });
        }
    }

    @Override
    public void createLandScapeDialog() {
        String name = mParams.name;
        String blueprintName = mParams.blueprintName;

        dialog().setContentView(R.layout.blueprint_building_info_view);

        _buildingName = name;
        _name = blueprintName;


        StrokedTextView title = (StrokedTextView) dialog().findViewById(R.id.title);
        TextView infoText = (TextView) dialog().findViewById(R.id.info_text);
        Button button_close = (Button) dialog().findViewById(R.id.but_close);
        Button button_cancel = (Button) dialog().findViewById(R.id.cancel_but);
        Button button_build = (Button) dialog().findViewById(R.id.build_but);
        Button blueprint_btn = (Button) dialog().findViewById(R.id.blueprint);
        TextView name_blueprint = (TextView) dialog().findViewById(R.id.name_text);

        ImageView image_surf = (ImageView) dialog().findViewById(R.id.imageView1);
        // The surfing image is hidden by default and shown only for the "surfing" blueprint.
        image_surf.setVisibility(View.GONE);

        if (_name.equals("surfing"))
            image_surf.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) dialog().findViewById(R.id.image);
        // A failure to decode the icon is only logged, and the image is left empty.
        try {
            image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_buildingName)));
        } catch (Exception e) {
            Log.e("BlueprintBuildingWindow", "icon lost: icons/" + _buildingName + ".png");
        }
        title.setText(Game.getStringById(_buildingName));

        String dic = ServiceLocator.getMap().getController().contextStrByName(_buildingName, false);

        // The description is set only when the controller returns one; otherwise the layout's text
        // stays.
        if (dic != null) {
            infoText.setText(dic);
        }

        // The label is the localized "blueprint" word, a space, then the localized blueprint name
        // in quotes.
        name_blueprint.setText(CCDirector.sharedDirector().getActivity().getString(R.string.blueprint) + " \"" + Game.getStringById(_name) + "\"");


        button_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionClose();
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionClose();
            }
        });

        button_build.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionBuild();
            }
        });

        blueprint_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionBuy();
            }
        });

        // Sets the completion mark once the views exist.
        updateCount();

        ImageView image_price = (ImageView) dialog().findViewById(R.id.imageView2);
        try {
            // The price image path is built from the blueprint key; a missing image is only
            // logged.
            image_price.setImageBitmap(ServiceLocator.getContentService().getImage("icons/resources/blueprint/" + _name + "_price.png"));
        } catch (Exception e) {
            Log.e("BlueprintBuildingWindow", "icon lost:" + "icons/resources/blueprint/" + _name + "_price.png");
        }
        dialog().show();
    }

    public BlueprintBuildingWindow(String name, String blueprintName) {
        // Stored before createDialog is called, because createLandScapeDialog reads the names from
        // mParams rather than from the arguments.
        mParams = new Params(name, blueprintName);
        createDialog();
    }

    /**
     * Shows "1/1" in dark green when the distinct part count reaches the required count, otherwise
     * "0/1" in red. For example, 3 parts of 5 gives 0/1 red, and 5 of 5 gives 1/1 green. The
     * counts go through strings and back to int before they are compared.
     */
    private void updateCount() {
        TextView tv = (TextView) dialog().findViewById(R.id.count);
        String part = "" + ServiceLocator.getProfileState().getBlueprintManager().getBlueprintPartCount_noRepeat(_name);
        String count = "" + ServiceLocator.getProfileState().getBlueprintManager().getCount(_name);
        boolean isComplete = Integer.parseInt(part) >= Integer.parseInt(count);
        tv.setText(((isComplete) ? 1 : 0) + "/1");
        tv.setTextColor(isComplete ? Color.parseColor("#006400") : Color.RED);
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void actionBuild() {
        BlueprintsManager bm = ServiceLocator.getProfileState().getBlueprintManager();

        // This is the same completion test that updateCount uses.
        if (bm.getBlueprintPartCount_noRepeat(_name) >= bm.getCount(_name)) {
            // If construction is not allowed, the dialog still closes and the panels hide, but no
            // placement is requested.
            if (ServiceLocator.getMap().getController().canConstructBuildingByName(_buildingName)) {
                dialog().dismiss();
                NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);

                // The placement request is posted from a GL resource task and carries the building
                // key as the notification object.
                GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
                    @Override
                    public void perform(GL10 gl) {
                        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, _buildingName);
                    }
                });
            } else {
                dialog().dismiss();
                NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
            }
        } else {
            // An incomplete blueprint gets an alert with only a close button.
            AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError), CCDirector.sharedDirector().getActivity().getString(R.string.notCompletedBlueprintError), null, null, CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
        }
    }

    private void actionBuy() {
        BlueprintsManager bm = ServiceLocator.getProfileState().getBlueprintManager();
        ArrayList<Integer> youHaventList = bm.partYouHavent(_name);
        // The price is money2 per part times the number of missing parts; for example, 10 per part
        // with 3 missing gives 30.
        final int price = ((Integer) bm.getBlueprint(_name).get("money2")).intValue() * youHaventList.size();
        Resources resources = CCDirector.sharedDirector().getActivity().getResources();

        // With enough money: if no parts are missing, an alert says all are owned;
        // quantum_generator gets the unique-building alert; otherwise reallyBuy runs. Without
        // enough money: quantum_generator gets the same unique alert, and any other blueprint gets
        // a yes/no prompt that leads to reallyBuy.
        if (ServiceLocator.getProfileState().getMoney2() >= price && youHaventList != null) {
            if (youHaventList.size() == 0) {
                AlertLayer.showAlert(Game.getStringById(_name),
                        CCDirector.sharedDirector().getActivity().getString(R.string.youHaveAllBlueprintText),
                        null, null,
                        CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText),
                        null);
            } else if (_name.equals("quantum_generator")) {
                AlertLayer.showAlert(Game.getStringById(_name),
                        CCDirector.sharedDirector().getActivity().getString(R.string.blueprintUniqueBuildingAlert),
                        null, null,
                        CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText),
                        null);
            } else {
                reallyBuy();
            }
        } else {
            if (_name.equals("quantum_generator")) {
                AlertLayer.showAlert(Game.getStringById(_name),
                        CCDirector.sharedDirector().getActivity().getString(R.string.blueprintUniqueBuildingAlert),
                        null, null,
                        CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText),
                        null);
            } else {
                AlertLayer.showAlert(resources.getString(R.string.warningTitleText),
                        String.format(resources.getString(R.string.blueprintBuyAllAcception), bm.getBlueprintName(_name), price),
                        resources.getString(R.string.buttonYesText),
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                // reallyBuy checks the money again and shows the not-enough alert
                                // if it is short.
                                reallyBuy();
                            }
                        },
                        resources.getString(R.string.buttonNoText),
                        null);
            }
        }
    }

    /**
     * Recomputes the missing parts and the price from the current profile, so the values reflect
     * any change since actionBuy. If money is short it shows the piastres alert and stops.
     * Otherwise it asks for confirmation, and Buy adds one of each missing part, deducts the
     * price, logs the purchase, refreshes the mark and posts NotifyBlueprintBought.
     */
    protected void reallyBuy() {
        ArrayList<Integer> youHaventList = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(_name);
        final int price = ((Integer) ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(_name).get("money2")).intValue() * youHaventList.size();
        if (ServiceLocator.getProfileState().getMoney2() < price) {
            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
            return;
        }
        // A final reference for the listener, so the parts granted are the ones listed when the
        // prompt opened.
        final ArrayList<Integer> missingParts = youHaventList;
        Resources resources = CCDirector.sharedDirector().getActivity().getResources();
        AlertLayer.showAlert(Game.getStringById(_name), String.format(resources.getString(R.string.blueprintBuyAllAcception), Game.getStringById(_name), price + ""),
                CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText),
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        for (int i = 0; i < missingParts.size(); i++) {
                            ServiceLocator.getProfileState().getBlueprintManager().addBlueprintPart(_name, missingParts.get(i), 1);
                        }
                        // The negative amount deducts the price from the money2 balance.
                        ServiceLocator.getProfileState().applyMoney2(-price);

                        LogManager.instance().logEvent(
                                "egi",
                                "type", "blueprint",
                                "cost", price,
                                "itemId", _name
                        );

                        // Refreshes the mark so it turns to 1/1 after all missing parts are added.
                        updateCount();
                        NotificationCenter.defaultCenter().postNotification("NotifyBlueprintBought", null, null);
                    }
                },
                CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText),
                null);
    }

    /**
     * Carries both names from the constructor to createLandScapeDialog.
     */
    private class Params {
        public String name;
        public String blueprintName;

        Params(String name, String blueprintName) {
            this.name = name;
            this.blueprintName = blueprintName;
        }
    }
}
