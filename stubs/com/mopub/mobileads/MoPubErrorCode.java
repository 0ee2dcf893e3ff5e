// Stand-in for the MoPub SDK (an ad service, not rebuilt here):
// ad error codes.
package com.mopub.mobileads;

/**
 * Only two of MoPub's many codes.
 */
public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_TIMEOUT
}
