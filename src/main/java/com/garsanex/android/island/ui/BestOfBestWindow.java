/*
 * Shows a dialog listing buildings offered for real-money purchase, with each row tied to the
 * in-app product id in an entry of the options map's "buildings" list. Prices come from a
 * non-empty "local_prices" map in the options; otherwise they are fetched through
 * IslandPurchaseManager while a blocking wait window is up, then cached back into the options.
 * When the player is offline, billing is unsupported or the lookup fails, an error is shown
 * instead of the dialog. buildItems renders a cell from getView for every building not marked
 * "bought" or "rejected", dismisses the dialog when none remain, and reruns on
 * NOTIFY_UPDATE_WINDOW. A static flag keeps one window at a time and is cleared on dismissal, on
 * error or after failed setup.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BestOfBestWindow extends WindowDialog {
    /**
     * Notification name that makes an open window rebuild its rows.
     */
    public static final String NOTIFY_UPDATE_WINDOW = "notifyUpdateWindow";
    private HashMap<String, Object> mOptions;
    private BlockWindow mBlockWindow;
    private NotificationObserver mBuildingBoughtObserver;
    private NotificationObserver mNotifyCloseWindow;
    /**
     * Maps an in-app id to its display price caption. It starts empty and is replaced by the
     * cached or fetched map.
     */
    private HashMap<String, Object> mLocalPrices = new HashMap<>();
    /**
     * show sets it before posting construction. It is cleared in the queued dismiss event, in
     * showError, in initDialogFail and by a tap on the wait window.
     */
    private static boolean showed = false;
    private Params mParams;
    /**
     * Static count of the rows shown by the last buildItems call; a count of 0 there closes the
     * dialog.
     */
    private static int mItemsCount;

    private class Params {
        public HashMap<String, Object> options;

        Params(HashMap<String, Object> aOptions) {
            options = aOptions;
        }
    }

    public BestOfBestWindow(HashMap<String, Object> aOptions) {
        mParams = new Params(aOptions);
        createDialog();
    }

    static public void show(final HashMap<String, Object> aOptions) {
        if (showed) {
            return;
        }

        showed = true;

        // View.post runs the constructor on the Android UI thread. The flag is already true, so
        // repeated calls in between are ignored.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BestOfBestWindow(aOptions);
            }
        });
    }

    @Override
    public void createLandScapeDialog() {
        final HashMap<String, Object> options = mParams.options;
        mOptions = options;

        dialog().setContentView(R.layout.best_of_best_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Observer removal and the flag reset are queued to the GL thread with queueEvent,
                // while discard runs at once; until that event runs, show still returns early.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().removeObserver(mBuildingBoughtObserver);
                        NotificationCenter.defaultCenter().removeObserver(mNotifyCloseWindow);

                        showed = false;
                    }
                });

                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        Button closeButton = (Button)dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button bottomClose = (Button)dialog().findViewById(R.id.close_window);
        bottomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        TextView title = (TextView)dialog().findViewById(R.id.title);
        // A missing or empty title or text falls back to the default string.
        String titleString = (String)options.get("title");

        if (titleString != null && !titleString.equals("")) {
            title.setText(titleString);
        } else {
            title.setText(Game.getStringById(R.string.botb_title_default));
        }

        TextView body = (TextView)dialog().findViewById(R.id.mainText);
        String bodyString = (String)options.get("text");

        if (bodyString != null && !bodyString.equals("")) {
            body.setText(bodyString);
        } else {
            body.setText(Game.getStringById(R.string.botb_text_default));
        }

        mBuildingBoughtObserver = new NotificationObserver(NOTIFY_UPDATE_WINDOW) {
            @Override
            public void onMessage(Object sender, Object data) {
                buildItems();
            }
        };

        mNotifyCloseWindow = new NotificationObserver("ActionCloseWindow") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Closes only when the posted data is the string "eventWindow"; other data is
                // ignored.
                if(((String)data).equals("eventWindow")) {
                    dialog().dismiss();
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyCloseWindow);

        NotificationCenter.defaultCenter().addObserver(mBuildingBoughtObserver);

        // Prices already cached in the options, with at least one entry, skip the network and
        // billing checks, so the rows are built and the dialog shown at once.
        if (options.containsKey("local_prices") && ((HashMap<String, Object>)options.get("local_prices")).keySet().size() > 0) {
            mLocalPrices = (HashMap<String, Object>)options.get("local_prices");
            buildItems();
            dialog().show();
        } else {
            // Error code 0 when offline and 2 when billing is unsupported; the dialog is not shown
            // in either branch.
            if (!ServiceLocator.getNetworkService().isOnline()) {
                showError(0);
            } else if (!IslandPurchaseManager.getInstance().checkBillingSupported()) {
                showError(2);
            } else {
                ArrayList<String> ids = new ArrayList<>();

                // Each building entry's "inapp" value is collected, in order, as the product ids
                // to query.
                for (HashMap<String, Object> props : (ArrayList<HashMap<String, Object>>)options.get("buildings")) {
                    ids.add((String)props.get("inapp"));
                }

                showBlockWindow();
                IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate() {
                    @Override
                    public void execute(HashMap<String, Object> products) {
                        // A null result means the lookup failed: error 1 is shown on the UI thread
                        // and the wait window is closed.
                        if (products == null) {
                            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                @Override
                                public void run() {
                                    showError(1);
                                }
                            });
                            hideBlockWindow();
                            return;
                        }

                        ArrayList<String> localPricesArray = new ArrayList<>();

                        // Captions are collected only for ids the result contains, kept in the
                        // order of ids.
                        for (String id : ids) {
                            if (products.containsKey(id)) {
                                localPricesArray.add(((IProduct)products.get(id)).getPriceCaption());
                            }
                        }

                        // Any missing id makes the sizes differ. For example, ids a, b and c with
                        // only a and c found give 2 against 3, and error 1 follows.
                        boolean error = (localPricesArray.size() != ids.size());

                        mLocalPrices = new HashMap<>();

                        // Pairing ids by index matches captions correctly only when every id was
                        // found, which is the case in which the rows are built.
                        for (int i = 0; i < localPricesArray.size(); i++) {
                            mLocalPrices.put(String.valueOf(ids.get(i)), localPricesArray.get(i));
                        }

                        // Caching the map in the options lets a later window opened with the same
                        // options map skip the lookup.
                        options.put("local_prices", mLocalPrices);

                        // Showing the error, or building the rows and showing the dialog, is
                        // posted to the UI thread through the OpenGL view.
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (error) {
                                    showError(1);
                                } else {
                                    buildItems();
                                    hideBlockWindow();
                                    dialog().show();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void initDialogFail() {
        // Clearing the flag lets a later show call try again after setup failed.
        super.initDialogFail();

        showed = false;
    }

    /**
     * Rebuilds from scratch: all rows are removed, then a cell is added for each building with
     * neither a "bought" nor a "rejected" key. For example, three buildings with one bought and
     * one rejected leave one row. If no row remains, the dialog is dismissed.
     */
    private void buildItems() {
        mItemsCount = 0;
        LinearLayout buyList = (LinearLayout)dialog().findViewById(R.id.buy_set_list);
        buyList.removeAllViews();

        for (HashMap<String,Object> props : (ArrayList<HashMap<String,Object>>)mOptions.get("buildings")) {
            if (!props.containsKey("bought") && !props.containsKey("rejected")) {
                buyList.addView(getView(props));
                mItemsCount++;
            }
        }

        if (mItemsCount == 0) {
            dialog().dismiss();
        }
    }

    /**
     * Shows the error for the given code, closes the wait window and clears the flag; it does not
     * dismiss this dialog.
     */
    private void showError(int errorId) {
        WindowUtils.showError(errorId);
        hideBlockWindow();
        showed = false;
    }

    /**
     * Builds one row for a building entry: localized name, icon, price area, info button, and a
     * lock mark when the player's level is below the building's. Entries with a "pending" key are
     * grayed out and, when tapped, only show an explanatory alert; the others open a buy
     * confirmation.
     */
    public View getView(final HashMap<String, Object> props) {
        final String buildingName = (String)props.get("name");
        final String inaAppName= (String)props.get("inapp");
        final boolean isPending = props.containsKey("pending");

        final LayoutInflater layoutInflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout cell = (RelativeLayout) layoutInflater.inflate(R.layout.best_of_best_cell, null, false);
        final TextView priceLabel = (TextView) cell.findViewById(R.id.label_price);
        final TextView nameLabel = (TextView) cell.findViewById(R.id.label_name);
        final ImageView previewImage = (ImageView) cell.findViewById(R.id.image);
        final RelativeLayout priceLayout = (RelativeLayout) cell.findViewById(R.id.layout_price);

        final String buildingNameLocalized = Game.getStringById(buildingName);
        nameLabel.setText(buildingNameLocalized);

        View.OnClickListener showBuildIsPendingAlertListener = null;
        View.OnClickListener buyProductListener = null;

        if (isPending) {
            // Saturation 0 turns the border, background and price icon grayscale to mark a pending
            // purchase.
            ColorMatrix blackMatrix = new ColorMatrix();
            blackMatrix.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(blackMatrix);
            ImageView borderView = (ImageView)cell.findViewById(R.id.borderImage);
            ImageView imageBgView = (ImageView)cell.findViewById(R.id.imageBg);
            ImageView iconPriceView = (ImageView)cell.findViewById(R.id.iconPrice);

            borderView.setColorFilter(cf);
            imageBgView.setColorFilter(cf);
            iconPriceView.setColorFilter(cf);
            priceLabel.setText(Game.getStringById(R.string.pendingText));
            showBuildIsPendingAlertListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String titleStr = Game.getStringById(R.string.warningTitleText);
                    String textStr = Game.getStringById(R.string.building_bought_alert);
                    String btnTextStr = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(titleStr, textStr, btnTextStr, null);
                }
            };
        } else {
            final String price;

            // Falls back to the literal "$$" when no caption is known for this id.
            if (mLocalPrices != null && mLocalPrices.containsKey(inaAppName)) {
                price = (String)mLocalPrices.get(inaAppName);
            } else {
                price = "$$";
            }

            priceLabel.setText(price);

            buyProductListener = new View.OnClickListener() {
                // Per-cell flag that shadows the static one. It blocks a second confirmation from
                // this cell until Cancel or the buy handling resets it.
                boolean showed = false;

                @Override
                public void onClick(View view) {
                    if(showed) return;
                    showed = true;
                    String titleStr = Game.getStringById(R.string.warningTitleText);
                    String textStr = String.format(Game.getStringById(R.string.buy_best_building_alert), buildingNameLocalized, price);
                    String btnTextStr = Game.getStringById(R.string.buttonBuyText);
                    String btn2TextStr = Game.getStringById(R.string.cancelText);
                    AlertLayer.OnClickListener btn2listener = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            showed = false;
                        }
                    };

                    AlertLayer.OnClickListener btnlistener = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Buying needs both a connection and billing support; otherwise a
                            // matching error alert is shown. In every case the cell's flag is
                            // reset afterwards.
                            if(ServiceLocator.getNetworkService().isOnline()) {
                                if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                                    IslandPurchaseManager.getInstance().buyProductWithoutInfo(inaAppName);
                                    // The game is saved right after the purchase call is made.
                                    ServiceLocator.getGameService().saveGame();
                                } else {
                                    String errorStr = CCDirector.theApp.getString(R.string.error);
                                    String closeStr = CCDirector.theApp.getString(R.string.buttonCloseText);
                                    String textStr = Game.getStringById(R.string.google_play_unavailable);

                                    AlertLayer.showAlert(errorStr, textStr, closeStr, null);
                                }
                            } else {
                                String errorStr = CCDirector.theApp.getString(R.string.errorConnection);
                                String closeStr = CCDirector.theApp.getString(R.string.buttonCloseText);
                                String textStr = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
                                AlertLayer.showAlert(errorStr, textStr, closeStr, null);
                            }

                            showed = false;
                        }
                    };

                    // The cancel listener is also passed as the last listener, so closing the
                    // alert that way resets the flag too.
                    AlertLayer.showAlert(titleStr, textStr, btnTextStr, btnlistener, btn2TextStr, btn2listener, btn2listener);
                }
            };
        }

        // Exactly one of the two listeners is non-null, so the image and the price area share
        // whichever one the branch above created.
        previewImage.setOnClickListener(buyProductListener == null ? showBuildIsPendingAlertListener : buyProductListener);
        priceLayout.setOnClickListener(buyProductListener == null ? showBuildIsPendingAlertListener : buyProductListener);

        // The lock only adds a corner image; the click listeners set above stay active.
        if (itemLock(buildingName)) {
            Bitmap lockImage = ServiceLocator.getContentService().getImage("build_lock.png");
            ImageView lockImageView = (ImageView)cell.findViewById(R.id.image_left_top_corner);
            lockImageView.setImageBitmap(lockImage);
        }

        previewImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingName)));

        ImageView infoIcon = (ImageView)cell.findViewById(R.id.infoIcon);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoWindow.show(buildingName, true, true, true);
            }
        });

        cell.setPadding(7, 0, 7, 0);
        // The cell's tag carries its in-app product id.
        cell.setTag(inaAppName);

        return cell;
    }

    /**
     * Reads the building's required "level" from the map object info and reports whether the
     * player's level is below it; for example, a building needing level 10 is locked for a player
     * at level 8.
     */
    private boolean itemLock(String buildingName) {
        int level = AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(buildingName).get("level"));
        int playerLevel = ServiceLocator.getProfileState().getLevel();
        return playerLevel < level;
    }

    private void showBlockWindow() {
        // Only one wait window is created; a call while one exists does nothing.
        if (mBlockWindow == null) {
            String pleaseWaitText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);

            // Tapping the wait window abandons the flow: it closes the wait window, plays a click,
            // clears the flag and dismisses the dialog.
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    dialog().dismiss();
                }
            }, pleaseWaitText);
        }
    }

    private void hideBlockWindow() {
        // Does nothing when no wait window is open; clearing the field lets showBlockWindow create
        // a fresh one.
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }
}
