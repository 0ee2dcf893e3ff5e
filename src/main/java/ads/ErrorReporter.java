/*
 * Writes warning and info lines to one shared slf4j logger, each prefixed with the package name
 * that init stored.
 */
package ads;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the SDK's errors and notable facts to the log, tagged with the app's package.
 */
public class ErrorReporter {

    private static final Logger log = LoggerFactory.getLogger("AdSdkReport");

    /**
     * Stays null until init runs, and string concatenation then prints "null" in place of the
     * package.
     */
    private static String packageName;

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static void reportError(String error) {
        log.warn("error [" + packageName + "]: " + error);
    }

    public static void reportInfo(String info) {
        log.info("info [" + packageName + "]: " + info);
    }
}
