/*
 * Form plugin for a web-API data source that, when the source type is BCM, keeps a filter entry of
 * dimensions and their member fetch scopes. Parameter settings are read as JSON from
 * "paramsrc_tag", and their "system" value becomes a QFilter on "model" that limits the dimension
 * lookup and locates the Scenario dimension. The page cache key "bcmsystemfilter" stores the last
 * seen system value, so a parameter edit resets the entry only when the system really changes.
 * Clicking the filter text field opens the member selection dialog, and closedCallBackSafe writes
 * the returned DimensionFetchScope back into the current row.
 */
package kd.macc.faf.datasource;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.absplugin.SafeAbstractFormPlugin;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.LoadMemberDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 数据源、综合分析数据配置（webapi方式）表单插件类
 */
public class DatasourceConfigApiEdit extends SafeAbstractFormPlugin implements BeforeF7SelectListener {
    public static final String F_PARAMSRC = "paramsrc";
    // 条件分录模型
    private static final String ENTRY_FILTER_API = "entryentityfilterapi";

    // 页面元素
    private static final String F_E_DIMENSION = "bcmdimension";
    /**
     * Holds the readable scope text; the companion field with the "_tag" suffix holds the
     * serialized scope that is handed back to the dialog.
     */
    private static final String F_E_textfilter = "textfilter";

    /**
     * Action id passed to the dialog's openBy and matched again in closedCallBackSafe to recognise
     * the dialog's return.
     */
    private static final String ACTIONID_BCM_SELECTMEMBER = "bcmselectmember";

