/*
 * Shows the build window for a multi-stage building looked up by name on the map, with its image,
 * title, info text and one row per resource the current stage still costs. If no such building is
 * on the map, the build button starts placing a new one, but only on map index 0. If the building
 * exists, the button pays the stage cost through upgradeForRes when every resource is enough, and
 * each short row opens a purchase slider. show sets the static showed flag and posts construction;
 * the flag is cleared on dismiss, in initDialogFail, or when the building is already complete. A
 * NotifyUpdateWindows observer reruns update to refresh the counts.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.MultiStageBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;
import java.io.InputStream;

public class MultiStageBuildingWindow extends WindowDialog {

    /**
     * Null when no building of this name is on the map; setupButton, update and upgradeForRes all
     * branch on that.
     */
    private MultiStageBuilding _building;
    private String _name;

    private NotificationObserver mNotifyUpdateWindowObserver;
    /**
     * Set by show and cleared on dismiss, in initDialogFail, or by the completed-building exit in
     * createLandScapeDialog.
     */
    static private boolean showed = false;

    private Params mParams;

    private class Params {
        public String name;
        public String msgText;

        public Params (String name,String msgText) {
            this.name = name;
            this.msgText = msgText;
        }
    }

    public static void show(final String name, final String msgText) {
        if (showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new MultiStageBuildingWindow(name, msgText);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();

        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        final String _name = mParams.name;
        final String _msgText = mParams.msgText;

        // The observer is registered before the completion check, so the early exit below must
        // remove it again.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object parameter) {
                update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        // Если здание уже достроено, выходим
        _building = (MultiStageBuilding) ServiceLocator.getMap().getBuildings().get(_name);
        if (_building != null) {
            if (_building.getCurrentStage() == _building.STAGE_COMPLETE)
            {
                // Returns without showing anything; resetting showed lets a later show call try
                // again.
                NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                showed = false;
                return;
            }
        }

        // Stored in the field because setupWindow, the info button and upgradeForRes build string
        // ids from _name.
        this._name = _name;

        // Order matters. The content view must be set before setupButton and setupWindow look up
        // their views, and update runs last, so its button text replaces the text set in
        // setupButton.
        createThisDialog();
        setupButton();
        setupWindow(_msgText);
        update();
        dialog().show();
    }

    /**
     * Private, so only show creates the window. Params are set before createDialog is called, and
     * createLandScapeDialog reads them.
     */
    private MultiStageBuildingWindow(final String name, final String msgText) {
        super();

        mParams = new Params(name, msgText);

        createDialog();
    }

    private void setupButton() {
        final Button but_close = (Button) dialog().findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               actionCancel();
            }
        });


        final Button cancelButton = (Button) dialog().findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });


        final Button buildButton = (Button) dialog().findViewById(R.id.build_but);
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeForRes();
            }
        });

        // Uses the finish label when the current stage is from 0 up to, but not including,
        // getCompleteStage(). Exceptions from the building are only printed.
        if (_building != null)
        {
            try {
                int currentStage = _building.getCurrentStage();

                if (currentStage >= 0 && currentStage < _building.getCompleteStage()) {
                    buildButton.setText(Game.getStringById(R.string.buttonBuildFinishText));
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        final Button infoButton = (Button) dialog().findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.show(_name, true);
            }
        });

    }

    private void setupWindow(final String msgText) {
        final TextView title = (TextView) dialog().findViewById(R.id.title);
        final TextView info = (TextView) dialog().findViewById(R.id.info_text);

        title.setText(Game.getStringById(_name));
        // A non-null msgText replaces the default info text, which is looked up by the string id
        // _name plus _info_text.
        if (msgText != null)
            info.setText(msgText);
        else {
            info.setText(Game.getStringById(_name + "_info_text"));
        }


        final ImageView image = (ImageView) dialog().findViewById(R.id.image);
        try {
            InputStream icon = BitmapHelpers.getBuildingIcon(_name);
            image.setImageBitmap(AndroidHelpers.decodeImage(icon));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void createThisDialog() {
        dialog().setContentView(R.layout.multistage_building_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The flag reset and observer removal are queued through queueEvent on the OpenGL
                // view, while discard runs at once. A show call that arrives in between is still
                // ignored.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                    }
                });
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
    }

    /**
     * Redraws the cost rows from scratch. With no building, it shows the foundation note and the
     * build label and adds no rows. With a completed stage or no cost data, it leaves the list
     * empty.
     */
    private void update() {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.resources);
        final ResourceManager resMngr = ServiceLocator.getProfileState().getResourceManager();
        final Button button = (Button) dialog().findViewById(R.id.build_but);

        layout.removeAllViews();

        TextView foundationText = (TextView) dialog().findViewById(R.id.foundationText);

        if(_building == null)
        {
            foundationText.setText(Game.getStringById("superhero_window_plashka_text1"));
            foundationText.setVisibility(View.VISIBLE);
            button.setText(Game.getStringById("buttonBuildText"));
            return;
        }
        else
        {
            foundationText.setVisibility(View.INVISIBLE);
            button.setText(Game.getStringById(R.string.buttonBuildFinishText));
        }

        int stage = _building.getCurrentStage();

        if (stage == _building.STAGE_COMPLETE)
            return;

        // Costs are indexed by the current stage and may be null when getStageResources returns
        // null. No resource rows are shown then.
        final HashMap<String, Object> h = getResAtLevel(stage);

        if (h == null)
            return;

        Set<String> keys = h.keySet();

        // Rows with a count of 0 are skipped. Example: stone costs 5 and the player has 2, so the
        // row reads 2/5 in red and tapping it buys the missing 3. With 7, the row shows the
        // collected text in green, countRes is -2 and a tap does nothing.
        for (final String key : keys) {
            int count = AndroidHelpers.getIntValue(h.get(key));

            if (count == 0)
                continue;

            View view = inflater.inflate(R.layout.resources_button, layout, false);

            RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.buy);
            ImageView imageview = (ImageView)view.findViewById(R.id.resource);

            TextView caption = (TextView)view.findViewById(R.id.caption);
            TextView text = (TextView)view.findViewById(R.id.text);

            String icon = "icons/" + resMngr.resourceIconLarge(key);
            imageview.setImageBitmap(ServiceLocator.getContentService().getImage(icon));

            String image = Game.getStringById(resMngr.resourceNameId(key));
            caption.setText(image);

            int needResource = count;
            int resourceCount = (int)resMngr.resourceCount(key);

            String s = "";

            if (resourceCount < needResource)
            {
                s = String.valueOf(resourceCount) + "/" + String.valueOf(needResource);
                text.setTextColor(Color.argb(255, 220, 20, 60));
            }
            else
            {
                s = CCDirector.theApp.getResources().getString(R.string.resource_collected);
                text.setTextColor(Color.argb(255, 0, 153, 0));
            }

            text.setText(s);

            // Сколько ресурса не хватает
            final int countRes = needResource - resourceCount;

            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (countRes > 0)
                        buy(key, countRes);
                }
            });

             layout.addView(view);
        }

    }

    /**
     * Returns the cost map at the given index of the building's stage resource list, or null when
     * that list is null. level must be a valid index, because ArrayList.get throws otherwise.
     */
    private HashMap<String, Object> getResAtLevel(int level) {
        HashMap<String, Object> res = null;
        ArrayList<Object> resources = _building.getStageResources();

        if (resources != null) {
            res = (HashMap<String, Object>) resources.get(level);
        }

        return res;
    }

    /**
     * Returns the count for resName in the cost map of upgradeLevel(), or 0 when that map has no
     * such key. Values are cast to Integer here, unlike the getIntValue reads used elsewhere.
     */
    private int getResourcesYouNeed (int stage, String resName)
    {
        int count = 0;
        int level = _building.upgradeLevel();
        HashMap<String, Object> h = getResAtLevel(level);

        Set<String> keys = h.keySet();

        for (String key:keys) {
            if (key.equals(resName))
             count = (Integer)h.get(key);
        }

        return count;
    }

    private void buy(final String resName, int countRes) {

        StaticInfo staticInfo = StaticInfo.instance();
        ArrayList<HashMap<String, java.lang.Object>> resources = (ArrayList<HashMap<String, java.lang.Object>>) (ArrayList) staticInfo.resourcesShop();

        int money1 = 0;
        int money2 = 0;

        for(HashMap<String, java.lang.Object> ob:resources) {
            String name = (String)ob.get("name");
            if (name.equals(resName)) {
                money1 = Integer.parseInt((String)ob.get("money2"));
                money2 = Integer.parseInt((String)ob.get("money2"));
                break;
            }
        }

        int currentCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(resName);
        // Shortfall at the upgrade level. Example: need 8 and have 5 gives 3; if the price allows
        // only 2, the slider opens with a max and start value of 2.
        final int initialValue = AndroidHelpers.getIntValue(getResourcesYouNeed(_building.upgradeLevel(), resName)) - currentCount;

        // Price and affordable count are read when the posted runnable runs, not when buy is
        // called.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                int price = StaticInfo.getResourceMoney2Cost(resName);
                int maxPurchaseCount =  ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
                int maxCount = Math.min(initialValue, maxPurchaseCount);
                SliderWindow.show(resName, price, maxCount, maxCount);
            }

        });
    }

    private void upgradeForRes() {

        // With no building on the map, a new one is placed, but only on map index 0. On any other
        // map, an alert built from the _name plus _second_part ids is shown and the window closes.
        // Placement requires checkMaxCount, then posts notifications that hide the shop and the
        // valentine window and start placing _name.
        if (_building == null){

            int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
            if (mapIndex != 0)  {
                AlertLayer.showAlert(Game.getStringById(_name + "_second_part_title"), Game.getStringById(_name + "_second_part"), Game.getStringById("buttonOkText"), null);
                dialog().dismiss();
                return;
            }

            if (ServiceLocator.getMap().getController().checkMaxCount(_name))
            {
                SoundSystem.playSound(R.raw.mouse_click);
                NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
                NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, _name);
                dialog().dismiss();
            }

        }
        else {

            // Costs come from upgradeLevel(). The loop stops at the first resource the player
            // lacks, and the building's upgradeForRes runs only when none is short. A missing cost
            // map returns without any feedback.
            HashMap<String, Object> h = getResAtLevel(_building.upgradeLevel());

            if (h == null)
                return;

            Set<String> keys = h.keySet();

            boolean allEnough = true;

            for (String key:keys) {
                int currentCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(key);

                int needResource = getResourcesYouNeed(_building.upgradeLevel(), key);
                if (AndroidHelpers.getIntValue(needResource) > currentCount) {
                    allEnough = false;
                    break;
                }
            }

            if (allEnough)
            {
                _building.upgradeForRes();
                dialog().dismiss();
            }
            else {
                WindowUtils.showNotEnoughResourcesAlert();
            }
        }

    }

    /**
     * Shared by the close and cancel buttons: plays the click sound, then dismisses.
     */
    private void actionCancel() {

        SoundSystem.playSound(R.raw.mouse_click);

        dialog().dismiss();
    }
}
