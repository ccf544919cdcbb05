/*
 * Builds and runs the in-game bank window that lists purchasable currency offers on a dollars tab
 * and a gold tab, with lucky-star multipliers, per-offer gifts and an enigma box offer. A static
 * show or showTab call sets the shared isOpening guard and posts construction. The constructor
 * checks the save manager and billing readiness, reads the current luckyStar and purchaseGifts
 * events, wires the tabs and calls activateBank. activateBank picks the offer ids and queries
 * product details from PurchaseManager2; once every id resolves, fillGiftCells inflates one cell
 * per offer and the dialog is shown. A one-second scheduled task rebuilds the cells when an
 * event's end time passes, a cell click leads to a gift dialog, the enigma box dialog or a direct
 * billing call, and dismissing the dialog stops that task and clears isOpening.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.TapjoyHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PurchaseCache;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.ConfiguredBonus;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class PurchaseGiftWindow {

    /**
     * Shared across instances: show and showTab set it before posting construction, so a second
     * call while it is set does nothing; showError, activateBank, purchase and the dismiss
     * listener clear it.
     */
    private static boolean isOpening = false;
    /**
     * Factor applied to each offer's amounts: 1 when no luckyStar event was found or after the
     * event expired, otherwise the game-controller value chosen by tab code in applyLuckyStar.
     */
    private float luckyStarMultiplier;
    private RadioButton dollarsTab;
    private RadioButton goldTab;
    private TextView npcNameTextView;
    private PurchaseCache bank;
    /**
     * Radio index into tabsIds, 0 or 1, unlike the tab codes 1 and 2 passed to activateBank and
     * fillGiftCells.
     */
    private int tabIndex;

    /**
     * Gift bonuses keyed by offer id; checkExpiry sets it to null when the purchaseGifts event
     * ends, which makes hasGiftOffer false for every offer.
     */
    private HashMap<String, ConfiguredBonus> gifts;
    /**
     * Both end times are epoch seconds, to match the currentTimeMillis()/1000 comparisons; they
     * stay 0 when no matching event exists, which counts as already expired.
     */
    private long luckyStarEndTime;
    private long purchaseGiftsEndTime;
    private PendingWindow waitDialog;
    private RelativeLayout layoutTextUp;
    private RelativeLayout layoutTextCenter;

    /**
     * True while the matching end time is still ahead; checkExpiry flips each to false once, so
     * its rebuild is posted only one time.
     */
    private boolean luckyStarActive = false;
    private boolean purchaseGiftsActive = false;
    private LinearLayout linelayout;
    private ImageView avatarImage;
    private ImageView starImage;
    private ImageView glassAvatarImage;
    /**
     * Recomputed on every activateBank; when true the first cell is the enigma box offer and its
     * click opens EnigmaBoxDialog.
     */
    private boolean _needItemForNonPaying = false;
    /**
     * Single-thread scheduler running checkExpiry every second; the dismiss listener stops it.
     */
    private ScheduledThreadPoolExecutor refreshExecutor;

    private Dialog _dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    /**
     * tabIndex is 1 for dollars and any other value for gold; the same value goes to
     * applyLuckyStar, activateBank and the expiry task, while this.tabIndex only selects the radio
     * button. The dialog is not shown here; the query callback in activateBank shows it.
     */
    private PurchaseGiftWindow(final int tabIndex) {
        _dialog.setContentView(R.layout.purchase_gifts_view);
        _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The cleanup goes through c.h().f().a; it stops the expiry ticks and lets the
                // next show call open a new window.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        refreshExecutor.shutdownNow();
                        isOpening = false;
                    }
                });
            }
        });

        // Example: showTab(1) checks radioButton2, while show() passes 2 and checks radioButton3.
        if(tabIndex == 1) {
            this.tabIndex = 0;
        } else {
            this.tabIndex = 1;
        }

        RadioGroup tabs = (RadioGroup)_dialog.findViewById(R.id.tabs);
        final int[] tabsIds = new int[] {R.id.radioButton2, R.id.radioButton3};
        tabs.check(tabsIds[this.tabIndex]);

        // Both early returns leave the dialog unshown and no refresh task scheduled, so showError
        // has to reset isOpening for the window to be requested again.
        if( ! ServiceLocator.getSaveManager().a()) {
            showError(0);
            return;
        }

        if( ! PurchaseManager2.getInstance().isBillingReady()) {
            showError(2);
            return;
        }

        // Called for its effect on purchaseGiftsEndTime; the end time alone decides
        // purchaseGiftsActive below.
        hasPurchaseGifts();

        // With no purchaseGifts event the end time is 0, so purchaseGiftsActive becomes false.
        if(purchaseGiftsEndTime <= System.currentTimeMillis() / 1000)
            purchaseGiftsActive = false;
        else
            purchaseGiftsActive = true;

        bank = PurchaseCache.getInstance();
        // The gift map comes from the game controller's getBuildings and is looked up by offer id
        // in hasGiftOffer and fillGiftCells.
        gifts = ServiceLocator.getGameController().getBuildings();

        npcNameTextView = (TextView)_dialog.findViewById(R.id.npcNameTextView);
        npcNameTextView.setText(IslandGameController.getLocalizedString("bank"));

        TextView titleTextView = (TextView) _dialog.findViewById(R.id.titleTextView);
        titleTextView.setText(IslandGameController.getLocalizedString("depositMoneyText"));

        avatarImage = (ImageView)_dialog.findViewById(R.id.resImageView);
        starImage = (ImageView)_dialog.findViewById(R.id.npc_star);
        glassAvatarImage = (ImageView)_dialog.findViewById(R.id.imageView1);

        Bitmap finalBitmap = null;

        try {
            float scaledDensity = c.h().b().getResources().getDisplayMetrics().density;
            finalBitmap = ServiceLocator.getAssetLoader().a("glassAvatar.png");
        } catch (Exception e) {

        }

        // If the asset load threw or gave null, the image from the layout stays.
        if(finalBitmap != null)
            glassAvatarImage.setImageBitmap(finalBitmap);

        Button closeButton = (Button)_dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        close();

                    }
                }
        );

        linelayout = (LinearLayout)_dialog.findViewById(R.id.linearLayout1);
        // Must run before activateBank so that updateAvatar and fillGiftCells see the multiplier,
        // and before the luckyStarActive test so the end time is set.
        applyLuckyStar(tabIndex);

        if(luckyStarEndTime <= System.currentTimeMillis() / 1000)
            luckyStarActive = false;
        else
            luckyStarActive = true;

        // The free-gold button appears only when isFreeGoldAvailable returns true; otherwise the
        // layout keeps its inflated visibility.
        if (isFreeGoldAvailable()) {
            RelativeLayout freeGoldLayout = (RelativeLayout) _dialog.findViewById(R.id.buttonActionLayout);
            freeGoldLayout.setVisibility(View.VISIBLE);

            TextView buttonText = (TextView) _dialog.findViewById(R.id.buttonActionText);
            ImageView iconImg = (ImageView) _dialog.findViewById(R.id.buttonActionAddImage);
            Button buttonAction = (Button) _dialog.findViewById(R.id.buttonActionButton);
            buttonText.setText(IslandGameController.getLocalizedStringById(R.string.free_gold_purchase_window_button_text));
            try {
                iconImg.setImageBitmap(ServiceLocator.getAssetLoader().a("piastrSmall.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts the offers view and logs the click before opening OffersDialog; the
                    // bank stays open.
                    AchievementManager.getInstance().increaseCounter(1L, "free_gold_offers_view_count");
                    EventLogger.getInstance().logEvent("button_click", "type", "free_gold_bank_button");
                    OffersDialog.show();
                }
            });
        }

        dollarsTab = (RadioButton)_dialog.findViewById(R.id.radioButton2);
        goldTab = (RadioButton)_dialog.findViewById(R.id.radioButton3);

        dollarsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tab clicks rebuild with tab code 1 or 2 directly and leave luckyStarMultiplier
                // as applyLuckyStar set it for the opening tab.
                activateBank(1);

            }
        });

        goldTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activateBank(2);
            }
        });

        // Uses the constructor argument, not this.tabIndex, so show()'s 2 loads the gold offers.
        activateBank(tabIndex);



        refreshExecutor = new ScheduledThreadPoolExecutor(1);
        // First check one second after opening, then every second; checkExpiry runs on the
        // executor's own thread.
        refreshExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                checkExpiry(tabIndex);
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Opens the window on the gold tab, code 2; isOpening is set before posting, so repeated calls
     * before construction are ignored.
     */
    public static void show() {
        if(!isOpening) {
            isOpening = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new PurchaseGiftWindow(2);
                }
            });
        }
    }

    /**
     * Same guard as show; tabIndex 1 opens dollars, any other value opens gold.
     */
    public static void showTab(final int tabIndex) {
        if(!isOpening) {
            isOpening = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new PurchaseGiftWindow(tabIndex);
                }
            });
        }
    }

    /**
     * Each flag is tested and cleared on the executor thread while the view changes are posted;
     * clearing the flag right after posting keeps the next tick from posting again. Example: with
     * luckyStarEndTime 5000 and the clock at 5000 seconds the reset fires, since the test is <=.
     */
    private void checkExpiry(final int tabIndex) {

        if(luckyStarEndTime <= System.currentTimeMillis() / 1000 && luckyStarActive) {
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    // Resetting to 1 before activateBank makes updateAvatar hide the star and the
                    // cells show unmultiplied amounts; any ProductDialog is dismissed as well.
                    luckyStarMultiplier = 1;

                    activateBank(tabIndex);
                    ProductDialog.dismiss();
                }
            });
            luckyStarActive = false;

        }

        if(purchaseGiftsEndTime <= System.currentTimeMillis() / 1000 && purchaseGiftsActive) {

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    // With gifts null, hasGiftOffer is false for every cell and the non-lucky
                    // branch of updateAvatar shows the money avatar.
                    gifts = null;

                    activateBank(tabIndex);

                    ProductDialog.dismiss();
                }
            });
            purchaseGiftsActive = false;

        }

    }

    /**
     * Scans the events from getItemRepository().c(0) and stops at the first luckyStar one. Tab
     * code 1 takes getVolume, 2 takes getAlpha and any other value getSpeed; with no luckyStar
     * event the multiplier becomes 1, false is returned and luckyStarEndTime is left unchanged.
     */
    private boolean applyLuckyStar(int tabIndex) {
        boolean result = false;

        ArrayList<GameEvent> actualEvents = ServiceLocator.getItemRepository().c(0);
        for(int i=0; i<actualEvents.size(); i++) {
            if(actualEvents.get(i).getType().equals("luckyStar")) {

                // запомню также время конца lucky star
                this.luckyStarEndTime = actualEvents.get(i).getTimeEnd();

                if(tabIndex == 1)
                    this.luckyStarMultiplier = ServiceLocator.getGameController().getVolume();
                else if(tabIndex == 2)
                    this.luckyStarMultiplier = ServiceLocator.getGameController().getAlpha();
                else
                    this.luckyStarMultiplier = ServiceLocator.getGameController().getSpeed();

                result =true;
                return result;
            }
        }

        this.luckyStarMultiplier = 1.f;
        return result;
    }

    /**
     * Records the end time of the first purchaseGifts event and returns whether one exists; with
     * none, purchaseGiftsEndTime keeps its previous value.
     */
    private boolean hasPurchaseGifts() {
        boolean result = false;

        ArrayList<GameEvent> actualEvents = ServiceLocator.getItemRepository().c(0);
        for(int i=0; i<actualEvents.size(); i++) {
            if(actualEvents.get(i).getType().equals("purchaseGifts")) {
                result = true;
                this.purchaseGiftsEndTime = actualEvents.get(i).getTimeEnd();
                break;
            }
        }

        return result;
    }

    private boolean isFreeGoldAvailable() {
        return TapjoyHelper.isCheatDetected();
    }

    /**
     * Chooses the avatar: a multiplier above 1 shows the star and picks a lucky-star image,
     * otherwise the image depends on whether gifts is still set.
     */
    private void updateAvatar() {

        if(luckyStarMultiplier > 1.f) {

            starImage.setVisibility(android.view.View.VISIBLE);

            // The multiplier is scaled by 100 and truncated to pick a case, and each file number
            // is that case minus 100: 1.25 gives 125 and luckyStar25Avatar, 3.0 gives 300 and
            // luckyStar200Avatar. Any other value, such as 1.5, falls to default.
            switch ((int)(luckyStarMultiplier * 100)) {
                case 125:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar25Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 130:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar30Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 200:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar100Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 300:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar200Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 400:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar300Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 500:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar400Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 600:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar500Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 700:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar600Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 800:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar700Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 900:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar800Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 1000:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar900Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                case 2000:
                    try {
                        Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/luckyStar1900Avatar.png");
                        avatarImage.setImageBitmap(finalBitmap);
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
                default:
                    try {
                        // In the default case the choice follows purchaseGiftsActive, while the
                        // branch below tests gifts for null.
                        if(!purchaseGiftsActive) {
                            Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/moneyAvatar.png");
                            avatarImage.setImageBitmap(finalBitmap);
                        } else {
                            Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/giftsAvatar.png");
                            avatarImage.setImageBitmap(finalBitmap);
                        }
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon");
                    }
                    break;
            }
        } else {
            starImage.setVisibility(android.view.View.INVISIBLE);
            if(gifts == null) {
                try {
                    Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/moneyAvatar.png");
                    avatarImage.setImageBitmap(finalBitmap);
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon");
                }
            } else {
                try {
                    Bitmap finalBitmap = ServiceLocator.getAssetLoader().a("icons/bank/giftsAvatar.png");
                    avatarImage.setImageBitmap(finalBitmap);
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon");
                }
            }

        }
    }

    /**
     * Rebuilds the offer list for tab code 1, dollars, or any other value, gold. The window is
     * shown only in the query callback, so it first appears once all product details have loaded,
     * and each tab switch repeats the query behind the wait window.
     */
    private void activateBank(int tabIndex) {
        updateAvatar();

        // True when the profile's O() is true and bit 0 of t() is clear; the log lines below print
        // both parts.
        _needItemForNonPaying = ServiceLocator.getUserProfile().O() && (ServiceLocator.getUserProfile().t() & 1) == 0;

        Log.e("activateBank", "_needItemForNonPaying = " + _needItemForNonPaying);
        Log.e("activateBank", "ServiceLocator.getProfileState().isEnigmaBoxActive() = " + ServiceLocator.getUserProfile().O());
        Log.e("activateBank", "ServiceLocator.getProfileState().getFlags() & ProfileState.FLAG_PAYING) = " + (ServiceLocator.getUserProfile().t() & 1));

        // enigma box offers go first, then the tab's offers without the last one
        ArrayList itemsCopy;
        if(tabIndex == 1) {
            if(_needItemForNonPaying) {
                itemsCopy = new ArrayList<Object>(bank.getEnigmaBoxOfferIds());
                itemsCopy.addAll(bank.getDollarOfferIds());
                // Example: enigma ids [E] and dollar ids [D1, D2, D3, D4, D5] give [E, D1, D2, D3,
                // D4], so the first cell is the enigma offer.
                itemsCopy.remove(itemsCopy.size() - 1);
            } else {
                itemsCopy = bank.getDollarOfferIds();
            }
        } else if(_needItemForNonPaying) {
            itemsCopy = new ArrayList<Object>(bank.getEnigmaBoxOfferIds());
            itemsCopy.addAll(bank.getGoldOfferIds());
            itemsCopy.remove(itemsCopy.size() - 1);
        } else {
            itemsCopy = bank.getGoldOfferIds();
        }

        // Created before the asynchronous query; both callback outcomes hide it, and cancelling it
        // closes the bank.
        showWaitDialog();
        final ArrayList<Object> originalItems = itemsCopy;
        // itemsIds is a shallow clone handed to queryDetails and read back in the callback;
        // originalItems keeps the cell order, so index i in prices matches index i in
        // originalItems.
        final ArrayList<String> itemsIds = (ArrayList<String>)itemsCopy.clone();
        final int finalTabIndex = tabIndex;
        PurchaseManager2.getInstance().queryDetails(itemsIds, new PurchaseManager2.DataLoadListener() {
            @Override
            public void onDataLoaded(HashMap<String, Object> resolvedIds) {

                final HashMap<String, Object> data = resolvedIds;
                // The result is handled in a Runnable posted via c.h().f(), where the views are
                // updated.
                c.h().f().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        ArrayList<String> prices = new ArrayList<String>();

                        // Each price text is the resolved ProductInfo's getTitle.
                        for (String itemId : itemsIds) {
                            if (data.containsKey(itemId)) {
                                ProductInfo skuDetailItem = (ProductInfo) data.get(itemId);
                                prices.add(skuDetailItem.getTitle());
                            }
                        }

                        // Cells are built only if every id resolved; with five ids and four
                        // results, error kind 1 is shown and the dialog is not shown. Since the
                        // list is used only when complete, a missing id cannot shift titles onto
                        // the wrong cells.
                        if (prices.size() == itemsIds.size()) {
                            fillGiftCells(finalTabIndex, originalItems, prices);
                            hideWaitDialog();
                            _dialog.show();
                        } else {
                            showError(1);
                            hideWaitDialog();
                        }

                    }
                });
            }
        });

        // Cleared right after the query is started, before its callback runs, so a new show call
        // is accepted from here even while the dialog is not yet visible.
        isOpening  =false;
    }

    /**
     * Replaces all cells in linelayout with one per offer id, in list order, taking amounts from
     * bank.getInfo and the price text from prices[i]. Tab code 1 uses dollar icons and 2 piastre
     * icons; any other code leaves the inflated images.
     */
    private void fillGiftCells(int tabIndex, ArrayList<Object> originaltems, ArrayList<String> prices) {

        LayoutInflater inflater = (LayoutInflater) c.h().b()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        linelayout.removeAllViews();

        for(int i=0; i<originaltems.size();i++) {

            RelativeLayout layoutCell = (RelativeLayout) inflater.inflate(R.layout.purchase_gifts_cell, linelayout, false);

            TextView firstMoneyCenter = (TextView) layoutCell.findViewById(R.id.firstMoneyCenter);
            TextView firstMoneyUp = (TextView) layoutCell.findViewById(R.id.firstMoneyUp);
            ImageView firstMoneyType = (ImageView) layoutCell.findViewById(R.id.firstMoneyType);

            TextView secondMoneyCenter = (TextView) layoutCell.findViewById(R.id.secondMoneyCenter);
            TextView secondMoneyUp = (TextView) layoutCell.findViewById(R.id.secondMoneyUp);
            ImageView secondMoneyType = (ImageView) layoutCell.findViewById(R.id.secondMoneyType);

            TextView priceUp = (TextView) layoutCell.findViewById(R.id.priceUp);
            TextView priceCenter = (TextView) layoutCell.findViewById(R.id.priceCenter);
            TextView bestDealPrice = (TextView) layoutCell.findViewById(R.id.bestDealPrice);

            ImageView icon = (ImageView) layoutCell.findViewById(R.id.icon);

            StrokedTextView firstMoneyLS = (StrokedTextView)layoutCell.findViewById(R.id.firstMoneyLS);
            StrokedTextView secondMoneyLS = (StrokedTextView)layoutCell.findViewById(R.id.secondMoneyLS);

            ImageView luckyStarImg = (ImageView)layoutCell.findViewById(R.id.luckyStarImg);
            ImageView luckyStarImg2 = (ImageView)layoutCell.findViewById(R.id.luckyStarImg2);

            HashMap<String, Object> info = bank.getInfo((String)originaltems.get(i));
            // bonuscount fills the second amount and basecount the first; the price entry is read,
            // but the shown price comes from prices.
            double money1 = ((Number) info.get("bonuscount")).doubleValue();
            double money2 = ((Number) info.get("basecount")).doubleValue();
            double price = ((Number) info.get("price")).doubleValue();

            // Snapshot of the multiplier, used for this cell's lucky-star amounts.
            final float koeff = luckyStarMultiplier;

            // Rotates from 0 to -8 degrees around the view's top-left corner with zero duration
            // and infinite repeat; both lucky-star labels of this cell share it.
            RotateAnimation ranim = new RotateAnimation( 0, -8, 0f, 0f );
            ranim.setInterpolator(new LinearInterpolator());
            ranim.setRepeatCount(Animation.INFINITE);
            ranim.setDuration(0);

            // A bonus count of 0 hides the whole second amount, including its lucky-star label and
            // sticker.
            if(money1 == 0) {
                secondMoneyCenter.setVisibility(android.view.View.INVISIBLE);
                secondMoneyUp.setVisibility(android.view.View.INVISIBLE);
                secondMoneyType.setVisibility(android.view.View.INVISIBLE);
                secondMoneyLS.setVisibility(android.view.View.INVISIBLE);
                luckyStarImg2.setVisibility(android.view.View.INVISIBLE);
            } else {
                secondMoneyCenter.setVisibility(android.view.View.VISIBLE);
                secondMoneyUp.setVisibility(android.view.View.VISIBLE);
                secondMoneyType.setVisibility(android.view.View.VISIBLE);
                secondMoneyLS.setVisibility(android.view.View.VISIBLE);
                secondMoneyLS.startAnimation(ranim);
                luckyStarImg2.setVisibility(android.view.View.VISIBLE);
            }

            ViewGroup.MarginLayoutParams marg;

            marg = (ViewGroup.MarginLayoutParams) firstMoneyLS.getLayoutParams();
            // The cast binds before the division, so 12500.0 becomes 12500 / 1000 = 12 and shows
            // "12 k", while 9999 shows "9999". The k form also sets the lucky-star label's left
            // margin to 1 instead of 4.
            if (money2 >= 10000) { //=Xk
                firstMoneyCenter.setText(String.valueOf((int) money2 / 1000) + " k");
                firstMoneyUp.setText(String.valueOf((int) money2 / 1000) + " k");
                if (marg != null) {
                    marg.setMargins(1, marg.topMargin, marg.rightMargin,
                            marg.bottomMargin);
                }
            } else {
                firstMoneyCenter.setText(String.valueOf((int) money2));
                firstMoneyUp.setText(String.valueOf((int) money2));
                if (marg != null) {
                    marg.setMargins(4, marg.topMargin, marg.rightMargin,
                            marg.bottomMargin);
                }
            }
            // Setting the params back applies the changed left margin.
            firstMoneyLS.setLayoutParams(marg);
            marg = (ViewGroup.MarginLayoutParams) secondMoneyLS.getLayoutParams();
            if (money1 >= 10000) { //=Xk
                // The bonus amount follows the same rule with a + prefix: 2500 gives "+2500" and
                // 15000 gives "+15 k".
                secondMoneyCenter.setText("+" + String.valueOf((int) money1 / 1000) + " k");
                secondMoneyUp.setText("+" + String.valueOf((int) money1 / 1000) + " k");
                if (marg != null) {
                    marg.setMargins(1, marg.topMargin, marg.rightMargin,
                            marg.bottomMargin);
                }
            } else {
                secondMoneyCenter.setText("+" + String.valueOf((int) money1));
                secondMoneyUp.setText("+" + String.valueOf((int) money1));
                if (marg != null) {
                    marg.setMargins(4, marg.topMargin, marg.rightMargin, marg.bottomMargin);
                }
            }
            secondMoneyLS.setLayoutParams(marg);

            // The same title text fills all three price labels.
            priceUp.setText(prices.get(i));
            priceCenter.setText(prices.get(i));
            bestDealPrice.setText(prices.get(i));

            RelativeLayout bestDealLayout = (RelativeLayout)layoutCell.findViewById(R.id.bestDealLayout);

            RelativeLayout countLayout = (RelativeLayout)layoutCell.findViewById(R.id.countLayout);
            StrokedTextView countText = (StrokedTextView)layoutCell.findViewById(R.id.countText);

            // Gift offers take their icon from icons/bank/ plus the bonus name and their best-deal
            // badge from isFlag; other offers badge only the cell at index 3, the fourth, and use
            // the tab's currency icon. The count layout is hidden either way.
            if(hasGiftOffer((String)originaltems.get(i))) {

                ConfiguredBonus cb = gifts.get((String)originaltems.get(i));
                try {
                    icon.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/" + cb.getName()));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:" + cb.getName());
                }

                if(cb.isFlag())
                    bestDealLayout.setVisibility(android.view.View.VISIBLE);
                else
                    bestDealLayout.setVisibility(android.view.View.INVISIBLE);

                cb.getCount();
                countLayout.setVisibility(android.view.View.INVISIBLE);
            } else {

                if(i == 3)
                    bestDealLayout.setVisibility(android.view.View.VISIBLE);
                else
                    bestDealLayout.setVisibility(android.view.View.INVISIBLE);

                countLayout.setVisibility(android.view.View.INVISIBLE);

                if(tabIndex == 1) {
                    try {
                        icon.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/icon_dollar.png"));
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon:bank/icon_dollar.png");
                    }
                }

                if(tabIndex == 2) {
                    try {
                        icon.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/icon_piastre.png"));
                    } catch (Exception e ) {
                        Log.e("PurchaseGiftWindow", "lost icon:bank/icon_piastre.png");
                    }
                }

            }

            if(tabIndex == 1) {
                try {
                    firstMoneyType.setImageBitmap(ServiceLocator.getAssetLoader().a("dollarsSmall.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:dollarsSmall.png");
                }
                try {
                    secondMoneyType.setImageBitmap(ServiceLocator.getAssetLoader().a("dollarsSmall.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:dollarsSmall.png");
                }
            }

            if(tabIndex == 2) {
                try {
                    firstMoneyType.setImageBitmap(ServiceLocator.getAssetLoader().a("piastrSmall.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:piastrSmall.png");
                }
                try {
                    secondMoneyType.setImageBitmap(ServiceLocator.getAssetLoader().a("piastrSmall.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:piastrSmall.png");
                }
            }

            // These fields are overwritten for each cell and end up referring to the last cell's
            // layouts.
            layoutTextUp = (RelativeLayout)layoutCell.findViewById(R.id.layoutTextUp);
            layoutTextCenter = (RelativeLayout)layoutCell.findViewById(R.id.layoutTextCenter);

            // Lucky Star
            if(luckyStarActive) {
                // While the lucky star runs, the upper text layout is shown instead of the
                // centered one.
                layoutTextUp.setVisibility(android.view.View.VISIBLE);
                layoutTextCenter.setVisibility(android.view.View.INVISIBLE);
            } else {
                layoutTextUp.setVisibility(android.view.View.INVISIBLE);
                layoutTextCenter.setVisibility(android.view.View.VISIBLE);
            }

            // Captured per cell for the click listener.
            final String finalObj = (String) originaltems.get(i);
            final int finalI = i;
            layoutCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the first cell with the enigma offer passes a second argument, the
                    // first title from prices, which leads purchase to EnigmaBoxDialog; every
                    // other cell passes null. A gift offer still takes the gift route first.
                    if(_needItemForNonPaying && finalI == 0)
                        purchase(finalObj, prices.get(0));
                    else
                        purchase(finalObj, null);

                }
            });

            // запустил анимацию
            double firstMoneyLSValue = money2 * koeff;
            // Lucky-star amounts are the base and bonus counts times the multiplier, rounded.
            // Example: 15000 × 1.25 = 18750 shows 19, because 10000 and above is shown in rounded
            // thousands; 800 × 1.25 = 1000 shows 1000.
            double secondMoneyLSValue = money1 * koeff;

            firstMoneyLS.setText(String.valueOf(Math.round(firstMoneyLSValue)));
            secondMoneyLS.setText(String.valueOf(Math.round(secondMoneyLSValue)));

            if(firstMoneyLSValue >= 10000)
                firstMoneyLS.setText(String.valueOf(Math.round(firstMoneyLSValue / 1000)));

            if(secondMoneyLSValue >= 10000)
                secondMoneyLS.setText(String.valueOf(Math.round(secondMoneyLSValue / 1000)));

            // Starts the tilt on the first label. The stickers below are chosen by the multiplied
            // amount: under 1000 the small one, 1000 to 9999 the big one, 10000 and up the k one,
            // and luckyStarImg2 follows the bonus amount the same way.
            firstMoneyLS.startAnimation(ranim);

            // lucky_star_sticker
            if(firstMoneyLSValue < 1000)
                try {
                    luckyStarImg.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/lucky_star_sticker.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker.png");
                }
            if(firstMoneyLSValue >= 1000 && firstMoneyLSValue < 10000) {
                try {
                    luckyStarImg.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/lucky_star_sticker_big.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_big.png");
                }
            }
            if(firstMoneyLSValue >= 10000) {
                try {
                    luckyStarImg.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/lucky_star_sticker_k.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_k.png");
                }
            }

            if(secondMoneyLSValue < 1000)
                try {
                    luckyStarImg2.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/lucky_star_sticker.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker.png");
                }
            if(secondMoneyLSValue >= 1000 && secondMoneyLSValue < 10000) {
                try {
                    luckyStarImg2.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/lucky_star_sticker_big.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_big.png");
                }
            }
            if(secondMoneyLSValue >= 10000) {
                try {
                    luckyStarImg2.setImageBitmap(ServiceLocator.getAssetLoader().a("icons/bank/lucky_star_sticker_k.png"));
                } catch (Exception e ) {
                    Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_k.png");
                }
            }

            // the first cell shows the enigma box offer for non-paying players
            if(_needItemForNonPaying && i == 0) {
                // The enigma layout is shown only if its image loaded; the cell icon is replaced
                // only if the enigma icon loaded, otherwise the icon set above stays.
                ImageView enigmaBoxImage = (ImageView) layoutCell.findViewById(R.id.enigma_box_image);
                StrokedTextView enigmaText = (StrokedTextView) layoutCell.findViewById(R.id.enigma_text);
                Bitmap enigma_box_large = ServiceLocator.getAssetLoader().a("events/enigma_box/enigma_box_superoffer.png");
                if (enigma_box_large != null) {
                    enigmaBoxImage.setImageBitmap(enigma_box_large);
                    enigmaText.setText(IslandGameController.getLocalizedString("enigma_offer_text_for_bank_button"));
                    RelativeLayout enigmaLayout = (RelativeLayout) layoutCell.findViewById(R.id.enigma_box_layout);
                    enigmaLayout.setVisibility(View.VISIBLE);
                }

                Bitmap icon_enigma_box = ServiceLocator.getAssetLoader().a("icons/bank/icon_enigma_box.png");
                if (icon_enigma_box != null)
                    icon.setImageBitmap(icon_enigma_box);
            }
            else {
                // GONE rather than INVISIBLE, so the enigma layout takes no space in other cells.
                RelativeLayout enigmaLayout = (RelativeLayout) layoutCell.findViewById(R.id.enigma_box_layout);
                enigmaLayout.setVisibility(View.GONE);
            }

            linelayout.addView(layoutCell);
        }
    }

    /**
     * Creates a PendingWindow only when none exists, so tab switches reuse one wait window until
     * hideWaitDialog clears it; cancelling it hides it and closes the bank.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            final Context context = c.h().b();
            String msg = context.getResources().getString(R.string.pleaseWaitText);
            waitDialog = new PendingWindow(new PendingWindow.PendingWindowCallback() {
                @Override
                public void onCancelled() {
                    hideWaitDialog();
                    close();
                }
            }, msg);
        }
    }

    /**
     * Nulling the field lets the next showWaitDialog create a fresh window.
     */
    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Kinds used here: 0 when the save manager's a() is false, 2 when billing is not ready, 1 when
     * not every product resolved. Resetting isOpening matters when the dialog was never shown,
     * since then the dismiss listener never runs.
     */
    private void showError(int errorKind) {
        WindowUtils.showErrorDialog(errorKind);
        hideWaitDialog();
        isOpening  =false;
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener then stops the refresh task and
     * clears isOpening.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        _dialog.dismiss();
    }

    /**
     * Handles a cell click: a gift offer opens ProductDialog and leaves the bank open; the enigma
     * cell rolls a bonus and opens EnigmaBoxDialog; any other offer closes the bank and calls
     * consumePurchase only if the save-manager and billing checks pass, otherwise shows a message.
     */
    private void purchase(String offerId, String firstOfferId) {
        if(hasGiftOffer(offerId)) {

            ProductDialog.show(offerId, null, null, true);

        } else if(_needItemForNonPaying && firstOfferId != null) {

            HashMap<String, Object> offerNodes = PurchaseCache.getInstance().getInfo(offerId);
            // The offer's bonus map fills a BonusTable named bonus_ plus the offer id, and
            // rollDefault's result goes to EnigmaBoxDialog along with the title passed from the
            // cell.
            HashMap<String, Object> bonusInfo = (HashMap<String, Object>) offerNodes.get("bonus");

            BonusTable bonusTable = new BonusTable();
            bonusTable.fillFromMap(bonusInfo, "bonus_" + offerId);

            EnigmaBoxDialog.show(offerId, null, bonusTable.rollDefault(), firstOfferId);
            isOpening  =false;
            _dialog.dismiss();

        } else {

            // isOpening is cleared before dismiss; the dismiss listener clears it again.
            isOpening  =false;
            _dialog.dismiss();

            // A false a() shows the errorConnection title, and billing not ready shows the
            // google_play_unavailable text; both use the close-button label.
            if(ServiceLocator.getSaveManager().a()) {
                if(PurchaseManager2.getInstance().isBillingReady()) {
                    PurchaseManager2.getInstance().consumePurchase(offerId);
                } else {

                    String error = c.a.getString(R.string.error);
                    String ok = c.a.getString(R.string.buttonCloseText);
                    MessageDialog.show(error, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), ok, null);
                }
            } else {
                String errorTitle = c.a.getString(R.string.errorConnection);
                String closeBtn = c.a.getString(R.string.buttonCloseText);
                MessageDialog.show(errorTitle, c.a.getString(R.string.networkErrorTextPurchaseWindow), closeBtn, null);
            }
        }
    }

    /**
     * Tests for null because checkExpiry sets gifts to null when the gift event ends.
     */
    private boolean hasGiftOffer(String offerId) {
        return gifts != null && gifts.containsKey(offerId);
    }
}
