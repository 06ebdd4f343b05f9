// Stand-in for the Kingdee Cosmic platform: the configuration of a form: its plug-ins.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final List<Plugin> plugins;

    public FormConfig(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
