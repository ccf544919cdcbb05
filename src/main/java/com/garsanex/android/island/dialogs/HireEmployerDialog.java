/*
 * Shows a hire window with a title, text, image and buy price, and runs the caller's callback when
 * the buy button is pressed. The static show method rejects calls while a window is pending or
 * open, then posts construction through the private constructor. The static flag is cleared
 * through clearShowingFlag, from either the buy handler or the dismiss listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

public class HireEmployerDialog {


    private Dialog dialog;

    /**
     * Shared across instances; set by show and cleared only through clearShowingFlag.
     */
    private static  boolean isShowing = false;

    /**
     * Per instance, so only this window's first clear reaches the shared flag.
     */
    private boolean flagCleared = false;

    /**
     * Called from the dismiss listener, so every way of closing the window allows the next show to
     * open one. Only the first call per window has an effect.
     */
    private void clearShowingFlag()
    {
        // Suppose this window's dismiss listener runs after the buy callback has already opened a
        // new window. This return keeps it from clearing the flag the new window set.
        if (flagCleared) return;
        flagCleared = true;
        isShowing = false;
    }
    
    private HireEmployerDialog(String title, String info_text_up, String image, final MessageDialog.Callback cb, int price)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.hire_employer);

        Button closeDialogButton = (Button)dialog.findViewById(R.id.button_close);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView mainImage = (ImageView)dialog.findViewById(R.id.main_image);
        Bitmap bitmap;
         try {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap(image);
            mainImage.setImageBitmap(bitmap);
        }  catch (Exception e) {
            // A failed image load is only logged; the window still opens without the image.
            Log.e("ExpandView", "icon lost");
        }

        Button buyButton = (Button)dialog.findViewById(R.id.btn_buy_1);
        TextView priceText = (TextView)dialog.findViewById(R.id.textView6);
        // The price is formatted into the buy_for_text string resource.
        priceText.setText(String.format(c.h().b().getResources().getString(R.string.buy_for_text),price));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is dismissed and the flag cleared before the callback runs, so the
                // callback may open another dialog of this type.
                dialog.dismiss();
                clearShowingFlag();
                cb.onClick();
            }
        });

        TextView titleText = (TextView)dialog.findViewById(R.id.textView4);
        TextView infoText = (TextView)dialog.findViewById(R.id.info_text_up);
        titleText.setText(title);
        infoText.setText(info_text_up);

   
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                clearShowingFlag();
            }
        });
        
        dialog.show();
    }

    public static void show(final String title, final String info_text_up, final String image, final MessageDialog.Callback cb, final int price)
    {
        if(isShowing) return;
        // Set before posting, so repeated calls made before the construction runs are rejected
        // too.
        isShowing = true;
        
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new HireEmployerDialog(title, info_text_up, image, cb, price);
            }
        });
    }
}
