// Stand-in for the Kingdee Cosmic platform: a plug-in of a form at run time.
package kd.bos.entity.plugin;

public class Plugin {
    private final String className;
    private final String scriptNumber;

    public Plugin(String className, String scriptNumber) {
        this.className = className;
        this.scriptNumber = scriptNumber;
    }

    public String getClassName() {
        return className;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }
}
