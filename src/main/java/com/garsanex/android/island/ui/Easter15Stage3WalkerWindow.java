/*
 * Shows a trade window for a walker on the map: the player hands over the listed asks (money1,
 * money2 or resources) to get the gives resource, pays 5 energy to send the walker away without
 * trading, or just closes. show() uses a static flag so only one window is queued or open at a
 * time, and it builds the window on the UI thread. The constructor stores its arguments in Params
 * before calling createDialog, so mParams is set before any building method reads it.
 * checkResources is always run before takeResources so that nothing is deducted partly. The slider
 * opened by actionBuy rebuilds the resource rows when it is confirmed.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class Easter15Stage3WalkerWindow extends WindowDialog {

    /**
     * Holds the walker, condition map and delegate passed to the constructor.
     */
    private Params mParams;
    /**
     * Static, so it is shared by every instance. It is set in show() and cleared on dismissal or
     * on a failed init.
     */
    private static boolean showed = false;
    /**
     * Ask entries from the condition's "asks" key, each a map with mType, mDropName and mAmount.
     * It is null when the key is absent, and then checkResources always returns false.
     */
    private ArrayList<HashMap<String, Object>> mResources;

    @Override
    public void initDialogFail() {
        super.initDialogFail();

        // Without this reset the flag would stay set, and every later show() would return early.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        MapTouchStaff walker = mParams.walker;
        HashMap<String, Object> _params = mParams.condition;
        final Easter15Stage3WalkerDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.easte15_stage3_view);

        int count;
        final String rewardResourceName;


        // The condition must hold a "gives" map; its mDropName names the reward and its mAmount
        // sets how many are granted.
        rewardResourceName = String.valueOf(((HashMap<String,Object>)_params.get("gives")).get("mDropName"));
        count = AndroidHelpers.getIntValue(((HashMap<String,Object>) _params.get("gives")).get("mAmount"));
        mResources = (ArrayList<HashMap<String, Object>>) _params.get("asks");


        // A failed icon lookup is caught, so the dialog still opens, only without the reward
        // image.
        try
        {
            Bitmap bitmap;
            bitmap = ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(rewardResourceName));
            ((ImageView)dialog().findViewById(R.id.giveResourceImage)).setImageBitmap(bitmap);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        constructResourcesLayout();

        Button convert_btn = (Button)dialog().findViewById(R.id.btn_first);
        final int finalCount = count;
        convert_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trade happens only if every ask can be paid; checking first keeps
                // takeResources from deducting part of the cost and then failing.
                if(checkResources()) {
                    takeResources();

                    // The reward amount is the same finalCount that the drop effect shows at the
                    // walker's position.
                    ServiceLocator.getProfileState().getResourceManager().addResource(rewardResourceName, finalCount);
                    dialog().dismiss();

                    ServiceLocator.getMap().showClickableDrop(finalCount, "resource", rewardResourceName, walker.position());
                    // dismiss() above fires the dismiss listener, which clears the flag;
                    // removeWalker then lets the delegate take the walker off the map.
                    delegate.removeWalker();
                } else {
                    AlertLayer.showAlert(
                            Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.easter15_stage3_alert_text),
                            Game.getStringById(R.string.buttonOkText),
                            null);
                }
            }
        });

        // Spend energy to send the walker away without trading
        Button close_btn = (Button)dialog().findViewById(R.id.btn_second);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 5-energy cost is checked before it is applied. If the player lacks energy,
                // the walker stays and an alert is shown instead.
                if (ServiceLocator.getProfileState().canApplyEnergy(-5L)) {
                    ServiceLocator.getProfileState().applyEnergy(-5L);
                    dialog().dismiss();
                    delegate.removeWalker();
                } else {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                }
            }
        });


        // Closing with the cross removes nothing, so the walker stays and the trade can be opened
        // again.
        Button close_cross_btn = (Button)dialog().findViewById(R.id.closeButton);
        close_cross_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });



        // This runs for every way the dialog is dismissed, so each exit path clears the flag and
        // calls discard().
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().show();
    }

    /**
     * The rows are rebuilt from scratch. removeAllViews comes first so that a rebuild after a
     * purchase does not add the rows twice.
     */
    private void constructResourcesLayout() {
        if (mResources == null) {
            return;
        }

        LinearLayout scroll = (LinearLayout)dialog().findViewById(R.id.resourcesLayout);
        scroll.removeAllViews();
        for (HashMap<String, Object> res : mResources) {
            View resView = getResourceView(res);
            scroll.addView( resView );
        }
    }

    /**
     * Builds one ask row. Money rows show only the required amount, while resource rows show
     * owned/required. For example, owning 3 of 5 gives "3/5" in red, and owning 5 or more turns it
     * green.
     */
    private View getResourceView(HashMap<String, Object> res) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.easter15_stage3_res_cell, null, false);

        final ImageView imageView = (ImageView)view.findViewById(R.id.imageView3);
        final TextView countView = (TextView)view.findViewById(R.id.countTextView);
        final Button buyButton = (Button)view.findViewById(R.id.button1);

        String type = String.valueOf(res.get("mType"));
        final String name = String.valueOf(res.get("mDropName"));
        final int count = AndroidHelpers.getIntValue(res.get("mAmount"));
        long availableCount = 0;

        if (type.equals("money1")) {
            availableCount = ServiceLocator.getProfileState().getMoney1();
            countView.setText(String.valueOf(count));
        } else if (type.equals("money2")) {
            availableCount = ServiceLocator.getProfileState().getMoney2();
            countView.setText(String.valueOf(count));
        } else {
            if (name != null) {
                availableCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
            }
            countView.setText(String.valueOf(availableCount) + "/" + String.valueOf(count));
        }

        if (count <= availableCount) {
            countView.setTextColor(Color.parseColor("#30D451"));
        } else {
            countView.setTextColor(Color.parseColor("#ec3a36"));
        }

        // Only resources with a money1 or money2 price get a buy action. The button hides once
        // stock covers the ask, but the row stays clickable.
        if (StaticInfo.getResourceMoney2Cost(name) > 0 || StaticInfo.getResourceMoney1Cost(name) > 0) {

            if (count <= ServiceLocator.getProfileState().getResourceManager().resourceCount(name)) {
                buyButton.setVisibility(View.GONE);
            } else {
                buyButton.setVisibility(View.VISIBLE);
            }

            View.OnClickListener al = new View.OnClickListener() {
                public void onClick(View v) {
                    // The shortfall is read again at click time, so it reflects earlier purchases.
                    // For example, needing 5 and owning 2 calls actionBuy(name, 3).
                    if (count <= ServiceLocator.getProfileState().getResourceManager().resourceCount(name)) {
                        WindowUtils.showResourceInfo(name);
                    } else {
                        actionBuy(name, count-(int)ServiceLocator.getProfileState().getResourceManager().resourceCount(name));
                    }
                }
            };

            buyButton.setOnClickListener(al);
            view.setOnClickListener(al);
        } else {
            // An unpriced resource row is clickable only when the resource has a description to
            // show.
            if (ServiceLocator.getProfileState().getResourceManager().resourceHasDescription(name)) {
                view.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        WindowUtils.showResourceInfo(name);
                    }
                });
            }
            buyButton.setVisibility(View.GONE);
        }

        // Money asks use fixed large coin images, and resources use their large icon. A load
        // failure logs the name and leaves the image as inflated.
        Bitmap bm = null;
        try
        {
            if (type.equals("money1")) {
                bm = ServiceLocator.getContentService().getImage("big_money1.png");
            } else if (type.equals("money2")) {
                bm = ServiceLocator.getContentService().getImage("big_money2.png");
            } else if (name != null) {
                bm = ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(name));
            }
            if (bm != null) {
                imageView.setImageBitmap(bm);
            }
        } catch (Exception e)
        {
            Log.e("", "name:"+name);
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Opens a purchase slider for the shortfall. A money2 price is used before a money1 price, and
     * maxPrice is the count the resource manager allows for that price. With no price, it falls
     * back to price 0, a maximum of 100 and currency 2.
     */
    private void actionBuy(String resourceId, int needResourceCount) {
        int maxPrice = 0;
        int price = StaticInfo.getResourceMoney1Cost(resourceId);
        int currencyType;
        if (StaticInfo.getResourceMoney2Cost(resourceId) > 0) {
            price = StaticInfo.getResourceMoney2Cost(resourceId);
            maxPrice = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
            currencyType = 2;
        } else if (price > 0) {
            maxPrice = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePriceMoney1(price);
            currencyType = 1;
        } else {
            price = 0;
            maxPrice = 100;
            currencyType = 2;
        }

        SliderWindow.show(resourceId, price, needResourceCount, maxPrice, currencyType, null, new SliderWindow.OnClickListener() {
            @Override
            public void onClick() {
                // Rebuilding after a purchase refreshes the counts, colours and button visibility.
                constructResourcesLayout();
            }
        }, null);
    }

    /**
     * Returns false at the first entry the player cannot pay and true if all pass. Money amounts
     * are passed negated, while resource counts are passed as they are. Entries of any other type
     * are not checked.
     */
    private boolean checkResources() {
        if (mResources == null) {
            return false;
        }

        for (HashMap<String, Object> res : mResources) {
            String type = String.valueOf(res.get("mType"));
            final String name = String.valueOf(res.get("mDropName"));
            final int count = AndroidHelpers.getIntValue(res.get("mAmount"));

            if (type.equals("money1")) {
                if (!ServiceLocator.getProfileState().canApplyMoney1(-count)) {
                    return false;
                }
            }

            if (type.equals("money2")) {
                if (!ServiceLocator.getProfileState().canApplyMoney2(-count)) {
                    return false;
                }
            }

            if (type.equals("resource")) {
                if (!ServiceLocator.getProfileState().getResourceManager().canApplyResource(name, count)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Deducts each ask in list order and relies on checkResources having passed just before.
     * Entries of other types are skipped, just as in the check.
     */
    private void takeResources() {
        if (mResources == null) {
            return;
        }

        for (HashMap<String, Object> res : mResources) {
            String type = String.valueOf(res.get("mType"));
            final String name = String.valueOf(res.get("mDropName"));
            final int count = AndroidHelpers.getIntValue(res.get("mAmount"));

            if (type.equals("money1")) {
                ServiceLocator.getProfileState().applyMoney1(-count);
            }

            if (type.equals("money2")) {
                ServiceLocator.getProfileState().applyMoney2(-count);
            }

            if (type.equals("resource")) {
                ServiceLocator.getProfileState().getResourceManager().addResource(name, -count);
            }
        }
    }

    /**
     * Carries the constructor arguments until the dialog is built.
     */
    private class Params {
        public Easter15Stage3WalkerDelegate delegate;
        public MapTouchStaff walker;
        public HashMap<String, Object> condition;

        public Params(MapTouchStaff walker, HashMap<String, Object> condition, Easter15Stage3WalkerDelegate delegate) {
            this.delegate = delegate;
            this.walker = walker;
            this.condition = condition;
        }
    }

    /**
     * Private, so windows are created only through show() and its flag guard.
     */
    private Easter15Stage3WalkerWindow(MapTouchStaff walker, HashMap<String, Object> condition, Easter15Stage3WalkerDelegate delegate) {
        mParams = new Params(walker, condition, delegate);
        createDialog();
    }

    /**
     * The flag is set at once on the calling thread, before the post, so a second call made before
     * the runnable runs also returns early.
     */
    public static void show(final MapTouchStaff walker, final HashMap<String, Object> condition, final Easter15Stage3WalkerDelegate delegate) {
        if (showed) {
            return;
        }
        showed = true;

        // Posting to the OpenGL view runs the construction on the UI thread, where dialogs and
        // views must be created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new Easter15Stage3WalkerWindow(walker, condition, delegate);
            }
        });

    }

    /**
     * Implemented by the owner of the walker. removeWalker is called after a trade or an energy
     * payment, but not after a plain close.
     */
    public interface Easter15Stage3WalkerDelegate {
        public void removeWalker();
    }
}
