/*
 * Shows a guessing dialog. The player reads hints, then spends one unit of a listed resource to
 * guess which one is the secret resource. The static show method blocks a second window with
 * isShowing and builds the window inside a Runnable passed to post. The constructor draws the
 * secret resource from params' guessedResources, shows a first hint and adds one row per resource
 * through createResourceView. pickHint draws later hints from params' hints map, from resources
 * other than the secret one. Dismissing the dialog clears isShowing and reports the outcome
 * through DrinkCallback, based on guessedRight.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.h.c;

public class LeprechaunDrinkWindow {

    /**
     * Receives one outcome from the dismiss listener: onCorrect or onWrong after a confirmed
     * guess, or onCancel when the dialog closed without one.
     */
    public interface DrinkCallback {
        void onCorrect();
        void onWrong();
        void onCancel();
    }

    private HashMap<String, Object> params;
    /**
     * Resources whose hints may still be drawn. The secret resource is taken out of this pool,
     * each shown hint removes the resource it came from, and pickHint refills the pool once it is
     * empty.
     */
    private ArrayList<String> remainingResources;
    /**
     * Three states: null until a guess is confirmed, then true or false. The dismiss listener
     * turns it into a callback.
     */
    private Boolean guessedRight = null;
    /**
     * Counts presses of the hint button and is compared with freeHints to decide when a hint
     * starts costing energy.
     */
    private int clickCount = 0;

    /**
     * Static, so it guards every instance. It is set before the window is built and cleared only
     * in the dismiss listener, so show calls made in between return without effect.
     */
    private static boolean isShowing = false;
    public static void show(final HashMap<String, Object> params, final DrinkCallback callback) {
        if (!isShowing) {
            isShowing = true;
        } else {
            return;
        }

        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new LeprechaunDrinkWindow(params, callback);
            }
        });
    }

    /**
     * The secret answer. The constructor assigns it once by a random draw from remainingResources.
     */
    private String correctResource = "";
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    private LeprechaunDrinkWindow(final HashMap<String, Object> params, final DrinkCallback callback) {
        dialog.setContentView(R.layout.lepre_drink_view);
        this.params = params;
        remainingResources = new ArrayList<String>();
        // The pool is a copy, so removing entries leaves params' list intact. That list is used
        // again to build rows and to refill the pool.
        remainingResources.addAll((ArrayList<String>) this.params.get("guessedResources"));
        try {
            ImageView imageView = (ImageView) dialog.findViewById(R.id.npcAvatarView);
            ImageView imageView2 = (ImageView) dialog.findViewById(R.id.npcGlassView);
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("avatarLeprechaun.png");
            Bitmap bitmap2 = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            imageView2.setImageBitmap(bitmap2);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Random r = new Random();

        final TextView hintTextView = (TextView) dialog.findViewById(R.id.textView2);
        final Button hintButton = (Button) dialog.findViewById(R.id.hintButton);

        //ピックアップしたリソースをコレクションから除外
        int ix = r.nextInt(remainingResources.size());
        // guessedResources needs at least two entries: one becomes the answer and one must stay
        // for the first hint draw, because nextInt rejects a bound of zero.
        correctResource = remainingResources.get(ix);
        remainingResources.remove(ix);

        //かぶらないヒントを選出
        int ixRes = r.nextInt(remainingResources.size());
        // hints maps each resource name to its list of hint keys. Every resource that can be drawn
        // needs an entry with at least one hint.
        String tmpRes = (String) remainingResources.get(ixRes);
        ArrayList<String> tmpHList = (ArrayList<String>) ((HashMap<String, Object>) this.params.get("hints")).get(tmpRes);
        int ixHint = r.nextInt(tmpHList.size());

        String pickedHint = (String) tmpHList.get(ixHint);
        ArrayList<String> tmpCHList = (ArrayList<String>) ((HashMap<String, Object>) this.params.get("hints")).get(correctResource);
        //正解のヒントと被ってないか確認
        //被っていたら・・・再抽選
        if (tmpCHList.contains(pickedHint)) {
            // A hint that also appears in the secret resource's list is not used, and pickHint
            // draws a replacement. In this branch the first drawn resource stays in the pool.
            // Otherwise that resource is removed, so its hints are not drawn again until the pool
            // is refilled.
            pickedHint = pickHint();
        } else {
            remainingResources.remove(ixRes);
        }
        hintTextView.setText(IslandGameController.getLocalizedString(pickedHint));
        final int freeHints = CommonUtils.toInt(this.params.get("freeHints"));
        final int hintEnergy = CommonUtils.toInt(this.params.get("hintEnergy"));
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // Example with freeHints = 2: the first press is free. The second press is still
                // free but switches the button to the energy display. The third and every later
                // press tries to spend hintEnergy.
                if (clickCount >= freeHints) {
                    hintButton.setText("");
                    dialog.findViewById(R.id.energyView).setVisibility(View.VISIBLE);
                    TextView tv = (TextView) dialog.findViewById(R.id.textView6);
                    tv.setText("-1");
                }
                // A paid hint is shown only if canChangeEnergy allows the deduction. Otherwise the
                // not-enough-energy window opens and the hint stays the same, though clickCount
                // has still gone up.
                if (clickCount > freeHints) {
                    //エナジーを消費する
                    if (ServiceLocator.getUserProfile().canChangeEnergy(-hintEnergy)) {
                        ServiceLocator.getUserProfile().changeEnergy(-hintEnergy);
                        hintTextView.setText(IslandGameController.getLocalizedString(pickHint()));
                    } else {
                        WindowUtils.showNotEnoughEnergy();
                    }
                } else {
                    //無料でヒントを出す
                    hintTextView.setText(IslandGameController.getLocalizedString(pickHint()));
                }
            }
        });
        LinearLayout resourceLayout = (LinearLayout) dialog.findViewById(R.id.resLayout);
        // One row per entry of params' list, including the secret resource, in that list's order.
        for (int i = 0; i < ((ArrayList<Object>) this.params.get("guessedResources")).size(); i++) {
            View tmpView = createResourceView(((ArrayList<Object>) this.params.get("guessedResources")).get(i));
            resourceLayout.addView(tmpView);
        }
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here leaves guessedRight null, so the dismiss listener reports onCancel.
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether from the close button, a cancel of the dialog
                // or a confirmed guess. This frees show for the next window.
                isShowing = false;
                if (guessedRight == null) {
                    callback.onCancel();
                    return;
                }
                if (guessedRight) {
                    callback.onCorrect();
                } else if(!guessedRight) {
                    callback.onWrong();
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds one tappable row showing the resource's name, the player's current count and its
     * icon. Tapping a resource the player has none of opens a resource dialog, and the rows are
     * rebuilt after resources change. Tapping one they own asks for confirmation, then spends one
     * unit, records whether it is the secret resource and dismisses the window, which fires the
     * callback.
     */
    private View createResourceView(Object res) {
        final String resName = String.valueOf(res);
        LayoutInflater vi = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rowView = (RelativeLayout) vi.inflate(R.layout.lepre_drink_res_view, null, false);

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        ImageView icon = (ImageView) rowView.findViewById(R.id.imageView3);
        TextView countText = (TextView) rowView.findViewById(R.id.countTextView);
        TextView resNameText = (TextView) rowView.findViewById(R.id.resNameTextView);
        resNameText.setText(resourceManager.getResourceName(resName));
        countText.setText(String.valueOf(resourceManager.getResourceCount(resName)));
        Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getIconName(resName));
        // If the bitmap fails to load, the row keeps the layout's default image.
        if (bmp != null) icon.setImageBitmap(bmp);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                // The count is read again at tap time, so changes made after the row was built are
                // taken into account.
                if (resourceManager.getResourceCount(resName) <= 0) {
                    ResourceDialogLauncher.showWithOptions(resName, GameConfig.getResourceInfo(resName), 1, 100, 2, new ResourceDialogLauncher.ResourceDialogCallback() {
                        @Override
                        public void onResourcesChanged() {
                            // Every row is recreated from params so the counts shown match the new
                            // amounts.
                            LinearLayout resourceLayout = (LinearLayout) dialog.findViewById(R.id.resLayout);
                            resourceLayout.removeAllViews();
                            for (int i = 0; i < ((ArrayList<Object>) params.get("guessedResources")).size(); i++) {
                                View tmpView = createResourceView(((ArrayList<Object>) params.get("guessedResources")).get(i));
                                resourceLayout.addView(tmpView);
                            }
                        }
                    });
                } else {
                    ImageTextDialog.ButtonCallback resourceOkButton = new ImageTextDialog.ButtonCallback() {
                        @Override
                        public void onPressed() {
                            // The unit is spent before the comparison, so a wrong guess costs one
                            // unit as well.
                            ServiceLocator.getUserProfile().getResourceManager().spendResource(resName, 1L);
                            //勝負する
                            guessedRight = resName.equals(correctResource);
                            dialog.dismiss();
                        }
                    };
                    String title = IslandGameController.getLocalizedStringById(R.string.are_you_sure);
                    String resTitle = ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(resName);
                    String ok = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                    String cancel = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
                    String buying = IslandGameController.getLocalizedStringById(R.string.lepre_drink_sure_text);
                    String resIcon = ServiceLocator.getUserProfile().getResourceManager().getImageName(resName);
                    ImageTextDialog.show(title, resTitle, ok, resourceOkButton, cancel, null, null, buying, ServiceLocator.getAssetLoader().loadBitmap("icons/" + resIcon));
                }
            }
        });
        return rowView;
    }

    /**
     * Returns a hint from a resource other than the secret one, skipping hints the secret resource
     * also has. Each call removes the drawn resource from the pool. Example: with the secret S and
     * pool [A, B], a call draws A and returns A's hint; the next call draws B; the call after that
     * finds the pool empty and refills it to [A, B].
     */
    private String pickHint() {
        Random r = new Random();
        // Refill from the full list minus the answer, so hints cycle through the other resources
        // again.
        if (remainingResources.isEmpty()) {
            remainingResources.addAll((ArrayList<String>) params.get("guessedResources"));
            remainingResources.remove(correctResource);
        }
        // Keeps the answer out of the pool. remove(Object) drops only the first match.
        if (remainingResources.contains(correctResource)) {
            remainingResources.remove(correctResource);
        }
        //かぶらないヒントを選出
        int ixRes = r.nextInt(remainingResources.size());
        String tmpRes = (String) remainingResources.get(ixRes);
        ArrayList<String> tmpHList = (ArrayList<String>) ((HashMap<String, Object>) this.params.get("hints")).get(tmpRes);
        int ixHint = r.nextInt(tmpHList.size());

        String pickedHint = (String) tmpHList.get(ixHint);
        ArrayList<String> tmpCHList = (ArrayList<String>) ((HashMap<String, Object>) this.params.get("hints")).get(correctResource);
        //正解のヒントと被ってないか確認
        //被っていたら・・・再抽選
        if (tmpCHList.contains(pickedHint)) {
            // The clashing resource is dropped before recursing, so each retry draws from a
            // smaller pool until the pool empties and is refilled.
            remainingResources.remove(ixRes);
            pickedHint = pickHint();
        } else {
            remainingResources.remove(ixRes);
        }
        return pickedHint;
    }

}
