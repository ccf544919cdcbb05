/*
 * Collects typed key/value parameters for a custom event in three maps: numbers, strings and
 * dates. Each typed put method rejects a null key and then checks a shared cap on the total number
 * of stored parameters; once the cap is reached, further puts are logged and dropped. Number keys,
 * string keys and string values are encoded with UTF-8 through AppInfoHelper before they are
 * stored, while date keys are stored as given. CustomEventRecord reads the maps through the
 * getters and edits them directly.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public final class CustomEventParams implements Serializable {

    private final static String TAG = CustomEventParams.class.getSimpleName();

    private static final long serialVersionUID = 1L;

    /**
     * Ints, floats, doubles and longs sit side by side here as Number.
     */
    private HashMap<String, Number> numberParams;
    private HashMap<String, String> stringParams;
    /**
     * Dates are kept as epoch milliseconds taken from Date.getTime.
     */
    private HashMap<String, Long> dateParams;
    /**
     * Static, so every instance shares it, and each constructor overwrites it, which also changes
     * the cap for params objects already in use.
     */
    private static int maxParams = 10;

    public CustomEventParams() {
        numberParams = new HashMap<String, Number>();
        stringParams = new HashMap<String, String>();
        dateParams = new HashMap<String, Long>();
        // Falls back to a cap of 10 when the client has no network storage.
        NetworkStorage newtorkStorage = SDKClient.getInstance().getNetworkStorage();
        maxParams = newtorkStorage == null ? 10 : newtorkStorage.getMaxParamsCount();
    }

    public final void putInteger(final String key, final int value) {
        if (key == null) {
            return;
        }

        // The cap counts stored parameters, not calls. With a cap of 10, an eleventh put is
        // refused even if its key already exists. Below the cap, reusing a key replaces the value
        // without raising the count.
        if (canAddParam()) {
            putToNumber(key, value);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
    }

    public final void putString(final String key, final String value) {
        if (key == null) {
            return;
        }

        if (canAddParam()) {
            // A null value is checked only after the cap test, so it is ignored without a log
            // line.
            if (key == null || value == null) {
                return;
            }
            try {
                // If encoding throws, the pair is skipped and the error is logged.
                stringParams.put(AppInfoHelper.encode(key, "UTF-8"), AppInfoHelper.encode(value, "UTF-8"));
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
    }

    public final void putFloat(final String key, final float value) {
        if (key == null) {
            return;
        }

        if (canAddParam()) {
            putToNumber(key, value);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
    }

    public final void putDate(final String key, final Date dateValue) {
        if (key == null) {
            return;
        }

        if (canAddParam()) {
            // A null date stands for the current time.
            final Date date = (dateValue != null) ? dateValue : new Date();
            // The key is stored unencoded, unlike number and string keys.
            dateParams.put(key, date.getTime());
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
    }

    public final void putDouble(final String key, final double value) {
        if (key == null) {
            return;
        }

        if (canAddParam()) {
            putToNumber(key, value);
        } else {
            CoreLog.i(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
    }

    public final void putLong(final String key, final long value) {
        if (key == null) {
            return;
        }

        if (canAddParam()) {
            putToNumber(key, value);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
        }
    }

    /**
     * Public and without the cap check, so a direct call can add numbers beyond maxParams.
     */
    public final void putToNumber(final String key, final Number number) {
        if (key == null || number == null) {
            return;
        }
        try {
            numberParams.put(AppInfoHelper.encode(key, "UTF-8"), number);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }

    }

    private boolean canAddParam() {
        // Strictly less than, so a cap of 0 blocks every typed put.
        return getParamsCount() < maxParams;
    }

    public final int getParamsCount() {
        return numberParams.size() + stringParams.size() + dateParams.size();
    }

    public final HashMap<String, Number> getNumberParams() {
        return numberParams;
    }

    public final HashMap<String, String> getStringParams() {
        return stringParams;
    }

    public final HashMap<String, Long> getDateParams() {
        return dateParams;
    }
}
