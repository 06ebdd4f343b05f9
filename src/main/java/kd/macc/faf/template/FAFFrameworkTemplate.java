/*
 * Supplies the localized display labels for the common number and name fields, loaded from the
 * macc-faf-formplugin resources.
 */
package kd.macc.faf.template;

import kd.bos.dataentity.resource.ResManager;

/**
 * 框架通用字段的显示名称
 */
public class FAFFrameworkTemplate {

    public static String getNumber() {
        return ResManager.loadKDString("编码", "FAFFrameworkTemplate_0", "macc-faf-formplugin");
    }

    public static String getName() {
        return ResManager.loadKDString("名称", "FAFFrameworkTemplate_1", "macc-faf-formplugin");
    }
}
