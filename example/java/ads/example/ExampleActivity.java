/*
 * Sets up the example screen and requests three placements from the ad manager. The banner and the
 * inline ad each get a container from the layout, and the interstitial gets none. Every request
 * passes null as its listener.
 */
package ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import ads.AdManager;
import ads.AdViewSpec;

/**
 * Shows a banner and an inline ad in its containers, and an interstitial.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        AdManager adManager = AdManager.getInstance(this);
        adManager.loadAd(this, new AdManager.AdRequest.AdRequestBuilder(this, "banner_main")
                .setContainer((ViewGroup) findViewById(R.id.banner_container))
                .build(), null);
        adManager.loadAd(this, new AdManager.AdRequest.AdRequestBuilder(this, "inline_feed")
                .setContainer((ViewGroup) findViewById(R.id.inline_container))
                .setViewSpec(new AdViewSpec(R.layout.inline_ad, R.id.ad_title, R.id.ad_body, R.id.ad_action))
                .build(), null);
        adManager.loadAd(this, new AdManager.AdRequest.AdRequestBuilder(this, "interstitial_start").build(), null);
    }
}
