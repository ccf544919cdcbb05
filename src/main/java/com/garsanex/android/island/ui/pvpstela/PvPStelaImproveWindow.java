/*
 * Shows the stela upgrade shop as a row of tabs over a page of item cells. Each HashMap entry of
 * the content list becomes one tab, and RewardPvPStelaProvider turns that entry's items list into
 * ImprovementItem cells, each with a buy button. mTabsView mirrors the tabs by index, holding each
 * tab's views, selection and position so tabs can be restyled when another one is picked. After a
 * successful buy, the shop is requested again for the same upgrade level, the content is replaced
 * and all tabs are rebuilt. A static guard stops a second show from opening another window until
 * this one is dismissed or fails to init.
 */
package com.garsanex.android.island.ui.pvpstela;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.pvpstela.providers.RewardPvPStelaProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PvPStelaImproveWindow extends WindowDialog {
    private static boolean sShowed;
    /**
     * Only HashMap entries count as tabs. After a purchase the list holds the shop entries
     * followed by the bought entries.
     */
    private ArrayList<Object> mContent = new ArrayList<>();
    /**
     * Sent back with requestStelaShop after each purchase so the refreshed shop matches this
     * level.
     */
    private int mUpgradeLevel;
    /**
     * One map per tab in display order, with bgImage, iconView, select and position; the list
     * position is the tab index used by createTabs and selectTab.
     */
    private ArrayList<HashMap<String, Object>> mTabsView = new ArrayList<>();
    private Params mParams;

    private static final String PVP_STELA_TABS_PREFIX = "pvp_stela_tab_";

    private static final String PVP_STELA_ASSETS_PREFIX = "icons/pvp_stela/";

    private enum Position {LEFT, CENTER, RIGHT}

    public PvPStelaImproveWindow(final int _upgradeLevel, final ArrayList<Object> _content) {
        mParams = new Params(_upgradeLevel, _content);

        createDialog();
    }

    /**
     * Only the first call while no window is open has an effect, and construction is posted to the
     * OpenGL view.
     */
    public static void show(final int _upgradeLevel, final ArrayList<Object> _content) {
        if (!sShowed) {
            sShowed = true;
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    new PvPStelaImproveWindow(_upgradeLevel, _content);
                }
            });
        }
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.pvp_stela_shop_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });

        // mContent becomes the caller's list object itself, so the clear and addAll after a
        // purchase also change that list.
        mContent = mParams._content;
        mUpgradeLevel = mParams._upgradeLevel;

        ((Button) dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // Tabs and the first tab's page are built before the dialog is shown.
        createTabs();

        dialog().show();
    }

    /**
     * Runs from the dismiss listener, so the close button and every other close path free the
     * guard.
     */
    private void dismiss() {
        sShowed = false;
        discard();
    }


    /**
     * The new entry is appended before createTabs runs because createTabs looks it up by _index.
     * This works only because tabs are added in order after mTabsView is cleared.
     */
    private View getTabView(String tabIcon, Position position, final boolean select, final int _index) {
        LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout tab = (RelativeLayout) li.inflate(R.layout.pvp_stela_shop_tab_view, null, false);
        ImageView bgImage = (ImageView) tab.findViewById(R.id.bgImage);
        ImageView iconView = (ImageView) tab.findViewById(R.id.iconImage);

        HashMap<String, Object> newItem = new HashMap<>();
        newItem.put("bgImage", bgImage);
        newItem.put("iconView", iconView);
        newItem.put("select", select);
        newItem.put("position", position);
        mTabsView.add(newItem);
        createTabs(tabIcon, position, select, _index);
        return tab;
    }

    /**
     * Restyles tabs so that only _index is selected. With select true and _index 2, tab 2 is
     * redrawn if it was not already selected, and every other tab is redrawn as unselected; the
     * null icon keeps each tab's current image.
     */
    private void selectTab(boolean select, int _index) {
        int j = 0;
        for (HashMap<String, Object> item : mTabsView) {
            if(AndroidHelpers.getBooleanValue(item.get("select")) != select || j != _index) {
                createTabs(null, (Position) item.get("position"), j == _index, j);
            }
            j++;
        }
    }

    /**
     * Picks the background pair for the tab's position, selected or not, and stores the new select
     * flag. The icon is set only when one is given, and the click listener is attached again on
     * each restyle.
     */
    private void createTabs(String tabIcon, final Position position, final boolean select, final int _index) {
        HashMap<String, Object> item = mTabsView.get(_index);
        ImageView bgImage = (ImageView) item.get("bgImage");
        ImageView iconView = (ImageView) item.get("iconView");
        item.put("select", select);
        if (position == Position.LEFT) {
            if (select) {
                bgImage.setBackgroundResource(R.drawable.shop_dealer_tab_select);
            } else {
                bgImage.setBackgroundResource(R.drawable.shop_dealer_tab);
            }
        }

        if (position == Position.CENTER) {
            if (select) {
                bgImage.setBackgroundResource(R.drawable.catalog_center_tab_select);
            } else {
                bgImage.setBackgroundResource(R.drawable.catalog_center_tab);
            }
        }

        if (position == Position.RIGHT) {
            if (select) {
                bgImage.setBackgroundResource(R.drawable.catalog_dealer_tab_select);
            } else {
                bgImage.setBackgroundResource(R.drawable.catalog_dealer_tab);
            }
        }

        if (tabIcon != null)
            try {
                iconView.setImageBitmap(ServiceLocator.getContentService().getImage(tabIcon));
            } catch (Exception e) {
                e.printStackTrace();
            }

        bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectTab(true, _index);
                createContentLinearView(_index);
            }
        });
    }

    private void createContentLinearView(final int _index) {
        LinearLayout linear = (LinearLayout)dialog().findViewById(R.id.contentLinear);
        linear.removeAllViews();
        // Tab indices count only the HashMap entries of the content list.
        HashMap data = null;
        int tabPos = 0;
        for (Object entry : mContent) {
            if (entry instanceof HashMap && tabPos++ == _index) {
                data = (HashMap) entry;
                break;
            }
        }
        // An index beyond the tab entries shows an empty page instead of failing.
        if (data == null) {
            return;
        }

        // An entry without an items list also gives an empty page.
        if (!data.containsKey("items")){
            return;
        }
        ArrayList<HashMap<String, Object>> group = (ArrayList<HashMap<String, Object>>) data.get("items");

        RewardPvPStelaProvider itemsProvider = new RewardPvPStelaProvider(group);

        // Cells are added in the order the provider returns them, and a null cell is skipped.
        for (ImprovementItem pvp_item : itemsProvider.allItems()) {
            View cell = getContentView(pvp_item);
            if(cell != null) {
                linear.addView(cell);
            }
        }
    }

    /**
     * Builds a tab image path from a group name. For example, weapons.png with left false gives
     * icons/pvp_stela/pvp_stela_tab_weapons_non_select.png, and true gives the _select.png form.
     * Only a .png or .jpg ending is cut off, four characters long.
     */
    private String getTabIcon(String _tabIcon, boolean left) {
        String tabName = _tabIcon;
        String imagePrefix;
        String imageSubfix;

        // strip the file extension from the tab name
        if (_tabIcon.endsWith(".png") || _tabIcon.endsWith(".jpg")) {
            tabName = _tabIcon.substring(0, _tabIcon.length() - 4);
        }
        imagePrefix = PVP_STELA_TABS_PREFIX + tabName;

        if (left) {
            imageSubfix = "_select.png";
        } else {
            imageSubfix = "_non_select.png";
        }
        return PVP_STELA_ASSETS_PREFIX + imagePrefix + imageSubfix;
    }

    /**
     * Builds one shop row from the item: icons, level, price, title and description, plus a buy
     * button whose success refreshes the whole shop.
     */
    private View getContentView(final ImprovementItem _item) {
        LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout) li.inflate(R.layout.pvp_stela_shop_cell, null, false);

        String iconName = _item.getIcon();
        String elementId = _item.getElementId();
        String elementType = _item.getElementType();
        String desc = _item.getDesc();
        String improveIcon = _item.getImproveIcon();
        String groupId = _item.getGroupId();
        final boolean select = false;
        // The row's group icon always uses the non-selected image, since select is fixed to false.
        String tabIcon = getTabIcon(groupId, select);
        int level = _item.getLevel();

        final ImageView iconView = (ImageView) cell.findViewById(R.id.iconImage);
        final TextView titleTextView = (TextView) cell.findViewById(R.id.titleTextView);
        final TextView descTextView = (TextView) cell.findViewById(R.id.descTextView);
        final ImageView improveImageView = (ImageView) cell.findViewById(R.id.subIconImage);
        final ImageView tabImageView = (ImageView) cell.findViewById(R.id.tabIconImage);
        final TextView buyTextView = (TextView) cell.findViewById(R.id.buyText);
        String buyText = Game.getStringById(R.string.actionUpgradeByHint);
        final ImageView buyImage = (ImageView) cell.findViewById(R.id.buyHonorImage);
        // The price image stays hidden unless a single-entry price yields a type.
        buyImage.setVisibility(View.GONE);
        TextView iconCountText = (TextView) cell.findViewById(R.id.iconCountText);
        iconCountText.setText(String.valueOf(level));

        ArrayList<HashMap<String, Object>> price = _item.getPrice();
        if (price != null
                && price.size() == 1) {
            HashMap<String, Object> priceItem = price.get(0);
            String subType = (String) priceItem.get("subType");
            int value = AndroidHelpers.getIntValue(priceItem.get("value"));
            String type = "";
            // A price entry without a type has it derived from its subType, and resource types
            // also load the resource's icon.
            if (priceItem.containsKey("type")) {
                type = (String) priceItem.get("type");
            } else {
                type = ServiceLocator.getProfileState().determineResourceType(subType);
            }
            if (type.equals("resource") || type.equals("resources")) {
                buyImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + (ServiceLocator.getProfileState().getResourceManager().resourceIcon(subType))));
            }

            // Any non-empty type shows the price image and appends the value, so a value of 30
            // gives the upgrade hint followed by 30.
            if (!type.equals("")) {
                buyImage.setVisibility(View.VISIBLE);
                buyText = buyText + " " + value;
            }
        }
        buyTextView.setText(buyText);


        // All three images share one try, so a failing main icon also leaves the improve and group
        // icons unset, while the text below is still filled.
        try {
            iconView.setImageBitmap(ServiceLocator.getContentService().getImage(iconName));
            improveImageView.setImageBitmap(ServiceLocator.getContentService().getImage(improveIcon));
            tabImageView.setImageBitmap(ServiceLocator.getContentService().getImage(tabIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = "";
        // Resource items look up resource_ plus the element id, and buildings look up the id
        // itself. Any other non-empty type gets an empty title, and an empty type uses the
        // resource manager's name for the id.
        if (elementType.equals("resource") || elementType.equals("resources")) {
            title = Game.getStringById("resource_" + elementId);
        } else if (elementType.equals("building")) {
            title = Game.getStringById(elementId);
        }
        titleTextView.setText(elementType.equals("") ? ServiceLocator.getProfileState().getResourceManager().getResourceStringName(elementId) : title);
        descTextView.setText(desc);

        final Button buyButton = (Button) cell.findViewById(R.id.buyButton);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // On a successful buy the shop is fetched again. The response's data map may hold
                // shop, the new shop entries, and buyed, which is also passed to the PvP manager
                // before both lists go into mContent.
                _item.buy(new PvPManager.PvPRequestDelegate() {
                    @Override
                    public void onSuccess(Object data) {
                        ServiceLocator.getPvPManager().requestStelaShop(mUpgradeLevel, new PvPManager.PvPRequestAdapter() {
                            @Override
                            public void onSuccess(Object data) {
                                HashMap result = (HashMap)((HashMap) data).get("data");
                                ArrayList<Object> shopItems = new ArrayList<>();
                                ArrayList<HashMap<String, Object>> buyItems = new ArrayList<>();
                                if (result.containsKey("shop")) {
                                    shopItems = (ArrayList<Object>) result.get("shop");
                                }
                                if (result.containsKey("buyed")) {
                                    buyItems = (ArrayList<HashMap<String, Object>>) result.get("buyed");
                                    ServiceLocator.getPvPManager().updateImprovementItemsFromBuyArray(buyItems);
                                }
                                mContent.clear();
                                mContent.addAll(shopItems);
                                mContent.addAll(buyItems);

                                // Tabs are rebuilt through the view's post, which also redraws the
                                // first tab's page and resets the selection to tab 0.
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        createTabs();
                                    }
                                });
                            }

                            @Override
                            public void onPreExecute() {
                                // The PvP manager's own wait window is shown while the shop
                                // request runs.
                                ServiceLocator.getPvPManager().showBlockWindow();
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
        });

        return cell;
    }

    /**
     * Clears and rebuilds all tabs from mContent. With three HashMap entries, tab 0 is LEFT and
     * selected, tab 1 is CENTER and tab 2 is RIGHT, while a single entry stays CENTER. The index
     * counts only HashMap entries but the size counts all of them, so RIGHT is given only when
     * every entry is a HashMap.
     */
    private void createTabs() {
        LinearLayout linear = (LinearLayout)dialog().findViewById(R.id.tabsLinear);
        linear.removeAllViews();
        mTabsView.clear();

        int index = 0;

        for (Object newItem : mContent) {
            if (newItem instanceof HashMap) {
                boolean select = false;
                Position position = Position.CENTER;

                if (index == mContent.size() - 1 && mContent.size() > 1) {
                    position = Position.RIGHT;
                }

                if (index == 0 && mContent.size() > 1) {
                    position = Position.LEFT;
                    select = true;
                }

                String tabIcon = (String) ((HashMap) newItem).get("tabIcon");
                // The icon's suffix follows select, which is true only for the first of several
                // tabs, while the background's selected state comes from index == 0. A lone tab
                // therefore gets a selected background with the non-selected icon.
                tabIcon = getTabIcon(tabIcon, select);

                View tab = getTabView(tabIcon, position, index == 0, index);
                linear.addView(tab);

                // Only the first tab's page is built up front; other pages are built on click.
                if (index == 0) {
                    createContentLinearView(index);
                }

                index++;
            }
        }
    }

    /**
     * Carries the level and content from the constructor to the dialog setup.
     */
    private class Params {
        public int _upgradeLevel;
        public ArrayList<Object> _content;

        public Params(final int _upgradeLevel, final ArrayList<Object> _content) {
            this._content = _content;
            this._upgradeLevel = _upgradeLevel;
        }
    }
}
