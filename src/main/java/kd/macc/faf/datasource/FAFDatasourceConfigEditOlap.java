/*
 * Form plugin for editing an OLAP-type data source. The user first picks parameter values, then
 * chooses a dimension and its members on each filter row. Parameter values are stored as a JSON
 * map in paramsrc_tag, and a readable comma-joined name list in paramsrcname is rebuilt on bind
 * and again after the parameter dialog closes. Both the dimension and member pickers need that
 * JSON first (getParamsSetting), and member picking also needs the row's dimension. Each dialog is
 * opened with an action id, closedCallBack writes its result into the model, and propertyChanged
 * clears dependent fields when an upstream field changes.
 */
package kd.macc.faf.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequest;
import kd.macc.faf.param.FAFDimensionSingleSelect;
import kd.macc.faf.param.FAFF7Return;
import kd.macc.faf.param.FAFF7Util;
import kd.macc.faf.param.FAFMemberSelect;
import kd.macc.faf.param.FAFParamTemplateHelper;

/**
 * 数据源编辑数据源类型OLAP（BCM，EPM）
 *
 */
public class FAFDatasourceConfigEditOlap extends AbstractFormPlugin {
    private static final String FIELD_DATASOURCE_TYPE = "datasource_type";
    private static final String FIELD_DIMENSIONVAL = "dimensionval";
    /**
     * Keys of the parameter map passed to the parameter-setting dialog in openParamSrc.
     */
    public static final String PAGETYPE = "pageType";
    public static final String PARAMNUMBER = "paramNumber";
    /**
     * Model field holding the chosen parameter values as JSON mapping each parameter number to a
     * record primary key; also reused as a dialog parameter key.
     */
    public static final String PARAMSRC_TAG = "paramsrc_tag";
    public static final String PARAMSRCNAME = "paramsrcname";

