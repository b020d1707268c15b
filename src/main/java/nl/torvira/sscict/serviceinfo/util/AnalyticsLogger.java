/*
 * Records analytics events through Countly. A lazily created shared instance either turns an
 * exception into its stack-trace text or takes a given string, and sends that text as one event
 * whose key also names its single segment.
 */
package nl.torvira.sscict.serviceinfo.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

public class AnalyticsLogger {

    private static AnalyticsLogger instance = null;

    protected AnalyticsLogger() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AnalyticsLogger getInstance() {
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
        return instance;
    }

    public void logException(String key, Exception exception) {
        String logEntry = Log.getStackTraceString (exception);
        this.logEvent(key, logEntry);
    }

    public void logEvent(String key, String logEntry) {
        // Null or empty text is replaced, so the segment always carries a non-empty value.
        if (TextUtils.isEmpty(logEntry)) logEntry = "empty log string";
        Map<String, Object> segments = new HashMap<String, Object>();
        segments.put(key, logEntry);

        // Any exception thrown while recording is swallowed, so logging never passes an error back
        // to the caller.
        try {
            Countly.sharedInstance().events().recordEvent(key, segments, 1);
        }
        catch (Exception e) {
            // do nothing
        }
    }
}
