/*
 * Tests config sync against a local ConfigServer that serves a temporary file. It covers the first
 * fetch, reuse of the saved config after restart, the hourly limit, unchanged and error replies,
 * reports sent again, and prefetch on activity creation. Syncs are triggered by connectivity
 * broadcasts. Removing config_last_sync from the adsdk prefs lets one run before the hour is up.
 * The worker runs on its own thread, so tests poll with TestSupport.waitFor.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import adserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = app.getSharedPreferences("adsdk", Context.MODE_PRIVATE);

    private File file;

    private ConfigServer server;

    private AdManager manager;

    private AdManager restarted;

    @Before
    public void setUp() throws Exception {
        file = folder.newFile();
        // Port 0 lets the system choose a free port; getUrl reports the one that was bound.
        server = new ConfigServer(0, file, "CONFIG_DECRYPTION_KEY").start();
        String prefetch = server.getUrl().replace("/config", "/prefetch");
        // The prefetch URL points at the same server, so activity creation can be seen among its
        // requests.
        Files.writeString(file.toPath(), "{\"placements\":{\"served\":{}},\"cacheConfig\":{\"prefetchUrls\":[\"" + prefetch + "\"]}}");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.reset(manager, restarted);
    }

    private void connect() {
        // Broadcast and idle let the registered receivers run on the main looper.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
    }

    /**
     * Removes the last-sync mark so the broadcast is not held back, then waits until requests
     * reaches the given total.
     */
    private void syncAgain(int requests) throws InterruptedException {
        prefs.edit().remove("config_last_sync").commit();
        connect();
        TestSupport.waitFor(() -> server.getRequests().size() == requests);
    }

    @Test
    public void configIsFetchedSavedAndAppliedAtMostHourly() throws Exception {
        manager = TestSupport.start(app, null, server.getUrl(), null);
        TestSupport.waitFor(() -> manager.getPlacement("served") != null);
        // startsWith leaves the rest of the query unchecked, including any config_version.
        assertTrue(server.getRequests().get(0).startsWith("GET /config?key=&type=ad&version_code=52"));
        connect();
        // Thirty steps move the looper clock 3 s. A single request afterwards means the broadcast
        // did not sync again within the hour.
        for (int i = 0; i < 30; i++)
            TestSupport.step();
        assertEquals(1, server.getRequests().size());
        // A second manager with no config URL still has the placement, so the fetched config was
        // saved.
        restarted = TestSupport.start(app, null, null, null);
        assertNotNull(restarted.getPlacement("served"));
    }

    @Test
    public void unchangedKeepsTheConfigAndErrorsAreRetried() throws Exception {
        manager = TestSupport.start(app, null, server.getUrl(), null);
        TestSupport.waitFor(() -> manager.getPlacement("served") != null);
        syncAgain(2);
        TestSupport.waitFor(() -> prefs.contains("config_last_sync"));
        assertNotNull(manager.getPlacement("served"));

        // With the file gone, ConfigServer replies with an error status. The third sync must then
        // leave the mark unset, the next broadcast retries as the fourth request, and the old
        // config stays applied.
        file.delete();
        syncAgain(3);
        Thread.sleep(500);
        assertFalse(prefs.contains("config_last_sync"));
        connect();
        TestSupport.waitFor(() -> server.getRequests().size() == 4);
        assertNotNull(manager.getPlacement("served"));
    }

    @Test
    public void failedReportsAreSentOnTheNextSync() throws Exception {
        manager = TestSupport.start(app, null, null, null);
        String base = server.getUrl().replace("/config", "");
        manager.report(base + "/report?id=1");
        TestSupport.waitFor(() -> server.getRequests().contains("POST /report?id=1"));
        // Report 2 fails while the server is down. A new server on the same port must then receive
        // it after the next connectivity sync.
        server.stop();
        manager.report(base + "/report?id=2");
        Thread.sleep(1000);
        server = new ConfigServer(URI.create(base).getPort(), file, "CONFIG_DECRYPTION_KEY").start();
        connect();
        TestSupport.waitFor(() -> server.getRequests().contains("POST /report?id=2"));
    }

    @Test
    public void activityCreationPrefetchesAndSessionStartsOnce() throws Exception {
        manager = TestSupport.start(app, null, server.getUrl(), null);
        TestSupport.waitFor(() -> manager.getPlacement("served") != null);
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.waitFor(() -> server.getRequests().contains("GET /prefetch"));
        assertTrue(SessionManager.getInstance().isInitialized());
        SharedPreferences sessions = app.getSharedPreferences("adsdk_session", Context.MODE_PRIVATE);
        int count = sessions.getInt("session_count", 0);
        // A second manager start must not count another session.
        restarted = TestSupport.start(app, null, null, null);
        assertEquals(count, sessions.getInt("session_count", 0));
    }
}
