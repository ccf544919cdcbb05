/*
 * Shows a limited-time offer dialog that lists purchasable buildings, counts down to an end time
 * in seconds, and lets the player place a reward building for free once every listed building is
 * on the map. showWindow uses the static showed flag so only one window opens, and it builds the
 * window on the UI thread. createLandScapeDialog either uses cached local prices from the options
 * map or asks the purchase manager for prices while a BlockWindow is up. It then builds the rows
 * through buildItems and getView. A one-thread executor calls updateTimer every second until
 * dismissal, which removes both observers, clears the flag and stops the executor.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class BlackFridayWindow extends WindowDialog
{
    /**
     * Posting this notification makes an open window rebuild its button and rows through
     * buildItems, so purchase results show without reopening.
     */
    public static  final  String NOTIFY_UPDATE_WINDOW = "notifyUpdateWindow";
    /**
     * End time in epoch seconds; updateTimer compares it against System.currentTimeMillis()/1000.
     */
    private long                                 	mTimeEnd;

    /**
     * Static and shared by all instances. showWindow sets it, and it is cleared on dismissal, on
     * showError, on initDialogFail and on a block-window cancel, so a later showWindow can open
     * again.
     */
    private static boolean showed = false;

    /**
     * Holds the constructor arguments; it is assigned before createDialog because
     * createLandScapeDialog reads it.
     */
    private      Params mParams;

    private HashMap<String, Object> mOptions;
    /**
     * Price captions keyed by inapp id; starts empty so getView falls back to "$$" until prices
     * arrive.
     */
    private HashMap<String, Object> mLocalPrices = new HashMap<String, Object>();

    /**
     * Static count of rows added by the last buildItems call; zero means the window is dismissed.
     */
    private static int mItemsCount;
    private Button 							  mBuildButton;
    private TextView                                 mTimerValue;

    private NotificationObserver mBuildingBoughtObserver;
    private NotificationObserver mNotifyCloseWindow;
    private BlockWindow mBlockWindow;

    private int                                  mTickTimer;

    private ScheduledThreadPoolExecutor   mExecutorLocal;

    private class Params
    {
        public HashMap<String, Object> options;
        public long    _timeEnd;

        public Params(HashMap<String, Object> options, long timeEnd)
        {
            this.options = options;
            this._timeEnd = timeEnd;
        }
    }

    /**
     * Returns at once while a window is already flagged; the flag is set before the post, so two
     * quick calls create only one window.
     */
    public static void showWindow(final HashMap<String, Object> options, final long timeEnd)
    {
        if (showed)
        {
            return;
        }
        showed = true;
        // View.post runs the constructor on the UI thread, which the dialog views need.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new BlackFridayWindow(options, timeEnd);
            }
        });
    }

    public BlackFridayWindow(HashMap<String, Object> options, long _timeEnd)
    {
        mParams = new Params(options, _timeEnd);
        createDialog();
    }

    @Override
    public void initDialogFail()
    {
        // Clears the flag so a failed creation does not block every later showWindow call.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        final Params params = mParams;
        final HashMap<String, Object> options = params.options;
        final long timeEnd = params._timeEnd;

        mOptions = options;

        dialog().setContentView(R.layout.black_friday);

        mTimeEnd = timeEnd;

        // Observer removal, flag reset and executor shutdown are queued to the GL thread; discard
        // runs right away on the dismissing thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NotificationCenter.defaultCenter().removeObserver(mBuildingBoughtObserver);
                        NotificationCenter.defaultCenter().removeObserver(mNotifyCloseWindow);
                        showed = false;
                        shutdownExecutor();
                    }
                });
                discard();
            }
        });

        Button buttonClose = (Button) dialog().findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog().dismiss();
            }
        });

        mBuildButton = (Button)dialog().findViewById(R.id.build_but);

        mTimerValue = (TextView)dialog().findViewById(R.id.timerValueText);

        // Seconds left, cast to int for display; for example timeEnd 1000 at current time 940
        // gives 60.
        long curTime = System.currentTimeMillis()/1000;
        long timeStr = timeEnd - curTime;
        mTimerValue.setText(Helpers.timeStrSecond((int) timeStr));

        TextView timerDescText = (TextView)dialog().findViewById(R.id.timerDescText);
        timerDescText.setText(Game.getStringById(R.string.remain) + ": ");

        // String.valueOf turns a missing entry into the text "null" rather than throwing.
        final String reward = String.valueOf(mOptions.get("reward_building"));
        ImageView rewardImage = (ImageView)dialog().findViewById(R.id.rewardImage);
        // A failed icon decode is printed and leaves the reward image empty, and the window still
        // opens.
        try
        {
            rewardImage.setImageBitmap(BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(reward)));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        rewardImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InfoWindow.show(reward, true, true, true, null, null);
            }
        });


        TextView tvTitle = (TextView)dialog().findViewById(R.id.title);
        String title = (String)options.get("title");
        // A null or empty title falls back to the default title string.
        if(title == null || title.equals(""))
            tvTitle.setText(Game.getStringById(R.string.botb_title_default));
        else
            tvTitle.setText(title);

        TextView tvText = (TextView)dialog().findViewById(R.id.eventText);
        String text = (String)options.get("text");
        // A supplied text gets the same four-space indent as the built-in fallback text.
        if(text == null || text.equals(""))
            tvText.setText("    A unique offer! The most important buildings of the past events on unbelievably low prices. Construct all 4 buildings and receive Recreation Center Glider as a gift!");
        else
            tvText.setText("    " + text);

        mBuildingBoughtObserver = new NotificationObserver(NOTIFY_UPDATE_WINDOW)
        {
            public void onMessage(Object sender, Object arg)
            {
            	buildItems();
            }
        };

        mNotifyCloseWindow = new NotificationObserver("ActionCloseWindow")
        {
            public void onMessage(Object sender, Object arg)
            {
                // Only the argument "eventWindow" closes this window; other close actions are
                // ignored.
                if(((String)arg).equals("eventWindow"))
                    dialog().dismiss();
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyCloseWindow);
        NotificationCenter.defaultCenter().addObserver(mBuildingBoughtObserver);


        // With a non-empty cached price map there is no store query, and the dialog is shown at
        // once.
        if(options.containsKey("local_prices") && ((HashMap<String, Object>) options.get("local_prices")).keySet().size() > 0)
        {
            mLocalPrices = (HashMap<String, Object>)options.get("local_prices");

            buildItems();
            dialog().show();
        }
        else
        {
            // Offline gives error 0 and unsupported billing gives error 2. Both return before the
            // show listener and the timer executor are installed.
            if (!ServiceLocator.getNetworkService().isOnline())
            {
                showError(0);
                return;
            }

            if(!IslandPurchaseManager.getInstance().checkBillingSupported())
            {
                showError(2);
                return;
            }

            // Ids are kept in the order of the inapps list; the callback below relies on that
            // order.
            ArrayList<String> ids = new ArrayList<String>();
            for (HashMap<String, Object> inappItem : ((ArrayList<HashMap<String, Object>>)options.get("inapps")))
            {
                String inapp = (String)inappItem.get("inapp");
                ids.add(inapp);
            }

            // The block window covers the store query; its cancel button clears the flag and
            // dismisses this dialog.
            showBlockWindow();
            IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate(){
                @Override
                public void execute(HashMap<String, Object> products)
                {
                    // A null result shows error 1 on the UI thread and removes the waiting window.
                    if (products == null)
                    {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showError(1);
                            }
                        });
                        hideBlockWindow();
                        return;
                    }

                    // Captions are collected in id order, and ids absent from the result are
                    // skipped.
                    ArrayList<String> priceCaptions = new ArrayList<String>();
                    for (String inapp : ids)
                    {
                        if (products.containsKey(inapp))
                        {
                            IProduct product = (IProduct)products.get(inapp);
                            priceCaptions.add(product.getPriceCaption());
                        }
                    }
                    // Any missing product makes the caption list shorter than the id list, so
                    // error 1 is shown instead of the window.
                    boolean error = priceCaptions.size() != ids.size();
                    mLocalPrices = new HashMap<String, Object>();
                    // Ids and captions are paired by list index.
                    for (int i = 0; i < priceCaptions.size(); i++)
                    {
                        mLocalPrices.put(String.valueOf(ids.get(i)), priceCaptions.get(i));
                    }
                    // Stored back into the options map, so a window later built from the same map
                    // takes the cached branch above.
                    options.put("local_prices", mLocalPrices);

                    final boolean finalError = error;
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (finalError)
                            {
                                showError(1);
                                return;
                            }
                            buildItems();
                            hideBlockWindow();
                            dialog().show();
                        }
                    });
                }
            });
        }

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        // Ticks start after one second and repeat each second on a worker thread; updateTimer is
        // posted to the UI thread because it changes views.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTimer();
                    }
                });

            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * True only when every building in the inapps list has a count above zero. An empty list
     * yields true.
     */
    private boolean checkBuildingCond()
    {
        boolean buy = true;
        for (HashMap<String, Object> inappItem : (ArrayList<HashMap<String, Object>>)mOptions.get("inapps"))
        {
            String building = String.valueOf(inappItem.get("building"));
            if (ServiceLocator.getMap().getController().getBuildingCount(building, true, true) <= 0)
            {
                buy = false;
            }
        }
        return buy;
    }

    private void shutdownExecutor()
    {
        // Nulling the field makes repeated calls harmless.
        if(mExecutorLocal != null)
        {
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }
    }

    private void updateTimer()
    {

        if(mTimerValue != null)
        {
            long curTime = System.currentTimeMillis() / 1000;
            // While time remains, the label shows the seconds left, and equality shows zero. Once
            // the current time passes the end, the window is dismissed.
            if(mTimeEnd >= curTime)
            {
                long timeStr = mTimeEnd - curTime;
                mTimerValue.setText(Helpers.timeStrSecond((int) timeStr));
            }
            else
                dialog().dismiss();
        }
    }
	
	/**
	 * Called when the window is built and again on NOTIFY_UPDATE_WINDOW; it redoes both the main
	 * button and the row list.
	 */
	private void buildItems()
	{
        TextView buttonText = (TextView)dialog().findViewById(R.id.buttonText);
        // Green build button: if the reward building can be constructed, an ActionPlaceBuilding
        // notification with buildOptions "building_for_free" is posted. The dialog closes either
        // way.
        if (checkBuildingCond())
        {

            mBuildButton.setBackgroundResource(R.drawable.trader_button_green_size);
            buttonText.setText(R.string.buttonBuildText);
            mBuildButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String building = String.valueOf(mOptions.get("reward_building"));

                    if (ServiceLocator.getMap().getController().canConstructBuildingByName(building, true, false, false, false, true, null))
                    {
                        HashMap<String, Object> userInfo = new HashMap<String, Object>();
                        userInfo.put("buildOptions", "building_for_free");
                        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", userInfo, building);
                    }

                    dialog().dismiss();
                }
            });

        }
        else
        {
            // Until every building is owned, the main button only closes the window.
            mBuildButton.setBackgroundResource(R.drawable.button_red_new);
            buttonText.setText(R.string.buttonCloseText);
            mBuildButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                   dialog().dismiss();
                }
            });

        }

		// The count and the layout are cleared first, so repeated calls do not duplicate rows.
		mItemsCount = 0;
    	LinearLayout linearLayout = (LinearLayout)dialog().findViewById(R.id.buildingSet);
    	linearLayout.removeAllViews();
        for (HashMap<String, Object> inappItem : (ArrayList<HashMap<String, Object>>)mOptions.get("inapps"))
        {
            View view = getView(inappItem);
            linearLayout.addView(view);
            mItemsCount++;

        }

        // An empty inapps list leaves nothing to offer, so the window closes.
        if(mItemsCount == 0)
            dialog().dismiss();
	}
	private void showError(int errorType)
    {
        // Hides the waiting window and clears the flag, so another showWindow call can try again.
        WindowUtils.showError(errorType);
        hideBlockWindow();
        showed = false;
    }

    /**
     * Builds one row for an inapp entry. The mere presence of a "pending" key marks the purchase
     * as pending, whatever its value.
     */
    public View getView(HashMap<String, Object> inappOptions)
    {
    	RelativeLayout rowView;
    	
    	final String building = (String)inappOptions.get("building");
    	final String inapp = (String)inappOptions.get("inapp");
        final boolean pending = inappOptions.containsKey("pending");

    	ImageView imageView;
        TextView labelName;
    	TextView labelPrice;
    	
    	LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = (RelativeLayout) inflater.inflate(R.layout.black_friday_cell, null, false);

        labelName = (TextView) rowView.findViewById(R.id.label_name);
        labelPrice = (TextView) rowView.findViewById(R.id.label_price);
        imageView = (ImageView) rowView.findViewById(R.id.image);

        RelativeLayout layoutPrice = (RelativeLayout)rowView.findViewById(R.id.layout_price);

        ImageView checkImageView = (ImageView)rowView.findViewById(R.id.checkImage);

        // The check mark shows when the building is already on the map or its purchase is pending.
        if(ServiceLocator.getMap().getController().getBuildingCount(building, true, true) <=0 && !pending)
            checkImageView.setVisibility(View.INVISIBLE);
        else
            checkImageView.setVisibility(View.VISIBLE);

       final String buildingName = Game.getStringById(building);

        labelName.setText(buildingName);

        View.OnClickListener clickListener = null;

        // Pending rows are drawn in greyscale (saturation 0) on both border and icon. The info
        // window's buy button only shows a "building bought" alert, and the price label is left
        // unset.
        if(pending)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            ImageView borderImageView = (ImageView) rowView.findViewById(R.id.borderImage);
            borderImageView.setColorFilter(filter);

            imageView.setColorFilter(filter);

            final InfoWindow.OnClick listener = new InfoWindow.OnClick()
            {
                @Override
                public void onClick()
                {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.building_bought_alert), Game.getStringById(R.string.buttonOkText), null);
                }
            };

            // "$$" stands in when no local price is known for this inapp id.
            String price = "$$";
            if(mLocalPrices != null && mLocalPrices.containsKey(inapp))
            {
                price = (String)mLocalPrices.get(inapp);
            }

            final String buttonText = String.format(Game.getStringById(R.string.buy_for_text_2), price);


            clickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    InfoWindow.show(building, true, true, true, buttonText, listener);

                }
            };
        }
        else if(ServiceLocator.getMap().getController().getBuildingCount(building, true, true) == 0)
        {
            String priceStr = "$$";
            if(mLocalPrices != null && mLocalPrices.containsKey(inapp))
                priceStr = (String)mLocalPrices.get(inapp);
            labelPrice.setText(priceStr);

            final String price = priceStr;
            final InfoWindow.OnClick listener = new InfoWindow.OnClick()
            {
                // Guards against opening the purchase alert twice
                boolean showed = false;
                @Override
                public void onClick()
                {
                    // Inside this anonymous class, showed is the class's own field and not the
                    // static window flag. It stops a second purchase alert while one is open.
                    if(showed)
                        return;

                    showed = true;

                    String warningTitle = Game.getStringById(R.string.warningTitleText);
                    String message = String.format(Game.getStringById(R.string.buy_best_building_alert), buildingName, price);
                    final String  buy = Game.getStringById(R.string.buttonBuyText);
                    String cancel = Game.getStringById(R.string.cancelText);

                    // Resets the guard; it is passed for both trailing listener arguments of
                    // showAlert.
                    final AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener()
                    {
                        @Override
                        public void onClick()
                        {
                            showed = false;
                        }
                    };

                    AlertLayer.showAlert(warningTitle, message, buy, new AlertLayer.OnClickListener()
                    {
                        public void onClick()
                        {
                            // The purchase needs a connection and billing support. On success the
                            // game is saved right after the buy request; otherwise a matching
                            // error alert is shown.
                            if (ServiceLocator.getNetworkService().isOnline())
                            {

                                if(IslandPurchaseManager.getInstance().checkBillingSupported())
                                {

                                    IslandPurchaseManager.getInstance().buyProductWithoutInfo(inapp);

                                    ServiceLocator.getGameService().saveGame();
                                }
                                else
                                {
                                    String button = CCDirector.theApp.getString(R.string.buttonCloseText);
                                    AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error), Game.getStringById(R.string.google_play_unavailable), button, null);
                                }

                            }
                            else
                            {

                                String button = CCDirector.theApp.getString(R.string.buttonCloseText);
                                String error = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
                                AlertLayer.showAlert(CCDirector.theApp.getString(R.string.errorConnection), error, button, null);

                            }

                            // Reset after any outcome so the purchase alert can be opened again.
                            showed = false;

                        }
                    }, cancel, listener, listener);

                }
            };

            final String buttonText = String.format(Game.getStringById(R.string.buy_for_text_2), price);

            clickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    InfoWindow.show(building, true, true, true, buttonText, listener);

                }
            };


        }
        else if(ServiceLocator.getMap().getController().getBuildingCount(building, true, true) > 0)
        {
            labelPrice.setText(Game.getStringById(R.string.readyText));
            clickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    InfoWindow.show(building, true, true, true, null, null);

                }
            };
        }

        ImageView infoIcon = (ImageView) rowView.findViewById(R.id.infoIcon);

        // A lock image marks buildings whose required level is above the player's level.
        if(itemLock(building))
        {
            Bitmap imageLock = ServiceLocator.getContentService().getImage("build_lock.png");

            ((ImageView) rowView.findViewById(R.id.image_left_top_corner)).setImageBitmap(imageLock);
        }

        imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(building)));

        // The same listener serves the info icon, the image and the price area.
        infoIcon.setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);
        layoutPrice.setOnClickListener(clickListener);

        rowView.setPadding(7, 0, 7, 0);

        // The row is tagged with its inapp id.
        rowView.setTag(inapp);
        return rowView;
    }
    private boolean itemLock(String item)
    {
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(item);
        // The required level comes from the map object info's "level" entry. The item is locked
        // only when the profile level is strictly lower.
        int levelLock = AndroidHelpers.getIntValue(info.get("level"));


        if(ServiceLocator.getProfileState().getLevel() < levelLock)
            return true;

        return false;

    }

    private void showBlockWindow()
    {
        // Creates the waiting window only when none exists. Its cancel hides it, plays a click,
        // clears the flag and dismisses this dialog.
        if(mBlockWindow == null)
        {
            String waitText =  CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);


            BlockWindow.OnClickListener listener = new BlockWindow.OnClickListener() {

                public void onClick() {
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    dialog().dismiss();
                }
            };

            mBlockWindow = new BlockWindow(listener, waitText);

        }
    }

    private void hideBlockWindow()
    {
        // Nulling the field makes repeated hides harmless and lets showBlockWindow create a new
        // one.
        if(mBlockWindow != null)
        {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }
}
