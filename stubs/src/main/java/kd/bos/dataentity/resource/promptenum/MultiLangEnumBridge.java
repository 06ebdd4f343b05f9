// Stand-in for the Kingdee Cosmic platform: a resource text kept for later loading.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
