/*
 * Offers the player one item drawn at random from a configured pool, and a discounted bundle of
 * one random item from each of several other pools, each bought with money2. show lets only one
 * such window exist at a time through the static mShowed flag, which onDismissDialog clears. The
 * constructor draws the main item and calls createDialog. The portrait and landscape overrides
 * each pick a layout and then call makeDialog, which builds every view and shows the dialog. Both
 * buy buttons first ask for confirmation in an alert, then call an action method that checks the
 * balance, grants the items, deducts the price, logs the purchase and dismisses.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.ContextPurchaseManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class ContextPurchaseWindow extends WindowDialog {


    /**
     * Static, so it is shared by all instances; set in show before the post and cleared only on
     * dismiss, so show calls made while a window is pending or open do nothing.
     */
    private static boolean mShowed = false;

    /**
     * Replaced by createPortraitDialog or createLandScapeDialog before makeDialog reads it.
     */
    int mLayout = R.layout.contex_purchase_view;

    /**
     * Pool entry map; the code reads its type, name and price keys.
     */
    HashMap<String, Object> mMainItem = new HashMap<String, Object>();

    private class Params {

        int _poolIndex = 0;

        public Params(int poolIndex) {
            _poolIndex = poolIndex;
        }
    }


    private Params mParams;

    /**
     * Posts construction to the OpenGL view's UI queue after claiming the flag, so a second call
     * in the meantime is already blocked.
     */
    public static void show(final int _poolIndex){
        if (mShowed) {
            return;
        }

        mShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ContextPurchaseWindow(_poolIndex);
            }
        });

    }

    public ContextPurchaseWindow(int poolIndex){
        mParams = new Params(poolIndex);
        // Drawn before createDialog so makeDialog can read it; the alternative items, by contrast,
        // are drawn inside makeDialog.
        mMainItem = getRandomItem(mParams._poolIndex);
        createDialog();

    }

    @Override
    public void createPortraitDialog() {
        mLayout = R.layout.contex_purchase_view_port;
        makeDialog();
    }

    @Override
    public void createLandScapeDialog() {
        mLayout = R.layout.contex_purchase_view;
        makeDialog();
    }

    /**
     * Builds the whole window from mLayout and the context-purchase config for the pool, then
     * shows it. It draws fresh alternative items on each call.
     */
    private void makeDialog(){

        dialog().setContentView(mLayout);

        // Dismissal is the only place mShowed is reset, so every exit path must go through
        // dismiss.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDismissDialog();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button button = (Button)dialog().findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        final LinearLayout mainLayout = (LinearLayout)dialog().findViewById(R.id.mainLinearLayout);
        mainLayout.addView(getView(mMainItem));

        String type = (String)mMainItem.get("type");
        String name = (String)mMainItem.get("name");
        TextView mainPoolBuildingTitle = (TextView)dialog().findViewById(R.id.mainPoolBuildingTitle);

        // Resource titles use the id "resource_" plus the name and buildings use the name itself;
        // any other type leaves the title as the layout has it.
        if (type.equals("resource")){
            mainPoolBuildingTitle.setText(Game.getStringById("resource_"+name));
        } else if (type.equals("building")){
            mainPoolBuildingTitle.setText(Game.getStringById(name));
        }

        HashMap<String, Object> cp = ContextPurchaseManager.getContextPurchase(mParams._poolIndex);

        final int mainBuildingPrice = AndroidHelpers.getIntValue(mMainItem.get("price"));

        HashMap<String, Object> alternativePool = (HashMap<String, Object>)cp.get("alternative_pool");

        // Discount in percent for the bundle, also used to pick the sale badge image.
        int sale = AndroidHelpers.getIntValue(alternativePool.get("sale"));

        ImageView salePictureImage = (ImageView)dialog().findViewById(R.id.saleImageView);

        Bitmap bm1 = null;
        try {
            // For sale 30 the image is contextPurchaseSale_30.png; a load failure is printed and
            // leaves the badge empty.
            bm1 = ServiceLocator.getContentService().getImage("contextPurchaseSale_" + sale + ".png");
            salePictureImage.setImageBitmap(bm1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> alternativePool_Index = (ArrayList<String>)alternativePool.get("alternative_pool_index");
        ArrayList<HashMap<String, Object>> altPools = new ArrayList<HashMap<String, Object>>();
        int sum = 0;
        // Each entry is a pool index stored as a string; one item is drawn per entry and its price
        // added to sum. Repeated indices draw independently and may pick the same item twice.
        for (String idx : alternativePool_Index){
            int i = AndroidHelpers.getIntValue(idx);
            HashMap<String, Object> item = getRandomItem(i);
            sum = sum + AndroidHelpers.getIntValue(item.get("price"));
            altPools.add(item);
        }

        final LinearLayout alternativePoolLayout = (LinearLayout)dialog().findViewById(R.id.alternativeLinearLayout);
        for (HashMap<String, Object> ap : altPools){
            alternativePoolLayout.addView(getView(ap));
        }

        TextView windowTitle = (TextView)dialog().findViewById(R.id.titleTextView);

        TextView mainText = (TextView)dialog().findViewById(R.id.mainTextView);

        HashMap<String, Object> windows = (HashMap<String, Object>)cp.get("windows");

        HashMap<String, Object> mw = (HashMap<String, Object>)windows.get("main_window");

        String title = (String)mw.get("title");
        String main_text = (String)mw.get("main_text");

        windowTitle.setText(Game.getStringById(title));
        mainText.setText(Game.getStringById(main_text));

        TextView buttonActionText = (TextView)dialog().findViewById(R.id.buttonActionText);
        final Button buttonActionButton = (Button)dialog().findViewById(R.id.buttonActionButton);
        buttonActionText.setText(String.valueOf(mainBuildingPrice));

        // The purchase runs only from the alert's OK callback; Cancel does nothing.
        buttonActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Game.getStringById(R.string.warningTitleText);
                String query = Game.getStringById(R.string.pre_buy_common_alert_text);
                String OK = Game.getStringById(R.string.buttonOkText);
                String Cancel = Game.getStringById(R.string.buttonCancelText);
                AlertLayer.showAlert(title, query, OK, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        actionMainItemBuy(mMainItem, mainBuildingPrice);
                    }
                }, Cancel, null, true);
            }
        });

        final TextView justForTextView = (TextView)dialog().findViewById(R.id.textView);
        final Button button1 =(Button)dialog().findViewById(R.id.button);

        // For sum 1000 and sale 30: 1 - 30/100 = 0.7, times 1000 gives 700 before the conversion
        // to int; sale 0 keeps the full sum.
        final int alternativePrice = AndroidHelpers.getIntValue((1 - (sale / (float) 100)) * sum);

        justForTextView.setText(Game.getStringById(R.string.just_for_text) + " " + String.valueOf(alternativePrice));

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Game.getStringById(R.string.warningTitleText);
                String query = Game.getStringById(R.string.pre_buy_common_alert_text);
                String OK = Game.getStringById(R.string.buttonOkText);
                String Cancel = Game.getStringById(R.string.buttonCancelText);
                AlertLayer.showAlert(title, query, OK, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        actionAlternativeItemBuy(altPools, alternativePrice);
                    }
                }, Cancel, null, true);
            }
        });

        dialog().show();
    }

    /**
     * canApplyMoney2 is asked about the negative amount that applyMoney2 will then apply; the item
     * is granted before the money is taken. If funds are short, an alert is shown instead and the
     * window stays open.
     */
    private void actionMainItemBuy(HashMap<String, Object> item, int price) {

        ProfileStateSevice profileManager = ServiceLocator.getProfileState();

        if (profileManager.canApplyMoney2(-price)) {
            String itemName = (String) item.get("name");
            ServiceLocator.getProfileState().applyCommonItem(item);
            ServiceLocator.getProfileState().applyMoney2(-price);
            LogManager.instance().logEvent("egi", "type", "context", "cost", price, "itemId", itemName);
            dialog().dismiss();
        } else {
            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
        }
    }

    private void actionAlternativeItemBuy(ArrayList<HashMap<String, Object>> altPools, int alternativePrice) {

        ProfileStateSevice profileManager = ServiceLocator.getProfileState();

        if (profileManager.canApplyMoney2(-alternativePrice)){
            for (HashMap<String, Object> item: altPools){
                ServiceLocator.getProfileState().applyCommonItem(item);
                String itemName = (String) item.get("name");
                // Integer division: 700 over 3 items logs 233 each, so the logged costs can total
                // less than the amount actually deducted below.
                int itemPrice = AndroidHelpers.getIntValue(alternativePrice/altPools.size());
                LogManager.instance().logEvent("egi", "type", "context_pack", "cost", itemPrice, "itemId", itemName);
            }
            // Deducted once for the whole bundle after all items are granted.
            ServiceLocator.getProfileState().applyMoney2(-alternativePrice);
            dialog().dismiss();
        } else{
            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
        }

    }

    /**
     * Picks one entry uniformly from the pool's "pool" list; an empty list makes Random.nextInt
     * throw IllegalArgumentException.
     */
    private HashMap<String, Object> getRandomItem(int pool){

        HashMap<String, Object> item;

        HashMap<String, Object> cp = ContextPurchaseManager.getContextPurchase(pool);

        ArrayList<HashMap<String, Object>> badges = (ArrayList<HashMap<String, Object>>)cp.get("pool");

        int size = badges.size();
        Random r = new Random();
        int i = r.nextInt(size);

        item = badges.get(i);

        return item;
    }

    /**
     * Inflates a cell whose icon and info-button action depend on the item type; types other than
     * building and resource get a cell with no icon and no info action.
     */
    private View getView(HashMap<String, Object> item){
        View view;
        LayoutInflater lInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = lInflater.inflate(R.layout.context_purchase_cell, null, false);

        ImageView iconImage = (ImageView)view.findViewById(R.id.iconImage);
        ImageView infoImage = (ImageView)view.findViewById(R.id.infoImage);

        String type = (String)item.get("type");
        final String name = (String)item.get("name");

        Bitmap bm1 = null;

        if (type.equals("building")){
            try {
                bm1 = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(name));
                iconImage.setImageBitmap(bm1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoWindow.show(name, true, true);
                }
            });
        } else if (type.equals("resource")) {
            try {
                bm1 = ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(name));
                iconImage.setImageBitmap(bm1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WindowUtils.showResourceInfo(name);
                }
            });
        }
        return view;
    }

    /**
     * Clears the flag so show can open a new window, then releases this one.
     */
    private void onDismissDialog(){
        mShowed = false;
        this.discard();
    }

    /**
     * Returns true, declaring that this window supports portrait; the portrait layout is chosen in
     * createPortraitDialog.
     */
    @Override
    public boolean canPortrait() {
        return true;
    }
}
