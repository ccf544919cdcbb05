/*
 * Shows the upgrade offer for a building whose next level costs resources. The header text names
 * the next level, the extra cash and the experience, and one row per required resource shows what
 * the player holds. A row for a missing resource opens a purchase slider for the shortfall, and
 * the upgrade button starts the upgrade only when every requirement is met. The window registers a
 * NotifyUpdateWindows observer when it is built, so a purchase that posts this message rebuilds
 * the rows, and it removes the observer on dismissal. A static flag, set in show and cleared on
 * setup failure or dismissal, allows one window at a time.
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
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class UpdateForResourcesWindow extends WindowDialog {
    private Params mParams;
    /**
     * Taken from mParams when the dialog is built, and set to null once the upgrade starts.
     */
    private Building _building = null;

    /**
     * Shared guard: true from show until dismissal or initDialogFail, and further show calls are
     * ignored while it is set.
     */
    private static boolean showed = false;





    public static void show(final Building building){
        if(showed) return;
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(
                new Runnable() {
                    public void run() {
                        new UpdateForResourcesWindow(building);
                    }
                }
        );
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // It re-runs update whenever NotifyUpdateWindows is posted, such as by
        // UltimateSliderWindow after a purchase.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows")
        {

            @Override
            public void onMessage(Object sender, Object data) {
                UpdateForResourcesWindow.this.update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        // _building must be set before setupButton, setupWindow and update, which all read it.
        _building = mParams.building;
        // createMainDialog sets the content view, so it has to come before the steps that look up
        // views.
        createMainDialog();
        setupButton();
        setupWindow();
        update();
        dialog().show();
    }

    private UpdateForResourcesWindow(Building building){
        mParams = new Params(building);

        createDialog();
    }

    private void setupButton(){
        Button close_but = (Button)dialog().findViewById(R.id.but_close);
        close_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button cancel_but = (Button)dialog().findViewById(R.id.cancel_but);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button upgrade_but = (Button)dialog().findViewById(R.id.build_but);
        upgrade_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeForRes();
            }
        });
        Button description_but = (Button)dialog().findViewById(R.id.info);
        description_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.show(_building.name(),true);
            }
        });
    }

    private void setupWindow(){
        TextView header = (TextView)dialog().findViewById(R.id.title);
        TextView subHeader = (TextView)dialog().findViewById(R.id.info_text);
        StringBuilder upgradeInfoText = new StringBuilder(200);
		// upgradeLevel is the current level, so adding one names the level on offer.
		upgradeInfoText.append(String.format(Game.getStringById(R.string.multistage_building_upgrade_text), _building.upgradeLevel() + 1));

        upgradeInfoText.append('\n');
        String upgradeFormat = Game.getStringById(R.string.upgradeCashText);
        // Extra cash is next level's cash minus the current maximum: 150 at the next level with
        // maxCash 100 shows 50.
        int dollars = _building.upgradeCashAtLevel(_building.upgradeLevel() + 1) - _building.maxCash();
        int exp = _building.upgradeExp();
        upgradeInfoText.append(String.format(upgradeFormat, dollars, exp));

		upgradeInfoText.append('\n').append('\n');
		upgradeInfoText.append(Game.getStringById(R.string.upgrade_for_resources_addition_text));

        subHeader.setText(upgradeInfoText);
        header.setText(Game.getStringById(_building.name()));

        // A missing or unreadable icon is only logged, and the rest of the window still shows.
        try {
            ImageView icon = (ImageView)dialog().findViewById(R.id.image);
            icon.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_building.name())));

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void createMainDialog(){
        dialog().setContentView(R.layout.update_for_resources_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleanup goes through the GL view's event queue: the guard is reset, the observer
                // is removed so later notifications no longer reach this window, and discard is
                // called.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        UpdateForResourcesWindow.this.discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                UpdateForResourcesWindow.this.appear();
            }
        });
    }

    /**
     * Created in createLandScapeDialog and removed in the dismiss cleanup; between those points it
     * keeps the resource rows current.
     */
    private NotificationObserver mNotifyUpdateWindowObserver;



    private void update(){
        LayoutInflater mInflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout resources = (LinearLayout)dialog().findViewById(R.id.resources);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        // Rows are cleared first, so each call from the observer rebuilds the list instead of
        // appending duplicates.
        resources.removeAllViews();
        int currentLevel = _building.upgradeLevel();

        ArrayList<Object> resInfo = _building.getResourcesForUpdate();
        // The requirements list is indexed by the current upgrade level, and each entry is a map
        // with a "type" and a "count".
        ArrayList<HashMap> objects = (ArrayList<HashMap>)resInfo.get(currentLevel);

        for(HashMap item : objects){
            final String purch = (String)item.get("type");
            int count = AndroidHelpers.getIntValue(item.get("count"));
            // Requirements with a count of zero get no row.
            if(count == 0) continue;


            View view = mInflater.inflate(R.layout.resources_button, resources, false);
            RelativeLayout buy = (RelativeLayout)view.findViewById(R.id.buy );
            ImageView icon = (ImageView)view.findViewById(R.id.resource );
            TextView caption = (TextView)view.findViewById(R.id.caption );
            TextView text = (TextView)view.findViewById(R.id.text );

            icon.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + resourceManager.resourceIconLarge(purch)));

            caption.setText(Game.getStringById(resourceManager.resourceNameId(purch)));

            int curv = (int)resourceManager.resourceCount(purch);

            String txt;
            // Example: needing 10 and holding 4 shows "4/10" in red; holding 10 or more shows the
            // collected text in green.
            if(curv<count){
                txt = curv +"/"+count;
                text.setTextColor(Color.argb(255, 220, 20, 60));
            } else {
                txt = CCDirector.theApp.getResources().getString(R.string.resource_collected);
                text.setTextColor(Color.argb(255, 0, 153, 0));
            }
            text.setText(txt);


            // The shortfall is fixed when the row is built: needing 10 and holding 4 gives 6. A
            // full stock gives 0 or less, so the click does nothing. The next update builds the
            // row again with a fresh value.
            final int count_res = count-curv;
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(count_res<=0) return;

                    UpdateForResourcesWindow.this.buy(purch, count_res);

                }
            });


            resources.addView(view);
        }
    }

    /**
     * Returns null when the building has no requirements list; upgradeForRes stops when it gets
     * null.
     */
    private ArrayList<Object> getResAtLevel(int level){
        ArrayList<Object> resInfo = _building.getResourcesForUpdate();
        return resInfo != null?(ArrayList<Object>)resInfo.get(level):null;
    }

    /**
     * Scans the current level's entries; if a type appears more than once the last count wins, and
     * an absent type gives 0.
     */
    private int getResourcesYouNeed(String resname){
        int result = 0;
        int currentLevel = _building.upgradeLevel();
        ArrayList<Object> resInfo = _building.getResourcesForUpdate();
        ArrayList<HashMap> objects = (ArrayList<HashMap>)resInfo.get(currentLevel);
        for(HashMap item : objects){
            String type = (String)item.get("type");
            if(type.equals(resname)){
                result = AndroidHelpers.getIntValue(item.get("count"));
            }
        }
        return result;
    }

    private void buy(String res_name, int count){
        int price = 0;
        StaticInfo.instance();
        ArrayList<HashMap> objects = (ArrayList<HashMap>)(ArrayList)StaticInfo.resourcesShop();
        for (HashMap item : objects){
            String name = (String)item.get("name");
            if(name.equals(res_name)){
                price = Integer.parseInt((String)item.get("money2"));
                price = Integer.parseInt((String)item.get("money2"));
                break;
            }
        }
        String resName = res_name;
        int resNowCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(resName);
        // maxCount is what is still missing: a need of 10 with 4 held gives 6.
        int maxCount = AndroidHelpers.getIntValue(getResourcesYouNeed(resName)) - resNowCount;

        CCDirector.sharedDirector().getOpenGLView().post(
                new Runnable() {
                    public void run() {
                        int price = StaticInfo.getResourceMoney2Cost(res_name);
                        int current = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
                        // sliderMax is the smaller of the shortfall and the amount the balance can
                        // buy at the looked-up price, and it is passed as both last arguments: a
                        // shortfall of 6 with 3 affordable gives 3.
                        int sliderMax = Math.min(maxCount,current);
                        SliderWindow.show(res_name,price,sliderMax,sliderMax);
                    }
                }
        );
    }

    private void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }


    private void upgradeForRes(){
        int currentLevel = _building.upgradeLevel();

        ArrayList<Object> resInfo = getResAtLevel(currentLevel);
        if(resInfo == null) return;
        boolean canUpgrade = true;

        // Every requirement is checked, and a single shortfall blocks the upgrade; entries with a
        // count of 0 always pass.
        for(HashMap item : (ArrayList<HashMap>)(ArrayList<?>)resInfo){
            String res = (String)item.get("type");
            int count = AndroidHelpers.getIntValue(item.get("count"));
            int currentCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(res);
            if(count > currentCount){
                canUpgrade = false;
            }
        }

        if(canUpgrade){
            SoundSystem.playSound(R.raw.mouse_click);
            // The building is handed to upgradeBuildingBegan before _building is cleared; dismiss
            // then runs the usual cleanup.
            ServiceLocator.getMap().getController().upgradeBuildingBegan(_building);
            _building = null;
            dialog().dismiss();
        } else {
            // When resources are short the alert is shown and the window stays open.
            WindowUtils.showNotEnoughResourcesAlert();
        }
    }

    /**
     * Holds the building passed to show until createLandScapeDialog copies it into _building.
     */
    private class Params{
        public Building building;
        public Params(Building building){
            this.building = building;
        }
    }
}
