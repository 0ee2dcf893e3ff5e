/*
 * Parses a config server's JSON answer. Status, error and version are read as strings and are null
 * when absent. The nested config object is serialised again and turned into a RemoteConfig through
 * ObjectStore.
 */
package ads;

import org.json.JSONObject;

/**
 * A config server's answer: its status, error, config version and the config itself.
 */
public class CachedConfig {

    private String status;

    private String error;

    private String version;

    private RemoteConfig config;

    public void read(JSONObject json) {
        this.status = json.optString("status", null);
        this.error = json.optString("error", null);
        this.version = json.optString("version", null);
        JSONObject config = json.optJSONObject("config");
        // A missing or non-object config leaves config null, so callers must check it.
        this.config = config != null ? ObjectStore.fromJson(config.toString(), RemoteConfig.class) : null;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getVersion() {
        return version;
    }

    public RemoteConfig getConfig() {
        return config;
    }
}
