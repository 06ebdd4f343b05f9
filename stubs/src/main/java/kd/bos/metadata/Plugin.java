// Stand-in for the Kingdee Cosmic platform: a plug-in named in designer metadata.
package kd.bos.metadata;

public class Plugin {
    private String className;
    private String scriptNumber;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public void setScriptNumber(String scriptNumber) {
        this.scriptNumber = scriptNumber;
    }
}
