/*
 * Shows a tabbed shop dialog for one shop id. Each HashMap entry of the item list becomes a tab,
 * and the selected tab's raw items are parsed into ShopItem cells, each with a buy button.
 * buildTabs rebuilds the tab strip and the tabs metadata from items and fills the content for the
 * first tab. A tab click restyles every tab through updateTabSelection and refills the content
 * with showItems. A successful purchase reloads the shop, replaces items in place and posts
 * buildTabs again, while the static showing flag keeps to one dialog until dismiss.
 */
package com.garsanex.android.island.ac.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.pvp.stela.parse.RewardParser;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PvpStelaShopDialog {
    private Dialog dialog;
    /**
     * Set by show() before the post and cleared only by the dismiss listener, so calls made while
     * a dialog is pending or open do nothing.
     */
    private static boolean showing;
    /**
     * HashMap entries are shop tabs, read for "tabIcon" and "items"; other entries get no tab and
     * are not counted. The constructor replaces this initial list with the caller's list itself
     * rather than a copy, so the refresh after a purchase clears and refills the caller's list
     * too.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * One map per tab, with keys bgImage, iconView, select and position; the list index is the tab
     * id used by styleTab and updateTabSelection.
     */
    private ArrayList<HashMap<String, Object>> tabs = new ArrayList<HashMap<String, Object>>();
    private int shopId;

    private enum TabPosition {
        LEFT, CENTER, RIGHT
    }

    public PvpStelaShopDialog(int sId, ArrayList<Object> shop) {
        Activity activity = org.cocos2d.h.c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_stela_shop_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PvpStelaShopDialog.this.clearShowingFlag();
            }
        });

        items = shop;
        shopId = sId;

        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // buildTabs also fills the content for tab 0, so the dialog opens showing the first tab's
        // items.
        buildTabs();

        dialog.show();
    }

    public static void show(final int shopId, final ArrayList<Object> items) {
        if (!showing) {
            showing = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new PvpStelaShopDialog(shopId, items);
                }
            });
        }
    }

    private void clearShowingFlag() {
        showing = false;
    }

    /**
     * Builds "icons/pvp_stela/pvp_stela_tab_" + name + suffix; for "a.png" unselected the name
     * part drops the extension, giving "pvp_stela_tab_a_non_select.png".
     */
    private String tabIconPath(String source, boolean selected) {
        String iconPath = "";
        String s = "";

        iconPath = "icons/pvp_stela/pvp_stela_tab_";
        // Only these two four-character extensions are cut: "b.jpg" selected gives
        // "icons/pvp_stela/pvp_stela_tab_b_select.png", while "c.webp" keeps its extension inside
        // the name.
        if (source.endsWith(".png")||source.endsWith(".jpg")){
            s = source.substring(0, source.length() - 4);
            iconPath += s;
        } else {
            iconPath += source;
        }

        if (selected) {
            iconPath += "_select.png";
        } else {
            iconPath += "_non_select.png";
        }

        return iconPath;
    }

    /**
     * The tab's metadata is appended to tabs before styling because styleTab looks the tab up by
     * tabId. This works only while tabs are created in id order from an empty list, which is how
     * buildTabs creates them.
     */
    private View createTab(final String tabIcon, TabPosition position, boolean select, final int tabId) {
        Context context = org.cocos2d.h.c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.pvp_stela_shop_tab_view, null, false);
        ImageView bgImage = (ImageView)layout.findViewById(R.id.bgImage);
        ImageView iconView = (ImageView)layout.findViewById(R.id.iconImage);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("bgImage", bgImage);
        data.put("iconView", iconView);
        data.put("select", select);
        data.put("position", position);

        tabs.add(data);

        styleTab(tabIcon, position, select, tabId);
        return layout;
    }

    /**
     * Chooses the background pair by position and the selected flag, records the flag in the tab's
     * metadata and installs the click listener again. A null icon leaves the icon image as it was,
     * which is how updateTabSelection restyles tabs without reloading icons.
     */
    private void styleTab(final String icon, TabPosition position, boolean select, final int tabId) {
        HashMap<String, Object> data = tabs.get(tabId);
        ImageView bgImage = (ImageView)data.get("bgImage");
        ImageView iconView = (ImageView)data.get("iconView");
        data.put("select", select);

        if (position == TabPosition.LEFT) {
            if (select) {
                bgImage.setBackgroundResource(R.drawable.shop_dealer_tab_select);
            } else {
                bgImage.setBackgroundResource(R.drawable.shop_dealer_tab);
            }
        }

        if (position == TabPosition.CENTER) {
            if (select) {
                bgImage.setBackgroundResource(R.drawable.catalog_center_tab_select);
            } else {
                bgImage.setBackgroundResource(R.drawable.catalog_center_tab);
            }
        }

        if (position == TabPosition.RIGHT) {
            if (select) {
                bgImage.setBackgroundResource(R.drawable.catalog_dealer_tab_select);
            } else {
                bgImage.setBackgroundResource(R.drawable.catalog_dealer_tab);
            }
        }

        if (icon != null) {
            try {
                iconView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(icon));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clicking any tab marks it selected, unselects the rest and shows that tab's items.
        bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTabSelection(true, tabId);
                showItems(tabId);
            }
        });
    }

    /**
     * A tab is skipped only when it is the clicked one and already has the wanted select state.
     * Every other tab is restyled, selected only when its id equals tabId. For example, with three
     * tabs, tab 0 selected and a click on tab 2, tabs 0 and 1 get unselected backgrounds and tab 2
     * gets the selected one.
     */
    private void updateTabSelection(boolean select, int tabId) {
        int id = 0;

        for (HashMap<String, Object> tab : tabs) {
            boolean selectedTab = CommonUtils.toBoolean(tab.get("select"));

            if (selectedTab == select && id == tabId) {
                id++;
                continue;
            }

            TabPosition position = (TabPosition)tab.get("position");

            styleTab(null, position, (id == tabId), id);
            id++;
        }
    }

    /**
     * Each tab index counts only the HashMap entries of items; an index past them just leaves the
     * list empty.
     */
    private void showItems(int tabId) {
        LinearLayout contentLinear = (LinearLayout)dialog.findViewById(R.id.contentLinear);
        contentLinear.removeAllViews();

        HashMap<String, Object> shopData = null;
        int tabPos = 0;
        for (Object shopObj : items) {
            // Because && short-circuits, tabPos advances only for HashMap entries, which matches
            // the ids that buildTabs hands out.
            if (shopObj instanceof HashMap && tabPos++ == tabId) {
                shopData = (HashMap<String, Object>)shopObj;
                break;
            }
        }
        // When no entry matches, or the entry has no "items", the content list stays empty after
        // the removeAllViews above.
        if (shopData != null) {
            if (shopData.containsKey("items")) {
                ArrayList<HashMap<String, Object>> rawItems = (ArrayList<HashMap<String, Object>>)shopData.get("items");
                RewardParser parser = new RewardParser(rawItems);
                ArrayList<ShopItem> parsedItems = parser.getItems();
                for (ShopItem shopItem : parsedItems) {
                    View cell = createItemCell(shopItem);
                    if (cell != null) {
                        contentLinear.addView(cell);
                    }
                }
            }
        }
    }

    private View createItemCell(final ShopItem item) {
        Context context = org.cocos2d.h.c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.pvp_stela_shop_cell, null, false);
        final String iconPath = item.getIconPath();
        String id = item.getId();
        String type = item.getType();
        String description = item.getDescription();
        String subIconPath = item.getSubIconPath();
        String tabIconPath = item.getTabIcon();
        final int fullTabCount = item.getCount();
        // The tab icon in a cell always uses the unselected variant of the item's tab icon path.
        final String localizedTabIconPath = tabIconPath(tabIconPath, false);

        ImageView iconImage = (ImageView)layout.findViewById(R.id.iconImage);
        TextView titleTextView = (TextView)layout.findViewById(R.id.titleTextView);
        TextView descTextView = (TextView)layout.findViewById(R.id.descTextView);
        ImageView subIconImage = (ImageView)layout.findViewById(R.id.subIconImage);
        ImageView tabIconImage = (ImageView)layout.findViewById(R.id.tabIconImage);
        TextView buyText = (TextView)layout.findViewById(R.id.buyText);
        String actionText = IslandGameController.getLocalizedStringById(R.string.actionUpgradeByHint);
        ImageView buyHonorImage = (ImageView) layout.findViewById(R.id.buyHonorImage);
        // The price icon starts hidden and is shown only for a single requirement whose type is
        // not empty.
        buyHonorImage.setVisibility(View.GONE);

        TextView iconCountText = (TextView) layout.findViewById(R.id.iconCountText);
        iconCountText.setText(String.valueOf(fullTabCount));

        // A single requirement is shown as the price next to the buy button
        ArrayList<HashMap<String, Object>> requirements = item.getRequirements();
        if(requirements != null && requirements.size() == 1) {
            HashMap<String, Object> requirement = requirements.get(0) ;

            String key = (String)requirement.get("subType");
            int value = CommonUtils.toInt(requirement.get("value"));
            // The requirement's own "type" takes precedence; without it the type is looked up from
            // the user profile by the subType key.
            String type1 = (requirement.containsKey("type"))?(String)requirement.get("type"): ServiceLocator.getUserProfile().getItemType(key);
            if(type1.equals("resource")) {
                buyHonorImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getCatalog().getResourceIcon(key)));
            }

            // For example, a single requirement with value 150 turns the buy text into the
            // localized action text followed by " 150"; for type "resource" the icon comes from
            // the catalog's resource icon under "icons/".
            if (!type1.equals("")) {
                buyHonorImage.setVisibility(View.VISIBLE);
                actionText += (" " + value);
            }
        }
        buyText.setText(actionText);

        // All three loads share one try, so an exception on one skips the loads after it and
        // leaves those views as inflated.
        try {
            iconImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconPath));
            subIconImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(subIconPath));
            tabIconImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(localizedTabIconPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Title rules: "resource" and "resources" look up "resource_" plus the id, "building"
        // looks up the id itself, an empty type takes the catalog item title, and any other type
        // leaves the title empty.
        String title = "";
        if (type.equals("resource") || type.equals("resources")){
            title = IslandGameController.getLocalizedString("resource_"+id);
        } else if (type.equals("building")){
            title = IslandGameController.getLocalizedString(id);
        }

        if (type.equals("")) {
            title = ServiceLocator.getUserProfile().getCatalog().getItemTitle(id);
        }

        titleTextView.setText(title);
        descTextView.setText(description);

        Button buyButton = (Button)layout.findViewById(R.id.buyButton);

        // After a purchase the shop is requested again and the tabs are rebuilt
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both failure callbacks are empty, so a failed purchase or reload leaves the
                // dialog unchanged.
                item.buy(new PvpManager.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        ServiceLocator.getSoundManager().resetShop();
                        ServiceLocator.getSoundManager().loadShop(shopId, new PvpManager.ResultCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                // The reply is a map whose "data" map may hold "shop" and "buyed"
                                // lists; a missing key counts as an empty list.
                                HashMap<String, Object> bodyObj = (HashMap<String, Object>)data;
                                bodyObj = (HashMap<String, Object>)bodyObj.get("data");
                                ArrayList<Object> freeItems = new ArrayList<Object>();
                                ArrayList<Object> buyedItems = new ArrayList<Object>();
                                if (bodyObj.containsKey("shop")) {
                                    freeItems = (ArrayList<Object>)bodyObj.get("shop");
                                }

                                if (bodyObj.containsKey("buyed")) {
                                    buyedItems = (ArrayList<Object>)bodyObj.get("buyed");
                                    ServiceLocator.getSoundManager().setBoughtItems(buyedItems);
                                }

                                // Free entries come first and bought entries after them, so tab
                                // ids number the "shop" entries before the "buyed" ones. The
                                // rebuild is posted through f().post instead of running inside
                                // this callback.
                                items.clear();
                                items.addAll(freeItems);
                                items.addAll(buyedItems);
                                org.cocos2d.h.c.h().f().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buildTabs();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });

        return layout;
    }


    /**
     * Rebuilds from scratch: the strip views and the tabs metadata are cleared together, so tab
     * ids start again at 0 and stay aligned with list indices.
     */
    private void buildTabs() {
        LinearLayout tabsLinear = (LinearLayout)dialog.findViewById(R.id.tabsLinear);
        tabsLinear.removeAllViews();
        tabs.clear();

        TabPosition position;

        int tabID = 0;
        for (Object shopObj : items) {
            // With more than one entry the first tab is LEFT and starts selected, the last is
            // RIGHT and the rest are CENTER, so three maps give LEFT, CENTER, RIGHT. A single
            // entry is CENTER with a selected background but the unselected icon, because
            // createTab gets tabID == 0 while the icon path uses select. These checks compare
            // tabID, which counts only maps, with the size of the whole list.
            position = TabPosition.CENTER;

            if (tabID == items.size() - 1 && items.size() > 1) {
                position = TabPosition.RIGHT;
            }

            boolean select = false;

            if (tabID == 0 && items.size() > 1) {
                position = TabPosition.LEFT;
                select = true;
            }

            // Non-map entries get no tab and do not advance the id; showItems counts map entries
            // only, so each tab id picks its own entry.
            if (shopObj instanceof HashMap) {
                HashMap<String, Object> shopData = (HashMap<String, Object>)shopObj;
                String iconPath = tabIconPath((String) shopData.get("tabIcon"), select);
                tabsLinear.addView(createTab(iconPath, position, (tabID == 0), tabID));

                if (tabID == 0) {
                    showItems(tabID);
                }

                tabID++;
            }
        }
    }

}
