/*
 * Builds and shows a one-off offer popup for the in-app product named in an expedition config. The
 * constructor reads the config's "context_inapp" dictionary and checks connectivity and billing
 * readiness. It then stores a resource list for the in-app id in the game controller's data map
 * and, while a wait dialog is up, asks the purchase manager for product details. If details come
 * back for every requested id, the callback fills in the buy button text and the resource cells
 * and shows the dialog; otherwise an error dialog appears. A static flag, set by show() and
 * cleared on dismissal, error or cancel, makes repeated show() calls do nothing while an offer is
 * pending.
 */
package com.garsanex.android.island.expedition;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpeditionOfferDialog
{
    private Dialog dialog;

    /**
     * Shared by all instances. It is set in show() before the dialog is built and cleared by
     * onDismissed, showErrorAndClose and the wait dialog's cancel callback.
     */
    private static boolean showing = false;
    /**
     * Created lazily by showWaitDialog and nulled by hideWaitDialog, so null means no wait dialog
     * is held.
     */
    private WaitDialog waitDialog;

    /**
     * The dialog is built here but only shown from the details callback, once every requested
     * product title is found; the error branches never call dialog.show().
     */
    public ExpeditionOfferDialog(final String productId)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.weapon_offer_view);

        // Dismissal is where the static flag is released for the normal close and buy paths.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                onDismissed();
            }
        });

        ((TextView)dialog.findViewById(R.id.mainText)).setText(IslandGameController.getLocalizedStringById(R.string.expeditionOfferText));
        ((TextView)dialog.findViewById(R.id.titleView)).setText(IslandGameController.getLocalizedStringById(R.string.expeditionOfferTitle));

        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        ExpeditionManager expeditionManager = ServiceLocator.getExpeditionManager();
        // The "context_inapp" entry is expected to hold an "inapp" product id and a "resources"
        // list of maps, each with "name" and "count".
        HashMap<String, Object> config = expeditionManager.findConfig(productId);
        HashMap<String, Object> inappContextDict = (HashMap<String, Object>)config.get("context_inapp");
        if (inappContextDict == null)
        {
            dialog.dismiss();
        }

        if (!inappContextDict.containsKey("inapp"))
            dialog.dismiss();

        // Connectivity is checked before billing, giving error code 0 for offline and 2 for
        // billing not ready; code 1 is used later when product details fail.
        boolean networkError = !(ServiceLocator.getSaveManager().isOnline());
        if (networkError)
        {
            showErrorAndClose(0);
        }
        else if (!PurchaseManager2.getInstance().isBillingReady())
        {
            showErrorAndClose(2);
        }
        else
        {
            // String.valueOf turns whatever object is stored under "inapp" into the id string sent
            // to the purchase manager.
            String inappItemId = String.valueOf(inappContextDict.get("inapp"));
            // The query list holds exactly one id, so index 0 is used for it everywhere below.
            final ArrayList<String> productIds = new ArrayList<>();
            productIds.add(inappItemId);

            ArrayList<Object> prodResources = (ArrayList<Object>)inappContextDict.get("resources");
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();

            // Each resource entry becomes a cell map tagged "resource". For example, name "wood"
            // with count 5 becomes {type: "resource", count: 5, name: "wood"}.
            for (Object item: prodResources)
            {
                HashMap<String, Object> itemDic = (HashMap<String, Object>) item;

                String resourceFobId = (String)itemDic.get("name");
                int resourceCount = CommonUtils.toInt(itemDic.get("count"));

                HashMap<String, Object> cellMap = new HashMap<>();
                cellMap.put("type", "resource");
                cellMap.put("count", resourceCount);
                cellMap.put("name", resourceFobId);
                items.add(cellMap);
            }

            HashMap<String, Object> productMap = new HashMap<>();
            productMap.put("items", items);

            // The items list is stored under the in-app id in the map returned by getAllData.
            HashMap<String, Object> gameData = (HashMap<String, Object>) ServiceLocator.getGameController().getAllData();
            gameData.put(productIds.get(0), productMap);

            // The wait dialog stays up during the asynchronous details query, and its cancel
            // callback can abort the offer.
            showWaitDialog();
            PurchaseManager2.getInstance().queryDetails(productIds, new PurchaseManager2.DataLoadListener()
            {
                @Override
                public void onDataLoaded(HashMap<String, Object> products)
                {
                    // A null result means the lookup failed, so the offer ends with error code 1.
                    if (products == null)
                    {
                        c.h().f().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showErrorAndClose(1);
                            }
                        });
                        hideWaitDialog();
                        return;
                    }

                    // Titles are collected only for ids present in the result, so comparing counts
                    // finds missing products.
                    final ArrayList<String> productNames = new ArrayList<>();
                    for (String id: productIds)
                    {
                        if(products.containsKey(id))
                        {
                            productNames.add(((ProductInfo)products.get(id)).getTitle());
                        }
                    }

                    // For example, with one id requested and none returned, 0 != 1 makes
                    // notAllFound true and error 1 is shown.
                    boolean notAllFound = productNames.size() != productIds.size();

                    c.h().f().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (notAllFound == true)
                            {
                                showErrorAndClose(1);
                            }
                            else
                            {
                                TextView buy = (TextView)dialog.findViewById(R.id.button2TextView);
                                // The buy label is formatted from buy_for_text_2 with the product
                                // title as its argument.
                                buy.setText(String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2), productNames.get(0)));
                                // The in-app id is passed as the productName argument that the buy
                                // click later uses.
                                setupPurchaseView(productId, productIds.get(0));

                                hideWaitDialog();
                                dialog.show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The flag is set before the post, so calls made before the constructor runs are ignored too.
     */
    public static void show(final String productId)
    {
        if(!showing)
        {
            showing = true;
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new ExpeditionOfferDialog(productId);
                }
            });
        }
    }

    private void onDismissed()
    {
        showing = false;
    }

    /**
     * Reads the resource list again from the expedition config rather than from the items built in
     * the constructor. The container is cleared first so that cells are not added twice.
     */
    @SuppressWarnings("unchecked")
    private void setupPurchaseView(String productId, final String productName)
    {
        LinearLayout resourcel = (LinearLayout)dialog.findViewById(R.id.resourcesLinear);
        resourcel.removeAllViews();

        ExpeditionManager expeditionManager = ServiceLocator.getExpeditionManager();
        HashMap<String, Object> config = expeditionManager.findConfig(productId);
        HashMap<String, Object> inappContextDict = (HashMap<String, Object>)config.get("context_inapp");
        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)inappContextDict.get("resources");

        for (HashMap<String, Object> item: resources)
        {
            final String resourceName = (String)item.get("name");
            int resourceCount = CommonUtils.toInt(item.get("count"));
            View cView = createResourceCell(resourceName, resourceCount);
            resourcel.addView(cView);
        }

        // Connectivity and billing are checked again at click time because they can change while
        // the dialog is open. The dialog is dismissed on every branch.
        Button buyButton = (Button)dialog.findViewById(R.id.button2);
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                boolean networkError = !(ServiceLocator.getSaveManager().isOnline());
                if (!(networkError))
                {
                    if (PurchaseManager2.getInstance().isBillingReady())
                    {
                        PurchaseManager2.getInstance().consumePurchase(productName);
                        ServiceLocator.getGameController().onPurchaseStarted();
                    }
                    else
                    {
                        String title = c.a.getString(R.string.error);
                        String buttonText = c.a.getString(R.string.buttonCloseText);
                        MessageDialog.show(title, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), buttonText, null);
                    }
                }
                else
                {
                    String title = c.a.getString(R.string.errorConnection);
                    String buttonText = c.a.getString(R.string.buttonCloseText);
                    String msg = c.a.getString(R.string.networkErrorTextPurchaseWindow);
                    MessageDialog.show(title, msg, buttonText, null);
                }
                dialog.dismiss();
            }
        });
    }


    /**
     * Inflates one resource cell with no parent and sets its icon, count and info tap.
     */
    private View createResourceCell(String resurceName, int count)
    {
        RelativeLayout view;
        view = (RelativeLayout) ((LayoutInflater) c.h().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.weapon_offer_cell,
                null, false);

        ImageView resImage = (ImageView)view.findViewById(R.id.bgResImage);
        TextView countText = (TextView)view.findViewById(R.id.countText);
        ImageView infoImage = (ImageView)view.findViewById(R.id.infoImage);

        try
        {
            // The icon path is "icons/" plus the name the resource manager gives for this
            // resource; if loading fails, the trace is printed and the image is left unset.
            String resImageName = "icons/"+ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(resurceName);
            Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap(resImageName);
            resImage.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        countText.setText(String.valueOf(count));
        infoImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WindowUtils.showItemInfo(resurceName);
            }
        });

        return view;
    }

    /**
     * Creates at most one wait dialog. Its cancel callback hides it, plays a click, clears the
     * static flag and dismisses the offer dialog.
     */
    private void showWaitDialog()
    {
        if(waitDialog == null)
        {
            String pleaseWaitText = c.h().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new WaitDialog(new WaitDialog.Callback()
            {
                @Override
                public void onCancelled()
                {
                    hideWaitDialog();
                    SoundManager.playEffect(R.raw.mouse_click);
                    showing = false;
                    dialog.dismiss();
                }
            }, pleaseWaitText);
        }
    }

    /**
     * Repeated calls do nothing after the first because the field is nulled.
     */
    private void hideWaitDialog()
    {
        if(waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Clears the static flag directly because at every call site the offer dialog has not been
     * shown yet. The wait dialog is hidden in case it was opened.
     */
    private void showErrorAndClose(int errorCode)
    {
        WindowUtils.showErrorDialog(errorCode);
        hideWaitDialog();
        showing = false;
    }
}
