// Stand-in for the InMobi SDK (an ad service, not rebuilt here):
// the status of a failed ad request.
package com.inmobi.ads;

/**
 * Only a message here, whereas InMobi's status also carries a status code.
 */
public class InMobiAdRequestStatus {
    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
