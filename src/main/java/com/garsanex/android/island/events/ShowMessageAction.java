/*
 * Handles the "showMessage" action by showing a message dialog built from the data's "title",
 * "text" and "text1" strings. text1 goes in the position where other callers pass the button text.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.MessageDialog;

import java.util.HashMap;

public class ShowMessageAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "showMessage";
    }

    @Override
    public boolean handle(HashMap<String, Object> data) {
        // Returns false instead of propagating when a value is not a String or the dialog call
        // throws.
        try {
            String title = (String) data.get("title");
            String text = (String) data.get("text");
            String textFinal = (String) data.get("text1");
            MessageDialog.show(title, text, textFinal, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
