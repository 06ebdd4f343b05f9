/*
 * Backs the mapping-relationship bill form, where the user picks source and target dimensions and
 * edits one mapping per row in an embedded sub-page whose page id is kept in the page cache.
 * Whenever the dimension choice changes or a file is imported, the sub-page is closed and
 * reopened. Before that, its rows are serialized into the parent entry entity as one JSON text for
 * the source values, one for the target values and a CRC32 of the source JSON. Saving rejects
 * empty or duplicate source rows, and once the record is referenced its number, analysis system
 * and dimensions cannot change. Excel import and export share one layout: a scheme-number row, a
 * dimension-code row, a display-name row, then data from the fourth row.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.MappingDataUploadDTO;
import kd.macc.faf.dto.MappingRelationExcelCellStyleBuilder;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MappingUploadStatusEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.faf.util.CRC32CodeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FAFMappingRelationshipConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {
    /**
     * Class logger; only used to record why lookups during import failed and why temporary streams
     * could not be closed during export.
     */
    private final static Log logger = LogFactory.getLog(FAFMappingRelationshipConfigEdit.class);
    /**
     * Page-cache key holding the page id of the embedded sub-page; written in
     * initMappingRelationShipSubPage before the form is shown and read back by getSubPageView and
     * shutHistorySubPage.
     */
    private final static String SUB_PAGE_ID = "subPageId";

    /**
     * Parent-model entry that stores the serialized rows (sourcedimcrc, sourcedimtext,
     * targetdimtext); rewritten as a whole by PostBackMappingEntryFromSubAsJson.
     */
    private final static String ENTRY_ENTITY = "entryentity";
    /**
     * Same key as ENTRY_ENTITY but read from the sub-page's model, where each row holds one
     * editable field per selected dimension.
     */
    private final static String SUB_PAGE_ENTRY_ENTITY = "entryentity";

    /**
     * Fields locked in afterBindData when the saved record is referenced; they are the same four
     * values isReferencedAndChangeBaseData compares against the stored copy.
     */
    private final String[] flex_base = {"number", "anasystem", "sourcedim", "targetdim"};

    @Override
    public void registerListener(EventObject e) {
        // Both multi-basedata fields get the F7 listener so beforeF7Select can narrow the
        // dimension list, the two toolbar items are routed to itemClick, and uploads from tbmain
        // arrive in upload().
        super.registerListener(e);

        MulBasedataEdit sourceDim = this.getControl("sourcedim");
        MulBasedataEdit targetDim = this.getControl("targetdim");
        sourceDim.addBeforeF7SelectListener(this);
        targetDim.addBeforeF7SelectListener(this);
        this.addClickListeners("sourcedim", "targetdim");
        this.addItemClickListeners("downloadtemplate", "download");

        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a positive anaSystemId passed by the opening page pre-fills the analysis system; a
        // missing or zero value leaves the field for the user.
        Long anaSystemId = this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0L) {
            this.getModel().setValue("anasystem", anaSystemId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same custom parameter that pre-filled the analysis system also locks it, so a bill
        // opened from one analysis system cannot be moved to another.
        Long anaSystemId = this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0L) {
            this.getView().setEnable(Boolean.FALSE, "anasystem");
        }
        // The sub-page is rebuilt on every bind, so its rows always reflect the dimensions
        // currently held by the model.
        initMappingRelationShipSubPage();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // A new bill has a primary key of zero and skips the reference query; only saved and
        // referenced records get the base fields disabled.
        if (pkValue > 0L && BaseDataRefrenceHelper.isRefrenced("pa_mappingrelationship", pkValue)) {
            this.getView().setEnable(Boolean.FALSE, flex_base);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 源/目标维度修改 校验维度是否相同,修改了重新加载分录维度列
        String  propertyName = e.getProperty().getName();
        if ("sourcedim".equals(propertyName) || "targetdim".equals(propertyName)) {
            // Without a sub-page there are no rows to rebuild for the new dimension set, so the
            // change is kept without checks.
            IDataModel subPageModel = getSubPageModel();
            if (subPageModel == null) {
                return;
            }
            // Valid means at least one side is empty or the two id lists differ; only then are the
            // sub-page columns rebuilt for the new dimensions.
            if (validateSourceAndTargetDimension()) {
                initMappingRelationShipSubPage();
            } else {
                // The old value from the first change record is written back between beginInit and
                // endInit, and updateView then pushes the restored selection to the client before
                // the tip is shown.
                getModel().beginInit();
                getModel().setValue(propertyName, e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                this.getView().updateView(propertyName);
                this.getView().showTipNotification(ResManager.loadKDString("源维度与目标维度完全相同，请重新选择。", "FAFMappingRelationshipConfigEdit_17", "macc-faf-formplugin", new Object[0]));
            }
        } else if ("anasystem".equals(propertyName)) {
            // Dimensions are offered per analysis system (see the F7 filter), so switching the
            // system clears both selections rather than keeping dimensions of another system.
            getModel().setValue("sourcedim", null);
            getModel().setValue("targetdim", null);
        }
    }

    private boolean validateSourceAndTargetDimension() {
        // Returns false only when both sides are non-empty, have the same number of ids and the
        // source ids contain every target id; e.g. source [1,2] with target [2,1] is rejected,
        // while [1,2] with [1,3] passes.
        List<FAFMappingDimensionDTO> sourceDimensionList = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimensionList = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
        if (CollectionUtils.isEmpty(sourceDimensionList) || CollectionUtils.isEmpty(targetDimensionList)) {
            return true;
        }
        List<Long> sourceDimensionIds = sourceDimensionList.stream().map(FAFMappingDimensionDTO::getPkId).collect(Collectors.toList());
        List<Long> targetDimensionIds = targetDimensionList.stream().map(FAFMappingDimensionDTO::getPkId).collect(Collectors.toList());
        return sourceDimensionIds.size() != targetDimensionIds.size() || !sourceDimensionIds.containsAll(targetDimensionIds);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On save the steps run in order: reference check, sub-page presence, at least one row,
        // serialization, then validation; any failure cancels the operation with a tip and leaves
        // the parent entries untouched.
        super.beforeDoOperation(args);

        // 映射关系保存时,处理分录数据
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // 判断引用，引用检查是否更改基础数据
            if (isReferencedAndChangeBaseData()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前映射关系被引用，不能修改基本信息。", "FAFMappingRelationshipConfigEdit_18", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            IDataModel subPageModel = getSubPageModel();
            if (subPageModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("映射值分录不存在,请重新打开页面。", "FAFMappingRelationshipConfigEdit_20", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            IDataModel model = this.getModel();
            // Rows are read from the sub-page model, not the parent, because the sub-page holds
            // the user's current edits.
            DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
            // 分录不能为空
            if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少添加一行映射值分录。", "FAFMappingRelationshipConfigEdit_21", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 源目标维度抓取到字段分录
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
            // Both lists are built from the same sub-page rows in the same order, so index i in
            // each list describes the same mapping row.
            List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
            // Each source JSON is hashed over its UTF-8 bytes; the resulting long is stored per
            // row as sourcedimcrc next to the JSON text.
            List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
                .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.toList());
            // 校验源维度是否为空和重复
            boolean isValidated = validate(sourceDimJsonList, getEmptyDimJsonStr(sourceDimDTOs));
            if (isValidated) {
                // Parent entries are replaced only after validation succeeds, so a cancelled save
                // keeps the previous serialized rows.
                PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
            } else {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful save refreshes the opening page, through the helper of the
        // analysis-system form; failed saves leave it as it was.
        super.afterDoOperation(args);
        // 保存成功,刷新父页面
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }
    }

    /**
     * 校验源维度是否重复,源维度不可为空
     * @param sourceDimJsonList
     * @param emptySourceDimJsonStr
     * @return
     */
    private boolean validate(List<String> sourceDimJsonList, String emptySourceDimJsonStr) {
        // Stops at the first empty row with its 1-based position; otherwise it stops at the first
        // JSON already seen and reports the first and last positions of that text. E.g. [A,B,A,A]
        // hits the repeat at index 2, then indexOf gives 0 and lastIndexOf gives 3, so rows 1 and
        // 4 are named.
        String duplicateJson = null;
        HashSet<String> set = new HashSet<>();
        for (String json : sourceDimJsonList) {
            if (json.equals(emptySourceDimJsonStr)) {
                // indexOf returns this row's own position here, because any earlier row with the
                // same empty text would already have returned.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s条映射关系源维度不能为空,请修改后再进行保存。", "FAFMappingRelationshipConfigEdit_0", "macc-faf-formplugin", new Object[0]), sourceDimJsonList.indexOf(json) + 1));
                return false;
            }
            boolean succeed = set.add(json);
            if (!succeed) {
                duplicateJson = json;
                break;
            }
        }
        if (duplicateJson != null) {
            int first = sourceDimJsonList.indexOf(duplicateJson);
            int last = sourceDimJsonList.lastIndexOf(duplicateJson);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s条和第%2$s条映射关系源维度重复,请修改后再进行保存。", "FAFMappingRelationshipConfigEdit_1", "macc-faf-formplugin", new Object[0]), first + 1, last + 1));
            return false;
        }
        return true;
    }

    /**
     * 获取空维度json字符串
     * @param dimDTOs
     * @return
     */
    private String getEmptyDimJsonStr(List<FAFMappingDimensionDTO> dimDTOs) {
        // Builds the JSON a row would have with no values entered: keys in DTO order, with 0L for
        // assistant data and for base data whose entity has a non-String primary key, and "" for
        // String keys, free text and enums. E.g. d1 (long-keyed base data) and d2 (free text) give
        // {"d1":0,"d2":""}.
        LinkedHashMap<String, Object> emptyDimJsonMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO dimDTO : dimDTOs) {
            String number = dimDTO.getNumber();
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimDTO.getType());
            String entityId = dimDTO.getBaseDataSourceNumber();
            // A type code that maps to no enum constant is left out of the template rather than
            // raising an error.
            if (type == null)
                continue;
            switch (type) {
                case DATABASE:
                    // The placeholder follows the primary-key class of the dimension's base-data
                    // entity, read from entity metadata.
                    Class<?> propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();
                    if (String.class.isAssignableFrom(propertyType)) {
                        emptyDimJsonMap.put(number, "");
                    } else {
                        emptyDimJsonMap.put(number, 0L);
                    }
                    break;
                case ASSISTANTDATA:
                    emptyDimJsonMap.put(number, 0L);
                    break;
                case OTHER:
                case DENUMS:
                    emptyDimJsonMap.put(number, "");
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFMappingRelationshipConfigEdit_19", "macc-faf-formplugin", new Object[0]));
            }
        }
        return JSON.toJSONString(emptyDimJsonMap);
    }

    /**
     * 维度分录序列化后存储到父页面分录中
     * @param sourceDimCRC32List
     * @param sourceDimJsonList
     * @param targetDimJsonList
     */
    private void PostBackMappingEntryFromSubAsJson(List<Long> sourceDimCRC32List, List<String> sourceDimJsonList, List<String> targetDimJsonList) {
        // The parent entry is cleared first, so an empty input list leaves the parent with no
        // rows.
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(sourceDimCRC32List)) {
            return;
        }
        // Rows are created in one batch and filled with setValueFast inside beginInit/endInit; the
        // three lists must have equal length, and the CRC list decides how many rows are made.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, sourceDimCRC32List.size());
        DynamicObjectCollection dynamicObjects = model.getEntryEntity(ENTRY_ENTITY);
        DynamicProperty sourceDimCRC = dynamicObjects.getDynamicObjectType().getProperty("sourcedimcrc");
        DynamicProperty sourceDimJson = dynamicObjects.getDynamicObjectType().getProperty("sourcedimtext");
        DynamicProperty targetDimJson = dynamicObjects.getDynamicObjectType().getProperty("targetdimtext");
        for (int i = 0; i < sourceDimCRC32List.size(); i++) {
            DynamicObject entry = dynamicObjects.get(i);
            sourceDimCRC.setValueFast(entry, sourceDimCRC32List.get(i));
            sourceDimJson.setValueFast(entry, sourceDimJsonList.get(i));
            targetDimJson.setValueFast(entry, targetDimJsonList.get(i));
        }
        model.endInit();
    }

    /**
     * 子页面字段分录序列化为Json字符串集合
     * @param currentSubPageEntryEntity
     * @param dimDTOs 维度字段信息
     * @return
     */
    private List<String> transferDimEntry2JsonList(DynamicObjectCollection currentSubPageEntryEntity, List<FAFMappingDimensionDTO> dimDTOs) {
        // Produces one JSON object per sub-page row, keyed by dimension number in DTO order: base
        // and assistant data write the referenced object's id, or 0L when unset; free text and
        // enums write the field's string. E.g. a row with id 1001 in d1 and "x" in d2 gives
        // {"d1":1001,"d2":"x"}.
        int size = currentSubPageEntryEntity.size();
        List<String> dimJsonList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // A LinkedHashMap keeps the DTO order in the output, so the same values always
            // serialize to the same string, which the duplicate check and the CRC depend on.
            Map<String, Object> dimJsonMap = new LinkedHashMap<>();
            DynamicObject subPageEntryDynamicObject = currentSubPageEntryEntity.get(i);
            for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                        dimJsonMap.put(number, baseData != null ? baseData.get("id") : 0L);
                        break;
                    case OTHER:
                    case DENUMS:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFMappingRelationshipConfigEdit_19", "macc-faf-formplugin", new Object[0]));
                }
            }
            dimJsonList.add(JSON.toJSONString(dimJsonMap));
        }
        return dimJsonList;
    }

    /**
     * 获取子页面模型
     * @return
     */
    private IDataModel getSubPageModel() {
        // Returns null when no view is found for the cached page id; every caller treats null as
        // having no sub-page to read.
        IFormView view = getSubPageView();
        if (view == null) {
            return null;
        }
        return view.getModel();
    }

    /**
     * 获取子页面
     * @return
     */
    private IFormView getSubPageView() {
        // Looks up a child view of this form using the page id last stored by
        // initMappingRelationShipSubPage.
        return this.getView().getView(this.getPageCache().get(SUB_PAGE_ID));
    }

    /**
     * 初始化映射关系分录页面
     */
    private void initMappingRelationShipSubPage() {
        // The old sub-page is closed before a new one is created; the new page id is cached before
        // showForm, so later lookups find the new view.
        shutHistorySubPage();
        FormShowParameter subFormShowParameter = new FormShowParameter();
        subFormShowParameter.setFormId("pa_anasystemmappingsett");
        subFormShowParameter.getOpenStyle().setTargetKey("flex_mapping_setting");
        subFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        getPageCache().put(SUB_PAGE_ID, subFormShowParameter.getPageId());
        this.getView().showForm(subFormShowParameter);
    }

    /**
     * 关闭旧的子页面
     */
    private void shutHistorySubPage() {
        // Nothing is closed until a sub-page id has been cached; otherwise the view is closed and
        // sendFormAction passes the close to the client.
        String subPageId = this.getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotBlank(subPageId)) {
            IFormView subView = this.getView().getView(subPageId);
            subView.close();
            this.getView().sendFormAction(subView);
        }
    }

    /**
     * 维度字段过滤,非日期类维度(字符)
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the two dimension fields are filtered: the list is limited to dimensions belonging
        // to the selected analysis system, read through anasystem_id.
        MulBasedataProp prop = (MulBasedataProp) beforeF7SelectEvent.getProperty();
        String propName = prop.getName();
        if ("sourcedim".equals(propName) || "targetdim".equals(propName)) {
            QFilter systemFilter = new QFilter("system", "=", this.getModel().getValue("anasystem_id"));
            // 维度类型 5 为日期类维度
            QFilter nonDateDimension = new QFilter("dimensiontype", "!=", "5");
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The two filters are joined with AND and replace the list's filter.
            param.getListFilterParameter().setFilter(systemFilter.and(nonDateDimension));
            // 保存子页面分录数据，用于子页面后续重构
            saveSubPageEntryInPageCache();
        }
    }

    /**
     * 下载模板和 下载数据
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Both items need at least one source and one target dimension; the template holds only
        // the header rows, while a data download also writes the current sub-page rows.
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("downloadtemplate".equals(itemKey)) {
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
            if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "FAFMappingRelationshipConfigEdit_27", "macc-faf-formplugin", new Object[0]));
                return;
            }
            downLoad(true);
        } else if ("download".equals(itemKey)) {
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
            if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "FAFMappingRelationshipConfigEdit_27", "macc-faf-formplugin", new Object[0]));
                return;
            }
            downLoad(false);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Import needs both dimension sides because the file layout and the header checks are
        // derived from them.
        UploadListener.super.upload(evt);
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
        if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "FAFMappingRelationshipConfigEdit_27", "macc-faf-formplugin", new Object[0]));
            return;
        }
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is read; an empty upload does nothing.
        if (urls.length > 0) {
            String url = (String) urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            Workbook workbook = null;
            try (InputStream is = service.getInputStream(url)) {
                // The extension is taken from the last dot and compared case-sensitively; any
                // other suffix leaves the workbook null and ends at the format error below, and a
                // URL without a dot fails in substring and is reported as an import failure.
                String extStr = url.substring(url.lastIndexOf("."));
                if (".xls".equals(extStr)) {
                    workbook = new HSSFWorkbook(is);
                } else if (".xlsx".equals(extStr)) {
                    workbook = new XSSFWorkbook(is);
                }
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("映射规则导入Excel数据失败 :%s", "FAFMappingRelationshipConfigEdit_2", "macc-faf-formplugin", new Object[0]), e.getMessage()));
            }

            if (workbook != null) {
                // 保存分录
                MappingDataUploadDTO mappingDataUploadDTO;
                // The workbook is closed quietly whether or not parsing succeeds; an exception
                // without a message is replaced by the hint to download the latest template.
                try {
                    mappingDataUploadDTO = appendExcelRowToMappingEntry(workbook);
                } catch (Exception e) {
                    throw new KDBizException(StringUtils.isBlank(e.getMessage()) ? ResManager.loadKDString("导入Excel文件错误,请从对应的映射规则方案下载最新模板", "FAFMappingRelationshipConfigEdit_4", "macc-faf-formplugin", new Object[0]) : e.getMessage());
                } finally {
                    IOUtils.closeQuietly(workbook);
                }
                // 刷新子页面
                initMappingRelationShipSubPage();
                // 打开结果界面
                FAFMappingUploadResultFormPlugin.open(this.getView(), mappingDataUploadDTO);
            } else {
                throw new KDBizException(ResManager.loadKDString("文件格式错误,必须为xls或xlsx文件", "FAFMappingRelationshipConfigEdit_3", "macc-faf-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 加载Excel文件数据,并追加到单据的映射分录中
     * @param wb Excel文件数据
     */
    private MappingDataUploadDTO appendExcelRowToMappingEntry(Workbook wb) {
        // Needs a loaded sub-page because its existing rows are kept ahead of the imported ones;
        // only rows the DTO accepted are appended, and the DTO is returned for the result dialog.
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("映射方案列表加载失败,请重新打开页面", "FAFMappingRelationshipConfigEdit_5", "macc-faf-formplugin", new Object[0]));
        }
        MappingDataUploadDTO mappingDataUploadDTO = validateAndTransformRowData(wb);
        List<List<Object>> entryDataList = mappingDataUploadDTO.getSuccessDataRows().stream().map(MappingDataUploadDTO.SuccessRowData::getSuccessDataRows).collect(Collectors.toList());
        saveSubPageEntryWithImportDataInParentEntry(entryDataList);
        return mappingDataUploadDTO;
    }

    /**
     * 校验Excel数据并转换为映射关系分录数据
     * @param wb Excel文件数据
     * @return
     */
    private MappingDataUploadDTO validateAndTransformRowData(Workbook wb) {
        // Three stages: raw cell strings per dimension column, then values converted per column
        // (ids or enum keys), then row-by-row validation into the upload result.
        List<FAFMappingDimensionDTO> allDimensionDTOs = getAllDimensionDTOs();
        List<List<String>> rowDataList = handleExcelRowData(wb, allDimensionDTOs);
        // 将Excel行数据转换为字段分录列
        List<List<Object>> entryColumnList = transferEntryFieldColumnList(rowDataList, allDimensionDTOs);
        // 分录数据校验,返回校验结果
        return analyzeEntryColumnList(entryColumnList, allDimensionDTOs);
    }

    /**
     * 按维度列拆分Excel文件数据
     * @param wb Excel文件数据
     * @param allDimensionDTOs 源目标维度列集合
     * @return
     */
    private List<List<String>> handleExcelRowData(Workbook wb, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        // Returns the data column-major: one list per dimension in source-then-target order, with
        // one string per data row, so every list ends up the same length.
        List<List<String>> rowDataList = new ArrayList<>(allDimensionDTOs.size());
        for (int i = 0; i < allDimensionDTOs.size(); i++) {
            rowDataList.add(new ArrayList<>());
        }
        Sheet firstSheet = wb.getSheetAt(0);
        // Physical rows include the three header rows, so 3 to 10003 are accepted, i.e. at most
        // 10000 data rows; 10004 or more is rejected.
        int rowNumber = firstSheet.getPhysicalNumberOfRows();
        // 时间类型格式化为统一格式字符串
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (rowNumber < 3) {
            throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致,请从映射规则方案下载最新模板。", "FAFMappingRelationshipConfigEdit_8", "macc-faf-formplugin", new Object[0]));
        }
        if (rowNumber >= 10004) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过10000条。", "FAFMappingRelationshipConfigEdit_6", "macc-faf-formplugin", new Object[0]));
        }
        // Indexes run from 0 to the physical count, so a missing row inside that range is an
        // error: a header row gets the template message, a data row its 1-based number.
        for (int i = 0; i < rowNumber; i++) {
            Row row = firstSheet.getRow(i);
            if (row == null) {
                if (i <= 2) {
                    throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致,请从映射规则方案下载最新模板。", "FAFMappingRelationshipConfigEdit_8", "macc-faf-formplugin", new Object[0]));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("上传Excel文件第%s行数据不能为空数据", "FAFMappingRelationshipConfigEdit_7", "macc-faf-formplugin", new Object[0]), i + 1));
            }
            // The first cell must split on ':' into exactly two parts, and the trimmed second part
            // must equal the bill number; e.g. "X:M001" passes only for number M001.
            if (i == 0) {
                // Excel第一行存放实体编码校验是否匹配
                String entityNumberStr = row.getCell(0).getStringCellValue();
                String[] split = entityNumberStr.split(":");
                if (split.length != 2 || !split[1].trim().equals(this.getModel().getValue("number"))) {
                    throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致,请从映射规则方案下载最新模板。", "FAFMappingRelationshipConfigEdit_8", "macc-faf-formplugin", new Object[0]));
                }
            } else if (i == 1) {
                // 第二行存放维度编码,校验是否与维度匹配
                int columnIndex = 0;
                for (FAFMappingDimensionDTO fafMappingDimensionDTO : allDimensionDTOs) {
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(fafMappingDimensionDTO.getType());
                    String fieldNumber = "";
                    if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
                        String[] fieldNumberSplit = row.getCell(columnIndex).getStringCellValue().split("\\.");
                        if ((fieldNumberSplit.length == 2) && "number".equals(fieldNumberSplit[1])) {
                            fieldNumber = fieldNumberSplit[0];
                            columnIndex += 2;
                        }
                    } else {
                        fieldNumber = row.getCell(columnIndex).getStringCellValue();
                        columnIndex++;
                    }
                    if (!fafMappingDimensionDTO.getNumber().equals(fieldNumber)) {
                        throw new KDBizException(ResManager.loadKDString("导入规则模板源或目标维度与方案实体不一致,请从映射规则方案下载最新模板。", "FAFMappingRelationshipConfigEdit_9", "macc-faf-formplugin", new Object[0]));
                    }
                }
            } else if (i >= 3) {
                // 第四行开始读取数据
                int columnIndex = 0;
                for (int dimIndex = 0; dimIndex < allDimensionDTOs.size(); dimIndex++) {
                    List<String> columnData = rowDataList.get(dimIndex);
                    Cell cell = row.getCell(columnIndex);
                    // Each cell becomes a string: a missing or blank cell gives "", dates use
                    // yyyy-MM-dd, booleans become true/false, and other cell types such as
                    // formulas are rejected with their 1-based row and column.
                    String cellStrValue = "";
                    if (cell != null) {
                        int cellTypeCode = cell.getCellType().getCode();
                        switch (cellTypeCode) {
                            // 布尔
                            case 4:
                                cellStrValue = String.valueOf(cell.getBooleanCellValue());
                                break;
                            // 数值
                            case 0:
                                // 时间类型数据转换为字符串(格式统一)
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    cellStrValue = simpleDateFormat.format(cell.getDateCellValue());
                                } else {
                                    // Numbers go through BigDecimal so that whole values lose the
                                    // fraction: 100.0 becomes "100" and 1.50 becomes "1.5",
                                    // matching codes typed as text.
                                    cellStrValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                                }
                                break;
                            // 空白
                            case 3:
                                cellStrValue = "";
                                break;
                            // 字符串
                            case 1:
                                cellStrValue = cell.getStringCellValue();
                                break;
                            default:
                                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型 : %1$s--- 第%2$s行,第%3$s列", "FAFMappingRelationshipConfigEdit_10", "macc-faf-formplugin", new Object[0]), cell.getCellType().name(), i + 1, columnIndex + 1));
                        }
                    } else {
                        cellStrValue = "";
                    }
                    columnData.add(cellStrValue);
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(allDimensionDTOs.get(dimIndex).getType());
                    // The column pointer skips the name column of base and assistant dimensions,
                    // keeping it aligned with the two-column header layout.
                    if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
                        columnIndex += 2;
                    } else {
                        columnIndex++;
                    }
                }
            }
        }
        return rowDataList;
    }

    /**
     * 将数据按列重新分配，同时通过编码映射基础数据pk
     * @param rowDataList Excel数据
     * @param allDimensionDTOs 源目标维度信息
     * @return
     */
    private List<List<Object>> transferEntryFieldColumnList(List<List<String>> rowDataList, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        // Converts each dimension column by type and returns the columns in the same order as the
        // DTOs.
        List<List<Object>> entryDataList = new ArrayList<>(rowDataList.size());
        for (int i = 0; i < rowDataList.size(); i++) {
            List<String> columnData = rowDataList.get(i);
            FAFMappingDimensionDTO dimensionDTO = allDimensionDTOs.get(i);
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            if (typeEnum == null) {
                throw new KDBizException("[mapping-upload] DimensionTypeEnum is not exist");
            }
            switch (typeEnum) {
                case DATABASE:
                    // Looks up every distinct code in the column in one query, limited to the
                    // records the dimension's type filter allows.
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    // 按维度配置过滤基础资料
                    QFilter typeFilter = FAFDimensionHelper.getDimensionTypeQFilter(BusinessDataServiceHelper.loadSingleFromCache(dimensionDTO.getPkId(), "pa_dimension"));
                    Map<String, Object> numberPkMap;
                    // Collectors.toMap throws IllegalStateException on a repeated key, which here
                    // means two records share a code; the records are loaded again only to find
                    // that code for the message.
                    try {
                        numberPkMap = BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number", new QFilter[]{numberFilter, typeFilter})
                            .values().stream()
                            .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e){
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number", new QFilter[]{numberFilter, typeFilter}).values();
                        for (final DynamicObject value : values) {
                            String number = value.getString("number");
                            if(numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 基础资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("维度[%1$s]中编号[%2$s]不能确定数据的唯一性。", "FAFMappingRelationshipConfigEdit_11", "macc-faf-formplugin", new Object[0]), dimensionDTO.getName(), duplicateNumber));
                    }
                    // A blank cell becomes 0L (no value) and a code with no match becomes -1L;
                    // e.g. ["A01","","ZZ"] with A01 mapped to 1001 gives [1001, 0, -1].
                    List<Object> entryData = columnData.stream().map(data -> {
                        if (StringUtils.isBlank(data)) {
                            return 0L;
                        } else {
                            return numberPkMap.getOrDefault(data, -1L);
                        }
                    }).collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                case ASSISTANTDATA:
                    // Assistant data is looked up in the assistant-data detail entity, limited to
                    // the group configured as the dimension's assistant-data type.
                    QFilter assistantNumberFilter = new QFilter("number", "in", columnData);
                    // 辅助资料分组过滤
                    QFilter groupFilter = new QFilter("group", "=", dimensionDTO.getAssistantDataTypeId());
                    Map<String, Object> assistantNumberPkMap;
                    try {
                        assistantNumberPkMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", "id,number", new QFilter[]{assistantNumberFilter, groupFilter})
                            .values().stream()
                            .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e){
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", "id,number", new QFilter[]{assistantNumberFilter, groupFilter}).values();
                        for (final DynamicObject value : values) {
                            String number = value.getString("number");
                            if(numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 辅助资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("维度[%1$s]中编号[%2$s]不能确定数据的唯一性。", "FAFMappingRelationshipConfigEdit_11", "macc-faf-formplugin", new Object[0]), dimensionDTO.getName(), duplicateNumber));
                    }
                    List<Object> assistantEntryData = columnData.stream().map(data -> {
                        if (StringUtils.isBlank(data)) {
                            return 0L;
                        } else {
                            return assistantNumberPkMap.getOrDefault(data, -1L);
                        }
                    }).collect(Collectors.toList());
                    entryDataList.add(assistantEntryData);
                    break;
                case OTHER:
                    // Free text is kept as read, copied into a new list of Object.
                    entryDataList.add(new ArrayList<>(columnData));
                    break;
                case DENUMS:
                    // Cells hold enum titles, as export writes them; each title maps back to the
                    // key of the first entry with that title, and an unknown or blank title
                    // becomes "".
                    List<Object> columnDataInEnumSet = columnData.stream().map(enumValue -> {
                        Optional<Map.Entry<String, String>> first = dimensionDTO.getEnumMap().entrySet().stream()
                            .filter(entry -> entry.getValue().equals(enumValue))
                            .findFirst();
                        return first.isPresent() ? first.get().getKey() : "";
                    }).collect(Collectors.toList());
                    entryDataList.add(columnDataInEnumSet);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFMappingRelationshipConfigEdit_19", "macc-faf-formplugin", new Object[0]));
            }
        }
        return entryDataList;
    }

    /**
     * 分录数据校验
     * @param entryColumnList
     * @param allDimensionDTOs
     * @return MappingDataUploadDTO 映射分录数据上传结果
     */
    private MappingDataUploadDTO analyzeEntryColumnList(List<List<Object>> entryColumnList, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        // Turns columns back into rows: the source values come first, then the target values,
        // matching the layout saveSubPageEntryWithImportDataInParentEntry expects.
        MappingDataUploadDTO mappingDataUploadDTO = new MappingDataUploadDTO(allDimensionDTOs);
        if (!CollectionUtils.isEmpty(entryColumnList)) {
            // All columns have the same length, so the first column gives the number of data rows.
            int excelRowCount = entryColumnList.get(0).size();
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
            for (int i = 0; i < excelRowCount; i++) {
                List<Object> rowData = new ArrayList<>(allDimensionDTOs.size());
                for (int dimIndex = 0; dimIndex < sourceDimDTOs.size(); dimIndex++) {
                    Object data = entryColumnList.get(dimIndex).get(i);
                    rowData.add(data);
                }
                for (int dimIndex = 0; dimIndex < targetDimDTOs.size(); dimIndex++) {
                    Object data = entryColumnList.get(dimIndex + sourceDimDTOs.size()).get(i);
                    rowData.add(data);
                }
                // i + 4 is the 1-based Excel row of the data, since data starts on the fourth row;
                // e.g. i = 0 is reported as row 4.
                mappingDataUploadDTO.validateAndAddRowData(rowData, i + 4);
            }
            // No failed rows gives SUCCESS, failures with no successes give FAIL, and a mix gives
            // PARTIAL_SUCCESS.
            if (CollectionUtils.isEmpty(mappingDataUploadDTO.getFailedDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.SUCCESS);
            } else if (CollectionUtils.isEmpty(mappingDataUploadDTO.getSuccessDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.FAIL);
            } else {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.PARTIAL_SUCCESS);
            }
        }
        return mappingDataUploadDTO;
    }

    /**
     * Writes the workbook to a temporary .xlsx file, reopens it as a stream for the temp-file
     * cache (passing 60 as its last argument), deletes the file and sends the returned URL to the
     * client; any failure is rethrown as a business exception with an empty error code.
     */
    private void downLoad(boolean onlyTemplate) {
        OutputStream fos = null;
        FileInputStream fis = null;
        try {
            SXSSFWorkbook workbook = buildWorkBook(onlyTemplate);
            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                saveAsFullUrl(ResManager.loadKDString("映射规则模板Excel.xlsx", "FAFMappingRelationshipConfigEdit_12", "macc-faf-formplugin", new Object[0]), fis, 60);
            // The streams are closed here before the file is deleted and again in finally; the
            // second close covers paths where an exception skipped these lines.
            fis.close();
            fos.close();
            workbook.dispose();
            FileUtils.deleteQuietly(temp);
            this.getView().download(url);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * 保存子页面分录数据到父页面分录,用于子页面后续重构
     */
    private void saveSubPageEntryInPageCache() {
        // Despite the name, the sub-page rows are written into the parent entry entity, not the
        // page cache; nothing is validated here, so empty or repeated rows are stored as they are.
        IDataModel model = this.getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        // 删除父页面所有数据
        if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            // An empty sub-page also empties the parent entry, keeping the two in step.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            return;
        }
        // 源目标维度抓取到字段分录
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
        List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
        List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
            .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
            .collect(Collectors.toList());
        PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
    }

    /**
     * 保存子页面分录, 并将导入Excel数据一并追加至父页面分录中
     * @param entryDataList
     */
    private void saveSubPageEntryWithImportDataInParentEntry(List<List<Object>> entryDataList) {
        // Keeps the sub-page's current rows, drops trailing rows that are blank on both sides,
        // then appends each imported row and rewrites the whole parent entry with new CRCs.
        IDataModel model = this.getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        // 源目标维度信息
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
        List<String> sourceDimJsonList = new ArrayList<>(100);
        List<String> targetDimJsonList = new ArrayList<>(100);
        // 源目标维度抓取到字段分录
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        // With an empty sub-page the imported rows alone make up the new entry list.
        if (!CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        }
        // 如果最后几行是空数据,删除空数据
        filterEmptyDataInLast(sourceDimJsonList, targetDimJsonList, sourceDimDTOs, targetDimDTOs);
        // 将导入数据转换为string,追加到Json集合中
        int rowNumber = entryDataList.size();
        // Row values are laid out source first, then target; dimension i of the target side sits
        // at index i + source count, so both DTO lists must match the order analyzeEntryColumnList
        // used.
        for (int i = 0; i < rowNumber; i++) {
            Map<String, Object> sourceDimJsonMap = new LinkedHashMap<>(sourceDimDTOs.size());
            Map<String, Object> targetDimJsonMap = new LinkedHashMap<>(targetDimDTOs.size());
            List<Object> rowData = entryDataList.get(i);
            for (int dimIndex = 0; dimIndex < sourceDimDTOs.size(); dimIndex++) {
                FAFMappingDimensionDTO dimensionDTO = sourceDimDTOs.get(dimIndex);
                String number = dimensionDTO.getNumber();
                Object data = rowData.get(dimIndex);
                sourceDimJsonMap.put(number, data);
            }
            sourceDimJsonList.add(JSON.toJSONString(sourceDimJsonMap));
            for (int dimIndex = 0; dimIndex < targetDimDTOs.size(); dimIndex++) {
                FAFMappingDimensionDTO dimensionDTO = targetDimDTOs.get(dimIndex);
                String number = dimensionDTO.getNumber();
                Object data = rowData.get(dimIndex + sourceDimDTOs.size());
                targetDimJsonMap.put(number, data);
            }
            targetDimJsonList.add(JSON.toJSONString(targetDimJsonMap));
        }
        List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
            .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
            .collect(Collectors.toList());
        PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
    }

    /**
     * 删除末尾的空数据
     * @param sourceDimJsonList 源维度
     * @param targetDimJsonList 目标维度
     * @param sourceDimDTOs
     * @param targetDimDTOs
     */
    private void filterEmptyDataInLast(List<String> sourceDimJsonList, List<String> targetDimJsonList, List<FAFMappingDimensionDTO> sourceDimDTOs, List<FAFMappingDimensionDTO> targetDimDTOs) {
        // Walks from the end and removes rows while both the source and the target JSON equal
        // their empty templates, stopping at the first row with any value; e.g. [X, empty, empty]
        // becomes [X], while [empty, X] is unchanged.
        String emptySourceDimJsonStr = getEmptyDimJsonStr(sourceDimDTOs);
        String emptyTargetDimJsonStr = getEmptyDimJsonStr(targetDimDTOs);
        for (int i = sourceDimJsonList.size() - 1; i >= 0; i--) {
            String sourceDimJsonOfIndex = sourceDimJsonList.get(i);
            String targetDimJsonOfIndex = targetDimJsonList.get(i);
            if (!sourceDimJsonOfIndex.equals(emptySourceDimJsonStr) || !targetDimJsonOfIndex.equals(emptyTargetDimJsonStr)) {
                break;
            }
            sourceDimJsonList.remove(i);
            targetDimJsonList.remove(i);
        }
    }

    /**
     * 构建Excel数据
     * @param onlyTemplate
     * @return
     */
    private SXSSFWorkbook buildWorkBook(boolean onlyTemplate) {
        // Row 0 carries "label:number", which the importer splits on ':', so a number containing a
        // colon would fail that check; rows 1 and 2 come from createFieldColumns, and data rows
        // are added only for a data download.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet("sheet1");
        MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder = new MappingRelationExcelCellStyleBuilder();
        SXSSFRow mappingNumberRow = getRow(sheet1, 0);
        createCell(mappingNumberRow, 0, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
            .setCellValue(String.format(ResManager.loadKDString("映射方案:%s", "FAFMappingRelationshipConfigEdit_13", "macc-faf-formplugin", new Object[0]), this.getModel().getValue("number")));
        createCell(mappingNumberRow, 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, false))
            .setCellValue(ResManager.loadKDString("基础资料和辅助资料类型的维度，请填写对应数据的编号；枚举类型的维度，请填写对应的枚举值。", "FAFMappingRelationshipConfigEdit_14", "macc-faf-formplugin", new Object[0]));
        createFieldColumns(workbook, sheet1, mappingRelationExcelCellStyleBuilder);
        if (!onlyTemplate) {
            createMappingData(workbook, sheet1, mappingRelationExcelCellStyleBuilder);
        }
        return workbook;
    }

    /**
     * 填充数据
     * @param workbook
     * @param sheet1
     * @param mappingRelationExcelCellStyleBuilder
     */
    private void createMappingData(SXSSFWorkbook workbook, SXSSFSheet sheet1, MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder) {
        // Data rows start at index 3, the row the importer begins reading at, and columns follow
        // the same source-then-target DTO order as the header.
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        int rowIndex = 3;
        for (DynamicObject subPageEntryDynamicObject : currentSubPageEntryEntity) {
            SXSSFRow mappingDataRow = getRow(sheet1, rowIndex++);
            int columnIndex = 0;
            for (FAFMappingDimensionDTO dimensionDTO : getAllDimensionDTOs()) {
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                        // An unset base value creates no cells, but the pointer still moves two
                        // columns so later dimensions stay under their headers; re-importing reads
                        // these blanks as 0.
                        if (baseData != null) {
                            createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                .setCellValue(baseData.getString("number"));
                            createCell(mappingDataRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                .setCellValue(baseData.getString("name"));
                        }
                        columnIndex += 2;
                        break;
                    case OTHER:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                            .setCellValue(StringUtils.isNotBlank(textValue) ? textValue : "");
                        columnIndex++;
                        break;
                    case DENUMS:
                        String enumValue = subPageEntryDynamicObject.getString(fieldNumber);
                        // The stored enum key is written as its title, which the importer maps
                        // back to the key; a key with no title gives an empty cell.
                        String title = dimensionDTO.getEnumMap().get(enumValue);
                        createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                            .setCellValue(title != null ? title : "");
                        columnIndex++;
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFMappingRelationshipConfigEdit_19", "macc-faf-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     *  按类型填充维度Excel字段列
     *  枚举类型的维度增加下拉选项
     *
     * @param workbook
     * @param sheet1
     * @param mappingRelationExcelCellStyleBuilder
     */
    private void createFieldColumns(SXSSFWorkbook workbook, SXSSFSheet sheet1, MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder) {
        // Row 1 holds the codes the importer checks and row 2 the display names; fields whose name
        // starts with "source" get the source label, all others the target label.
        SXSSFRow dimensionNumberRow = getRow(sheet1, 1);
        SXSSFRow dimensionNameRow = getRow(sheet1, 2);
        int columnIndex = 0;
        List<FAFMappingDimensionDTO> dimDTOs = getAllDimensionDTOs();
        for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
            String number = dimensionDTO.getNumber();
            String name = dimensionDTO.getName();
            String fieldNumber = dimensionDTO.getFieldNumber();
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    // Base and assistant dimensions get a code column "<number>.number" and a name
                    // column "<number>.name"; only the first is checked on import, and the name
                    // column is for reading.
                    createCell(dimensionNumberRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                        .setCellValue(number + ".number");
                    createCell(dimensionNameRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                        .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString(".编号(源)*", "FAFMappingRelationshipConfigEdit_15", "macc-faf-formplugin", new Object[0]) : ResManager.loadKDString(".编号(目标)*", "FAFMappingRelationshipConfigEdit_16", "macc-faf-formplugin", new Object[0])));
                    createCell(dimensionNumberRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                        .setCellValue(number + ".name");
                    createCell(dimensionNameRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                        .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString(".名称(源)", "FAFMappingRelationshipConfigEdit_23", "macc-faf-formplugin", new Object[0]) : ResManager.loadKDString(".名称(目标)", "FAFMappingRelationshipConfigEdit_24", "macc-faf-formplugin", new Object[0])));
                    columnIndex += 2;
                    break;
                case OTHER:
                    createCell(dimensionNumberRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                        .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                        .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString("(源)*", "FAFMappingRelationshipConfigEdit_25", "macc-faf-formplugin", new Object[0]) : ResManager.loadKDString("(目标)*", "FAFMappingRelationshipConfigEdit_26", "macc-faf-formplugin", new Object[0])));
                    columnIndex++;
                    break;
                case DENUMS:
                    createCell(dimensionNumberRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                        .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                        .setCellValue(name + (fieldNumber.startsWith("source") ? ResManager.loadKDString("(源)*", "FAFMappingRelationshipConfigEdit_25", "macc-faf-formplugin", new Object[0]) : ResManager.loadKDString("(目标)*", "FAFMappingRelationshipConfigEdit_26", "macc-faf-formplugin", new Object[0])));
                    // Enum titles feed an explicit-list drop-down, so a user can only pick a title
                    // the importer can map back to a key.
                    String[] comboValues = dimensionDTO.getEnumMap().values().toArray(new String[0]);
                    DataValidationHelper dataValidationHelper = sheet1.getDataValidationHelper();
                    DataValidationConstraint explicitListConstraint = dataValidationHelper.createExplicitListConstraint(comboValues);
                    // 下拉列表生效的行列范围
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(3, 10003, columnIndex, columnIndex);
                    // 创建下拉列表数据
                    DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, cellRangeAddressList);
                    // 处理Excel兼容性问题
                    if (validation instanceof HSSFDataValidation) {
                        validation.setSuppressDropDownArrow(false);
                    } else {
                        validation.setSuppressDropDownArrow(true);
                        validation.setShowErrorBox(true);
                    }
                    // 添加下拉校验
                    sheet1.addValidationData(validation);
                    columnIndex++;
                    break;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的维度类型:%s", "FAFMappingRelationshipConfigEdit_22", "macc-faf-formplugin", new Object[0]), dimensionTypeEnum.getCode()));
            }
        }
    }

    /**
     * 获取所有维度信息
     * @return
     */
    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        // Source dimensions come first, then target; header, data export, parsing and row assembly
        // all depend on this order.
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
        List<FAFMappingDimensionDTO> dimDTOs = new ArrayList<>();
        dimDTOs.addAll(sourceDimDTOs);
        dimDTOs.addAll(targetDimDTOs);
        return dimDTOs;
    }

    /**
     * Returns the existing row at that index or creates it, so several writers can fill the same
     * header row.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Creates a new cell at the column each time, replacing any cell already there, and applies
     * the style.
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 判断引用,并且修改基础资料
     * @return true 引用并且修改基础资料，false 无引用或者修改分录
     */
    private boolean isReferencedAndChangeBaseData() {
        // A new bill (id 0) is never treated as referenced; for a referenced one the stored record
        // is reloaded and compared field by field, returning true on the first difference.
        Long pkId = (Long) this.getModel().getValue("id");
        // 新增单据false
        if (pkId == 0L) {
            return false;
        }
        // 引用检查
        boolean isReferenced = BaseDataRefrenceHelper.isRefrenced("pa_mappingrelationship", pkId);
        if (isReferenced) {
            // 比较编码、分析体系、源维度和目标维度是否修改
            DynamicObject currentMapping = BusinessDataServiceHelper.loadSingle("pa_mappingrelationship",
                "number,name,anasystem,sourcedim,targetdim", new QFilter("id", "=", pkId).toArray());
            // The number is compared as an exact string against the stored value.
            boolean isNumberChanged = !this.getModel().getValue("number").equals(currentMapping.getString("number"));
            if (isNumberChanged) {
                return true;
            }
            // The cast model value is unboxed against the primitive long from getLong, so this
            // compares the numbers and not the references.
            boolean isAnaSystemChanged = (Long) this.getModel().getValue("anasystem_id") != currentMapping.getLong("anasystem_id");
            if (isAnaSystemChanged) {
                return true;
            }
            String[] dimNumbers = {"sourcedim", "targetdim"};
            for (String dimNumber : dimNumbers) {
                // Each multi-basedata row holds the chosen dimension under fbasedataid; ids are
                // compared by count and containment, so order does not matter, e.g. [3,4] against
                // [4,3] counts as unchanged.
                List<Long> dimIdsInModel = ((DynamicObjectCollection) this.getModel().getValue(dimNumber)).stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
                List<Long> dimIdsInDataSet = currentMapping.getDynamicObjectCollection(dimNumber).stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
                boolean isDimChanged = dimIdsInModel.size() != dimIdsInDataSet.size() || !dimIdsInModel.containsAll(dimIdsInDataSet);
                if (isDimChanged) {
                    return true;
                }
            }
        }
        return false;
    }

}
