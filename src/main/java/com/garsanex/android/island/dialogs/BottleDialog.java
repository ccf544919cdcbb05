/*
 * Shows a message-bottle window whose two icons and text come from the "window" map that
 * MessageBottle.getBottleData returns for the id. A static flag drops repeated show() calls until
 * the dialog is dismissed, and the dialog itself is built later through c.h().f().post. Both
 * buttons only dismiss, and the dismiss listener is the only place that clears the flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageBottle;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.h.c;

public class BottleDialog {
    private Dialog dialog = null;
    private static boolean isShowing = false;

    public static void show(final String bottleId)
    {
        if (isShowing)
            return;

        isShowing = true;

        c.h().f().post(new Runnable() {
            public void run() {
                new BottleDialog(bottleId);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public BottleDialog(String bottleId)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.bottle_view);

        Button closeButton = (Button)dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView mainImage = (ImageView)dialog.findViewById(R.id.mainImage);
        ImageView bottomImage = (ImageView)dialog.findViewById(R.id.bottomImage);
        TextView text = (TextView)dialog.findViewById(R.id.mainText);

        // The take button only dismisses here; no reward is handled in this class.
        Button jumpButton = (Button)dialog.findViewById(R.id.takeButton);
        jumpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        HashMap<String, Object> bottleData = MessageBottle.getBottleData(bottleId);
        // The bottle data must hold a "window" map; a missing key yields a null icon name or text
        // key.
        HashMap<String, Object> windowItems = (HashMap<String, Object>)bottleData.get("window");

        String mainIcon = (String)windowItems.get("main_icon");
        String bottomIcon = (String)windowItems.get("bottom_icon");
        String displayText = (String)windowItems.get("main_text");

        // Each icon load is independent: a failure is logged and the dialog still opens.
        try {
            mainImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(mainIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            bottomImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(bottomIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // main_text is a key that is looked up through getLocalizedString, not the text that is
        // displayed.
        text.setText(IslandGameController.getLocalizedString(displayText));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                isShowing = false;
            }
        });

        dialog.show();
    }
}
