/*
 * Initialises the ad manager once per process, when the application is created and before any
 * activity runs, with an app id and an analytics listener that prints each event id with its
 * params to standard output.
 */
package ads.example;

import android.app.Application;

import java.util.Map;

import ads.AdManager;

/**
 * Starts the SDK with the placements of res/raw/ad.json and prints each ad event.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AdManager.getInstance(this).init(new AdManager.Config.ConfigBuilder()
                .setAppId("example")
                .setAnalytics(new AdManager.EventListener() {
                    @Override
                    public void onEvent(String eventId, Map<String, Object> params) {
                        System.out.println("event " + eventId + " " + params);
                    }
                })
                .build());
    }
}
