/*
 * Shows a modal auction window that lists the items of a server-side auction pool, lets the player
 * buy them, and refreshes the pool when its time runs out. show() posts construction to the GL
 * view, and the constructor keeps its arguments in Params for createLandScapeDialog.
 * createLandScapeDialog either uses the given pool or requests one, then createLocalDialog builds
 * the layout, fills the list through updateItems and starts the countdown. Cells are built by
 * getView and added by addItem, five at once and the rest one per tick of a background executor
 * that posts back to the view. Buying runs actionBuy's local checks, a confirmation alert and a
 * server request, and dismissWindow tears everything down and sends pending rewards.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.network.AuctionManager;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Its constructor is private, so windows are only opened through show(); the static flag below
 * limits the game to one open auction window at a time.
 */
public class AuctionWindow extends WindowDialog {
    /**
     * Set to true in createLocalDialog and cleared in dismissWindow through the GL thread queue;
     * show() returns early while it is true.
     */
    private static boolean showed = false;
    /**
     * Number of cells updateItems adds at once, and also the child count at which addItem makes
     * the arrow bar visible.
     */
    private static final int INITIAL_VIEW_COUNT = 5;
    /**
     * Milliseconds both before the first scheduled cell add and between later ones.
     */
    private static final int VIEW_ADD_DELAY = 300;
    private BlockWindow mBlockWindow;

    /**
     * Index into mItems of the next item addItem will turn into a cell; updateItems resets it and
     * every addItem call increments it, even past the end.
     */
    private int mCurViewIdx = 0;
    private volatile boolean lockRequest = false;
    /**
     * Event id passed to requestPool and used by setPoolTime to find the event's end time when the
     * server gives no pool time.
     */
    private int mEventId;
    private TextView infoView;

    private RelativeLayout mArrowLayout;
    private LinearLayout mResourcesLayout = null;
    private ImageView mArrowLeft ;
    private ImageView mArrowRight;
    /**
     * Horizontal scroll offset saved in actionBuy just before a purchase, so the final addItem
     * call after a rebuild can scroll the list back near where the player was.
     */
    private int mScrollPosition = 0;
    /**
     * Absolute wall-clock time in milliseconds at which the current pool expires; the timer tick
     * compares it with System.currentTimeMillis() to trigger updatePool.
     */
    private long mPoolTime;
    /**
     * Set to this in createLandScapeDialog; updatePool only dismisses the dialog when it is
     * non-null.
     */
    private AuctionWindow instance;
    /**
     * Reassigned for every cell getView builds, so after a rebuild it points at the count label of
     * the last cell built.
     */
    private StrokedTextView mCountText;

    TextView mTimerTxt;
    /**
     * Volatile because the timer callback runs off the UI thread while its Runnable reads the
     * field on the UI thread.
     */
    private volatile SimpleTimer mTimer;

    /**
     * Latest pool map from the server; the code reads its "timeEnd", "items" and optional "text"
     * keys.
     */
    private HashMap<String, Object> mPool;
    private LinearLayout mBuyList;
    /**
     * Item maps of the current pool; getView writes "count" (when absent) and "realName" back into
     * each map, and actionBuy reads them.
     */
    private ArrayList<HashMap<String, Object>> mItems;
    private Params mParams;
    /**
     * Single-thread scheduler that drips the remaining cells into the list; stopTimer shuts it
     * down and updateItems replaces it.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private String mAuctionId;
    /**
     * Fallback info text, shown whenever a pool has no "text" of its own.
     */
    private String mText;

    /**
     * Stores the arguments in mParams before calling createDialog, because createLandScapeDialog
     * reads them back from there.
     */
    private AuctionWindow(String title, String text, HashMap<String, Object> pool, int timeToEnd, int eventId, String auctionId) {
        super();
        mParams = new Params(title, text, pool, timeToEnd, eventId, auctionId);
        createDialog();
    }

