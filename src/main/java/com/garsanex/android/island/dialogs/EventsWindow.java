/*
 * Shows a modal dialog with a grid of game events and keeps it current until it closes. show()
 * sets a static flag and posts construction through c.h().f(), so at most one window is pending or
 * open at a time. The constructor wires the buttons, grid and dismiss handling, loads the list,
 * then starts a one-thread executor that every second hops to the UI thread to reload events and
 * redraw cells. Dismissing stops that executor and clears the flag, and tapping a cell dismisses
 * the window before opening that event's controller.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class EventsWindow {
    private Dialog dialog;
    private ArrayList<GameEvent> events = new ArrayList<GameEvent>();
    private EventsAdapter adapter;
    private GridView gridView;
    private ScheduledThreadPoolExecutor executor;
    /**
     * Set before construction is posted and cleared only by the dismiss listener, so repeated
     * show() calls while a window is pending or open return at once.
     */
    private static volatile boolean showing = false;
    private Activity activity;

    public static void show() {
        if (showing)
            return;

        showing = true;
        // The window is built inside the posted Runnable rather than on the caller's thread; the
        // flag is already true, so calls arriving in between are dropped.
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new EventsWindow();
            }
        });
    }

    public EventsWindow() {
        super();

        activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.events_window);

        Button button = (Button) dialog.findViewById(R.id.button_close);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        button.setOnClickListener(closeListener);
        button = (Button) dialog.findViewById(R.id.button_ok);
        button.setOnClickListener(closeListener);

        gridView = (GridView) dialog.findViewById(R.id.gridView1);
        adapter = new EventsAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openEvent(i);
            }
        });

        // Drawable alpha runs from 0 to 255, so 128 leaves the grid background roughly half
        // transparent.
        gridView.getBackground().setAlpha(128);

        // executor is assigned further down, but the buttons and grid taps that dismiss the window
        // are only reachable after dialog.show(), which runs after that assignment. openEvent also
        // dismisses, so the click sound and shutdown happen there too.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SoundManager.playEffect(R.raw.mouse_click);
                executor.shutdownNow();
                showing = false;
            }
        });

        reloadEvents();

        // Refresh the list and its timers once a second
        executor = new ScheduledThreadPoolExecutor(1);
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    private void refresh() {
        reloadEvents();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the shared events list in place, so the adapter, which reads the same field, sees
     * new contents once refresh notifies it. State 0 events stay only while active and before
     * their end time, in whole seconds; state 4 events follow unfiltered. At now = 1000, an event
     * ending at 1001 stays and one ending at 1000 is dropped.
     */
    private void reloadEvents() {
        ArrayList<GameEvent> allEvents = ServiceLocator.getItemRepository().getEventsByState(0);
        long currentTime = System.currentTimeMillis() / 1000;
        events.clear();

        for(GameEvent event: allEvents) {
            if (event.isActive() && (event.getEndTime() > currentTime)) {
                events.add(event);
            }
        }

        allEvents = ServiceLocator.getItemRepository().getEventsByState(4);
        for(GameEvent event: allEvents) {
            events.add(event);
        }
    }

    private void openEvent(int position) {
        if (events == null || position >= events.size())
            return;

        dialog.dismiss();
        GameEvent event = events.get(position);
        if(event != null) {
            // The flag is cleared and the notification broadcast only on the first open of a new
            // event; later opens go straight to the controller.
            if (event.isNew()) {
                event.setNew(false);
                EventBus.getInstance().notifyListeners("NotificationEventsChanged", null, null);
            }
            event.getController().open();
        }
    }

    /**
     * Remaining time is end time minus the current epoch second, cast to int: an event ending at
     * 5000 seen at 4940 shows formatClock(60, true). For state 4 the clock text is replaced by the
     * localized expired label, but the view stays visible.
     */
    private void updateTimerView(GameEvent event, StrokedTextView timerTextView) {
        if (event.hasTimer()) {
            int event_time = (int)(event.getEndTime() - (System.currentTimeMillis() / 1000));
            timerTextView.setText(IslandUtils.formatClock(event_time, true));
            timerTextView.setVisibility(View.VISIBLE);
            if(event.getState() == 4) {
                timerTextView.setText(IslandGameController.getLocalizedString("eventExpiredShort"));
            }
        }
        else {
            timerTextView.setVisibility(View.GONE);
        }
    }

    public class EventsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return events == null ? 0 : events.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GameEvent event = events.get(i);

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.event_cell, viewGroup, false);
            } else {
                // Cell already shows this event: only the timer needs updating
                if (view.getTag().equals(event.getId())) {
                    StrokedTextView timerTextView = (StrokedTextView) view.findViewById(R.id.timer_textView);
                    updateTimerView(event, timerTextView);
                    return view;
                }
            }

            // The tag records which event id the cell last showed, letting the recycled-view check
            // above skip the full rebind when the id matches.
            view.setTag(event.getId());


            StrokedTextView timerTextView = (StrokedTextView) view.findViewById(R.id.timer_textView);
            ImageView imageView = (ImageView) view.findViewById(R.id.event_icon);
            Bitmap iconNormal = event.getIcon();
            if (iconNormal != null) imageView.setImageBitmap(iconNormal);

            ImageView newBadgeImageView = (ImageView) view.findViewById(R.id.newBadgeImage);
            // Visibility is set both ways on every full bind, so a recycled cell never keeps the
            // badge of the event it showed before.
            newBadgeImageView.setVisibility(event.isNew()?View.VISIBLE:View.GONE);
            updateTimerView(event, timerTextView);

            return view;
        }
    }
}
