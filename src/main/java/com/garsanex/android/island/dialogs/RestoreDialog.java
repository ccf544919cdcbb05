/*
 * Shows a grid of saved-game slots for the player to pick from. Each cell sums up one save's date,
 * experience, level and two money amounts, and an optional extra cell at the end asks for remote
 * saves. Picking a slot asks for confirmation through MessageDialog before listener.onSlotChosen
 * receives the position; the extra cell calls onRemoteRequested with no confirmation. The static
 * isOpen flag is set on construction and cleared in the dismiss handler, which also calls
 * onDismissed. setItems swaps the entries and the remote flag and then refreshes the grid.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.cocos2d.h.c;

public class RestoreDialog {
    private Dialog dialog;
    private ArrayList<HashMap<String, Object>> entries;
    final RestoreAdapter adapter;

    private RestoreListener listener;
    private boolean allowRemote;

    /**
     * Set to true at the start of the constructor and set back to false inside the queued dismiss
     * handler.
     */
    public static boolean isOpen = false;

    public interface RestoreListener {
        public abstract void onSlotChosen(int slot);
        public abstract void onRemoteRequested();
        public abstract void onDismissed();
    }

    /**
     * Reads the outer entries and allowRemote fields directly, so changes from setItems appear
     * once notifyDataSetChanged is called.
     */
    public class RestoreAdapter extends BaseAdapter  {
        private Context context;
        HashMap<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();

        public RestoreAdapter(Context c) {
            context = c;
        }

        /**
         * One cell per entry, plus one when allowRemote is set: 3 entries give 4 cells, and
         * position 3 is the remote cell.
         */
        public int getCount() {
            return (entries == null ? 0 : entries.size()) + (allowRemote ? 1 : 0);
        }

        /**
         * Clicks are resolved from the position by the grid's click listener, so no item or id is
         * needed here.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view may have been the other kind of cell, so every visibility below is
            // set again on each call.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.restore_cell, parent, false);
            }

            // The remote cell is the one just past the last entry.
            boolean needLoadRemote = allowRemote && position == entries.size();

            RelativeLayout xp_layout = (RelativeLayout) convertView.findViewById(R.id.layout_xp);
            RelativeLayout level_layout = (RelativeLayout) convertView.findViewById(R.id.layout_like);
            RelativeLayout money1_layout = (RelativeLayout) convertView.findViewById(R.id.layout_money1);
            RelativeLayout money2_layout = (RelativeLayout) convertView.findViewById(R.id.layout_money2);
            TextView loadText = (TextView) convertView.findViewById(R.id.loadRemotes_text);
            TextView remotesText = (TextView) convertView.findViewById(R.id.remotes_text);
            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);

            xp_layout.setVisibility(needLoadRemote ? View.GONE : View.VISIBLE);
            level_layout.setVisibility(needLoadRemote ? View.GONE : View.VISIBLE);
            money1_layout.setVisibility(needLoadRemote ? View.GONE : View.VISIBLE);
            money2_layout.setVisibility(needLoadRemote ? View.GONE : View.VISIBLE);
            timestamp.setVisibility(needLoadRemote ? View.GONE : View.VISIBLE);
            loadText.setVisibility(needLoadRemote ? View.VISIBLE : View.GONE);
            remotesText.setVisibility(needLoadRemote ? View.VISIBLE : View.GONE);

            if (!needLoadRemote) {
                TextView text_xp = (TextView) convertView.findViewById(R.id.text_xp);
                TextView text_level = (TextView) convertView.findViewById(R.id.text_level);
                TextView text_money1 = (TextView) convertView.findViewById(R.id.text_money1);
                TextView text_money2 = (TextView) convertView.findViewById(R.id.text_money2);

                HashMap<String, Object> item = entries.get(position);
                // The stored date is in seconds and is multiplied into milliseconds. A missing or
                // unparsable value leaves 0, which Date shows as the epoch start.
                long date = 0;
                try {
                    date = Long.parseLong(readValue(item, "date"))*1000;
                } catch (Exception e){}
                timestamp.setText(new Date(date).toLocaleString());
                String exp = readValue(item, "exp");

                // An experience value that does not parse still shows as the abbreviated 0. A
                // missing value shows the literal "0".
                int exp_int = 0;
                if(exp != null && exp.length() > 0) {
                    try {
                        exp_int = Integer.parseInt(exp);
                    } catch (NumberFormatException e){}
                    text_xp.setText(IslandUtils.abbreviateNumber(exp_int));
                } else {
                    text_xp.setText("0");
                }

                // readValue never returns null. An empty level is worked out from the parsed
                // experience, so a missing exp gives the level for 0.
                String level = readValue(item, "level");
                if(level.length() == 0)
                    level = String.valueOf(ServiceLocator.getUserProfile().getLevelForExperience((long)exp_int));

                text_level.setText(level);

                String money1Str = readValue(item, "money1");
                if(money1Str != null && money1Str.length() > 0) {
                    long money = 0;
                    try {
                        money = Long.valueOf(money1Str);
                    } catch (NumberFormatException e){}
                    text_money1.setText(IslandUtils.formatMillions(money));
                } else {
                    text_money1.setText("0");
                }
                // money2 is shown unformatted, and is empty when missing or of another type.
                text_money2.setText(readValue(item, "money2"));

            }

            return convertView;
        }
    }

    /**
     * Turns an Integer, Long or String value into text. A missing value, or one of any other type,
     * gives the empty string.
     */
    private String readValue(HashMap<String, Object> item, String valName) {
        String ans = "";
        Object valObj = item.get(valName);
        if(valObj != null) {
            if(valObj instanceof Integer) {
                ans = String.valueOf((Integer)valObj);
            } else if(valObj instanceof Long) {
                ans = String.valueOf((Long)valObj);
            } else if(valObj instanceof String) {
                ans = (String)valObj;
            }
        }
        return ans;
    }

    /**
     * Both fields are read by the adapter, so the grid redraws with the new count and cells after
     * the notify.
     */
    public void setItems(ArrayList<HashMap<String, Object>> i, boolean allowRemote) {
        entries = i;
        this.allowRemote = allowRemote;
        adapter.notifyDataSetChanged();
    }

    /**
     * The close button cancels rather than dismisses, so the cancel listener plays the click and
     * the dismiss listener then runs as well.
     */
    public RestoreDialog(ArrayList<HashMap<String, Object>> items, RestoreListener listener, boolean allowRemote, String title) {
        isOpen = true;
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.restore_view);
        this.listener = listener;
        this.allowRemote = allowRemote;

        GridView gridview = (GridView) dialog.findViewById(R.id.gridView);
        adapter = new RestoreAdapter(c.h().b());
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Uses the same position rule as getView: one past the last entry means the remote
                // cell.
                if(RestoreDialog.this.allowRemote && position == entries.size())
                    requestRemote();
                else
                    confirmLoad(position);
            }
        });

        entries = items;

        TextView text = (TextView) dialog.findViewById(R.id.textView1);
        text.setText(title);

        Button buttonOk = (Button) dialog.findViewById(R.id.but_close);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The work is queued through c.h().f().a. It clears isOpen, tells the listener, and then
        // calls c.h().s().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    public void run() {
                        RestoreDialog.isOpen = false;
                        if(RestoreDialog.this.listener != null)
                            RestoreDialog.this.listener.onDismissed();
                        c.h().s();
                    }
                });
            }
        });
        // The click sound plays only on the cancel path, not when dismiss() is called directly.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    public void run() {
                        playClick();
                    }
                });
            }
        });

        dialog.show();
    }

    public void setListener(RestoreListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void playClick() {
        SoundManager.playEffect(R.raw.mouse_click);
    }

    /**
     * The position picked in the grid arrives as axis. With no listener, no confirmation is shown.
     * Only the Yes button reports the slot; No passes a null callback.
     */
    private void confirmLoad(final int axis) {
        if(listener != null) {
            Resources res = c.h().b().getResources();
            MessageDialog.show(res.getString(R.string.infoTitleText), res.getString(R.string.confirmLoadText),
                    res.getString(R.string.buttonYesText), new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    listener.onSlotChosen(axis);
                }
            }, res.getString(R.string.buttonNoText), null);
        }
    }

    /**
     * Asks the listener for remote saves straight away, with no confirmation step.
     */
    private void requestRemote() {
        if(listener != null) {
            listener.onRemoteRequested();
        }
    }

}
