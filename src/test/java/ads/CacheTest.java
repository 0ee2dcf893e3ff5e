/*
 * Robolectric tests of the ad manager's cache and preload triggers against a fixed JSON config,
 * plus unit tests of ShowLimiter, TimeUtils.isInPeriod and AdCache. Manager tests observe
 * behaviour through the analytics recorder from the ManagerTest base. loads() reduces its events
 * to placement ids and clears it, and broadcast sends an intent, then idles so receivers and
 * posted work finish before the assertions.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.solid.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends TestSupport.ManagerTest {

    /**
     * A range from two to three hours after now, so the later placement's period has not begun and
     * screen_on must not preload it.
     */
    private static final String LATER = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 7200000)) + "-"
            + new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 10800000));

    /**
     * Unquoted keys and values rely on Gson's lenient parsing. Each placement tests one rule: boot
     * preloads at init, word's chance only resembles screen_on, manual lacks autoCache, later is
     * outside its period, filtered gets a show filter, remote names another process.
     */
    private static final String CONFIG = "{placements:{"
            + "banner:{sources:[{type:banner,unitId:b}]},"
            + "short:{expire:100,sources:[{type:banner,unitId:b}]},"
            + "boot:{autoCache:true,chances:init,sources:[{type:banner,unitId:b}]},"
            + "screen:{autoCache:true,maxCount:1,chances:'network|screen_on',sources:[{type:banner,unitId:b}]},"
            + "word:{autoCache:true,chances:screen_on_x,sources:[{type:banner,unitId:b}]},"
            + "manual:{chances:screen_on,sources:[{type:banner,unitId:b}]},"
            + "later:{autoCache:true,chances:screen_on,periods:'" + LATER + "',sources:[{type:banner,unitId:b}]},"
            + "filtered:{autoCache:true,chances:screen_on,sources:[{type:banner,unitId:b}]},"
            + "remote:{autoCache:true,chances:screen_on,processes:'${pkg}:remote',sources:[{type:banner,unitId:b}]},"
            + "top:{autoCache:true,chances:app_top,sources:[{type:banner,unitId:b}]},"
            + "resume:{autoCache:true,chances:activity_resume_Activity,sources:[{type:banner,unitId:b}]},"
            + "template:{autoCache:true,chances:user_present,sources:[{type:banner,unitId:b}]},"
            + "limited:{autoCache:true,chances:screen_off,showCount:1,showInterval:300,sources:[{type:interstitial,unitId:i}]}}}";

    public CacheTest() {
        super(CONFIG);
    }

    /**
     * @return the placements that a network load started for since the last call
     */
    private Set<String> loads() {
        // A TreeSet drops duplicates and gives a stable order to compare; "ad_banner_banner_load"
        // split on "_" yields "banner" at index 1.
        Set<String> loads = new TreeSet<>();
        for (String event : analytics.calls)
            if (event.endsWith("_load"))
                loads.add(event.split("_")[1]);
        // Clearing both lists makes each call report only what happened since the previous one.
        analytics.calls.clear();
        analytics.params.clear();
        return loads;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        TestSupport.idle();
    }

    @Test
    public void preloadFillsTheCacheAndLaterLoadsTakeIt() throws InterruptedException {
        TestSupport.Recorder preloaded = new TestSupport.Recorder();
        // The first preload starts a network load, and after idling its ad sits in the cache.
        manager.preloadAd(app, TestSupport.request(app, "banner"), preloaded);
        TestSupport.idle();
        assertTrue(manager.isCached("banner"));
        TestSupport.Recorder second = new TestSupport.Recorder();
        // With an ad cached, a preload hands that same ad to the new listener at once, without
        // idling, and empties the cache.
        manager.preloadAd(app, TestSupport.request(app, "banner"), second);
        assertSame(preloaded.ad, second.ad);
        assertFalse(manager.isCached("banner"));
        manager.preloadAd(app, TestSupport.request(app, "banner"), null);
        TestSupport.idle();
        TestSupport.Recorder shown = new TestSupport.Recorder();
        // A listener-less preload has refilled the cache, so this load is served from it and only
        // a loaded callback arrives.
        manager.loadAd(app, TestSupport.request(app, "banner"), shown);
        assertEquals(Arrays.asList("loaded"), shown.calls);
        assertFalse(manager.isCached("banner"));
        // Two network loads in all: the first preload and the refill, while the cached hand-outs
        // count none.
        assertEquals(2, analytics.calls.stream().filter("ad_banner_banner_load"::equals).count());

        // short expires after 100, so after 150 ms of sleep its cached ad is gone.
        manager.preloadAd(app, TestSupport.request(app, "short"), null);
        TestSupport.idle();
        assertTrue(manager.isCached("short"));
        Thread.sleep(150);
        assertFalse(manager.isCached("short"));
    }

    @Test
    public void triggersPreloadThePlacementsThatNameThem() {
        // The filter vetoes the filtered placement only for screen_on, so it never shows up below.
        manager.registerShowFilter("filtered", chance -> !"screen_on".equals(chance));
        // Only boot names the init chance, so setting up the manager has already preloaded it.
        assertEquals(Set.of("boot"), loads());
        broadcast(Intent.ACTION_SCREEN_ON);
        // Only screen loads: manual lacks autoCache, word's chance is another string, later is
        // outside its period, remote belongs to another process and filtered is vetoed.
        assertEquals(Set.of("screen"), loads());
        broadcast(Intent.ACTION_SCREEN_ON);
        // The second screen_on loads nothing while screen's one allowed ad is still cached.
        assertEquals(Set.of(), loads());
        broadcast(Common.c);
        assertEquals(Set.of("top"), loads());
        // Resuming an Activity fires the activity_resume_Activity chance, which only resume names.
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.idle();
        assertEquals(Set.of("resume"), loads());

        // Marks template as needing a network, which is then taken away before its user_present
        // trigger.
        manager.registerPlacement(new AdManager.AdRequest.AdRequestBuilder(app, "template").setNetworkRequired(true).build());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(Intent.ACTION_USER_PRESENT);
        // The preload fails with code 8 instead of starting a load.
        assertEquals(Arrays.asList("ad_template_fail"), analytics.calls);
        assertEquals(8, analytics.params.get(0).get("code"));
    }

    @Test
    public void usedAdLimitsItsPlacement() throws InterruptedException {
        TestSupport.Recorder first = new TestSupport.Recorder();
        manager.loadAd(app, TestSupport.request(app, "limited"), first);
        TestSupport.idle();
        // The recorder sees an impression before loaded, and that show counts against showCount 1.
        assertEquals(Arrays.asList("impression", "loaded"), first.calls);
        TestSupport.Recorder second = new TestSupport.Recorder();
        manager.loadAd(app, TestSupport.request(app, "limited"), second);
        TestSupport.idle();
        // The second load is refused with code 7 and the message placement limited.
        assertEquals(Arrays.asList("failed 7 placement limited"), second.calls);
        // Discards the loads recorded so far.
        loads();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // The screen_off preload is held back by the same show limit.
        assertEquals(Set.of(), loads());
        // After the 300 window has passed, the same trigger preloads limited again.
        Thread.sleep(300);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(Set.of("limited"), loads());
    }

    @Test
    public void showLimiterCountsShowsPerInterval() {
        SharedPreferences prefs = app.getSharedPreferences("test", Context.MODE_PRIVATE);
        // Window 1000, at most 2 shows, and only the first show of a window sets its start.
        ShowLimiter limiter = new ShowLimiter(prefs, "time", 1000, "count", 2, false);
        assertTrue(limiter.isAllowedAt(0));
        limiter.recordShow(5000);
        limiter.recordShow(5500);
        // Two shows since 5000 fill the count, and 5999 is only 999 into the window.
        assertFalse(limiter.isAllowedAt(5999));
        // At 6000 the window of 1000 has run out.
        assertTrue(limiter.isAllowedAt(6000));
        limiter.recordShow(6000);
        // The expired window restarts at 6000 with count 1.
        assertEquals(1, limiter.getLastCount());
        assertEquals(6000, limiter.getLastTime());
    }

    @Test
    public void periodsAreRangesOfTheDay() throws Exception {
        // Only hour and minute are set, and isInPeriod reads nothing else.
        Date night = new SimpleDateFormat("HH:mm").parse("23:30");
        // 23:30 falls in the range that wraps past midnight.
        assertTrue(TimeUtils.isInPeriod(night, "08:00-09:00|23:00-01:00"));
        // The end is exclusive, so 23:30 lies outside a range ending at 23:30.
        assertFalse(TimeUtils.isInPeriod(night, "08:00-23:30"));
        // An empty period string allows any time.
        assertTrue(TimeUtils.isInPeriod(night, ""));
    }

    @Test
    public void cacheGivesTheOldestLiveAdAndPurgesExpiredOnes() {
        AdCache<String> cache = new AdCache<>();
        Ad expired = new AdManager.EmptyAd();
        Ad older = new AdManager.EmptyAd();
        // A negative lifetime makes this entry expired from the start, so count leaves it out.
        cache.put("p", expired, null, -1);
        cache.put("p", older, null, 1000);
        cache.put("p", new AdManager.EmptyAd(), null, 1000);
        assertEquals(2, cache.count("p"));
        // get returns the earliest put among the live ads.
        assertSame(older, cache.get("p").ad);
        // purge removes the expired entry outright.
        cache.purge();
        assertFalse(cache.contains(expired));
        // remove clears every ad of the placement, so get then gives null.
        cache.remove("p");
        assertNull(cache.get("p"));
    }
}
