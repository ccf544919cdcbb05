/*
 * Shows a modal accent window with a title, two text lines and avatar images, filled from a passed
 * map or from the config entry "offers_texts_info", plus a button that opens the purchase gift
 * window. The static show method sets the shared isShowing flag and then posts the dialog's
 * construction. Every way of closing the window ends in onDismissed, which clears the flag so the
 * next show call can run. show calls d.b().a(false) and c.h().r() first, and onDismissed calls
 * a(true) and s() afterwards.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class AccentDialog {
    private Dialog dialog;
    /**
     * Static, so it is shared by every instance; it is set before the dialog exists, so calls that
     * arrive before the posted construction runs are rejected.
     */
    private static boolean isShowing = false;
    /**
     * After construction this holds the texts and avatar names the views read; it is replaced by a
     * fresh map when "accent_texts" is found.
     */
    private HashMap<String, Object> data = null;
    /**
     *  window initializer, needs content view from layout to load
     */
    public AccentDialog(final HashMap<String, Object> i_data) {
        dialog  = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.xmas_boss_accent_window);
        data = i_data;
        // If the passed map is null or lacks "free_gold_accent", this empty map stays and the
        // isEmpty branch falls back to the config entry.
        HashMap<String, Object> temp_data = new HashMap<>();
        if(data != null && data.containsKey("free_gold_accent")){
            temp_data = (HashMap<String, Object>) data.get("free_gold_accent");
        }
        if(temp_data == null){
            temp_data = (HashMap) ServiceLocator.getConfig().getValue("offers_texts_info");
        }
        else if(temp_data.isEmpty()){
            temp_data = (HashMap) ServiceLocator.getConfig().getValue("offers_texts_info");
        }
        if(temp_data != null){
            // When "accent_texts" exists, all five keys get a value; an entry absent from it
            // becomes the text "null" through String.valueOf rather than triggering the default
            // string resources below.
            HashMap<String,String> _temp_data = (HashMap<String, String>) temp_data.get("accent_texts");
            if(_temp_data != null){
                data = new HashMap<String, Object>();
                data.put("text1_avatar", String.valueOf(_temp_data.get("text1_avatar")));
                data.put("npc_avatar", String.valueOf(_temp_data.get("npc_avatar")));
                data.put("text1", String.valueOf(_temp_data.get("text1")));
                data.put("text2", String.valueOf(_temp_data.get("text2")));
                data.put("title", String.valueOf(_temp_data.get("title")));
            }
        }
        ((ImageView)dialog.findViewById(R.id.imageView3)).setVisibility(View.INVISIBLE);
        TextView text1 = (TextView) dialog.findViewById(R.id.textView2);
        TextView text2 = (TextView) dialog.findViewById(R.id.textView3);
        // Each text falls back to its own default string resource only when its key is absent from
        // data.
        if(data.containsKey("text1")){
            text1.setText(IslandGameController.getLocalizedText(String.valueOf(data.get("text1"))));
        }
        else {
            text1.setText(IslandGameController.getString(R.string.accent_default_text_1_pvp_2));
        }
        if(data.containsKey("text2")){
            text2.setText(IslandGameController.getLocalizedText(String.valueOf(data.get("text2"))));
        }
        else {
            text2.setText(IslandGameController.getString(R.string.accent_default_text_2_pvp_2));
        }
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AccentDialog.this.onDismissed();
            }
        });
        Button button = (Button) dialog.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccentDialog.this.close();
            }
        });
        TextView title = (TextView) dialog.findViewById(R.id.titleText);
        if(data.containsKey("title")){
            title.setText(IslandGameController.getLocalizedText(String.valueOf(data.get("title"))));
        }
        else {
            title.setText(IslandGameController.getString(R.string.accent_default_title_pvp_2));
        }
        ImageView av1 = (ImageView) dialog.findViewById(R.id.avatarText1);
        ImageView av2 = (ImageView) dialog.findViewById(R.id.npcGlassView);
        ImageView av3 = (ImageView) dialog.findViewById(R.id.npcAvatarView);
        Bitmap bt1 = null;
        Bitmap bt2 = null;
        Bitmap bt3 = null;
        try {
            // Without the avatar keys, the default files "free_gold_accent_avatar.png" and
            // "girlAvatar.png" are used.
            bt1 = data != null && data.containsKey("text1_avatar")  ? ServiceLocator.getBitmapCache().getBitmap((String) data.get("text1_avatar")) : ServiceLocator.getBitmapCache().getBitmap("free_gold_accent_avatar.png");
            bt2 = data != null && data.containsKey("npc_avatar")        ? ServiceLocator.getBitmapCache().getBitmap((String) data.get("npc_avatar")) : ServiceLocator.getBitmapCache().getBitmap("girlAvatar.png");
            bt3 = ServiceLocator.getBitmapCache().getBitmap("glassAvatar.png");
            // All three bitmaps load before any view is set, so a failure in any load leaves every
            // avatar view unset.
            av1.setImageBitmap(bt1);
            // The glass image goes to npcGlassView and the NPC avatar to npcAvatarView, so the
            // order of bt2 and bt3 here is intentional.
            av2.setImageBitmap(bt3);
            av3.setImageBitmap(bt2);
        }
        catch (Exception e){
            // A failed image load is only printed, and the dialog is still shown.
            e.printStackTrace();
        }
        ((ImageView) dialog.findViewById(R.id.info)).setVisibility(View.GONE);
        Button getButton = (Button) dialog.findViewById(R.id.button);
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playSound(R.raw.mouse_click);
                PurchaseGiftWindow.show();
                // Dismissing runs the dismiss listener, so onDismissed also resets the state after
                // a purchase click.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void close()
    {
        SoundManager.playSound(R.raw.mouse_click);
        // close plays the click sound and then goes through the same dismiss listener.
        dialog.dismiss();
    }

    private void onDismissed() {
        // This runs on every dismiss, but the isShowing check below makes s() run only once per
        // show.
        d.b().a(true);
        if (isShowing) {
            isShowing = false;
            c.h().s();
        }
    }

    public static void show(final HashMap<String, Object> i_data) {
        // While a dialog is pending or open, further requests are ignored, not queued.
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().r();
            // The constructor runs later from the posted Runnable, not inside this call.
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new AccentDialog(i_data);
                }
            });
        }
    }
}
