// Stand-in for the Kingdee Cosmic platform: what a form is opened with.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.plugin.Plugin;
import kd.bos.host.Meta;

public class FormShowParameter {
    private String formId;
    private String appId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private String caption;
    private String parentFormId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Collections and arrays arrive as JSON arrays, as the platform passes parameters through JSON. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof Collection || value instanceof Object[] ? JSON.toJSON(value) : value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /**
     * The argument is ignored in this stub, unlike the platform, where it decides whether the
     * opened form shows its title bar.
     */
    public void setShowTitle(boolean showTitle) {
    }

    /** The form's plug-ins, with the script number saved beside each (the entity's custom "analysis_model"). */
    public FormConfig getFormConfig() {
        List<Plugin> plugins = new ArrayList<>();
        Meta meta = Meta.get(formId);
        Object scriptNumber = meta.getJson().getJSONObject("custom") == null ? null : meta.getJson().getJSONObject("custom").get("analysis_model");
        for (String className : meta.getList("plugins")) {
            plugins.add(new Plugin(className, scriptNumber == null ? null : scriptNumber.toString()));
        }
        return new FormConfig(plugins);
    }

    public String getPageId() {
        return pageId;
    }

    /** The page of the main form the page was opened in; the stand-in has one root page. */
    public String getRootPageId() {
        return "root";
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
