/*
 * Checks the start done by the example app: Robolectric creates ExampleApplication, whose
 * AdManager singleton already holds the bundled placements. The second test shows that an ad type
 * with no bundled config leaves a manager with no placements. tearDown clears the singleton and
 * stops its sync thread before the next test.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void exampleAppStartsTheSdkFromItsBundledConfig() {
        assertEquals(ExampleApplication.class, app.getClass());
        AdManager manager = AdManager.getInstance(app);
        for (String id : new String[] {"banner_main", "inline_feed", "interstitial_start", "reward_bonus"})
            assertNotNull(id, manager.getPlacement(id));
        assertNull(manager.getPlacement("unknown"));
        // The singleton has already been started, so a second init throws IllegalStateException; a
        // null config throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> manager.init(new AdManager.Config.ConfigBuilder().build()));
        assertThrows(IllegalArgumentException.class, () -> new AdManager(app).init(null));
    }

    @Test
    public void adTypeNamesTheBundledConfig() throws Exception {
        AdManager missing = new AdManager(app);
        missing.init(new AdManager.Config.ConfigBuilder().setAdType("missing").build());
        assertNull(missing.getPlacement("banner_main"));
        TestSupport.reset(missing);
    }
}
