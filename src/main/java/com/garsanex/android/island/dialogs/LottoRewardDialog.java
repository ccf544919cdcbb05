/*
 * Builds a lottery prize table dialog from a server map: an optional title, two prize texts, and a
 * prizeInfo list whose rows fill a fixed grid of two ticket types by three places, plus one extra
 * building slot per ticket type. Each filled slot's button and image carry the building name as
 * their tag. One shared listener opens BuildingInfoWindow for that tag. show() posts construction,
 * and the constructor shows the dialog once all slots are filled.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.h.c;

public class LottoRewardDialog {
    private Dialog dialog;

    /**
     * Construction is posted rather than done inline; the map is read only when the posted
     * runnable runs.
     */
    public static void show(final HashMap<String, Object> tableInfo) {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new LottoRewardDialog(tableInfo);
            }
        });
    }

    private LottoRewardDialog(HashMap<String, Object> tableInfo) {
        this.dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.lotto_reward_window);
        ((Button) this.dialog.findViewById(R.id.buttonclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LottoRewardDialog.this.close();
            }
        });
        ((Button) this.dialog.findViewById(R.id.buttoncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LottoRewardDialog.this.close();
            }
        });
        if (tableInfo.containsKey("title")) {
            String title = (String) tableInfo.get("title");
            TextView text = (TextView) this.dialog.findViewById(R.id.lotto_title);
            text.setText(title);
        }
        if (tableInfo.containsKey("prizeText1")) {
            String title2 = (String) tableInfo.get("prizeText1");
            TextView text2 = (TextView) this.dialog.findViewById(R.id.lottotext_1);
            text2.setText(title2);
        }
        if (tableInfo.containsKey("prizeText2")) {
            String title3 = (String) tableInfo.get("prizeText2");
            TextView text3 = (TextView) this.dialog.findViewById(R.id.lottotext_2);
            text3.setText(title3);
        }
        if (tableInfo.containsKey("prizeInfo")) {
            ArrayList<HashMap<String, Object>> levels = (ArrayList) tableInfo.get("prizeInfo");
            // The slot arrays share one order: indices 0 to 2 are places 1 to 3 of ticket type 1,
            // 3 to 5 the same for type 2, and 6 and 7 the extra building of types 1 and 2.
            int[] buttons = {R.id.button111, R.id.button12, R.id.button13, R.id.button211, R.id.button22, R.id.button23, R.id.button112, R.id.button212};
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    // Slots without a String tag do nothing when clicked.
                    if (tag instanceof String) {
                        Object building = tag;
                        BuildingInfoWindow.showInfo((String) building, true);
                    }
                }
            };
            for (int i : buttons) {
                ((Button) this.dialog.findViewById(i)).setOnClickListener(onClickListener);
            }
            int[] images = {R.id.imageView111, R.id.imageView12, R.id.imageView13, R.id.imageView211, R.id.imageView22, R.id.imageView23, R.id.imageView112, R.id.imageView212};
            for (int i2 : images) {
                ((ImageView) this.dialog.findViewById(i2)).setOnClickListener(onClickListener);
            }
            int[] texts = {R.id.lotto_reward_text_11, R.id.lotto_reward_text_12, R.id.lotto_reward_text_13, R.id.lotto_reward_text_21, R.id.lotto_reward_text_22, R.id.lotto_reward_text_23};
            // Per-dialog cache keyed by building name, so a building shown in several slots is
            // loaded once; the soft reference lets the bitmap be collected, and it is then loaded
            // again.
            HashMap<String, SoftReference<Bitmap>> cachedBitmaps = new HashMap<>();
            Iterator<HashMap<String, Object>> iterator = levels.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> e = iterator.next();
                Object position = e.get("pos");
                Object header = e.get("ticketType");
                Object inapp = e.get("prizeBuilding1");
                Object animal = e.get("prizeBuilding2");
                Object title4 = e.get("prizeMoney2");
                // Rows missing any of the five fields are skipped entirely.
                if (position != null && header != null && inapp != null && animal != null && title4 != null) {
                    int position2 = CommonUtils.toInt(position);
                    int header2 = CommonUtils.toInt(header);
                    String inapp2 = (String) inapp;
                    String animal2 = (String) animal;
                    String title5 = (String) title4;
                    // The first place of each ticket type also shows the second prize building
                    if (position2 == 1 && !animal2.equals("")) {
                        // The extra slot is header + 5: type 1 uses slot 6 and type 2 uses slot 7;
                        // an empty prizeBuilding2 leaves the slot untouched.
                        Button b2 = (Button) this.dialog.findViewById(buttons[header2 + 5]);
                        b2.setTag(animal2);
                        ImageView v2 = (ImageView) this.dialog.findViewById(images[header2 + 5]);
                        v2.setTag(animal2);
                        SoftReference<Bitmap> bmp = cachedBitmaps.get(animal2);
                        Bitmap bmpImg = null;
                        if (bmp != null) {
                            bmpImg = bmp.get();
                        }
                        if (bmpImg == null) {
                            bmpImg = ServiceLocator.getAssetLoader().loadBitmap("lottery/" + animal2 + ".png");
                            cachedBitmaps.put(animal2, new SoftReference<>(bmpImg));
                        }
                        v2.setImageBitmap(bmpImg);
                    }
                    // Slot index is (type - 1) * 3 + (place - 1): type 1 place 1 gives 0 and type
                    // 2 place 3 gives 5. Type 3 gives 6 or more and place 0 gives a negative
                    // index; the next line skips both, after any extra-building slot has been
                    // filled.
                    int index = ((header2 - 1) * 3) + (position2 - 1);
                    if (index < 0 || index >= texts.length) continue;
                    Button button = (Button) this.dialog.findViewById(buttons[index]);
                    button.setTag(inapp2);
                    ImageView view = (ImageView) this.dialog.findViewById(images[index]);
                    view.setTag(inapp2);
                    SoftReference<Bitmap> bmp2 = cachedBitmaps.get(inapp2);
                    Bitmap bmpImg2 = null;
                    if (bmp2 != null) {
                        bmpImg2 = bmp2.get();
                    }
                    if (bmpImg2 == null) {
                        bmpImg2 = ServiceLocator.getAssetLoader().loadBitmap("lottery/" + inapp2 + ".png");
                        cachedBitmaps.put(inapp2, new SoftReference<>(bmpImg2));
                    }
                    view.setImageBitmap(bmpImg2);
                    // Slots outside the six place slots were skipped above, so this check always
                    // passes.
                    if (index != -1) {
                        TextView textView = (TextView) this.dialog.findViewById(texts[index]);
                        textView.setText(title5);
                    }
                }
            }
        }
        this.dialog.show();
    }

    /**
     * Both the close and cancel buttons call this: it plays the click sound, then dismisses.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }
}
