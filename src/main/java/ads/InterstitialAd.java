/*
 * Native ad that the caller displays by calling show.
 */
package ads;

public interface InterstitialAd extends NativeAd {

    void show();
}
