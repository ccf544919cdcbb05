/*
 * Opens a single dialog describing a bottle, identified by an id whose window data supplies two
 * icon keys and a text key. show ignores calls while a bottle window is already open and posts
 * construction to the UI thread. createLandScapeDialog looks up the bottle's "window" map, loads
 * both images through the content service and the text through Game. Both buttons dismiss, and
 * dismissal clears the static flag and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.Bottle;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BottleWindow extends WindowDialog
{
    /**
     * Guards against more than one bottle window; unlike a queue, any request made while it is set
     * is dropped.
     */
    private static boolean sShowed = false;
    private Params mParams;

    public static void show(final String _bottleId)
    {
        if(sShowed)
            return;
        // Set before posting so that repeated calls made before the window is built are also
        // dropped.
        sShowed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new BottleWindow(_bottleId);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        // Clears the guard when the dialog cannot be built, so later show calls still work.
        sShowed = false;
    }

    public void createLandScapeDialog()
    {
        final String bottleId = mParams._bottleId;
        dialog().setContentView(R.layout.bottle_view);

        ((Button)dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                dialog().dismiss();
            }
        });

        ImageView mainImageView = (ImageView)dialog().findViewById(R.id.mainImage);
        ImageView bottomImageView = (ImageView)dialog().findViewById(R.id.bottomImage);
        TextView mainTextView = (TextView)dialog().findViewById(R.id.mainText);
        Button takeButton = (Button)dialog().findViewById(R.id.takeButton);
        takeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // The bottle's info must contain a "window" map; main_icon and bottom_icon are image keys,
        // and main_text is a key resolved by Game.getStringById.
        HashMap<String, String> windowData = (HashMap<String, String>)Bottle.info(bottleId).get("window");
        String mainIcon = windowData.get("main_icon");
        String bottomIcon = windowData.get("bottom_icon");
        String mainText = windowData.get("main_text");

        // Each image is loaded in its own try, so a failed main icon still lets the bottom icon
        // and the text be set.
        try
        {
            mainImageView.setImageBitmap(ServiceLocator.getContentService().getImage(mainIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bottomImageView.setImageBitmap(ServiceLocator.getContentService().getImage(bottomIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainTextView.setText(Game.getStringById(mainText));

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the flag here is what allows the next show call to open a window.
                sShowed = false;
                discard();
            }
        });

        dialog().show();
    }

    public BottleWindow(String bottleId)
    {
        mParams = new Params(bottleId);
        createDialog();
    }

    private class Params {
        public String _bottleId;

        public Params(String bottleId) {
            this._bottleId = bottleId;
        }
    }
}
