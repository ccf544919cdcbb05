/*
 * Shows a modal chest dialog that lists either a chest's rewards or, for a locked chest, the
 * resources needed to open it. The static open methods check and set the shared showingChest flag,
 * then post the construction so only one window is created at a time. The constructor builds the
 * dialog, registers a "NotifyUpdateWindows" listener that re-runs populate, fills the content and
 * shows it. populate rebuilds the rows below the first two children of main_layout and rewires the
 * close and confirm buttons; for a locked chest with no target it also starts a one-second
 * countdown through updateTimer. Dismissal runs release, which stops the countdown, unregisters
 * the listener and clears the flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ac.trader.TraderItemWindow;
import com.garsanex.android.island.building2.PirateChest;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class ChestWindow
{
    /**
     * Callbacks for the window: onClose runs before the back key or close button dismisses it, and
     * onConfirm runs after an unlock is paid, a purchase completes or the contents are taken.
     */
    public static abstract class ChestListener
    {
        /**
         * The default does nothing, so subclasses only need to override it when they care about a
         * plain close.
         */
        public void onClose(ChestWindow chest)
        {

        }

        /**
         * On the unlock and purchase paths the window stays open after this call; only the take
         * path dismisses it afterwards.
         */
        public abstract void onConfirm(ChestWindow chest);
    }

    private Dialog dialog;
    /**
     * Created only for a locked chest without a target; populate replaces it on each call and
     * release shuts it down.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Maps a resource key to an Integer amount: the required amounts when locked and the rewards
     * when unlocked. It is reassigned on every populate and set to null by release.
     */
    private HashMap<String, Object> resources = new HashMap<String, Object>();
    /**
     * Passed back into populate on refresh events; the unlock path sets it to false once a
     * targeted chest has been paid for.
     */
    private boolean locked = false;
    private PirateChest target;
    private ChestListener listener;
    /**
     * Registered in the constructor and removed in release, so refresh events stop reaching a
     * dismissed window.
     */
    private EventListener updateReceiver;

    /**
     * Static, so it is shared by all windows; any open call made while it is true is ignored until
     * release clears it.
     */
    private static boolean showingChest = false;

    /**
     * Reached only through the static open methods. It keeps the caller's resources map by
     * reference, so later changes to that map show up on the next populate.
     */
    private ChestWindow(final PirateChest target, final HashMap<String, Object> resources, final ChestListener listener, boolean isLocked, boolean onBeach)
    {
        this.resources = resources;
        this.locked = isLocked;
        this.target = target;

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.chest_view);

        this.listener = listener;

        ImageView iv = (ImageView)dialog.findViewById(R.id.imageView1);
        int icon = -1;
        // Beach chests use the beach art whatever their lock state; the others use the locked or
        // unlocked water-chest art.
        if(!onBeach) {
            icon = isLocked ? R.drawable.waterchest_locked : R.drawable.waterchest_unlocked;
        }
        else {
            icon = R.drawable.chest_on_the_beach;
        }
        if(icon != -1) {
            iv.setImageResource(icon);
        }

        ImageView iconView = (ImageView)dialog.findViewById(R.id.imageView10);
        Bitmap res = null;

        // The avatar is scaled by screen density; for example, a 40×40 image at density 2.0
        // becomes 80×80. If loading or scaling throws, res stays null and the view keeps its
        // layout image.
        try
        {
            DisplayMetrics dm = c.h().b().getResources().getDisplayMetrics();
            final float scale = dm.density;
            res = ServiceLocator.getBitmapLoader().loadBitmap("glassAvatar.png");
            res = Bitmap.createScaledBitmap(res, (int)(scale * res.getWidth()), (int)(scale * res.getHeight()), false);
        }
        catch (Exception ex)
        {
        }

        if (res != null) {
            iconView.setImageBitmap(res);
        }

        // Refreshes pass false for onBeach, so after a refresh the icon is chosen from the lock
        // state alone.
        updateReceiver = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object o, Object data) {
                populate(ChestWindow.this.target, ChestWindow.this.resources, locked, false);
            }
        };
        EventBus.getInstance().addListener(updateReceiver);

        // Filled before show so the dialog appears with its content already in place.
        populate(target, resources, isLocked, onBeach);

        // Every dismissal goes through here: buttons, back key, timer expiry and close().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                release();
            }
        });

        // Returning true consumes the back key, so the dialog is dismissed only here and
        // listener.onClose runs exactly once; other keys fall through to the default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(ChestWindow.this.listener != null) {
                        ChestWindow.this.listener.onClose(ChestWindow.this);
                    }
                    ChestWindow.this.dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Same as open with isLocked and onBeach both false.
     */
    public static void openUnlocked(final HashMap<String, Object> resourcesList, final PirateChest target, final ChestListener listener) {
        // The flag is set before posting, so repeated calls made before the posted Runnable runs
        // are dropped.
        if(!showingChest) {
            showingChest = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ChestWindow(target, resourcesList, listener, false, false);
                }
            });

        }
    }

    /**
     * Always uses the water-chest art, locked or unlocked as requested.
     */
    public static void open(final HashMap<String, Object> resourcesList, final PirateChest target, final ChestListener listener, final boolean isLocked)
    {
        if(!showingChest) {
            showingChest = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new ChestWindow(target, resourcesList, listener, isLocked, false);
                }
            });
        }
    }

    /**
     * Passes onBeach through, so true selects the beach art in both lock states.
     */
    public static void openOnBeach(final HashMap<String, Object> resourcesList, final PirateChest target, final ChestListener listener, final boolean isLocked, boolean onBeach)
    {
        if(!showingChest) {
            showingChest = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new ChestWindow(target, resourcesList, listener, isLocked, onBeach);
                }
            });
        }
    }


    /**
     * Runs from the dismiss listener. It clears showingChest so the next open call can create a
     * window, and drops the resources and target references.
     */
    private void release()
    {
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        EventBus.getInstance().removeListener(updateReceiver);
        showingChest = false;
        resources = null;
        target = null;
    }

    public void setListener(ChestListener listener)
    {
        this.listener = listener;
    }

    /**
     * Safe to call repeatedly: the first two children of main_layout are kept as the fixed header
     * and everything after them is removed. For example, with 6 children it calls removeViews(2,
     * 4) and then adds fresh rows.
     */
    public void populate(final PirateChest target, final HashMap<String, Object> resourcesList, final boolean isLocked, boolean onBeach) {
        resources = resourcesList;
        Activity context = (Activity) c.h().b();
        LinearLayout lv = (LinearLayout) dialog.findViewById(R.id.main_layout);

        int childs = lv.getChildCount();
        if(childs > 2) {
            lv.removeViews(2, childs - 2);
        }

        if (isLocked) {

            // A locked chest gets a single requirement cell built from the whole resources map.
            View cell = buildTraderCell(context, null);
            lv.addView(cell);
        }
        else
        {
            Object[] keys = resources.keySet().toArray();
            // Sorts plain resources before money2 and money2 before "bp;" keys. For example, {exp,
            // bp;a;1, money2} sorts to [exp, money2, bp;a;1].
            Arrays.sort(keys, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    int ret = 1;

                    String str1 = (String) o1;
                    String str2 = (String) o2;

                    if (!str1.startsWith("bp;")) {
                        if (str2.startsWith("bp;")) {
                            ret = -1;
                        } else if (!str1.equals("money2")) {
                            ret = str2.equals("money2") ? -1 : 0;
                        }
                    }

                    return ret;
                }
            });
        
            // Walks the sorted keys backwards, so blueprints are shown first, then money2, then
            // the other resources.
            for (int i = keys.length - 1; i >= 0; i--)
            {
                String key = (String) keys[i];
                // Each value must be an Integer; any other type throws ClassCastException, and a
                // null value fails on toString.
                Integer val = ((Integer)resources.get(key));

                View cell = buildCatalogCell(context, key, val.toString(), null);
                lv.addView(cell);
            }
        }



        lv.requestLayout();

        // The icon is chosen again here because refresh calls can change the lock and onBeach
        // state.
        ImageView iv = (ImageView)dialog.findViewById(R.id.imageView1);
        int icon = -1;

        if(!onBeach) {
            icon = isLocked ? R.drawable.waterchest_locked : R.drawable.waterchest_unlocked;
        }
        else {
            icon = R.drawable.chest_on_the_beach;
        }

        if(icon != -1) {
            iv.setImageResource(icon);
        }

        Button btn = (Button) dialog.findViewById(R.id.button_close);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);

        View wtLayout = dialog.findViewById(R.id.water_chest_layout);

        // The countdown panel shows only for a locked chest with no target. In every other case it
        // is hidden and any running executor is stopped.
        if(target != null || !isLocked) {
            wtLayout.setVisibility(View.GONE);
            if(timerExecutor != null) {
                timerExecutor.shutdownNow();
            }
        }
        else {
            if(timerExecutor != null) {
                timerExecutor.shutdownNow();
            }
            // A new single-thread executor ticks first after 1000 ms and then every 1000 ms; each
            // tick calls updateTimer.
            timerExecutor = new ScheduledThreadPoolExecutor(1);
            wtLayout.setVisibility(View.VISIBLE);
            timerExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    updateTimer();

                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        }

        if(target == null && isLocked) {
            // Fills the timer text at once, so it isn't blank during the first second before the
            // executor's first tick.
            updateTimer();
        }

        TextView infoText = (TextView)dialog.findViewById(R.id.info_text_up);
        // A locked chest shows the water text without a target and the region text with one. An
        // unlocked chest shows the region text only if the water-chest manager still finds a chest
        // at the target's slot and number; otherwise the text is left unchanged.
        if(isLocked) {
            int resLock = target == null ? R.string.waterChestLockedText : R.string.regionChestLockedText;
            infoText.setText(resLock);
        }
        else {
            int resLocked = 0;
            if(target == null) {
                resLocked = R.string.waterChestUnlockedText;
            }
            else if (ServiceLocator.getGameController().getWaterChestManager().findChest(target.getSlot(), target.getChestNumber()) != null) {
                resLocked = R.string.regionChestUnlockedText;
            }
            if(resLocked != 0)
                infoText.setText(resLocked);
        }

        // listener here is the field, so a listener set later through setListener is the one that
        // gets called.
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(listener != null) {
                    listener.onClose(ChestWindow.this);
                }
                dialog.dismiss();
            }
        });

        if (isLocked)
        {
            // Stays 1 unless some required amount is not held; the first shortage ends the scan.
            int canOpen = 1;
            final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

            for(String res:resources.keySet()) {
                int value = (Integer) resources.get(res);
                if(!resourceManager.hasResource(res, value)) {
                    canOpen = 0;
                    break;
                }
            }

            TextView btnText = (TextView)dialog.findViewById(R.id.textView6);
            btnText.setText(R.string.open_text);

            if(canOpen == 0) {
                // When the player can't afford it, confirm opens TraderItemWindow with the
                // requirement map, and onConfirm fires only from its purchase callback.
                btn_ok.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final HashMap<String, Object> props = new HashMap<String, Object>();
                        final Resources res = c.h().b().getResources();
                        final String desc = res.getString(R.string.openChestHint);
                        final String title1 = res.getString(R.string.chestPirateName);
                        props.put("text", title1);
                        props.put("resources", resources);
                        props.put("desc", desc);
                        // Purchase resources to open the chest
                        TraderItemWindow.show(props, new TraderItemWindow.OnPurchaseListener() {
                            @Override
                            public void onPurchase() {
                                if(listener != null) {
                                    listener.onConfirm(ChestWindow.this);
                                }
                            }
                        }, onBeach ? R.drawable.chest_on_the_beach : R.drawable.waterchest_locked, true);
                    }
                });
            }
            else {
                // When affordable, confirm marks the manager's chest entry as
                // "ChestStatusUnlocked" (only when there is a target), deducts each amount from
                // the map given to this populate call, and then notifies the listener.
                btn_ok.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if(target != null) {
                            ServiceLocator.getGameController().getWaterChestManager().getChest(target.getSlot(), target.getChestNumber()).put("status", "ChestStatusUnlocked");
                            locked = false;
                        }
                        for(String res:resourcesList.keySet()) {
                            int value = (Integer)resourcesList.get(res);
                            resourceManager.removeResource(res, value);
                        }
                        if(listener != null) {
                            listener.onConfirm(ChestWindow.this);
                        }
                    }
                });
            }

        }
        else
        {
            TextView btnText = (TextView)dialog.findViewById(R.id.textView6);
            btnText.setText(R.string.chestButtonTake);
            // Unlocked: take collects the target if there is one, confirms and dismisses.
            btn_ok.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(target != null)
                        target.onCollected(target);
                    if(listener != null)
                    {
                        listener.onConfirm(ChestWindow.this);
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The executor calls this on its own thread, so the work is handed to runOnUiThread. The
     * remaining time is the release time minus the current game time; for example, 1000 minus 940
     * shows 60 through formatClockTime. A negative value dismisses the dialog, which stops the
     * timer through release.
     */
    public void updateTimer() {

        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long currentTime = (long)GameTimer.getCurrentTime();

                long timerValue = 0;
                TextView timerText = (TextView)dialog.findViewById(R.id.water_chest_timer);
                long releaseTimer = ServiceLocator.getGameController().getWaterChestManager().getReleaseTime();
                timerValue = releaseTimer - currentTime;
                if(timerValue < 0) {
                    dialog.dismiss();
                }
                else {
                    int tv = (int) timerValue;
                    timerText.setText(CommonUtils.formatClockTime(tv));
                }

            }
        });

    }

    /**
     * Dismisses without calling onClose; release still runs through the dismiss listener.
     */
    public void close() {
        dialog.dismiss();
    }

    /**
     * Turns a trader shop cell into the requirement panel. Up to three slots (shell, ring and perl
     * layouts) are filled in keySet order, each pairing a count text, a plus button and an icon.
     * convertView is null at its only call site, so the layout is always inflated.
     */
    private View buildTraderCell(Context context, View convertView) {

        View v;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.trader_shop_cell, null, false);
        }
        else {
            v = convertView;
        }

        final TextView titleView = (TextView)v.findViewById(R.id.titleTextView);
        final TextView descView = (TextView)v.findViewById(R.id.descTextView);
        final ImageView icon = (ImageView)v.findViewById(R.id.imageView1);

        final ImageView soldImage = (ImageView)v.findViewById(R.id.sold_image);
        soldImage.setVisibility(View.INVISIBLE);

        final View buyLayout = v.findViewById(R.id.button_layout);
        buyLayout.setVisibility(View.GONE);

        final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        String description = context.getString(R.string.openChestCondText);

        final float scale = c.h().b().getResources().getDisplayMetrics().density;
        final View rootViews = v.findViewById(R.id.root_layout);
        int h;
        // With fewer than three requirements the cell is 75dp tall, otherwise 100dp; at density
        // 1.5 that is 112 or 150 px, and the 290dp width is 435 px.
        if(resources.size() < 3) {
            h = (int)(75 * scale);
        }
        else {
            h = (int)(100 * scale);
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)(290 * scale), h);
        param.leftMargin = (int)(5 * scale);
        rootViews.setLayoutParams(param);

        View containerView = v.findViewById(R.id.container_layout);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(containerView.getLayoutParams());
        containerView.setPadding(0, 0, 0, 0);
        rl.width = ((int)(290 * scale));
        containerView.requestLayout();

        final View mainView = v.findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(mainView.getLayoutParams());
        param1.width = ((int)(290 * scale));
        mainView.setLayoutParams(param1);

        int[] viewsID = new int[] {R.id.shell_layout,
                R.id.ring_layout,
                R.id.perl_layout};
        int size = resources.size();
        // Unused slots are hidden. The middle slot is made INVISIBLE so it keeps its space, and
        // the others are removed with GONE; for example, one requirement leaves slot 1 invisible
        // and slot 2 gone.
        for(int i=size;i<viewsID.length;++i) {
            int visibility = View.GONE;
            if(i == 1)
                visibility = View.INVISIBLE;
            v.findViewById(viewsID[i]).setVisibility(visibility);
        }

        titleView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(titleView.getLayoutParams());
        // This margin is in raw pixels, not scaled by density.
        lp.leftMargin = 6;
        titleView.setLayoutParams(lp);

        RelativeLayout resRelativeLayout = (RelativeLayout)v.findViewById(R.id.ring_layout);
        RelativeLayout.LayoutParams resLayoutParams = new RelativeLayout.LayoutParams(resRelativeLayout.getLayoutParams());
        resLayoutParams.topMargin = (int)(5 * scale);
        resLayoutParams.leftMargin = (int)(6 * scale);
        // Moves the middle slot below the description text.
        resLayoutParams.addRule(RelativeLayout.BELOW, R.id.descTextView);
        resRelativeLayout.setLayoutParams(resLayoutParams);

        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(descView.getLayoutParams());
        descParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        descView.setLayoutParams(descParams);

        descView.setText(description);

        icon.setVisibility(View.GONE);

        final TextView pirl = (TextView) v.findViewById(R.id.TextView01),
                money1 = (TextView) v.findViewById(R.id.textView1),
                money2 = (TextView) v.findViewById(R.id.TextView02);

        ImageView pirl_plus = (ImageView) v.findViewById(R.id.ImageView02),
                money1_plus = (ImageView) v.findViewById(R.id.panel_border),
                money2_plus = (ImageView) v.findViewById(R.id.ImageView04);

        ImageView pirlImg = (ImageView) v.findViewById(R.id.ImageView01);
        pirlImg.setVisibility(View.INVISIBLE);
        ImageView money1Img = (ImageView) v.findViewById(R.id.imageView6);
        money1Img.setVisibility(View.INVISIBLE);
        ImageView money2Img = (ImageView) v.findViewById(R.id.ImageView03);
        money2Img.setVisibility(View.INVISIBLE);

        ArrayList<TextView> popTextViews = new ArrayList<TextView>();
        popTextViews.add(pirl);
        popTextViews.add(money1);
        popTextViews.add(money2);
        ArrayList<ImageView> plusImages = new ArrayList<ImageView>();
        plusImages.add(pirl_plus);
        plusImages.add(money1_plus);
        plusImages.add(money2_plus);
        ArrayList<ImageView> priceImages = new ArrayList<ImageView>();
        priceImages.add(pirlImg);
        priceImages.add(money1Img);
        priceImages.add(money2Img);

        int i = 0;



        // HashMap iteration order decides which slot each resource takes. A fourth entry would
        // throw IndexOutOfBoundsException from the three-element lists.
        for (String res:resources.keySet()) {
            final String resTitle = res;
            int requiredAmount = ((Integer) resources.get(res)).intValue();
            long curAmount = resourceManager.getResourceCount(res);
            final TextView prl;
            final ImageView prlImg, plusImg;
            prl = popTextViews.get(i);
            prlImg = priceImages.get(i);
            plusImg = plusImages.get(i);

            try
            {
                // Loads "icons/resources/<key>_large.png" and scales it to 25dp square; a failure
                // is logged and the slot keeps its previous image.
                Bitmap bitmap = ServiceLocator.getBitmapLoader().loadBitmap("icons/resources/" + resTitle + "_large.png");
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(scale * 25), (int)(scale * 25), false);
                prlImg.setImageBitmap(bitmap);
            }
            catch(Exception ex)
            {
                Log.e("TraderWindow", "icon lost: resources/" + resTitle + "_large.png");
            }

            final int requiredAmountConst = requiredAmount;
            // Shows a shortfall as "have/need" in red; for example, holding 4 of 10 shows "4/10"
            // and diff becomes 6.
            if (curAmount < requiredAmount)
            {
                final int diff = (int) (requiredAmount - curAmount);
                prl.setText(String.valueOf(curAmount) + "/" + String.valueOf(requiredAmount));
                prl.setTextColor(0xffff0000);

                plusImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = GameConfig.getResourceId(resTitle);
                        int count = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(id);
                        // Caps the buy amount at the shortfall; for example, with diff 6 and a
                        // short roll count of 20, both slider limits become 6.
                        count = (diff < count) ? diff : count;
                        BuySliderDialog.showWithLimits(resTitle, id, count, count);
                    }
                });
                plusImg.setImageResource(R.drawable.chest_button_add);
                RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)plusImg.getLayoutParams();
                pl.rightMargin = (int)(-1 * scale);
                RelativeLayout rl1 = (RelativeLayout)plusImg.getParent();
                rl1.setBackgroundResource(R.drawable.chest_price_bg);
                plusImg.requestLayout();
            }
            // Enough is held: shows only the required amount in black and leaves the plus image
            // visible, with no click listener set here.
            if (curAmount >= requiredAmountConst)
            {
                prl.setText(String.valueOf(requiredAmountConst));
                prl.setTextColor(0xff000000);
                plusImg.setVisibility(View.VISIBLE);
            }




            prlImg.setVisibility(View.VISIBLE);
            ++i;
        }

        return v;
    }

    /**
     * Builds one reward row with a title, an amount and an icon chosen by key type: exp, money1
     * and money2 use formatted strings, "bp;" keys are blueprints, and all other keys are looked
     * up in ResourceManager. value must parse as an int for the formatted cases.
     */
    private View buildCatalogCell(Context context, final String res, String value, View convertView) {

        View v;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.chest_catalog_cell, null, false);
        }
        else {
            v = convertView;
        }
        final TextView titleView =(TextView)v.findViewById(R.id.titleTextView);
        final TextView descView =(TextView)v.findViewById(R.id.descTextView);
        final ImageView icon = (ImageView)v.findViewById(R.id.imageView1);
        final TextView resValue = (TextView)v.findViewById(R.id.textView1);

        final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        String title = null;
        String description = null;

        if (res.equals("exp"))
            title = String.format(context.getString(R.string.soc_leaderboard_rb02), Integer.parseInt(value));
        else if (res.equals("money1"))
            title = String.format(context.getString(R.string.islandBucksText), Integer.parseInt(value));
        else if (res.equals("money2"))
            title = String.format(context.getString(R.string.goldenPiastresText2), Integer.parseInt(value));
        else if (res.startsWith("bp;"))
        {
            // A key such as "bp;a;3" splits into ["bp", "a", "3"], giving a description built from
            // 3 and the blueprint title for "a". Any other length leaves the description null.
            String[] params = res.split(";");
            title = context.getString(R.string.blueprint);
            if (params.length == 3)
            {
                BlueprintManager bm = ServiceLocator.getUserProfile().getBlueprintManager();
                description = String.format(context.getString(R.string.blueprintDescription), Integer.parseInt(params[2]), bm.getBlueprintTitle(params[1]));
            }
        }
        else
        {
            title = resourceManager.getResourceTitle(res);
            description = resourceManager.getResourceDescription(res);
        }

        titleView.setText(title);
        resValue.setText(value);
        descView.setText(description);

        String iconPath = null;
        // The three currency-like keys share one icon; blueprints have their own, and other
        // resources use their own icon path.
        if (res.equals("exp") || res.equals("money1") || res.equals("money2"))
            iconPath = "icons/quests/quest_cond_money.png";
        else if (res.startsWith("bp;"))
            iconPath = "icons/quests/icon_blueprint.png";
        else
            iconPath = ServiceLocator.getUserProfile().getResourceManager().getResourceIconPath(res);

        Bitmap bitmap = ServiceLocator.getBitmapLoader().loadBitmap(iconPath);
        icon.setImageBitmap(bitmap);

        return v;

    }
}
