/*
 * Builds and runs the in-game shop: a dialog with ten radio-button tabs over a grid of purchasable
 * actions drawn from an ActionGroupList. show() defers createDialog() to a posted Runnable, and
 * the shown flag keeps a second show() from building a second dialog. Closing goes through two
 * paths. The close button or a cancel posts an "ActionHideShop" notification; hide() dismisses
 * directly. Either dismissal ends in release(), which stops the one-second refresh executor. While
 * the tutorial is not over, the dialog restricts clicks to the tutorial's target cell, disables
 * tabs and scrolling, and draws a highlight and arrow over the first grid cell.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.Gravity;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.action.Action;
import com.garsanex.android.island.action.ActionGroupList;
import com.garsanex.android.island.action.impl.BuyRegionAction;
import com.garsanex.android.island.action.impl.CollectAction;
import com.garsanex.android.island.action.impl.PurchaseAction;
import com.garsanex.android.island.action.impl.TalerPurchaseAction;
import com.garsanex.android.island.action.impl.UrlAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Shared state: currentTab selects the catalog group that items holds, scrollPosition carries the
 * grid position across dialog instances, and selectedPosition is -1 unless a cell was clicked
 * since the last scroll.
 */
public class ShopDialog {
    /**
     * Identity table, so tabIndices[i] equals i; entries 0-9 match the ten radio buttons
     * RB01-RB10.
     */
    public static final int[] tabIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Tab 4; isNewItem and hasTimer report false on this tab.
     */
    private static final int tabSpecialA = tabIndices[4];
    private static final int tabSpecialB = tabIndices[6];
    /**
     * Tab 7; excluded from the new-item and timer badges like tabSpecialA.
     */
    public static final int tabSpecialC = tabIndices[7];
    /**
     * Tab 8; cells on this tab never show the sale badge.
     */
    public static final int tabHistory = tabIndices[8];
    ShopAdapter adapter;
    ActionGroupList catalog;
    ArrayList<Action> items;
    ArrayList<Object> inventory;
    GridView gridView;
    /**
     * Set by show() and cleared by hide() or release(); guards against building the dialog twice.
     */
    private boolean shown = false;
    private int currentTab = 0;
    private int scrollPosition;
    /**
     * Index of the last clicked cell, or -1; onDismiss prefers it over the first visible position
     * when saving scrollPosition.
     */
    int selectedPosition;
    /**
     * Created per dialog in createDialog() and shut down in release().
     */
    private ScheduledThreadPoolExecutor refreshExecutor;
    /**
     * Written by createDialog() on the posted Runnable and read by hide()'s dismiss Runnable,
     * hence volatile plus the lock in hide().
     */
    private volatile Dialog dialog;

