/*
 * Shows a confirmation dialog before a match-3 mini-game. It lists bonus-cell icons on top and the
 * resource and energy costs below with have/need counts, and on confirm it deducts those costs and
 * starts the mini-game. Either show overload sets the static sShowed flag and posts construction
 * through the OpenGL view; the flag is cleared on dismiss or in initDialogFail. The constructor
 * packs its arguments into Params, and createLandScapeDialog copies them into the fields read by
 * buildButton, buildLinear and checkResources. A NotifyUpdateWindows observer rebuilds the views
 * while the dialog is open.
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
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.minigame.MiniGameScene;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class Match3EnterWindow extends WindowDialog{
    /**
     * Set in show before construction is posted, so a second show call that arrives before the
     * first window appears is still ignored.
     */
    private static volatile boolean sShowed = false;

    /**
     * Energy cost of entering. A positive value is shown as the last bottom row and charged by
     * checkResources; zero or less makes checkResources refuse with the energy alert.
     */
    private int mEnergy;
    private ArrayList<String> mTopResources;
    /**
     * Each entry is a map with a name string and a count read through AndroidHelpers.getIntValue;
     * the same list drives both the bottom rows and the cost check.
     */
    private ArrayList<HashMap<String, Object>> mResources;

    private NotificationObserver mObserver;

    private Params mParams;

    /**
     * Holds the constructor arguments until createLandScapeDialog runs; _text and _title are
     * passed through Game.getStringById there.
     */
    private class Params {
        int _energy;
        String _miniGame;
        ArrayList<HashMap<String, Object>> _resources;
        String _text;
        String _title;
        ArrayList<String> _topResources;
        public Params(String miniGame, int energy, ArrayList<String> topResources, ArrayList<HashMap<String, Object>> resources, String text, String title) {
            _energy = energy;
            _miniGame = miniGame;
            _resources = resources;
            _text = text;
            _title = title;
            _topResources = topResources;
        }
    }

    /**
     * Reads the mini-game entry by id from StaticInfo's minigames map: window.enterWindow text and
     * title, energy, bonusCellsNames for the top row and enterResources for the costs.
     */
    public static void show(final String _id) {
        if (sShowed)
            return;

        sShowed = true;

        HashMap mg = (HashMap) StaticInfo.instance().getMinigames().get(_id);
        HashMap w = (HashMap) mg.get("window");
        HashMap w2 = (HashMap) w.get("enterWindow");
        final String text = Game.getStringById((String) w2.get("text"));
        final String title = Game.getStringById((String) w2.get("title"));

        final int energy = AndroidHelpers.getIntValue(mg.get("energy"));

        final ArrayList top = (ArrayList)mg.get("bonusCellsNames");
        final ArrayList mine = (ArrayList)mg.get("enterResources");

        // The window is constructed later from the OpenGL view's message queue, so show returns
        // before it exists.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new Match3EnterWindow(_id, energy, top, mine, text, title);

            }
        });

    }

    /**
     * Same as show(String), but takes the config values directly instead of reading them from
     * StaticInfo.
     */
    public static void show(final String _miniGame, final int _energy, final ArrayList<String> _topResources, final ArrayList<HashMap<String, java.lang.Object>> _resources, final String _text, final String _title) {
        if (sShowed)
            return;

        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new Match3EnterWindow(_miniGame, _energy, _topResources,_resources, _text, _title);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();

        // Resets the guard so that a failed build does not block later show calls.
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.match3_enter_view);
        // Every dismissal, from any of the three buttons or otherwise, ends in OnDismiss, which
        // clears the guard and the observer.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OnDismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        // Copied into fields because buildLinear and checkResources read the fields, including
        // later calls from the observer and the click handlers.
        mEnergy = mParams._energy;
        mResources = mParams._resources;
        mTopResources = mParams._topResources;

        final TextView title = (TextView) dialog().findViewById(R.id.title);
        title.setText(Game.getStringById(mParams._title));

        final TextView text = (TextView) dialog().findViewById(R.id.mainText);
        text.setText(Game.getStringById(mParams._text));

        // Built before show and again on each refresh; buildButton replaces the listeners and
        // buildLinear clears its layouts, so repeated calls do not stack views.
        buildButton();
        buildLinear();


        // Rebuilds buttons and resource rows whenever windows are told to refresh, so have/need
        // counts stay current after a purchase. The observer is removed on dismiss.
        mObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object parameter) {
                buildButton();
                buildLinear();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObserver);

        dialog().show();
    }

    public Match3EnterWindow (String miniGame, int energy, ArrayList<String> topResources,ArrayList<HashMap<String, java.lang.Object>> resources, String text, String title) {
        super();

        // Params are filled before createDialog is called; createLandScapeDialog reads everything
        // from mParams.
        mParams = new Params(miniGame, energy, topResources, resources, text, title);

        createDialog();
    }

    /**
     * Clears and refills both rows. The top row gets one icon per bonus cell name. The bottom row
     * gets one have/need cell per resource, then an energy cell if mEnergy is positive.
     */
    private void buildLinear() {
        LinearLayout topLayout = (LinearLayout)dialog().findViewById(R.id.topResourcesLinear);
        topLayout.removeAllViews();

        for (String resourceName:mTopResources) {
            View view = getTopView(resourceName);
            topLayout.addView(view);
        }

        LinearLayout bottomLayout = (LinearLayout)dialog().findViewById(R.id.bottomResourcesLinear);
        bottomLayout.removeAllViews();
        for (HashMap<String, Object> dict:mResources) {
            View view = getBottomView((String) dict.get("name"), AndroidHelpers.getIntValue((dict.get("count"))));
            bottomLayout.addView(view);
        }

        if (mEnergy > 0)
        {
            View view = getBottomView("energy", mEnergy);
            bottomLayout.addView(view);
        }
    }

    /**
     * Checks and pays the entry cost, returning true only after everything is deducted. Energy is
     * tested first with canApplyEnergy(-mEnergy). Each resource is then tested with
     * canApplyResource, and nothing is deducted unless all of them pass, so a shortfall leaves the
     * profile unchanged.
     */
    private boolean checkResources() {

        if (mEnergy > 0){
            if (!ServiceLocator.getProfileState().canApplyEnergy(-mEnergy)) {
                WindowUtils.showNotEnoughActionEnergyAlert();
                return false;
            }
        }
        else {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }

        boolean canJump = true;
        String needResource = "";
        int count = 0;

        // When several resources are short, the last short one in list order is the one offered
        // for purchase.
        for (HashMap<String, Object> dict:mResources) {

            int resCount = AndroidHelpers.getIntValue(dict.get("count"));
            String resource = (String)dict.get("name");

            if (!ServiceLocator.getProfileState().getResourceManager().canApplyResource(resource, resCount))
            {
                canJump = false;
                needResource = resource ;
                count = resCount;
            }

        }

        // Offers to buy the shortfall. Example: need 10 and have 4 gives count 6; if the price
        // allows only 3 more, the slider opens with a max and start value of 3.
        if (!canJump) {

            int resourceCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(needResource);
            count -= resourceCount;

            int price = StaticInfo.getResourceMoney2Cost(needResource);
            int canPurchaseCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);

            int maxCount = Math.min(count,canPurchaseCount);
            SliderWindow.show(needResource, price, maxCount, maxCount);
            return false;
        }

        // Deduction happens only after every check has passed: resources first, then energy.
        for (HashMap<String, Object> dict:mResources) {

            count = AndroidHelpers.getIntValue(dict.get("count"));
            String resource = (String)dict.get("name");
            ServiceLocator.getProfileState().getResourceManager().applyResource(resource, count);
        }

        ServiceLocator.getProfileState().applyEnergy(-mEnergy);

        return true;
    }

    /**
     * closeButton and btn_second only dismiss. btn_first runs checkResources and, only on success,
     * dismisses and starts the mini-game. The icons on both buttons are hidden and only their text
     * labels are set.
     */
    private void buildButton()
    {
        final Button but_close = (Button) dialog().findViewById(R.id.closeButton);
        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();

            }
        });

        Button but_ok = (Button) dialog().findViewById(R.id.btn_first);
        but_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkResources()) {
                    dialog().dismiss();
                    // The scene change is queued through queueEvent on the OpenGL view rather than
                    // run inside the click handler; the scene name passed is always match3.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            MiniGameScene.reallyShow("match3");
                        }
                    });
                }
            }
        });

        ImageView image = (ImageView) dialog().findViewById(R.id.imageView2);
        image.setVisibility(View.GONE);
        TextView buttonText = (TextView) dialog().findViewById(R.id.button1_text);
        buttonText.setText(Game.getStringById(R.string.buttonPlayGameText));

        Button butClose = (Button) dialog().findViewById(R.id.btn_second);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        image = (ImageView) dialog().findViewById(R.id.btn2Image);
        image.setVisibility(View.GONE);
        buttonText = (TextView) dialog().findViewById(R.id.button2_text);
        buttonText.setText(Game.getStringById(R.string.buttonCancelText));
    }

    /**
     * Clears the guard, unregisters the refresh observer and releases the dialog through discard.
     */
    private void OnDismiss()
    {

        sShowed = false;
        NotificationCenter.defaultCenter().removeObserver(mObserver);

        discard();

    }

    /**
     * Inflates a bonus cell holding only an icon. If the icon lookup fails, the error is printed
     * and the cell is returned without an image.
     */
    private View getTopView(String resourceName) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.bonus_chests_top_resources_cell, null, false);

        ImageView image = (ImageView) layout.findViewById(R.id.icon);

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        try {
            String iconName =  "icons/" + rm.resourceIcon(resourceName);
            image.setImageBitmap(ServiceLocator.getContentService().getImage(iconName));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return layout;

    }
    /**
     * Builds one cost cell. A resource cell shows have/need: for example 4/10 in red with a buy
     * button, or 12/10 in green with the button hidden. The energy cell shows only the plain count
     * next to the energy icon, with no have value and no buy option.
     */
    private View getBottomView(String _resName, int _needResource) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.match_resource_cell, null, false);

        ImageView itemImage = (ImageView) layout.findViewById(R.id.itemImage);

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        if (!_resName.equals("energy")) {
            try {
                String iconName =  "icons/" + rm.resourceIcon(_resName);
                itemImage.setImageBitmap(ServiceLocator.getContentService().getImage(iconName));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            TextView itemText = (TextView) layout.findViewById(R.id.itemSimpleText);
            itemText.setVisibility(View.GONE);

            RelativeLayout panelLayout = (RelativeLayout) layout.findViewById(R.id.panelLayout);
            panelLayout.setVisibility(View.VISIBLE);

            TextView countText = (TextView) layout.findViewById(R.id.countTextView);

            // The have count is read when the cell is built, and the click handler uses this
            // captured value, so it reflects counts from the last rebuild.
            final int haveResource = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(_resName);

            Button button = (Button) layout.findViewById(R.id.button1);
            if(_needResource > haveResource) {
                button.setVisibility(View.VISIBLE);
                countText.setTextColor(Color.argb(255, 220, 20, 60));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same shortfall sum as checkResources: need 10 and have 4 asks for 6,
                        // capped at what the price allows.
                        int count = _needResource - haveResource;
                        int price = StaticInfo.getResourceMoney2Cost(_resName);
                        int canPurchaseCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
                        count = Math.min(count, canPurchaseCount);
                        SliderWindow.show(_resName, price, count, count);
                    }
                });
            }
            else {
                countText.setTextColor(Color.argb(255, 0, 153, 0));
                button.setVisibility(View.GONE);
            }

            countText.setText(String.valueOf(haveResource) + "/" + String.valueOf(_needResource));
        }
        else {
            try {
                itemImage.setImageBitmap(ServiceLocator.getContentService().getImage("action_energy_drop.png"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            TextView itemText = (TextView) layout.findViewById(R.id.itemSimpleText);
            itemText.setVisibility(View.VISIBLE);
            itemText.setText(String.valueOf(_needResource));

            RelativeLayout panelLayout = (RelativeLayout) layout.findViewById(R.id.panelLayout);
            panelLayout.setVisibility(View.GONE);
        }

        return layout;

    }
}
