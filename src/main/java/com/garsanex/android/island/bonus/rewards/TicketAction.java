/*
 * Reward that carries a ticket number and, when applied, shows it in an OK-only dialog built
 * inside a posted Runnable rather than directly.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus.BonusItem;

public class TicketAction extends BonusItem {
    private String ticketNumber;

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        // The stored value always carries a leading "#", so setting "42" makes the getter return
        // "#42" and null becomes "#null".
        this.ticketNumber = "#" + ticketNumber;
    }

    @Override
    public void apply() {
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                String btnText = org.cocos2d.h.c.h().b().getString(R.string.buttonOkText);
                MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.ticketTitle), org.cocos2d.h.c.a.getString(R.string.ticketTextNumber) + " " + getTicketNumber(), btnText, null);
            }
        });
    }
}
