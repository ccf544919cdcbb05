/*
 * Shows a modal offer to raise the warehouse capacity, filled from the warehouse manager's current
 * limit, next limit, upgrade level and price. The static show method blocks a second open with a
 * shared flag, turns off the game scene's touch dispatch and pauses the director, then posts
 * construction of the window to the OpenGL view. The constructor keeps the caller's listener, and
 * the createLandScapeDialog override fills the layout and wires the buttons. Confirming runs the
 * upgrade, then the caller's listener, then dismisses. Every dismissal and every failed init
 * clears the flag again.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class FabricWarehouseExtendWindow extends WindowDialog {
   /**
    * Holds the caller's listener until createLandScapeDialog wires it to the confirm button.
    */
   private Params mParams;

    /**
     * Static, so it covers every instance. It is set in show before the window exists and cleared
     * on dismiss or failed init, so repeat calls do nothing while a window is open or pending.
     */
    private static boolean showed = false;

    private class Params
    {
        public View.OnClickListener click;

        public Params (View.OnClickListener click)
        {
            this.click = click;
        }
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();

        // If this were not reset, a failed build would leave the flag set and every later show
        // call would return early.
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.fabric_warehouse_extend_view);


        ImageView icon = (ImageView) dialog().findViewById(R.id.icon_price);
        TextView priceText = (TextView) dialog().findViewById(R.id.price_text);
        TextView spaceNow = (TextView) dialog().findViewById(R.id.space_now);
        TextView spaceIncrease = (TextView) dialog().findViewById(R.id.space_increase);

        int spaceNowInt = ServiceLocator.getFabricWarehouseManager().getCurrentLimit();
        int spaceIncreaseInt = ServiceLocator.getFabricWarehouseManager().getNextUpgradeLimit();
        int level = ServiceLocator.getFabricWarehouseManager().getCurrentUpgradeLevel();
        int price = ServiceLocator.getFabricWarehouseManager().getNextUpgradeMoneyPrice();

        // Level 1 or below shows the dollars icon and higher levels show the other currency icon.
        // The number itself always comes from getNextUpgradeMoneyPrice.
        if (level <= 1) {
            icon.setImageBitmap(ServiceLocator.getContentService().getImage("dollarsSmall.png"));
        } else {
            icon.setImageBitmap(ServiceLocator.getContentService().getImage("piastrSmall.png"));
        }

        priceText.setText(String.valueOf(price));
        spaceNow.setText(String.valueOf(spaceNowInt));
        // Shows the gain, not the target: a current limit of 100 and a next limit of 150 display
        // "+50".
        spaceIncrease.setText("+"+String.valueOf(spaceIncreaseInt-spaceNowInt));

        final Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button btnDo = (Button) dialog().findViewById(R.id.btn_first);

        btnDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upgrade runs before the caller's listener, so the listener sees the new
                // limit. Dismiss comes last and fires the dismiss listener below.
                ServiceLocator.getFabricWarehouseManager().upgrade();
                mParams.click.onClick(view);
                dialog().dismiss();
            }
        });

        Button btnNo = (Button) dialog().findViewById(R.id.btn_second);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });


        // The close, cancel and confirm buttons all end in dismiss, so this is where the flag is
        // reset for each of them.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        dialog().show();
    }

    private FabricWarehouseExtendWindow(View.OnClickListener click)
    {
        mParams = new Params(click);
        createDialog();
    }

    public static void show (final View.OnClickListener click)
    {
        if (showed)
            return;

        showed = true;

        // Input to the game scene is turned off and the director paused before the dialog exists,
        // so taps don't reach the scene while the window is being built.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // Construction is posted to the view's queue instead of running inline. The flag set above
        // already blocks a second call that arrives before this runs.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run()
            {
                new FabricWarehouseExtendWindow(click);
            }
        });
    }
}
