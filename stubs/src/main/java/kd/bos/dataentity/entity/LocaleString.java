// Stand-in for the Kingdee Cosmic platform: a multi-language text (one language here).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
