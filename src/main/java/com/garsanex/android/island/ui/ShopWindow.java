/*
 * Runs the in-game shop as an Android dialog over the paused cocos2d scene, with a grid of items
 * for one of ten tabs and tapped items activated on the GL thread. show() stops touch dispatch,
 * pauses the director and posts window creation to the UI thread. createPortraitDialog then loads
 * the active tab's items, wires the tabs, grid and dialog listeners, and starts a once-per-second
 * timer. GridViewAdapter draws each cell from mItems, which activeTab selects and every tab change
 * replaces. On dismiss the scroll position is saved and onDialogDismiss runs on the GL thread to
 * restore touches, stop the timer and resume the director. While the tutorial is not over, taps,
 * tabs, scrolling and closing are restricted to the step's building.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.shop.ShopContent;
import com.garsanex.android.island.ui.shop.ShopItem;
import com.garsanex.android.island.ui.shop.items.BuildingsShopItem;
import com.garsanex.android.island.ui.shop.items.HonorShopItem;
import com.garsanex.android.island.ui.shop.items.RegionsShopItem;
import com.garsanex.android.island.ui.shop.items.ResourceShopItem;
import com.garsanex.android.island.ui.shop.items.TalerShopItem;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

/**
 * Builds on WindowDialog, whose mDialog, createDialog, appear and discard this class uses; state
 * persists across openings, so the tab and scroll position survive closing and reopening.
 */
