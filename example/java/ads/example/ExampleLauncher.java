/*
 * Drives the example as a JUnit test under Robolectric. It builds ExampleActivity through its full
 * setup, which also creates the application. It then runs the main looper's queued tasks so that
 * posted ad work takes place, and prints each ad container's view tree.
 */
package ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric, which stands in for the device: starts the app and its
 * activity, lets the ads load and prints what the containers show. Run it with
 * mvn -B test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Runs everything posted to the main looper so far, such as the SDK's handler posts.
        // Without this, that work would not have run before printing.
        shadowOf(Looper.getMainLooper()).idle();
        print("banner", activity.findViewById(R.id.banner_container));
        print("inline", activity.findViewById(R.id.inline_container));
    }

    /**
     * Prints one line per view, two more spaces deeper per level, with a TextView's text in
     * quotes, and recurses depth first into children.
     */
    private static void print(String indent, View view) {
        System.out.println(indent + ": " + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(indent + "  ", ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