    /**
     * Does nothing while a window is already open and only shows the network error when offline.
     * Otherwise construction is posted to the GL view with a null pool, so createLandScapeDialog
     * always fetches the pool from the server on this path.
     */
    public static void show(final String title, final String text, final int timeToEnd, final int eventId, final String auctionID) {
        if (showed)
            return;

        if (!ServiceLocator.getNetworkService().isOnline()) {
            AuctionManager.showNetworkError();
        } else {
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    new AuctionWindow(title, text, null, timeToEnd, eventId, auctionID);
                }
            });
        }
    }


    /**
     * Stops only the cell-adding executor; the countdown SimpleTimer is handled separately in
     * dismissWindow and updatePool.
     */
    private void stopTimer() {
        if (mExecutor != null) {
            try {
                mExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the visible list from mItems: stops any running executor, removes all cells, adds
     * up to INITIAL_VIEW_COUNT at once and schedules the rest. For 12 items, 5 cells appear at
     * once and one more every 300 ms. The executor keeps firing until addItem reaches index 12,
     * and that final call runs the scroll-restore branch. With 5 items or fewer no executor is
     * made, so that branch does not run.
     */
    private void updateItems() {
        stopTimer();
        mBuyList.removeAllViews();
        mCurViewIdx = 0;

        mCurViewIdx = 0;
        // Each addItem call advances mCurViewIdx, which is what ends this loop.
        while (mCurViewIdx < mItems.size() && mCurViewIdx < INITIAL_VIEW_COUNT) {
            addItem();
        }

        // No executor is created when every item fit in the first batch. A later call stops the
        // old one first.
        if (mCurViewIdx < mItems.size()) {
            // The scheduled task itself only posts to the GL view, so addItem and all view changes
            // run on the UI thread and not on the executor's thread.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            addItem();
                        }
                    });
                }
            }, VIEW_ADD_DELAY, VIEW_ADD_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Adds the cell for mItems[mCurViewIdx] while items remain, otherwise finishes the rebuild by
     * stopping the executor, restoring the scroll offset and re-tinting the arrows. It runs on the
     * UI thread, called from updateItems and from the executor's posted Runnables.
     */
    private void addItem() {
        if (mCurViewIdx < mItems.size()) {
            // mResourcesLayout is the same buy_set_list view as mBuyList, and its child count is
            // read before the new cell is added. With 4 cells the bar stays hidden while the 5th
            // is added, and with 5 it turns visible as the 6th is added.
            if (mResourcesLayout.getChildCount() < INITIAL_VIEW_COUNT) {
                mArrowLayout.setVisibility(View.INVISIBLE);
            } else {
                mArrowLayout.setVisibility(View.VISIBLE);
            }

            View view = getView(mItems.get(mCurViewIdx));
            if (view != null)
                mBuyList.addView(view);

            // Called for every added cell, so the arrow listeners are rebound and the left arrow
            // is greyed again each time.
            setArrow();
        } else {
            stopTimer();

            try {
                HorizontalScrollView scrollView;
                scrollView = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
                if (scrollView != null) {
                    // Offsets under 3 px go to the start. Larger ones are restored 2 px further
                    // right, so a saved 450 scrolls to 452.
                    if (mScrollPosition < 3) {
                        scrollView.scrollTo(0, 0);
                    } else {
                        scrollView.scrollTo(mScrollPosition + 2, 0);
                    }
                }

                // Arrows are greyed with a zero-saturation colour matrix: the left one at the
                // start of the list, the right one when the viewport reaches the end, neither in
                // between.
                if (scrollView.getChildCount() > 0) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0);
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                    // Uses the first cell's width for every cell, so the end test assumes
                    // equal-width cells.
                    int view_width = mResourcesLayout.getChildAt(0).getWidth();
                    int current_pos = scrollView.getScrollX() % view_width;

                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(cf);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= view_width * mResourcesLayout.getChildCount()) {
                        mArrowRight.setColorFilter(cf);
                        mArrowLeft.setColorFilter(null);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Incremented on both branches, so Runnables already posted before the shutdown see an
        // index past the end and take the finishing branch again.
        mCurViewIdx++;
    }

    /**
     * Inflates one auction cell and fills it from the item map: name, icon, price with currency
     * icon, stock count or sold ribbon, discount badge, a lock for buildings not yet available, an
     * info listener chosen by type, and buy listeners on the price and icon. It writes "count" and
     * "realName" back into the item map.
     */
    public View getView(final HashMap<String, Object> item) {
        View cell = null;

        // The inflater comes from the application context and the view is inflated without a
        // parent; addItem attaches it to mBuyList.
        LayoutInflater mInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.auction_cell, null, false);
        final TextView name = (TextView) view.findViewById(R.id.label_name);
        final TextView price = (TextView) view.findViewById(R.id.label_price);
        final ImageView icon = (ImageView) view.findViewById(R.id.iconResource);
        final ImageView currencyType = (ImageView) view.findViewById(R.id.price_type);
        final ImageView infoIcon = (ImageView) view.findViewById(R.id.infoView);
        final ImageView newBuildingIcon = (ImageView) view.findViewById(R.id.newBuildingIcon) ;
        mCountText = (StrokedTextView) view.findViewById(R.id.item_count);

        newBuildingIcon.setVisibility(View.GONE);

        ResourceManager resManager = ServiceLocator.getProfileState().getResourceManager();

        final String type = (String) item.get("type");
        String resName = (String) item.get("name");
        Bitmap bm = null;
        String iconPath = null;
        // priceType 1 shows the dollarsSmall icon and 2 the piastrSmall icon; any other value
        // shows no currency icon.
        int priceType = AndroidHelpers.getIntValue(item.get("priceType"));
        int number = 0;
        int count = 1;
        // A missing count defaults to 1 and is written back, so the map now carries the count the
        // info windows use for countToBuy.
        if (item.containsKey("count"))
            count = AndroidHelpers.getIntValue(item.get("count"));
        else
            item.put("count", count);

        int totalCount = AndroidHelpers.getIntValue(item.get("totalCount"));
        ImageView soldRibbonImage = (ImageView) view.findViewById(R.id.soldRibbonImage);

        // A positive totalCount shows as "x3" for 3 in stock; 0 or less hides the count and shows
        // the sold ribbon image instead.
        if (totalCount > 0) {
            mCountText.setVisibility(View.VISIBLE);
            soldRibbonImage.setVisibility(View.GONE);
            mCountText.setText("x" + String.valueOf(totalCount));
        } else {
            mCountText.setVisibility(View.INVISIBLE);
            soldRibbonImage.setVisibility(View.VISIBLE);
            try {
                soldRibbonImage.setImageBitmap(ServiceLocator.getContentService().getImage("sale/sold_ribbon.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Buildings priced in currency 2 are reduced by the economyBonus percentage and rounded.
        // Price 100 with a bonus of 15 shows 85. actionBuy repeats this formula for the amount it
        // checks and charges, so the two must stay identical.
        price.setText(String.valueOf((type.equals("building") && priceType == 2) ? Math.round(AndroidHelpers.getIntValue(item.get("price")) * (1 - (ServiceLocator.getBonuses().instantBonusValue("economyBonus", null) / 100f))) : AndroidHelpers.getIntValue(item.get("price"))));
        ImageView discountImage = (ImageView) view.findViewById(R.id.image_right_bottom_corner);

        // The "discount" value is appended to "sale/" as an image path; if loading it throws, the
        // badge is hidden.
        if (item.containsKey("discount")) {
            discountImage.setVisibility(View.VISIBLE);
            String suffix = String.valueOf(item.get("discount"));
            try {
                discountImage.setImageBitmap(ServiceLocator.getContentService().getImage("sale/" + suffix));
            } catch (Exception e) {
                discountImage.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }
        } else {
            discountImage.setVisibility(View.INVISIBLE);
        }

        switch (priceType) {
            case 1:
                currencyType.setImageBitmap(ServiceLocator.getContentService().getImage("dollarsSmall.png"));
                break;
            case 2:
                currencyType.setImageBitmap(ServiceLocator.getContentService().getImage("piastrSmall.png"));
                break;
            default:
                currencyType.setImageBitmap(null);
                break;
        }

        // Only buildings can be marked: one that cannot yet be built at the player's level gets
        // the build_lock image in the top-left corner.
        boolean isNew = type.equals("building") ? !ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName((String) item.get("name")) : false;

        if (isNew){
            Bitmap lockBitmap = ServiceLocator.getContentService().getImage("build_lock.png");
            ImageView lockImage = (ImageView) view.findViewById(R.id.image_left_top_corner);
            lockImage.setImageBitmap(lockBitmap);
        }

        String realName = null;

        try {
            if (type != null) {
                // contains() matches both "blueprint" and "blueprint_part"; equals() below splits
                // the two.
                if (type.contains("blueprint")) {
                    BlueprintsManager bpMgr = ServiceLocator.getProfileState().getBlueprintManager();

                    if (!type.equals("blueprint_part")) {
                        bm = bpMgr.createBlueprintShopBitmap(resName, null, false, false);
                        realName = bpMgr.getBlueprintName(resName);
                    } else {
                        BlueprintPart part = bpMgr.getBlueprintPart(resName);
                        // number is the part's index; it goes into the shop bitmap, the short name
                        // and the click listener.
                        number = part.getNumber();
                        // a part is shown and opened through its whole blueprint
                        resName = part.getBlueprintName();
                        bm = bpMgr.createBlueprintShopBitmap(resName, String.valueOf(number), false, false);
                        realName = bpMgr.getBlueprintShortName(resName, number);
                    }
                } else if (type.equals("building")) {
                    realName = Game.getStringById(resName);
                    try {
                        // A null icon stream that makes decoding throw NullPointerException is
                        // printed, and the cell gets a null bitmap.
                        bm = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(resName));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("stat")) {
                    realName = Game.getStringById(resName);
                    // Stat icons follow the pattern "big_<name>.png".
                    iconPath = "big_" + resName + ".png";
                    bm = ServiceLocator.getContentService().getImage(iconPath);
                } else {
                    // Plain resources take their display name and discount-icon file from the
                    // profile's ResourceManager, under "icons/".
                    realName = resManager.resourceName(resName);
                    iconPath = "icons/" + resManager.resourceIconDiscount(resName);
                    bm = ServiceLocator.getContentService().getImage(iconPath);
                }
            }
            icon.setImageBitmap(bm);
        } catch (Exception e) {
            // Any failure while picking the icon is only logged. iconPath is still null for
            // blueprints and buildings, and realName keeps whatever was set before the failure.
            Log.e("Auction", "icon lost: " + iconPath);
        }

        name.setText(realName);
        // Stored on the item map so the purchase code can read the display name back.
        item.put("realName", realName);

        // Info-icon action by type: blueprint windows, building info, certificate info, chest
        // bonus info, resource info for any other type. "stat" gets none, so its info icon does
        // nothing.
        View.OnClickListener listener = null;
        if (type != null) {
            // Captured after the blueprint_part branch may have replaced resName with the whole
            // blueprint name, so a part's info opens that blueprint at part blueprintPartNumber.
            final String resourceName = resName;
            if (type.contains("blueprint")) {
                final int blueprintPartNumber = number;
                final int countToBuy = count;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (type.equals("blueprint"))
                            BlueprintWindow.showWholeBlueprint(resourceName, countToBuy, false);
                        else if (type.equals("blueprint_part"))
                            BlueprintWindow.showBlueprintPart(resourceName, blueprintPartNumber, countToBuy, false);
                    }
                };
            } else if (type.equals("building")) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InfoWindow.show(resourceName, true, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String building;
                        // A "build_" prefix marks a building certificate: substring(6) strips it,
                        // so "build_mill" opens info for "mill". Other certificates open resource
                        // info.
                        if (resourceName.startsWith("build_")) {
                            building = resourceName.substring(6);
                            InfoWindow.show(building, true, true);
                        } else {
                            WindowUtils.showResourceInfo(resourceName);
                        }
                    }
                };
            } else if (type.equals("chest_bonus")) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showChestBonusCraftWindow(resourceName, null, null, WindowUtils.MODE_SHOW_INFO);
                    }
                };
            } else if (!type.equals("stat")) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(resourceName);
                    }
                };
            }
        }

        // The info icon is always shown, even when listener is null.
        infoIcon.setVisibility(View.VISIBLE);
        infoIcon.setOnClickListener(listener);

        RelativeLayout priceLayout = (RelativeLayout) view.findViewById(R.id.layout_price);

        // The price area and the icon both start the same purchase flow with this item map.
        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBuy(item);
            }
        });

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBuy(item);
            }
        });

        view.setPadding(7, 0, 7, 0);

        // cell is still null here, so the inflated view is always returned.
        if (cell == null)
            cell = view;

        // Tagged with resName, which for a blueprint part is the whole blueprint's name.
        cell.setTag(resName);
        return cell;
    }

    /**
     * Purchase flow: save the scroll offset, compute the charged price, run the local checks in
     * order (funds, building limit, resource cap), then ask for confirmation. Only after OK is
     * requestBuy sent; the currency, item and reward are applied locally only when the reply
     * carries a rewardId.
     */
    private void actionBuy(HashMap<String, Object> item) {
        final HashMap<String, Object> data = item;
        final String resName = (String) data.get("name");
        final String resId = String.valueOf(data.get("id"));
        final String type = (String) data.get("type");
        final int priceType = AndroidHelpers.getIntValue(data.get("priceType"));
        int price = AndroidHelpers.getIntValue(data.get("price"));
        HorizontalScrollView scrollView = (HorizontalScrollView) mDialog.findViewById(R.id.horizontalScrollView1);
        // Saved before anything can rebuild the list, so the last addItem call of the rebuild can
        // scroll back near this offset.
        mScrollPosition = scrollView.getScrollX();

        String realName = "";
        if (data.containsKey("realName"))
            realName = String.valueOf(data.get("realName"));

        // Same discount as the price label in getView; this value is checked, shown in the
        // confirmation and later charged.
        final int fPrice = (type.equals("building") && priceType == 2) ? Math.round(price * (1 - (ServiceLocator.getBonuses().instantBonusValue("economyBonus", null) / 100f))) : price;

        // Too little of either currency, or an unknown priceType (checkPrice returns false), shows
        // the not-enough-money alert and stops.
        if (!checkPrice(priceType, fPrice)) {
            WindowUtils.showNotEnoughMoneyAlert(priceType);
            return;
        }
        if (type.equals("building") && !checkBuilding(resName))
            return;

        // Only items typed "resource" are checked against the storage cap; other types skip
        // checkResource.
        if (type.equals("resource") && !checkResource(resName))
            return;
        AlertSingleLayer.OnClickListener okClick = new AlertSingleLayer.OnClickListener() {
            public void onClick() {
                // The server identifies the lot by the item's "id", sent as a string.
                ServiceLocator.getAuctionManager().requestBuy(resId, new AuctionManager.RequestDelegate() {
                    @Override
                    public void onSuccess(Object answer) {
                        HashMap<String, Object> result = (HashMap<String, Object>) answer;
                        if (result != null) {
                            HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                            if (data != null) {
                                // A reply with a fresh pool replaces mItems and mPool and rebuilds
                                // the list at once, and the new end time resets the pool
                                // countdown.
                                if (data.containsKey("pool")) {
                                    HashMap<String, Object> pool = (HashMap<String, Object>) data.get("pool");
                                    long timeEnd = AndroidHelpers.getLongValue(pool.get("timeEnd"));
                                    setPoolTime(timeEnd);
                                    mItems = (ArrayList<HashMap<String, Object>>) pool.get("items");
                                    mPool = pool;
                                    updateItems();
                                }

                                if (data.containsKey("rewardId")) {
                                    String rId = String.valueOf(data.get("rewardId"));
                                    // A reward id already applied under "auction_reward" stops
                                    // here, so the same purchase is never applied or charged
                                    // twice.
                                    if (ServiceLocator.getServerReward().rewardAlreadyApply("auction_reward", rId)) {
                                        return;
                                    }

                                    // The item is applied locally before the money is taken; for
                                    // discounted buildings the economy bonus is also marked as
                                    // used.
                                    ServiceLocator.getProfileState().applyCommonItem(item);

                                    if (type.equals("building") && priceType == 2)
                                        ServiceLocator.getBonuses().onInstantBonusApplied("economyBonus", null);

                                    AlertLayer.showAlert(Game.getStringById(R.string.itemBuying), Game.getStringById(R.string.auction_warehouse_store_text), Game.getStringById(R.string.buttonOkText), null, null, null);

                                    // The deduction uses fPrice, the discounted amount the player
                                    // confirmed, in the item's currency.
                                    if (priceType == 1)
                                        ServiceLocator.getProfileState().applyMoney1(-fPrice);
                                    else if (priceType == 2)
                                        ServiceLocator.getProfileState().applyMoney2(-fPrice);

                                    ArrayList<HashMap<String, Object>> rewardList = new ArrayList<HashMap<String, Object>>();
                                    rewardList.add(item);
                                    // Records the purchase as a pending "auction_reward" under the
                                    // server's reward id; dismissWindow sends pending rewards
                                    // after a successful save.
                                    ServiceLocator.getServerReward().addReward("auction_reward", rId, rewardList);

                                    // Without a pool in the reply, the pool is fetched again so
                                    // the list shows the new stock.
                                    if (!data.containsKey("pool"))
                                        updatePool(true);
                                }
                            }
                        }
                    }

                    // Request failures are ignored: nothing is applied or charged and the window
                    // stays as it was.
                    @Override
                    public void onError() {
                    }
                });
            }
        };

        // The buy button shows fPrice with the dollars_small icon for priceType 1 and piastr_small
        // for any other type.
        AlertSingleLayer.showAlert(
                Game.getStringById(R.string.itemBuying),
                Game.getStringById(R.string.pre_buy_common_alert_text),
                String.format(Game.getStringById(R.string.buy_for_text), fPrice),
                okClick,
                (priceType == 1) ? BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.dollars_small) : BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.piastr_small),
                Game.getStringById(R.string.buttonCancelText),
                null,
                null
        );
    }

    /**
     * Asks the profile whether the negative amount can be applied to the matching currency; any
     * priceType other than 1 or 2 returns false.
     */
    private boolean checkPrice(int priceType, int price) {
        boolean canBuy = false;

        if (priceType == 1)
            canBuy = ServiceLocator.getProfileState().canApplyMoney1(-price);
        else if (priceType == 2)
            canBuy = ServiceLocator.getProfileState().canApplyMoney2(-price);

        return canBuy;
    }

    /**
     * Uses the map controller's maximum-count check for the building and shows the limit alert
     * when it fails.
     */
    private boolean checkBuilding(String resName) {
        if (!ServiceLocator.getMap().getController().checkMaxCount(resName, true)) {
            AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText), CCDirector.sharedDirector().getActivity().getString(R.string.maxLimitBoughtError), CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
            return false;
        }

        return true;
    }

    /**
     * Allows the purchase when the resource has no cap or the player holds fewer than the cap:
     * with a cap of 10, holding 9 passes and holding 10 fails.
     */
    private boolean checkResource(String resName) {
        int maxCount = ServiceLocator.getProfileState().getResourceManager().maxCount(resName);
        // A max_count of 0 means the resource has no cap.
        if (maxCount <= 0 || AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getResourceManager().resourceCount(resName)) < maxCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs from the dialog's dismiss listener, so every close path comes here. It stops the
     * executor and countdown, clears the static flag, and sends pending auction rewards only when
     * saveGame() returns true, then discards the window.
     */
    private void dismissWindow() {
        stopTimer();

        if (mTimer != null)
            mTimer.remove();
        
        // The flag is cleared on the GL thread queue, not right away.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                showed = false;
            }
        });
        
        if(ServiceLocator.getServerReward().rewardExist("auction_reward") && ServiceLocator.getGameService().saveGame())
            ServiceLocator.getServerReward().sendRewards();

        discard();
    }

    /**
     * Needs mPool already set, since it reads "text" and "items" from it. Marks the window as
     * shown first, then builds the layout, fills the list, starts the countdown and shows the
     * dialog.
     */
    private void createLocalDialog(String tittle, final String infoText, int timeToEnd) {
        showed = true;
        dialog().setContentView(R.layout.auction_view);
        // Routes every dismissal, whether by the close button, the timer or a server error,
        // through dismissWindow.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissWindow();
            }
        });

        Button but_close = (Button)dialog().findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Same view id as mBuyList below; addItem counts children through this field and adds
        // cells through the other.
        mResourcesLayout = (LinearLayout) dialog().findViewById(R.id.buy_set_list);
        mArrowLayout = (RelativeLayout) dialog().findViewById(R.id.arrowLayout);
        mArrowLayout.setVisibility(View.INVISIBLE);

        TextView title = (TextView) dialog().findViewById(R.id.buy_set_title);
        infoView = (TextView) dialog().findViewById(R.id.buy_set_text);

        if (tittle != null) {
            title.setText(tittle);
        }

        mText = infoText;

        // A "text" in the pool takes precedence over the caller's info text.
        if (mPool.containsKey("text")) {
            String status = String.valueOf(mPool.get("text"));
            infoView.setText(status);
        } else {
            if (infoText != null)
                infoView.setText(infoText);
        }

        mBuyList = (LinearLayout) dialog().findViewById(R.id.buy_set_list);
        mItems = (ArrayList<HashMap<String, Object>>) mPool.get("items");

        // The list is filled before mTimerTxt is looked up and the countdown started, so the first
        // cells appear before the timer runs.
        updateItems();

        mTimerTxt = (TextView) dialog().findViewById(R.id.timer);
        // timeToEnd drives the window's own lifetime; the displayed countdown uses mPoolTime
        // instead.
        setupTimer(timeToEnd);

        dialog().show();
    }

    /**
     * Re-requests the pool for the current event and auction. An "error" reply stops the countdown
     * and closes the window. A "data" reply replaces the pool, end time, info text and items,
     * rebuilding the list only when needUpdateItems is true. A reply with neither closes the
     * window, and a null reply shows the network error.
     */
    private void updatePool(final boolean needUpdateItems) {
        ServiceLocator.getAuctionManager().requestPool(mEventId, mAuctionId, new AuctionManager.RequestDelegate() {
            @Override
            public void onSuccess(Object answer) {
                HashMap<String, Object> result = (HashMap<String, Object>) answer;
                if (result != null) {
                    if (result.containsKey("error")) {
                        if (mTimer != null)
                            mTimer.stop();

                        // instance is set in createLandScapeDialog before any request, so this
                        // dismiss happens whenever the window exists.
                        if (instance != null)
                            dialog().dismiss();
                    } else if (result.containsKey("data")) {
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                        if (data != null) {
                            mPool = (HashMap<String, Object>) data.get("pool");
                            if (mPool != null) {
                                long timeEnd = AndroidHelpers.getLongValue(mPool.get("timeEnd"));
                                setPoolTime(timeEnd);

                                if (mPool.containsKey("text")) {
                                    infoView.setText(String.valueOf(mPool.get("text")));
                                } else {
                                    if (mText != null)
                                        infoView.setText(mText);
                                }

                                mItems = (ArrayList<HashMap<String, Object>>) mPool.get("items");
                                if (needUpdateItems)
                                    updateItems();
                            }
                        }
                    } else {
                        // Reached when the reply has neither "error" nor "data"; the dismiss is
                        // posted to the GL view so it runs on the UI thread.
                        if (!result.containsKey("data")) {
                            try {
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (instance != null)
                                            dialog().dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    AuctionManager.showNetworkError();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Unpacks the constructor arguments and either uses the given pool or fetches one. On the
     * fetch path the dialog is built only after a successful reply containing a pool; an error, a
     * missing pool or a failed request shows nothing and leaves the static flag unset.
     */
    @Override
    public void createLandScapeDialog() {
        String title = mParams.title;
        String text = mParams.text;
        HashMap<String, Object> pool = mParams.pool;
        int timeToEnd = mParams.timeToEnd;
        int eventId = mParams.eventId;
        String auctionId = mParams.auctionId;

        instance = this;
        mEventId = AndroidHelpers.getIntValue(eventId);
        // String.valueOf turns a null auctionId into the text "null"; this first request passes
        // the raw auctionId, while updatePool later passes mAuctionId.
        mAuctionId = String.valueOf(auctionId);

        if (pool == null) {
            ServiceLocator.getAuctionManager().requestPool(mEventId, auctionId, new AuctionManager.RequestDelegate() {
                @Override
                public void onSuccess(Object answer) {
                    HashMap<String, Object> result = (HashMap<String, Object>) answer;
                    if (result != null) {
                        if (!result.containsKey("error")) {
                            if (result.containsKey("data")) {
                                HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                                if (data != null) {
                                    mPool = (HashMap<String, Object>) data.get("pool");
                                    if (mPool != null) {
                                        long timeEnd = AndroidHelpers.getLongValue(mPool.get("timeEnd"));
                                        setPoolTime(timeEnd);

                                        createLocalDialog(title, text, timeToEnd);
                                    }
                                }
                            }
                        }
                    } else {
                        AuctionManager.showNetworkError();
                    }
                }

                @Override
                public void onError() {
                }
            });
        } else {
            mPool = pool;
            long timeEnd = AndroidHelpers.getLongValue(pool.get("timeEnd"));
            setPoolTime(timeEnd);

            createLocalDialog(title, text, timeToEnd);
        }
    }

    /**
     * A positive timeEnd is seconds from now, so 90 gives now plus 90 000 ms. Otherwise the active
     * event's end, in epoch seconds, is used, or the current time when there is no such event,
     * which makes the next timer tick refresh the pool again.
     */
    private void setPoolTime(long timeEnd) {
        if (timeEnd <= 0) {
            Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
            if (event != null)
                mPoolTime = event.timeEnd() * 1000L;
            else
                mPoolTime = System.currentTimeMillis();
        } else
            mPoolTime = timeEnd * 1000L + System.currentTimeMillis();
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener then runs dismissWindow.
     */
    private void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Each SimpleTimer update hops to the UI thread. It closes the window when the timer reaches
     * 0, refreshes the pool once mPoolTime has passed (unless the auction manager's block window
     * is showing), and shows the seconds left until mPoolTime. A failed refresh leaves mPoolTime
     * in the past, so every later tick asks again.
     */
    private void setupTimer(int timeToEnd) {
        mTimer = new SimpleTimer(timeToEnd, true, new SimpleTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mTimer != null) {
                            if (mTimer.getTimer() == 0) {
                                dialog().dismiss();
                            }

                            if (mPoolTime <= System.currentTimeMillis() && !ServiceLocator.getAuctionManager().blockWindowIsShow()) {
                                updatePool(true);
                            }

                            // Whole seconds until the pool expires: 65 400 ms left shows as 65
                            // seconds through Helpers.timeStrSecond.
                            int timer = AndroidHelpers.getIntValue((mPoolTime - System.currentTimeMillis()) / 1000);
                            mTimerTxt.setText(Helpers.timeStrSecond(timer));
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                actionCancel();
            }
        });
    }

    /**
     * Looks up both arrows, binds their click handlers and greys the left arrow. It also adds a
     * touch listener that re-tints the arrows from the scroll offset at each touch event; that
     * listener returns false, so the scroll view still scrolls.
     */
    private void setArrow() {
        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    actionArrowLeft(scrollView, mArrowLeft, mArrowRight, mResourcesLayout);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    actionArrowRight(scrollView, mArrowLeft, mArrowRight, mResourcesLayout);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        mArrowLeft.setColorFilter(filter);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mResourcesLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= (mResourcesLayout.getChildAt(0).getWidth() * mResourcesLayout.getChildCount())) {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Snaps left to a cell boundary. With 200 px cells, scrollX 450 goes to 400, scrollX 400 goes
     * to 200, and 0 stays put. It then greys whichever arrow points past an end. The parameters
     * carry the same names as the fields, and callers pass those fields.
     */
    private void actionArrowLeft(final HorizontalScrollView scrollView, ImageView mArrowLeft, ImageView mArrowRight, LinearLayout mResourcesLayout) {
        int scrollX = scrollView.getScrollX();

        if (mResourcesLayout.getChildCount() > 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

            int view_width = mResourcesLayout.getChildAt(0).getWidth();
            // Distance past the last cell boundary: the part of the current cell that has scrolled
            // out on the left.
            int current_pos = scrollX % view_width;

            if (current_pos != 0) {
                scrollView.scrollTo(scrollX - current_pos, scrollView.getScrollY());
            } else {
                if (scrollX != 0)
                    scrollView.scrollTo(scrollX - view_width, scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= view_width * mResourcesLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps right to the next cell boundary: with 200 px cells, scrollX 450 moves by 50 to 500 and
     * scrollX 400 moves by 200 to 600. The scroll view clamps at its end, and the arrows are
     * re-tinted from the resulting offset.
     */
    private void actionArrowRight(final HorizontalScrollView scrollView, ImageView mArrowLeft, ImageView mArrowRight, LinearLayout mResourcesLayout) {
        int scrollX = scrollView.getScrollX();

        if (mResourcesLayout.getChildCount() > 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

            int view_width = mResourcesLayout.getChildAt(0).getWidth();
            int current_pos = view_width - scrollX % view_width;

            if (current_pos != 0) {
                scrollView.scrollTo(scrollX + current_pos, scrollView.getScrollY());
            } else {
                if (scrollX != 0)
                    scrollView.scrollTo(scrollX + view_width, scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= view_width * mResourcesLayout.getChildCount() - 3) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them.
     */
    private class Params{
        public String title;
        public String text;
        public HashMap<String, Object> pool;
        public int timeToEnd;
        public int eventId;
        public String auctionId;

        public Params(String title, String text, HashMap<String, Object> pool, int timeToEnd, int eventId, String auctionId){
            this.title = title;
            this.text = text;
            this.pool = pool;
            this.timeToEnd = timeToEnd;
            this.eventId = eventId;
            this.auctionId = auctionId;
        }
    }
}
