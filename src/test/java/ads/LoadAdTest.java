/*
 * Tests loading and showing ads through an AdManager that ManagerTest starts with CONFIG. Each
 * test calls loadAd, runs the main looper with TestSupport.idle, and then compares two ordered
 * lists: the listener Recorder's calls, and the analytics Recorder's event ids and params. The
 * com.facebook.ads classes answer loads on the main looper and fail every empty unit id with no
 * fill, so placements with empty unit ids drive the failure paths. The last test binds hand-made
 * ads to an activity and follows the lifecycle calls they receive.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ads.example.ExampleActivity;
import ads.example.R;

@RunWith(RobolectricTestRunner.class)
public class LoadAdTest extends TestSupport.ManagerTest {

    /**
     * Placements in relaxed JSON, parsed by TestSupport.config. The empty placement has two
     * sources with empty unit ids, so both fail. The fallback placement puts a failing banner
     * ahead of an interstitial that fills.
     */
    private static final String CONFIG = "{placements:{"
            + "reward:{sources:[{type:reward,unitId:r}]},"
            + "banner:{sources:[{type:banner,unitId:b}]},"
            + "off:{enabled:false,sources:[{type:banner,unitId:b}]},"
            + "never:{probability:0,sources:[{type:banner,unitId:b}]},"
            + "empty:{sources:[{type:banner,unitId:''},{type:inline,unitId:''}]},"
            + "fallback:{sources:[{type:banner,unitId:''},{type:interstitial,unitId:i}]}}}";

    public LoadAdTest() {
        super(CONFIG);
    }

    /**
     * Builds a request with its own FrameLayout container and uses a fresh Recorder for each call.
     * It then idles so NetworkAd's posted answer and every callback have run before the Recorder
     * is returned.
     */
    private TestSupport.Recorder load(String placementId) {
        TestSupport.Recorder listener = new TestSupport.Recorder();
        manager.loadAd(app, TestSupport.request(app, placementId), listener);
        TestSupport.idle();
        return listener;
    }

    @Test
    public void exampleActivityShowsBannerAndInlineAds() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Setup has already resumed the activity, and this idle lets the load answers it posted
        // arrive before the views are read.
        TestSupport.idle();
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        assertEquals(1, ((ViewGroup) banner.getChildAt(0)).getChildCount());
        TextView title = activity.findViewById(R.id.ad_title);
        // NativeAd titles itself "Ad " plus its unit id, so this proves the inline ad bound to the
        // layout has unit id inline-unit. "Install" is NativeAd's fixed call to action.
        assertEquals("Ad inline-unit", title.getText().toString());
        assertEquals("Install", ((TextView) activity.findViewById(R.id.ad_action)).getText().toString());
    }

    @Test
    public void rewardAdIsShownAndRewards() {
        TestSupport.Recorder listener = load("reward");
        // RewardedVideoAd fires the impression and the reward synchronously inside show, so this
        // order shows the ad was shown before loaded was reported.
        assertEquals(Arrays.asList("impression", "rewarded", "loaded"), listener.calls);
        assertTrue(AdManager.toNativeAd(listener.ad) instanceof RewardAd);
    }

    @Test
    public void eachEventReachesAnalyticsOnceWithItsParams() {
        load("reward");
        // Ids take the form ad_<placement>_<source type>_<event>. One reward load yields six
        // events, ending with dismiss because RewardedVideoAd closes within show.
        assertEquals(Arrays.asList("ad_reward_reward_load", "ad_reward_reward_loaded", "ad_reward_reward_show",
                "ad_reward_reward_imp", "ad_reward_reward_rwd", "ad_reward_reward_dismiss"), analytics.calls);
        Map<String, Object> params = analytics.params.get(0);
        assertEquals("reward", params.get("placement_id"));
        assertEquals(0, params.get("cache"));
        assertEquals("r", params.get("unit_id"));
        // The first and sixth events carry the same session id, so every event of one load shares
        // a session.
        assertEquals(analytics.params.get(5).get("session_id"), params.get("session_id"));
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() {
        // Each load gets a fresh Recorder, but the analytics Recorder keeps growing across all
        // three loads, so analytics index 0 is the unknown placement's event.
        assertEquals(Arrays.asList("failed 4 placement not found"), load("unknown").calls);
        assertEquals(Arrays.asList("failed 4 placement disabled"), load("off").calls);
        assertEquals(Arrays.asList("failed 11 placement probability"), load("never").calls);
        // A placement-level failure logs an id with no source type part, and its err param is
        // null, not a network message.
        assertEquals("ad_unknown_fail", analytics.calls.get(0));
        assertEquals(4, analytics.params.get(0).get("code"));
        assertNull(analytics.params.get(0).get("err"));
    }

    @Test
    public void sourcesAreTriedInOrderUntilOneFills() {
        // The listener hears only once, after both sources have failed, with NO_FILL's code 1001.
        assertEquals(Arrays.asList("failed 1001 No fill"), load("empty").calls);
        assertEquals(Arrays.asList("ad_empty_banner_load", "ad_empty_banner_fail", "ad_empty_inline_load", "ad_empty_inline_fail"),
                analytics.calls);
        // Index 3 is the inline source's fail event.
        assertEquals(AdError.NO_FILL.getErrorMessage(), analytics.params.get(3).get("err"));
        // Only calls is cleared, so params still holds the four entries from the empty run.
        analytics.calls.clear();
        assertEquals(Arrays.asList("impression", "loaded"), load("fallback").calls);
        // Index 3 follows banner load, banner fail and interstitial load.
        assertEquals("ad_fallback_interstitial_loaded", analytics.calls.get(3));
    }

    @Test
    public void slowLoadFailsWithTimeout() throws InterruptedException {
        TestSupport.Recorder listener = new TestSupport.Recorder();
        manager.loadAd(app, new AdManager.AdRequest(app, "banner", null, null, null, 1, null, true, true, true, true, true, true, true, false,
                false, null), listener);
        // The 5 ms sleep lets the short deadline set in this request pass before idle runs the
        // posted load answer. The load therefore ends with code 12, not loaded.
        Thread.sleep(5);
        TestSupport.idle();
        assertEquals(Arrays.asList("failed 12 load timeout"), listener.calls);
    }

    @Test
    public void bannerLoadsWithoutAContainer() {
        TestSupport.Recorder listener = new TestSupport.Recorder();
        // Unlike request(), this builder call sets no container.
        manager.loadAd(app, new AdManager.AdRequest.AdRequestBuilder(app, "banner").build(), listener);
        TestSupport.idle();
        assertEquals(Arrays.asList("loaded"), listener.calls);
    }

    /**
     * An ad that records the lifecycle calls it gets.
     */
    static class LifecycleAd implements Ad<LifecycleAd> {

        final List<String> calls = new ArrayList<>();

        /**
         * Never answers the listener; this ad is only ever bound to an activity, never loaded.
         */
        @Override
        public void load(Context context, Map<String, Object> options, AdLoadListener<LifecycleAd> listener) {
        }

        @Override
        public void destroy() {
            calls.add("destroy");
        }

        @Override
        public void onResume(Activity activity) {
            calls.add("resume");
        }

        @Override
        public void onPause(Activity activity) {
            calls.add("pause");
        }
    }

    @Test
    public void boundAdFollowsTheActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        LifecycleAd ad = new LifecycleAd();
        manager.bindActivity(ad, controller.get());
        // The ad is bound twice, yet each lifecycle call must arrive once.
        manager.bindActivity(ad, controller.get());
        TestSupport.idle();
        // Stop gets no entry in the expected list, so only pause and destroy are forwarded.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(Arrays.asList("resume", "pause", "destroy"), ad.calls);
        LifecycleAd untracked = new LifecycleAd();
        // Binding to an activity already destroyed must give the ad no calls at all.
        manager.bindActivity(untracked, controller.get());
        TestSupport.idle();
        assertTrue(untracked.calls.isEmpty());
    }
}
