package com.eltenix.cheat;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.log.CoreLog;

/**
 * Both calls behave as if the SDK core were not started.
 */
public final class AppInfoHelper {

    /**
     * Would hand the metric to the SDK core's storage, which is not part of this tree (see SDKClient): the metric is
     * dropped.
     */
    public static void sendMetric(Context context, Metric metric) {
        // metric must not be null, since its name goes into the log line.
        CoreLog.i("ElteNix", "SDK not started, metric dropped: " + metric.getMetricName());
    }

    /**
     * Whether a push's extras are kept for the app to read after it starts; the core's setting,
     * off while it is not started.
     */
    public static boolean shouldSavePushBundle() {
        return false;
    }
}
