/*
 * Shows a modal event dialog with six chests whose labels switch to a take state once the user
 * profile's amount of one resource reaches each chest's cost, together with a balance line, a
 * progress bar and a timer overlay. The static open method blocks a second dialog through the
 * shared isOpen flag and builds the instance inside a posted Runnable; the constructor reads the
 * params map, wires every view and registers two EventBus listeners. A close event dismisses the
 * dialog, and an update event hands its message to refresh, which re-reads the balance, restyles
 * the labels, moves the bar and marks bought chests, closing once all six ids are bought.
 * Dismissal removes both listeners, so an instance reacts to the bus only while it is shown.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class DonatPursuitDialog
{
    /**
     * Key of the resource whose amount gates the chests; every balance lookup uses it and each
     * chest click passes it on to DonatPursuitPackWindow.
     */
    private String resource;

    private Dialog dialog;
    private TimerOverlay timerWindow;

    private Button closeButton;

    private ProgressBar progressBar;

    private StrokedTextView finishedText;

    private TextView pointsText;

    private TextView chest1Price;
    private TextView chest2Price;
    private TextView chest3Price;
    private TextView chest4Price;
    private TextView chest5Price;
    private TextView chest6Price;

    private ImageView chest1Image;
    private ImageView chest2Image;
    private ImageView chest3Image;
    private ImageView chest4Image;
    private ImageView chest5Image;
    private ImageView chest6Image;

    /**
     * A cost stays 0 when no entry in params has that id, and a 0 cost counts as affordable for
     * any non-negative balance in both the price loop and updateChestButtons.
     */
    private int chest1Cost = 0;
    private int chest2Cost = 0;
    private int chest3Cost = 0;
    private int chest4Cost = 0;
    private int chest5Cost = 0;
    private int chest6Cost = 0;

    /**
     * Recounted from zero on every refresh that carries a "bought" list; reaching 6 closes the
     * dialog.
     */
    private int boughtCount = 0;

    /**
     * Static, so it is shared by every instance. open sets it before the dialog exists, which
     * makes calls made while one is pending or showing return early; close, cancel, dismiss and
     * the close event all clear it.
     */
    private static boolean isOpen = false;

    /**
     * Kept as fields so onDismiss can remove exactly these instances from the EventBus.
     */
    private EventListener closeAction;
    private EventListener updateAction;

    /**
     * Expects params to hold "resource", "title", "text" (HTML), "chests" (a list of at least six
     * maps with "id" and "cost") and optionally "bought"; a value of another type fails with
     * ClassCastException at its cast. open runs this inside a posted Runnable rather than on the
     * caller's stack.
     */
    public DonatPursuitDialog(long time, HashMap<String, Object> params)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.donatpursuit_view);
        // Dismissal is the single cleanup point: without removing the listeners, later update
        // events would keep calling refresh on the views of a dialog that is no longer shown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isOpen = false;
                EventBus.getInstance().removeListener(closeAction);
                EventBus.getInstance().removeListener(updateAction);
            }
        });
        // Only the flag is cleared here; an Android Dialog dismisses itself after cancel, so
        // listener removal still happens in onDismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isOpen = false;
            }
        });

        closeButton = (Button) dialog.findViewById(R.id.close_window);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        ((Button) dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Must be read before the balance lookup below and before refresh, since both query the
        // amount of this resource.
        resource = (String) params.get("resource");

        finishedText = (StrokedTextView) dialog.findViewById(R.id.finished_text);
        finishedText.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        // Matches the 0..100 scale updateProgress produces, where 100 is reached once the balance
        // is at or above the sixth cost.
        progressBar.setMax(100);

        StrokedTextView title = (StrokedTextView) dialog.findViewById(R.id.title);
        title.setText((String) params.get("title"));

        TextView text = (TextView) dialog.findViewById(R.id.event_description);
        text.setText(Html.fromHtml((String)params.get("text")));

        pointsText = (TextView) dialog.findViewById(R.id.points_text);
        // Read once for the initial labels; refresh and the update methods query it again, because
        // the balance can change while the dialog is open.
        long value = ServiceLocator.getUserProfile().getResourceManager().getResourceAmount(resource);
        pointsText.setText(String.format("%s %d", IslandGameController.getLocalizedStringById(R.string.youHaveTextText), value));

        ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>) params.get("chests");

        // Costs are matched by the "id" value, not by list position; ids outside 1..6 are ignored,
        // and a repeated id keeps the cost of its last entry.
        for(HashMap<String, Object> chest : chests) {
            switch(CommonUtils.toInt(chest.get("id"))) {
                case 1:
                    chest1Cost = CommonUtils.toInt(chest.get("cost"));
                    break;
                case 2:
                    chest2Cost = CommonUtils.toInt(chest.get("cost"));
                    break;
                case 3:
                    chest3Cost = CommonUtils.toInt(chest.get("cost"));
                    break;
                case 4:
                    chest4Cost = CommonUtils.toInt(chest.get("cost"));
                    break;
                case 5:
                    chest5Cost = CommonUtils.toInt(chest.get("cost"));
                    break;
                case 6:
                    chest6Cost = CommonUtils.toInt(chest.get("cost"));
                    break;
            }
        }


        chest1Price = (TextView) dialog.findViewById(R.id.chest1_price);
        chest2Price = (TextView) dialog.findViewById(R.id.chest2_price);
        chest3Price = (TextView) dialog.findViewById(R.id.chest3_price);
        chest4Price = (TextView) dialog.findViewById(R.id.chest4_price);
        chest5Price = (TextView) dialog.findViewById(R.id.chest5_price);
        chest6Price = (TextView) dialog.findViewById(R.id.chest6_price);


        // Index i in both arrays is chest id i+1; the costs array copies the values as they stand
        // after the loop above.
        int costs[] = { chest1Cost, chest2Cost, chest3Cost, chest4Cost, chest5Cost, chest6Cost };
        TextView prices[] = { chest1Price, chest2Price, chest3Price, chest4Price, chest5Price, chest6Price };

        // Открыт первый сундук с конца
        int firstOpened = -1;
        // Every label starts as "???" and shows its number only if the chest is affordable or lies
        // at most two slots after the last affordable one. With balance 50 and costs 10, 40, 100,
        // 200, 300, 500: ids 1 and 2 are affordable (firstOpened ends at 1), ids 3 and 4 show 100
        // and 200, ids 5 and 6 stay "???". With nothing affordable, firstOpened stays -1, so only
        // ids 1 and 2 show prices.
        for(int i=0; i<prices.length; i++) {
            // Подставляем ???
            prices[i].setText("???");

            // Affordable labels get their cost here, but updateChestButtons below replaces that
            // text with the take string, so only the prices of unaffordable chests stay visible.
            if(costs[i] <= value) {
                // Если можно открыть открываем
                prices[i].setText(String.valueOf(costs[i]));
                firstOpened = i;
            } else if((i-firstOpened) <= 2) {
                // Если до открываемого сундука осталось 2 или меньше
                prices[i].setText(String.valueOf(costs[i]));
            }
        }

        // Every label starts on the plain background; updateChestButtons then switches the
        // affordable ones to the full background.
        chest1Price.setBackgroundResource(R.drawable.score);
        chest2Price.setBackgroundResource(R.drawable.score);
        chest3Price.setBackgroundResource(R.drawable.score);
        chest4Price.setBackgroundResource(R.drawable.score);
        chest5Price.setBackgroundResource(R.drawable.score);
        chest6Price.setBackgroundResource(R.drawable.score);

        chest1Image = (ImageView) dialog.findViewById(R.id.chest1_image);
        chest2Image = (ImageView) dialog.findViewById(R.id.chest2_image);
        chest3Image = (ImageView) dialog.findViewById(R.id.chest3_image);
        chest4Image = (ImageView) dialog.findViewById(R.id.chest4_image);
        chest5Image = (ImageView) dialog.findViewById(R.id.chest5_image);
        chest6Image = (ImageView) dialog.findViewById(R.id.chest6_image);

        // Closed-state pictures in chest order; the click handlers and refresh use the matching
        // opened-state paths for the same index.
        String images[] = {
                "icons/chests/event_leatherchest_02.png",
                "icons/chests/event_woodenchest_02.png",
                "icons/chests/event_chest6_closed.png",
                "icons/chests/event_chest5_closed.png",
                "icons/chests/event_metalchest_02.png",
                "icons/chests/event_goldenchest_02.png"
        };

        ImageView imageViews[] = { chest1Image, chest2Image, chest3Image, chest4Image, chest5Image, chest6Image };

        for(int i=0; i<imageViews.length; i++) {
            Bitmap image = ServiceLocator.getAssetLoader().loadBitmap(images[i]);
            imageViews[i].setImageBitmap(image);
        }

        // Passing the whole params map lets refresh mark chests already bought when the dialog
        // opens; with null it only updates the balance, labels and progress.
        if(params.containsKey("bought")) {
            refresh(params);
        } else {
            refresh(null);
        }

        // Run directly so labels and bar carry real values as soon as the dialog is built,
        // whenever the Runnable posted by refresh happens to run.
        updateChestButtons();
        updateProgress();

        Button infoButton = (Button) dialog.findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the info window goes through close, which plays the click sound and
                // clears isOpen so open can show this dialog again later.
                DonatPursuitInfoWindow.show();

                close();
            }
        });

        ImageView eventIcon = (ImageView) dialog.findViewById(R.id.event_icon);
        eventIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitInfoWindow.show();

                close();
            }
        });

        // Here chests are taken by list position, unlike the cost loop, which matched them by
        // "id"; get(5) throws IndexOutOfBoundsException when the list has fewer than six entries.
        ArrayList<HashMap<String, Object>> chestsParams = (ArrayList<HashMap<String, Object>>) params.get("chests");
        final HashMap<String, Object> chest1Params = chestsParams.get(0);
        final HashMap<String, Object> chest2Params = chestsParams.get(1);
        final HashMap<String, Object> chest3Params = chestsParams.get(2);
        final HashMap<String, Object> chest4Params = chestsParams.get(3);
        final HashMap<String, Object> chest5Params = chestsParams.get(4);
        final HashMap<String, Object> chest6Params = chestsParams.get(5);

        chest1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chest's image and its price label open the same pack window with that chest's
                // map, the resource key and its opened-state picture; refresh turns both off with
                // setClickable(false) once the chest is bought.
                DonatPursuitPackWindow.showOnce(chest1Params, resource, "icons/chests/event_leatherchest_01.png");
            }
        });

        chest2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest2Params, resource, "icons/chests/event_woodenchest_01.png");
            }
        });

        chest3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest3Params, resource, "icons/chests/event_chest6_opened.png");
            }
        });

        chest4Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest4Params, resource, "icons/chests/event_chest5_opened.png");
            }
        });

        chest5Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest5Params, resource, "icons/chests/event_metalchest_01.png");
            }
        });

        chest6Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest6Params, resource, "icons/chests/event_goldenchest_01.png");
            }
        });

        chest1Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest1Params, resource, "icons/chests/event_leatherchest_01.png");
            }
        });

        chest2Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest2Params, resource, "icons/chests/event_woodenchest_01.png");
            }
        });

        chest3Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest3Params, resource, "icons/chests/event_chest6_opened.png");
            }
        });

        chest4Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest4Params, resource, "icons/chests/event_chest5_opened.png");
            }
        });

        chest5Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest5Params, resource, "icons/chests/event_metalchest_01.png");
            }
        });

        chest6Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonatPursuitPackWindow.showOnce(chest6Params, resource, "icons/chests/event_goldenchest_01.png");
            }
        });

        // Clears the flag and dismisses without the click sound that close plays; dismissal then
        // runs onDismiss, which removes both listeners.
        closeAction = new EventListener("ActionCloseDonatPursuit") {
            @Override
            public void onEvent(Object sender, Object message) {
                isOpen = false;
                dialog.dismiss();
            }
        };

        // The message goes to refresh unchanged, so it must be null or a HashMap; any other object
        // fails with ClassCastException inside the posted Runnable.
        updateAction = new EventListener("ActionUpdateDonatPursuitWindow") {
            @Override
            public void onEvent(Object sender, Object message) {
                refresh(message);
            }
        };

        // Both listeners are registered for every dialog instance built and removed when it is
        // dismissed.
        EventBus.getInstance().addListener(closeAction);
        EventBus.getInstance().addListener(updateAction);

        // The time value given to open reaches the dialog only through this overlay.
        timerWindow = new TimerOverlay(dialog, time, Color.argb(255, 255, 255, 0), 15, null, false, true, false);

        // Called last, so every view, click handler and bus listener is in place before the dialog
        // becomes visible.
        dialog.show();
    }

    /**
     * The flag is checked and set before posting, so two calls in a row produce one dialog even
     * though construction happens later in the posted Runnable.
     */
    public static void open(final long time, final HashMap<String, Object> params) {
        if (isOpen) {
            return;
        }

        isOpen = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new DonatPursuitDialog(time, params);
            }
        });
    }

    /**
     * Dismissing triggers onDismiss, which removes the listeners and clears isOpen; the assignment
     * after it clears the flag again.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
        isOpen = false;
    }

    /**
     * The work is posted as a Runnable instead of running on the caller's stack; data is either
     * null or a map that may hold a "bought" list of chest ids.
     */
    public void refresh(final Object data) {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                // Read again because purchases change the balance between refreshes.
                long value = ServiceLocator.getUserProfile().getResourceManager().getResourceAmount(resource);
                String resStr = String.format("%s %d", IslandGameController.getLocalizedStringById(R.string.youHaveTextText), value);
                pointsText.setText(resStr);

                // Runs before the bought marking so that bought chests end with the done text at
                // size 17 instead of the take text at size 11 these methods set for affordable
                // chests.
                updateChestButtons();
                updateProgress();

                // Casting null succeeds, so the null check can come after; a non-map message
                // throws here.
                HashMap<String, Object> params = (HashMap<String, Object>) data;
                if(data != null && params.containsKey("bought")) {
                    // contains compares with boxed Integer values, so ids stored as Long or
                    // another numeric type would not match and the chest would stay unmarked.
                    ArrayList<Integer> bought = (ArrayList<Integer>) params.get("bought");
                    // Reset so the count reflects only this message; because each id is tested
                    // once with contains, a duplicate id in the list still counts once.
                    boughtCount = 0;

                    // A bought chest shows the done mark on the full background, and both its
                    // label and image stop reacting to clicks, so its pack window can no longer be
                    // opened from here.
                    if(bought.contains(1)) {
                        chest1Price.setText(R.string.done_spec_char);
                        chest1Price.setBackgroundResource(R.drawable.score_full);
                        chest1Price.setClickable(false);
                        chest1Price.setTextSize(17);

                        chest1Image.setClickable(false);
                        Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_leatherchest_01.png");
                        // If the opened picture fails to load, the closed one set in the
                        // constructor stays in place.
                        if(bm != null) {
                            chest1Image.setImageBitmap(bm);
                        }
                        boughtCount++;
                    }

                    if(bought.contains(2)) {
                        chest2Price.setText(R.string.done_spec_char);
                        chest2Price.setBackgroundResource(R.drawable.score_full);
                        chest2Price.setClickable(false);
                        chest2Price.setTextSize(17);

                        chest2Image.setClickable(false);
                        Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_woodenchest_01.png");
                        if(bm != null) {
                            chest2Image.setImageBitmap(bm);
                        }
                        boughtCount++;
                    }

                    if(bought.contains(3)) {
                        chest3Price.setText(R.string.done_spec_char);
                        chest3Price.setBackgroundResource(R.drawable.score_full);
                        chest3Price.setClickable(false);
                        chest3Price.setTextSize(17);

                        chest3Image.setClickable(false);
                        Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_chest6_opened.png");
                        if(bm != null) {
                            chest3Image.setImageBitmap(bm);
                        }
                        boughtCount++;
                    }

                    if(bought.contains(4)) {
                        chest4Price.setText(R.string.done_spec_char);
                        chest4Price.setBackgroundResource(R.drawable.score_full);
                        chest4Price.setClickable(false);
                        chest4Price.setTextSize(17);

                        chest4Image.setClickable(false);
                        Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_chest5_opened.png");
                        if(bm != null) {
                            chest4Image.setImageBitmap(bm);
                        }
                        boughtCount++;
                    }

                    if(bought.contains(5)) {
                        chest5Price.setText(R.string.done_spec_char);
                        chest5Price.setBackgroundResource(R.drawable.score_full);
                        chest5Price.setClickable(false);
                        chest5Price.setTextSize(17);

                        chest5Image.setClickable(false);
                        Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_metalchest_01.png");
                        if(bm != null) {
                            chest5Image.setImageBitmap(bm);
                        }
                        boughtCount++;
                    }

                    if(bought.contains(6)) {
                        chest6Price.setText(R.string.done_spec_char);
                        chest6Price.setBackgroundResource(R.drawable.score_full);
                        chest6Price.setClickable(false);
                        chest6Price.setTextSize(17);

                        chest6Image.setClickable(false);
                        Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_goldenchest_01.png");
                        if(bm != null) {
                            chest6Image.setImageBitmap(bm);
                        }
                        boughtCount++;
                    }

                    // Only when all six ids 1..6 are in the list; close plays the click sound,
                    // dismisses and clears isOpen.
                    if(boughtCount == 6) {
                        close();
                    }
                }
            }
        });
    }

    /**
     * Uses the same rule as the constructor's price loop, balance at or above cost, to choose
     * between the highlighted take state and the plain state.
     */
    private void updateChestButtons() {
        long value = ServiceLocator.getUserProfile().getResourceManager().getResourceAmount(resource);

        // Affordable example: balance 120 and cost 100 give the full background, white text with a
        // black shadow of radius 2 and the take string at size 11.
        if (value >= chest1Cost) {
            chest1Price.setBackgroundResource(R.drawable.score_full);
            chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest1Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            chest1Price.setText(R.string.soc_action_take);
            chest1Price.setTextSize(11);
        } else {
            // Only the styling is reset here; the text keeps whatever was set before, such as the
            // price, "???" or the take string from an earlier call.
            chest1Price.setBackgroundResource(R.drawable.score);
            chest1Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest1Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (value >= chest2Cost) {
            chest2Price.setBackgroundResource(R.drawable.score_full);
            chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest2Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            chest2Price.setText(R.string.soc_action_take);
            chest2Price.setTextSize(11);
        } else {
            chest2Price.setBackgroundResource(R.drawable.score);
            chest2Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest2Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (value >= chest3Cost) {
            chest3Price.setBackgroundResource(R.drawable.score_full);
            chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest3Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            chest3Price.setText(R.string.soc_action_take);
            chest3Price.setTextSize(11);
        } else {
            chest3Price.setBackgroundResource(R.drawable.score);
            chest3Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest3Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (value >= chest4Cost) {
            chest4Price.setBackgroundResource(R.drawable.score_full);
            chest4Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest4Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            chest4Price.setText(R.string.soc_action_take);
            chest4Price.setTextSize(11);
        } else {
            chest4Price.setBackgroundResource(R.drawable.score);
            chest4Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest4Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (value >= chest5Cost) {
            chest5Price.setBackgroundResource(R.drawable.score_full);
            chest5Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest5Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            chest5Price.setText(R.string.soc_action_take);
            chest5Price.setTextSize(11);
        } else {
            chest5Price.setBackgroundResource(R.drawable.score);
            chest5Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest5Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (value >= chest6Cost) {
            chest6Price.setBackgroundResource(R.drawable.score_full);
            chest6Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest6Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            chest6Price.setText(R.string.soc_action_take);
            chest6Price.setTextSize(11);
        } else {
            chest6Price.setBackgroundResource(R.drawable.score);
            chest6Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest6Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * Maps the balance onto the 0..100 bar in separate bands, one per gap between consecutive
     * costs, so the bar jumps between bands rather than moving evenly.
     */
    private void updateProgress() {
        long value = ServiceLocator.getUserProfile().getResourceManager().getResourceAmount(resource);

        double progress = 0;

        // The balance is converted to double so every division is floating point; an int cost
        // promoted in the division never throws, and a zero divisor yields NaN or Infinity instead
        // of an exception.
        double dValue = value;

        // Example with costs 100 and 300: balance 100 gives 100/100*2 = 2, balance 101 gives 15 +
        // 1/200*4 = 15.02, and balance 200 gives 15 + 100/200*4 = 17. The fifth band uses a strict
        // less-than, so a balance equal to the sixth cost lands on 100.
        if (dValue <= chest1Cost) {
            // Progress 0 - 2
            progress = (dValue / chest1Cost) * 2;
        } else if (dValue > chest1Cost && dValue <= chest2Cost) {
            // Progress 15 - 19
            progress = 15 + ((dValue - chest1Cost)/(chest2Cost - chest1Cost) * 4);
        } else if (dValue > chest2Cost && dValue <= chest3Cost) {
            // Progress 31 - 35
            progress = 31 + ((dValue - chest2Cost)/(chest3Cost - chest2Cost) * 4);
        } else if (dValue > chest3Cost && dValue <= chest4Cost) {
            // Progress 48 - 51
            progress = 48.0 + ((dValue - chest3Cost)/(chest4Cost - chest3Cost) * 3.0);
        } else if (dValue > chest4Cost && dValue <= chest5Cost) {
            // Progress 64 - 67
            progress = 64 + ((dValue - chest4Cost)/(chest5Cost - chest4Cost) * 3);
        } else if (dValue > chest5Cost && dValue < chest6Cost) {
            // Progress 80 - 84
            progress = 80 + ((dValue - chest5Cost)/(chest6Cost - chest5Cost) * 4);
        } else if (dValue >= chest6Cost) {
            // Progress 100
            progress = 100;
        }

        // The cast truncates toward zero, so 17.9 shows as 17; a NaN from a zero divisor casts to
        // 0.
        progressBar.setProgress((int) progress);
    }

}
