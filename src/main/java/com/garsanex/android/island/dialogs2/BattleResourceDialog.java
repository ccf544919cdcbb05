/*
 * Shows a modal dialog that asks the player to spend a number of units of one resource, or of
 * energy, to start a boss battle, and reports acceptance through a callback. The static show
 * method lets only one dialog open at a time and posts construction through
 * org.cocos2d.h.c.h().f(). The constructor then builds the views, applies optional per-boss text
 * overrides from BossManager.getCustomWindows and wires the buttons. The dismiss listener is the
 * only place that clears the open flag, so every close path must go through dialog.dismiss(). When
 * a non-energy resource is short, the dialog closes and passes the same callback to
 * TraderItemInfoDialog.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.dialogs.TraderItemInfoDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class BattleResourceDialog {
    private Dialog dialog;

    /**
     * onAccept runs from this dialog only after the cost check passes. In the short-resource case
     * the callback is handed to TraderItemInfoDialog instead.
     */
    public interface Callback {
        void onAccept();
    }

    /**
     * Static, so it is shared by all instances. It is set in show and cleared only in the dismiss
     * runnable. Calling the constructor directly bypasses it.
     */
    private static boolean isActive = false;

    /**
     * A second call while a dialog is open returns without doing anything, and its callback is
     * dropped.
     */
    public static void show(final String boss,  final String resourceType, final int resourceCount, final String text, final Callback callback) {
        if(isActive)
            return;

        isActive = true;
        org.cocos2d.c.d.b().a(false);
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BattleResourceDialog(boss, resourceType, resourceCount, text, callback);
            }
        });
    }

    private ResourceManager resources;

    public BattleResourceDialog(final String boss, final String resourceType, final int resourceCount, String text, final Callback callback) {
        resources = ServiceLocator.getUserProfile().getResourceManager();
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.battle_resources_view);

        Button startButton = (Button) dialog.findViewById(R.id.but_first);
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        ImageView resourceImage = (ImageView) dialog.findViewById(R.id.resourceImage);
        TextView textView = (TextView) dialog.findViewById(R.id.buttonGreenText);


        String startText = IslandGameController.getLocalizedStringById(R.string.start_battle_for_text);

        ServiceLocator.getUserProfile().getBossManager();
        HashMap<String, Object> params = BossManager.getCustomWindows(boss);
        if(null != params && params.containsKey("bettle_resource_window")) {
            params = (HashMap<String, Object>)params.get("bettle_resource_window");
            if (params.containsKey("battle_resource_button_text")) {
                startText = IslandGameController.getLocalizedString((String)params.get("battle_resource_button_text"));
            }
            if(params.containsKey("battle_resource_title")) {
                TextView dialogTitle = (TextView) dialog.findViewById(R.id.titleText);
                dialogTitle.setText(IslandGameController.getLocalizedString((String)params.get("battle_resource_title")));
            }
        }

        textView.setText(String.format(startText, resourceCount));
        TextView textContent = (TextView) dialog.findViewById(R.id.mainText);
        textContent.setText(text);

        // Energy uses a fixed drop image. Every other type loads "icons/" plus the icon name
        // returned by the ResourceManager.
        if(resourceType.equals("energy")) {
            resourceImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("action_energy_drop.png"));
        } else {
            String resourceFile = "icons/" + resources.getResourceIcon(resourceType);
            resourceImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(resourceFile));
        }

        // Only chocolate gets new placement. Margins are given in dp and scaled by density, so at
        // density 2.0 left becomes 10 px and top becomes -10 px. The image is then placed right of
        // the button text.
        if(resourceType.equals("chocolate")) {
            ViewGroup.MarginLayoutParams params1 = new ViewGroup.MarginLayoutParams(resourceImage.getLayoutParams());
            float scale = org.cocos2d.h.c.a.getResources().getDisplayMetrics().density;
            int left = (int)(5.f * scale);
            int top = (int)(-5.f * scale);
            int right = (int)(0.f * scale);
            int bottom = (int)(0.f * scale);
            params1.setMargins(left, top, right, bottom);

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(params1);
            relativeParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
            resourceImage.setLayoutParams(relativeParams);
        }

        // Runs for every dismissal, including the start button paths, so the flag reset and the
        // calls with true happen once per close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        isActive = false;
                        org.cocos2d.c.d.b().a(true);
                        org.cocos2d.h.c.h().s();
                    }
                });
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                // For energy, changeEnergy(-resourceCount) reports success as a boolean. On
                // failure the dialog stays open and a not-enough-energy window is shown.
                if(resourceType.equals("energy")) {
                    if (ServiceLocator.getUserProfile().changeEnergy(-resourceCount)) {
                        dialog.dismiss();
                        if (callback != null)
                            callback.onAccept();
                    } else {
                        WindowUtils.showNotEnoughEnergy();
                    }
                } else {
                    // This branch only checks the count and deducts nothing itself before calling
                    // onAccept.
                    if(resources.hasResourceCount(resourceType, resourceCount)) {
                        dialog.dismiss();
                        if(callback != null)
                            callback.onAccept();
                    } else {
                        // The dialog is dismissed first, which clears isActive before the trader
                        // dialog opens. The not-enough text can be overridden by the same per-boss
                        // window map used above.
                        dialog.dismiss();
                        String title = IslandGameController.getLocalizedStringById(R.string.itemBuying);
                        String text = IslandGameController.getLocalizedStringById(R.string.boss_not_enought_reource);
                        ServiceLocator.getUserProfile().getBossManager();
                        HashMap<String, Object> params = BossManager.getCustomWindows(boss);
                        if(null != params && params.containsKey("bettle_resource_window")) {
                            params = (HashMap<String, Object>)params.get("bettle_resource_window");
                            if (params.containsKey("battle_resource_not_enough_resource_text")) {
                                text = IslandGameController.getLocalizedString((String)params.get("battle_resource_not_enough_resource_text"));
                            }
                        }
                        // The map holds the full required count, not the shortfall. With 3 stored
                        // and 5 required, it maps the type to 5.
                        HashMap<String, Object> needResource = new HashMap<>();
                        needResource.put(resourceType, resourceCount);
                        String buttonBuyText = IslandGameController.getLocalizedStringById(R.string.buy_and_start);
                        TraderItemInfoDialog.show(needResource, text, resourceType, title, callback, buttonBuyText);
                    }
                }
            }
        });

        dialog.show();
    }

}
