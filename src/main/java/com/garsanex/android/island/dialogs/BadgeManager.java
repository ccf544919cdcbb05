/*
 * Shows a single dialog for the "superhero" event. The static show method sets a guard flag, then
 * hands construction to c.h().f(). The constructor builds the dialog and reads the stored entry
 * for the event id. It then fills the title, body text, required-resource rows and buttons. When a
 * superhero GameEvent exists, it also runs a one-second countdown on its own executor thread,
 * which updates the views through runOnUiThread. While the dialog is open, "NotifyUpdateWindows"
 * events rebuild the resource rows. Dismissing the dialog stops the timer, clears the flag and
 * unregisters that listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.ComicBookStore;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.h.c;
import org.cocos2d.opengl.g;

public class BadgeManager {

    /**
     * Read once when the class loads. Only its "price" list is used, as the source of required
     * resources and counts.
     */
    public static HashMap<String, Object> superheroConfig = (HashMap<String, Object>) GameConfig.getEvents().get("superhero");
    /**
     * Set before the dialog is built and cleared in the dismiss listener. If construction
     * returns early, no dismiss ever comes, so the flag is cleared there instead.
     */
    private static boolean dialogShowing = false;
    private Dialog dialog;
    /**
     * The constructor always overwrites this. -1 selects the build action and the first body text,
     * 0 the upgrade action and 1 the congratulation action. Any other value leaves the action
     * button with no listener.
     */
    private int windowType = -2;
    private TextView timerText;
    private String eventId;
    private BadgeInfo info;
    boolean closed = false;
    /**
     * Counted down by one on each timer tick and clamped at zero, so it follows ticks rather than
     * the wall clock.
     */
    private Long remainingSeconds;
    /**
     * Stored in seconds after dividing by 1000. endTime is kept as getTimeEnd returns it and is
     * compared against currentTimeMillis / 1000, so both are used as seconds.
     */
    private long activationTime;
    private long endTime;
    /**
     * Created only when the superhero GameEvent exists, so it can be null at dismiss time, which
     * is why that code checks it.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Rebuilds the resource rows whenever "NotifyUpdateWindows" is notified. It is registered
     * first thing in the constructor and removed either on the early return or on dismiss.
     */
    private EventListener windowListener = new EventListener("NotifyUpdateWindows") {
        @Override
        public void onEvent(Object sender, Object param) {
            fillResources();
        }
    };

    public static interface ActionCallback {
        void onAction();
    }

    /**
     * The constructor never sets buttonText, so a null value keeps the layout's own label. A null
     * callback makes each action button use its built-in behaviour.
     */
    public static class BadgeInfo {
        public BadgeInfo(String text, String title, String image, HashMap<String, Object> resources, ActionCallback callback) {
            this.infoText = text;
            this.title = title;
            this.image = image;
            this.resources = resources;
            this.callback = callback;
        }

        public String infoText;
        public String buttonText;
        public String title;
        public String image;
        public HashMap<String, Object> resources;
        public ActionCallback callback;
    }

    /**
     * The flag is set before posting, so a second call made before the dialog is built is ignored
     * instead of queuing another one.
     */
    public static void show(String event, int window) {
        if (!dialogShowing) {
            dialogShowing = true;
            final String eventId = event;
            final int windowType = window;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BadgeManager(eventId, windowType);
                }
            });
        }
    }

    private BadgeManager(final String id, final int windowType) {
        EventBus.getInstance().addListener(windowListener);
        eventId = id;
        this.windowType = windowType;

        // The dialog must exist before any return, because setupButtons, fillInfo and hideTimer
        // all look up views in it.
        createDialog();

        HashMap<String, Object> achiveInfo = ServiceLocator.getKeyValueStore().get(eventId);
        // With no stored entry the dialog is built but never shown, so the flag and the listener
        // are released here.
        if (null == achiveInfo) {
            dialogShowing = false;
            EventBus.getInstance().removeListener(windowListener);
            return;
        }

        Resources res = c.h().b().getResources();
        String bodyText = windowType == -1 ? res.getString(R.string.superhero_window_text1) : res.getString(R.string.superhero_window_text2);
        String title = res.getString(R.string.superhero_event_name);
        // fillInfo only checks that this is non-null and then loads the comic_book_store building
        // icon. Even a missing "icon" value yields the non-null string "icons/null".
        String iconPath = "icons/" + (String)achiveInfo.get	("icon");
        HashMap<String, Object> resources = new HashMap<String, Object>();

        ComicBookStore comicBookStore = (ComicBookStore)ServiceLocator.getMapController().getObjects().get("comic_book_store");

        // Without the store, or at stage -1, the map stays empty, so fillResources adds no rows.
        // Duplicate "resource" names in the price list overwrite earlier counts.
        if (null != comicBookStore && comicBookStore.getCurrentStage() > -1) {
            ArrayList<HashMap<String, Object>> priceList = (ArrayList<HashMap<String, Object>>)superheroConfig.get("price");
            for (int i = 0; i < priceList.size(); i++) {
                resources.put((String)priceList.get(i).get("resource"), priceList.get(i).get("count"));
            }
        }

        info = new BadgeInfo(bodyText, title, iconPath, resources, null);
        // Runs after info is assigned, because the listeners read info.callback and
        // info.buttonText.
        setupButtons();

        // fillInfo caches timerText, so it must run before the first updateTimer call below.
        fillInfo();
        fillResources();

        GameEvent event = ServiceLocator.getItemRepository().getEvent("superhero");

        if (event != null) {
            // For example, timeEnd 10000 and a current time of 9400 s give 600. The updateTimer
            // call right after that makes it 599. A negative result is clamped to 0 on that first
            // call, and the timer is hidden.
            remainingSeconds = event.getTimeEnd() - System.currentTimeMillis() / 1000;
            activationTime = event.getActivationTime() / 1000;
            endTime = event.getTimeEnd();
            updateTimer();

            // Ticks start one second after this call and repeat every second on the executor's
            // single thread.
            timerExecutor = new ScheduledThreadPoolExecutor(1);
            timerExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    updateTimer();
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        } else {
            hideTimer();
        }

        dialog.show();
    }

    private void hideTimer() {
        dialog.findViewById(R.id.timerTextView).setVisibility(View.GONE);
        dialog.findViewById(R.id.clock).setVisibility(View.GONE);
    }

    private void createDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.superhero_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Cleanup runs through c.h().f().a. Any exception from shutdownNow is swallowed,
                // so the flag and the listener are still released.
                c.h().f().a(new Runnable() {
                    public void run() {
                        try {
                            if (timerExecutor != null) { timerExecutor.shutdownNow(); }
                        }
                        catch (Exception e){}

                        dialogShowing = false;
                        EventBus.getInstance().removeListener(windowListener);
                    }
                });
            }
        });
    }

    private void setupButtons() {
        Button actionButton = (Button)dialog.findViewById(R.id.build_but);
        if (info.buttonText != null) {
            actionButton.setText(info.buttonText);
        }

        // Each action listener dismisses first, which triggers the cleanup, and then runs either
        // the supplied callback or its own default. The build default is deferred through
        // c.h().f().a.
        View.OnClickListener buildListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                if (info.callback == null) {
                    c.h().f().a(new Runnable() {
                        public void run() {
                            startBuild(eventId);
                        }
                    });
                } else {
                    info.callback.onAction();
                }
            }
        };

        View.OnClickListener upgradeListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                if (info.callback == null) {
                    ComicBookStore comicBookStore = (ComicBookStore)ServiceLocator.getMapController().getObjects().get("comic_book_store");
                    comicBookStore.upgradeSuperhero();
                } else {
                    info.callback.onAction();
                }
            }
        };

        View.OnClickListener congratsListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                if (info.callback == null) {
                    c.h().f().a(new Runnable() {
                        public void run() {
                            MessageDialog.show("Congratulations", "You have successfully built the main event building.", "OK", null);
                        }
                    });
                } else {
                    info.callback.onAction();
                }
            }
        };

        switch (windowType) {
            case -1:
                actionButton.setOnClickListener(buildListener);
                break;
            case 0:
                actionButton.setOnClickListener(upgradeListener);
                break;
            case 1:
                actionButton.setOnClickListener(congratsListener);
                break;
            default:
                break;
        }

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            // Close and cancel go through dismissDialog and play a click sound. The action buttons
            // dismiss without a sound.
            public void onClick(View v) {dismissDialog();}
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {dismissDialog();}
        });

        Button infoButton = (Button)dialog.findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the info window for the same event id, with true as the second argument.
                // The dialog stays open.
                com.garsanex.android.island.dialogs.BuildingInfoWindow.showInfo(eventId, true);
            }
        });
    }

    private void fillInfo() {
        TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
        TextView bodyTextView = (TextView)dialog.findViewById(R.id.info_text);
        TextView plashText = (TextView)dialog.findViewById(R.id.resources_text);
        timerText = (TextView)dialog.findViewById(R.id.timerTextView);

        plashText.setText(c.h().b().getString(R.string.superhero_window_plashka_text1));

        // The hint text under the title is shown only for the build window (-1).
        if (windowType != -1) {
            plashText.setVisibility(View.GONE);
        }

        titleTextView.setText(info.title);
        bodyTextView.setText(info.infoText);

        if (info.image != null) {
            try {
                ImageView imageBitmap = (ImageView)dialog.findViewById(R.id.image);
                // Any failure while opening or decoding the icon is printed, and the layout's
                // default image is kept.
                imageBitmap.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon("comic_book_store")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the container first, so repeated calls from windowListener replace the rows instead
     * of adding more. Entries with a needed count of 0 get no row.
     */
    private void fillResources() {
        if (info.resources != null) {
            LayoutInflater inflater = (LayoutInflater)c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = (LinearLayout)dialog.findViewById(R.id.resources);
            ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

            container.removeAllViews();

            for (String resourceId : info.resources.keySet()) {
                int neededCount = CommonUtils.toInt(info.resources.get(resourceId));

                if (neededCount != 0) {
                    View plashka = inflater.inflate(R.layout.resources_button, container, false);
                    RelativeLayout plashkaButton = (RelativeLayout)plashka.findViewById(R.id.buy);
                    ImageView icon = (ImageView)plashka.findViewById(R.id.resource);
                    TextView title = (TextView)plashka.findViewById(R.id.caption);
                    TextView count = (TextView)plashka.findViewById(R.id.text);

                    icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getLargeIconPath(resourceId)));
                    title.setText(IslandGameController.getLocalizedString(resourceManager.getResourceKey(resourceId)));
                    int currentCount = (int)resourceManager.getResourceCount(resourceId);
                    String resCountString;

                    // For example, need 5 and have 3 shows a red "3/5" and leaves 2 missing.
                    // Having 7 shows the green collected text and gives -2, which the click
                    // handler ignores.
                    if (currentCount < neededCount) {
                        resCountString = currentCount + "/" + neededCount;
                        count.setTextColor(Color.argb(255, 220, 20, 60));
                    } else {
                        resCountString = c.a.getResources().getString(R.string.resource_collected);
                        count.setTextColor(Color.argb(255, 0, 153, 0));
                    }
                    count.setText(resCountString);

                    // Fixed when the row is built and refreshed only when the rows are rebuilt.
                    final int missingResCount = neededCount - currentCount;

                    plashkaButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (missingResCount > 0)
                                buyResource(resourceId, missingResCount);
                        }
                    });

                    container.addView(plashka);
                }
            }
        }
    }

    private void buyResource(final String resource, final int needed) {
        ArrayList<HashMap<String, Object>> arList = GameConfig.getInstance().getShopResourcesWithPrice();
        int secondPrice = 0;
        int firstPrice = 0;

        for (int i = 0; i < arList.size(); i++) {
            if (((String)arList.get(i).get("name")).equals(resource)) {
                firstPrice = Integer.parseInt((String)arList.get(i).get("money2")) * needed;
                secondPrice = Integer.parseInt((String)arList.get(i).get("money2"));
                break;
            }
        }

        int count = (int)ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);

        // Worked out again from the current count at click time, rather than taken from the row's
        // captured value.
        final int needed1 = CommonUtils.toInt(info.resources.get(resource)) - count;

        c.h().f().post(new Runnable() {
            public void run() {
                int price = GameConfig.getItemSecondaryPrice(resource);
                // The count from getRollDurationShort is capped at the amount still needed. For
                // example, 10 available with 2 needed passes 2 as both limits of the purchase
                // window.
                int resourceCount = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);

                if (needed1 < resourceCount) {
                    resourceCount = needed1;
                }

                BuyResourceWindow.showWithLimits(resource, price, resourceCount, resourceCount);
            }
        });
    }

    private void dismissDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * A non-zero game tick shows a warning and stops. With no object under eventId, a callback
     * passed to g.a().a checks canBuild. If it passes, that callback hides the shop and the
     * valentine window and then requests placement. An existing ComicBookStore advances a stage,
     * and any other building type is left alone.
     */
    private void startBuild(String id) {
        if (ServiceLocator.getGameController().getTick() != 0) {
            MessageDialog.show(IslandGameController.getLocalizedString("warningTitleText"), IslandGameController.getLocalizedString("superhero_building_second_part"), IslandGameController.getLocalizedString("buttonOkText"), null);
            return;
        }

        Building building = (Building)ServiceLocator.getMapController().getObjects().get(eventId);

        if (building == null) {
            g.a().a(new g.a_2() {
                @Override
                public void a(GL10 gl) {

                    if (ServiceLocator.getMapController().getBuildManager().canBuild(eventId)) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
                        EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
                        EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, eventId);
                    }
                }
            });
        } else if (building instanceof ComicBookStore) {
            ((ComicBookStore)building).advanceStage();
        }
    }

    /**
     * The first call comes from the constructor, and later calls come from the executor thread.
     * All view changes are therefore posted with runOnUiThread.
     */
    private void updateTimer() {
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0);

        // Once it reaches zero, the timer views are hidden and the executor is shut down and set
        // to null, so no further ticks run.
        if (remainingSeconds == 0) {
            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    hideTimer();

                    try {
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } else {
            long duration = endTime - activationTime;
            // The colour follows the share of the event window left, by wall clock. For example,
            // activation 1000, end 2000 and now 1700 gives 30, which is yellow. Above 40 is green
            // and 10 or less is red. With a zero duration the double division yields Infinity or
            // NaN instead of throwing, and NaN keeps the yellow default.
            double percents = 100 * ((double)(endTime - (System.currentTimeMillis() / 1000)) / (double)duration);
            ColorStateList color;
            color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            if (percents > 40) {
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percents <= 40 && percents > 10) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percents <= 10) {
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // An endTime of 0 forces yellow, whatever the percentage.
            if (endTime == 0) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            c.h().b().getString(R.string.time_left);
            final ColorStateList finalColor = color;
            // More than a day (86400 s), for example 90000, uses IslandUtils.formatClock with
            // true. Shorter times use CommonUtils.formatClockTime.
            final String timeText = (remainingSeconds.intValue() > 24 * 60 * 60) ? IslandUtils.formatClock(remainingSeconds.intValue(), true) : CommonUtils.formatClockTime(remainingSeconds.intValue());

            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(finalColor);
                }
            });
        }
    }
}
