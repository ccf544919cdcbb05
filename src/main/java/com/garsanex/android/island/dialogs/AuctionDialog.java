/*
 * Shows a modal auction window for one server pool, lists its items as cells in a horizontally
 * scrolling row, lets the player buy an item with one of two currencies, and shows a countdown to
 * the pool's end. The static show() checks an open flag and the connection, then the private
 * constructor loads the pool through the level manager (or takes a given map); both paths call
 * setEndTime and then setupDialog. setupDialog builds the Dialog, fills the cell row and starts a
 * CountdownTimer whose ticks update the timer text and reload the pool once endTime has passed. A
 * purchase goes through a confirmation dialog, a server call, local currency deduction and an
 * inventory reward entry. The pool map, item list, endTime and the scheduled executor are shared
 * by these paths; dismissal stops the executor and timer and clears the open flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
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

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.events.AuctionPoolClient;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class AuctionDialog {

    /**
     * Guard that keeps a second window from opening: show() returns early while it is true. It is
     * set in setupDialog, so it stays false while the pool is still loading, and it is cleared
     * from onDismissed.
     */
    private static boolean isOpen = false;

    /**
     * Absolute end of the pool in epoch milliseconds, written only by setEndTime; each countdown
     * tick compares it with the current time and shows the difference.
     */
    private long endTime;
    /**
     * Pool id and key are kept so that refreshPool can repeat the same loadPool request.
     */
    private int poolId;
    private String auctionKey;

    /**
     * Server pool map; the keys read are "timeEnd", "items" and "text". It is replaced on every
     * successful load and on every purchase response that carries a pool.
     */
    private HashMap<String, Object> pool;
    /**
     * Each entry is a map read by createItemView and buyItem (name, type, price, priceType,
     * totalCount, id, optional count and discount); createItemView also writes "count" and
     * "realName" back into the same map.
     */
    private ArrayList<HashMap<String, Object> > items;

    private Dialog dialog;

    TextView timerText;
    private TextView descriptionText;
    /**
     * Reassigned in every createItemView call, so after a fill it refers to the counter of the
     * last cell created.
     */
    private StrokedTextView itemCount;

    private LinearLayout itemContainer;
    private String description;

    /**
     * Volatile because the timer's own thread reads it in onTick while other code replaces or
     * finishes it.
     */
    private volatile CountdownTimer countdown;

    /**
     * Index of the next item to add as a cell; fillItems resets it to 0 and each addNextItem call
     * increments it.
     */
    private int currentIndex = 0;
    private volatile boolean isBusy = false;
    /**
     * setupDialog assigns both this field and itemContainer from the same layout id, so cells
     * added to itemContainer are counted by buySetList.getChildCount().
     */
    private LinearLayout buySetList = null;
    private RelativeLayout arrowLayout;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Horizontal scroll offset saved by buyItem just before a purchase; addNextItem restores it
     * once the refilled row is complete.
     */
    private int scrollPosition = 0;

    /**
     * Single-thread executor that adds the cells beyond the first five, one every 300 ms; a new
     * one is created by each fillItems that has items left over.
     */
    private ScheduledThreadPoolExecutor refreshExecutor;

    /**
     * Only sets up the dialog once a pool map is available. With a null pool the load runs
     * asynchronously, and the window appears only if the response has no "error" key, does have
     * "data", and that data holds a non-null "pool". A null response shows the network error; the
     * failure callback does nothing, so no window opens then.
     */
    private AuctionDialog(final String title, final String text, final HashMap<String, Object> pool,
                          final int countdownSeconds, int poolId, String key) {
        this.poolId = CommonUtils.toInt(poolId);
        this.auctionKey = String.valueOf(key);
        if(pool == null) {
            //Загрузим данные через сервис...
            ServiceLocator.getLevelManager().loadPool(this.poolId, key, new AuctionPoolClient.AuctionCallback() {
                @Override
                public void onFailure() {
                }
                @Override
                public void onSuccess(Object data) {

                    // Expected response shape is {data: {pool: {timeEnd, items, text}}}.
                    HashMap<String, Object> info = (HashMap<String, Object>) data;
                    if(info != null) {
                        if(!info.containsKey("error") && info.containsKey("data")) {

                            Object data2 = info.get("data");
                            HashMap<String, Object> info2 = (HashMap<String, Object>) data2;
                            if(info2 != null) {

                                AuctionDialog.this.pool = (HashMap<String, Object>)info2.get("pool");
                                if(AuctionDialog.this.pool != null) {
                                    // timeEnd is read as seconds left; setEndTime turns it into an
                                    // absolute time.
                                    long timeEnd = CommonUtils.toLong(AuctionDialog.this.pool.get("timeEnd"));
                                    setEndTime(timeEnd);
                                    setupDialog(title, text, countdownSeconds);
                                }
                            }
                        }
                    }
                    else {
                        AuctionPoolClient.showNetworkError();
                    }

                }
            });
        }
        else {
            // With a ready pool map the dialog is built at once, with no network request.
            this.pool = pool;
            long timeEnd = CommonUtils.toLong(this.pool.get("timeEnd"));
            setEndTime(timeEnd);
            setupDialog(title, text, countdownSeconds);
        }

    }

    /**
     * Returns silently if a window is already open, and shows the network error if the save
     * manager reports no connection. Otherwise construction is wrapped in a Runnable and handed to
     * post, so the constructor does not run inside this call.
     */
    public static void show(final String title, final String text, final int countdownSeconds, int poolId, String key) {
        if(isOpen)
            return;

        if(!ServiceLocator.getSaveManager().isConnected()) {
            AuctionPoolClient.showNetworkError();
            return;
        }

        c.h().f().post(new Runnable() {
            public void run() {
                new AuctionDialog(title, text, null, countdownSeconds, poolId, key);
            }
        });
    }

    /**
     * shutdownNow drops any pending tick and stops future ones; exceptions are only printed. The
     * field keeps pointing at the stopped executor until fillItems replaces it.
     */
    private void stopRefresh() {
        if(refreshExecutor != null) {
            try {
                refreshExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds the cell row from items: it adds up to five cells at once and then one more every
     * 300 ms. Example with 8 items: cells 0 to 4 are added at once, cells 5, 6 and 7 at 300, 600
     * and 900 ms, and the tick at 1200 ms finds currentIndex equal to 8 and takes the final branch
     * of addNextItem, which stops the executor and restores the scroll.
     */
    private void fillItems() {
        // The old executor is stopped before the row is cleared, so a pending tick from an earlier
        // fill cannot add a cell from the old list to the new row.
        stopRefresh();
        itemContainer.removeAllViews();

        currentIndex = 0;

        currentIndex = 0;
        // The loop ends because addNextItem increments currentIndex on each call.
        while (currentIndex < this.items.size() && currentIndex < 5) {
            addNextItem();
        }

        // An executor is scheduled only when more than five items exist; otherwise the final
        // branch of addNextItem never runs for this fill.
        if(currentIndex < items.size()) {
            refreshExecutor = new ScheduledThreadPoolExecutor(1);
            refreshExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The executor thread only passes addNextItem to post; it does not touch the
                    // views itself.
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            addNextItem();
                        }
                    });
                }
            }, 300, 300, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Adds the cell for items[currentIndex], or, once the index has passed the end of the list,
     * finishes the fill by stopping the executor, restoring the saved scroll offset and greying
     * out whichever arrow points past an end.
     */
    private void addNextItem() {

        if (currentIndex < items.size()) {

            // The count is read before the new cell is added, so the arrows become visible when
            // the sixth cell is added (five cells already present).
            if (buySetList.getChildCount() < 5) {
                arrowLayout.setVisibility(View.INVISIBLE);
            } else {
                arrowLayout.setVisibility(View.VISIBLE);
            }

            View cell = createItemView(items.get(currentIndex));
            if (cell != null) {
                itemContainer.addView(cell);
            }

            // Runs for every cell added; it rebinds the arrow listeners and greys out the left
            // arrow again.
            setupArrows();

        } else {
            stopRefresh();

            try
            {
                HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);

                if(scrollView != null) {
                    // Offsets 0 to 2 snap back to the start; anything larger scrolls to two pixels
                    // past the saved offset, e.g. saved 300 gives 302.
                    if(scrollPosition < 3)
                        scrollView.scrollTo(0, 0);
                    else
                        scrollView.scrollTo(scrollPosition + 2, 0);
                }

                // Arrow tinting follows the same rule as the touch listener: a saturation-0 colour
                // matrix greys out the left arrow at offset 0, and the right arrow once the
                // visible right edge reaches cell width times cell count.
                if(scrollView.getChildCount() > 0 ) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                    int oneCellWidth = buySetList.getChildAt(0).getWidth();
                    int currentScrollX = scrollView.getScrollX();
                    int fullCellWidth = oneCellWidth - (currentScrollX) % oneCellWidth;
                    if(scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(filter);
                        rightArrow.setColorFilter(null);
                    }
                    else if(scrollView.getScrollX() + scrollView.getWidth() >= oneCellWidth * buySetList.getChildCount()) {
                        rightArrow.setColorFilter(filter);
                        leftArrow.setColorFilter(null);
                    }
                    else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }



            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        // Runs on both branches, so after the final branch the index lies past the end and any
        // later call takes that branch again.
        currentIndex++;

    }

    /**
     * Inflates one auction_cell view for an item map and fills it with name, icon, price, currency
     * icon, stock count or a sold ribbon, an optional sale badge and a lock overlay. Clicking the
     * price area or the icon starts buyItem for this item, and the info icon opens a window chosen
     * by item type. The item map is changed in place: "count" defaults to 1 and "realName" is
     * stored.
     */
    public View createItemView(HashMap<String, Object> item) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.auction_cell, null, false);

        TextView nameLabel = (TextView) content
                .findViewById(R.id.label_name);
        TextView priceLabel = (TextView) content
                .findViewById(R.id.label_price);
        ImageView icon = (ImageView) content
                .findViewById(R.id.iconResource);
        ImageView priceIcon = (ImageView) content
                .findViewById(R.id.price_type);
        ImageView infoIcon = (ImageView) content
                .findViewById(R.id.infoView);
        ImageView newBuildingIcon = (ImageView)content.findViewById(R.id.newBuildingIcon);
        itemCount = (StrokedTextView)content.findViewById(R.id.item_count);
        newBuildingIcon.setVisibility(View.GONE);
        final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        String name = (String) item.get("name");
        final String type = (String) item.get("type");
        int price = 0;
        int totalCount = CommonUtils.toInt(item.get("totalCount"));
        int priceType = CommonUtils.toInt(item.get("priceType"));
        int count = 0;
        if (item.containsKey("count")) {
            count = CommonUtils.toInt(item.get("count"));
        } else {
            count = 1;
            item.put("count", count);
        }

        ImageView soldRibbon = (ImageView)content.findViewById(R.id.soldRibbonImage);
        // A positive stock shows as "x" plus the number, e.g. totalCount 3 gives "x3"; zero or
        // less hides the counter and shows the sold ribbon.
        if(totalCount > 0)
        {
            itemCount.setVisibility(View.VISIBLE);
            soldRibbon.setVisibility(View.GONE);
            itemCount.setText("x" + String.valueOf(totalCount));
        }
        else
        {
            itemCount.setVisibility(View.INVISIBLE);
            soldRibbon.setVisibility(View.VISIBLE);
            try
            {
                soldRibbon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("sale/sold_ribbon.png"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        price = CommonUtils.toInt(item.get("price"));

        // A building priced in currency 2 shows the economy-bonus price, round(price * (1 - bonus
        // / 100)); e.g. price 200 with bonus 25 gives 200 * 0.75 = 150. buyItem uses the same
        // formula, so the shown price matches the charged price.
        if (type.equals("building") && priceType == 2) {
            float economyBonus = ServiceLocator.getServerStore().getBonus("economyBonus", null);
            float koefficient = (float) (1 - economyBonus/100f);
            priceLabel.setText(String.valueOf(Math.round(price * koefficient)));
        } else {
            priceLabel.setText(String.valueOf(price));
        }

        ImageView saleIcon = (ImageView)content.findViewById(R.id.image_right_bottom_corner);


        // The discount value is used as a file name under "sale/"; if loading it throws, the badge
        // is hidden again.
        if(item.containsKey("discount")) {
            saleIcon.setVisibility(View.VISIBLE);
            String discount = String.valueOf(item.get("discount"));

            try {
                Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("sale/" + discount);
                saleIcon.setImageBitmap(bitmap);
            } catch (Exception ex) {
                saleIcon.setVisibility(View.INVISIBLE);
                ex.printStackTrace();
            }
        }
        else {
            saleIcon.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmap = null;

        // Currency 1 gets the dollar icon and currency 2 the piastre icon; any other value passes
        // null to setImageBitmap.
        switch(priceType){
            case 1:
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("dollarsSmall.png");
                break;
            case 2:
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("piastrSmall.png");
                break;
        }

        priceIcon.setImageBitmap(bitmap);
        boolean limitReached = false;
        // A building that is not yet unlocked only gets a lock image in the top-left corner;
        // buying is still checked separately by canBuyMore in buyItem.
        if (type.equals("building")) {
            boolean canBuyBuilding = ServiceLocator.getMapController().getBuildingLimits().isUnlocked((String) item.get("name"));

            if (!canBuyBuilding) {
                limitReached = true;
            }
        }

        if (limitReached) {
            Bitmap build_lock_image = ServiceLocator.getAssetLoader().loadBitmap("build_lock.png");
            ImageView overlay = (ImageView)content.findViewById(R.id.image_left_top_corner);
            overlay.setImageBitmap(build_lock_image);
        }

        // Title and icon depend on type. A blueprint part is resolved through its entry to the
        // base blueprint name and part number, and name is overwritten with the base name; a whole
        // blueprint uses the name directly; a building uses the localized name and its icon
        // stream; a stat loads "big_<name>.png"; any other type uses the resource manager's title
        // and icon under "icons/".
        int part = 0;
        String realName = null;
        Bitmap ic = null;
        String imageName = null;
        try {
            if (type != null) {
                if (type.contains("blueprint")) {
                    BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
                    if(type.equals("blueprint_part")) {
                        BlueprintEntry blueprintEntry = blueprintManager.getEntry(name);
                        part = blueprintEntry.getPart();
                        name = blueprintEntry.getName();
                        ic = blueprintManager.getIcon(name, String.valueOf(part), false, false);
                        realName = blueprintManager.getPartTitle(name, part);
                    }
                    else {
                        ic = blueprintManager.getIcon(name, null, false, false);
                        realName = blueprintManager.getTitle(name);
                    }
                } else if (type.equals("building")) {
                    realName = IslandGameController.getLocalizedName(name);
                    try {
                        ic = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(name));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("stat")) {
                    realName = IslandGameController.getLocalizedName(name);
                    imageName = "big_" + name + ".png";
                    ic = ServiceLocator.getAssetLoader().loadBitmap(imageName);
                }else {
                    realName = resourceManager.getTitle(name);
                    imageName = "icons/" + resourceManager.getIconName(name);
                    ic = ServiceLocator.getAssetLoader().loadBitmap(imageName);
                }
            }

            icon.setImageBitmap(ic);


        } catch (Exception ex) {
            Log.e("Auction", "icon lost: " + imageName);
        }

        nameLabel.setText(realName);
        // Stored so that buyItem can read the display title from the same map.
        item.put("realName", realName);

        // A stat gets no listener, so its info icon stays visible but a null listener is set.
        View.OnClickListener infoClickListener = null;

        if (type != null) {

            if (type.contains("blueprint")) {
                // Copies for the listener; for blueprint parts, name here is already the base
                // blueprint name.
                final String fName = name;
                final int fCount = count;
                final int fPart = part;
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(type.equals("blueprint")) {
                            BlueprintWindow.show(fName, fCount, false);
                        }
                        else if(type.equals("blueprint_part")) {
                            BlueprintWindow.show(fName, fPart, fCount, false);
                        }

                    }
                };

            } else if (type.equals("stat")) {
                // stats have no info window
            } else if (type.equals("building")) {
                final String fName = name;
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoWindow.show(fName, true, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                final String fName = name;
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Certificate names with the "build_" prefix open the building window for
                        // the name without its first six characters, e.g. "build_tower" opens
                        // "tower".
                        if (fName.startsWith("build_")) {

                            BuildingInfoWindow.show(fName.substring(6), true, true);
                        } else {
                            WindowUtils.showItemInfo(fName);
                        }
                    }
                };
                //chest_bonus
            } else if (type.equals("chest_bonus")) {
                final String fName = name;
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showChestBonusDialog(fName, null, null, 3);

                    }
                };
            } else {
                final String fName = name;
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(fName);
                    }
                };
            }
        }
        infoIcon.setVisibility(View.VISIBLE);
        infoIcon.setOnClickListener(infoClickListener);

        RelativeLayout price_layout = (RelativeLayout) content.findViewById(R.id.layout_price);

        price_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buyItem(item);
            }
        });

        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buyItem(item);
            }
        });

        // setPadding takes raw pixels, so the gap between cells does not scale with screen
        // density.
        content.setPadding(7, 0, 7, 0);

        // The tag is the possibly resolved name, not the raw item name, for blueprint parts.
        content.setTag(name);

        return content;
    }

    /**
     * Runs checks in order (affordable, building limit, resource availability) and only then shows
     * a confirmation dialog; the server is called only when the player confirms. An unaffordable
     * price shows the not-enough-money dialog, a building limit shows canBuyMore's warning, and a
     * missing resource returns with no message.
     */
    private void buyItem(HashMap<String, Object> item)
    {
        final String name = (String) item.get("name");
        final String id = String.valueOf(item.get("id"));
        final String type = (String) item.get("type");
        int priceType = CommonUtils.toInt(item.get("priceType"));
        int price = CommonUtils.toInt(item.get("price"));

        HorizontalScrollView  scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);
        // Saved so that the refill after a purchase can put the row back at the same offset.
        scrollPosition = scrollView.getScrollX();
        final String realName = item.containsKey("realName") ?  String.valueOf(item.get("realName")) : null;
        final HashMap<String, Object> finalItem = item;
        // Same discount as in createItemView, so finalPrice and the button text use the price the
        // cell showed.
        if (type.equals("building") && priceType == 2) {
            float economyBonus = ServiceLocator.getServerStore().getBonus("economyBonus", null);
            float koefficient = (float) (1 - economyBonus/100f);
            price = Math.round(price * koefficient);
        }

        final int finalPrice = price;

        if(!canAfford(priceType, price)) {
            WindowUtils.showNotEnoughMoneyDialog(priceType);
            return;
        }

        if (type.equals("building")) {
            if (!canBuyMore(name)) {
                return;
            }
        }

        if (type.equals("resource"))
        {
            if (!isAvailable(name))
            {
                return;
            }
        }




        // On confirmation, sends the item id to buyPoolItem. The response {data: {pool?,
        // rewardId?}} is handled in two independent parts: a returned pool replaces pool, items
        // and endTime and refills the row, and a returned rewardId completes the purchase locally.
        CountdownDialog.Callback actionClick = new CountdownDialog.Callback() {
            @Override
            public void onAction() {

                ServiceLocator.getLevelManager().buyPoolItem(id, new AuctionPoolClient.AuctionCallback() {
                    @Override
                    public void onFailure() {
                    }
                    @Override
                    public void onSuccess(Object data) {

                        HashMap<String, Object> info = (HashMap<String, Object>) data;
                        if(info != null) {

                            HashMap<String, Object> info2 = (HashMap<String, Object>)info.get("data");

                            if(info2 != null) {

                                if(info2.containsKey("pool")) {
                                    HashMap<String, Object> pool = (HashMap<String, Object>)info2.get("pool");
                                    long timeEnd = CommonUtils.toLong(pool.get("timeEnd"));
                                    setEndTime(timeEnd);
                                    items = (ArrayList<HashMap<String, Object>>) pool.get("items");
                                    AuctionDialog.this.pool = pool;
                                    fillItems();
                                }

                                if(info2.containsKey("rewardId")) {
                                    String awardId = String.valueOf(info2.get("rewardId"));

                                    // The reward id is processed only once: if an "auction_reward"
                                    // with this id is already in the inventory, no purchase is
                                    // registered and no currency is deducted.
                                    if(!ServiceLocator.getInventoryController().hasReward("auction_reward", awardId)) {
                                        ServiceLocator.getUserProfile().registerPurchase(finalItem);

                                        if (type.equals("building") && priceType == 2) {
                                            // The economy bonus is consumed only for the
                                            // discounted case (building paid in currency 2),
                                            // matching the price computation above.
                                            ServiceLocator.getServerStore().consumeBonus("economyBonus", null);
                                        }


                                        String storeMsg = IslandGameController.getString(R.string.auction_warehouse_store_text);

                                        final int fPriceType = priceType;
                                        MessageDialog.show(
                                                IslandGameController.getString(R.string.itemBuying),
                                                storeMsg,
                                                IslandGameController.getString(R.string.buttonOkText),
                                                null, null, null
                                        );

                                        // The discounted finalPrice is deducted as a negative
                                        // amount from the matching currency; other currency types
                                        // deduct nothing.
                                        if (fPriceType == 1) {
                                            ServiceLocator.getUserProfile().addMoney((long) -finalPrice);
                                        } else if (fPriceType == 2) {
                                            ServiceLocator.getUserProfile().addPiastres((long) -finalPrice);
                                        }

                                        ArrayList<HashMap<String, Object>> awardItems = new ArrayList<HashMap<String, Object>>();
                                        awardItems.add(finalItem);
                                        // The bought item map, including its count and realName,
                                        // becomes the single entry of the reward stored under this
                                        // id.
                                        ServiceLocator.getInventoryController().addReward("auction_reward", awardId, awardItems);


                                        // When the response carried no new pool, the pool is
                                        // reloaded and the row refilled so that stock counts match
                                        // the server.
                                        if(!info2.containsKey("pool")) {
                                            refreshPool(true);
                                        }
                                    }



                                }
                            }
                        }

                    }
                });
            }
        };

        String title = IslandGameController.getString(R.string.itemBuying);
        String message = IslandGameController.getString(R.string.pre_buy_common_alert_text);
        // The button text is formatted with the already discounted price.
        String actionText = String.format(IslandGameController.getString(R.string.buy_for_text), price);
        String cancelText = IslandGameController.getString(R.string.buttonCancelText);

        Bitmap buyDialogIcon = null;
        // Any currency type other than 1 gets the piastre icon here, while the cell shows no icon
        // for unknown types.
        if (priceType == 1) {
            buyDialogIcon = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.dollars_small);
        } else {
            buyDialogIcon = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.piastr_small);
        }


        CountdownDialog.show(
                title, message, actionText, actionClick,
                buyDialogIcon,
                cancelText, null, null);
    }

    /**
     * Checks affordability by asking whether adding the negated price is allowed. Unknown currency
     * types return false, so such items can never be bought.
     */
    private boolean canAfford(int priceType, int price) {
        if(priceType == 1)
            return ServiceLocator.getUserProfile().canAddMoney((long) -price);
        else if(priceType == 2)
            return ServiceLocator.getUserProfile().canAddPiastres(-price);

        return false;
    }

    /**
     * Asks the building limits whether one more can be bought; when not, shows the max-limit
     * warning and returns false.
     */
    private boolean canBuyMore(String name) {
        boolean canBuyBuilding = ServiceLocator.getMapController().getBuildingLimits().canBuy(name, true);
        if (!canBuyBuilding) {

            String message = c.h().b().getString(R.string.maxLimitBoughtError);

            MessageDialog.show(c.h().b().getString(R.string.warningTitleText),
                    message, c.h().b().getString(R.string.buttonCloseText), null);

            return false;
        }

        return true;
    }


    /**
     * True when the owned count is at least the required count; e.g. owning 2 with 5 required
     * returns false. No message is shown on false.
     */
    private boolean isAvailable(String name) {
        int count = CommonUtils.toInt(ServiceLocator.getUserProfile().getResourceManager().getCount(name));
        int required = ServiceLocator.getUserProfile().getResourceManager().getRequiredCount(name);
        if (count < required) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs from the dismiss listener for every way the window closes. It stops the cell executor
     * and finishes the timer, clears the open flag through a Runnable passed to a(), and, if
     * auction rewards are waiting and the game controller is ready, shows them.
     */
    private void onDismissed()
    {
        stopRefresh();

        if(countdown != null) {
            countdown.finish();
        }

        c.h().f().a(
            new Runnable() {

                public void run() {
                    AuctionDialog.isOpen = false;
                }
            });
        if(ServiceLocator.getInventoryController().hasRewards("auction_reward")) {
            if((ServiceLocator.getGameController().isReady())) {

                ServiceLocator.getInventoryController().showRewards();
            }
        }
    }

    /**
     * Builds the dialog and wires it up; the order matters because fillItems calls addNextItem,
     * which reads buySetList, arrowLayout and dialog, so those must be set first. The countdown is
     * started only after timerText is assigned, because each tick writes to it.
     */
    private void setupDialog(final String title, final String text, final int countdownSeconds) {

        // Set here, once the pool has loaded, which is what keeps show() from opening a second
        // window from now on.
        isOpen = true;
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.auction_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                AuctionDialog.this.onDismissed();
            }
        });


        Button closeBut = (Button)dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        buySetList = (LinearLayout) dialog.findViewById(R.id.buy_set_list);
        arrowLayout = (RelativeLayout)dialog.findViewById(R.id.arrowLayout);
        arrowLayout.setVisibility(View.INVISIBLE);

        TextView titleText = (TextView) dialog.findViewById(R.id.buy_set_title);
        descriptionText = (TextView) dialog.findViewById(R.id.buy_set_text);
        if (title != null) {
            titleText.setText(title);
        }

        // Kept as a fallback for refreshPool when a reloaded pool has no "text".
        description = text;

        // The pool's own "text" takes precedence over the caller's text.
        if (pool.containsKey("text")) {
            Object poolDescription = pool.get("text");
            descriptionText.setText(String.valueOf(poolDescription));
        } else {
            if (text != null) {
                descriptionText.setText(text);
            }
        }

        itemContainer = (LinearLayout) dialog.findViewById(R.id.buy_set_list);
        items = (ArrayList<HashMap<String, Object>>) this.pool.get("items");
        fillItems();

        timerText = (TextView) dialog.findViewById(R.id.timer);
        startCountdown(countdownSeconds);

        dialog.show();

    }

    /**
     * Reloads the pool with the stored id and key. A null response shows the network error; an
     * "error" key stops the countdown and dismisses; "data" replaces pool, endTime, description
     * text and items, and rebuilds the row when refill is true. A response with neither key
     * dismisses through a posted Runnable.
     */
    private void refreshPool(final boolean refill) {

        ServiceLocator.getLevelManager().loadPool(this.poolId, auctionKey, new AuctionPoolClient.AuctionCallback() {
            @Override
            public void onFailure() {
            }
            @Override
            public void onSuccess(Object data) {

                HashMap<String, Object> info = (HashMap<String, Object>) data;
                if(info != null) {

                    if(info.containsKey("error")) {
                        if (countdown != null) {
                            countdown.stop();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    else if(info.containsKey("data")) {
                        Object data2 = info.get("data");
                        HashMap<String, Object> info2 = (HashMap<String, Object>) data2;

                        if(info2 != null) {

                            // A data map with no "pool" sets the field to null and leaves the rest
                            // unchanged.
                            AuctionDialog.this.pool = (HashMap<String, Object>)info2.get("pool");
                            if(AuctionDialog.this.pool != null) {
                                long timeEnd = CommonUtils.toLong(AuctionDialog.this.pool.get("timeEnd"));
                                setEndTime(timeEnd);

                                if (AuctionDialog.this.pool.containsKey("text")) {
                                    Object poolDescription = AuctionDialog.this.pool.get("text");
                                    AuctionDialog.this.descriptionText.setText(String.valueOf(poolDescription));
                                } else {
                                    if (AuctionDialog.this.description != null) {
                                        AuctionDialog.this.descriptionText.setText(AuctionDialog.this.description);
                                    }
                                }

                                AuctionDialog.this.items = (ArrayList<HashMap<String, Object>>) AuctionDialog.this.pool.get("items");
                                if (refill) {
                                    AuctionDialog.this.fillItems();
                                }
                            }

                        }

                    }
                    else if(!info.containsKey("data")) {
                        try
                        {
                            c.h().f().post(new Runnable() {
                                public void run() {
                                    if(dialog != null)
                                        dialog.dismiss();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                }
                else {
                    AuctionPoolClient.showNetworkError();
                }

            }
        });

    }

    /**
     * A positive timeEnd is seconds left from now, e.g. 90 gives now + 90,000 ms. Zero or less
     * falls back to the game event's end time, read as epoch seconds and scaled to milliseconds,
     * or to the current time when no event exists, so the next tick sees the pool as expired and
     * requests a reload.
     */
    private void setEndTime(long timeEnd) {

        if (timeEnd <= 0) {
            GameEvent event = ServiceLocator.getItemRepository().getEvent(poolId);
            if (event != null) {
                this.endTime = event.getEndTime() * 1000L;
            } else {
                this.endTime = System.currentTimeMillis();
            }
        }
        else
        {
            // timeEnd is a long, so the multiplication by 1000 is done in long arithmetic.
            this.endTime = System.currentTimeMillis() + timeEnd*1000;
        }
    }

    /**
     * Dismissing triggers onDismissed through the listener set in setupDialog.
     */
    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Creates a CountdownTimer for countdownSeconds. Each tick goes through runOnUiThread and
     * dismisses the window when the timer reaches 0, requests a reload once endTime has passed
     * unless a level-manager request is already in progress, and shows the seconds left until
     * endTime (not the timer's remaining value); onFinish closes the window with a click sound.
     */
    private void startCountdown(final int countdownSeconds) {


        countdown = new CountdownTimer(countdownSeconds, true, new CountdownTimer.Listener() {
            @Override
            public void onTick() {
                c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countdown != null) {

                            if (countdown.getRemaining() == 0) {
                                dialog.dismiss();
                            }
                            if (endTime <= System.currentTimeMillis()&&!ServiceLocator.getLevelManager().isRequestInProgress()) {
                                refreshPool(true);
                            }

                            // Derived from endTime, e.g. an endTime 65 s ahead shows
                            // formatDuration(65); after endTime the value is zero or negative
                            // until a reload moves endTime forward.
                            int countdownSeconds = CommonUtils.toInt( (AuctionDialog.this.endTime - System.currentTimeMillis()) / 1000 );
                            timerText.setText(IslandUtils.formatDuration(countdownSeconds));
                        }
                    }
                });

            }

            @Override
            public void onFinish() {
                closeDialog();

            }
        });

    }



    /**
     * Binds the arrow click handlers and a touch listener on the scroll view, and greys out the
     * left arrow on the assumption that the row is at offset 0. It is called for each added cell,
     * so the listeners are replaced each time.
     */
    private void setupArrows() {

        final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);

        leftArrow = (ImageView)dialog.findViewById(R.id.arrowLeft);
        rightArrow = (ImageView)dialog.findViewById(R.id.arrowRight);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    scrollLeft(scrollView, leftArrow, rightArrow, buySetList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    scrollRight(scrollView, leftArrow, rightArrow, buySetList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final  ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        leftArrow.setColorFilter(filter);

        // Retints the arrows on every touch with the same edge rules as addNextItem; returning
        // false lets the scroll view still handle the touch and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(buySetList.getChildCount() > 0) {
                    if(scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(filter);
                        rightArrow.setColorFilter(null);
                    }
                    else if(scrollView.getScrollX() + scrollView.getWidth() >= buySetList.getChildAt(0).getWidth() * buySetList.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(filter);
                    }
                    else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }

                return false;
            }
        });

    }

    /**
     * Snaps left to a cell boundary: from inside a cell it goes back to that cell's start, and
     * from a boundary it goes back one full cell unless already at 0. With a 120-pixel cell,
     * offset 250 goes to 240 and offset 240 goes to 120. If the first cell has width 0 the modulo
     * throws ArithmeticException, which the arrow listener catches and prints.
     */
    private void scrollLeft(final HorizontalScrollView scrollView, final ImageView leftArrow, final ImageView rightArrow, final LinearLayout s) {
        int currentPosition = scrollView.getScrollX();

        if(s.getChildCount() > 0) {

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int oneCellWidth = s.getChildAt(0).getWidth();
            if(currentPosition % oneCellWidth != 0)
                scrollView.scrollTo(
                        currentPosition - (currentPosition % oneCellWidth),
                        scrollView.getScrollY() );
            else if(currentPosition != 0)
                scrollView.scrollTo(
                        currentPosition - oneCellWidth,
                        scrollView.getScrollY() );

            if(scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            }
            else if(scrollView.getScrollX() + scrollView.getWidth() >= oneCellWidth * s.getChildCount()) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            }
            else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps right to the next cell boundary. offset is between 1 and the cell width, so each click
     * moves forward; with a 120-pixel cell, offset 250 moves by 110 to 360, and offsets 0 and 240
     * move to 120 and 360.
     */
    private void scrollRight(final HorizontalScrollView scrollView, final ImageView leftArrow, final ImageView rightArrow, final LinearLayout s) {
        int currentPosition = scrollView.getScrollX();
        if(s.getChildCount() == 0)
            return;

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        int oneCellWidth = s.getChildAt(0).getWidth();
        int offset = oneCellWidth - (currentPosition % oneCellWidth);
        if(offset != 0)
            scrollView.scrollTo(
                    currentPosition + offset,
                    scrollView.getScrollY() );
        else if(currentPosition != 0)
            scrollView.scrollTo(
                    currentPosition + oneCellWidth,
                    scrollView.getScrollY() );

        if(scrollView.getScrollX() == 0) {
            leftArrow.setColorFilter(filter);
            rightArrow.setColorFilter(null);
        }
        else if(scrollView.getScrollX() + scrollView.getWidth() >= oneCellWidth * s.getChildCount() - 3) {
            rightArrow.setColorFilter(filter);
            leftArrow.setColorFilter(null);
        }
        else {
            leftArrow.setColorFilter(null);
            rightArrow.setColorFilter(null);
        }
    }


}
