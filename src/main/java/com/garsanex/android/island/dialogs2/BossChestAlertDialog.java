/*
 * Shows a boss chest alert with the boss title, building icon, an optional action button and a
 * list of countdowns refreshed once per second. Once per second, a single-thread
 * ScheduledThreadPoolExecutor posts refreshInfo through org.cocos2d.h.c.h().f(). refreshInfo
 * rebuilds infoContainer from scratch each time: a gift row, a time-until-generation row and a
 * reset-time text. When either countdown has run out and getTick() is 0, the dialog dismisses
 * itself. onDismissed stops the ticker, clears the static open flag and saves the game, so each
 * instance must be dismissed to release its executor thread.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BossChestAlertDialog {
    private static boolean isActive = false;
    private Dialog dialog;
    private BossBattle boss;
    private LinearLayout infoContainer;
    /**
     * This is in epoch seconds, because refreshInfo compares it with currentTimeMillis()/1000. It
     * is read once in the constructor, so later changes to the boss reset time are not shown.
     */
    private long endTime;
    /**
     * Owned by this instance. Without stopTicker it would keep posting refreshInfo after the
     * dialog closes.
     */
    private ScheduledThreadPoolExecutor ticker;

    public static void show(final BossBattle boss) {
        if(isActive) {
            return;
        }

        isActive = true;
        org.cocos2d.c.d.b().a(false);
        org.cocos2d.h.c.h().r();
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BossChestAlertDialog(boss);
            }
        });
    }

    public BossChestAlertDialog(BossBattle boss) {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.boss_chest_alert_view);

        this.boss = boss;
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
        titleText.setText(IslandGameController.getLocalizedString(this.boss.getTitle()));
        RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
        // The same getTick() value decides whether the dialog auto-dismisses in refreshInfo. While
        // it is above 0, the button is shown and the dialog stays open past zero.
        int quests = ServiceLocator.getGameController().getTick();
        if(quests > 0) {
            relativeLayout.setVisibility(View.VISIBLE);
            TextView buttonGreenText = (TextView) dialog.findViewById(R.id.buttonGreenText);
            buttonGreenText.setText(IslandGameController.getLocalizedStringById(R.string.gotoFBEvent));
            Button firstButton = (Button) dialog.findViewById(R.id.but_first);
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    org.cocos2d.m.d loc = new org.cocos2d.m.d();
                    loc.a = 1000.f;
                    loc.b = -1210.f;
                    ServiceLocator.getGameController().setFlag(false, loc);
                    dialog.dismiss();
                }
            });
        } else {
            relativeLayout.setVisibility(View.GONE);
        }

        // If decoding fails, the error is only printed and the image view keeps its layout
        // default.
        try {
            image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(this.boss.getType())));
        } catch (Exception e) {
            e.printStackTrace();
        }


        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        endTime = this.boss.getBossWillResetTime();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        infoContainer = (LinearLayout) dialog.findViewById(R.id.infoLinearLayout);
        // The first fill runs immediately, so content is there before the first tick at 1000 ms.
        refreshInfo();

        // refresh the countdowns once a second on the UI thread
        ticker = new ScheduledThreadPoolExecutor(1);
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshInfo();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    /**
     * The ticker is stopped first so no new refresh is scheduled. The save runs only on the first
     * dismissal, while isActive is still true.
     */
    private void onDismissed() {
        stopTicker();
        org.cocos2d.c.d.b().a(true);
        if (isActive) {
            isActive = false;
            org.cocos2d.h.c.h().s();
            ServiceLocator.getGameController().saveAll();
        }
    }

    /**
     * Nulling the field makes repeat calls do nothing.
     */
    private void stopTicker() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    private void refreshInfo() {
        // Example: endTime 1000 and now 940 give resetTime 60. A boss start time of 900 gives
        // bossTime -40, so the boss counts as available.
        long now = System.currentTimeMillis()/1000;
        int resetTime = CommonUtils.toInt(endTime - now);
        int bossTime = CommonUtils.toInt(boss.getStartGenerationTime() - now);

        // dismiss does not end this method, so the rows below are still rebuilt in the same run.
        if((bossTime < 1 || resetTime < 1) && ServiceLocator.getGameController().getTick() == 0)
            dialog.dismiss();

        boolean bossAvailable = bossTime <= 0;

        infoContainer.removeAllViews();
        String money1Value = IslandGameController.getLocalizedString("cashComplexTextMoney1Value");
        String money2Caption = IslandGameController.getLocalizedString("cashComplexTextMoney2Caption");
        // The first format argument is 1 once the boss is available and 0 before. The second is
        // always "1".
        String money1String = String.format(money1Value, bossAvailable?1:0, "1");

        // This counts the rows added so far and decides the top margin of the estimate row. With a
        // boss config, the gift row passes 0 and the estimate row gets 1, which gives -4dp.
        // Without one, the estimate row gets 0, which gives -2dp.
        int attributeCount = 0;
        HashMap<String, Object> bossConfig = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(boss.getId());
        if (bossConfig != null) {
            ++attributeCount;
            // If the config has no "chest_alert_gift_icon", string concatenation gives "null.png".
            // That load fails and inflateItemCell only logs it.
            String icon = bossConfig.get("chest_alert_gift_icon") + ".png";
            infoContainer.addView(createItemView(money2Caption, money1String, icon, 0));
        }

        String cashEstimatedValue = IslandGameController.getLocalizedString("cashEstimatedComplexTextValue");
        String cashEstimatedCaption = IslandGameController.getLocalizedString("cashEstimatedComplexTextCaption");
        String cashEstimatedString = String.format(cashEstimatedValue, IslandUtils.formatDuration(bossTime));
        // An empty formatted duration is replaced by zero minutes and zero seconds built from the
        // localized unit characters.
        if (cashEstimatedString.length() == 0) {
            String minsChar = IslandGameController.getLocalizedStringById(R.string.minChar);
            String secsChar = IslandGameController.getLocalizedStringById(R.string.secChar);
            cashEstimatedString = "0" + minsChar + " 0" + secsChar;
        }
        infoContainer.addView(createItemView(cashEstimatedCaption, cashEstimatedString,
                "cash_estimated.png", attributeCount++));

        int costPos = attributeCount;
        String localizedText = IslandGameController.getLocalizedStringById(R.string.ship_boss_building_window_text);
        HashMap bossConfig1 = (HashMap) GameConfig.getInstance().getBosses().get(boss.getId());
        // A per-boss "chestAlertText" key overrides the default localized sentence.
        String split = null != bossConfig1 && bossConfig1.containsKey("chestAlertText") ?
                IslandGameController.getLocalizedString(String.valueOf(bossConfig1.get("chestAlertText"))) : localizedText;
        // This is HTML: a leading line break, then the reset countdown in bold. createTextView
        // renders it through Html.fromHtml.
        String text =  String.format("<br>%s <b>%s</b>", split, IslandUtils.formatDuration(resetTime));
        infoContainer.addView(createTextView(text, "#733600"));
    }

    /**
     * The bottom padding is 4dp, scaled by ScreenConstants.DENSITY, so a density of 3 gives 12 px.
     */
    public TextView createTextView(String text, String color) {
        Context context = org.cocos2d.h.c.h().b().getApplicationContext();
        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(text));
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(14f);

        float scale = ScreenConstants.DENSITY;
        int bottom = (int) (4.f * scale);
        textView.setPadding(0, 0, 0, bottom);
        return textView;
    }

    /**
     * Passing "-1" as the color tells inflateItemCell to keep the layout's value color.
     */
    public View createItemView(String caption, String value, String imageFile, int top) {
        return inflateItemCell(caption, value, "-1", imageFile, top, false, false);
    }

    private View inflateItemCell(String caption, String value, String color, String icon, int top,
                                 boolean largeText, boolean addLineSpacing) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflaterView = inflater.inflate(R.layout.building_view_item_cell, null, false);
        RelativeLayout cell = (RelativeLayout)inflaterView;
        TextView captionText = (TextView)cell.findViewById(R.id.item_caption);
        ImageView imageView = (ImageView)cell.findViewById(R.id.item_image);
        TextView valueText = (TextView)cell.findViewById(R.id.item_value);

        if (largeText) {
            captionText.setTypeface(null, Typeface.BOLD);
            valueText.setTypeface(null, Typeface.BOLD);
        }
        if (!color.equals("-1")) {
            valueText.setTextColor(Color.parseColor(color));
        }
        valueText.setText(value);
        captionText.setText(caption);
        if (addLineSpacing) {
            captionText.setTypeface(null, Typeface.BOLD);
            valueText.setText("\n" + value);
            TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) cell.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, 14, layoutParams.rightMargin, layoutParams.bottomMargin);
            cell.setLayoutParams(layoutParams);
        }
        try {
            // Icons are looked up under "icons/building/". A failed load is logged and the image
            // stays empty.
            Bitmap imageBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/building/" + icon);
            imageView.setImageBitmap(imageBitmap);
        } catch (Exception e) {
            Log.e("Building", "icon item lost");
        }
        // Any nonzero top gives the cell a -4dp top margin, and 0 gives -2dp. At density 2 that is
        // -8 px versus -4 px.
        if (top != 0) {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
            int topMargin = CommonUtils.toInt(-4.f * scale);
            layoutParams.setMargins(0, topMargin, 0, 0);
            cell.setLayoutParams(layoutParams);
        } else {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
            int topMargin = CommonUtils.toInt(-2.f * scale);
            layoutParams.setMargins(0, topMargin, 0, 0);
            cell.setLayoutParams(layoutParams);
        }
        return cell;
    }

}
