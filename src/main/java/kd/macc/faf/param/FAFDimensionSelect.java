/*
 * Form plugin for a modal picker that lists the dimensions of an OLAP service, chosen by the
 * importType parameter, and imports the selected ones into an analysis system. showDimension opens
 * the form and passes importType and the opener's anaSystemId through. afterCreateNewData fills
 * the entry grid from the service's dimension table. On OK, the selected rows go to
 * importDimensions, which saves a pa_dimension and a pa_olapdimmapping for each number not yet in
 * the system. A ResultDTO is then returned to the opener's close callback.
 */
package kd.macc.faf.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.template.FAFFrameworkTemplate;

/**
 * 从多维数据服务（BCM/EPM）选择并引入维度
 */
public class FAFDimensionSelect extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FAFDimensionSelect.class);

    private static final String FORM_ID = "faf_dimensionselect";
    private static final String ENTRY_DIMENSION = "dimensionentry";
    private static final String PARAM_IMPORT_TYPE = "importType";
    private static final String PARAM_SYSTEM = "anaSystemId";

    /**
     * 打开维度选择界面
     * @param plugin 发起引入的插件（分析体系下的维度列表）
     * @param importType 引入来源：bcm、epm
     * @param actionId 回调标识，回传引入结果 ResultDTO
     */
    public static void showDimension(AbstractFormPlugin plugin, String importType, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PARAM_IMPORT_TYPE, importType);
        // The system ID is copied from the opener's own show parameters, so the opener must itself
        // have been opened with anaSystemId.
        parameter.setCustomParam(PARAM_SYSTEM, plugin.getView().getFormShowParameter().getCustomParam(PARAM_SYSTEM));
        // The actionId lets the opener's close callback recognise this form; the data it receives
        // is the ResultDTO from importDimensions.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 多维数据服务的维度
        DynamicObjectCollection olapDimensions = QueryServiceHelper.query(getService().getAppNumber() + "_dimension", "number,name", null);
        for (DynamicObject olapDimension : olapDimensions) {
            int row = getModel().createNewEntryRow(ENTRY_DIMENSION);
            getModel().setValue("number", olapDimension.getString("number"), row);
            getModel().setValue("name", olapDimension.getString("name"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            int[] rows = ((EntryGrid) getControl(ENTRY_DIMENSION)).getEntryState().getSelectedRows();
            if (rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要引入的维度。", "FAFDimensionSelect_0", "macc-faf-formplugin"));
                return;
            }
            // Data is returned before closing, so the callback gets the import result even when
            // some rows failed.
            getView().returnDataToParent(importDimensions(rows));
            getView().close();
        }
    }

    /**
     * 引入所选维度：分析体系中已有同编码的维度则失败，否则新建维度并记录与服务维度的映射
     */
    private ResultDTO importDimensions(int[] rows) {
        ResultDTO result = new ResultDTO();
        try {
            Object systemId = getView().getFormShowParameter().getCustomParam(PARAM_SYSTEM);
            // Numbers of the dimensions already in this analysis system are collected so that
            // duplicates are rejected before anything is saved.
            Set<String> existNumbers = BusinessDataServiceHelper.loadFromCache("pa_dimension",
                    new QFilter("system", "=", systemId).toArray()).values().stream()
                    .map(dimension -> dimension.getString("number")).collect(Collectors.toSet());
            List<String> existDimensions = new ArrayList<>();
            for (int row : rows) {
                String number = (String) getModel().getValue("number", row);
                String name = (String) getModel().getValue("name", row);
                // A number already present is reported as "name[number]" and counted as a failure,
                // and nothing is saved for it.
                if (existNumbers.contains(number)) {
                    existDimensions.add(name + '[' + number + ']');
                    continue;
                }
                saveDimension(systemId, number, name);
                // Adding the new number means a second selected row with the same number counts as
                // existing instead of being saved twice.
                existNumbers.add(number);
                result.setSuccess(result.getSuccess() + 1);
            }
            // Successes are counted per saved row, failures per row skipped as existing.
            result.setFailure(existDimensions.size());
            if (!existDimensions.isEmpty()) {
                // The failed dimensions are joined with a full-width comma into the localized
                // message.
                result.setMessage(String.format(ResManager.loadKDString("维度%s已存在。", "FAFDimensionSelect_1", "macc-faf-formplugin"),
                        String.join("，", existDimensions)));
            }
        } catch (RuntimeException exception) {
            logger.error("[faf] import olap dimension", exception);
            // When an exception occurs, the result is flagged as interrupted; rows saved before
            // the error stay saved and remain in the success count, because each save is separate.
            result.setExceptionInterrupt(true);
        }
        return result;
    }

    private void saveDimension(Object systemId, String number, String name) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        dimension.set("system", BusinessDataServiceHelper.loadSingleFromCache(systemId, "pa_anasystemsetting"));
        dimension.set("number", number);
        dimension.set("name", name);
        // Imported dimensions are always typed OTHER and carry the service's system source code.
        dimension.set("dimensiontype", FAFDimensionTypeEnum.OTHER.getCode());
        dimension.set("systemsource", getService().getSystemSource().getCode());
        DynamicObjectCollection fields = dimension.getDynamicObjectCollection("dimensionentryentity");
        // Each imported dimension gets two field entries, number and name, whose names come from
        // FAFFrameworkTemplate.
        addField(fields, "number", FAFFrameworkTemplate.getNumber());
        addField(fields, "name", FAFFrameworkTemplate.getName());
        // The dimension is saved before the mapping so that the mapping refers to a stored
        // dimension; the two saves are separate calls.
        SaveServiceHelper.save(new DynamicObject[]{dimension});

        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("pa_olapdimmapping");
        mapping.set("dimension", dimension);
        mapping.set("systemsource", getService().getSystemSource().getCode());
        // The mapping ties the new dimension to the service dimension's own number.
        mapping.set("olapnumber", number);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
    }

    private static void addField(DynamicObjectCollection fields, String fieldNumber, String fieldName) {
        DynamicObject field = fields.addNew();
        field.set("fieldnumber", fieldNumber);
        field.set("fieldname", fieldName);
        field.set("datatype", "5");
    }

    private OlapFromServiceEnum getService() {
        // The service enum is resolved from importType on every call, and it supplies the app
        // number, the query and the system source code.
        return OlapFromServiceEnum.getEnumByAppNumber(getView().getFormShowParameter().getCustomParam(PARAM_IMPORT_TYPE));
    }
}
