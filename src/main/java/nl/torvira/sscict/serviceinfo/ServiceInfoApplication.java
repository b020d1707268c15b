package nl.torvira.sscict.serviceinfo;

import android.app.Application;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

/**
 * Starts Countly once per process, so AnalyticsLogger's events are recorded. The server address
 * and app key are settings (res/values/settings.xml).
 */
public class ServiceInfoApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Each event is sent as soon as it is recorded.
        CountlyConfig config = new CountlyConfig(this, getString(R.string.countly_app_key), getString(R.string.countly_server_url))
                .setEventQueueSizeToSend(1);
        Countly.sharedInstance().init(config);
    }
}
