/*
 * Builds a framed screenshot and offers it for sharing from a dialog. The caller's bitmap is
 * scaled into a fixed rectangle on a canvas sized to a border image, the border is drawn on top,
 * and the source bitmap is recycled. The buttons post the composed image to Facebook or Twitter,
 * share it to VK when the language is Russian, or save it, and each one closes the dialog. The
 * static sShowing flag ignores further show calls until the dialog is closed.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.FacebookSession;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.social.TwitterManager;
import com.garsanex.android.island.util.Analytics;

import java.io.IOException;
import java.util.Locale;

import org.cocos2d.h.c;

public class ScreenshotDialog {
    /**
     * Set when show queues a dialog, and cleared by the close button or by any dismissal.
     */
    private static boolean sShowing = false;

    /**
     * The bitmap is recycled while the dialog is built, so callers must not use it afterwards.
     */
    public static void show(final String title, final String text, final Bitmap image) {
        if(!sShowing) {
            sShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    buildDialog(title, text, image);
                }
            });
        }
    }

    private static void buildDialog(final String title, final String text, final Bitmap img) {

        DisplayMetrics display = c.h().b().getResources().getDisplayMetrics();
        // Screens narrower than 800 px use the second border asset, with its own picture rectangle
        // and share offset; a 720-px-wide display takes this branch.
        boolean n1 = display.widthPixels < 800;

        Locale loc = Locale.getDefault();

        int width, height;
        // inJustDecodeBounds reads only the border's size, which sets the canvas dimensions
        // without decoding pixels.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        // Stays null if the asset cannot be opened, and that null is what the Facebook share then
        // receives.
        Point borderOffset = null;
        String lang = loc.getLanguage();

        try {
            if(n1){
                BitmapFactory.decodeStream(ServiceLocator.getAssetLoader().openAsset("screenshot_border_2.png"), null, opt);
                borderOffset = new Point(22, 22);
            }
            else {
                BitmapFactory.decodeStream(ServiceLocator.getAssetLoader().openAsset("screenshot_border.png"), null, opt);
                borderOffset = new Point(13, 4);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        height = opt.outHeight;
        width = opt.outWidth;
        final Bitmap composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Canvas canvas = new Canvas(composed);

        // The screenshot is scaled into a fixed rectangle in border pixel coordinates; the border
        // is drawn afterwards at full size, so its frame covers the picture edges.
        if(n1)
            canvas.drawBitmap(img, null, new Rect(185, 76, 667, 390), paint);
        else
            canvas.drawBitmap(img, null, new Rect(112, 40, 735, 390), paint);

        // img is not drawn again after this point, so its pixels are freed before the border
        // bitmap is loaded.
        img.recycle();

        Bitmap border;
        if(n1)
            border = ServiceLocator.getAssetLoader().loadBitmap("screenshot_border_2.png");
        else
            border = ServiceLocator.getAssetLoader().loadBitmap("screenshot_border.png");
        canvas.drawBitmap(border, null, new Rect(0, 0, width, height), null);
        border.recycle();

        final Dialog dlg = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dlg.setContentView(R.layout.make_screenshot_view);
        // Returning true consumes only the search key; other keys, back included, keep their
        // default handling.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        TextView textTitle = (TextView) dlg.findViewById(R.id.title);
        textTitle.setText(title);

        TextView infoText = (TextView) dlg.findViewById(R.id.info_text);
        infoText.setText(text);

        Button closeBtn = (Button) dlg.findViewById(R.id.but_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                SoundManager.playEffect(R.raw.mouse_click);
                sShowing = false;
            }
        });

        // Copied into a final local so the click listener can capture it.
        final Point shareOffset = borderOffset;
        Button fb = (Button) dlg.findViewById(R.id.but_fb);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FacebookSession.isAuthorized()) {
                    Analytics.trackEventWithLabel(com.a.b.b.a.b.c,"SN_REASON_SCREENSHOT");
                    SocialSharing.postFacebookPhoto(composed, "", shareOffset);
                }
                dlg.dismiss();
            }
        });

        Button tw = (Button) dlg.findViewById(R.id.but_tw);
        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TwitterManager.isPosting()) {
                    String str = c.h().b().getString(R.string.tw_post_bitmap_text);
                    Analytics.trackEventWithLabel(com.a.b.b.a.b.b,"SN_REASON_SCREENSHOT");
                    // Opens a share URL chosen by whether the device language is Portuguese,
                    // before the photo is posted.
                    if(Locale.getDefault().getLanguage().equals("pt"))
                        SocialSharing.openUrl("http://share.example/action.php?type=post&link=fbp_ilha");
                    else
                        SocialSharing.openUrl("http://share.example/action.php?type=post&link=twp_island");
                    TwitterManager.postPhoto(composed, str, new TwitterManager.PostCallback() {
                        @Override
                        public void onSuccess() {
                            // On success this raises the Twitter photo achievement and shows a
                            // confirmation; on failure nothing is shown.
                            AchievementManager.getInstance().increaseCounter(1, "count_photos_tw_sent");
                            Activity activity = c.h().b();
                            String title = activity.getString(R.string.infoTitleText);
                            String mess = activity.getString(R.string.screenshotUploadedTextTw);
                            String ok = activity.getString(R.string.buttonOkText);
                            MessageDialog.show(title, mess, ok, null);
                        }

                        @Override
                        public void onFailure() {

                        }
                    },false);
                }
                dlg.dismiss();
            }
        });

        Button orqut = (Button) dlg.findViewById(R.id.but_orqut);
        // The but_orqut button becomes a VK share button only for the Russian language code;
        // otherwise it is hidden.
        if(IslandGameController.getLanguage3().equals("ru")) {
            orqut.setBackgroundResource(R.drawable.vk_button);
            orqut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialSharing.postVkScreenshot(composed,true);
                    dlg.dismiss();
                }
            });
        } else
            orqut.setVisibility(View.GONE);

        Button thirdSave = (Button) dlg.findViewById(R.id.but_third);
        thirdSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving also dismisses the dialog, and the dismiss listener then resets sShowing.
                IslandUtils.saveScreenshot(composed);
                dlg.dismiss();
            }
        });

        // Runs for the share and save buttons' dismiss calls and for cancels, so sShowing is
        // cleared however the dialog closes.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowing = false;
            }
        });
        dlg.show();
    }
}
