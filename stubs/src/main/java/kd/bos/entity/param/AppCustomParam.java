// Stand-in for the Kingdee Cosmic platform: which custom parameters of an application to read.
package kd.bos.entity.param;

import java.util.Set;

public class AppCustomParam {
    private final String appId;
    private final Set<String> keys;

    public AppCustomParam(String appId, Set<String> keys) {
        this.appId = appId;
        this.keys = keys;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getKeys() {
        return keys;
    }
}
