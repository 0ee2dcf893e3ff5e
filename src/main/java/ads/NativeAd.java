/*
 * Shared base of the inline, interstitial and reward ad interfaces.
 */
package ads;

/**
 * An ad of one ad network, with the options it was created with.
 */
public interface NativeAd extends Ad<NativeAd> {

    AdOptions getOptions();
}
