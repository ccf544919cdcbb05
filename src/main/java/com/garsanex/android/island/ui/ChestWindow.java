/*
 * Shows a modal window for one chest's contents, given as a map from resource key to an Integer
 * count. A locked chest shows one row with the cost of opening it, as have/need per resource. An
 * unlocked chest shows one row per reward. The static show() overloads set a shared flag and post
 * construction to the OpenGL view, so at most one window is pending or open until dismissal clears
 * the flag. createLandScapeDialog copies the saved Params into fields, subscribes to
 * "NotifyUpdateWindows" and calls setupWindow, which can run again later to rebuild the rows,
 * texts, buttons and water-chest timer. The dismiss listener shuts down the timer and unregisters
 * the observer; the delegate hears onOk and onCancel.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.RandomChest;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.dealershop.TraderResourcesWindows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class ChestWindow extends WindowDialog {
    
    /**
     * Drop map shown by the window. Keys are resource names, "exp", "money1", "money2" or
     * "bp;<name>;<count>", and values are cast to Integer. setupWindow replaces it and dismissal
     * sets it to null.
     */
    private HashMap<String, Object> _drops = new HashMap<String, Object>();
    /**
     * Receiver of OK and cancel callbacks. It may be null, so every call site checks it first.
     */
    private ChestWindowDeleagte mDelegate;
    private RandomChest mRandomChest;
    /**
     * Whether the chest is treated as locked on a refresh. A paid unlock of a random chest clears
     * it, so the next "NotifyUpdateWindows" rebuild shows the take-rewards layout.
     */
    private boolean mLock;
    /**
     * One-thread scheduler that calls onTimer every second while a locked water chest (no
     * RandomChest) is shown. It is replaced on each such setup and shut down on dismissal.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Subscription that rebuilds the window from the current fields on "NotifyUpdateWindows". It
     * must be removed on dismissal or the center would keep calling into a dismissed dialog.
     */
    private NotificationObserver mUpdateWindowsObserver;
    
    /**
     * Shared across instances. show() sets it before posting, and onDialogDismiss or
     * initDialogFail clear it; while it is true, every show() call returns without effect.
     */
    private static boolean showed = false;
    
    /**
     * Holds the constructor arguments until the dialog content is built, because
     * createLandScapeDialog reads everything from here.
     */
    private class Params {
        RandomChest randomChest = null;
        HashMap<String, Object> drops = null;
        ChestWindowDeleagte delegate = null;
        boolean lock = false;
        /**
         * Picks the beach-chest image instead of the water-chest images.
         */
        boolean random = false;

        public Params(RandomChest _randomChest, HashMap<String, Object> _openResources, ChestWindowDeleagte _delegate, boolean _lock, boolean _random)
        {
            randomChest = _randomChest;
            drops = _openResources;
            delegate = _delegate;
            lock = _lock;
            random = _random;
        }
    }
    private Params mParams;
    
    /**
     * mParams is assigned before createDialog() because the landscape builder reads it.
     */
    private ChestWindow(RandomChest _randomChest, HashMap<String, Object> _openResources, ChestWindowDeleagte _delegate, boolean _lock, boolean random)
    {
        super();
        mParams = new Params(_randomChest, _openResources, _delegate, _lock, random);
        createDialog();
    }
    
    /**
     * Opens a non-random chest window with an explicit lock state. The flag is set synchronously,
     * so a second call made before the posted runnable runs is ignored too.
     */
    public static void show(final HashMap<String, Object> _openResources, final RandomChest randomChest, final ChestWindowDeleagte delegate, final boolean lock)
    {
        if (showed)
            return;
        
        showed = true;
        
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            
            @Override
            public void run() {
                new ChestWindow(randomChest, _openResources, delegate, lock, false);
            }
        });
    }
    
    /**
     * Same as the other overloads, but the caller also chooses the beach-chest art through random.
     */
    public static void show(final HashMap<String, Object> _openResources, final RandomChest randomChest, final ChestWindowDeleagte delegate, final boolean lock, final boolean random)
    {
        if (showed)
            return;
        
        showed = true;
        
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            
            @Override
            public void run() {
                new ChestWindow(randomChest, _openResources, delegate, lock, random);
            }
        });
    }
    /**
     * Opens an unlocked, non-random chest; lock and random are both passed as false.
     */
    public static void show(final HashMap<String, Object> _openResources, final RandomChest randomChest, final ChestWindowDeleagte delegate)
    {
        if (showed)
            return;
        
        showed = true;
        
        
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            
            @Override
            public void run() {
                new ChestWindow(randomChest, _openResources, delegate, false, false);
            }
        });
    }
    
    /**
     * Single cleanup path for every way the dialog closes: back key, close button, take button or
     * timer expiry. It stops the timer first so no tick touches the dialog afterwards, then
     * reopens the way for show().
     */
    private void onDialogDismiss() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        
        NotificationCenter.defaultCenter().removeObserver(mUpdateWindowsObserver);
        
        showed = false;
        _drops = null;
        mRandomChest = null;
        
        discard();
    }
    
	/**
	 * Clears the shared flag when dialog setup fails; otherwise every later show() would be
	 * ignored.
	 */
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		
		showed = false;
	}

	@Override
	public void createLandScapeDialog() {
        // Fields are filled from mParams before setupWindow and the observer use them.
        _drops = mParams.drops;
        
        mLock = mParams.lock;
        mRandomChest = mParams.randomChest;
        
        dialog().setContentView(R.layout.chest_view);
        
        mDelegate = mParams.delegate;
        
        ImageView iv = (ImageView) dialog().findViewById(R.id.imageView1);
        
        // img is assigned in every branch: locked or unlocked water chest, or the beach chest for
        // random.
        int img = -1;
        
        if (!mParams.random)
        {
            if (mParams.lock)
            {
                img = R.drawable.waterchest_locked;
            }
            else
            {
                img = R.drawable.waterchest_unlocked;
            }
        }
        else
        {
            img = R.drawable.chest_on_the_beach;
        }
        
        if (img != -1)
            iv.setImageResource(img);
        
        // The glass overlay is scaled by screen density, so a 40-pixel image becomes 80 pixels at
        // density 2.0. Any exception, such as a missing image, leaves the view's existing
        // drawable.
        ImageView glass = (ImageView) dialog().findViewById(R.id.imageView10);
        Bitmap bmp = null;
        try
        {
            Resources r = CCDirector.sharedDirector().getActivity().getResources();
            float scaleFactor = r.getDisplayMetrics().density;
            bmp = ServiceLocator.getContentService().getImage("glassAvatar.png");
            bmp = Bitmap.createScaledBitmap(bmp,
                    (int) (bmp.getWidth() * scaleFactor),
                    (int) (bmp.getHeight() * scaleFactor), false);
        }
        catch (Exception e)
        {}
        
        if (bmp != null)
            glass.setImageBitmap(bmp);
        
        // The refresh reads the fields rather than mParams, so a cleared mLock or a replaced drop
        // map takes effect, and it passes random as false.
        mUpdateWindowsObserver = new NotificationObserver("NotifyUpdateWindows") {
            
            @Override
            public void onMessage(Object extraData, Object senderData) {
                setupWindow(mRandomChest, _drops, mLock, false);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mUpdateWindowsObserver);
        
        // First build of the rows, texts and buttons, using the original arguments.
        setupWindow(mParams.randomChest, mParams.drops, mParams.lock, mParams.random);
        
        // Routes every dismissal through onDialogDismiss, so cleanup does not depend on which
        // control closed the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        
        // The back key counts as a cancel: the delegate hears onCancel, the dialog is dismissed
        // and returning true consumes the key. Other keys fall through to default handling.
        dialog().setOnKeyListener(
                new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if ((keyCode ==  KeyEvent.KEYCODE_BACK))
                        {
                            if (mDelegate != null)
                                mDelegate.onCancel(ChestWindow.this);
                            
                            WDDismissDialog();
                            return true;
                        }
                        return false;
                    }
                });
        
        WDShowDialog();
	};
    
    public void setDelegate(ChestWindowDeleagte delegate)
    {
        mDelegate = delegate;
    }
    
    /**
     * Rebuilds the dynamic part of the window and may run repeatedly on the same dialog. It keeps
     * the first two children of main_layout and adds either one locked-cost view or one row per
     * drop. It then sets the chest image, starts or hides the water-chest timer, picks the info
     * text and binds the close and action buttons. The drops argument also replaces _drops.
     */
    public void setupWindow(final RandomChest randomChest, final HashMap<String, Object> drops, final boolean lock, final boolean random)
    {
        
        _drops = drops;
        
        
        final Activity a = CCDirector.sharedDirector().getActivity();
        
        LinearLayout mainLayout = (LinearLayout)dialog().findViewById(R.id.main_layout);
        
        // Children at index 0 and 1 are kept, and rows left by an earlier call are removed. For
        // example, five children means removeViews(2, 3), leaving two.
        int childCount = mainLayout.getChildCount();
        
        if (childCount > 2)
        {
            mainLayout.removeViews(2, childCount - 2);
        }
        
        if (lock)
        {
            // A locked chest shows one combined cost view instead of per-drop rows.
            mainLayout.addView(getLockedView(a, null));
        }
        else
        {
            // Keys starting with "bp;" sort as greatest, then "money2", and all other keys compare
            // equal. The loop below adds from the end, so blueprint rows come first, then
            // "money2", then the rest.
            Object[] keys = _drops.keySet().toArray();

            Arrays.sort(keys, new Comparator<Object>()
            {
                
                @Override
                public int compare(Object object1, Object object2)
                {
                    final String key1 = (String) object1;
                    final String key2 = (String) object2;

                    if (key1.startsWith("bp;")) {return 1;}

                    if (key2.startsWith("bp;")) {return -1;}

                    if (key1.equals("money2")) {return 1;}

                    if (key2.equals("money2")) {return -1;}

                    return 0;
                }

            });
            
            // Iterates backwards so the highest-sorted keys are added at the top of the layout.
            for (int i = keys.length - 1; i >= 0; i--)
            {
                String key = (String) keys[i];
                Integer value = (Integer) _drops.get(key);
                
                // Value.toString() gives an integer string, which getDropView parses again for the
                // currency titles.
                View v = getDropView(a, key, value.toString(), null);
                mainLayout.addView(v);
            }
        }
        
        mainLayout.requestLayout();
        
        ImageView iv = (ImageView) dialog().findViewById(R.id.imageView1);
        
        int img = -1;
        
        if (!random)
        {
            if (lock)
            {
                
                img = R.drawable.waterchest_locked;
            }
            else
            {
                img = R.drawable.waterchest_unlocked;
            }
        }
        else
        {
            img = R.drawable.chest_on_the_beach;
        }
        
        if (img != -1)
            iv.setImageResource(img);
        
        Button btn2 = (Button) dialog().findViewById(R.id.button_close);
        Button btn3 = (Button) dialog().findViewById(R.id.btn_ok);
        
        View waterChestLayout = dialog().findViewById(R.id.water_chest_layout);
        // Only a locked water chest (randomChest null) has a countdown; random chests and unlocked
        // chests hide the timer layout.
        if (randomChest == null && lock)
        {
            // stop the timer of a previous setup before starting a new one
            if (mExecutor != null)
                mExecutor.shutdownNow();
            
            // The first scheduled tick comes after 1000 ms, so the direct onTimer call below fills
            // the label at once.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            
            waterChestLayout.setVisibility(View.VISIBLE);
            
            mExecutor.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    onTimer();
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        }
        else
        {
            // Stops any running countdown when a refresh leaves the chest without a timer.
            waterChestLayout.setVisibility(View.GONE);
            if (mExecutor != null)
                mExecutor.shutdownNow();
        }
        
        if (randomChest == null && lock)
            onTimer();
        
        TextView infoText = (TextView) dialog().findViewById(R.id.info_text_up);
        
        // Locked text depends on chest kind. For an unlocked random chest, the text is only set
        // when the chests manager has open resources for it; otherwise the previous text stays.
        if (lock)
        {
            infoText.setText(randomChest == null ?
                    R.string.waterChestLockedText :
                    R.string.regionChestLockedText);
        }
        else
        {
            int infoTextId = 0;
            
            if (randomChest == null)
            {
                infoTextId = R.string.waterChestUnlockedText;
            }
            else
            {
                if (ServiceLocator.getGameService().getChestsManager().chestOpenResources(randomChest.getMapIndex(), randomChest.getId()) != null)
                {
                    infoTextId = R.string.regionChestUnlockedText;
                }
            }
            
            if (infoTextId != 0)
                infoText.setText(infoTextId);
        }
        
        // Close counts as a cancel, like the back key.
        btn2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDelegate != null)
                    mDelegate.onCancel(ChestWindow.this);
                
                WDDismissDialog();
            }
        });
        
        // Checks every drop against the player's resources with canApplyResource. The loop stops
        // at the first resource that fails, and that result decides how OK behaves.
        if (lock)
        {
            final ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
            boolean enough = true;
            
            for (String key : _drops.keySet())
            {
                Integer value = (Integer) _drops.get(key);
                if (!rm.canApplyResource(key, value))
                {
                    enough = false;
                    break;
                }
            }
            
            TextView tv1 = (TextView) dialog().findViewById(R.id.textView6);
            // The action button label reads as "open" while the chest is locked.
            tv1.setText(R.string.open_text);
            
            if (enough)
            {
                // The player can pay. A random chest has its stored info marked
                // "ChestStatusUnlocked" and mLock cleared, each drop entry goes through
                // applyResource and onOk is reported. The dialog stays open, so a later refresh
                // can show the unlocked view.
                btn3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (randomChest != null)
                        {
                            ServiceLocator.getGameService().getChestsManager()
                                    .getChestInfo(randomChest.getMapIndex(), randomChest.getId())
                                    .put("status", "ChestStatusUnlocked");
                            
                            mLock = false;
                        }
                        
                        for (String key : drops.keySet())
                        {
                            int count = (Integer) drops.get(key);
                            rm.applyResource(key, count);
                        }
                        
                        if (mDelegate != null)
                            mDelegate.onOk(ChestWindow.this);
                    }
                });
            }
            else
            {
                // The player cannot pay. A trader window opens with a title, the needed resources
                // and a hint, using beach or locked-water art to match random. Its OK forwards
                // onOk to this window's delegate.
                btn3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                        
                        Resources res = CCDirector.sharedDirector().getActivity().getResources();
                        String desc = res.getString(R.string.openChestHint);
                        
                        paramsMap.put("text", res.getString(R.string.chestPirateName));
                        paramsMap.put("resources", _drops);
                        paramsMap.put("desc", desc);

                        TraderResourcesWindows.show(paramsMap, new TraderResourcesWindows.WindowCallback()
                        {
                            public void onOk()
                            {
                                if (mDelegate != null)
                                    mDelegate.onOk(ChestWindow.this);
                            };
                        }, random ? R.drawable.chest_on_the_beach : R.drawable.waterchest_locked, true);
                    }
                });
            }
        }
        else
        {
            TextView tv1 = (TextView) dialog().findViewById(R.id.textView6);
            // Unlocked chest: the action button label reads as "take".
            tv1.setText(R.string.chestButtonTake);
            
            // Taking removes a random chest from the map, reports onOk and then closes the window;
            // a water chest only reports and closes.
            btn3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (randomChest != null)
                        randomChest.remove(randomChest);
                    
                    if (mDelegate != null)
                        mDelegate.onOk(ChestWindow.this);
                    
                    WDDismissDialog();
                }
            });
        }
    }
    
    /**
     * Refreshes the water-chest countdown. It runs on the scheduler thread, so the work is posted
     * to the UI thread before it touches views. Remaining time is the remove time minus TimeSource
     * time; for example, 1000 minus 940 gives 60, shown through timeStr(60). Below zero the window
     * closes, while exactly zero still shows a value.
     */
    public void onTimer()
    {
        // set up water chest timer
        Activity a = CCDirector.sharedDirector().getActivity();
        
        Runnable r = new Runnable()
        {
            public void run()
            {
                long timeNow = (long)TimeSource.timeStatic();
                
                long removeTime = ServiceLocator.getGameService().getChestsManager().getSpecChestRemoveTime();
                // Map index 2 keeps its own remove time in the chests manager.
                if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
                    removeTime = ServiceLocator.getGameService().getChestsManager().map3ChestRemoveTime();
                
                long timeLeft = removeTime - timeNow;
                if (timeLeft < 0)
                {
                    ChestWindow.this.dismissWindow();
                }
                else
                {
                    ((TextView)(ChestWindow.this.dialog().findViewById(R.id.water_chest_timer))).setText(AndroidHelpers.timeStr((int)timeLeft));
                }
            }
        };
        a.runOnUiThread(r);
    }
    
    public void dismissWindow()
    {
        WDDismissDialog();
    }
    
    /**
     * Builds the locked-chest cost panel from the shop-cell layout with up to three resource
     * slots. _drops must hold at most three entries, because the slot lists have three items and a
     * fourth would make counts.get throw. The panel is 290 dp wide, and 75 dp tall, or 100 dp with
     * three or more drops. Each slot shows the resource icon and either the needed count or
     * "have/need" with an add button.
     */
    private View getLockedView(Context context, View cellView)
    {
        View v = cellView;
        
        if (null == v)
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.trader_shop_cell, null, false);
        }
        
        final TextView titleTextView = (TextView)v.findViewById(R.id.titleTextView);
        final TextView descTextView = (TextView)v.findViewById(R.id.descTextView);
        final ImageView icon = (ImageView) v.findViewById(R.id.imageView1);
        ImageView soldImage = (ImageView)v.findViewById(R.id.sold_image);
        // The sold badge and the buy buttons of the reused shop cell are hidden; this view only
        // shows requirements.
        soldImage.setVisibility(View.INVISIBLE);
        v.findViewById(R.id.button_layout).setVisibility(View.GONE);
        
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        
        String title = context.getString(R.string.openChestCondText);
        
        Activity a = CCDirector.sharedDirector().getActivity();
        Resources res = a.getResources();
        float f = res.getDisplayMetrics().density;

        View rootLayout = v.findViewById(R.id.root_layout);
        float height = 75.f;

        if (_drops.size() >= 3)
        {
            height = 100.f;
        }
        
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                (int) (290 * f),
                (int) (height * f));
        
        int margin = (int)(5 * f);
        rootParams.leftMargin = margin;
        
        rootLayout.setLayoutParams(rootParams);
        
        View containerLayout = v.findViewById(R.id.container_layout);
        
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                containerLayout.getLayoutParams());
        
        containerLayout.setPadding(0, 0, 0, 0);
        
        containerParams.width = (int) (290 * f);
        containerLayout.requestLayout();

        View mainLayout = v.findViewById(R.id.main_layout);

        RelativeLayout.LayoutParams mainParams =  new RelativeLayout.LayoutParams(mainLayout.getLayoutParams());
        mainParams.width = (int) (290 * f);
        mainLayout.setLayoutParams(mainParams);
        
        int[] ids = {  R.id.shell_layout,
                R.id.ring_layout,
                R.id.perl_layout };

        // Hides the slots that have no drop. With one drop, slot 1 becomes INVISIBLE and slot 2
        // GONE; with two drops only slot 2 is GONE; with three or more none are hidden.
        for (int i = _drops.size(); i < ids.length; i++)
        {
            int state = View.GONE;

            if (i == 1)
            {
                state = View.INVISIBLE;
            }
            
            View v1 = v.findViewById(ids[i]);
            v1.setVisibility(state);
        }
        titleTextView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                titleTextView.getLayoutParams());
        lp.leftMargin = 6;
        titleTextView.setLayoutParams(lp);
        // The ring slot is placed below the description text with density-scaled margins.
        RelativeLayout ringLayout = ((RelativeLayout)v.findViewById(R.id.ring_layout));
        lp = new RelativeLayout.LayoutParams(ringLayout.getLayoutParams());
        lp.topMargin = margin;
        lp.leftMargin = (int)(6 * f);
        lp.addRule(RelativeLayout.BELOW, R.id.descTextView);
        ringLayout.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(
                descTextView.getLayoutParams());
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        descTextView.setLayoutParams(lp);
        descTextView.setText(title);
        
        icon.setVisibility(View.GONE);
        
        // Parallel lists: index i pairs the count text, the add button and the icon for the i-th
        // drop in keySet order.
        List<TextView> counts = new ArrayList<TextView>();
        List<ImageView> buttons = new ArrayList<ImageView>();
        List<ImageView> icons = new ArrayList<ImageView>();
        
        TextView count1 = (TextView) v.findViewById(R.id.TextView01);
        TextView count2 = (TextView) v.findViewById(R.id.textView1);
        TextView count3 = (TextView) v.findViewById(R.id.TextView02);
        
        ImageView button1 = (ImageView) v.findViewById(R.id.ImageView02);
        ImageView button2 = (ImageView) v.findViewById(R.id.panel_border);
        ImageView button3 = (ImageView) v.findViewById(R.id.ImageView04);
        
        ImageView icon1 = (ImageView) v.findViewById(R.id.ImageView01);
        icon1.setVisibility(View.INVISIBLE);
        ImageView icon2 = (ImageView) v.findViewById(R.id.imageView6);
        icon2.setVisibility(View.INVISIBLE);
        ImageView icon3 = (ImageView) v.findViewById(R.id.ImageView03);
        icon3.setVisibility(View.INVISIBLE);
        
        counts.add(count1);
        counts.add(count2);
        counts.add(count3);
        
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        
        icons.add(icon1);
        icons.add(icon2);
        icons.add(icon3);
        
        int i = 0;
        for (String resourceName : _drops.keySet())
        {
            int needCount = (Integer) _drops.get(resourceName);
            // The owned amount comes from the player's ResourceManager as a long and is compared
            // with the needed Integer.
            long haveCount = rm.resourceCount(resourceName);
            
            final TextView countTextView = counts.get(i);
            final ImageView icon_ = icons.get(i);
            final ImageView btn_ = buttons.get(i);
            
            try
            {
                // Resource icons are scaled to 25 dp squares. A missing image only logs and leaves
                // that icon empty.
                Bitmap bmp = ServiceLocator.getContentService().getImage("icons/resources/" + resourceName + "_large.png");
                
                int iconSize = (int) (25 * f);
                bmp = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, false);
                
                icon_.setImageBitmap(bmp);
            }
            catch (Exception e)
            {
                Log.e("TraderWindow", "icon lost: resources/" + resourceName + "_large.png");
            }
            
            // Short of a resource: the count shows red "have/need", for example "2/5", and the
            // slot gets an add button on a price background.
            if (haveCount < needCount)
            {
                countTextView.setText(String.valueOf(haveCount) + "/" + String.valueOf(needCount));
                countTextView.setTextColor(0xffff0000);
                
                // The shortfall is need minus have, so 5 minus 2 gives 3.
                final int minResCount = (int) (needCount - haveCount);
                final String minResName = resourceName;
                
                btn_.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The slider is capped at the smaller of the shortfall and what the player
                        // can afford at the money2 price. A shortfall of 3 with 10 affordable
                        // offers 3; with 2 affordable it offers 2.
                        int cost = StaticInfo.getResourceMoney2Cost(minResName);
                        
                        int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(cost);
                        int wantCount = minResCount;
                        if (wantCount < maxCount)
                            maxCount = wantCount;
                        
                        SliderWindow.show(minResName, cost, maxCount, maxCount);
                    }
                });
                
                btn_.setImageResource(R.drawable.chest_button_add);
                RelativeLayout.LayoutParams lp_btn = (RelativeLayout.LayoutParams) btn_.getLayoutParams();
                lp_btn.rightMargin = (int) (-1.f * f);
                ((RelativeLayout)btn_.getParent()).setBackgroundResource(R.drawable.chest_price_bg);
                btn_.requestLayout();
            }
            
            // Enough owned: only the needed count, in black, and the button is left visible
            // without a click handler from here.
            if (haveCount >= needCount)
            {
                countTextView.setText(String.valueOf(needCount));
                countTextView.setTextColor(0xff000000);
                btn_.setVisibility(View.VISIBLE);
            }
            
            icon_.setVisibility(View.VISIBLE);
            i++;
        }
        
        return v;
    }

    /**
     * Builds one reward row. "exp", "money1" and "money2" get a formatted title with the count and
     * no info button. "bp;<name>;<count>" gets a blueprint title and description with part info.
     * Any other key uses ResourceManager's name, its enchant or normal description, and a resource
     * info button. The image path follows the same key cases.
     */
    private View getDropView(Context context, final String resourceName, String countStr, View cellView)
    {
        View v = cellView;
        
        if (null == v)
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.chest_catalog_cell, null, false);
        }

        final TextView titleTextView = (TextView)v.findViewById(R.id.titleTextView);
        final TextView descTextView = (TextView)v.findViewById(R.id.descTextView);
        final ImageView icon = (ImageView)v.findViewById(R.id.imageView1);
        final TextView countTextView = (TextView)v.findViewById(R.id.textView1);
        final ImageView icon_big = (ImageView)v.findViewById(R.id.imageView29);
        
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        
        Button infoButton = (Button)v.findViewById(R.id.infoButton);

        String title = null;
        String desc = null;
        
        if (resourceName.equals("exp"))
        {
            title= String.format(context.getString(R.string.soc_leaderboard_rb02), Integer.parseInt(countStr));
            infoButton.setVisibility(View.GONE);
            infoButton.setEnabled(false);
        }
        else if (resourceName.equals("money1"))
        {
            title = String.format(context.getString(R.string.islandBucksText), Integer.parseInt(countStr));
            infoButton.setVisibility(View.GONE);
            infoButton.setEnabled(false);
        }
        else if (resourceName.equals("money2"))
        {
            title = String.format(context.getString(R.string.goldenPiastresText2), Integer.parseInt(countStr));
            infoButton.setVisibility(View.GONE);
            infoButton.setEnabled(false);
        }
        else if (resourceName.startsWith("bp;"))
        {
            // A blueprint key must split into exactly three parts, as in "bp;<name>;<count>".
            // Otherwise desc stays null and the info button keeps its layout state.
            final String[] parts = resourceName.split(";");

            title = context.getString(R.string.blueprint);

            if (parts.length == 3)
            {
                BlueprintsManager bpm = ServiceLocator.getProfileState().getBlueprintManager();

                desc = String.format(context.getString(R.string.blueprintDescription), Integer.parseInt(parts[2]), bpm.getBlueprintName(parts[1]));
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setEnabled(true);
                infoButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        WindowUtils.showBlueprintPartInfo(parts[1], AndroidHelpers.getIntValue(parts[2]));
                    }
                });
            }
        }
        else
        {
            title = rm.resourceName(resourceName);
            // Enchant resources use their own description text instead of the plain resource
            // description.
            desc = rm.isEnchant(resourceName) ? rm.resourceEnchantDesc(resourceName) : rm.resourceDesc(resourceName);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setEnabled(true);
            infoButton.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    WindowUtils.showResourceInfo(resourceName);
                }
            });
        }
        
        titleTextView.setText(title);
        countTextView.setText(countStr);
        descTextView.setText(desc);
        
        String imgPath = null;
        
        if (resourceName.equals("exp"))
        {
            imgPath = "big_xp_new.png";
        }
        else if (resourceName.equals("money1"))
        {
            imgPath = "big_money1.png";
        }
        else if (resourceName.equals("money2"))
        {
            imgPath = "big_money2.png";
        }
        else if (resourceName.startsWith("bp;"))
        {
            imgPath = "icons/quests/icon_blueprint.png";
        }
        else
        {
            ResourceManager rm2 = ServiceLocator.getProfileState().getResourceManager();
            imgPath = "icons/" + rm2.resourceIcon(resourceName);
        }
        
        // The bitmap comes from the content service by relative path; other resources resolve
        // their icon file through ResourceManager.
        Bitmap bmp = ServiceLocator.getContentService().getImage(imgPath);
        
        boolean isBP = resourceName.startsWith("bp;");
        
        // Blueprints use only the large image slot and hide the small icon. Other rows put the
        // bitmap in the small icon and leave the large slot visible.
        if (isBP)
        {
            icon_big.setImageBitmap(bmp);
            icon_big.setVisibility(View.VISIBLE);
            icon.setVisibility(View.INVISIBLE);
        }
        else
        {
            icon_big.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            icon.setImageBitmap(bmp);
        }
        
        return v;
    }

    /**
     * Callback for the window's buttons. onOk must be implemented, while onCancel defaults to
     * doing nothing. Locked-chest OK paths report onOk without dismissing, so the receiver decides
     * what follows.
     */
    public static abstract class ChestWindowDeleagte
    {
        public abstract void onOk(ChestWindow chestWindow);
        public void onCancel(ChestWindow chestWindow)
        {}
    }
}
