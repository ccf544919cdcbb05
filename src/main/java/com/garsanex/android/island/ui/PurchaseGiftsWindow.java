/*
 * Builds and runs the in-game bank window, which lists buyable currency packs with store prices,
 * lucky-star multipliers, gift bonuses and an optional enigma-box offer in the first slot. A
 * static show call posts construction to the UI thread, and the static showed flag guards against
 * opening a second window. Setup checks network and billing, reads the active events to set the
 * multiplier and event flags, then buildContent asks IslandPurchaseManager for prices and hands
 * them to buildItemList once every product has one. A single-thread executor then polls each
 * second for event expiry and rebuilds the list, and tapping a cell routes to the gift, enigma-box
 * or direct purchase flow.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PurchaseGiftsWindow extends WindowDialog
{
    private static final String TAG = "PurchaseGiftWindow";
    /**
     * Set while a product-info request is pending and cleared by hideBlockWindow, so at most one
     * block window exists at a time.
     */
    private BlockWindow mBlockWindow;
    /**
     * Index into the two-element tab array: 0 selects radioButton2 (money type 1), 1 selects
     * radioButton3 (any other type).
     */
    private int mActiveTab;
    /**
     * Factor applied to each pack's base and bonus counts; luckyStarEnable sets it from the game
     * service, and it falls back to 1.0 when no lucky-star event is found or when that event
     * expires.
     */
    private float mPurchaseMult;
    private ImageView _mainIcon;
    private Params mParams;
    private LinearLayout _cells;
    /**
     * Written on the UI thread during setup and read and cleared from the executor thread in
     * updateDialog, so each expiry triggers only one rebuild.
     */
    private boolean _isLuckyStar = false;
    private boolean _isPurchaseGiftEvent = false;
    private PurchaseData _purchaseData;
    /**
     * Gift bonuses keyed by product id; a product counts as a gift product only if its id is a key
     * here, and setting the map to null turns every cell back to a plain currency pack.
     */
    private HashMap<String,PurchaseBonus> _purchaseGiftBonus;
    private HashMap<String,Object> _purchaseBonus;
    /**
     * End times are in seconds, because every comparison against them divides
     * System.currentTimeMillis() by 1000.
     */
    private long _luckyStarEndTime;
    private long _purchaseGiftEventEndTime;
    private ImageView _npc_star;
    /**
     * Static, so it guards across instances: set by both show entry points and reset on dismiss,
     * on init failure, in showError, in iconAction and after each buildContent.
     */
    private static boolean showed = false;
    /**
     * Created at the end of createLandScapeDialog and shut down in the dismiss handler, so the
     * once-a-second poll stops with the window.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private RelativeLayout _layoutTextUp;
    private RelativeLayout _layoutTextCenter;
    /**
     * True when the enigma box is active and the profile flags have bit 1 clear; in that case the
     * enigma-box product takes slot 0 and tapping it opens the enigma-box window instead of buying
     * directly.
     */
    private boolean _needItemForNonPaying = false;
    private Object GETJARMODE;
    private ImageView _npcGlass;

    /**
     * Holds the requested money type between the constructor and createLandScapeDialog, where it
     * picks the starting tab and product list.
     */
    private class Params
    {
        public int moneyType;

        public Params(int _moneyType)
        {
            moneyType = _moneyType;
        }
    }

    /**
     * Stores the money type before calling createDialog, because createLandScapeDialog reads
     * mParams.
     */
    private PurchaseGiftsWindow(int _type)
    {
        mParams = new Params(_type);
        createDialog();
    }

    /**
     * Always opens the piastres tab (type 2), and unlike show it also stops touch dispatch and
     * pauses the director; the dismiss handler resumes both in either case.
     */
    public static void showDialog()
    {
        int type=2; //piastres
        // Returns at once while a window is open or being built, so repeated calls create no
        // duplicate.
        if (showed)
            return;
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        // View.post runs the constructor on the UI thread, where Android dialogs and views must be
        // created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new PurchaseGiftsWindow(type);
            }
        });
    }

    /**
     * Opens the window on the given tab without pausing the director or disabling touch dispatch.
     */
    public static void show(final int type)
    {
        if (showed)
            return;
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new PurchaseGiftsWindow(type);
            }
        });
    }

    /**
     * Runs on the executor thread once a second. When an active lucky-star or gift event has
     * passed its end time, it posts a rebuild to the UI thread and closes any open
     * PurchaseProductWindow so the user cannot buy at stale terms.
     */
    private void updateDialog(final int moneyType)
    {
        // With an end time of 1000 seconds and a clock of 1000500 ms, 1000 <= 1000 holds, so the
        // event counts as expired in that same second.
        if (_luckyStarEndTime <= System.currentTimeMillis()/1000 && _isLuckyStar)
        {
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
            {
                @Override
                public void run() {
                    // Resetting the multiplier before buildContent makes the cells show plain
                    // counts and the default main icon.
                    mPurchaseMult = 1.0f;
                    buildContent(moneyType);
                    PurchaseProductWindow.closeWindow();
                }
            });
            // The flag is cleared on the polling thread right after posting, so the next tick does
            // not post a second rebuild for the same expiry.
            _isLuckyStar = false;
        }
        if (_purchaseGiftEventEndTime <= System.currentTimeMillis()/1000 && _isPurchaseGiftEvent)
        {
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
            {
                @Override
                public void run() {
                    // Nulling the map makes purchaseGiftEnable return false for every product, so
                    // the rebuilt cells fall back to currency icons and the fourth-slot best-deal
                    // badge.
                    _purchaseGiftBonus = null;
                    buildContent(moneyType);
                    PurchaseProductWindow.closeWindow();
                }
            });
            _isPurchaseGiftEvent = false;
        }
    }

    /**
     * Scans the events returned for status 0 and stops at the first luckyStar one, storing its end
     * time and choosing the multiplier for money type 1, type 2 or any other type. With no match,
     * the multiplier is reset to 1.0 and the stored end time stays as it was (0 on a fresh
     * window), so the caller sees an expired event.
     */
    private boolean luckyStarEnable(int moneyType)
    {
        ArrayList<Event> events = ServiceLocator.getEvents().eventsByStatus(0);

        for (int i=0; i<events.size(); ++i)
        {
            Event event = events.get(i);
            String type = event.getType();
            if (type.equals("luckyStar"))
            {
                _luckyStarEndTime = event.timeEnd();
                if (moneyType == 1)
                {
                    mPurchaseMult = ServiceLocator.getGameService().purchaseMultMoney1();
                }
                else if (moneyType == 2)
                {
                    mPurchaseMult = ServiceLocator.getGameService().purchaseMultMoney2();
                }
                else
                    mPurchaseMult = ServiceLocator.getGameService().purchaseMult();
                return true;
            }
        }
        mPurchaseMult = 1.0f;
        return false;
    }

    /**
     * Works like luckyStarEnable for purchaseGifts events but only records the end time; the
     * caller compares that time with the clock to set the flag, and the return value is not used.
     */
    private boolean purchaseGiftEventEnable()
    {
        ArrayList<Event> events = ServiceLocator.getEvents().eventsByStatus(0);

        for (int i=0; i<events.size(); ++i)
        {
            Event event = events.get(i);
            String type = event.getType();
            if (type.equals("purchaseGifts"))
            {
                _purchaseGiftEventEndTime = event.timeEnd();
                return true;
            }
        }
        return false;
    }


    /**
     * Clears the static guard when dialog setup fails, so a later show call can try again.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Wires the dismiss, show and close handlers first, then quits with an error when offline or
     * when billing is not supported. Otherwise it reads event state, fills the header views,
     * builds the list for the requested type and starts the expiry poll. The return value of each
     * event scan is ignored; the flags come only from comparing the stored end times with the
     * clock.
     */
    @Override
    public void createLandScapeDialog()
    {
        final int moneyType = mParams.moneyType;
        dialog().setContentView(R.layout.purchase_gifts_view);

        // The dismiss handler is the single place that restores the game and stops polling,
        // whichever path closed the dialog.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // queueEvent runs this on the GL renderer thread, the thread that resumes the
                // director and touch dispatch, while discard runs right away on the current
                // thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run() {
                        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                        CCDirector.sharedDirector().resume();
                        mExecutor.shutdownNow();
                        showed = false;
                    }
                });
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        // Money type 1 selects the first tab and every other value the second, matching the tab
        // click handlers, which rebuild with 1 and 2.
        if (moneyType == 1)
        {
            mActiveTab = 0;
        }
        else
            mActiveTab = 1;
        ((RadioGroup) dialog().findViewById(R.id.tabs)).check(new int[]{
                R.id.radioButton2,
                R.id.radioButton3
        }[mActiveTab]);

        // These error exits return before the list and the executor exist, so showError also
        // resets the guard and removes any block window.
        if (!ServiceLocator.getNetworkService().isOnline())
        {
            showError(0);
            return;
        }

        if (!IslandPurchaseManager.getInstance().checkBillingSupported())
        {
            showError(2);
            return;
        }

        // The gift event flag is derived from the stored end time, so with no purchaseGifts event
        // the default of 0 leaves the flag false.
        purchaseGiftEventEnable();
        if (_purchaseGiftEventEndTime <= System.currentTimeMillis()/1000)
        {
            _isPurchaseGiftEvent = false;
        }
        else
            _isPurchaseGiftEvent = true;

        _purchaseData = PurchaseData.sharedData();

        // Loaded without regard to the event flag; whether a cell uses a gift bonus depends only
        // on whether its product id is in this map.
        _purchaseGiftBonus = ServiceLocator.getGameService().getPurchaseBonuses();

        TextView npcNameTextView = (TextView) dialog().findViewById(R.id.npcNameTextView);
        npcNameTextView.setText(Game.getStringById("bank"));

        TextView titleTextView = (TextView) dialog().findViewById(R.id.titleTextView);
        titleTextView.setText(Game.getStringById("depositMoneyText"));

        _mainIcon = (ImageView) dialog().findViewById(R.id.resImageView);
        _npc_star = (ImageView) dialog().findViewById(R.id.npc_star);
        _npcGlass = (ImageView) dialog().findViewById(R.id.imageView1);
        float _xPos = 0;
        Bitmap icon = null;
        try {
            _xPos = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
            icon = ServiceLocator.getContentService().getImage("glassAvatar.png");
        }
        catch(Exception e) {}

        if (icon != null)
        {_npcGlass.setImageBitmap(icon);}

        Button closeButton = (Button) dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionClose();
            }
        });

        _cells = (LinearLayout) dialog().findViewById(R.id.linearLayout1);

        // Must run before buildContent, because both updateMainIcon and the cell counts read the
        // multiplier this sets.
        luckyStarEnable(moneyType);
        if (_luckyStarEndTime<= System.currentTimeMillis()/1000)
        {
            _isLuckyStar = false;
        }
        else
            _isLuckyStar = true;

        if (offerEnable())
        {
            RelativeLayout buttonActionLayout = (RelativeLayout)dialog().findViewById(R.id.buttonActionLayout);
            buttonActionLayout.setVisibility(RelativeLayout.VISIBLE);

            TextView buttonActionText = (TextView) dialog().findViewById(R.id.buttonActionText);
            ImageView buttonActionAddImage = (ImageView) dialog().findViewById(R.id.buttonActionAddImage);
            Button buttonActionButton = (Button) dialog().findViewById(R.id.buttonActionButton);

            buttonActionText.setText(Game.getStringById(R.string.free_gold_purchase_window_button_text));
            try {
                buttonActionAddImage.setImageBitmap(ServiceLocator.getContentService().getImage("piastrSmall.png"));
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            buttonActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AchievementsLogic.sharedLogic().addValue(1, "free_gold_offers_view_count");
                    LogManager.instance().logEvent("button_click", "type", "free_gold_bank_button");
                    OffersWindow.showDialog();
                }
            });
        }

        final RadioButton radioButton2 = (RadioButton) dialog().findViewById(R.id.radioButton2);
        final RadioButton radioButton3 = (RadioButton) dialog().findViewById(R.id.radioButton3);

        // Each tab click rebuilds the list for its money type, but the expiry poll keeps
        // rebuilding with the money type the window opened with.
        radioButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                buildContent(1);
            }
        });

        radioButton3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                buildContent(2);
            }
        });
        // The list is built before the executor starts, so the first poll, one second later, finds
        // the views and flags already set.
        buildContent(moneyType);

        // A single worker thread runs the updateDialog checks in order, with the first check 1000
        // ms after start and then every 1000 ms.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                updateDialog(moneyType);
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private boolean offerEnable()
    {
        return false;
    }

    /**
     * Picks the large header image and the star overlay. With a multiplier above 1.0 the star is
     * shown and the icon is chosen by the multiplier in hundredths; otherwise the star is hidden
     * and the icon depends on whether a gift-bonus map is loaded. A missing image is logged and
     * the previous image stays in place.
     */
    private void updateMainIcon()
    {
        Bitmap icon = null;
        if (mPurchaseMult > 1.0f)
        {
            _npc_star.setVisibility(View.VISIBLE);
            // Multiplying by 100 and truncating gives an integer switch key, e.g. a multiplier of
            // 1.25 gives 125 and 2.0 gives 200.
            int mult = (int) (mPurchaseMult*100);
            switch(mult)
            {
                case 125:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar25Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 130:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar30Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 200:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar100Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 300:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar200Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 400:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar300Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 500:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar400Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 600:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar500Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 700:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar600Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 800:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar700Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 900:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar800Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 1000:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar900Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                case 2000:
                {
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icons/bank/luckyStar1900Avatar.png");
                        _mainIcon.setImageBitmap(icon);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                    break;
                }
                // Any multiplier above 1.0 with no matching case falls back to the gift or money
                // avatar, chosen here by the gift-event flag and not by the bonus map.
                default:
                {
                    try
                    {
                        if (!_isPurchaseGiftEvent)
                        {
                            icon = ServiceLocator.getContentService().getImage("icons/bank/moneyAvatar.png");
                            _mainIcon.setImageBitmap(icon);
                        }
                        else
                        {
                            icon = ServiceLocator.getContentService().getImage("icons/bank/giftsAvatar.png");
                            _mainIcon.setImageBitmap(icon);
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon");
                    }
                }
            }
        }
        else
        {
            // At a multiplier of 1.0 or less the choice depends on whether the bonus map is
            // loaded, so an expired gift event shows the money avatar after its map is nulled.
            _npc_star.setVisibility(View.INVISIBLE);
            if (_purchaseGiftBonus == null)
            {
                try
                {
                    icon = ServiceLocator.getContentService().getImage("icons/bank/moneyAvatar.png");
                    _mainIcon.setImageBitmap(icon);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon");
                }
            }
            else
            {
                try
                {
                    icon = ServiceLocator.getContentService().getImage("icons/bank/giftsAvatar.png");
                    _mainIcon.setImageBitmap(icon);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon");
                }
            }
        }
    }

    /**
     * Picks the product id list for the money type, puts up the block window and requests store
     * info for those ids. The callback posts to the UI thread and builds cells only when every id
     * has a product entry, so the prices list lines up one to one with the id list; otherwise it
     * shows error 1.
     */
    private void buildContent(int _moneyType)
    {
        updateMainIcon();
        // Bit 1 of the profile flags is tested; the offer applies only when that bit is 0 and the
        // enigma box is active.
        _needItemForNonPaying = ServiceLocator.getProfileState().isEnigmaBoxActive() && (ServiceLocator.getProfileState().getFlags() & 1) == 0;

        Log.e("activateBank", "_needItemForNonPaying = " + _needItemForNonPaying);
        Log.e("activateBank", "ServiceLocator.getProfileState().isEnigmaBoxActive() = " + ServiceLocator.getProfileState().isEnigmaBoxActive());
        Log.e("activateBank", "ServiceLocator.getProfileState().getFlags() & ProfileState.FLAG_PAYING) = " + (ServiceLocator.getProfileState().getFlags() & 1));

        ArrayList<Object> _ids;
        if (_moneyType == 1)
        {
            if (_needItemForNonPaying)
            {
                // Copying into a new list keeps the shared PurchaseData list from being changed by
                // the addAll and remove below.
                _ids = new ArrayList<>(_purchaseData.enigmaBox());
                _ids.addAll(_purchaseData.dollars());
                // Removing the last entry keeps the total count unchanged when the enigma list
                // holds one id: 1 enigma id plus 6 dollar ids gives 7, then 6 remain.
                _ids.remove(_ids.size() -1);
            }
            else
                _ids = _purchaseData.dollars();
        }
        else
        {
            if (_needItemForNonPaying)
            {
                _ids = new ArrayList<>(_purchaseData.enigmaBox());
                _ids.addAll(_purchaseData.piastres());
                _ids.remove(_ids.size() - 1);
            }
            else
                _ids = _purchaseData.piastres();
        }

        // The block window stays up until the callback hides it, either after the list is built or
        // on a pricing error.
        showBlockWindow();
        final int moneyType = _moneyType;
        final ArrayList<Object> _ids_ = _ids;
        // The ids are used as strings here and in buildItemList, so every entry in the chosen
        // lists must be a String.
        final ArrayList<String> _idsString = (ArrayList<String>) _ids.clone();
        final IslandPurchaseManager.ProductsInfoDelegate _callback = new IslandPurchaseManager.ProductsInfoDelegate()
        {
            @Override
            public void execute(final HashMap<String, Object> _productsHashMap)
            {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ArrayList<String> pricesList = new ArrayList<>();
                        for(String productId:_idsString)
                        {
                            if (_productsHashMap.containsKey(productId))
                            {
                                IProduct product = (IProduct)_productsHashMap.get(productId);
                                pricesList.add(product.getPriceCaption());
                            }
                        }

                        // For 6 ids with info for only 5 products the sizes differ (5 vs 6), so no
                        // cells are built and error 1 is shown instead of a partial list.
                        if (pricesList.size() == _idsString.size())
                        {
                            buildItemList(moneyType, _ids_, pricesList);
                            hideBlockWindow();
                            // Calling show again on every rebuild is harmless for a dialog that is
                            // already showing.
                            dialog().show();
                        }
                        else
                        {
                            showError(1);
                            hideBlockWindow();
                            return;
                        }
                    }
                });
            }
        };

        IslandPurchaseManager.getInstance().updateProductInfo((ArrayList) _idsString, _callback);
        showed = false;

    }

    /**
     * Clears the container and inflates one cell per product id in list order, using the matching
     * index into pricesList. Each cell shows base and bonus counts (plain and multiplied),
     * currency icons, a product or gift icon, the best-deal badge and, for slot 0 in enigma mode,
     * the enigma overlay, then gets a click handler that calls iconAction.
     */
    private void buildItemList(int moneyType, ArrayList<Object> _ids, ArrayList<String> pricesList)
    {
        LayoutInflater m_inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Removing the old views first lets tab switches and expiry rebuilds replace the list
        // instead of adding to it.
        _cells.removeAllViews();
        for (int idx = 0; idx<_ids.size(); ++idx)
        {
            RelativeLayout _cell = (RelativeLayout) m_inflater.inflate(R.layout.purchase_gifts_cell, _cells, false);

            TextView firstMoneyCenter = (TextView) _cell.findViewById(R.id.firstMoneyCenter);
            TextView firstMoneyUp = (TextView) _cell.findViewById(R.id.firstMoneyUp);
            ImageView firstMoneyType = (ImageView) _cell.findViewById(R.id.firstMoneyType);
            TextView secondMoneyCenter = (TextView) _cell.findViewById(R.id.secondMoneyCenter);
            TextView secondMoneyUp = (TextView) _cell.findViewById(R.id.secondMoneyUp);
            ImageView secondMoneyType = (ImageView) _cell.findViewById(R.id.secondMoneyType);
            TextView priceUp = (TextView) _cell.findViewById(R.id.priceUp);
            TextView priceCenter = (TextView) _cell.findViewById(R.id.priceCenter);
            TextView bestDealPrice = (TextView) _cell.findViewById(R.id.bestDealPrice);
            ImageView icon = (ImageView) _cell.findViewById(R.id.icon);
            StrokedTextView firstMoneyLS = (StrokedTextView) _cell.findViewById(R.id.firstMoneyLS);
            StrokedTextView secondMoneyLS = (StrokedTextView) _cell.findViewById(R.id.secondMoneyLS);
            ImageView luckyStarImg = (ImageView) _cell.findViewById(R.id.luckyStarImg);
            ImageView luckyStarImg2 = (ImageView) _cell.findViewById(R.id.luckyStarImg2);

            // The info map must hold numeric bonuscount, basecount and price entries; a missing
            // key would fail when cast and unboxed.
            HashMap<String,Object> info = _purchaseData.info((String) _ids.get(idx));

            double bonusCount = ((Number) (info.get("bonuscount"))).doubleValue();
            double baseCount = ((Number) (info.get("basecount"))).doubleValue();
            double price = ((Number) (info.get("price"))).doubleValue();
            float mult = mPurchaseMult;

            // The rotation goes from 0 to -8 degrees about the view's top-left corner, with zero
            // duration and infinite repeat, and one instance is shared by both multiplied labels
            // of the cell.
            RotateAnimation anim = new RotateAnimation(0, -8, 0, 0);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(0);

            // A pack with no bonus hides the whole second money group, including its multiplied
            // label and star sticker.
            if (bonusCount == 0)
            {
                secondMoneyCenter.setVisibility(RelativeLayout.INVISIBLE);
                secondMoneyUp.setVisibility(RelativeLayout.INVISIBLE);
                secondMoneyType.setVisibility(RelativeLayout.INVISIBLE);
                secondMoneyLS.setVisibility(RelativeLayout.INVISIBLE);
                luckyStarImg2.setVisibility(RelativeLayout.INVISIBLE);
            }
            else
            {
                secondMoneyCenter.setVisibility(RelativeLayout.VISIBLE);
                secondMoneyUp.setVisibility(RelativeLayout.VISIBLE);
                secondMoneyType.setVisibility(RelativeLayout.VISIBLE);
                secondMoneyLS.setVisibility(RelativeLayout.VISIBLE);
                secondMoneyLS.startAnimation(anim);
                luckyStarImg2.setVisibility(RelativeLayout.VISIBLE);
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)firstMoneyLS.getLayoutParams();
            // Counts of 10000 or more are shown in thousands with a " k" suffix and a smaller left
            // margin on the multiplied label, e.g. 25500 shows "25 k" with margin 1, while 9999
            // shows "9999" with margin 4.
            if (baseCount >= 10000)
            {
                // The cast binds before the division, so this is integer division and drops the
                // remainder: 25500 becomes 25.
                int baseCountText = (int)baseCount/1000;
                firstMoneyCenter.setText(String.valueOf(baseCountText) + " k");
                firstMoneyUp.setText(String.valueOf(baseCountText) + " k");
                if (layoutParams != null)
                    layoutParams.setMargins(1, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            }
            else
            {
                int baseCountText = (int)baseCount;
                firstMoneyCenter.setText(String.valueOf(baseCountText));
                firstMoneyUp.setText(String.valueOf(baseCountText));
                if (layoutParams != null)
                    layoutParams.setMargins(4, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            }
            firstMoneyLS.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)secondMoneyLS.getLayoutParams();
            // Same thousands rule as the base count, but the text has a leading plus: 15000 shows
            // "+15 k" and 500 shows "+500".
            if (bonusCount >= 10000)
            {
                int bonusCountText = (int)bonusCount/1000;
                secondMoneyCenter.setText("+" + String.valueOf(bonusCountText) + " k");
                secondMoneyUp.setText("+" + String.valueOf(bonusCountText) + " k");
                if (layoutParams2 != null)
                    layoutParams2.setMargins(1, layoutParams2.topMargin, layoutParams2.rightMargin, layoutParams2.bottomMargin);
            }
            else
            {
                int bonusCountText = (int)bonusCount;
                secondMoneyCenter.setText("+" + String.valueOf(bonusCountText));
                secondMoneyUp.setText("+" + String.valueOf(bonusCountText));
                if (layoutParams2 != null)
                    layoutParams2.setMargins(4, layoutParams2.topMargin, layoutParams2.rightMargin, layoutParams2.bottomMargin);
            }
            secondMoneyLS.setLayoutParams(layoutParams2);

            // The same store price caption fills all three price labels; the layout decides which
            // one is visible.
            priceUp.setText(pricesList.get(idx));
            priceCenter.setText(pricesList.get(idx));
            bestDealPrice.setText(pricesList.get(idx));

            RelativeLayout bestDealLayout = (RelativeLayout)_cell.findViewById(R.id.bestDealLayout);
            RelativeLayout countLayout = (RelativeLayout)_cell.findViewById(R.id.countLayout);
            StrokedTextView countText = (StrokedTextView)_cell.findViewById(R.id.countText);

            Bitmap icon2 = null;
            // Gift products take their icon and best-deal badge from the PurchaseBonus entry;
            // other products use the fixed currency icon and show the best-deal badge only in the
            // fourth slot.
            if (purchaseGiftEnable((String) _ids.get(idx)))
            {
                PurchaseBonus bonus = _purchaseGiftBonus.get((String) _ids.get(idx));

                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/" + bonus.getIcon());
                    icon.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:" + bonus.getIcon());
                }

                if (bonus.isBestDeal())
                    bestDealLayout.setVisibility(RelativeLayout.VISIBLE);
                else
                    bestDealLayout.setVisibility(RelativeLayout.INVISIBLE);

                bonus.getItems();
                countLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
            else
            {
                // With no gift bonus, the fourth cell (index 3) always gets the best-deal badge,
                // whatever the product.
                if(idx == 3)
                    bestDealLayout.setVisibility(RelativeLayout.VISIBLE);
                else
                    bestDealLayout.setVisibility(RelativeLayout.INVISIBLE);
                countLayout.setVisibility(RelativeLayout.INVISIBLE);

                if (moneyType == 1)
                {
                    try
                    {
                        icon2 = ServiceLocator.getContentService().getImage("icons/bank/icon_dollar.png");
                        icon.setImageBitmap(icon2);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon:bank/icon_dollar.png");
                    }
                }
                if (moneyType == 2)
                {
                    try
                    {
                        icon2 = ServiceLocator.getContentService().getImage("icons/bank/icon_piastre.png");
                        icon.setImageBitmap(icon2);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "lost icon:bank/icon_piastre.png");
                    }
                }

            }

            // The small currency icons next to both counts follow the money type; types other than
            // 1 and 2 keep the layout's default images.
            if (moneyType == 1)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("dollarsSmall.png");
                    firstMoneyType.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:dollarsSmall.png");
                }
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("dollarsSmall.png");
                    secondMoneyType.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:dollarsSmall.png");
                }
            }
            if (moneyType == 2)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("piastrSmall.png");
                    firstMoneyType.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:piastrSmall.png");
                }
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("piastrSmall.png");
                    secondMoneyType.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:piastrSmall.png");
                }
            }

            // These fields are overwritten for each cell, so after the loop they point to the
            // views of the last cell built.
            _layoutTextUp = (RelativeLayout) _cell.findViewById(R.id.layoutTextUp);
            _layoutTextCenter = (RelativeLayout) _cell.findViewById(R.id.layoutTextCenter);
            // With an active lucky star the upper text block is shown, and the centered one is
            // shown otherwise.
            if (_isLuckyStar)
            {
                _layoutTextUp.setVisibility(View.VISIBLE);
                _layoutTextCenter.setVisibility(View.INVISIBLE);
            }
            else
            {
                _layoutTextUp.setVisibility(View.INVISIBLE);
                _layoutTextCenter.setVisibility(View.VISIBLE);
            }

            // The id and index are copied into finals so the click handler keeps the values of
            // this iteration.
            final String productId = (String) _ids.get(idx);
            final int idx_ = idx;
            _cell.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only slot 0 in enigma mode passes a price, which iconAction uses to open the
                    // enigma-box window; every other tap passes null.
                    if (_needItemForNonPaying && idx_ == 0)
                        iconAction(productId, pricesList.get(0));
                    else
                        iconAction(productId, null);
                }
            });
            // Multiplied counts are rounded to the nearest whole number: a base of 1000 with a
            // multiplier of 1.25 gives 1250 and shows "1250".
            double countFirst = baseCount*mPurchaseMult;
            double countSecond = bonusCount*mPurchaseMult;
            firstMoneyLS.setText(String.valueOf(Math.round(countFirst)));
            secondMoneyLS.setText(String.valueOf(Math.round(countSecond)));
            // At 10000 or more the label shows rounded thousands without a suffix, e.g. 12400
            // becomes 12, and the sticker chosen below differs for this range.
            if (countFirst >= 10000)
                firstMoneyLS.setText(String.valueOf(Math.round(countFirst/1000)));
            if (countSecond >= 10000)
                secondMoneyLS.setText(String.valueOf(Math.round(countSecond/1000)));
            firstMoneyLS.startAnimation(anim);
            // The three ranges below 1000, 1000 to 9999.99 and 10000 or more select one of three
            // sticker images, so wider numbers get a wider sticker; the bonus sticker follows the
            // same ranges.
            if (countFirst < 1000)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/lucky_star_sticker.png");
                    luckyStarImg.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:bank/lucky_star_sticker.png");
                }
            }
            if (countFirst >= 1000 && countFirst <10000)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/lucky_star_sticker_big.png");
                    luckyStarImg.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:bank/lucky_star_sticker_big.png");
                }
            }
            if (countFirst >= 10000)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/lucky_star_sticker_k.png");
                    luckyStarImg.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:bank/lucky_star_sticker_k.png");
                }
            }
            if (countSecond < 1000)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/lucky_star_sticker.png");
                    luckyStarImg2.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:bank/lucky_star_sticker.png");
                }
            }
            if (countSecond >= 1000 && countSecond <10000)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/lucky_star_sticker_big.png");
                    luckyStarImg2.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:bank/lucky_star_sticker_big.png");
                }
            }
            if (countSecond >= 10000)
            {
                try
                {
                    icon2 = ServiceLocator.getContentService().getImage("icons/bank/lucky_star_sticker_k.png");
                    luckyStarImg2.setImageBitmap(icon2);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "lost icon:bank/lucky_star_sticker_k.png");
                }
            }

            // In enigma mode the first cell gets the offer overlay and box icon, replacing the
            // icon set above; the overlay appears only when its image loads, and the icon keeps
            // its earlier value if the box icon does not load.
            if (_needItemForNonPaying && idx == 0)
            {
                ImageView enigmaBoxImage = (ImageView) _cell.findViewById(R.id.enigma_box_image);
                StrokedTextView enigmaText = (StrokedTextView) _cell.findViewById(R.id.enigma_text);

                Bitmap image = ServiceLocator.getContentService().getImage("events/enigma_box/enigma_box_superoffer.png");

                if (image != null) {
                    enigmaBoxImage.setImageBitmap(image);
                    enigmaText.setText(Game.getStringById("enigma_offer_text_for_bank_button"));
                    RelativeLayout enigmaBoxLayout = (RelativeLayout)_cell.findViewById(R.id.enigma_box_layout);
                    enigmaBoxLayout.setVisibility(View.VISIBLE);
                }

                image = ServiceLocator.getContentService().getImage("icons/bank/icon_enigma_box.png");
                if (image != null) {
                    icon.setImageBitmap(image);
                }
            }
            else
            {
                // GONE, rather than INVISIBLE, stops the hidden overlay from taking space in every
                // other cell.
                RelativeLayout enigmaBoxLayout = (RelativeLayout)_cell.findViewById(R.id.enigma_box_layout);
                enigmaBoxLayout.setVisibility(View.GONE);
            }

            _cells.addView(_cell);
        }
    }

    /**
     * Creates the block window only when none exists; tapping it hides it and closes the whole
     * bank window, which cancels the wait for product info.
     */
    private void showBlockWindow()
    {
        if (mBlockWindow == null)
        {
            String title = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener()
            {
                @Override
                public void onClick()
                {
                    hideBlockWindow();
                    actionClose();
                }
            }, title);
        }
    }

    /**
     * Nulling the field after dismiss lets the next showBlockWindow create a fresh instance.
     */
    private void hideBlockWindow()
    {
        if (mBlockWindow != null)
        {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Besides showing the shared error window, this removes any block window and resets the guard,
     * because the error paths leave the bank dialog without built content.
     */
    private void showError(int _errorNumber)
    {
        WindowUtils.showError(_errorNumber);
        hideBlockWindow();
        showed = false;
    }

    /**
     * Closing goes through dismiss, so the dismiss handler restores touch dispatch, resumes the
     * director and stops the poll.
     */
    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Routes a cell tap. Gift products open the product window and leave the bank open; the enigma
     * slot builds the bonus drop list and opens the enigma-box window; other products close the
     * bank and, after checks, start a purchase or show an alert. Checking gift status first means
     * a gift product shows the product window even in the enigma slot.
     */
    private void iconAction(final String productId, final String price)
    {
        if (purchaseGiftEnable(productId))
        {
            PurchaseProductWindow.show(productId,null, null, true);
        }
        else
        {
            // A non-null price comes only from the first cell in enigma mode, so this branch opens
            // the enigma-box window.
            if (_needItemForNonPaying && price != null)
            {
                HashMap<String,Object> info = PurchaseData.sharedData().info(productId);
                HashMap<String,Object> b = (HashMap<String, Object>) info.get("bonus");

                Bonus bonus_item = new Bonus();
                // The bonus is loaded from the product's bonus map under the key "bonus_" plus the
                // product id, and apply produces the drop items passed to the enigma-box window.
                bonus_item.load(b, "bonus_" + productId);
                ArrayList<BonusDropItem> bonus = bonus_item.apply();
                PurchaseEnigmaBoxWindow.show(productId,null, bonus, price);
                showed = false;
                dialog().dismiss();
            }
            else
            {
                // The bank closes before the network and billing checks, so an alert shows with
                // the bank already gone.
                showed = false;
                dialog().dismiss();

                // Network and billing are checked again here because either may have changed since
                // the window opened.
                if (ServiceLocator.getNetworkService().isOnline())
                {
                    if (IslandPurchaseManager.getInstance().checkBillingSupported())
                        IslandPurchaseManager.getInstance().buyProductWithoutInfo(productId);
                    else
                    {
                        String title = CCDirector.theApp.getString(R.string.error);
                        String close = CCDirector.theApp.getString(R.string.buttonCloseText);

                        String msg = Game.getStringById(R.string.google_play_unavailable);
                        AlertLayer.showAlert(title, msg, close, null);
                    }
                }
                else
                {
                    String title = CCDirector.theApp.getString(R.string.errorConnection);
                    String close = CCDirector.theApp.getString(R.string.buttonCloseText);

                    String msg = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
                    AlertLayer.showAlert(title, msg, close, null);
                }
            }
        }
    }

    /**
     * True only when the bonus map is loaded and contains the product id; a null map, which an
     * expired gift event sets, makes every product a plain one.
     */
    private boolean purchaseGiftEnable(String productId)
    {
        if (_purchaseGiftBonus == null)
            return false;
        if (_purchaseGiftBonus.containsKey(productId))
            return true;

        return false;
    }
}
