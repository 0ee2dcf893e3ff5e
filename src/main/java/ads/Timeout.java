/*
 * Wraps a seconds count for RequestOptions.Builder.setTimeout.
 */
package ads;

/**
 * A request timeout in seconds.
 */
public class Timeout {

    final int seconds;

    public Timeout(int seconds) {
        this.seconds = seconds;
    }
}