    private static final String FIELD_DIMENSION = "dimensionfield";
    private static final String FIELD_DIMENSIONTEXT = "dimensiontext";
    /**
     * Hidden per-row field with the full JSON list of picked members; dimensiontext keeps only its
     * first 255 characters.
     */
    private static final String FIELD_DIMENSIONTEXT_TAG = "dimensiontext_tag";
    private static final String ENTRY_FILTER = "entryentity";
    /**
     * Action ids that tell closedCallBack which dialog returned; the dimension picker uses the
     * literal dimreturn.
     */
    private static final String ACTIONID_PARAMSRC = "paramsrcselected";
    private static final String ACTIONID_MEMBER = "memberSelected";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on these three fields go to click(), which opens the matching picker.
        addClickListeners("paramsrcname", FIELD_DIMENSIONVAL, FIELD_DIMENSION);
        // Item clicks on this toolbar reach beforeItemClick.
        addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the stored JSON is already in the model when the display names are
        // rebuilt.
        initParamSrcName();
    }

    /**
     * 根据paramsrc_tag JsonString 和 数据源参数配置获取参数名称填充传参名称字段
     *
     */
    private void initParamSrcName() {
        String dataSrcType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        String param = (String) this.getModel().getValue(PARAMSRC_TAG);
        // With no stored parameters there is nothing to resolve, so paramsrcname keeps its loaded
        // value.
        if (StringUtils.isEmpty(param)) {
            return;
        }
        DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(dataSrcType);
        if (StringUtils.isNotBlank(param) && entityLoad != null) {
            Map<String, Object> paramMap = JSON.parseObject(param, (new TypeReference<Map<String, Object>>() {}));
            DynamicObjectCollection entryEntity = entityLoad.getDynamicObjectCollection("entryentity");
            // Walks the template entries in order; an entry with an object type and a value in the
            // map contributes that record's name, others yield blank and are filtered out, so
            // resolved names A and B give "A,B".
            String paramSrcName = entryEntity.stream().map(entry -> {
                String paramNum = entry.getString("paramnumber");
                DynamicObject objectType = entry.getDynamicObject("objecttype");
                Object pkId = paramMap.get(paramNum);
                if (objectType != null && pkId != null) {
                    // Loads the record by key through the cache, using the entry's object type
                    // number as the entity name.
                    DynamicObject selectedObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, objectType.getString("number"));
                    if (selectedObject != null) {
                        return selectedObject.getString("name");
                    }
                }
                return "";
            }).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
            // Names beyond the first 1024 characters are cut off.
            this.getModel().setValue(PARAMSRCNAME, paramSrcName.length() > 1024 ? paramSrcName.substring(0, 1024) : paramSrcName);
            // Filling a display field from stored data is not a user edit, so the modified flag is
            // reset after the fill.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Cancels the advconbaritemap toolbar item while no parameters are set; getParamsSetting shows
     * the tip for BCM and EPM sources.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("advconbaritemap".equals(itemKey)) {
            String param = getParamsSetting();
            if (StringUtils.isEmpty(param)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 按钮监听
     */
    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case PARAMSRCNAME:
                openParamSrc();
                break;
            case FIELD_DIMENSION:
                openDimensionF7();
                break;
            case FIELD_DIMENSIONVAL:
                openMemberF7();
                break;
            default:
                break;
        }
    }

    /**
     * 维度选择
     */
    private void openDimensionF7() {
        String param = getParamsSetting();
        if (StringUtils.isEmpty(param)) {
            return;
        }
        // The current filter row is the one whose dimension is being chosen.
        int i = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
        Long dimensionid = (Long) this.getModel().getValue("dimensionid", i);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_FILTER);
        // Collects the dimension ids of the other rows for the picker; the current row's own id is
        // left out of the set.
        Set<Long> existDimId = new HashSet<>(entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            long entryDimensionId = dynamicObject.getLong("dimensionid");
            if (entryDimensionId != dimensionid) {
                existDimId.add(entryDimensionId);
            }
        }
        String datasourceType = (String) getModel().getValue(FIELD_DATASOURCE_TYPE);
        OlapFromServiceEnum anEnum = OlapFromServiceEnum.getEnum(datasourceType);
        // The picker's result comes back in closedCallBack under action id dimreturn.
        FAFDimensionSingleSelect.openF7(this, anEnum, param, existDimId, "dimreturn");
    }

    /**
     * 维度成员选择
     */
    private void openMemberF7() {
        String param = getParamsSetting();
        if (StringUtils.isEmpty(param)) {
            return;
        }
        int i = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
        String dimensionNumber = (String) this.getModel().getValue("dimensionnum", i);
        // The member request is narrowed by dimension number, so a row without one cannot open the
        // member picker.
        if (org.apache.commons.lang3.StringUtils.isBlank(dimensionNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度字段。",
                    "FAFDatasourceConfigEditOlap_1", "macc-faf-formplugin", new Object[0]));
            return;
        }
        String dimensionName = (String) this.getModel().getValue("dimensionfield", i);
        String dimensionText = (String) this.getModel().getValue(FIELD_DIMENSIONTEXT_TAG, i);
        // Reads earlier picks from the full JSON tag rather than the truncated dimensiontext and
        // passes their ids as the preselection; selectIds stays null when there are none.
        List<FAFF7Return> datas = JSON.parseObject(dimensionText, new TypeReference<List<FAFF7Return>>() {});
        Set<Long> selectIds = null;
        if (!CollectionUtils.isEmpty(datas)) {
            selectIds = datas.stream().map(FAFF7Return::getId).collect(Collectors.toSet());
        }
        String datasource_type = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        // Throws NullPointerException when the data source type maps to no OLAP service.
        OlapFromServiceEnum olapFromServiceEnum = Objects.requireNonNull(OlapFromServiceEnum.getEnum(datasource_type));
        // Builds the request from the parameter JSON, then scopes it to this row's dimension.
        OlapRequestParam olapRequestParam = ParamBuilder.getParam(olapFromServiceEnum, param);
        olapRequestParam.setDimNumber(dimensionNumber);
        FAFMemberSelect.openF7(this, olapFromServiceEnum, dimensionName, olapRequestParam, ACTIONID_MEMBER, selectIds);
    }

    /**
     * 数据源取值设置
     */
    private void openParamSrc() {
        IDataModel model = this.getModel();
        String dataSrcType = (String) model.getValue(FIELD_DATASOURCE_TYPE);
        // Parameter templates are looked up per data source type, so a type must be chosen first.
        if (StringUtils.isBlank(dataSrcType)) {
            this.getView().showMessage(ResManager.loadKDString("请先选择数据源类型", "FAFDatasourceConfigEditOlap_2",
                    "macc-faf-formplugin", new Object[0]));
            return;
        }
        // Dialog parameters: the page type, the current tag JSON and the data source type as
        // parameter number.
        Map<String, Object> params = new HashMap<>();
        params.put(PAGETYPE, "DATASOURCE_FIELD");
        params.put(PARAMSRC_TAG, model.getValue(PARAMSRC_TAG));
        params.put(PARAMNUMBER, dataSrcType);
        DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(dataSrcType);
        // Without a template for this type no dialog opens and no message is shown.
        if (entityLoad == null) {
            return;
        }
        FAFF7Util f7 = new FAFF7Util(this, ResManager.loadKDString("参数设置",
                "FAFDatasourceConfigEditOlap_3", "macc-faf-formplugin", new Object[0]), ACTIONID_PARAMSRC, params);
        // The result returns to closedCallBack under paramsrcselected.
        f7.open("pa_srcparam_setting");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change set entry is read; its new value decides what is cleared below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case FIELD_DIMENSION:
                // A new or cleared dimension invalidates the row's members, so members and their
                // text are reset; id and number are cleared only for a blank name, because on a
                // pick closedCallBack sets them right after the name.
                int i = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                if (org.apache.commons.lang3.StringUtils.isBlank((String) newValue)) {
                    this.getModel().setValue("dimensionid", null, i);
                    this.getModel().setValue("dimensionnum", null, i);
                }
                this.getModel().setValue(FIELD_DIMENSIONVAL, null, i);
                this.getModel().setValue(FIELD_DIMENSIONTEXT, null, i);
                break;
            case PARAMSRCNAME:
                // Filter rows depend on the parameters, so any change removes every row; a blank
                // name also drops the stored parameters.
                this.getModel().deleteEntryData(ENTRY_FILTER);
                if (org.apache.commons.lang3.StringUtils.isBlank((String) newValue)) {
                    this.getModel().setValue("paramsrc", null);
                    this.getModel().setValue(PARAMSRC_TAG, null);
                }
                break;
            case FIELD_DIMENSIONVAL:
                int filterEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // Clearing the member names also clears both member text fields of that row.
                if (org.apache.commons.lang3.StringUtils.isBlank((String) newValue)) {
                    this.getModel().setValue(FIELD_DIMENSIONTEXT, null, filterEntryIndex);
                    this.getModel().setValue(FIELD_DIMENSIONTEXT_TAG, null, filterEntryIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        Object returnValue = e.getReturnData();
        // A dialog closed without returning data changes nothing.
        if (returnValue == null) {
            return;
        }
        switch (actionId) {
            case ACTIONID_PARAMSRC:
                // The returned map holds each parameter's value under its number and the chosen
                // record's name under the number plus "name".
                Map returnData = (Map) returnValue;
                String dataSrcType = (String) model.getValue(FIELD_DATASOURCE_TYPE);
                StringBuilder paramSrcNames = new StringBuilder();
                DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(dataSrcType);
                if (entityLoad != null) {
                    DynamicObjectCollection entryEntity = entityLoad.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        // Names are joined in template order with commas, skipping blanks, e.g. X
                        // and Y give "X,Y".
                        for (DynamicObject entry : entryEntity) {
                            String paramNumber = entry.getString("paramNumber");
                            String name = (String) returnData.get(paramNumber + "name");
                            if (StringUtils.isNotBlank(name)) {
                                if (paramSrcNames.length() == 0) {
                                    paramSrcNames.append(name);
                                } else {
                                    paramSrcNames.append(',').append(name);
                                }
                            }
                        }
                    }
                }
                // 支持传参 cube
                if (DataSourceTypeEnum.BCM == DataSourceTypeEnum.getEnum(dataSrcType)) {
                    // For BCM the model number looked up from the returned system id is added to
                    // the map under cube, so it is serialized with the other values.
                    BcmOlapRequest bcmOlapRequest = new BcmOlapRequest();
                    String cube = bcmOlapRequest.getModelNumber((Long) returnData.get("system"));
                    returnData.put("cube", cube);
                }
                String paramSrc = SerializationUtils.toJsonString(returnData);
                // The tag is written before the name; when the name changes, propertyChanged
                // deletes all filter rows and, for a blank name, clears the tag again.
                model.setValue(PARAMSRC_TAG, paramSrc);
                model.setValue(PARAMSRCNAME, paramSrcNames.length() > 1024 ? paramSrcNames.substring(0, 1024) : paramSrcNames.toString());
                break;
            case ACTIONID_MEMBER:
                // An empty selection, including the literal "[]", leaves the row unchanged.
                if (ObjectUtils.isEmpty(returnValue) || "[]".equals(returnValue)) {
                    return;
                }
                int filterEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                List<FAFF7Return> datas = JSON.parseObject(returnValue.toString(), new TypeReference<List<FAFF7Return>>() {});
                StringBuilder name = new StringBuilder();
                datas.forEach(dto -> name.append(dto.getName()).append(","));
                // Drops the trailing comma, e.g. members A and B build "A,B," and become "A,B".
                String memberNames = name.substring(0, name.length() - 1);
                String text = JSON.toJSONString(datas);
                // Names are capped at 1024 characters and the visible JSON at 255, while the tag
                // keeps the full JSON that openMemberF7 reads back.
                this.getModel().setValue(FIELD_DIMENSIONVAL, memberNames.length() > 1024 ? memberNames.substring(0, 1024) : memberNames, filterEntryIndex);
                this.getModel().setValue(FIELD_DIMENSIONTEXT, text.length() > 255 ? text.substring(0, 255) : text, filterEntryIndex);
                this.getModel().setValue(FIELD_DIMENSIONTEXT_TAG, text, filterEntryIndex);
                break;
            case "dimreturn":
                int i = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // The dimension picker returns a single FAFF7Return; setting the name first
                // triggers the member reset in propertyChanged before id and number are written.
                FAFF7Return faff7Return = (FAFF7Return) returnValue;
                this.getModel().setValue("dimensionfield", faff7Return.getName(), i);
                this.getModel().setValue("dimensionid", faff7Return.getId(), i);
                this.getModel().setValue("dimensionnum", faff7Return.getNumber(), i);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the parameter JSON, or an empty string when none is set; only BCM and EPM sources
     * get a tip, and other types return empty silently.
     */
    private String getParamsSetting() {
        String param = (String) this.getModel().getValue(PARAMSRC_TAG);
        if (ObjectUtils.isEmpty(param)) {
            Object value = getModel().getValue(FIELD_DATASOURCE_TYPE);
            if (DataSourceTypeEnum.BCM.getCode().equals(value) || DataSourceTypeEnum.EPM.getCode().equals(value)) {
                String tip = ResManager.loadKDString("请先进行参数设置。", "FAFDatasourceConfigEditOlap_0",
                        "macc-faf-formplugin", new Object[0]);
                this.getView().showTipNotification(tip);
            }
            return "";
        }
        return param;
    }
}
