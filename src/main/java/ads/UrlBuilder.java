/*
 * Appends the key, type, version code and name, config version and package name to a URL as
 * encoded query parameters, keeping any query the URL already has.
 */
package ads;

import android.content.Context;
import android.net.Uri;

public class UrlBuilder {

    /**
     * @return the url with the key, type, SDK version, cached config version and package as
     *         query parameters
     */
    public static String build(Context context, String url, String key, String type, int versionCode, String versionName, String configVersion) {
        // A null key becomes an empty value, and the other arguments are passed unchanged.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("key", key != null ? key : "")
                .appendQueryParameter("type", type)
                .appendQueryParameter("version_code", String.valueOf(versionCode))
                .appendQueryParameter("version_name", versionName)
                .appendQueryParameter("config_version", configVersion)
                .appendQueryParameter("pkg", context.getPackageName())
                .build().toString();
    }
}
