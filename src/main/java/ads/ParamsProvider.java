/*
 * Implemented by FacebookAd to attach its network name and unit id.
 */
package ads;

import java.util.Map;

/**
 * Gives extra parameters for each reported event.
 */
public interface ParamsProvider {

    Map<String, Object> getParams();
}
