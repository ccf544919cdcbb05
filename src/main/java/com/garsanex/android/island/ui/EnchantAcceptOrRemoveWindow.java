/*
 * Modal Android dialog that shows an enchant resource with its name, description, owned count and
 * icon, and runs a callback when the first button is tapped. The static show() lets only one
 * instance exist, posting construction onto the view's thread. The constructor packs its arguments
 * into Params before the dialog is built. createLandScapeDialog reads those Params to fill the
 * layout. A true mode adds the removal text and price, while false shows a hint line instead.
 * Dismissal, by any button or otherwise, clears the one-instance flag and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class EnchantAcceptOrRemoveWindow extends WindowDialog {

    /**
     * Set when a window is requested, and cleared on build failure or dismissal; while set,
     * further show() calls are ignored.
     */
    static private boolean showed = false;

    /**
     * The flag is set before posting, so a second call made before the posted Runnable runs is
     * already rejected.
     */
    static public void show(String source, boolean mode, WindowUtils.CallbackDelegate delegate) {
        if (showed)
            return;

        showed = true;
        // View.post queues construction on the view's UI thread, since Android dialogs must be
        // built there.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new EnchantAcceptOrRemoveWindow(source, mode, delegate);
            }
        });
    }

    /**
     * Clears the guard when building fails, so a later show() can try again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Fills the enchant layout from mParams. When enchantFlag is true, it treats the window as
     * removal mode, showing the removal text and price; when false, it shows the hint text.
     */
    @Override
    public void createLandScapeDialog() {
        final String resourceId = mParams.enchantName;
        final boolean enchantFlag = mParams.removeEnchantWindowMode;
        final WindowUtils.CallbackDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.enchant_accept_view);

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        TextView removeEnchantText = (TextView) dialog().findViewById(R.id.remove_text);
        removeEnchantText.setText(Html.fromHtml(resourceManager.resourcesEnchantRemoveText(resourceId)));

        // This one resource id replaces the generated removal text with a fixed question string.
        if (resourceId.equals("enchant_slot_increase_1")) {
            removeEnchantText.setText(Game.getStringById(R.string.remove_enchant_special_item_question));
        }

        // Every close path ends here, reopening show() and calling discard().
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

        final View.OnClickListener closeAction = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        };

        // The count comes from the resource manager at build time, so it is not refreshed while
        // the dialog is open.
        TextView youHaveTextView = (TextView) dialog().findViewById(R.id.bottomText);
        String youHaveText = Game.getStringById(R.string.youHaveTextText) +
                " " +  ServiceLocator.getProfileState().getResourceManager().resourceCount(resourceId);

        if (youHaveText != null){
            youHaveTextView.setVisibility(View.VISIBLE);
            youHaveTextView.setText(youHaveText);
        } else {
            youHaveTextView.setVisibility(View.GONE);
        }


        Button bclose = (Button)dialog().findViewById(R.id.but_close);
        bclose.setOnClickListener(closeAction);

        String titleStr = resourceManager.resourceName(resourceId);
        TextView additionalText = (TextView)dialog().findViewById(R.id.additional_text);
        additionalText.setVisibility(View.GONE);
        final String descriptionStr;
        // Both branches use the same description; only the false branch fills and shows the
        // additional hint text.
        if (enchantFlag){
            descriptionStr = resourceManager.resourceEnchantDesc(resourceId);
        } else {
            additionalText.setVisibility(View.VISIBLE);
            descriptionStr = resourceManager.resourceEnchantDesc(resourceId);
            String additionalStr = resourceManager.resourcesEnchantHint(resourceId);
            additionalText.setText(Html.fromHtml(additionalStr));
        }

        TextView titleTextView = (TextView)dialog().findViewById(R.id.name_text);
        TextView descriptionTextView = (TextView)dialog().findViewById(R.id.info_text);
        TextView titleText = (TextView)dialog().findViewById(R.id.title);

        titleText.setText(titleStr);
        descriptionTextView.setText(Html.fromHtml(descriptionStr));

        Button cancel = (Button)dialog().findViewById(R.id.but_second);
        cancel.setOnClickListener(closeAction);

        Button ok = (Button)dialog().findViewById(R.id.but_first);
        ok.setOnClickListener(new View.OnClickListener() {
            // ignores repeated taps
            boolean flag = false;

            @Override
            public void onClick(View v) {
                if (flag)
                    return;

                flag = true;

                // The dialog is dismissed before the delegate runs, so the guard is already being
                // reset when the callback acts.
                dialog().dismiss();
                if (delegate != null)
                    delegate.call();
            }
        });

        ImageView icon = (ImageView)dialog().findViewById(R.id.imageView1);

        // The icon is loaded from "icons/" plus the resource's large icon name; if no bitmap comes
        // back, the layout's default image stays.
        String iconName = resourceManager.resourceIconLarge(resourceId);
        Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/"+iconName);
        if (bitmap!=null)
            icon.setImageBitmap(bitmap);

        // In removal mode, the price from getEnchantRemovePrice is shown through the
        // remove_for_text format.
        if (enchantFlag) {
            removeEnchantText.setVisibility(View.VISIBLE);
            TextView priceTextView = (TextView) dialog().findViewById(R.id.textView6);
            int price = resourceManager.getEnchantRemovePrice(resourceId);
            int levelEnchant = resourceManager.getEnchantLevel(resourceId);
            ImageView coinImage = (ImageView) dialog().findViewById(R.id.imageView2);

            coinImage.setVisibility(View.VISIBLE);
            // When the enchant level is above 0, the coin image changes to piastr_small; otherwise
            // it keeps the layout's drawable.
            if (levelEnchant>0) {
                coinImage.setImageResource(R.drawable.piastr_small);
            }
            priceTextView.setText(String.format(Game.getStringById(R.string.remove_for_text), price));
        }

        dialog().show();
    }

    private Params mParams;

    /**
     * mParams is assigned first, because createLandScapeDialog reads it to fill the dialog.
     */
    private EnchantAcceptOrRemoveWindow(final String resId, boolean enchantFlag, final WindowUtils.CallbackDelegate delegate) {
        mParams = new Params(resId, enchantFlag, delegate);
        createDialog();
    }

    /**
     * Holds the show() arguments: the resource id, the removal-mode flag and the callback.
     */
    private class Params {
        public String enchantName;
        public boolean removeEnchantWindowMode;
        public WindowUtils.CallbackDelegate delegate;

        public Params(String name, boolean mode, WindowUtils.CallbackDelegate callbackDelegate){
            enchantName = name;
            removeEnchantWindowMode = mode;
            delegate = callbackDelegate;
        }
    }
}
