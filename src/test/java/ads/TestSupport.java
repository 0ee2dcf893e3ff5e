/*
 * Starts AdManagers apart from the example app's singleton, feeds them parsed configs, runs
 * Robolectric's paused main looper, and quits every manager's sync thread afterwards. ManagerTest
 * starts its manager in the constructor, so JUnit's new instance per test method gives each test a
 * fresh manager, which @After resets. Recorder serves both as load listener and analytics sink, so
 * tests compare plain ordered string lists.
 */
package ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: starts managers, builds configs, runs the main looper and records what
 * the SDK calls back.
 */
class TestSupport {

    /**
     * The base of the tests that start a manager of their own with the given config.
     */
    abstract static class ManagerTest {

        final Application app = RuntimeEnvironment.getApplication();

        final Recorder analytics = new Recorder();

        final AdManager manager;

        ManagerTest(String config) {
            manager = start(app, analytics, null, config(config));
        }

        @After
        public void tearDown() throws Exception {
            reset(manager);
        }
    }

    /**
     * Records ad events and listener calls, one line each.
     */
    static class Recorder implements AdLoadListener<Ad>, AdManager.EventListener {

        final List<String> calls = new ArrayList<>();

        final List<Map<String, Object>> params = new ArrayList<>();

        /**
         * The last ad passed to onLoaded; it stays null when every load failed.
         */
        Ad ad;

        @Override
        public void onEvent(String eventId, Map<String, Object> eventParams) {
            calls.add(eventId);
            params.add(eventParams);
        }

        @Override
        public void onLoaded(Ad ad) {
            this.ad = ad;
            calls.add("loaded");
        }

        @Override
        public void onFailed(Ad ad, int code, String message, Object error) {
            // Only the code and message are kept; the ad and the error object are dropped.
            calls.add("failed " + code + " " + message);
        }

        @Override
        public void onImpression(Ad ad) {
            calls.add("impression");
        }

        @Override
        public void onRewarded(Ad ad, RewardInfo rewardInfo) {
            calls.add("rewarded");
        }
    }

    static RemoteConfig config(String json) {
        return ObjectStore.fromJson(json, RemoteConfig.class);
    }

    /**
     * Starts a manager of its own, beside the example app's, with the given analytics and config.
     */
    static AdManager start(Application app, Recorder analytics, String configUrl, RemoteConfig config) {
        AdManager manager = new AdManager(app);
        manager.init(new AdManager.Config.ConfigBuilder().setAnalytics(analytics).setConfigUrl(configUrl).build());
        // updateConfig runs after init. The idle then runs anything posted to the main looper
        // before the manager is returned.
        if (config != null)
            manager.updateConfig(config);
        idle();
        return manager;
    }

    static AdManager.AdRequest request(Application app, String placementId) {
        return new AdManager.AdRequest.AdRequestBuilder(app, placementId).setContainer(new FrameLayout(app)).build();
    }

    static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for about ten seconds at most. Each step
     * waits 20 ms and moves the looper clock on by 100 ms, so that the worker's delayed tasks
     * become due.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 20 ms real sleep give the ten-second bound; looper time advances 50 s over
        // them.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500)
                throw new AssertionError("timed out");
            step();
        }
    }

    static void step() throws InterruptedException {
        // The real sleep gives the background sync thread time to work. idleFor then runs
        // main-looper tasks due within the next 100 ms.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Stops the worker of the example app's manager and forgets it, so that the next test's app
     * can start its own.
     */
    static void reset(AdManager... managers) throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field thread = AdManager.class.getDeclaredField("syncThread");
        thread.setAccessible(true);
        List<AdManager> all = new ArrayList<>(Arrays.asList(managers));
        // The singleton is always included. A passed manager that is also the singleton is quit
        // twice, and HandlerThread.quit just returns false the second time.
        if (instance.get(null) != null)
            all.add((AdManager) instance.get(null));
        for (AdManager manager : all)
            if (manager != null)
                ((HandlerThread) thread.get(manager)).quit();
        // Clearing the static field leaves no manager behind for the next test's app.
        instance.set(null, null);
    }
}
