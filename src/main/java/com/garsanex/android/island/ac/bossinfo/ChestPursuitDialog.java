/*
 * Builds and runs a popup for one chest-pursuit event. It finds the event by id in the item
 * repository, reads the title, texts, points currency, style and four chest definitions from a
 * params map, and shows each chest's cost, closed or opened icon, and a progress bar driven by the
 * player's point balance. The static show method is the entry point: it guards with a shared
 * isOpen flag and builds the dialog inside a posted runnable. Later refreshes go through
 * updateWindow, called by the constructor or by an event-bus listener; each refresh re-reads
 * points, restyles prices, redraws progress and marks bought chests. Once all four chests are
 * marked bought, the event's status becomes 4, and the close button then asks for confirmation and
 * completes the event through the repository.
 */
package com.garsanex.android.island.ac.bossinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.TimerOverlay;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance owns one Dialog and the views found in it. The four chests are kept in parallel
 * numbered fields, so any change to one chest's handling must be made in all four places.
 */
public class ChestPursuitDialog {
    /**
     * Shared by all instances. It is true from the moment show accepts a request until the dialog
     * closes or fails to appear, and show ignores requests while it is set.
     */
    private static boolean isOpen = false;
    private Dialog dialog;

    private EventListener closeAction;
    private EventListener updateAction;
    /**
     * The repository event whose id matches the constructor's eventId. When none matches, the
     * constructor builds nothing and the dialog is never shown. Its status drives the buttons: at
     * 4 the close button becomes a complete-event action, and the info views react only at 0.
     */
    private GameEvent event;
    /**
     * Kept so updateWindow can hide the timer once all four chests are bought.
     */
    private TimerOverlay window;
    private HashMap<String, Object> params;


    /**
     * Chest costs in pursuit points, filled from the chests list by id. A chest id absent from the
     * list keeps 0, which updatePriceStyles then always treats as affordable.
     */
    private int chest1Cost = 0;
    private int chest2Cost = 0;
    private int chest3Cost = 0;
    private int chest4Cost = 0;

    /**
     * Asset paths under icons/chests/. When either icon name is missing for a chest, both fall
     * back to that chest's default pair.
     */
    private String chest1ClosedIcon;
    private String chest1OpenedIcon;
    private String chest2ClosedIcon;
    private String chest2OpenedIcon;
    private String chest3ClosedIcon;
    private String chest3OpenedIcon;
    private String chest4ClosedIcon;
    private String chest4OpenedIcon;
    private Button closeButton;
    private TextView chest1Price;
    private TextView chest2Price;
    private TextView chest3Price;
    private TextView chest4Price;

    private StrokedTextView finishedText;

    private ProgressBar progressBar;
    /**
     * Key of the point balance in the user profile. It is also compared with incoming update data,
     * so updates for a different points id never mark chests bought.
     */
    private String pointsId;
    private String pointsName;

    private TextView pointsText;

    /**
     * Recounted from zero on every update that carries a matching bought list, so it reflects only
     * that list, not a running total.
     */
    private int boughtCount = 0;
    private ImageView chest1Image;
    private ImageView chest2Image;
    private ImageView chest3Image;
    private ImageView chest4Image;

    /**
     * Read from the hide_progress_bar param. When true, the bar is hidden and updateProgress does
     * nothing.
     */
    private boolean hideProgressBar = false;

    public ChestPursuitDialog(long remainingTime, final HashMap<String, Object> params, final int eventId) {
        // Every findViewById below assumes its id exists in the chestpursuit_view layout.
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.chestpursuit_view);

        this.params = params;

        // The value must be a Boolean. It is unboxed, so a null stored under this key would throw.
        if (this.params.containsKey("hide_progress_bar")) {
            hideProgressBar = (Boolean) this.params.get("hide_progress_bar");
        }

        // If several events share eventId, the loop keeps the last one.
        final ArrayList<GameEvent> events = ServiceLocator.getItemRepository().getEventsByType("chestPursuit", true);
        for (GameEvent e : events) {
            if (e.getEventId() == eventId) {
                event = e;
            }
        }