public class ShopWindow extends WindowDialog
{
    /**
     * Guards show and hide against repeated calls; set before the window exists and cleared by
     * hide, onDialogDismiss or initDialogFail.
     */
    private boolean showed = false;
    /**
     * Items of the active tab; replaced on every tab switch, by update and by the taler-tab tick,
     * and read by the adapter and click handler by grid position.
     */
    private ArrayList<ShopItem> mItems;
    /**
     * Maps index to tab id one to one, so TABS[i] equals i and the named tab constants are
     * positions in the ten-button radio group.
     */
    public static final int TABS[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private int activeTab = 0;
    /**
     * Grid position restored when the dialog is rebuilt; reset to 0 on tab change and set on
     * dismiss from the tapped cell or the first visible cell.
     */
    private int activePosition;
    private ArrayList<Object> mShopInfo;
    private GridViewAdapter mAdapter;
    ShopContent mShopContent;

    GridView mGridView;
    /**
     * Last tapped grid position, or -1 when none; cleared on every scroll callback so a dismiss
     * after scrolling keeps the scrolled position instead.
     */
    int selectedPosition;

    /**
     * One-thread ticker created for each dialog and shut down in onDialogDismiss, so it only runs
     * while a shop window is open.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;



    /**
     * Tab whose cells show countdowns; the timer refreshes it each second and the adapter never
     * reuses its cells unchanged.
     */
    private static final int TALER_TAB_INDEX = 9;

    private static final int TAB_UNLOCK = TABS[4];
    private static final int TAB_EVENT_BUILDING = TABS[6];
    public static final int TAB_RESOURCES = TABS[7];
    public static final int TAB_MEDALS = TABS[8];
    /**
     * Returns at once if already shown. Touch dispatch is turned off and the director paused
     * before the window is built, and View.post moves createWindow onto the UI thread.
     */
    public void show() {
        if (showed) {
            return;
        }
        showed = true;
        if (!TutorialController.sharedController().isOver())
        {
            ServiceLocator.getMap().removeArrow();
            MainScene.instance().getMainPanel().highlightShop(false);
        }
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                createWindow();
            }
        });
    }

    /**
     * Synchronized on the same monitor as the posted dismiss block and releaseWindow. The director
     * resumes here; the actual dismiss, and then onDialogDismiss via the dismiss listener, follow
     * later on their own threads.
     */
    public synchronized void hide()
    {
        if (!showed) {
            return;
        }
        showed = false;
        CCDirector.sharedDirector().resume();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holding the window's lock keeps releaseWindow from nulling mDialog between
                    // the null check and dismiss.
                    synchronized (ShopWindow.this) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Touch dispatch is turned back on even when showed is already false, because hide() clears
     * that flag before the dismiss arrives. The executor is stopped on both paths.
     */
    private void onDialogDismiss()
    {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        if (mExecutorLocal != null)
        {
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }
        if (!showed) {
            return;
        }
        showed = false;
        // Only reached when the dialog closed while showed was still true, so the director is
        // resumed here instead of in hide().
        CCDirector.sharedDirector().resume();
    }

    /**
     * Looks for a discount-specific image, for discount 15 "sale/sale_15.png", then falls back to
     * the generic sale image; load errors are swallowed and the result may be null, which the
     * caller checks.
     */
    private Bitmap getDiscountIcon(int discount)
    {
        String path = String.format("sale/sale_%d.png", discount);
        Bitmap b = null;
        try {
            b = ServiceLocator.getContentService().getImage(path);
        }
        catch (Exception e)
        {
        }
        if (b == null)
        {
            try {
                b = ServiceLocator.getContentService().getImage("sale/sale.png");
            }
            catch (Exception e)
            {
            }
        }
        return b;
    }

    /**
     * Captions of 15 or more characters get their first space turned into a line break, so a
     * 16-character caption with a space splits over two lines; shorter captions, or ones without a
     * space, come back unchanged.
     */
    private String getItemCaption(String caption)
    {
        if (caption.length() >= 15)
        {
            return caption.replaceFirst(" ", "\n");
        }
        else
        {
            return caption;
        }
    }

    /**
     * Picks the cell background name from the building's region value: 4 gives water, 2 beach, 1
     * land, and anything else the default panel.
     */
    private String getBuildingPanel(String curBuilding)
    {
        HashMap map = ServiceLocator.getMapObjectInfo().info(String.valueOf(curBuilding));
        int region = AndroidHelpers.getIntValue(map.get("region"));
        if (region == 4)
            return "shop_panel_water";
        else if (region == 2)
            return "shop_panel_beach";
        else if (region == 1)
            return "shop_panel_land";
        else
            return "shop_panel_default";
    }

    /**
     * Buildings use their region, honor items only when their type is "building", region items
     * their water flag, and every other item the default panel; the name is both the background
     * cache key and part of the file path.
     */
    private String getDrawableID(ShopItem item)
    {
        String panelType = "shop_panel_default";

        if (item instanceof BuildingsShopItem)
        {
            BuildingsShopItem it = (BuildingsShopItem)item;
            String curBuilding = it.getName();
            panelType = getBuildingPanel(curBuilding);
        }
        else if (item instanceof HonorShopItem)
        {
            HonorShopItem hitem = (HonorShopItem)item;
            String type = hitem.getType();
            if (type.equals("building"))
            {
                String buildingName = hitem.getName();
                panelType = getBuildingPanel(buildingName);
            }
        }
        else if (item instanceof RegionsShopItem)
        {
            RegionsShopItem ritem = (RegionsShopItem)item;
            if (ritem.getIsWater())
            {
                panelType = "shop_panel_water";
            }
            else
            {
                panelType = "shop_panel_land";
            }
        }
        return panelType;
    }

    /**
     * Clearing showed lets a later show() try again after building the dialog failed.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Landscape uses the same layout as portrait.
     */
    @Override
    public void createLandScapeDialog()
    {
        createPortraitDialog();
    }

    private  void createWindow()
    {
        createDialog();
    }
    /**
     * Forces the tab for tutorial steps, loads items, attaches the adapter and the grid, tab,
     * close and dialog listeners, starts the ticker, and only then shows the dialog so every
     * listener is in place before onShow fires.
     */
    @Override
    public void createPortraitDialog()
    {
        TutorialController tutorial = TutorialController.sharedController();
        {

            int currentStep = tutorial.currentStep();
            // Tutorial steps 2, 3 and 5 force tabs 2, 1 and 0; any other step keeps the current
            // activeTab.
            switch (currentStep)
            {
                case 2 : {
                    activeTab = 2;
                }
                break;

                case 3 : {
                    activeTab = 1;
                }
                break;

                case 5: {
                    activeTab = 0;
                }
                break;
            }
        }

        mShopContent = new ShopContent();
        // Items are loaded before the adapter is attached because getCount reads mItems.size().
        mItems = mShopContent.getProvider(activeTab).allItems();
        clearSelectedPosition();
        mShopInfo = ServiceLocator.getMapObjectInfo().getShop();

        mDialog.setContentView(R.layout.shop_view);
        mGridView = (GridView) mDialog.findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id)
            {
                // During the tutorial a tap counts only if, on tabs 0 to 2, it is the first cell,
                // and the item is a building whose name matches the step's building; a
                // non-building item fails the cast, leaves i null and is ignored.
                if (!TutorialController.sharedController().isOver())
                {
                    if (activeTab == TABS[0] || activeTab == TABS[1] || activeTab == TABS[2])
                    {
                        if (position != 0) return;
                    }

                    String forSelect = TutorialController.sharedController().buildingForCurrentStep();

                    if (forSelect == null) return;
                    BuildingsShopItem i = null;
                    try {
                         i = (BuildingsShopItem )mItems.get(position);

                    }
                    catch (ClassCastException e)
                    {
                        e.printStackTrace();
                    }
                    if (i == null || !forSelect.equals(i.getName())) return;
                }
                // The tapped position is kept for the dismiss listener, and activation is queued
                // onto the GL render thread rather than run on the UI thread.
                selectedPosition = position;
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        ShopItem item = mItems.get(position);
                        item.activate();
                    }
                });
            }
        });

        // Restores the position saved at the last dismiss, or 0 after a tab switch.
        mGridView.setSelection(activePosition);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Any scroll drops the remembered tap, so dismissing falls back to the first
                // visible position.
                clearSelectedPosition();
            }
        });
        // Each button's tag is its tab index, so the shared click handler reads the tab straight
        // from the tag; catIds order therefore defines the tab numbers.
        int catIds[] = {R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08, R.id.RB09, R.id.RB10};
        for(int i=0; i<10; i++)
        {
            mDialog.findViewById(catIds[i]).setTag(i);
        }

        final TextView isEmpty = (TextView) mDialog.findViewById(R.id.is_empty);
        // Switching tabs reloads the items and restarts at the top; the icon cache is keyed only
        // by position, so without clearing it cells would show icons from the previous tab's same
        // positions.
        View.OnClickListener radioClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                int index = (Integer)v.getTag();
                activeTab = index;
                mItems = mShopContent.getProvider(activeTab).allItems();
                activePosition = 0;
                mAdapter.clearImageCache();
                mAdapter.notifyDataSetInvalidated();
                mGridView.setSelection(activePosition);

                if (mItems == null || mItems.size() == 0)
                {
                    isEmpty.setVisibility(View.VISIBLE);
                }
                else
                {
                    isEmpty.setVisibility(View.GONE);
                }
            }
        };

        // Same empty-label rule as the tab handler, applied to the first tab shown.
        if (mItems == null || mItems.size() == 0)
        {
            isEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            isEmpty.setVisibility(View.GONE);
        }

        for (int i=0 ; i<10; i++)
        {
            ((RadioButton)mDialog.findViewById(catIds[i])).setOnClickListener(radioClick);
        }

        RadioGroup tabs = (RadioGroup)mDialog.findViewById(R.id.tabs);
        // Checks the button for activeTab, which may come from the tutorial or from showAtTab.
        tabs.check(catIds[activeTab]);

        // Tabs are locked during the tutorial; onShow locks them again after the dialog appears.
        if (!TutorialController.sharedController().isOver())
        {
            for (int i=0 ; i<10; i++)
            {
                ((RadioButton)mDialog.findViewById(catIds[i])).setClickable(false);
            }
        }

        RadioButton rb = (RadioButton)mDialog.findViewById(R.id.RB05);
        // The fifth tab's icon follows the current map index 0, 1 or 2; any other index uses the
        // first map's icon.
        int currentIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        switch (currentIndex)
        {
            case 0:
                rb.setButtonDrawable(R.drawable.tab_5);
                break;
            case 1:
                rb.setButtonDrawable(R.drawable.tab_5_2);
                break;
            case 2:
                rb.setButtonDrawable(R.drawable.tab_5_3);
                break;
            default:
                rb.setButtonDrawable(R.drawable.tab_5);
                break;
        }

        Button b = (Button) mDialog.findViewById(R.id.but_close);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close does nothing until the tutorial is over; cancel fires the cancel listener
                // and then the dismiss listener.
                if (!TutorialController.sharedController().isOver())
                {
                    return;
                }
                mDialog.cancel();
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Saves where to reopen, queues onDialogDismiss on the GL thread, then calls the
                // inherited discard.
                if (selectedPosition != -1)
                {
                    activePosition = selectedPosition;
                }
                else
                {
                    activePosition = mGridView.getFirstVisiblePosition();
                }
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onDialogDismiss();
                    }
                });
                discard();
            }
        });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel, by the close button or by back once the dialog is cancelable, queues
                // actionClose on the GL thread; cleanup is left to the dismiss listener.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        actionClose();
                    }
                });
            }
        });

        // Runs once the dialog is on screen; in the tutorial it marks the first cell with a light
        // overlay and an arrow, blocks drags, removes dimming and adds the step's annotation, and
        // appear() runs in every case.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog)
            {
                if (!TutorialController.sharedController().isOver())
                {
                    for (int i = 0; i < catIds.length; i++)
                    {
                        ((RadioButton) mDialog.findViewById(catIds[i])).setClickable(false);
                    }
                    int step = tutorial.currentStep();
                    CGPoint curPosition = CGPoint.zero();
                    int[] location = new int[2];
                    // The first child is the first visible cell; its screen location is read only
                    // for steps 2, 3 and 5 and otherwise stays (0,0).
                    RelativeLayout curCell = (RelativeLayout)mGridView.getChildAt(0);
                    if (step == 2 || step == 3 || step == 5)
                    {
                        curCell.getLocationOnScreen(location);
                    }
                    curPosition = CGPoint.make(location[0], location[1]);
                    RelativeLayout layoutWindow = (RelativeLayout)mDialog.findViewById(R.id.shop_window);
                    float cellHeight = curCell.getHeight();
                    float cellWidth = curCell.getWidth();

                    ImageView iLight = new ImageView(CCDirector.sharedDirector().getActivity());
                    iLight.setImageResource(R.drawable.tutorial_shop_light);
                    iLight.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout panel = (RelativeLayout)curCell.findViewById(R.id.relativeLayout1);
                    ViewGroup.LayoutParams lightParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    panel.addView(iLight, lightParams);
                    addTutorArrow(curPosition, layoutWindow, cellHeight, cellWidth);
                    // Returning true for ACTION_MOVE consumes drags so the grid cannot scroll,
                    // while down and up still reach it as taps.
                    mGridView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return event.getAction() == MotionEvent.ACTION_MOVE;
                        }
                    });
                    if (!TutorialController.sharedController().isOver())
                    {
                        // no dimming behind the dialog while the tutorial runs
                        WindowManager.LayoutParams wlmp = mDialog.getWindow().getAttributes();
                        wlmp.dimAmount = 0.0f;
                        mDialog.getWindow().setAttributes(wlmp);
                        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        if (TutorialController.sharedController().isBuildStep())
                        {
                            // The string id is built from the step, so step 3 reads
                            // "tutor_step_3_annotation_shop".
                            String ann = Game.getStringById(String.format("tutor_step_%s_annotation_shop",TutorialController.sharedController().currentStep()));
                            TutorialController.sharedController().addTutorAnnotationForWindow(ann, 85, mDialog, R.id.shop_window);

                            switch (step)
                            {
                                case 2:
                                    LogManager.instance().logTutorStep(5);
                                    break;

                                case 3:
                                    LogManager.instance().logTutorStep(15);
                                    break;
                                case 5:
                                    LogManager.instance().logTutorStep(9);
                                    break;
                            }
                        }
                    }
                }
                appear();
            }
        });

        // Not cancelable during the tutorial, so back cannot close the shop.
        if (!TutorialController.sharedController().isOver())
        {
            mDialog.setCancelable(false);
        }

        // First tick after 1000 ms, then every 1000 ms; each tick posts updateTime to the UI
        // thread because it touches the adapter.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                });
            }
        },1000,  1000, TimeUnit.MILLISECONDS);

        mDialog.show();
    }

    /**
     * Only acts on the taler tab: refreshes the service, reloads items and notifies the adapter,
     * whose taler cells are always rebound so their timers count down.
     */
    private void updateTime()
    {
        if(activeTab == TALER_TAB_INDEX)
        {
            ServiceLocator.getTalerShopService().updateContent();
            mItems = mShopContent.getProvider(activeTab).allItems();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops the dialog and content references under the same lock that hide's dismiss block takes.
     */
    private synchronized void releaseWindow()
    {
        mDialog = null;
        mAdapter = null;
        mShopInfo = null;
        mShopContent = null;
        mItems = null;
    }

    /**
     * Builds one cell per entry of mItems. Bitmaps are held through SoftReference, so the
     * collector may reclaim them under memory pressure and they are then reloaded; price-type and
     * background images are keyed by name and survive tab changes.
     */
    public class GridViewAdapter extends BaseAdapter {
        HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();
        HashMap<String, SoftReference<Bitmap>> bgImageSoftCache = new HashMap<String, SoftReference<Bitmap>>();
        SoftReference<Bitmap> lockSoftBitmapRef;
        SoftReference<Bitmap> typePiastrSoftBitmapRef;
        SoftReference<Bitmap> typeDollarSoftBitmapRef;
        HashMap<String,SoftReference<Bitmap>> typeHonorSoftBitmapRef;
        SoftReference<Bitmap> checkSoftBitmapRef;
        private Context mContext;

        public GridViewAdapter(Context c) {
            mContext = c;
        }

        /**
         * mItems must be non-null whenever the grid lays out.
         */
        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Clears only the position-keyed icons; background and price-type caches are keyed by name
         * and stay valid across tabs.
         */
        public void clearImageCache()
        {
            imageSoftCache.clear();
        }

        public View getView(final int position, final View convertView, ViewGroup parent) {
            View v = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.new_shop_cell, parent,false);
            }
            else
            {
                v = convertView;
                Integer tagNumber = (Integer) convertView.getTag();

                // The tag packs the tab into the upper 16 bits and the position into the lower, so
                // tab 2 position 5 gives 131077; a matching tag means the recycled cell already
                // shows this item and is returned as is, except on the taler tab.
                if (tagNumber != null && tagNumber == ((activeTab << 16) | position))
                {
                    if (activeTab != TALER_TAB_INDEX)
                    {
                        return v;
                    }
                }
            }


            v.setTag(new Integer((activeTab << 16) | position));

            TextView label = (TextView) v.findViewById(R.id.label_name);
            TextView pirce_label = (TextView) v.findViewById(R.id.label_price);

            ImageView image = (ImageView) v.findViewById(R.id.image);
            ImageView imageCheck = (ImageView) v.findViewById(R.id.image_left_top_corner);
            ImageView imagePriceType = (ImageView) v.findViewById(R.id.price_type);
            RelativeLayout layoutProductCount = (RelativeLayout)v.findViewById(R.id.priceType2);
            ImageView newIcon = (ImageView)v.findViewById(R.id.newBuildingIcon);

            if(itemIsNew(position))
            {
                Drawable dr = CCDirector.sharedDirector().getActivity().getResources().getDrawable(R.drawable.hd_new);
                newIcon.setImageDrawable(dr);
                newIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                newIcon.setVisibility(View.GONE);
            }

            TextView timerText = (TextView)v.findViewById(R.id.timerText);
            if(itemIsTaler(position))
            {
                timerText.setVisibility(View.VISIBLE);
                TalerShopItem item = (TalerShopItem)mItems.get(position);
                // Remaining time is in milliseconds and is shown in seconds, so 90,500 ms left
                // becomes 90.5, then an int through getIntValue; once expired the text is not
                // updated.
                long timeleft = item.time() - System.currentTimeMillis();
                if(timeleft > 0)
                    timerText.setText(Helpers.timeStrSecond(AndroidHelpers.getIntValue(Double.valueOf(timeleft/1000.0))));
            }
            else
            {
                timerText.setVisibility(View.GONE);
            }

            ShopItem item = mItems.get(position);
            TextView item_count = (TextView) v.findViewById(R.id.item_count);
            item_count.setVisibility(View.INVISIBLE);
            layoutProductCount.setVisibility(View.GONE);
            // pt is set by the last test that matches: mask 2 gives 2, mask 3 gives 3 when both
            // money values are 0 and 0 otherwise, and any mask with bit 4 gives 4.
            int pm = item.getPriceMask();

            // 0 - buy button text, 1 - dollars, 2 - piastres, 3 - resources, 4 - no price text
            int pt = 0;
            if ((pm & 1) == 1)
            {
                pt = 1;
            }
            if ((pm & 2) == 2)
            {
                pt = 2;
            }

            if ((pm & 3) == 3)
            {
                if (item.getMoney1() == 0 && item.getMoney2() == 0)
                {
                    pt = 3;
                }
                else
                {
                    pt = 0;
                }
            }

            if ((pm & 4) == 4)
            {
                pt = 4;
            }


            label.setText(getItemCaption(item.getCaption()));

            String priceText = null;
            String productName = null;
            switch (pt)
            {
                case 4:
                {
                    priceText = "";
                }
                break;
                case 2:
                {
                    priceText = Helpers.formatBigNumber(item.getMoney2());
                }
                break;
                case 1:
                {
                    priceText = Helpers.formatBigNumber(item.getMoney1());
                }
                break;
                case 3:
                {
                    ArrayList<Object> price = item.getResources();
                    // A resource price is shown only for exactly one resource entry; its name also
                    // selects the price-type icon below, otherwise the buy text is used.
                    if (price == null || price.size() != 1)
                    {
                        priceText = CCDirector.theApp.getString(R.string.buttonBuyText);
                        break;
                    }
                    HashMap<String,Object> map = (HashMap<String,Object>)price.get(0);
                    productName = String.valueOf(map.get("name"));
                    priceText = Helpers.formatBigNumber(AndroidHelpers.getLongValue(map.get("count")));
                }
                break;
                default:{
                    priceText = CCDirector.theApp.getString(R.string.buttonBuyText);
                }
                break;
            }

            pirce_label.setText(priceText);

            ImageView corner = ( ImageView)v.findViewById(R.id.image_right_bottom_corner);
            corner.setVisibility((item.discount() > 0) ? View.VISIBLE : View.GONE);
            if (item.discount() > 0)
            {
                Bitmap bmp = getDiscountIcon(item.discount());
                if (bmp != null)
                {
                    corner.setImageBitmap(bmp);
                }
            }

            // Discount corners are always hidden on the medals tab.
            if (activeTab == TAB_MEDALS)
            {
                corner.setVisibility(View.GONE);
            }

            Bitmap typeBitmap = null;
            imagePriceType.setVisibility(View.VISIBLE);
            // Piastre and dollar icons are loaded once into their soft references; resource icons
            // are cached per product name and loaded as the name plus "_small.png".
            switch (pt)
            {
                case 4:
                {
                    imagePriceType.setVisibility(View.GONE);
                }
                break;
                case 2:
                {
                    SoftReference<Bitmap> typeSoftBitmapRef = typePiastrSoftBitmapRef;
                    typeBitmap = (typeSoftBitmapRef != null) ? typeSoftBitmapRef.get() : null;
                    if (typeBitmap == null)
                    {
                        typeBitmap = ServiceLocator.getContentService().getImage("piastrSmall.png");
                        typePiastrSoftBitmapRef = new SoftReference<Bitmap>(typeBitmap);
                    }
                }
                break;
                case 1:
                {
                    SoftReference<Bitmap> typeSoftBitmapRef = typeDollarSoftBitmapRef;
                    typeBitmap = (typeSoftBitmapRef != null) ? typeSoftBitmapRef.get() : null;
                    if (typeBitmap == null)
                    {
                        typeBitmap = ServiceLocator.getContentService().getImage("dollarsSmall.png");
                        typeDollarSoftBitmapRef = new SoftReference<Bitmap>(typeBitmap);
                    }
                }
                break;
                case 3:
                {
                    {
                        SoftReference<Bitmap> typeSoftBitmapRef = (typeHonorSoftBitmapRef != null && productName != null) ? typeHonorSoftBitmapRef.get(productName) : null;
                        typeBitmap = (typeSoftBitmapRef != null) ? typeSoftBitmapRef.get() : null;
                        if (typeBitmap == null)
                        {
                            typeBitmap = ServiceLocator.getContentService().getImage(productName + "_small.png");
                            if (typeHonorSoftBitmapRef == null)
                            {
                                typeHonorSoftBitmapRef = new HashMap<String, SoftReference<Bitmap>>();
                            }
                            typeHonorSoftBitmapRef.put(productName, new SoftReference<Bitmap>(typeBitmap));
                        }
                    }
                }
                break;
                default:{
                    imagePriceType.setVisibility(View.GONE);
                }
                break;
            }
            imagePriceType.setImageBitmap(typeBitmap);

            if (item instanceof ResourceShopItem)
            {
                ResourceShopItem i = (ResourceShopItem)item;
                Log.d("!!!","" + i.getName());
            }

            String bitmapFileCheck = null;
            boolean checked = item.isChecked();
            String bitmapLock = null;
            boolean locked = item.isLocked();
            Bitmap bitmapLockCache = null;
            Bitmap bitmapCheckCache = null;
            // A lock overrides the check mark: locked items show only the lock image, checked
            // items only the cached check image, and others clear both views so recycled cells
            // lose old marks.
            if (locked)
            {
                bitmapFileCheck = null;
                bitmapLock = "shop_panel_lock.png";
                SoftReference<Bitmap> lockBitmapRef = lockSoftBitmapRef;
                if (lockBitmapRef != null) {
                    bitmapLockCache = lockBitmapRef.get();
                }
                bitmapLockCache = ServiceLocator.getContentService().getImage(bitmapLock);
                lockSoftBitmapRef = new SoftReference<Bitmap>(null);
            }
            else
            if (checked)
            {
                bitmapLock = null;
                bitmapFileCheck = "shop_check.png";
                SoftReference<Bitmap> checkBitmapRef = checkSoftBitmapRef;
                if (checkBitmapRef != null) {
                    bitmapCheckCache = checkBitmapRef.get();
                }
                if (bitmapCheckCache == null)
                {
                    bitmapCheckCache = ServiceLocator.getContentService().getImage(bitmapFileCheck);
                    checkSoftBitmapRef = new SoftReference<Bitmap>(bitmapCheckCache);
                }
            }
            else
            {
                bitmapLock = null;
                bitmapFileCheck = null;
            }

            imageCheck.setImageBitmap(bitmapCheckCache);
            ImageView imageLock = (ImageView) v.findViewById(R.id.lockImage);
            imageLock.setImageBitmap(bitmapLockCache);

            Bitmap mapImage = null;
            // Per-position icon cache; on a miss, buildings are decoded by name and other items by
            // their icon, then scaled by screen density.
            SoftReference<Bitmap> mapImageSoftRef = imageSoftCache.get(position);
            if (mapImageSoftRef != null) {
                mapImage = mapImageSoftRef.get();
            }
            if (mapImage == null)
            {
                if (item instanceof BuildingsShopItem)
                {
                    BuildingsShopItem curItem = (BuildingsShopItem) item;
                    String i_name = curItem.getName();
                    Bitmap buildingIcon = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(i_name));

                    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
                    // Densities 0.75 and 1.5 are treated as 1.0, keeping the icon's own size; at
                    // 2.0 a 40x30 icon becomes 80x60.
                    if(density == 0.75 || density == 1.5)
                    {
                        density = 1.0f;
                    }

                    buildingIcon = Bitmap.createScaledBitmap(buildingIcon, (int)(buildingIcon.getWidth() * density), (int)(buildingIcon.getHeight() * density), false);
                    mapImageSoftRef = new SoftReference<Bitmap>(buildingIcon);
                    mapImage = buildingIcon;
                }
                else
                {
                    Bitmap buildingIcon = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(item.getIcon()));
                    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
                    if(density == 0.75 || density == 1.5)
                    {
                        density = 1.0f;
                    }

                    buildingIcon = Bitmap.createScaledBitmap(buildingIcon, (int)(buildingIcon.getWidth() * density), (int)(buildingIcon.getHeight() * density), false);

                    mapImageSoftRef = new SoftReference<Bitmap>(buildingIcon);
                    mapImage = buildingIcon;
                }

                imageSoftCache.put(position, mapImageSoftRef);
            }

            image.setImageBitmap(mapImage);
            ImageView iconPanelImage = (ImageView)v.findViewById(R.id.iconPanel);
            RelativeLayout iconLayout = (RelativeLayout)v.findViewById(R.id.iconLayout);
            RelativeLayout cellLayout = (RelativeLayout)v.findViewById(R.id.table_cell);

            ColorMatrix matrix = null;
            ColorMatrixColorFilter filter = null;
            // Locked items are shown at 0.25 saturation; otherwise a null filter clears any filter
            // a recycled cell still carries.
            if (locked)
            {
                matrix = new ColorMatrix();
                matrix.setSaturation(0.25f);
                filter = new ColorMatrixColorFilter(matrix);
            }
            iconPanelImage.setColorFilter(filter);
            image.setColorFilter(filter);

            // Backgrounds are loaded from "shop/<name>.png" and cached by panel name, so items
            // sharing a region share one bitmap.
            String drawableID = getDrawableID(item);
            Bitmap iconPanelBox = null;
            String s = "shop/" + drawableID + ".png";
            SoftReference<Bitmap> fileRef = bgImageSoftCache.get(drawableID);
            if (fileRef != null) {
                iconPanelBox = fileRef.get();
            }
            if (iconPanelBox == null)
            {
                iconPanelBox = ServiceLocator.getContentService().getImage(s);
                bgImageSoftCache.put(drawableID, new SoftReference<Bitmap>(iconPanelBox));
            }
            ImageView iconPanel = (ImageView)v.findViewById(R.id.iconPanel);
            iconPanel.setImageBitmap(iconPanelBox);

            return v;
        }
    }

    /**
     * -1 marks that no cell is selected.
     */
    private void clearSelectedPosition()
    {
        selectedPosition = -1;
    }

    /**
     * False on the unlock and resources tabs and for out-of-range positions; buildings, and honor
     * items of type "building", ask map object info whether the building is new.
     */
    private boolean itemIsNew(int position)
    {
        if (activeTab != TAB_UNLOCK && activeTab != TAB_RESOURCES && position < mItems.size())
        {
            ShopItem currentItem = mItems.get(position);
            if (currentItem instanceof BuildingsShopItem)
            {
                BuildingsShopItem curItem = (BuildingsShopItem) currentItem;
                return ServiceLocator.getMapObjectInfo().isBuildingNew(curItem.getName());
            }
            else if (currentItem instanceof HonorShopItem)
            {
                HonorShopItem curItem = (HonorShopItem) currentItem;
                if (curItem.getType().equals("building"))
                {
                    return ServiceLocator.getMapObjectInfo().isBuildingNew(curItem.getName());
                }
            }
        }
        return false;
    }


    /**
     * Same tab and range guard as itemIsNew, but only plain building items are checked.
     */
    private boolean itemIsFabric(int position)
    {

        if (activeTab != TAB_UNLOCK && activeTab != TAB_RESOURCES && position < mItems.size())
        {
            ShopItem currentItem = mItems.get(position);
            if (currentItem instanceof BuildingsShopItem)
            {
                BuildingsShopItem curItem = (BuildingsShopItem) currentItem;
                return ServiceLocator.getMapObjectInfo().isBuildingFabric(curItem.getName());
            }
        }
        return false;
    }

    /**
     * True only for taler items, and never on the unlock or resources tabs.
     */
    private boolean itemIsTaler(int position)
    {
        if(activeTab != TAB_UNLOCK && activeTab != TAB_RESOURCES && position < mItems.size())
        {
            ShopItem item = mItems.get(position);
            if(item instanceof TalerShopItem)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the click and posts ActionHideShop with no sender or data; observers of that
     * notification do the hiding.
     */
    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
    }

    /**
     * Refreshes an already built dialog for the current tab: reloads items, starts at the top,
     * clears icons, reattaches the adapter and checks the matching tab button. mDialog and
     * mGridView must exist.
     */
    public void update()
    {
        mItems = mShopContent.getProvider(activeTab).allItems();
        activePosition = 0;
        mAdapter.clearImageCache();
        mAdapter.notifyDataSetInvalidated();
        mGridView.setAdapter(mAdapter);

        RadioGroup tabs = (RadioGroup)mDialog.findViewById(R.id.tabs);
        int catIds[] = {R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08, R.id.RB09, R.id.RB10};
        tabs.check(catIds[activeTab]);
    }

    /**
     * The tab is set first so either update or a fresh build uses it, though in a fresh build a
     * tutorial step can still override it.
     */
    public void showAtTab(int tab)
    {
        setActiveTab(tab);
        if (showed && mAdapter != null)
        {
            update();
        }
        else
        {
            show();
        }
    }

    public void setActiveTab(int tab)
    {
        activeTab = tab;
    }

    /**
     * Places the arrow right of the cell, with width capped at 200, at a fraction of its height: a
     * cell at (40,300) sized 250x180 gives margins 240 and 300+180/2.9, about 362.
     */
    private void addTutorArrow(CGPoint curPosition, RelativeLayout layoutWindow, float cellHeight, float cellWidth)
    {
        RelativeLayout layoutForArrow = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams pWrapper = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutForArrow.setLayoutParams(pWrapper);

        RelativeLayout centerArrow = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellWidth = (cellWidth > 200) ? 200 : cellWidth;
        p.leftMargin = (int)(curPosition.x + cellWidth);
        p.topMargin = (int)(curPosition.y + cellHeight/2.9);

        centerArrow.setLayoutParams(p);
        layoutForArrow.addView(centerArrow, p);
        layoutWindow.addView(layoutForArrow, layoutForArrow.getLayoutParams());
        new TutorialArrow(mDialog, 90.0f, centerArrow);
    }

}
