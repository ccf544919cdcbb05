/*
 * Shows a modal dialog with a row of discount-pack icons on top and, under it, a horizontal list
 * of what the selected pack contains (money1, money2, xp and typed resources), plus a buy or
 * confirm button. The static show method uses a shared flag so only one dialog is open at a time,
 * then builds the dialog on the UI thread. createLandScapeDialog inflates the layout and wires the
 * buttons, then builds one top cell per pack with getTopView; the preselected cell clicks itself
 * to fill the bottom list through getBottomView. A pack with a productId is bought through the
 * in-app purchase manager behind a wait overlay; any other pack is paid for with money2 and its
 * resources are applied to the profile. The shared flag is cleared on dismissal, on init failure,
 * on purchase errors and when the wait overlay is tapped.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Used once per show call; the fields below hold views found in the inflated layout and the
 * selection state shared by the click listeners.
 */
public class ResourcesDiscountPackInfoNew extends WindowDialog {
    /**
     * Static, so it spans all instances. show sets it to true before posting the constructor. It
     * goes back to false on dismissal (queued to the GL thread), in initDialogFail, in showError
     * and when the wait overlay is tapped. While it is true, show returns without doing anything.
     */
    private static boolean showed = false;

    private RelativeLayout mTopArrowLayout, mBottomArrowLayout;
    private LinearLayout mTopResourceLayout = null, mBottomResourcesLayout = null;
    private HorizontalScrollView mBottomScroll;
    private TextView mSimpleText;
    private ImageView mTopArrowLeft, mTopArrowRight, mBottomArrowLeft, mBottomArrowRight;
    /**
     * Frame images of the top cells, appended in build order by getTopView, so entry i belongs to
     * pack i. A selection makes the frame at mSelectIndex visible and hides every other frame in
     * the list.
     */
    private ArrayList<ImageView> mTopViews = new ArrayList<>();
    /**
     * Index into packs of the highlighted pack. It is set from selectedPack before the top cells
     * are built, so the build loop can tell which cell is preselected, and it is updated on each
     * icon click.
     */
    private int mSelectIndex = 0;
    /**
     * Wait overlay shown while product info is fetched. It is non-null only between
     * showBlockWindow and the next hideBlockWindow.
     */
    private BlockWindow mBlockWindow;

    /**
     * The constructor arguments are kept here because createLandScapeDialog takes no parameters
     * and reads all of them from this field.
     */
    private Params mParams;

    /**
     * Callback with one no-argument method. It is used for the confirm button in show-only mode
     * and for the close button.
     */
    public interface onClickListener{
        void Click();
    }

    /**
     * Event id given to buy and forwarded with the "NotifyResourcesPackBought" notification after
     * a money2 purchase.
     */
    private int mEventId;



    /**
     * mParams must be assigned before createDialog runs, since the dialog-building code reads
     * every setting from it.
     */
    public ResourcesDiscountPackInfoNew(final ArrayList<HashMap<String, Object>> packs, int selectedPack, boolean showOnly, onClickListener clickListener,
                                        onClickListener cancelButListener, int eventId){

        mParams = new Params(packs,selectedPack,showOnly,clickListener,cancelButListener,eventId);
        createDialog();
    }

    /**
     * Each pack map may carry title, text, icon, productId, price, button, id, money1, money2, xp
     * and a resources list. selectedPack must be a valid index, because packs.get(selectedPack) is
     * read directly. showOnly turns the buy button into a plain confirm button.
     */
    public static void show(final ArrayList<HashMap<String, Object>> packs, final int selectedPack, final boolean showOnly, final onClickListener clickListener,
                            final onClickListener cancelButListener, final int eventId){


        // The flag is set before the post, so two quick calls still produce only one dialog; the
        // second call is dropped, not queued.
        if(showed)
            return;

        showed = true;

        // View.post runs the constructor on the UI thread, where Android views and dialogs must be
        // created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ResourcesDiscountPackInfoNew(packs, selectedPack, showOnly, clickListener, cancelButListener, eventId);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Without this reset a failed build would leave the flag set and block every later show
        // call.
        showed = false;
    }

    /**
     * Plain holder for the show arguments; it has no behaviour of its own.
     */
    private class Params {
        public ArrayList<HashMap<String, Object>> packs;
        public int selectedPack;
        public boolean showOnly;
        public onClickListener clickListener;
        public onClickListener cancelButListener;
        public int eventId;

