/*
 * An event with no name or icon that, on refresh, shows a message dialog built from its options.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;

import java.util.HashMap;

public class ShowMessageAction2 extends BaseEvent implements EventHandler  {

    public ShowMessageAction2(int eventId, HashMap<String, Object> options){
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public String getActionName() {
        return null;
    }

    @Override
    public void refresh(){
        showMessage();
    }

    /**
     * The title comes from "title" and the body from "text". The confirm button uses "buttonText"
     * whenever that key is present, even if it maps to null, and the localized OK text otherwise.
     * No cancel button or callbacks are passed.
     */
    private void showMessage(){
        String   title        = (String) options.get("title");
        String   body         = (String) options.get("text");
        String   confirmText  = null;
        String   cancelText   = null;

        String buttonOkText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        confirmText = options.containsKey("buttonText") ? (String)options.get("buttonText") : buttonOkText;

        MessageDialog.show(title, body, confirmText, cancelText, null, null);
    }
}