        if (event != null) {

            // Removing both listeners on dismiss stops the event bus from calling into a closed
            // dialog. Android's Dialog.cancel also ends in dismiss, so this runs on back-press
            // too.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isOpen = false;
                    EventBus.getInstance().removeListener(closeAction);
                    EventBus.getInstance().removeListener(updateAction);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    isOpen = false;
                }
            });

            closeButton = (Button) dialog.findViewById(R.id.close_window);

            // The choice is made at click time. Status 4, whether set by updateWindow after every
            // chest is bought or already stored on the event, routes through confirmCompleteEvent;
            // any other status simply closes.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (event != null) {
                        if (event.getStatus() == 4) {
                            confirmCompleteEvent();
                        } else {
                            closeWindow();
                        }
                    } else {
                        closeWindow();
                    }

                }
            });

            // This second button always closes, without the completion check.
            Button button = (Button) dialog.findViewById(R.id.button_close);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWindow();
                }
            });

            // Stays hidden until updateWindow sees all four chests bought.
            finishedText = (StrokedTextView) dialog.findViewById(R.id.finished_text);
            finishedText.setVisibility(View.INVISIBLE);

            progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
            // A max of 100 matches the percentage scale that updateProgress produces.
            progressBar.setMax(100);

            // With the bar hidden, its background goes too and palms_image takes its place.
            if (hideProgressBar) {
                progressBar.setVisibility(View.GONE);
                ((ImageView) dialog.findViewById(R.id.progress_bg)).setVisibility(View.GONE);
                ((ImageView) dialog.findViewById(R.id.palms_image)).setVisibility(View.VISIBLE);
            }

            StrokedTextView title = (StrokedTextView) dialog.findViewById(R.id.title);
            title.setText((String) this.params.get("title"));

            TextView eventTextDescription = (TextView) dialog.findViewById(R.id.event_description);
            eventTextDescription.setText((String) this.params.get("text"));

            // points_name_2 is the display name inserted, together with the balance, into the
            // pursuitpoint_got2 string.
            pointsId = (String) this.params.get("points_id");
            pointsName = (String) this.params.get("points_name_2");

            pointsText = (TextView) dialog.findViewById(R.id.points_text);
            pointsText.setText(String.format(IslandGameController.getLocalizedString("pursuitpoint_got2"), ServiceLocator.getUserProfile().getPoints(pointsId), pointsName));

            ImageView pointsImage = (ImageView) dialog.findViewById(R.id.points_image);

            Bitmap bm;

            // A non-empty style picks pursuit_<style>.png, so style "gold" loads pursuit_gold.png.
            // A missing or empty style falls back to pursuit_diamond.png. If loading returns null,
            // the layout's image stays in place.
            if (this.params.containsKey("style") && !this.params.get("style").equals("")) {

                String style = (String) this.params.get("style");

                bm = ServiceLocator.getAssetLoader().loadBitmap(String.format("pursuit_%s.png", style));
            } else {

                bm = ServiceLocator.getAssetLoader().loadBitmap("pursuit_diamond.png");

            }

            if (bm != null) {
                pointsImage.setImageBitmap(bm);
            }


            // Each entry needs id and cost. Both are parsed through String.valueOf, so a missing
            // value becomes "null" and parseInt throws. Ids other than 1 to 4 are skipped.
            ArrayList<HashMap<String, Object>> chestsParams = (ArrayList<HashMap<String, Object>>) this.params.get("chests");

            for (HashMap<String, Object> p : chestsParams) {

                int chest_id = Integer.parseInt(String.valueOf(p.get("id")));
                String closed_icon = (String) p.get("icon_closed");
                String opened_icon = (String) p.get("icon_opened");
                switch (chest_id) {
                    case 1:
                        chest1Cost = Integer.parseInt(String.valueOf(p.get("cost")));
                        if (closed_icon != null && opened_icon != null) {
                            chest1ClosedIcon = "icons/chests/" + closed_icon;
                            chest1OpenedIcon = "icons/chests/" + opened_icon;
                        } else {
                            chest1ClosedIcon = "icons/chests/event_leatherchest_02.png";
                            chest1OpenedIcon = "icons/chests/event_leatherchest_01.png";
                        }
                        break;
                    case 2:
                        chest2Cost = Integer.parseInt(String.valueOf(p.get("cost")));
                        if (closed_icon != null && opened_icon != null) {
                            chest2ClosedIcon = "icons/chests/" + closed_icon;
                            chest2OpenedIcon = "icons/chests/" + opened_icon;
                        } else {
                            chest2ClosedIcon = "icons/chests/event_woodenchest_02.png";
                            chest2OpenedIcon = "icons/chests/event_woodenchest_01.png";
                        }
                        break;
                    case 3:
                        chest3Cost = Integer.parseInt(String.valueOf(p.get("cost")));
                        if (closed_icon != null && opened_icon != null) {
                            chest3ClosedIcon = "icons/chests/" + closed_icon;
                            chest3OpenedIcon = "icons/chests/" + opened_icon;
                        } else {
                            chest3ClosedIcon = "icons/chests/event_metalchest_02.png";
                            chest3OpenedIcon = "icons/chests/event_metalchest_01.png";
                        }
                        break;
                    case 4:
                        chest4Cost = Integer.parseInt(String.valueOf(p.get("cost")));
                        if (closed_icon != null && opened_icon != null) {
                            chest4ClosedIcon = "icons/chests/" + closed_icon;
                            chest4OpenedIcon = "icons/chests/" + opened_icon;
                        } else {
                            chest4ClosedIcon = "icons/chests/event_goldenchest_02.png";
                            chest4OpenedIcon = "icons/chests/event_goldenchest_01.png";
                        }
                        break;
                }
            }

            // Every price label starts on the plain score background; updatePriceStyles below
            // switches affordable ones to score_full.
            chest1Price = (TextView) dialog.findViewById(R.id.chest1_price);
            chest2Price = (TextView) dialog.findViewById(R.id.chest2_price);
            chest3Price = (TextView) dialog.findViewById(R.id.chest3_price);
            chest4Price = (TextView) dialog.findViewById(R.id.chest4_price);

            chest1Price.setText(String.valueOf(chest1Cost));
            chest2Price.setText(String.valueOf(chest2Cost));
            chest3Price.setText(String.valueOf(chest3Cost));
            chest4Price.setText(String.valueOf(chest4Cost));

            chest1Price.setBackgroundResource(R.drawable.score);
            chest2Price.setBackgroundResource(R.drawable.score);
            chest3Price.setBackgroundResource(R.drawable.score);
            chest4Price.setBackgroundResource(R.drawable.score);

            chest1Image = (ImageView) dialog.findViewById(R.id.chest1_image);
            chest2Image = (ImageView) dialog.findViewById(R.id.chest2_image);
            chest3Image = (ImageView) dialog.findViewById(R.id.chest3_image);
            chest4Image = (ImageView) dialog.findViewById(R.id.chest4_image);

            // Every chest starts closed. Opened icons are loaded only when updateWindow finds the
            // chest in a bought list.
            Bitmap chest1ClosedImage = ServiceLocator.getAssetLoader().loadBitmap(chest1ClosedIcon);
            Bitmap chest2ClosedImage = ServiceLocator.getAssetLoader().loadBitmap(chest2ClosedIcon);
            Bitmap chest3ClosedImage = ServiceLocator.getAssetLoader().loadBitmap(chest3ClosedIcon);
            Bitmap chest4ClosedImage = ServiceLocator.getAssetLoader().loadBitmap(chest4ClosedIcon);

            if (chest1ClosedImage != null) {
                chest1Image.setImageBitmap(chest1ClosedImage);
            }
            if (chest2ClosedImage != null) {
                chest2Image.setImageBitmap(chest2ClosedImage);
            }
            if (chest3ClosedImage != null) {
                chest3Image.setImageBitmap(chest3ClosedImage);
            }
            if (chest4ClosedImage != null) {
                chest4Image.setImageBitmap(chest4ClosedImage);
            }

            // The params map itself can carry a bought list, together with points_id, so a window
            // opened after purchases shows them at once. Otherwise null refreshes only points and
            // styling.
            if (this.params.containsKey("bought")) {

                updateWindow(this.params);
            } else {
                updateWindow(null);
            }

            // updateWindow only queues its work, so these direct calls style the prices and the
            // bar before dialog.show. The queued run repeats them and then applies any bought
            // marks over that styling.
            updatePriceStyles();
            updateProgress();

            Button info = (Button) dialog.findViewById(R.id.info);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The buildings dialog opens only while the event status is 0; the same check
                    // guards the event icon below.
                    if (event != null && event.getStatus() == 0) {
                        ChestPursuitBuildingsDialog.showDialog(params, eventId);
                    }
                }
            });

            ImageView eventIcon = (ImageView) dialog.findViewById(R.id.event_icon);

            // The event icon is replaced only when a style is set. Unlike the points image, the
            // loaded bitmap is applied even if it is null.
            if (this.params.containsKey("style") && !this.params.get("style").equals("")) {
                String style = (String) this.params.get("style");

                Bitmap iconImage = ServiceLocator.getAssetLoader().loadBitmap(String.format("event_icon_%s.png", style));

                eventIcon.setImageBitmap(iconImage);
            }

            eventIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (event != null && event.getStatus() == 0) {
                        ChestPursuitBuildingsDialog.showDialog(params, eventId);
                    }
                }
            });

            // This reads the same chests list again, but by position. It needs at least four
            // entries, and the click handlers use entry 0 for chest 1 through entry 3 for chest 4.
            // Costs and icons above were matched by id, so the list must be in id order for the
            // two to agree.
            final ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) this.params.get("chests");

            final HashMap<String, Object> chest1Params = list.get(0);
            final HashMap<String, Object> chest2Params = list.get(1);
            final HashMap<String, Object> chest3Params = list.get(2);
            final HashMap<String, Object> chest4Params = list.get(3);

            // Like the costs above, this goes through String.valueOf, so chest 4's "cost" may be
            // stored as either a number or a String.
            final int buyPointsCost = Integer.parseInt(String.valueOf(chest4Params.get("cost")));

            Button buyPoints = (Button) dialog.findViewById(R.id.buy_points);
            buyPoints.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyPoints(buyPointsCost);
                }
            });

            // Tapping a chest image or its price opens the pack dialog with that chest's params
            // and opened icon. updateWindow turns off clicks on both views once the chest is
            // bought.
            chest1Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest1Params, event, chest1OpenedIcon);
                }
            });

            chest2Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest2Params, event, chest2OpenedIcon);
                }
            });

            chest3Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest3Params, event, chest3OpenedIcon);
                }
            });

            chest4Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest4Params, event, chest4OpenedIcon);
                }
            });

            chest1Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest1Params, event, chest1OpenedIcon);
                }
            });

            chest2Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest2Params, event, chest2OpenedIcon);
                }
            });

            chest3Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest3Params, event, chest3OpenedIcon);
                }
            });

            chest4Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChestPursuitPackDialog.showDialog(chest4Params, event, chest4OpenedIcon);
                }
            });

            // Fired through the event bus under ActionCloseChestPursuit. Dismissing triggers the
            // dismiss listener, which unregisters both listeners.
            closeAction = new EventListener("ActionCloseChestPursuit") {
                @Override
                public void onEvent(Object sender, Object arg1) {
                    isOpen = false;
                    dialog.dismiss();
                }
            };

            // arg1 is handed to updateWindow, which casts it to a HashMap, so senders must pass a
            // map or null.
            updateAction = new EventListener("ActionUpdateChestPursuitWindow") {
                @Override
                public void onEvent(Object sender, Object arg1) {
                    updateWindow(arg1);
                }
            };

            // Registration happens only when an event was found, matching the removal in the
            // dismiss listener.
            EventBus.getInstance().addListener(closeAction);
            EventBus.getInstance().addListener(updateAction);

            window = new TimerOverlay(dialog,
                    remainingTime,
                    Color.argb(255, 255, 255, 0), 15, null,
                    false, true, false);

            // This line is reached only when an event matched. The finally block in show checks
            // isShowing to learn whether it was reached.
            dialog.show();
        }

    }

    /**
     * isOpen is set before the dialog is built, so a second call made before construction finishes
     * does not open a duplicate window. It is cleared again on dismiss, on cancel, by the close
     * action, in closeWindow and when the dialog is not shown.
     */
    public static void show(final long remainingTime, final HashMap<String, Object> params, final int eventId) {

        if (!isOpen) {
            isOpen = true;

            // The constructor runs inside the posted runnable, not during this call, so show
            // returns before any view exists.
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {

                    // created stays null if the constructor throws. The finally block clears the
                    // flag, and the exception still propagates out of run.
                    ChestPursuitDialog created = null;
                    try {
                        created = new ChestPursuitDialog(remainingTime, params, eventId);
                    } finally {
                        if (created == null || !created.dialog.isShowing()) {
                            isOpen = false;
                        }
                    }

                }
            });
        }

    }

    /**
     * dismiss fires the dismiss listener, which also clears isOpen and removes the bus listeners;
     * the flag is cleared here directly as well.
     */
    private void closeWindow() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
        isOpen = false;
    }

    private void buyPoints(int cost) {
        // Buying points is not implemented.
    }

    /**
     * Public so that both the bus listener and the constructor can refresh the window; the work is
     * queued through post rather than done inline. Every run refreshes the points text, price
     * styles and progress, and data only adds bought marks.
     */
    public void updateWindow(final Object data) {

        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                // Covers reopening a window whose event already has status 4, where no bought data
                // may arrive.
                if (event != null && event.getStatus() == 4) {
                    closeButton.setText(IslandGameController.getLocalizedString("completeEvent"));
                }

                String text = String.format(IslandGameController.getLocalizedString("pursuitpoint_got2"), ServiceLocator.getUserProfile().getPoints(pointsId), pointsName);
                pointsText.setText(text);
                updatePriceStyles();
                updateProgress();

                // A non-map argument throws ClassCastException here, inside the runnable.
                HashMap<String, Object> map = (HashMap<String, Object>) data;

                if (map != null && map.containsKey("points_id")) {
                    String pointsIdStr = (String) map.get("points_id");

                    // Bought marks apply only when the data's points_id equals this window's.
                    // pointsIdStr must be non-null when the key is present, or equals throws.
                    if (pointsIdStr.equals(pointsId) && map.containsKey("bought")) {
                        // Ids are tested with contains against Integer values 1 to 4, so ids
                        // stored as Long or String never match. Example: a list of [1, 3] opens
                        // chests 1 and 3 and leaves boughtCount at 2.
                        ArrayList<Integer> chestsId = (ArrayList<Integer>) map.get("bought");
                        boughtCount = 0;

                        // Bought styling runs after updatePriceStyles, so it overrides that
                        // method's background and text color for this chest and also disables
                        // clicks on its label and image.
                        if (chestsId.contains(1)) {
                            chest1Price.setText(IslandGameController.getLocalizedString("bought"));
                            chest1Price.setBackgroundResource(R.drawable.score_full);
                            chest1Price.setClickable(false);

                            chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
                            chest1Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));

                            chest1Image.setClickable(false);

                            Bitmap chest1OpenedImage = ServiceLocator.getAssetLoader().loadBitmap(chest1OpenedIcon);

                            if (chest1OpenedImage != null) {
                                chest1Image.setImageBitmap(chest1OpenedImage);
                            }

                            boughtCount++;
                        }

                        if (chestsId.contains(2)) {
                            chest2Price.setText(IslandGameController.getLocalizedString("bought"));

                            chest2Price.setBackgroundResource(R.drawable.score_full);
                            chest2Price.setClickable(false);

                            chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
                            chest2Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));

                            chest2Image.setClickable(false);

                            Bitmap chest2OpenedImage = ServiceLocator.getAssetLoader().loadBitmap(chest2OpenedIcon);

                            if (chest2OpenedImage != null) {
                                chest2Image.setImageBitmap(chest2OpenedImage);
                            }


                            boughtCount++;
                        }

                        if (chestsId.contains(3)) {
                            chest3Price.setText(IslandGameController.getLocalizedString("bought"));

                            chest3Price.setBackgroundResource(R.drawable.score_full);
                            chest3Price.setClickable(false);

                            chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
                            chest3Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));

                            chest3Image.setClickable(false);

                            Bitmap chest3OpenedImage = ServiceLocator.getAssetLoader().loadBitmap(chest3OpenedIcon);

                            if (chest3OpenedImage != null) {
                                chest3Image.setImageBitmap(chest3OpenedImage);
                            }

                            boughtCount++;
                        }

                        if (chestsId.contains(4)) {
                            chest4Price.setText(IslandGameController.getLocalizedString("bought"));

                            chest4Price.setBackgroundResource(R.drawable.score_full);
                            chest4Price.setClickable(false);

                            chest4Price.setTextColor(Color.argb(255, 255, 255, 255));
                            chest4Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));

                            chest4Image.setClickable(false);

                            Bitmap chest4OpenedImage = ServiceLocator.getAssetLoader().loadBitmap(chest4OpenedIcon);

                            if (chest4OpenedImage != null) {
                                chest4Image.setImageBitmap(chest4OpenedImage);
                            }

                            boughtCount++;
                        }

                        // Only a single update that lists all four ids reaches 4. The status is
                        // set on the in-memory event object, and from then on the close button
                        // asks for confirmation.
                        if (boughtCount == 4) {

                            window.setVisibility(View.INVISIBLE);
                            finishedText.setVisibility(View.VISIBLE);
                            closeButton.setText(IslandGameController.getLocalizedString("completeEvent"));

                            event.setStatus(4);
                        }
                    }
                }
            }
        });

    }

    /**
     * Compares the current balance with each cost. At or above the cost, the label gets score_full
     * with white text and a black shadow; below it, the plain score background with brown text and
     * no shadow. Example: with 150 points and costs of 100 and 200, chest 1 is styled as
     * affordable and chest 2 as not.
     */
    private void updatePriceStyles() {
        long points = ServiceLocator.getUserProfile().getPoints(pointsId);

        if (points >= chest1Cost) {
            chest1Price.setBackgroundResource(R.drawable.score_full);

            chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest1Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        } else {
            chest1Price.setBackgroundResource(R.drawable.score);

            chest1Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest1Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (points >= chest2Cost) {
            chest2Price.setBackgroundResource(R.drawable.score_full);

            chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest2Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        } else {
            chest2Price.setBackgroundResource(R.drawable.score);

            chest2Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest2Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (points >= chest3Cost) {
            chest3Price.setBackgroundResource(R.drawable.score_full);

            chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest3Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        } else {
            chest3Price.setBackgroundResource(R.drawable.score);

            chest3Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest3Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (points >= chest4Cost) {
            chest4Price.setBackgroundResource(R.drawable.score_full);

            chest4Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest4Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        } else {
            chest4Price.setBackgroundResource(R.drawable.score);

            chest4Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest4Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

    }

    /**
     * Maps the balance onto fixed bar ranges, assuming costs rise from chest 1 to chest 4. Up to
     * chest 1's cost the bar runs from 0 to 6; the later ranges start at 21, 46 and 70 and add up
     * to 9, 8 and 9. Example with costs 100, 200, 300 and 400: 50 points gives 3, 150 gives 25.5,
     * cut to 25 by the int cast, and 350 gives 74.5, cut to 74.
     */
    private void updateProgress() {

        double progress = 0;

        if (!hideProgressBar) {
            double points = Double.valueOf(ServiceLocator.getUserProfile().getPoints(pointsId));

            // Each range between chest costs fills its own segment of the bar.
            if (points <= chest1Cost) {
                progress = (points / chest1Cost) * 6;
            } else if (points > chest1Cost && points <= chest2Cost) {
                progress = 21 + ((points - chest1Cost) / ((double) (chest2Cost - chest1Cost))) * 9;
            } else if (points > chest2Cost && points <= chest3Cost) {
                progress = 46 + ((points - chest2Cost) / ((double) (chest3Cost - chest2Cost))) * 8;
            } else if (points > chest3Cost && points < chest4Cost) {
                progress = 70 + ((points - chest3Cost) / ((double) (chest4Cost - chest3Cost))) * 9;
            } else if (points >= chest4Cost) {
                progress = 101 - 1;
            }

            progressBar.setProgress((int) progress);
        }
    }

    /**
     * Reached only from the close button at status 4. The alert body comes from the
     * complete_event_alert param; the title and button labels come from localized strings.
     */
    private void confirmCompleteEvent() {

        String title = IslandGameController.getLocalizedString("completeEventAlertTitle");

        String text = (String) params.get("complete_event_alert");
        String okText = IslandGameController.getLocalizedString("buttonYesText");
        String cancelText = IslandGameController.getLocalizedString("buttonNoText");

        // Only the yes callback is supplied. It closes this window first and then asks the
        // repository to complete the event.
        MessageDialog.show(title, text, okText, new MessageDialog.Callback() {

            @Override
            public void onClick() {
                closeWindow();
                if (event != null) {
                    ServiceLocator.getItemRepository().completeEvent(event);
                }
            }
        }, cancelText, null, null);

    }
}
