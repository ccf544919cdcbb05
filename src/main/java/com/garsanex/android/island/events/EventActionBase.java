/*
 * Base for event actions keyed by an event id. It keeps the id, an options map and the
 * ItemRepository fetched from ServiceLocator at construction. startEvent and stopEvent pass the id
 * to removeItemsOfType and clearSlot. Ignoring an event takes two dialogs in sequence: the yes
 * button of showIgnoreWarning opens showIgnoreConfirmation, and its confirm button calls
 * ignoreEvent, which sets the repository's item flag for the id to true. The no and cancel buttons
 * have null callbacks.
 */
package com.garsanex.android.island.events;

import android.app.Activity;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ItemRepository;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class EventActionBase {
    protected int eventId;
    protected HashMap<String,Object> options;
    protected ItemRepository eventManager;

    public EventActionBase(int id, java.util.HashMap<String,Object> param1) {
        super();
        eventId = id;
        options = param1;
        eventManager = ServiceLocator.getItemRepository();
    }

    public void startEvent() {
        eventManager.removeItemsOfType(eventId);
    }

    public void stopEvent() {
        eventManager.clearSlot(eventId);
    }

    /**
     * Starts the ignore flow. Nothing changes in the repository until the second dialog is
     * confirmed.
     */
    public void showIgnoreWarning() {
        final Activity a = org.cocos2d.h.c.h().b();
        final String text = a.getString(R.string.ignoreEventWarning1);

        final String okText = a.getString(R.string.buttonYesText);
        MessageDialog.Callback okCB = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                EventActionBase.this.showIgnoreConfirmation();
            }
        };

        final String cancelText = a.getString(R.string.buttonNoText);
        MessageDialog.Callback cancelCB = null;
        final Runnable action = null;


        MessageDialog.show(a.getString(R.string.warningTitleText),
                text,
                okText, okCB, cancelText, cancelCB, action, true);
    }

    private void showIgnoreConfirmation() {
        final Activity a = org.cocos2d.h.c.h().b();
        final String text = a.getString(R.string.ignoreEventWarning2);

        final String okText = a.getString(R.string.ignoreText);
        MessageDialog.Callback okCB = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                EventActionBase.this.ignoreEvent();
            }
        };

        final String cancelText = a.getString(R.string.buttonCancelText);
        MessageDialog.Callback cancelCB = null;
        final Runnable action = null;


        MessageDialog.show(a.getString(R.string.warningTitleText),
                text,
                okText, okCB, cancelText, cancelCB, action, true);

    }

    /**
     * Looks the repository up through ServiceLocator again rather than using the eventManager
     * field.
     */
    private void ignoreEvent() {
        ServiceLocator.getItemRepository().setItemFlag(eventId, true);
    }
}
