/*
 * Event handler of type "bankInfo". When its timer is started, it posts a runnable through
 * runOnUiThread that shows the bank info dialog with the whole options map, but only if both
 * "title" and "text" are present; setStatus ignores its argument.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.dialogs.BankInfoDialog;

import java.util.HashMap;

public class BankInfoEvent extends EventActionBase implements EventHandler {
    @Override
    public String getEventType()
    {
        return "bankInfo";
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public String getIconPath() {
        return "events/event_purchase_bonuses.png";
    }

    @Override
    public void startTimer() {
        org.cocos2d.h.c.h().b().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    String title = (String) options.get("title");
                    String text = (String) options.get("text");
                    // A missing title or text skips the dialog with no log and no other feedback.
                    if(title != null && text != null) {
                        BankInfoDialog.show(options);
                    }
                }
            }
        );
    }

    public BankInfoEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }
}
