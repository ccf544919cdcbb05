/*
 * Shows a small chooser dialog where the player picks a currency type, dollars or piastres, and
 * each button closes it and opens PurchaseWindow in the matching mode. showDialog sets a static
 * flag and posts construction to the OpenGL view, so repeated calls are ignored until onDismiss or
 * initDialogFail clears the flag.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import org.cocos2d.nodes.CCDirector;

public class PurchaseTypeWindow extends WindowDialog {
	/**
	 * Set before the posted construction runs, so calls made while it is queued are ignored too.
	 */
	private static boolean showed = false;
	float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    public PurchaseTypeWindow() {
    	createDialog();
    }

    public static void showDialog() {
        if(showed) return;

        showed = true;
        View glView = CCDirector.sharedDirector().getOpenGLView();
        glView.post(new Runnable() {
            public void run() {
                new PurchaseTypeWindow();
            }
        });
    }

    /**
     * Lets showDialog work again after a failed setup.
     */
    public void initDialogFail() {
    	super.initDialogFail();
        showed = false;
    }

    @Override
	public void createLandScapeDialog() {
    	dialog().setContentView(R.layout.add_money_type_window);

    	Button but = (Button)dialog().findViewById(R.id.but_close);
    	but.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			actionCancel();
    		}
    	});
    	but = (Button)dialog().findViewById(R.id.but_dollar);
    	but.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			actionBuyDollars();
    		}
    	});
    	but = (Button)dialog().findViewById(R.id.but_piastres);
    	but.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			actionBuyPiastres();
    		}
    	});

    	// All three buttons dismiss, so on a normal close this listener is where the flag is
    	// reset.
    	dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
    		public void onDismiss(DialogInterface dialogInterface) {
    			PurchaseTypeWindow.showed = false;
    			discard();
    		}
    	});

    	dialog().setOnShowListener(new DialogInterface.OnShowListener() {
    		public void onShow(DialogInterface dialogInterface) {
    			appear();
    		}
    	});

        dialog().show();
    }

    private void actionCancel() {
    	dialog().dismiss();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * Closes this chooser and then opens the purchase window in dollar mode.
     */
    public void actionBuyDollars() {
    	dialog().dismiss();
        SoundSystem.playSound(R.raw.mouse_click);
        PurchaseWindow.showWithDollars();
    }

    /**
     * Closes this chooser and then opens the purchase window in piastre mode.
     */
    public void actionBuyPiastres() {
    	dialog().dismiss();
        SoundSystem.playSound(R.raw.mouse_click);
        PurchaseWindow.showWithPiastres();
    }

}
