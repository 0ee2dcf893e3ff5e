/*
 * Native ad that the caller displays by calling show.
 */
package ads;

public interface RewardAd extends NativeAd {

    void show();
}
