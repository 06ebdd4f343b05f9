// Stand-in for the Qing analysis API: a custom table's hyperlink: its parameters and the jump when it is clicked.
package com.kingdee.bos.qing.api.customtable.interfaces;

import java.util.Map;

import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

public interface CustomHyperLinkAccessor {
    Map<String, CustomHyperParam> initParams();

    void jump(Map<String, CustomHyperParam> params, Map<String, Object> context);
}
