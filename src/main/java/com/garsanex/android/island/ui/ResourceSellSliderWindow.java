/*
 * Lets the player sell from one up to a hundred units of a single resource for money of type 1 ($)
 * or type 2 (€). show blocks duplicate windows with a static flag and queues construction on the
 * UI thread; the constructor fetches the resource manager, stores the arguments in Params and
 * calls createDialog. createLandScapeDialog installs the show and dismiss listeners and calls
 * setupWindow, which picks the resource, fills the views and wires the slider, step buttons,
 * reroll, sell and close buttons. needRemove, set by the sell and close handlers, decides on
 * dismissal whether the first listener is called. Dismissal also clears the static flag.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ResourceSellSliderWindow extends WindowDialog {
    /**
     * Money type codes; setupWindow treats any other value passed to show as MONEY1_TYPE.
     */
    public static final int MONEY1_TYPE = 1;
    public static final int MONEY2_TYPE = 2;
    /**
     * Id picked by the previous chooseResForSelling call, kept so a reroll offers a different
     * resource.
     */
    private String prevResId;
    /**
     * Read by the dismiss listener; set false only when a confirmed sale finds too few units,
     * which suppresses the first listener for that dismissal.
     */
    private boolean needRemove = true;

    public interface OnClickListener {
        public void onClick();
    }

    /**
     * Static guard shared by all instances; volatile so a set from one thread is seen by a show
     * call on another.
     */
    private static volatile boolean sShowed = false;
    /**
     * Screen density, used by buttonSize to turn dp widths into pixels.
     */
    private float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    private ResourceManager _resManager = null;
    boolean mNeedSecondPrice = false;

    private class Params {
        public int moneyType;
        public OnClickListener listener;
        public ArrayList<HashMap<String, Object>> sellResources;
        public OnClickListener listener2;

        public Params(int moneyType, OnClickListener listener, OnClickListener listener2, ArrayList<HashMap<String, Object>> sellResources) {
            this.moneyType   = moneyType;
            this.listener    = listener;
            this.listener2   = listener2;
            this.sellResources = sellResources;
        }
    }

    private Params mParams;

    public static void show(final int moneyType, final OnClickListener listener, final OnClickListener listener2, final ArrayList<HashMap<String, Object>> sellResources) {
        if (sShowed)
            return;
        // Set before posting, so a second call arriving before the Runnable runs is already
        // rejected.
        sShowed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ResourceSellSliderWindow(moneyType, listener, listener2, sellResources);
            }
        });
    }

    /**
     * Sets the widths of the button row and the sell button by money type, scaled by density; for
     * example MONEY1_TYPE at density 2.0 gives 494 and 460 pixels, and type 2 gives 454 and 420.
     */
    private void buttonSize(int moneyType) {
        RelativeLayout rl = (RelativeLayout) dialog().findViewById(R.id.buttonLayout);
        ViewGroup.LayoutParams lpr = rl.getLayoutParams();
        if (lpr != null) {
            final int DEFAULT_WIDTH = (moneyType == MONEY1_TYPE ? 247 : 227);
            lpr.width = AndroidHelpers.getIntValue(DEFAULT_WIDTH*density);
            rl.setLayoutParams(lpr);
        }

        Button b = (Button) dialog().findViewById(R.id.buy_res);
        lpr = b.getLayoutParams();
        if (lpr != null) {
            final int DEFAULT_WIDTH = (moneyType == MONEY1_TYPE ? 230 : 210);
            lpr.width = AndroidHelpers.getIntValue(DEFAULT_WIDTH*density);
            b.setLayoutParams(lpr);
        }
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Release the guard so show can be called again after a failed init.
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.resource_sell_slider_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Calls the first listener unless the last sell attempt failed for lack of
                // resources, then releases the guard.
                if (needRemove)
                    if (mParams.listener != null)
                        mParams.listener.onClick();
                sShowed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        setupWindow(mParams.moneyType, mParams.listener, mParams.listener2, mParams.sellResources);
        dialog().show();
    }

    /**
     * Also rerun by the reroll button, which picks a new resource and rebinds every view and
     * listener of the same dialog.
     */
    private void setupWindow(final int moneyType, final OnClickListener listener, final OnClickListener listener2, final ArrayList<HashMap<String, Object>> sellResources) {
        int item = 0;
        // With one entry index 0 is used; with more a random entry unlike the previous pick is
        // chosen. An empty list makes get(0) throw.
        if (sellResources.size() > 1) {
            item = chooseResForSelling(sellResources);
        }

        final HashMap<String, Object> res = sellResources.get(item);

        final String resId = String.valueOf(res.get("id"));
        final int resPrice = AndroidHelpers.getIntValue(res.get("price"));

        // Upper bound on units to sell: owned count capped at 100, so 250 owned gives 100 and 7
        // owned gives 7.
        final int min = Math.min((int) _resManager.resourceCount(resId), 100);

        final int mType = ((moneyType == MONEY1_TYPE) || (moneyType == MONEY2_TYPE)) ? moneyType : MONEY1_TYPE;

        final TextView sum = (TextView) dialog().findViewById(R.id.summ);
        final TextView name = (TextView) dialog().findViewById(R.id.name);
        final TextView desc = (TextView) dialog().findViewById(R.id.desciption);
        final ImageView icon = (ImageView) dialog().findViewById(R.id.icon_res);

        final SeekBar slider = (SeekBar) dialog().findViewById(R.id.slider);
        final TextView count = (TextView) dialog().findViewById(R.id.count);

        final RelativeLayout mainLayout = (RelativeLayout) dialog().findViewById(R.id.main_layout);
        Drawable background = mainLayout.getBackground();
        // Makes the background drawable half transparent (alpha 128 of 255).
        background.setAlpha(128);

        final Button updateBtn = (Button) dialog().findViewById(R.id.resUpdate);
        final Button incBtn = (Button) dialog().findViewById(R.id.inc_1);
        final Button decBtn = (Button) dialog().findViewById(R.id.dec_1);

        // The reroll button appears only when there is another resource to switch to.
        if (sellResources.size() == 1) {
            updateBtn.setVisibility(View.GONE);
        } else {
            updateBtn.setVisibility(View.VISIBLE);
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message    = Game.getStringById(R.string.warningTitleText);
                    String selText    = Game.getStringById(R.string.resource_selling_update_confirmation);
                    String selYestext = Game.getStringById(R.string.buttonYesText);
                    String selNotext  = Game.getStringById(R.string.buttonNoText);

                    AlertLayer.showAlert(message, selText, selYestext, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            // A reroll costs one unit of the second money: canApplyMoney2(-1)
                            // checks the deduction and applyMoney2(-1) makes it before setupWindow
                            // picks another resource.
                            if (ServiceLocator.getProfileState().canApplyMoney2(-1L)) {
                                ServiceLocator.getProfileState().applyMoney2(-1L);
                                setupWindow(moneyType, listener, listener2, sellResources);
                            }else {
                                WindowUtils.showNotEnoughMoneyAlert(MONEY1_TYPE);
                            }
                        }
                    }, selNotext, null);
                }
            });
        }

        // Progress is zero based and the count shown is progress + 1, so a max of min - 1 makes
        // the right end equal min; for example min 7 gives max 6 and counts 1 to 7.
        slider.setMax(min - 1);
        slider.setProgress(0);
        // At the start one unit is selected; with a price of 15 this shows "15 $".
        sum.setText(String.valueOf(((slider.getProgress() + 1) * resPrice))
                + ((mType == MONEY1_TYPE) ? " $" : " €"));

        count.setText(String.valueOf(slider.getProgress() + 1)
                + " " + Game.getStringById(R.string.soc_pcsText));

        desc.setText(Game.getStringById(R.string.resource_sell_text));

        // The large icon file name from the resource manager is looked up under the icons folder.
        final String pathToResIcoLarge = String.format("icons/%s",_resManager.resourceIconLarge(resId));
        name.setText(Game.getStringById(_resManager.resourceNameId(resId)));

        // If the image cannot be loaded the failure is only logged and the dialog still opens.
        try {
            icon.setImageBitmap(ServiceLocator.getContentService().getImage(pathToResIcoLarge));
        }catch (Exception e) {
            Log.e("resourceSellSliderW", "icon lost");
        }

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.showResourceInfo(resId);
            }
        });

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                sum.setText(String.valueOf((resPrice * (progress + 1)))
                        + ((mType == MONEY1_TYPE) ? " $" : " €"));

                count.setText(String.valueOf(progress + 1)
                        + " " + Game.getStringById(R.string.soc_pcsText));

                // Disables + at the right end and - at the left end, enabling both in between.
                if (slider.getMax() <= progress) {
                    incBtn.setEnabled(false);
                    decBtn.setEnabled(true);
                } else if (progress == 0) {
                    incBtn.setEnabled(true);
                    decBtn.setEnabled(false);
                } else {
                    incBtn.setEnabled(true);
                    decBtn.setEnabled(true);
                }
            }
        });

        // The slider listener was attached after setProgress(0), so the starting button state is
        // set here directly.
        int progress = slider.getProgress();
        if (slider.getMax() <= progress) {
            incBtn.setEnabled(false);
            decBtn.setEnabled(progress > 0);
        } else if (progress == 0) {
            incBtn.setEnabled(true);
            decBtn.setEnabled(false);
        } else {
            incBtn.setEnabled(true);
            decBtn.setEnabled(true);
        }

        incBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // SeekBar keeps progress within 0 to max, and the buttons are disabled at the
                // ends, so steps never leave the range.
                slider.setProgress(slider.getProgress() + 1);
            }
        });

        decBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                slider.setProgress(slider.getProgress() - 1);
            }
        });

        //setup sell button listener
        ((Button) dialog().findViewById(R.id.buy_res)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);

                String message    = Game.getStringById(R.string.warningTitleText);
                String resourceName = ServiceLocator.getProfileState().getResourceManager().resourceName(resId);
                // The confirmation text carries the resource name and the total price for the
                // selected count.
                String selText    = String.format(Game.getStringById(R.string.resource_sell_confirmation), resourceName, (slider.getProgress() + 1) * resPrice);
                String selYestext = Game.getStringById(R.string.buttonYesText);
                String selNotext  = Game.getStringById(R.string.buttonNoText);

                AlertLayer.showAlert(message, selText, selYestext, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Ownership is checked again on confirmation. On success the money of the
                        // chosen type is credited first, then the units are removed and counted
                        // for the achievement; for example 4 units at 15 credit 60.
                        if (_resManager.canApplyResource(resId, slider.getProgress() + 1)) {
                            if (mType == MONEY1_TYPE)
                                ServiceLocator.getProfileState().applyMoney1((slider.getProgress() + 1) * resPrice);
                            else if (mType == MONEY2_TYPE)
                                ServiceLocator.getProfileState().applyMoney2((slider.getProgress() + 1) * resPrice);

                            needRemove = true;
                            _resManager.applyResource(resId, slider.getProgress() + 1);
                            AchievementsLogic.sharedLogic().addValue(slider.getProgress() + 1, "count_resources_sold");
                        } else {
                            // Too few units: the first listener is skipped on the coming dismissal
                            // and an alert is shown instead.
                            needRemove = false;
                            WindowUtils.showNotEnoughResourcesAlert(null, false);
                        }
                        // The window closes after either outcome.
                        dialog().dismiss();
                    }
                }, selNotext, null);
            }
        });

        ((Button) dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Closing always allows the first listener to run, even after an earlier failed
                // sale.
                needRemove = true;
                dialog().dismiss();
            }
        });
    }

    /**
     * Scales Math.random by the list size to get an index. The first call accepts any pick. Later
     * calls accept only an id that differs from prevResId and is not the text "null", which
     * String.valueOf gives for a missing id; otherwise it draws again recursively.
     */
    private int chooseResForSelling(ArrayList<HashMap<String, Object>> sellResources) {
        int item = AndroidHelpers.getIntValue(Math.random() * sellResources.size());
        String id = String.valueOf(sellResources.get(item).get("id"));

        if (prevResId == null) {
            prevResId = id;
            return item;
        }

        if (!id.equals("null")) {
            if (!prevResId.equals(id)) {
                prevResId = id;
                return item;
            }
        }

        return chooseResForSelling(sellResources);
    }

    public ResourceSellSliderWindow(int moneyType, OnClickListener listener, OnClickListener listener2, ArrayList<HashMap<String, Object>> sellResources) {
        // Fetched before createDialog because setupWindow reads _resManager for counts, names and
        // icons.
        _resManager = ServiceLocator.getProfileState().getResourceManager();

        mParams = new Params(moneyType, listener, listener2, sellResources);
        createDialog();
    }
}