    public void show() {
        // Calling show() again before the dialog is released does nothing, because shown is
        // already true.
        if (!shown) {
            shown = true;
            if (!TutorialManager.getInstance().isOver()) {
                // During the tutorial the game manager is told the shop opened and the shop panel
                // is deactivated before the dialog exists.
                ServiceLocator.getGameManager().onShopOpened();
                IslandScene.getInstance().getShopPanel().setActive(false);
            }

            d.b().a(false);
            c.h().r();

            // The dialog is not built here but in a posted Runnable, so createDialog() runs later
            // than show() returns.
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    createDialog();
                }
            });
        }
    }

    /**
     * Synchronized so the shown check and the dismiss Runnable's lock on this object cannot
     * interleave with another hide().
     */
    public synchronized void hide() {
        if (shown) {
            // Cleared before dismissal so release(), reached through onDismiss, skips its own
            // c.h().s() call.
            shown = false;

            c.h().s();

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Holds the same monitor as hide(); dialog may still be null if
                        // createDialog() has not run yet, in which case nothing is dismissed.
                        synchronized (ShopDialog.this) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * This runs after dismiss. It clears shown again, so it is harmless when hide has already done
     * so. The executor is stopped in both cases.
     */
    private void release() {
        // Passes true where show() passed false. Reached only from the dismiss listener, so it
        // runs once per dialog.
        d.b().a(true);

        TutorialManager.getInstance().removeAnnotation();

        // shutdownNow stops the once-per-second refresh; nulling the field lets the next
        // createDialog() create a fresh executor.
        if (refreshExecutor != null) {
            refreshExecutor.shutdownNow();
            refreshExecutor = null;
        }

        // Only when the dialog went away without hide(), e.g. through cancel, is c.h().s() still
        // owed; this check keeps it from running a second time.
        if (shown) {
            shown = false;

            c.h().s();
        }
    }

    /**
     * Looks for "sale/sale_<index>.png" first, e.g. index 3 gives "sale/sale_3.png". If that fails
     * or yields null, it falls back to "sale/sale.png". Load exceptions are swallowed, so the
     * result can still be null and callers must check.
     */
    private Bitmap loadSaleBitmap(int index) {
        String fileName = String.format("sale/sale_%d.png", index);
        Bitmap bitmap = null;
        try {
            bitmap = ServiceLocator.getImageManager().loadBitmap(fileName);
        } catch (Exception e) {
        }

        if (bitmap == null) {
            fileName = "sale/sale.png";
            try {
                bitmap = ServiceLocator.getImageManager().loadBitmap(fileName);
            } catch (Exception e) {
            }
        }

        return bitmap;
    }

    /**
     * Labels of 15 characters or more get their first space turned into a line break: "Fisherman
     * House" (15 chars) becomes "Fisherman\nHouse". Shorter labels, or labels with no space, come
     * back unchanged.
     */
    private String wrapLabel(String label) {
        if (label.length() >= 15) {
            label = label.replaceFirst(" ", "\n");
        }

        return label;
    }

    /**
     * Maps the building's "region" value to a panel image name: 4 gives water, 2 beach, 1 land,
     * and any other value the default panel.
     */
    private String getRegionPanel(String id) {
        HashMap<String, Object> data = ServiceLocator.getBuildingManager().getBuildingInfo(String.valueOf(id));
        int regionId = CommonUtils.toInt(data.get("region"));

        String result = "shop_panel_default";

        if (regionId == 4) {
            result = "shop_panel_water";
        } else if (regionId == 2) {
            result = "shop_panel_beach";
        } else if (regionId == 1) {
            result = "shop_panel_land";
        }

        return result;
    }

    /**
     * Picks the cell background name by action kind. UrlAction uses its building type.
     * PurchaseAction uses its item id only when its type is "building". BuyRegionAction picks
     * water or land. Anything else keeps "shop_panel_default".
     */
    private String getPanelBackground(Action action) {
        String name = "shop_panel_default";

        if (action instanceof UrlAction) {
            UrlAction urlAction = (UrlAction) action;
            name = getRegionPanel(urlAction.getBuildingType());
        } else if (action instanceof PurchaseAction) {
            PurchaseAction purchaseAction = (PurchaseAction) action;
            if (purchaseAction.getType().equals("building")) {
                name = getRegionPanel(purchaseAction.getItemId());
            }
        } else if (action instanceof BuyRegionAction) {
            BuyRegionAction buyRegionAction = (BuyRegionAction) action;
            name = buyRegionAction.isWater() ? "shop_panel_water" : "shop_panel_land";
        }

        return name;
    }

    private void createDialog() {
        TutorialManager tutorialManager = TutorialManager.getInstance();
        // Tutorial steps 5, 3 and 2 force tabs 0, 1 and 2; other steps keep the tab set by
        // setTab() or the last session.
        switch (tutorialManager.getCurrentStepId()) {
            case 5:
                currentTab = 0;
                break;
            case 3:
                currentTab = 1;
                break;
            case 2:
                currentTab = 2;
                break;
            default:
                break;
        }

        // A new ActionGroupList is built for every dialog, so the catalog reflects state at open
        // time.
        catalog = new ActionGroupList();

        items = catalog.getGroup(currentTab).getActions();

        // Starts with no clicked cell so onDismiss falls back to the grid's first visible position
        // unless the user clicks.
        resetSelection();
        inventory = ServiceLocator.getBuildingManager().getInventory();

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.shop_view);

        gridView = (GridView) dialog.findViewById(R.id.gridview);
        adapter = new ShopAdapter(c.h().b());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tutorial gating: on tabs 0-2 only position 0 is accepted, and only if the cell
                // is a UrlAction whose building type equals the tutorial's target type. A null
                // target or a non-UrlAction (the ClassCastException is printed and action stays
                // null) drops the click.
                if (!TutorialManager.getInstance().isOver()) {
                    if ((currentTab == tabIndices[0] || currentTab == tabIndices[1] || currentTab == tabIndices[2]) && position != 0) {
                        return;
                    }

                    String targetType = TutorialManager.getInstance().getTargetBuildingType();
                    if (targetType == null) {
                        return;
                    }

                    UrlAction action = null;
                    try {
                        action = (UrlAction) items.get(position);
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }

                    if (action == null || !targetType.equals(action.getBuildingType())) {
                        return;
                    }
                }

                // Remembered so reopening the shop scrolls back to this cell.
                selectedPosition = position;

                // perform() is handed to c.h().f().a(...) instead of running inside the click
                // callback; position is read from the current items list at that later time.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        items.get(position).perform();
                    }
                });

            }
        });

        // Restores the position saved by the previous dialog's onDismiss, or 0 after a tab change
        // or reloadTab().
        gridView.setSelection(scrollPosition);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll callback clears the clicked cell, so a later dismiss saves the first
                // visible position instead.
                resetSelection();
            }
        });

        // Array index equals tab index; rbRes[currentTab] is used to check the matching button, so
        // currentTab must stay within 0-9.
        int rbRes[] = {
                R.id.RB01,
                R.id.RB02,
                R.id.RB03,
                R.id.RB04,
                R.id.RB05,
                R.id.RB06,
                R.id.RB07,
                R.id.RB08,
                R.id.RB09,
                R.id.RB10
        };

        for (int i = 0; i < rbRes.length; i++) {
            RadioButton rb = (RadioButton) dialog.findViewById(rbRes[i]);
            // The tag carries the tab index the shared click listener reads back.
            rb.setTag(Integer.valueOf(i));
        }

        final TextView emptyText = (TextView) dialog.findViewById(R.id.is_empty);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);

                int index = ((Integer) v.getTag()).intValue();
                currentTab = index;
                // Switching tabs swaps the whole items list and rewinds to the top.
                items = catalog.getGroup(currentTab).getActions();

                scrollPosition = 0;
                // cellBitmapCache is keyed by position only, so it must be emptied on a tab change
                // or the old tab's images would show at the same positions.
                adapter.clearBitmapCache();
                adapter.notifyDataSetInvalidated();
                gridView.setSelection(scrollPosition);

                // Null or empty groups show the "is empty" text instead of a blank grid.
                if (items == null || items.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
        };

        if (items == null || items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        for (int i = 0; i < rbRes.length; i++) {
            RadioButton rb = (RadioButton) dialog.findViewById(rbRes[i]);
            rb.setOnClickListener(listener);
        }

        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.tabs);
        rg.check(rbRes[currentTab]);

        // During the tutorial the tabs cannot be switched; onShow repeats this after the dialog
        // appears.
        if (!TutorialManager.getInstance().isOver()) {
            for (int i = 0; i < rbRes.length; i++) {
                RadioButton rb = (RadioButton) dialog.findViewById(rbRes[i]);
                rb.setClickable(false);
            }
        }

        RadioButton shopTab5 = (RadioButton) dialog.findViewById(R.id.RB05);
        // Settings style 1 selects the alternate drawable for the fifth tab; any other value uses
        // the standard one.
        if(ServiceLocator.getSettings().getShopTabStyle() == (int) 0x1)
        {
            shopTab5.setButtonDrawable(R.drawable.tab_5_2);
        } else
        {
            shopTab5.setButtonDrawable(R.drawable.tab_5);
        }

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button does nothing until the tutorial is over.
                if (!TutorialManager.getInstance().isOver()) {
                    return;
                }

                // cancel() fires the cancel listener, which posts the hide notification, and then
                // the dismiss listener.
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Saves where to reopen: the clicked cell if one is still selected, otherwise the
                // first visible cell.
                if (selectedPosition != -1) {
                    scrollPosition = selectedPosition;
                } else {
                    scrollPosition = gridView.getFirstVisiblePosition();
                }
                // release() is handed to c.h().f().a(...) and runs after this listener returns.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                });

            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling does not call hide() directly; it plays a click and
                        // broadcasts "ActionHideShop" for other code to react to.
                        hideShop();
                    }
                });
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Everything in this listener is tutorial-only; outside the tutorial showing the
                // dialog needs no extra work.
                if (!TutorialManager.getInstance().isOver()) {
                    for (int i = 0; i < rbRes.length; i++) {
                        RadioButton rb = (RadioButton) dialog.findViewById(rbRes[i]);
                        rb.setClickable(false);
                    }

                    int currTutorialStepId = tutorialManager.getCurrentStepId();

                    org.cocos2d.m.d p = org.cocos2d.m.d.b();
                    int loc[] = new int[2];
                    // first cell of the grid, highlighted during the tutorial
                    RelativeLayout table_cell = (RelativeLayout) gridView.getChildAt(0);

                    // Only steps 5, 3 and 2 read the first cell's screen position; for any other
                    // step loc stays {0, 0}.
                    switch (currTutorialStepId) {
                        case 5:
                            table_cell.getLocationOnScreen(loc);
                            break;
                        case 3:
                            table_cell.getLocationOnScreen(loc);
                            break;
                        case 2:
                            table_cell.getLocationOnScreen(loc);
                            break;
                        default:
                            break;
                    }

                    p = org.cocos2d.m.d.a(loc[0], loc[1]);

                    RelativeLayout window2 = (RelativeLayout) dialog.findViewById(R.id.shop_window);

                    float cell_height = table_cell.getHeight();
                    float cell_width = table_cell.getWidth();

                    ImageView hightlight_buy = new ImageView(c.h().b());
                    hightlight_buy.setImageResource(R.drawable.tutorial_shop_light);
                    hightlight_buy.setScaleType(ImageView.ScaleType.FIT_XY);

                    // The glow image fills the cell's inner layout, drawing over the first cell.
                    RelativeLayout tlp = (RelativeLayout) table_cell.findViewById(R.id.relativeLayout1);

                    tlp.addView(hightlight_buy, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                    showHighlight(p, window2, cell_height, cell_width);

                    // Returning true for ACTION_MOVE consumes drag events, so the grid cannot be
                    // scrolled away from the highlighted cell during the tutorial.
                    gridView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            final int action = event.getAction();
                            return MotionEvent.ACTION_MOVE == action;
                        }
                    });

                    if (!TutorialManager.getInstance().isOver()) {
                        // Removes the dim behind the dialog so the game scene stays fully visible
                        // under the tutorial.
                        WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();
                        wlmp.dimAmount = 0.0f;
                        dialog.getWindow().setAttributes(wlmp);
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        if (TutorialManager.getInstance().isBuildingStep()) {
                            // The annotation key embeds the step id, e.g. step 3 reads
                            // "tutor_step_3_annotation_shop".
                            String text = IslandGameController.getLocalizedString(String.format("tutor_step_%s_annotation_shop", TutorialManager.getInstance().getCurrentStepId()));
                            TutorialManager.getInstance().showDialogAnnotation(text, dialog, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 5, 330, 160, R.id.shop_window, 0.0f, 0.0f, false);

                            // Analytics step numbers differ from tutorial step ids: step 5 logs 5,
                            // step 3 logs 15, step 2 logs 9.
                            switch (currTutorialStepId) {
                                case 5:
                                    EventLogger.getInstance().logTutorialStep(5);
                                    break;
                                case 3:
                                    EventLogger.getInstance().logTutorialStep(15);
                                    break;
                                case 2:
                                    EventLogger.getInstance().logTutorialStep(9);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        });

        if (!TutorialManager.getInstance().isOver()) {
            // Blocks cancelling the dialog, for example with the back key, while the tutorial
            // runs.
            dialog.setCancelable(false);
        }

        refreshExecutor = new ScheduledThreadPoolExecutor(1);
        // One thread ticks every 1000 ms after a 1000 ms delay. It only posts refreshTimedItems()
        // through c.h().f().post and never touches views itself.
        refreshExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimedItems();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    private void refreshTimedItems() {
        // Only the tenth tab (index 9) is refreshed each second: offers are updated, the list is
        // fetched again and the grid is redrawn, which also updates countdown text.
        if (currentTab == 9) {
            ServiceLocator.getOfferManager().updateOffers();
            items = catalog.getGroup(currentTab).getActions();
            adapter.notifyDataSetChanged();
        }
    }

    private void resetSelection() {
        selectedPosition = -1;
    }

    private boolean isNewItem(int position) {
        boolean result = false;

        // The bounds check guards against a position past the end of the current items list; tabs
        // 4 and 7 never show the new badge.
        if (currentTab != tabSpecialA && currentTab != tabSpecialC && position < items.size()) {
            Action action = items.get(position);
            if (action instanceof UrlAction) {
                UrlAction urlAction = (UrlAction) action;
                result = ServiceLocator.getBuildingManager().isNewBuilding(urlAction.getBuildingType());
            } else if (action instanceof PurchaseAction) {
                PurchaseAction purchaseAction = (PurchaseAction) action;
                // A PurchaseAction counts as new only when its type is "building" and its item id
                // is marked new.
                result = purchaseAction.getType().equals("building") && ServiceLocator.getBuildingManager().isNewBuilding(purchaseAction.getItemId());
            }
        }

        return result;
    }

    private boolean hasTimer(int index) {
        boolean result = false;

        // Only TalerPurchaseAction cells get a countdown, and never on tabs 4 or 7.
        if (currentTab != tabSpecialA && currentTab != tabSpecialC && index < items.size()) {
            Action item = items.get(index);
            if (item instanceof TalerPurchaseAction) {
                return true;
            }
        }
        return result;
    }

    private void hideShop() {
        SoundManager.playEffect(R.raw.mouse_click);
        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
    }

    /**
     * Needs a prior createDialog(), since adapter, gridView and dialog are used without null
     * checks. Re-fetches the current tab's items, rewinds and checks the matching radio button.
     */
    public void reloadTab() {
        items = catalog.getGroup(currentTab).getActions();
        scrollPosition = 0;
        adapter.clearBitmapCache();
        adapter.notifyDataSetInvalidated();
        // Setting the adapter again resets the grid to the new list.
        gridView.setAdapter(adapter);

        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.tabs);
        int rbRes[] = {
                R.id.RB01,
                R.id.RB02,
                R.id.RB03,
                R.id.RB04,
                R.id.RB05,
                R.id.RB06,
                R.id.RB07,
                R.id.RB08,
                R.id.RB09,
                R.id.RB10
        };
        rg.check(rbRes[currentTab]);
    }

    /**
     * An open shop is switched in place; otherwise the tab is stored and show() opens the shop on
     * it, unless a tutorial step overrides it in createDialog().
     */
    public void showTab(int tab) {
        setTab(tab);
        if (shown && adapter != null) {
            reloadTab();
        } else {
            show();
        }
    }

    /**
     * Only stores the index; nothing is redrawn until reloadTab() or createDialog() runs.
     */
    public void setTab(int tab) {
        this.currentTab = tab;
    }

    /**
     * Binds items of the current tab to grid cells. Icons and images are cached through
     * SoftReferences, so any entry may be reloaded after memory pressure clears it.
     */
    public class ShopAdapter extends BaseAdapter {
        SoftReference<Bitmap> coinIconRef;
        SoftReference<Bitmap> piastreIconRef;
        /**
         * Price icons for item-priced actions, keyed by the item name that prefixes "_small.png".
         */
        HashMap<String, SoftReference<Bitmap>> brandIconCache;
        SoftReference<Bitmap> checkIconRef;
        SoftReference<Bitmap> lockIconRef;
        /**
         * Scaled cell images by position in the current tab; cleared on every tab change.
         */
        HashMap<Integer, SoftReference<Bitmap>> cellBitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();
        /**
         * Panel backgrounds by panel name; shared across tabs since the name alone fixes the
         * image.
         */
        HashMap<String, SoftReference<Bitmap>> panelBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        private Context context;

        public ShopAdapter(Context context) {
            this.context = context;
        }

        /**
         * items must be non-null whenever the grid asks for a count.
         */
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            // Clicks read items directly, so getItem and getItemId are not relied on.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void clearBitmapCache() {
            cellBitmapCache.clear();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.new_shop_cell, parent, false);
            } else {
                Integer objTag = (Integer) convertView.getTag();
                // The tag packs tab and position as (tab << 16) | position, e.g. tab 2 position 5
                // gives 131077. A recycled view already bound to the same tab and position is
                // returned as is, except on tab 9, whose cells are rebuilt each time so timers and
                // offers stay current.
                if (objTag != null && objTag == ((currentTab << 16) | position) && currentTab != 9) {
                    return convertView;
                }
            }

            convertView.setTag(new Integer((currentTab << 16) | position));

            TextView label1 = (TextView) convertView.findViewById(R.id.label_name);
            TextView label2 = (TextView) convertView.findViewById(R.id.label_price);

            ImageView image = (ImageView) convertView.findViewById(R.id.image);

            ImageView imageCheck = (ImageView) convertView.findViewById(R.id.image_left_top_corner);
            ImageView imagePriceType = (ImageView) convertView.findViewById(R.id.price_type);
            RelativeLayout newBuildingLayout = (RelativeLayout) convertView.findViewById(R.id.priceType2);

            ImageView newBuildingIcon = (ImageView) convertView.findViewById(R.id.newBuildingIcon);
            if (isNewItem(position)) {
                newBuildingIcon.setImageDrawable(c.h().b().getResources().getDrawable(R.drawable.hd_new));
                newBuildingIcon.setVisibility(View.VISIBLE);
            } else {
                newBuildingIcon.setVisibility(View.GONE);
            }

            TextView timerText = (TextView) convertView.findViewById(R.id.timerText);
            if (hasTimer(position)) {
                timerText.setVisibility(View.VISIBLE);
                Action action = items.get(position);
                TalerPurchaseAction purchaseAction = (TalerPurchaseAction) action;
                // Remaining seconds come from end time minus now, e.g. 90,000 ms left passes 90
                // seconds to formatDuration. When the end time has passed the text is left
                // unchanged.
                long timeOut = purchaseAction.getEndTime() - System.currentTimeMillis();
                if (timeOut > 0) {
                    String timeString = IslandUtils.formatDuration(CommonUtils.toInt((double) timeOut / 1000));
                    timerText.setText(timeString);
                }
            } else {
                timerText.setVisibility(View.GONE);
            }

            Action action = items.get(position);

            TextView itemCountText = (TextView) convertView.findViewById(R.id.item_count);
            itemCountText.setVisibility(View.INVISIBLE);

            newBuildingLayout.setVisibility(View.GONE);

            int priceType = 0;
            int flag = action.getPriceFlags();

            // Later checks override earlier ones. Bit 1 gives dollars (1), bit 2 piastres (2).
            // Both bits give item price (3) unless a dollar or piastre price is non-zero, which
            // falls back to 0. Bit 4 wins over all, giving 4. For example flags 0x03 with both
            // prices 0 give 3, and flags 0x07 give 4.
            if ((flag & 0x01) == 0x01) priceType = 1;
            if ((flag & 0x02) == 0x02) priceType = 2;
            if ((flag & 0x03) == 0x03) {
                priceType = 3;

                if (action.getDollarPrice() != 0 || action.getPiastrePrice() != 0) {
                    priceType = 0;
                }
            }
            if ((flag & 0x04) == 0x04) priceType = 4;

            label1.setText(wrapLabel(action.getTitle()));

            String value1 = null;
            String name = null;

            switch (priceType) {
                case 1:
                    value1 = IslandUtils.formatMillions(action.getDollarPrice());
                    break;
                case 2:
                    value1 = IslandUtils.formatMillions(action.getPiastrePrice());
                    break;
                case 3: {
                    ArrayList<Object> list = action.getItemPrice();
                    // Only a single-entry item price shows a name and count; any other list, or
                    // null, shows the generic buy text.
                    if (list != null && list.size() == 1) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> obj = (HashMap<String, Object>) list.get(0);
                        name = String.valueOf(obj.get("name"));
                        value1 = IslandUtils.formatMillions(CommonUtils.toLong(obj.get("count")));
                    } else {
                        value1 = c.a.getString(R.string.buttonBuyText);
                    }

                    break;
                }
                case 4:
                    value1 = "";
                    break;
                default:
                    value1 = c.a.getString(R.string.buttonBuyText);
                    break;
            }

            label2.setText(value1);

            ImageView imageSaleBot = (ImageView) convertView.findViewById(R.id.image_right_bottom_corner);
            // A positive sale id shows the sale badge with its image when one loads; the history
            // tab hides it regardless.
            imageSaleBot.setVisibility(action.getSaleId() > 0? View.VISIBLE:View.GONE);

            if (action.getSaleId() > 0) {
                int saleState = action.getSaleId();
                Bitmap bitmap = loadSaleBitmap(saleState);
                if (bitmap != null) {
                    imageSaleBot.setImageBitmap(bitmap);
                }
            }

            if (currentTab == tabHistory) {
                imageSaleBot.setVisibility(View.GONE);
            }

            Bitmap ic2 = null;
            imagePriceType.setVisibility(View.VISIBLE);

            // Each currency icon is loaded once and reused until its SoftReference is cleared.
            // Price types 0 and 4 hide the icon and clear it with null.
            switch (priceType) {
                case 1:
                    if (coinIconRef != null) {
                        ic2 = coinIconRef.get();
                    }
                    if (ic2 == null) {
                        ic2 = ServiceLocator.getImageManager().loadBitmap("dollarsSmall.png");
                        coinIconRef = new SoftReference<Bitmap>(ic2);
                    }
                    break;
                case 2:
                    if (piastreIconRef != null) {
                        ic2 = piastreIconRef.get();
                    }
                    if (ic2 == null) {
                        ic2 = ServiceLocator.getImageManager().loadBitmap("piastrSmall.png");
                        piastreIconRef = new SoftReference<Bitmap>(ic2);
                    }
                    break;
                case 3: {
                    if (brandIconCache != null && name != null && brandIconCache.containsKey(name)) {
                        SoftReference<Bitmap> sr = brandIconCache.get(name);
                        ic2 = sr.get();
                    }
                    if (ic2 == null) {
                        String fileName = name + "_small.png";
                        ic2 = ServiceLocator.getImageManager().loadBitmap(fileName);
                        SoftReference<Bitmap> sr = new SoftReference<Bitmap>(ic2);
                        if (brandIconCache == null) {
                            brandIconCache = new HashMap<String, SoftReference<Bitmap>>();
                        }
                        brandIconCache.put(name, sr);
                    }
                    break;
                }
                default:
                    imagePriceType.setVisibility(View.GONE);
                    ic2 = null;
                    break;
            }

            imagePriceType.setImageBitmap(ic2);

            if (action instanceof CollectAction){
                CollectAction collectAction = (CollectAction)action;
                Log.d("!!!", "" +collectAction.getValue());
            }

            // The corner image gets the check icon only for bought, unlocked actions; otherwise
            // null clears any icon left in a recycled cell.
            boolean isBought = action.isBought();
            boolean isLocked = action.isLocked();

            Bitmap ic = null;
            Bitmap lockIc = null;

            if (isLocked) {
                if (lockIconRef != null) lockIc = lockIconRef.get();
                if (ic == null) {
                    String fileName = "shop_panel_lock.png";
                    lockIc = ServiceLocator.getImageManager().loadBitmap(fileName);
                    lockIconRef = new SoftReference<Bitmap>(ic);
                }
            } else if (isBought) {
                if (checkIconRef != null) {
                    ic = checkIconRef.get();
                }
                if (ic == null) {
                    String fileName = "shop_check.png";
                    ic = ServiceLocator.getImageManager().loadBitmap(fileName);
                    checkIconRef = new SoftReference<Bitmap>(ic);
                }
            }
            imageCheck.setImageBitmap(ic);


            ImageView lockImage = (ImageView) convertView.findViewById(R.id.lockImage);
            lockImage.setImageBitmap(lockIc);

            SoftReference<Bitmap> bitmapRef = cellBitmapCache.get(position);
            Bitmap bitmap = null;
            if (bitmapRef != null) {
                bitmap = bitmapRef.get();
            }
            if (bitmap == null) {
                String fileName = ResourceHelper.getImagePath(action.getImage());
                bitmap = CommonUtils.decodeBitmap(fileName);

                // Images are scaled by screen density, except 0.75 and 1.5, which are treated as
                // 1.0. For example density 2.0 turns a 100x80 image into 200x160.
                float scaleFactor = c.h().b().getResources().getDisplayMetrics().density;
                if (scaleFactor == 0.75f || scaleFactor == 1.5f) scaleFactor = 1.0f;

                int newWidth = (int) ((float) bitmap.getWidth() * scaleFactor);
                int newHeight = (int) ((float) bitmap.getHeight() * scaleFactor);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

                bitmapRef = new SoftReference<Bitmap>(bitmap);
                cellBitmapCache.put(position, bitmapRef);
            }
            image.setImageBitmap(bitmap);

            ImageView shopPanel = (ImageView) convertView.findViewById(R.id.iconPanel);
            RelativeLayout shopIconLayout = (RelativeLayout) convertView.findViewById(R.id.iconLayout);
            RelativeLayout cellLayout = (RelativeLayout) convertView.findViewById(R.id.table_cell);

            // locked items are drawn desaturated
            ColorMatrixColorFilter filter = null;
            // A null filter clears a desaturation left on a recycled cell by a previously locked
            // item.
            if (isLocked) {
                ColorMatrix a = new ColorMatrix();
                a.setSaturation(0.25f);
                filter = new ColorMatrixColorFilter(a);
            }
            shopPanel.setColorFilter(filter);
            image.setColorFilter(filter);

            // Panel backgrounds are cached by name, e.g. every land building shares one
            // "shop/shop_panel_land.png" bitmap.
            String panelResKey = getPanelBackground(action);
            bitmap = null;
            SoftReference<Bitmap> sr = panelBitmapCache.get(panelResKey);
            if (sr != null) {
                bitmap = sr.get();
            }
            if (bitmap == null) {
                String fileName = "shop/" + panelResKey + ".png";
                bitmap = ServiceLocator.getImageManager().loadBitmap(fileName);
                sr = new SoftReference<Bitmap>(bitmap);
                panelBitmapCache.put(panelResKey, sr);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.iconPanel);
            img.setImageBitmap(bitmap);

            return convertView;
        }

    }


    /**
     * Places the tutorial arrow inside the shop window, offset from the cell's position p. The
     * left margin adds the cell width capped at 200, e.g. width 240 adds 200. The top margin adds
     * the cell height divided by 2.9, e.g. 145 adds 50.
     */
    private void showHighlight(org.cocos2d.m.d p, RelativeLayout window, float cell_height, float v) {
        RelativeLayout canvas1_arrow1 = new RelativeLayout(c.a);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        canvas1_arrow1.setLayoutParams(lp1);

        RelativeLayout arrow1 = new RelativeLayout(c.a);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        float shift = v > 200 ? 200 : v;

        lp2.leftMargin = (int) (p.a + shift);
        lp2.topMargin = (int) (p.b + cell_height / 2.9);

        arrow1.setLayoutParams(lp2);

        canvas1_arrow1.addView(arrow1, lp2);

        window.addView(canvas1_arrow1, canvas1_arrow1.getLayoutParams());
        int direction = 90;
        // The arrow view points at direction 90 and is attached to this dialog.
        new TutorialArrow(dialog, direction, arrow1);
    }

}
