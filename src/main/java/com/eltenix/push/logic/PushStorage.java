package com.eltenix.push.logic;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The extras of the push the app was opened from, kept until the app reads them. Values are kept
 * as text, as pushes carry them.
 */
public class PushStorage implements Serializable {

    /**
     * Fixed so saved files stay readable; a changed value makes IOUtils.loadStorage fail and hand
     * back a fresh instance.
     */
    private static final long serialVersionUID = 1L;

    public static final String NAME = "PushStorage";

    private HashMap<String, String> savedBundle;

    public void setSavedBundle(Bundle bundle) {
        savedBundle = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values stay null; others become their String.valueOf text, so getSavedBundle
            // gives back strings only.
            savedBundle.put(key, value == null ? null : String.valueOf(value));
        }
    }

    public Bundle getSavedBundle() {
        if (savedBundle == null) {
            // Null means nothing is kept, which is not the same as an empty bundle.
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : savedBundle.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public void clearSavedBundle() {
        savedBundle = null;
    }
}