        public  Params(ArrayList<HashMap<String, Object>> packs, int selectedPack, boolean showOnly, onClickListener clickListener,
                       onClickListener cancelButListener, int eventId){

            this.packs = packs;
            this.selectedPack = selectedPack;
            this.showOnly = showOnly;
            this.clickListener = clickListener;
            this.cancelButListener = cancelButListener;
            this.eventId = eventId;

        }
    }

    /**
     * Builds the whole dialog from mParams. Title, text and button come from the preselected pack,
     * then the top row is built, and the dialog is shown last.
     */
    @Override
    public void createLandScapeDialog() {

        ArrayList<HashMap<String, Object>> packs = mParams.packs;
        int selectedPack = mParams.selectedPack;
        boolean showOnly = mParams.showOnly;
        final onClickListener clickListener = mParams.clickListener;
        final onClickListener cancelButListener = mParams.cancelButListener;
        int eventId = mParams.eventId;




            dialog().setContentView(R.layout.resources_discount_pack_view_new);

            // Cleanup is queued with queueEvent onto the GL thread, so clearing the flag and
            // calling discard happen there and not on the UI thread that fires the dismiss.
            dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            showed = false;
                            discard();
                        }
                    });
                }
            });

            // appear runs only once the dialog is actually on screen.
            dialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    appear();
                }
            });

            mTopResourceLayout = (LinearLayout) dialog().findViewById(R.id.topLinearLayout);
            mBottomResourcesLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
            mBottomArrowLayout = (RelativeLayout) dialog().findViewById(R.id.bottomArrowLayout);
            mTopArrowLayout = (RelativeLayout) dialog().findViewById(R.id.topArrowLayout);
            mBottomScroll = (HorizontalScrollView)dialog().findViewById(R.id.prize_scroll_view);
            mSimpleText = (TextView) dialog().findViewById(R.id.simpleText);
            // Must be set before the loop below, which compares each index against it to pick the
            // preselected cell.
            mSelectIndex = selectedPack;

            int index = 0;

            // Title, text, buy handler and price caption all come from the preselected pack.
            // Clicking another top icon later rewrites them; handler and caption only in sell mode.
            final HashMap<String, Object> packinfo = packs.get(selectedPack);

            ((TextView)dialog().findViewById(R.id.window_title)).setText((String)packinfo.get("title"));
            ((TextView)dialog().findViewById(R.id.selectIndexText)).setText((String)packinfo.get("text"));

            mEventId = eventId;

            RelativeLayout buyBut = (RelativeLayout) dialog().findViewById(R.id.buttonBuyLayout);


            final TextView priceText = (TextView)dialog().findViewById(R.id.priceTextView);

            // The default buy handler is bound to the preselected pack. In show-only mode it is
            // replaced just below, and in sell mode each top-icon click rebinds it.
            buyBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mEventId is read when the button is clicked, not when the listener is
                    // created.
                    buy(packinfo, mEventId);
                }
            });

            Object productId = packinfo.get("productId");

            // Sell mode: a store product (productId set) hides the piastre icon and shows the
            // generic Buy caption. A pack without productId formats its price into buy_for_text_2;
            // for example, price 50 fills that string's placeholder with 50.
            if(!showOnly){

                if(productId != null){
                    dialog().findViewById(R.id.piastre_icon).setVisibility(View.GONE);
                    priceText.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText));
                }else
                    priceText.setText(String.format(Game.getStringById(R.string.buy_for_text_2), packinfo.get("price")));
            } else {
                // Show-only mode: there is no price, so the piastre icon is hidden and the caption
                // is the pack's "button" text, or the OK string when that key is absent.
                dialog().findViewById(R.id.piastre_icon).setVisibility(View.GONE);
                String buttonText = (String) packinfo.get("button");
                if(buttonText != null)
                    priceText.setText(buttonText);
                else
                    priceText.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText));
                buyBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the callback runs, so the dismiss
                        // listener clears the flag even if the callback opens another window.
                        actionCancel();
                        if(clickListener != null)
                            clickListener.Click();
                    }
                });
            }


            ((Button) dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing follows the same order as confirm: dismiss first, then the optional
                    // cancel callback.
                    actionCancel();
                    if(cancelButListener != null)
                        cancelButListener.Click();
                }
            });

            // Must run before the top cells are built. The preselected cell's setup calls
            // mBottomArrowLeft.setColorFilter, and that field is assigned only inside
            // setBottomArrow.
            setBottomArrow();

            // The top row starts empty, so the child index of each cell equals its pack index.
            mTopResourceLayout.removeAllViews();

            // One cell per pack, in list order. index keeps cell i, pack i and mTopViews entry i
            // aligned.
            for (HashMap packinfo2 : packs) {

                View gameView;

                if (index == mSelectIndex) {
                    gameView = getTopView(packinfo2, index, true);
                } else {
                    gameView = getTopView(packinfo2, index, false);
                }

                mTopResourceLayout.addView(gameView);
                index++;
            }

            // Runs after the cells are added because it measures child 0 of the top row to decide
            // whether arrows are needed.
            setTopArrow();

            dialog().show();


    }


    /**
     * Inflates one top cell. Its frame is appended to mTopViews and starts hidden. The icon's
     * click listener makes this pack the selection: it rebuilds the bottom list, shows the frame,
     * rebinds the buy button and hides the other frames. When selected is true, the same selection
     * runs at once through performClick.
     */
    private View getTopView(final HashMap<String, Object> packinfo, final int index, boolean selected){

        LayoutInflater vi = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout gameView = (RelativeLayout)vi.inflate(R.layout.bonus_chests_top_resources_cell, null, false);

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        ImageView icon = (ImageView)gameView.findViewById(R.id.icon);

        final ImageView frame = (ImageView)gameView.findViewById(R.id.frame);

        String iconName = (String) packinfo.get("icon");

        try {
            // A missing frame image is only printed; the cell is still returned without it.
            frame.setImageBitmap(ServiceLocator.getContentService().getImage("award_frame.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        @SuppressWarnings("unchecked")
        final
        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)packinfo.get("resources");

        // The frame is added before the listener is wired, so the listener's size > index check is
        // true for this cell from the start.
        mTopViews.add(frame);

        frame.setVisibility(View.INVISIBLE);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);

                // Selecting a pack clears and rebuilds the bottom list. It also resets the bottom
                // scroll to the left edge, greys the left arrow, and, in sell mode, points the buy
                // button at this pack.
                if(mTopViews.size() > index){

                    ((TextView)dialog().findViewById(R.id.window_title)).setText((String)packinfo.get("title"));

                    mBottomResourcesLayout.removeAllViews();

                    // Scrolls back to x 0 and keeps the vertical offset, so a new list always
                    // starts at the left edge.
                    mBottomScroll.scrollTo(0,mBottomScroll.getScrollY());

                    // Saturation 0 turns the arrow grey, marking the left arrow disabled because
                    // the list is now at its start.
                    ColorMatrix matrixA = new ColorMatrix();

                    matrixA.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);

                    mBottomArrowLeft.setColorFilter(filter);

                    mSimpleText.setVisibility(View.INVISIBLE);

                    frame.setVisibility(View.VISIBLE);

                    mSelectIndex = index;

                    // money1, money2 and xp each add a cell only when the key is present and the
                    // value is above 0. They come in that order, ahead of the resources. Each
                    // value must be an Integer object, or the cast throws.
                    if(packinfo.containsKey("money1")){

                        int money1 = (Integer)packinfo.get("money1");

                        if(money1 > 0){
                            View goldView = getBottomView(money1, "money1");
                            mBottomResourcesLayout.addView(goldView);
                        }

                    }

                    if(packinfo.containsKey("money2")){
                        int money2 = (Integer)packinfo.get("money2");

                        if(money2 > 0){
                            View piastersView = getBottomView(money2, "money2");
                            mBottomResourcesLayout.addView(piastersView);
                        }

                    }

                    if(packinfo.containsKey("xp")){
                        int xp = (Integer)packinfo.get("xp");

                        if(xp > 0){
                            View xpView = getBottomView(xp, "xp");
                            mBottomResourcesLayout.addView(xpView);
                        }
                    }

                    if(resources != null){

                        for(HashMap<String, Object> resource:resources){
                            // Any resource that has a "hidden" key is skipped, whatever its value.
                            if(resource.containsKey("hidden"))
                                continue;
                            View gameView = getBottomView(resource);
                            mBottomResourcesLayout.addView(gameView);
                        }

                    }

                    // Only in sell mode: the buy button now buys this pack, and the caption
                    // follows the same productId or price rule as the initial setup.
                    if (!mParams.showOnly) {
                    final RelativeLayout buyBut = (RelativeLayout) dialog().findViewById(R.id.buttonBuyLayout);


                    TextView priceText = (TextView)dialog().findViewById(R.id.priceTextView);
                    buyBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buy(packinfo, mEventId);
                        }
                    });

                    if(packinfo.get("productId") == null){
                        priceText.setText(String.format(Game.getStringById(R.string.buy_for_text_2), packinfo.get("price")));
                    } else {
                        dialog().findViewById(R.id.piastre_icon).setVisibility(View.GONE);
                        priceText.setText(Game.getStringById(R.string.buttonBuyText));
                    }
                    }


                    // Bottom arrows appear only with 5 or more cells. For example, money1, xp and
                    // two resources make 4 cells, so the arrows stay hidden.
                    if(mBottomResourcesLayout.getChildCount() < 5)
                        mBottomArrowLayout.setVisibility(View.INVISIBLE);
                    else
                        mBottomArrowLayout.setVisibility(View.VISIBLE);

                    // Only frames already in mTopViews are hidden. This cell's own frame was made
                    // visible above.
                    for (int i = 0; i < mTopViews.size(); i++) {

                        if (i == mSelectIndex)
                            continue;

                        ImageView topView = mTopViews.get(i);

                        topView.setVisibility(View.INVISIBLE);

                    }

                }

            }
        });

        // Preselection runs while the row is still being built, so mTopViews holds frames only up
        // to this index. Frames of later cells stay hidden because each new frame starts
        // INVISIBLE.
        if(selected){

            SoundSystem.playSound(R.raw.mouse_click);

            // This size check passes for the current index, since this cell's frame was appended
            // above.
            if(mTopViews.size() > index){

                mBottomResourcesLayout.removeAllViews();

                mBottomScroll.scrollTo(0,mBottomScroll.getScrollY());

                ColorMatrix matrixA = new ColorMatrix();

                matrixA.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);

                mBottomArrowLeft.setColorFilter(filter);

                // fills the bottom list for the preselected pack
                icon.performClick();

                mSimpleText.setVisibility(View.INVISIBLE);

                frame.setVisibility(View.VISIBLE);

                mSelectIndex = index;

                // Same 5-cell threshold as in the click listener, applied to the list that
                // performClick just filled.
                if(mBottomResourcesLayout.getChildCount() < 5)
                    mBottomArrowLayout.setVisibility(View.INVISIBLE);
                else
                    mBottomArrowLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < mTopViews.size(); i++) {

                    if (i == mSelectIndex)
                        continue;

                    ImageView view = mTopViews.get(i);

                    view.setVisibility(View.INVISIBLE);

                }

            }

        }


        try {
            // Top icons are read from the "xmas/" folder. On failure only a log line is written,
            // and the cell is kept with no icon.
            icon.setImageBitmap(ServiceLocator.getContentService().getImage("xmas/"+iconName));
        } catch (Exception e) {
            Log.e("ResourcesDiscount", "icon lost: xmas/"+iconName);
        }



        return gameView;
    }


    /**
     * Builds one bottom cell from a resource map with the keys type (default "resource"), id and
     * count. The icon depends on the type: blueprint kinds come from BlueprintsManager, building
     * from a building icon stream, stat from "big_<id>.png", and all others from
     * resourceIconDiscount under "icons/". The type also decides which detail window a tap opens.
     */
    private View getBottomView(final HashMap<String, Object> res){

        String type;

        if(res.containsKey("type"))
            type = (String) res.get("type");
        else
            type = "resource";

        LayoutInflater vi = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout)vi.inflate(R.layout.bonus_chest_resource_cell, null, false);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        String id = (String) res.get("id");
        final int count = AndroidHelpers.getIntValue(res.get("count"));
        ImageView icon = (ImageView)view.findViewById(R.id.imageView3);
        int bp_part = 0;


        String iconName = null;

        Bitmap image = null;

        try {
            // type can still be null when the map holds the "type" key with a null value. In that
            // case no icon and no tap listener are set.
            if(type != null) {
                // contains("blueprint") matches both "blueprint" and "blueprint_part". A part id
                // is resolved to its blueprint name and part number; if the part number is 3, the
                // shop bitmap is made with "3", and bp_part later goes to the info window.
                if (type.contains("blueprint")) {

                    BlueprintsManager mgr = ServiceLocator.getProfileState().getBlueprintManager();

                    if (type.equals("blueprint_part")) {
                        BlueprintPart part = mgr.getBlueprintPart(id);
                        bp_part = part.getNumber();
                        id = part.getBlueprintName();
                        image = mgr.createBlueprintShopBitmap(id, String.valueOf(bp_part), false, false);
                    } else {
                        image = mgr.createBlueprintShopBitmap(id, null, false, false);
                    }

                } else {
                    if (type.equals("building")) {

                        InputStream iconStream = null;

                        // Only a NullPointerException is caught here. Other failures reach the
                        // outer catch, which logs iconName; for building and blueprint types that
                        // is still null.
                        try {
                            iconStream = BitmapHelpers.getBuildingIcon(id);
                            image = BitmapFactory.decodeStream(iconStream);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    } else {

                        if (type.equals("stat"))
                            iconName = "big_" + id + ".png";
                        else
                            iconName = "icons/" + resourceManager.resourceIconDiscount(id);


                        image = ServiceLocator.getContentService().getImage(iconName);
                    }
                }

                icon.setImageBitmap(image);
            }

        } catch (Exception e) {
            Log.e("ResourcesDiscountPack", "icon lost: " + iconName);
        }

        // The count label is always shown, in dark green, even for a count of 0.
        TextView countLabel = (TextView)view.findViewById(R.id.countTextView);
        countLabel.setVisibility(View.VISIBLE);
        countLabel.setText(String.valueOf(count));
        String shopGreen = "#006400"; // green
        countLabel.setTextColor(Color.parseColor(shopGreen));

        final ImageView infoButton = (ImageView)view.findViewById(R.id.imageView2);

        if(type != null) {
            View.OnClickListener listener = null;

            // Non-blueprint types map to windows as follows: cert opens building or resource info,
            // building opens InfoWindow, stat has no button, chest_bonus opens the craft window,
            // and every other type opens resource info.
            if (!type.contains("blueprint")) {

                if (type.equals("cert")) {
                    infoButton.setVisibility(View.VISIBLE);
                    final String resName = id;
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // certificates for buildings carry a "build_" prefix
                            if (resName.startsWith("build_")) {
                                // substring(6) drops the six characters of "build_"; for example,
                                // "build_mill" opens InfoWindow for "mill".
                                InfoWindow.show(resName.substring(6), true, true);
                            } else {
                                WindowUtils.showResourceInfo(resName);
                            }
                        }
                    };
                } else if (type.equals("building")) {
                    infoButton.setVisibility(View.VISIBLE);
                    final String resName = id;
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            InfoWindow.show(resName, true, true);
                        }
                    };
                } else if (type.equals("stat")) {
                    // listener stays null for stat, so neither the button nor the icon reacts to
                    // taps.
                    infoButton.setVisibility(View.GONE);
                } else if (type.equals("chest_bonus")) {
                    infoButton.setVisibility(View.VISIBLE);
                    final String resName = id;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WindowUtils.showChestBonusCraftWindow(resName, null, null, 3);
                        }
                    };

                } else {
                    infoButton.setVisibility(View.VISIBLE);
                    final String resName = id;
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            WindowUtils.showResourceInfo(resName);
                        }
                    };
                }
            } else {
                infoButton.setVisibility(View.VISIBLE);
                // These values are copied into finals because the anonymous listener can capture
                // only effectively final locals, and id and bp_part are reassigned above.
                final String resName = id;
                final String resType = type;
                final int resCount = count;
                final int blueprintPartNumber = bp_part;


                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (resType.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(resName, resCount, true);
                        } else if (resType.equals("blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(resName, blueprintPartNumber, resCount, true);
                        }

                    }
                };

            }

            // The same listener goes on both the info button and the icon, so tapping either one
            // opens the same window.
            if (listener != null) {

                infoButton.setOnClickListener(listener);

                icon.setOnClickListener(listener);
            }
        }
        return view;
    }


    /**
     * Plays the click sound, then dismisses. The dismiss listener then clears the flag and
     * discards the window on the GL thread.
     */
    public void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }


    /**
     * A pack with productId goes to the store: the wait overlay is shown and the product details
     * are fetched before buying. Any other pack is paid for with money2. productId must be a
     * String when present, or the cast throws.
     */
    private void buy(HashMap<String, Object>packinfo, int eventId){

        String productId = (String)packinfo.get("productId");

        if(null != productId){

            ArrayList<String> products = new ArrayList<>();
            products.add(productId);

            showBlockWindow();

            updateProductInfo(products);

        }else {

            buyForGameMoney(packinfo, eventId);

        }
    }

    private void buyForGameMoney(HashMap<String, Object>packInfo, int eventId){

        // Going through String.valueOf accepts Integer, Long or numeric-string prices; for
        // example, 120 becomes "120" and then 120L. A missing price becomes "null", and parseLong
        // throws.
        long price = Long.parseLong(String.valueOf(packInfo.get("price")));

        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)packInfo.get("resources");

        long piastres = ServiceLocator.getProfileState().getMoney2();

        // Example: with 100 money2 and price 120 the check fails and the deposit alert is shown;
        // with 150 the purchase goes ahead.
        if(piastres >= price){
            // Every resource is applied even after one fails. ok turns false if any
            // applyCommonItem returns false, and then no money is deducted.
            boolean ok = true;
            if (resources != null)
            for(HashMap<String, Object>resource:resources){
                boolean b = ServiceLocator.getProfileState().applyCommonItem(resource);
                if(!b)
                    ok = false;
            }

            if(ok){

                // The negative amount takes the price away from money2, but only once all
                // resources were applied.
                ServiceLocator.getProfileState().applyMoney2(-price);

                LogManager.instance().logEvent("egi", "type", "resourcePack", "cost", price, "itemId", packInfo.get("id"));

                // Listeners get eventId and the pack map, so they can tell which event and which
                // pack were bought.
                NotificationCenter.defaultCenter().postNotification("NotifyResourcesPackBought", eventId, packInfo);

                SoundSystem.playSound(R.raw.click_to_collect_profit);

                showAfterBuyAlert();

            } else {
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.cant_buy_resources_discout_pack), Game.getStringById(R.string.buttonOkText), null, null, null);
            }
            // The dialog closes after both the success alert and the failure alert. In the
            // short-of-money branch below it stays open.
            dialog().dismiss();
        } else {
            String errorTitle = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);

            String errorText = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);

            String cancelText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);

            // The first button opens the piastre purchase window, and the cancel button only
            // closes the alert.
            AlertLayer.showAlert(errorTitle, errorText,
                    CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText), new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            PurchaseWindow.showWithPiastres();
                        }
                    }, cancelText, null);
        }
    }


    /**
     * Success alert with one button. That button opens warehouse tab 1 and posts
     * "NotifyRDWarehouseWindow".
     */
    private void showAfterBuyAlert(){

        Activity activity = CCDirector.sharedDirector().getActivity();

        String acceptText = activity.getString(R.string.toWarehouse);

        AlertLayer.showAlert(activity.getString(R.string.resourcesBuyingTitle), activity.getString(R.string.scrollBoughtText),
                null, null,
                acceptText,
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        WarehouseWindow.show(1);
                        NotificationCenter.defaultCenter().postNotification("NotifyRDWarehouseWindow", null, null);
                    }
                }, null);
    }


    /**
     * The count must be stored as a String, because it is cast and then parsed; a non-numeric
     * value makes parseInt throw. The type from ResourceManager chooses the store: containing
     * "resource" or "invent" goes to addResource, containing "cert" to addCert, exactly "recipe"
     * to addRecipe. Any other type is ignored.
     */
    public void addResource(HashMap<String, Object>resource){

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        String id = (String) resource.get("id");

        String strCount = (String) resource.get("count");

        int count = Integer.parseInt(strCount);

        String type = resourceManager.resourceType(id);

        if(type.contains("resource") || type.contains("invent"))
            resourceManager.addResource(id, count);
        else if(type.contains("cert"))
            resourceManager.addCert(id, count);
        else if(type.equals("recipe"))
            resourceManager.addRecipe(id, count);
    }

    /**
     * Builds a bottom cell for money1, money2 or xp with a fixed icon. Its name is the string
     * looked up by the type key, and its info button is hidden, so the cell does nothing when
     * tapped.
     */
    private View getBottomView(int val, String type){

        LayoutInflater vi = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout view = (RelativeLayout)vi.inflate(R.layout.bonus_chest_resource_cell, null, false);

        ImageView icon = (ImageView)view.findViewById(R.id.imageView3);

        String iconName = null;

        try {
            // Only these three types set a path. For any other type iconName stays null, and the
            // catch logs it.
            if(type.equals("money1"))
                iconName = "icons/money1.png";
            if(type.equals("money2"))
                iconName = "icons/money2.png";
            if(type.equals("xp"))
                iconName = "icons/exp.png";


            icon.setImageBitmap(ServiceLocator.getContentService().getImage(iconName));

        } catch (Exception e) {
            Log.e("ResourcesDiscountPack", "icon lost: " + iconName);
        }

        TextView nameLabel = (TextView)view.findViewById(R.id.TextView1);
        nameLabel.setText(Game.getStringById(type));

        TextView countLabel = (TextView)view.findViewById(R.id.countTextView);
        countLabel.setVisibility(View.VISIBLE);
        countLabel.setText(String.valueOf(val));
        String shopGreen = "#006400"; // green
        countLabel.setTextColor(Color.parseColor(shopGreen));

        ImageView infoButton = (ImageView)view.findViewById(R.id.imageView2);
        infoButton.setVisibility(View.INVISIBLE);

        return view;
    }


    /**
     * Asks the purchase manager for details of the requested ids. If details is null, an error is
     * posted and the overlay is hidden. Otherwise a price caption is collected for each id found,
     * any missing id counts as an error, and on success the purchase of the first id starts. The
     * dialog dismissal is posted in both non-null outcomes.
     */
    private void updateProductInfo(final ArrayList<String> products) {

        IslandPurchaseManager.getInstance().updateProductInfo(products, new IslandPurchaseManager.ProductsInfoDelegate() {
            @Override
            public void execute(HashMap<String, Object> details) {

                if (details == null){
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            showError(1);
                        }
                    });

                    hideBlockWindow();
                    return;
                }

                ArrayList<String> array = new ArrayList<>();
                for (String item: products) {
                    if (details != null && details.containsKey(item)) {
                        IProduct product = (IProduct)details.get(item);
                        array.add(product.getPriceCaption());
                    }
                }

                // The caption list grows only for ids found in details. With 1 id requested and
                // none returned, sizes 0 and 1 differ, so error is true.
                final boolean error = array.size() != products.size();

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        // UI work from the callback is posted to the view's thread rather than run
                        // where the delegate is called.
                        if (error)
                            showError(1);
                        else
                            hideBlockWindow();
                    }
                });

                if(!error) {

                    // buy always passes a one-item list, so get(0) is the pack's productId.
                    IslandPurchaseManager.getInstance().buyProductWithoutInfo(products.get(0));

                }

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        dialog().dismiss();
                    }
                });
            }
        });


    }

    /**
     * Creates the overlay only when none exists yet. Tapping it hides it, clears the shared flag
     * and dismisses this dialog, which leaves the store request without a dialog to return to.
     */
    private void showBlockWindow() {
        if (mBlockWindow == null) {
            String demandText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    dialog().dismiss();
                }
            }, demandText);
        }
    }

    /**
     * Nulls the field after dismissing, so a later showBlockWindow builds a new overlay.
     */
    private void hideBlockWindow() {
        if (mBlockWindow != null)
        {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Shows error code err, removes the overlay and clears the flag, so show can open a new dialog
     * afterwards.
     */
    private void showError(int err) {
        WindowUtils.showError(err);
        hideBlockWindow();
        showed = false;
    }

    /**
     * Wires the bottom arrows to step the prize list by whole cells and greys the left arrow,
     * because the list starts at x 0. A touch listener recolours the arrows from the scroll
     * position and returns false, so the scroll view still handles the gesture itself.
     */
    private void setBottomArrow(){

        final HorizontalScrollView scroll = (HorizontalScrollView)dialog().findViewById(R.id.prize_scroll_view);
        mBottomArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        mBottomArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);


        mBottomArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionArrowLeft(scroll, mBottomArrowLeft, mBottomArrowRight, mBottomResourcesLayout);
            }
        });

        mBottomArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionArrowRight(scroll, mBottomArrowLeft, mBottomArrowRight, mBottomResourcesLayout);
            }
        });

        ColorMatrix matrixA = new ColorMatrix();

        matrixA.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);


        mBottomArrowLeft.setColorFilter(filter);

        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // This check assumes all cells share child 0's width. For example, 6 cells of 100
                // give 600; with a 400-wide view at scrollX 200, 200 + 400 >= 600 counts as the
                // end, so the right arrow turns grey.
                if(mBottomResourcesLayout.getChildCount() > 0) {
                    if (scroll.getScrollX() == 0) {
                        mBottomArrowLeft.setColorFilter(filter);
                        mBottomArrowRight.setColorFilter(null);
                    } else if (scroll.getScrollX() + scroll.getWidth() >=
                            mBottomResourcesLayout.getChildAt(0).getWidth() * mBottomResourcesLayout.getChildCount()) {

                        mBottomArrowLeft.setColorFilter(null);
                        mBottomArrowRight.setColorFilter(filter);
                    } else {

                        mBottomArrowLeft.setColorFilter(null);
                        mBottomArrowRight.setColorFilter(null);
                    }
                }

                return false;
            }
        });



    }


    /**
     * Same wiring as setBottomArrow, applied to the top pack row and its arrows. It also hides the
     * whole top arrow bar when every cell fits in the view.
     */
    private void setTopArrow(){

        final HorizontalScrollView scroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView);
        mTopArrowLeft = (ImageView)dialog().findViewById(R.id.bottomArrowLeft);
        mTopArrowRight = (ImageView)dialog().findViewById(R.id.bottomArrowRight);


        mTopArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionArrowLeft(scroll, mTopArrowLeft, mTopArrowRight, mTopResourceLayout);
            }
        });

        mTopArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionArrowRight(scroll, mTopArrowLeft, mTopArrowRight, mTopResourceLayout);
            }
        });

        ColorMatrix matrixA = new ColorMatrix();

        matrixA.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);


        mTopArrowLeft.setColorFilter(filter);

        // Example: a 500-wide view with 4 cells of 120 (480 in total) hides the arrow bar. child 0
        // must exist, so packs must not be empty.
        if(scroll.getWidth() >= mTopResourceLayout.getChildAt(0).getWidth() * mTopResourceLayout.getChildCount())
            mTopArrowLayout.setVisibility(View.GONE);

        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if(mTopResourceLayout.getChildCount() > 0) {
                    if (scroll.getScrollX() == 0) {
                        mTopArrowLeft.setColorFilter(filter);
                        mTopArrowRight.setColorFilter(null);
                    } else if (scroll.getScrollX() + scroll.getWidth() >=
                            mTopResourceLayout.getChildAt(0).getWidth() * mTopResourceLayout.getChildCount()) {

                        mTopArrowLeft.setColorFilter(null);
                        mTopArrowRight.setColorFilter(filter);
                    } else {

                        mTopArrowLeft.setColorFilter(null);
                        mTopArrowRight.setColorFilter(null);
                    }
                }

                return false;
            }
        });



    }


    /**
     * Steps left to the previous cell boundary. With cells 100 wide, scrollX 250 gives mod 50 and
     * scrolls to 200; scrollX 200 gives mod 0 and scrolls to 100; at 0 nothing moves. Children
     * must have nonzero width, or % throws ArithmeticException.
     */
    private void actionArrowLeft(HorizontalScrollView scroll, ImageView leftArrow, ImageView rightArrow, LinearLayout layout){

        int left = scroll.getScrollX();
        if(layout.getChildCount() > 0) {
            ColorMatrix matrixA = new ColorMatrix();

            matrixA.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);

            int view_width = layout.getChildAt(0).getWidth();

            int mod = left % view_width;

            if (mod != 0)
                scroll.scrollTo(left - mod, scroll.getScrollY());
            else if (mod == 0 && left != 0) {
                scroll.scrollTo((left - view_width), scroll.getScrollY());
            }

            // Reads the position right after scrollTo, so arrow colours match where the list now
            // is: grey left at 0, grey right at the end, both coloured in between.
            if (scroll.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= view_width * layout.getChildCount()) {

                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {

                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }


    /**
     * Steps right to the next cell boundary. With cells 100 wide, scrollX 250 gives mod 50 and
     * scrolls to 300; scrollX 200 gives mod 100 and scrolls to 300. HorizontalScrollView clamps
     * scrollTo at its end, and the same colour rules as the left step follow.
     */
    private void actionArrowRight(HorizontalScrollView scroll, ImageView leftArrow, ImageView rightArrow, LinearLayout layout){

        int left = scroll.getScrollX();

        if(layout.getChildCount() > 0) {
            ColorMatrix matrixA = new ColorMatrix();

            matrixA.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);

            int view_width = layout.getChildAt(0).getWidth();

            int mod = view_width - left % view_width;

            if (mod != 0)
                scroll.scrollTo(left + mod, scroll.getScrollY());
            else if (mod == 0 && left != 0) {
                scroll.scrollTo((left + view_width), scroll.getScrollY());
            }
            if (scroll.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= view_width * layout.getChildCount()) {

                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {

                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }
}