    @Override
    public void initialize() {
        super.initialize();

        // 根据controlClass属性指定的class在指定的容器上创建自定义控件
        getView().addCustomControls(new String[]{F_E_textfilter});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (F_E_textfilter.equals(key)) {
            // Overriding detailClick makes the field's detail click open the member selection
            // dialog.
            LargeTextEdit control = new LargeTextEdit() {
                public void detailClick(Map<String, Object> args) {
                    jumpToQFilterSettingDialog();
                }
            };
            control.setKey(F_E_textfilter);
            control.setModel(getModel());
            control.setView(getView());

            e.setControl(control);
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        addItemClickListeners("advcontoolbarapapi");
        final BasedataEdit dimensionEdit = this.getView().getControl(F_E_DIMENSION);
        // Routes the dimension lookup through beforeF7Select below so the model and exclusion
        // filters are applied.
        dimensionEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindDataSafe(EventObject e) {
        // The default Scenario row is only set up when the source type is BCM and synctype is
        // true.
        if (isApiBCM()) {
            Map<String, Object> settingMap = getParamsSettingMap();

            if (settingMap != null) {
                // 记录 webapi参数:系统模型的值，用来判断是否系统有变化
                getPageCache().put("bcmsystemfilter", String.valueOf(settingMap.getOrDefault("system", "")));

                DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel()
                        .getValue(ENTRY_FILTER_API);
                // A saved entry with rows is kept as it is; only an empty one gets the default
                // Scenario row.
                if (entry.isEmpty()) {
                    // 如果条件分录为空，则自动设置情景的取数范围
                    autoSetScenario();
                }
            }
        }
    }

    @Override
    public void propertyChangedSafe(PropertyChangedArgs pce) {
        String propName = pce.getProperty().getName();

        // isBCM here checks only the source type, unlike isApiBCM, so the entry is kept or cleared
        // whatever synctype is.
        if (StringUtils.equals("paramsrc_tag", propName) || StringUtils.equals("synctype", propName)) {
            // 当webapi的参数设置变化时，需要检查是否为BCM模型
            if (isBCM()) {
                QFilter systemQFilter = getSystemQFilter();
                // Null means no parameters are set; getParamsSettingMap has already shown a tip.
                if (systemQFilter == null) {
                    // 清空条件分录
                    clearBCMFilterSetting();
                    return;
                }
                // 检查系统模型是否变化
                String newVal = String.valueOf(systemQFilter.getValue());
                String oldVal = getPageCache().get("bcmsystemfilter");

                // After clearBCMFilterSetting the cached value is null, so the next valid system
                // always differs and triggers a fresh Scenario row.
                if (!StringUtils.equals(newVal, oldVal)) {
                    // 替换系统、，需要自动设置默认的情景
                    autoSetScenario();
                    // 重设webapi参数缓存
                    getPageCache().put("bcmsystemfilter", newVal);
                }
            } else {
                // 不是BCM，需要清空过滤参数设置
                clearBCMFilterSetting();
            }
        } else if (StringUtils.equals(F_E_DIMENSION, propName)) {
            // 选择维度后，清空取数范围
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER_API);
            // Both the text and the tag are cleared, so the dialog opens without a scope left over
            // from the previous dimension.
            getModel().setValue(F_E_textfilter, "", rowIndex);
            getModel().setValue(F_E_textfilter + "_tag", "", rowIndex);
        }
    }

    @Override
    public void beforeItemClickSafe(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("baritemadd".equals(itemKey)) {
            Map<String, Object> settingMap = getParamsSettingMap();
            // Adding rows is blocked until parameters exist; getParamsSettingMap shows the tip.
            if (settingMap == null) {
                evt.setCancel(true);
            }
        } else if ("baritemdel".equals(itemKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER_API);
            DynamicObject dimension = (DynamicObject) getModel().getValue(F_E_DIMENSION, rowIndex);
            // Only the current row is checked, by the dimension number "Scenario".
            if (dimension != null && StringUtils.equals("Scenario", dimension.getString("number"))) {
                // 情景维度，不允许删除
                getView().showTipNotification(ResManager.loadKDString("情景维度，不允许删除。",
                        "DatasourceConfigApiEdit_0", "macc-faf-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (key.equals(F_E_DIMENSION)) {
            // 从webapi参数获取系统模型的过滤条件
            QFilter systemQFilter = getSystemQFilter();
            // Without parameters none of the filters below are added.
            if (systemQFilter == null) {
                return;
            }
            evt.addCustomQFilter(systemQFilter);
            // 过滤已经设置了的的维度ID, 防止重复选择
            List<Object> alreadySet = getDimensionSettingIds();
            evt.addCustomQFilter(new QFilter("id", QCP.not_in, alreadySet));
            // 过滤“实体”，“期间”，“年”，“情景”维度
            evt.addCustomQFilter(new QFilter("number", QCP.not_in, Arrays.asList("Entity", "Period", "Year",
                    "Scenario")));
        }
    }

    @Override
    public void closedCallBackSafe(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (ACTIONID_BCM_SELECTMEMBER.equals(actionId)) {
            Object data = e.getReturnData();

            // The dialog returns data only from its OK button.
            if (data == null) {
                // 点的Cancel
                return;
            }

            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER_API);

            IDataModel model = getModel();

            DimensionFetchScope scope = (DimensionFetchScope) data;
            // toDescText gives the text shown in the field, and toTagText gives the stored form
            // that jumpToQFilterSettingDialog later passes back as the scope.
            model.setValue(F_E_textfilter, scope.toDescText(), rowIndex);
            model.setValue(F_E_textfilter + "_tag", scope.toTagText(), rowIndex);
        }
    }

    private boolean isApiBCM() {
        String datasourceType = (String) getModel().getValue("datasource_type");
        boolean synctype = (boolean) getModel().getValue("synctype");
        return DataSourceTypeEnum.BCM.getCode().equals(datasourceType) && synctype;
    }

    private boolean isBCM() {
        String datasourceType = (String) getModel().getValue("datasource_type");
        return DataSourceTypeEnum.BCM.getCode().equals(datasourceType);
    }

    /**
     * 自动设置情景的取数范围为指定为默认的情景
     */
    private void autoSetScenario() {
        QFilter systemQFilter = getSystemQFilter();
        if (systemQFilter == null) {
            return;
        }
        // The combined filter matches dimensions of the same model whose number is "Scenario".
        QFilter qfilter = systemQFilter.and(new QFilter("number", QCP.equals, "Scenario"));
        // A limit of 2 is enough to tell one match from several; with zero or several matches the
        // entry is left unchanged.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_dimension", qfilter.toArray(), null, 2);
        if (ids.size() == 1) {
            // 清空条件分录
            IDataModel model = getModel();
            // Every existing row is removed, so manual settings are lost when the system changes.
            model.deleteEntryData(ENTRY_FILTER_API);
            // 创建新行
            int currentRow = model.createNewEntryRow(ENTRY_FILTER_API);
            // 设置情景维的取数范围
            model.setValue(F_E_DIMENSION, ids.get(0), currentRow);
            // 更新view
            getView().updateView(ENTRY_FILTER_API);
        }
    }

    /**
     * 需要清空条件字段设置的情况有： 非BCM、已经是BCM类型但WebApi修改，之前已经有过滤参数设置
     */
    private void clearBCMFilterSetting() {
        // 清空页面缓存
        getPageCache().remove("bcmsystemfilter");
        // 清空过滤分录
        IDataModel model = getModel();
        // Removing the cache and the rows together keeps the two in step: with no cached value,
        // the next BCM system counts as a change.
        model.deleteEntryData(ENTRY_FILTER_API);
        getView().updateView(ENTRY_FILTER_API);
    }

    /**
     * 获取本地模型为系统列表类型的QFilter
     */
    private QFilter getSystemQFilter() {
        Map<String, Object> settingMap = getParamsSettingMap();
        if (settingMap == null) {
            return null;
        }

        // A setting without "system" yields a filter on model equal to an empty string.
        return new QFilter("model", QCP.equals, settingMap.getOrDefault("system", ""));
    }

    /**
     * 当前设置的WebApi参数
     */
    private Map<String, Object> getParamsSettingMap() {
        String setting = (String) getModel().getValue("paramsrc_tag");
        // Callers treat the null return as "stop", and the user has already seen the tip.
        if (ObjectUtils.isEmpty(setting)) {
            String tip = ResManager.loadKDString("请先进行参数设置。", "DatasourceConfigApiEdit_1",
                    "macc-faf-formplugin");
            getView().showTipNotification(tip);
            return null;
        }
        // The settings JSON is parsed into a plain map, and its values are later cast by callers,
        // such as "system" to Long.
        return (Map<String, Object>) SerializationUtils.fromJsonString(setting, Map.class);
    }

    /**
     * 获取条件分录中已经设置的取数范围的维度ID
     */
    private List<Object> getDimensionSettingIds() {
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_FILTER_API);
        List<Object> alreadySet = entrys.stream()
                .map(dynamicObject -> dynamicObject.get("bcmdimension_id"))
                .collect(Collectors.toList());
        return alreadySet;
    }

    private void jumpToQFilterSettingDialog() {
        Map<String, Object> settingMap = getParamsSettingMap();
        if (settingMap == null) {
            return;
        }

        // The dialog edits the entry's current row, the same row closedCallBackSafe writes back
        // to.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER_API);
        // 数据源维度
        DynamicObject bcmDimension = (DynamicObject) getModel().getValue(F_E_DIMENSION, rowIndex);
        if (bcmDimension == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择维度。", "DatasourceConfigApiEdit_2",
                            "macc-faf-formplugin"));
            return;
        }
        // BCM本地模型ID
        LoadMemberDTO dto = new LoadMemberDTO();
        dto.setModelId((Long) settingMap.get("system"));
        dto.setDimId(bcmDimension.getLong("id"));
        dto.setDimNumber(bcmDimension.getString("number"));
        dto.setDimName(bcmDimension.getString("name"));
        dto.setDimEntityName(bcmDimension.getString("membermodel"));
        // The stored tag is passed on so the dialog can pre-fill the members chosen earlier.
        dto.setScope(String.valueOf(getModel().getValue("textfilter_tag", rowIndex)));
        Object orgview = settingMap.getOrDefault("orgview", null);
        // The org view id is set only when the parsed value is a Long; otherwise the dialog
        // receives none.
        if (orgview instanceof Long) {
            dto.setOrgViewId((Long) orgview);
        }
        DatasourceSelectMemberDialogPlugin.openBy(this, ACTIONID_BCM_SELECTMEMBER, dto);
    }
}
