/*
 * Immutable send settings built in steps: the Builder collects compression, keep-alive and
 * timeout, and build copies them into the package-private final fields.
 */
package ads;

/**
 * How the session statistics are sent.
 */
public class RequestOptions {

    final boolean compression;

    final boolean keepAlive;

    final Timeout timeout;

    /**
     * Private, so instances come only from the Builder.
     */
    private RequestOptions(boolean compression, boolean keepAlive, Timeout timeout) {
        this.compression = compression;
        this.keepAlive = keepAlive;
        this.timeout = timeout;
    }

    public static class Builder {

        private boolean compression;

        private boolean keepAlive;

        /**
         * Left null unless setTimeout is called, and build passes it on as it is.
         */
        private Timeout timeout;

        public Builder setCompression(boolean compression) {
            this.compression = compression;
            return this;
        }

        public Builder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public Builder setTimeout(Timeout timeout) {
            this.timeout = timeout;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(compression, keepAlive, timeout);
        }
    }
}
