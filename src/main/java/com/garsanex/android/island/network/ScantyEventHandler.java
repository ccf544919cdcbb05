/*
 * An event with no state of its own: its icon action shows an alert built from the "title" and
 * "text" options. A "buttonText" option is used when present, otherwise the localized OK label.
 * Status changes are ignored, and both iconName and type return null.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;

import java.util.HashMap;

public class ScantyEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String eventType = "scantyEvent";

    public ScantyEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public void iconAction() {
        showAlert();
    }

    private void showAlert(){
        String title = (String) mOptions.get("title");
        String text = (String) mOptions.get("text");
        String ok = Game.getStringById(R.string.buttonOkText);
        String buttonText= mOptions.containsKey("buttonText")?(String) mOptions.get("buttonText"):ok;
        AlertLayer.showAlert(title,text,buttonText,null,null,null);
    }

    @Override
    public String iconName() {
        return null;
    }

    @Override
    public String type() {
        return null;
    }
}
