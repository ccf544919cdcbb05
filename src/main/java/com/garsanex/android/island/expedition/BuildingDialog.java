/*
 * Shows a modal panel for an expedition center with its icon, localized title, an info area
 * refilled once a second and a row of speed-up actions. The static show sets a shared isShowing
 * flag, calls org.cocos2d.c.d.b().a(false) and org.cocos2d.h.c.h().r(), then posts construction of
 * the dialog through f(). The constructor starts a single-thread executor whose ticks go through
 * f() and then runOnUiThread into fillInfo on the building. Dismissing stops that executor, clears
 * the flag and calls s() and a(true), the counterparts of the calls made in show. Speed-up clicks
 * dismiss first and then hand the BuildingManager call to f().a.
 */
package com.garsanex.android.island.expedition;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BuildingDialog {
    private Dialog dialog;
    ExpeditionCenter building;

    LinearLayout infoLayout;

    /**
     * Indexed by the action's position in the item table built in addActions, so slot 0 holds the
     * instant speed-up's views; setupActions reads slot 0 to decide whether to hide that row.
     */
    private Button[] actionButtons = new Button[1];
    private TextView[] actionTexts = new TextView[1];
    private TextView[] priceTexts = new TextView[1];
    private ImageView[] priceImages = new ImageView[1];
    private LinearLayout actionsLayout;

    float density;

    /**
     * Static, so one flag covers every instance: show opens nothing while it is true, and only
     * stopTimer (run on dismiss) sets it back to false.
     */
    private static boolean isShowing = false;
    /**
     * Drives the once-a-second info refresh; stopTimer shuts it down and nulls it so that a later
     * call does nothing.
     */
    private ScheduledThreadPoolExecutor timer;

    public BuildingDialog(ExpeditionCenter buildingAtCoordinate) {
        // Screen density turns dp values into pixels, e.g. the 31 dp bottom padding below becomes
        // (int)(31.0 * 2.0) = 62 px at density 2.0.
        density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        this.building = buildingAtCoordinate;
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_view_new);


        final Button butClose = (Button)dialog.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Stopping the timer here, not only on the close button, means every way of dismissing
        // (close, a speed-up click, or fillInfo's callback) ends the refresh ticks and clears
        // isShowing so show can open the panel again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopTimer();
                org.cocos2d.h.c.h().s();
                org.cocos2d.c.d.b().a(true);
            }
        });

        String buildingId = buildingAtCoordinate.getBuildingId();


        ImageView image = (ImageView)dialog.findViewById(R.id.image);

        TextView title = (TextView)dialog.findViewById(R.id.title);

        title.setText(IslandGameController.getLocalizedString(buildingId));

        RelativeLayout allLayout = (RelativeLayout)dialog.findViewById(R.id.all_layout);
        allLayout.setPadding(allLayout.getPaddingLeft(), allLayout.getPaddingTop(), allLayout.getPaddingRight(), (int)(31.0 * density));

         // Delay 0 makes the first refresh run at once, then every 1000 ms; the tick runs on the
         // pool thread, so it touches no views itself and only posts refreshInfo through f().
         timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshInfo();
                    }
                });

            }
        }, 0, 1000, TimeUnit.MILLISECONDS);



        // The icon is loaded only when the building has a sprite; if decoding throws, the trace is
        // printed and the image keeps whatever the layout gives it.
        if (building.getSprite() != null)
        {
            try {
                image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingId)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        actionsLayout = (LinearLayout)dialog.findViewById(R.id.actions_layout);

        // Actions are added before dialog.show(), so the buttons and their visibility are settled
        // when the panel first appears.
        setupActions(actionsLayout);


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Read once at show time: imageView2's layout height is set to the current height
                // of info_text_image_layout.
                RelativeLayout layoutFirstMain = (RelativeLayout)BuildingDialog.this.dialog.findViewById(R.id.info_text_image_layout);
                ImageView imageView2 = (ImageView)BuildingDialog.this.dialog.findViewById(R.id.imageView2);
                ViewGroup.LayoutParams params = imageView2.getLayoutParams();
                params.height = layoutFirstMain.getHeight();
            }
        });

        dialog.show();
    }

    /**
     * Repeated calls while a panel is open return without effect; the dialog itself is built
     * later, on whatever thread f() posts to.
     */
    public static void show(final ExpeditionCenter building){
        if(!isShowing){
            isShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuildingDialog(building);
                }
            });
        }
    }

    /**
     * Each tick hands the work to the activity's UI thread, where fillInfo rebuilds infoLayout;
     * its onFinished callback dismisses the panel once the tutorial reports it is over, which in
     * turn stops the timer.
     */
    private void refreshInfo(){
        if(building!=null){
            Runnable uiTask = new Runnable() {
                @Override
                public void run() {
                    if(building!=null){
                        infoLayout = (LinearLayout)dialog.findViewById(R.id.infoLayout);
                        building.fillInfo(new BuildingWindow.InfoCallback() {
                            @Override
                            public void onFinished() {
                                if(TutorialManager.getInstance().isOver()){
                                    dialog.dismiss();
                                }
                            }
                        }, infoLayout);
                    }

                }
            };

            Activity activity = org.cocos2d.h.c.h().b();
            activity.runOnUiThread(uiTask);
        }
    }


    /**
     * Builds a table of three candidate actions, then inflates one row for each of the first count
     * indices in ss; with count 0 the loop never runs, so ss may then be null.
     */
    private void addActions(int[] ss, int count, LinearLayout layout) {
        // Prices are cast to long and formatted with spaces before any row is built, so all three
        // are computed even when only one row is shown.
        String instantText = CommonUtils.formatNumberWithSpaces((long)building.getSpeedupInstantPrice());
        String s25Text = CommonUtils.formatNumberWithSpaces((long)building.getSpeedup25Price());
        String s50Text = CommonUtils.formatNumberWithSpaces((long)building.getSpeedup50Price());


        // Holds one action's button background, label resource, price text, price icon (-1 for
        // none) and click listener.
        final class Item{
            int textRes;
            int icon;
            String priceText;
            int priceIcon;
            OnClickListener listener;


            public Item(int icon, int text, String priceText, int priceIcon, OnClickListener listener) {
                this.icon = icon;
                this.textRes = text;
                this.priceText = priceText;
                this.priceIcon = priceIcon;
                this.listener = listener;

            }
        }



        Item itemSources[] = new Item[3];

        // Each listener dismisses first (ending the timer and clearing isShowing), then passes the
        // speed-up to f().a, so the building-manager call does not run inside the click handler.
        itemSources[0]= new Item(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint,
                instantText,R.drawable.piastr_small, new OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        BuildingDialog.this.speedupInstant();
                    }
                };
                org.cocos2d.h.c.h().f().a(run);
            }
        });

        itemSources[1]= new Item(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint,
                s25Text, R.drawable.dollars_small, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        BuildingDialog.this.speedup25();
                    }
                };
                org.cocos2d.h.c.h().f().a(run);
            }
        });

        itemSources[2]= new Item(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint,
                s50Text, R.drawable.dollars_small, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        BuildingDialog.this.speedup50();
                    }
                };
                org.cocos2d.h.c.h().f().a(run);
            }
        });

        LayoutInflater inflater = (LayoutInflater)org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int i=0; i<count; i++){
            int index = ss[i];
            Item item = itemSources[index];


            // Inflated with the parent for layout params but attached manually, and every view is
            // stored under the item's index, not the loop counter.
            View action = inflater.inflate(R.layout.building_view_action, layout, false);
            layout.addView(action);
            Button actionImage = (Button)action.findViewById(R.id.actionImage);
            actionImage.setBackgroundResource(item.icon);
            actionImage.setOnClickListener(item.listener);
            actionButtons[index] = actionImage;

            TextView actionText = (TextView)action.findViewById(R.id.actionText);
            actionText.setText(item.textRes);
            actionTexts[index] = actionText;

            ImageView actionImageIcon = (ImageView)action.findViewById(R.id.priceImage);
            // A priceIcon of -1 hides the icon; any other value is used as its background
            // resource.
            if(item.priceIcon == -1){
                actionImageIcon.setVisibility(View.GONE);
            }else{
                actionImageIcon.setVisibility(View.VISIBLE);
                actionImageIcon.setBackgroundResource(item.priceIcon);
            }
            priceImages[index] = actionImageIcon;

            TextView priceText = (TextView)action.findViewById(R.id.actionTextPrice);
            // An empty price string hides the price text instead of showing a blank label.
            if(item.priceText.equals("")){
                priceText.setVisibility(View.GONE);
            }else{
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(item.priceText);
            }
            priceTexts[index] = priceText;

            // When both price parts are hidden, the bottom layout shrinks to wrap its content with
            // a 2 px top margin.
            if(item.priceIcon == -1 && item.priceText.equals("")){
                RelativeLayout bottomLayout = (RelativeLayout)action.findViewById(R.id.bottomLayout);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                layoutParams.setMargins(0, 2, 0, 0);
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                bottomLayout.setLayoutParams(layoutParams);
            }

        }
    }

    // only action set 0 shows an action: the instant speedup
    private void setActions(int actionsIndex, LinearLayout layout){
        int[] actions = {0};
        int count = actions.length;
        switch(actionsIndex){
            case 0:
                break;
            default:
                count = 0;
                actions = null;
                break;
        }

        addActions(actions, count, layout);
    }

    /**
     * Maps the building state to an action set: 1, 4 or 7 give set 0; 2 or 8 give set 1; 5 gives
     * set 3; anything else gives set 2. Only set 0 adds a row, so state 4 shows the instant
     * speed-up and state 2 shows none.
     */
    private void setupActions(LinearLayout layout){
        int actionsIndex = 2;
        switch(building.getState()){
            case 1:
            case 4:
            case 7:
                actionsIndex = 0;
                break;
            case 2:
            case 8:
                actionsIndex = 1;
                break;
            case 5:
                actionsIndex = 3;
                break;
            default: break;
        }
        setActions(actionsIndex, layout);

        // actionButtons[0] is set only when the instant row was added; canSpeedup returning false
        // then hides that whole row.
        if(actionButtons[0] != null)
        setActionVisible(0, ServiceLocator.getMapController().getBuildingManager().canSpeedup(building));

    }

    private void speedupInstant(){
        if(building!=null){
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingManager().speedupInstant(building);
        }
    }

    private void speedup25(){
        if(building!=null){
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingManager().speedup25(building);
        }
    }

    private void speedup50(){
        if(building!=null){
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingManager().speedup50(building);
        }
    }

    /**
     * Only hides: the parent of the button (the inflated row) goes GONE; passing true leaves the
     * row as it was inflated.
     */
    private void setActionVisible(int index, boolean visible){
        if(!visible){
            View rr = (View)actionButtons[index].getParent();
            rr.setVisibility(View.GONE);
        }
    }

    /**
     * shutdownNow cancels pending ticks; the null check lets dismiss run this more than once
     * safely, and the flag is reset every time.
     */
    private void stopTimer(){
        if(timer!=null){
            timer.shutdownNow();
            timer = null;
        }
        isShowing = false;
    }
}
