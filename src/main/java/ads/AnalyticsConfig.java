/*
 * An immutable pair of a Context and RequestOptions, made only through its Builder because the
 * constructor is private. The builder takes the context up front. Request options are optional and
 * stay null if never set.
 */
package ads;

import android.content.Context;

/**
 * The configuration of the session statistics.
 */
public class AnalyticsConfig {

    final Context context;

    final RequestOptions requestOptions;

    private AnalyticsConfig(Context context, RequestOptions requestOptions) {
        this.context = context;
        this.requestOptions = requestOptions;
    }

    public static class Builder {

        private final Context context;

        private RequestOptions requestOptions;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRequestOptions(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(context, requestOptions);
        }
    }
}
