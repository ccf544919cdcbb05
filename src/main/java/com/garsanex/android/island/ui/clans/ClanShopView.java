/*
 * Builds the clan shop tab: it inflates a grid layout, fills it from the static clan shop order
 * list, and runs the buy flow when a cell is tapped. The constructor stores the dialog, the view
 * and the order list in static fields, which the adapter, the click listener and the purchase
 * callback all read. Building the adapter writes a "type" and an "icon" key into every order map.
 * The grid cells and the click listener depend on those keys, so the adapter must exist before any
 * tap. A buy checks the limits, asks for confirmation, then requests the purchase. On success it
 * updates the points labels in the parent dialog and requests the purchase finish.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ClanShopView extends RelativeLayout {

    /**
     * These are static, so each new ClanShopView replaces the dialog, the view and the list that
     * earlier instances and their pending callbacks see.
     */
    private static Dialog parentDialog;
    private static View mView;
    /**
     * Each entry is a map that carries at least "id", "server_id" and "price", and the adapter
     * constructor adds "type" and "icon" to it.
     */
    private static ArrayList<HashMap<String, Object>> shopOrderInfo;

    public ClanShopView(Dialog dialog) {
        super(CCDirector.sharedDirector().getActivity().getApplicationContext());
        parentDialog = dialog;
        // This raw cast is unchecked, so the element type is only assumed to be HashMap<String,
        // Object>.
        shopOrderInfo = (ArrayList)StaticInfo.instance().getClanShopOrder();
        LayoutInflater inflater =
                (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        mView = (RelativeLayout) inflater.inflate(R.layout.clan_shop_tab, null, false);

        // Both callbacks of this request take no action, so the shop is built without waiting for
        // the reply.
        checkReward();
        // This must run after inflation, because it looks up the grid inside mView.
        setupShopView();

        addView(mView);
        // The info window may not exist, so the null check skips unblocking the tabs in that case.
        if (ClanInfoWindow.getIntance() != null) ClanInfoWindow.getIntance().setTabsBlocked(false);
    }

    private void checkReward() {
        ServiceLocator.getClanManager().clanShopPurchasesInfo(new ClanManager.RequestDelegate() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * The window is chosen by resource type: "building" opens InfoWindow, while "resources" or
     * "resource" opens the resource info. Any other type does nothing.
     */
    private void infoClick(String itemId) {
        String resType = ServiceLocator.getProfileState().determineResourceType(itemId);
        if (resType.equals("building"))
            InfoWindow.show(itemId, true, false, false, null, null);
        else if (resType.equals("resources") || resType.equals("resource"))
            WindowUtils.showResourceInfo(itemId);
    }

    /**
     * Bitmaps are held through SoftReferences, so the garbage collector may reclaim them under
     * memory pressure, and getView reloads any bitmap that has been cleared.
     */
    public class GridViewAdapter extends BaseAdapter {
        /**
         * The cache is keyed by list position, which stays correct only while shopOrderInfo keeps
         * its order.
         */
        HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();
        SoftReference<Bitmap> lockSoftBitmapRef;
        SoftReference<Bitmap> pointsSoftBitmapRef;
        private Context mContext;

        /**
         * For a building, the icon is the "icon" field of its map-object info. For a resource, it
         * is the large resource icon name. Other types get no "icon" key, and getView leaves their
         * image empty.
         */
        public GridViewAdapter(Context c) {
            mContext = c;
            for (HashMap<String, Object> item : shopOrderInfo) {
                String itemId = String.valueOf(item.get("id"));
                int price = AndroidHelpers.getIntValue(item.get("price"));
                String resType = ServiceLocator.getProfileState().determineResourceType(itemId);
                item.put("type", resType);
                if (resType.equals("building")) {
                    HashMap info = ServiceLocator.getMapObjectInfo().info(itemId);
                    itemId = String.valueOf(info.get("icon"));
                    item.put("icon", itemId);
                } else if (resType.equals("resources") || resType.equals("resource")) {
                    item.put("icon", ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(itemId));
                }
            }
        }

        public int getCount() {
            return shopOrderInfo.size();
        }

        /**
         * getItem returns null and getItemId returns 0, so the click listener reads shopOrderInfo
         * by position instead of relying on these.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A layout is inflated only when the grid passes no recycled cell. Otherwise the
            // recycled cell's children are reused and overwritten below.
            if (null == convertView) {
                LayoutInflater inflater =
                        (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.clan_shop_item, parent, false);
            }
            TextView labelName = (TextView) convertView.findViewById(R.id.label_name);
            TextView labelPrice = (TextView) convertView.findViewById(R.id.label_price);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            ImageView imageLeftTopCorner = (ImageView) convertView.findViewById(R.id.image_left_top_corner);
            ImageView imagePriceType = (ImageView) convertView.findViewById(R.id.price_type);
            ImageView infoImage = (ImageView) convertView.findViewById(R.id.infoImage);
            HashMap<String, Object> item = shopOrderInfo.get(position);
            final String itemId = String.valueOf(item.get("id"));

            // The generic string for the id is shown first. If the id is a known resource, the
            // resource manager's name replaces it.
            labelName.setText(Game.getStringById(itemId));
            if (ServiceLocator.getProfileState().getResourceManager().checkResource(itemId))
                labelName.setText(ServiceLocator.getProfileState().getResourceManager().getResourceStringName(itemId));

            labelPrice.setText(Helpers.formatBigNumber(AndroidHelpers.getLongValue(item.get("price"))));

            // One points-icon bitmap is shared by every cell. It is reloaded only after the soft
            // reference has been cleared.
            Bitmap bmp = null != pointsSoftBitmapRef ? pointsSoftBitmapRef.get() : null;
            if (null == bmp) {
                bmp = ServiceLocator.getContentService().getImage("clans/clan_points_small.png");
                pointsSoftBitmapRef = new SoftReference<Bitmap>(bmp);
            }

            imagePriceType.setVisibility(View.VISIBLE);
            imagePriceType.setImageBitmap(bmp);
            if (null != bmp)
                imagePriceType.setImageBitmap(bmp);

            // The lock overlay is set for an item that cannot be built yet and cleared otherwise,
            // so a recycled cell shows the corner that matches its current item.
            if (!ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName(itemId)) {
                bmp = null != lockSoftBitmapRef ? lockSoftBitmapRef.get() : null;
                if (null == bmp) {
                    bmp = ServiceLocator.getContentService().getImage("build_lock.png");
                    lockSoftBitmapRef = new SoftReference<Bitmap>(bmp);
                }
                imageLeftTopCorner.setImageBitmap(bmp);
            } else {
                imageLeftTopCorner.setImageBitmap(null);
            }

            // The reset stops the points or lock bitmap from being reused as the item image when
            // the cache misses.
            bmp = null;
            SoftReference<Bitmap> ref = imageSoftCache.get(position);
            if (null != ref)
                bmp = ref.get();
            final String type = String.valueOf(shopOrderInfo.get(position).get("type"));
            // On a cache miss, the image is loaded by type. A null result is cached as well, but
            // it reads back as null and so is retried on the next bind.
            if (null == bmp) {
                if (type.equals("building")) {
                    String iconFile = String.valueOf(item.get("icon"));
                    bmp = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(iconFile));
                } else if (type.equals("resources") || type.equals("resource")) {
                    bmp = ServiceLocator.getContentService().getImage("icons/" + item.get("icon"));
                }
                imageSoftCache.put(position, new SoftReference<Bitmap>(bmp));
            }
            image.setImageBitmap(bmp);

            // The listener is set again on every bind, so a recycled cell opens info for its
            // current item rather than the previous one.
            infoImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoClick(itemId);

                }
            });
            return convertView;
        }
    }

    /**
     * The grid adapter uses the activity as its context. A tap reads id, server_id, price and the
     * adapter-set type from the tapped entry and passes them to actionBuy.
     */
    private void setupShopView() {
        GridView grid = (GridView) mView.findViewById(R.id.gridview);
        grid.setAdapter(new GridViewAdapter(CCDirector.sharedDirector().getActivity()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                HashMap<String, Object> item = shopOrderInfo.get(position);
                Log.e("", "item:" + item);
                String itemId = String.valueOf(item.get("id"));
                int itemIdServer = AndroidHelpers.getIntValue(item.get("server_id"));
                int itemPrice = AndroidHelpers.getIntValue(item.get("price"));
                String itemType = String.valueOf(item.get("type"));

                actionBuy(itemId, itemIdServer, itemPrice, itemType);
            }
        });
    }

    /**
     * The limit checks run before any confirmation is shown. If a check fails, an alert appears
     * and the method returns without a purchase request.
     */
    private void actionBuy(final String _itemId, final int _serverId, final int _points, String _type) {
        String itemName;
        String itemTitle;
        String itemPrice;
        String itemCancel = Game.getStringById(R.string.buttonCancelText);

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        itemTitle = Game.getStringById(R.string.itemBuying);
        itemName = String.format(Game.getStringById(R.string.clan_shop_apply_buy_text), resourceManager.getResourceStringName(_itemId));
        itemPrice = String.format(Game.getStringById(R.string.buy_for_text), _points);

        if (_type.equals("resources") || _type.equals("resource")) {
            if (resourceManager.isEnchant(_itemId)) {
                long count = resourceManager.getTotalEnchCount(_itemId);
                long max_count = resourceManager.totalMaxCount(_itemId);

                // For example, with 4 of a maximum of 5, 4 + 1 > 5 is false and the buy proceeds.
                // With 5 of 5, 6 > 5 shows the alert.
                if (count + 1 > max_count) {
                    AlertLayer.showAlert(Game.getStringById("warningTitleText"), Game.getStringById("enchant_total_max_count_alert"),
                            Game.getStringById("buttonOkText"), null);
                    return;
                }
            }
        } else if (_type.equals("building")) {
            if (!ServiceLocator.getMap().getController().checkMaxCount(_itemId, true)) {
                AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
                        CCDirector.sharedDirector().getActivity().getString(R.string.enchant_total_max_count_alert),
                        CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
                return;
            }
        }

        // If loading the price icon throws, priceImg stays null and the confirmation is shown
        // without an icon bitmap.
        Bitmap priceImg = null;
        try {
            priceImg = ServiceLocator.getContentService().getImage("clans/clan_points_small.png");
        } catch (Exception E) {
            E.printStackTrace();
        }

        // The purchase request is sent only from the confirm button of this alert. The cancel
        // button uses the itemCancel label.
        AlertSingleLayer.showAlert(itemTitle, itemName, itemPrice, new AlertSingleLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        ServiceLocator.getClanManager().clanShopPurchase(_itemId, _serverId, _points, new ClanManager.RequestDelegate() {
                            @Override
                            public void onSuccess(Object data) {

                                // The reply is cast to HashMap and read for "playerPoints", the
                                // points left after the purchase.
                                HashMap map = (HashMap) data;
                                int playerPoints = AndroidHelpers.getIntValue(map.get("playerPoints"));

                                LogManager.instance().logEvent("clan_shop_item_bought", "serverId", _serverId, "itemId", _itemId, "point", _points);
                                // These views are looked up in the static parentDialog, meaning
                                // the dialog of the most recently built ClanShopView.
                                TextView limitText = (TextView) parentDialog.findViewById(R.id.limit_text);
                                TextView pointsCountText = (TextView) parentDialog.findViewById(R.id.points_count_text);
                                ImageView pointsCountImage = (ImageView) parentDialog.findViewById(R.id.points_count_image);

                                limitText.setVisibility(View.GONE);
                                pointsCountImage.setVisibility(View.VISIBLE);
                                // For example, with 120 points left, the label reads the
                                // clan_info_point_text string, then a space, then 120.
                                pointsCountText.setText(Game.getStringById(R.string.clan_info_point_text) + ' ' + playerPoints);

                                AlertLayer.showAlert(Game.getStringById(R.string.gratsTitleText), Game.getStringById(R.string.auction_warehouse_store_text),
                                        Game.getStringById(R.string.buttonOkText), null, null, null);

                                // The finish request is sent only after the success alert is
                                // shown, and both of its callbacks take no action.
                                ServiceLocator.getClanManager().clanShopFinishPurchase(new ClanManager.RequestDelegate() {
                                    @Override
                                    public void onSuccess(Object data) {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                            }

                            @Override
                            public void onError() {

                            }
                        });

                    }
                }, priceImg, itemCancel, null, null);

    }
}
