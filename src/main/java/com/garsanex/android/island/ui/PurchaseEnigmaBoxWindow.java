/*
 * Presents a purchasable mystery box: a title, a chest picture, a horizontally scrolling strip of
 * the drops it may contain, and a buy button that starts an in-app purchase for the given product
 * id. show() rejects a second window through the static showed flag, builds the window on the GL
 * view's UI thread and records it in sCurrWindow, which closeWindow() uses to dismiss it from
 * outside. createLandScapeDialog() wires the buttons, fills the strip through addItems(),
 * makeBonusDropItemView() and makeItemView(), then setupArrows() lays out the strip and links the
 * arrows and cells to scrolling. Dismissal clears both statics and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class PurchaseEnigmaBoxWindow extends WindowDialog
{
    final static private String HIDDEN_ITEM_ICON = "icons/bank/icon_unknown.png";
    /**
     * Gives the sign actionScroll() applies to its step: LEFT subtracts, RIGHT adds.
     */
    private enum Direction {
        LEFT,
        RIGHT
    }
    /**
     * Both statics are written on the UI thread at creation and dismissal and read by show() and
     * closeWindow() from other threads; showed is set before the window exists, sCurrWindow only
     * after its constructor returns.
     */
    private static volatile boolean showed = false;
    private static volatile PurchaseEnigmaBoxWindow sCurrWindow = null;

    private Params mParams;
    /**
     * Resolved once when the window is created; only the bonus_chest click handler uses it.
     */
    private ResourceManager mManager = ServiceLocator.getProfileState().getResourceManager();
    /**
     * May be null; the buy button then only closes the window and the strip gets no cells.
     */
    ArrayList<BonusDropItem> mItems;
    private Bonus mBonus;

    /**
     * items is never filled here; the drop list is kept in mItems.
     */
    private class Params
    {
        public String productID;
        public String title;
        public String price;
        public ArrayList<BonusDropItem> items;

        public Params(String aProductID, String aTitle, String aPrice)
        {
            productID = aProductID;
            title = aTitle;
            price = aPrice;
        }
    }

    /**
     * Dismisses the open window with the click sound; does nothing before sCurrWindow is recorded
     * or after dismissal has cleared it.
     */
    public static void closeWindow()
    {
        if(sCurrWindow != null)
            sCurrWindow.actionCancel();
    }

    /**
     * Ignored while a window is pending or open; otherwise the window is built later on the GL
     * view's UI thread and recorded in sCurrWindow once its constructor returns.
     */
    public static void show(final String productID, final String title, final ArrayList<BonusDropItem> items, final String price)
    {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run() {
                sCurrWindow = new PurchaseEnigmaBoxWindow(productID, title, items, price);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        // Releases the guard so a later show() can try again.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.purchase_enigma_box_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog) {
                // Clearing both statics here covers every way of closing: close button, buy
                // button, closeWindow() and system dismissal.
                sCurrWindow = null;
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });

        TextView titleLabel = ((TextView)dialog().findViewById(R.id.titleTextView));
        // A null title falls back to the localized default and is written back into mParams.
        if (mParams.title == null)
            mParams.title = Game.getStringById("unique_chest_for_bank_text");
        titleLabel.setText(mParams.title);

        ((TextView)dialog().findViewById(R.id.textView)).setText(Game.getStringById("enigma_box_chest_text"));
        ((Button)dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button buyBut = (Button) dialog().findViewById(R.id.button_buy);
        // Without a drop list the buy button acts as a second close button and keeps its layout
        // label; with one it buys the product, labelled with the price when one was given.
        if(mItems == null)
        {
            buyBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    actionCancel();
                }
            });
        }
        else
        {
            buyBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onBuyItem(mParams.productID);
                }
            });
            if (mParams.price != null)
                buyBut.setText(String.format(Game.getStringById(R.string.buy_for_text_2), mParams.price));
            else
                buyBut.setText(Game.getStringById(R.string.buttonBuyText));
        }

        // The chest picture is a fixed asset from the content service, the same for every product.
        Bitmap chestBmp = ServiceLocator.getContentService().getImage("events/enigma_box/enigma_box_icon.png");

        ImageView buildingIcon = (ImageView)dialog().findViewById(R.id.chest_image);
        buildingIcon.setImageBitmap(chestBmp);

        // Cells must be in the strip before setupArrows() counts them and attaches their click
        // handlers.
        addItems();

        setupArrows();

        dialog().show();
    }

    /**
     * Sets up scrolling of the drop strip: the left arrow starts greyed because the strip starts
     * at its left end, a tapped cell that is partly out of view scrolls the strip one step, and
     * the layout depends on the cell count.
     */
    private void setupArrows()
    {
        final LinearLayout linearrLayout = (LinearLayout)dialog().findViewById(R.id.itemsLayout);
        final HorizontalScrollView scroll = (HorizontalScrollView)dialog().findViewById(R.id.scrollView1);
        final ImageView arrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        final ImageView arrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                actionScroll(scroll, linearrLayout, arrowLeft, arrowRight, Direction.LEFT);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                actionScroll(scroll, linearrLayout, arrowLeft, arrowRight, Direction.RIGHT);
            }
        });

        // A zero-saturation colour filter draws an arrow in greyscale to mark that it can't move
        // further.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        for(int i = 0; i < linearrLayout.getChildCount(); i++)
        {
            final int idx = i;
            LayoutInflater lInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ((RelativeLayout) linearrLayout.getChildAt(i)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Example: with cells 100 px wide and a 400 px strip scrolled to 50, the
                    // visible span is 50..450; tapping cell 4 (right edge 500 > 450) scrolls
                    // right, cell 0 (left edge 0 < 50) scrolls left, and cell 2 (200..300) does
                    // nothing. All widths come from the first cell, so every cell is taken as
                    // equally wide.
                    int singleCellWidth = linearrLayout.getChildAt(0).getWidth();
                    int actualWidth = scroll.getScrollX() + scroll.getWidth();

                    if ((idx + 1) * singleCellWidth > actualWidth)
                    {
                        WindowUtils.actionArrowRight(scroll, linearrLayout, arrowLeft, arrowRight);
                    }
                    else if (idx * singleCellWidth < scroll.getScrollX())
                    {
                        WindowUtils.actionArrowLeft(scroll, linearrLayout, arrowLeft, arrowRight);
                    }
                }
            });
        }

        arrowLeft.setColorFilter(filter);

        // More than four cells: the strip is pinned to the top left and a touch listener keeps the
        // arrow greying in step with manual scrolling.
        if (linearrLayout.getChildCount() > 4)
        {
            TableLayout.LayoutParams tabParams = (TableLayout.LayoutParams) linearrLayout.getLayoutParams();
            tabParams.gravity = Gravity.TOP | Gravity.LEFT;
            linearrLayout.setLayoutParams(tabParams);
            scroll.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View arg0, MotionEvent arg1)
                {
                    // The listener runs before the scroll view handles the event, so it sees the
                    // position left by earlier events; returning false lets the scroll view still
                    // handle the touch.
                    if (scroll.getScrollX() == 0)
                    {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    }
                    else if (scroll.getScrollX() + scroll.getWidth() >= linearrLayout.getChildAt(0).getWidth()
                            * linearrLayout.getChildCount())
                    {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    }
                    else
                    {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                    return false;
                }
            });
        }
        else if (linearrLayout.getChildCount() > 0 && linearrLayout.getChildCount() <= 4)
        {
            // One to four cells: the strip is centered at the top and the arrows are hidden. With
            // zero cells neither branch runs, so the arrows stay visible with the left one greyed.
            FrameLayout.LayoutParams tabParams = (FrameLayout.LayoutParams) linearrLayout.getLayoutParams();
            tabParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the strip by one cell in the given direction, snapping to a cell boundary first, then
     * greys whichever arrow has reached its end.
     */
    private void actionScroll(HorizontalScrollView scroll,LinearLayout linearrLayout,ImageView arrowLeft,ImageView arrowRight, Direction direction)
    {

        // An empty strip has no cell to measure. The first cell must already be laid out, because
        // a zero width would throw ArithmeticException in the modulo below.
        if (linearrLayout.getChildCount() <= 0)
            return;

        int directionMultiplier = direction.equals(Direction.LEFT) ? -1 : 1;
        int singleCellWidth = linearrLayout.getChildAt(0).getWidth();
        int scrollX = scroll.getScrollX();
        int scrollY = scroll.getScrollY();
        int offset = 0;

        // Example with 100 px cells: at 130, LEFT moves back 30 to 100 and RIGHT moves 100-30=70
        // to 200; at 200, LEFT gets offset 0 and moves a full cell to 100, while RIGHT gets offset
        // 100 and moves to 300; at 0, LEFT does nothing.
        offset = scrollX % singleCellWidth;
        if (direction.equals(Direction.RIGHT))
            offset = singleCellWidth - offset;

        if(offset != 0)
            scroll.scrollTo(scrollX + directionMultiplier * offset, scrollY);
        else if(offset == 0 && scrollX != 0)
            scroll.scrollTo(scrollX + directionMultiplier * singleCellWidth, scrollY);

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        // Greying uses the position after the scroll: the left arrow at 0, the right one once the
        // visible right edge reaches cell count times the first cell's width.
        if (scroll.getScrollX()==0)
        {
            arrowLeft.setColorFilter(filter);
            arrowRight.setColorFilter(null);
        }
        else if (scroll.getScrollX()+scroll.getWidth()>=singleCellWidth * linearrLayout.getChildCount())
        {
            arrowRight.setColorFilter(filter);
            arrowLeft.setColorFilter(null);
        }
        else
        {
            arrowLeft.setColorFilter(null);
            arrowRight.setColorFilter(null);
        }
    }

    /**
     * Inflates one cell per drop into the strip. A drop whose cell throws while being filled is
     * left out, and a drop of a type makeBonusDropItemView() does not handle still gets an
     * unfilled cell.
     */
    private void addItems()
    {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout itemsLayout = (LinearLayout)dialog().findViewById(R.id.itemsLayout);
        // When mItems is null the count comes from mBonus, or is 0 without one, but each cell
        // still reads mItems, so the exception handler drops every cell.
        int count = mItems == null ? (mBonus == null ? 0 : mBonus.getItems().size()) : mItems.size();

        for(int i = 0; i < count; i++)
        {
            // Inflated without a parent, so the cell is added to itemsLayout below only when
            // filling it succeeded.
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.bonus_chest_resource_cell, null, false);

            try
            {
                makeBonusDropItemView(mItems.get(i), itemView);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                itemView = null;
            }

            if (itemView != null)
            {
                itemsLayout.addView(itemView);
            }
        }
    }

    /**
     * Picks icon, caption, count and click behaviour from the drop type, checked in order: any
     * type containing blueprint, then resource, cert, recipe and the two exact chest types, then
     * money1 or money2; any other type leaves the cell untouched.
     */
    private void makeBonusDropItemView(BonusDropItem item, RelativeLayout itemView)
    {
        String type = item.getType();
        if (type.contains("blueprint"))
        {
            Resources res = CCDirector.sharedDirector().getActivity().getResources();

            Bitmap img;
            String name;
            int count;
            BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
            String resName = item.getDropName();
            // The amount, as text, is drawn onto the blueprint picture.
            name = String.valueOf(item.getAmount());
            img = blueprintsManager.createBlueprintShopBitmap(resName, name);
            // For blueprint_part the amount becomes the part count handed on to the blueprint
            // window; any other blueprint type counts as a whole blueprint with part count 0.
            if (type.equals("blueprint_part"))
            {
                count = item.getAmount();
                name = String.format(res.getString(R.string.blueprintDescription), item.getAmount(), blueprintsManager.getBlueprintName(resName));
            }
            else
            {
                count = 0;
                name = String.format(res.getString(R.string.blueprintWholeDescription), blueprintsManager.getBlueprintName(resName));
            }
            name = Game.getStringById(name);
            // The displayed count is item.getCount(), while the amount went into the picture and
            // caption; the bitmap goes into the icon container view.
            makeItemView(itemView, img, name, item.getCount(), true, resName, type, count);
        }
        else if (type.contains("resource") || type.contains("cert") || type.contains("recipe") || type.equals("chest_bonus") || type.equals("bonus_chest"))
        {
            String iconPath;
            String resTitle;
            ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
            String resName = item.getDropName();

            iconPath = "icons/" + resourceManager.resourceIconLarge(resName);
            resTitle = resourceManager.resourceName(resName);

            // Only the exact type cert gets the quoted certificate title; types that merely
            // contain cert keep the plain resource name. Certificate icons are replaced for names
            // containing tidal_station or galaxy.
            if (type.equals("cert"))
            {
                resTitle = String.format("%s \"%s\"", Game.getStringById(R.string.certTitle), resTitle);

                if (resName.contains("tidal_station"))
                    iconPath = "icons/tidal_station.png";
                else if (resName.contains("galaxy"))
                    iconPath = "icons/galaxy.png";
            }

            // These drops show getAmount() as their count and get no container and no part count.
            makeItemView(itemView, iconPath, resTitle, item.getAmount(), false, resName, type, 0);
        }
        else if (type.contains("money"))
        {

            // No caption and no id are passed, so money cells get no click handler; money types
            // other than money1 and money2 get no content at all.
            if (type.equals("money1"))
                makeItemView(itemView, "big_money1.png", null, item.getAmount(), false, null, type, 0);
            else if (type.equals("money2"))
                makeItemView(itemView, "big_money2.png", null, item.getAmount(), false, null, type, 0);
        }
    }

    /**
     * Fills one cell. imgPathOrBmp may be an asset path, which is loaded through the content
     * service, or a ready Bitmap; null or any other type leaves the icon unset. A null itemId
     * means the cell gets no click handler.
     */
    private void makeItemView(RelativeLayout itemView, Object imgPathOrBmp, String info, final int count, boolean iconContainer,
                              final String itemId, final String itemType, final int blueprint_part)
    {
        Bitmap itemIcon = null;
        ImageView iconView = (ImageView)itemView.findViewById(R.id.imageView3);
        ImageView moneyIcon = (ImageView)itemView.findViewById(R.id.imageView2);
        TextView countLabel = (TextView)itemView.findViewById(R.id.countTextView);

        if (imgPathOrBmp != null)
        {
            if (imgPathOrBmp instanceof String)
            {
                String resPath = (String)imgPathOrBmp;
                itemIcon = ServiceLocator.getContentService().getImage(resPath);
            }
            else if (imgPathOrBmp instanceof Bitmap)
                itemIcon = (Bitmap)imgPathOrBmp;
        }

        // The container view replaces iconView only when there is an icon, so without one the
        // click handler below attaches to the default icon view even for blueprints.
        if (itemIcon != null)
        {
            if (iconContainer)
                iconView = (ImageView)itemView.findViewById(R.id.itemIconContainer);
            iconView.setImageBitmap(itemIcon);
        }

        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        String pcsLabelText = res.getString(R.string.soc_pcsText);

        // The count text is always set, but the label is only made visible for counts above zero;
        // otherwise it keeps the layout's visibility.
        if (count > 0)
            countLabel.setVisibility(View.VISIBLE);
        countLabel.setText(String.valueOf(count));

        // Money cells hide the small currency icon.
        if (itemType.contains("money"))
            moneyIcon.setVisibility(View.INVISIBLE);

        if (itemId != null)
        {
            iconView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (itemType != null)
                    {
                        // blueprint_part must be tested before blueprint because it contains it;
                        // blueprint_part carries the part count, and count the displayed count.
                        if (itemType.contains("blueprint_part"))
                        {
                            BlueprintWindow.showBlueprintPart(itemId, blueprint_part, count, true);
                        }
                        else if (itemType.contains("blueprint"))
                        {
                            BlueprintWindow.showWholeBlueprint(itemId, count, true);
                        }
                        else if (itemType.contains("cert"))
                        {
                            // An id such as build_x names a building certificate; the
                            // six-character build_ prefix is stripped and x is shown in the
                            // building info window.
                            if (itemId.startsWith("build_"))
                                InfoWindow.show(itemId.substring(6), true, true);
                            else
                                WindowUtils.showResourceInfo(itemId);
                        }
                        else if (itemType.equals("chest_bonus"))
                        {
                            int moneyBonus = 3;
                            WindowUtils.showChestBonusCraftWindow(itemId, null, null, moneyBonus);
                        }
                        else if (itemType.equals("bonus_chest"))
                        {
                            String name = mManager.resourceName(itemId);
                            String desc = mManager.resourceDesc(itemId);
                            String icon = "icons/" + mManager.resourceIcon(itemId);
                            // The possible_award entry of the resource's dictionary is passed on
                            // as the award list; its element type isn't checked here.
                            ArrayList possibleAward = (ArrayList) mManager.resourceDict(itemId).get("possible_award");
                            BonusChestInfoWindow.show(name, desc, icon, possibleAward);
                        }
                        else
                        {
                            WindowUtils.showResourceInfo(itemId);
                        }
                    }
                    else
                    {
                        WindowUtils.showResourceInfo(itemId);
                    }
                }
            });
        }
    }

    /**
     * Public, but unlike show() it neither checks nor sets showed and does not record sCurrWindow.
     */
    public PurchaseEnigmaBoxWindow(String productID, String itemTitle, ArrayList<BonusDropItem> items, String price)
    {
        mItems = items;
        mParams = new Params(productID, itemTitle, price);

        createDialog();
    }

    public void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void onBuyItem(String productID)
    {
        // Clears the guard before dismissing, then checks network availability and billing support
        // in that order; the purchase starts only when both pass, and otherwise an error alert
        // explains which check failed.
        showed = false;
        dialog().dismiss();

        if (ServiceLocator.getNetworkService().isOnline())
        {
            if (IslandPurchaseManager.getInstance().checkBillingSupported())
            {
                IslandPurchaseManager.getInstance().buyProductWithoutInfo(productID);
            }
            else
            {
                String title = CCDirector.theApp.getString(R.string.error);
                String info = Game.getStringById(R.string.google_play_unavailable);
                String buttonTitle = CCDirector.theApp.getString(R.string.buttonCloseText);

                AlertLayer.showAlert(title, info, buttonTitle, null);
            }
        }
        else
        {
            String title = CCDirector.theApp.getString(R.string.errorConnection);
            String info = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
            String buttonTitle = CCDirector.theApp.getString(R.string.buttonCloseText);

            AlertLayer.showAlert(title, info, buttonTitle, null);
        }
    }
}
