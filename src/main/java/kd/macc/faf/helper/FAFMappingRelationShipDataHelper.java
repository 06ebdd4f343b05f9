/*
 * Builds descriptions of the source or target dimensions chosen on a mapping relationship form.
 * getDimensionList reads the multi-select field named by the enum, collects the dimension ids,
 * reloads the full dimensions in one cached call, and passes each one to buildDimensionDTO. That
 * method fills in the identity, a normalised type, a field number prefixed by the side's code, the
 * base data or assistant data source, and the map of enum values to titles.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;

/**
 * 映射关系数据帮助类
 */
public class FAFMappingRelationShipDataHelper {

    private static final String ENTITY_DIMENSION = "pa_dimension";
    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";

    private static final String FIELD_BASEDATA_ID = "fbasedataid";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DIMENSION_TYPE = "dimensiontype";
    private static final String FIELD_DIMENSION_SOURCE = "dimensionsource";
    private static final String FIELD_ASSISTANT_SOURCE = "assistantsource";
    private static final String FIELD_SYSTEM_SOURCE = "systemsource";
    private static final String ENTRY_ENUMS = "entryentityenums";
    private static final String FIELD_ENUM_TITLE = "title";
    private static final String FIELD_ENUM_VALUE = "value";

    /**
     * 取映射关系单据上源维度或目标维度的信息，按单据中维度的顺序
     * @param model 映射关系单据的数据模型
     * @param dimensionType 源维度或目标维度
     * @return 维度信息，未选维度时为空列表
     */
    public static List<FAFMappingDimensionDTO> getDimensionList(IDataModel model, RelationShipMappingDimensionEnum dimensionType) {
        List<FAFMappingDimensionDTO> dimensionList = new ArrayList<>();
        // The enum names the model field to read, so the same code serves both the source side and
        // the target side.
        Object value = model.getValue(dimensionType.getDimensionField());
        // Any value other than a non-empty collection, including null, gives an empty list.
        if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()) {
            return dimensionList;
        }
        List<Object> dimensionIds = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            // Rows with no dimension selected are skipped.
            DynamicObject dimension = row.getDynamicObject(FIELD_BASEDATA_ID);
            if (dimension != null) {
                dimensionIds.add(dimension.getPkValue());
            }
        }
        // 多选基础资料中只带部分属性，按ID取完整的维度
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(dimensionIds.toArray(), ENTITY_DIMENSION);
        // The loop walks the id list rather than the loaded map, so the form's order is kept. Ids
        // whose dimension was not loaded are dropped, and a repeated id gives repeated entries.
        for (Object dimensionId : dimensionIds) {
            DynamicObject dimension = dimensions.get(dimensionId);
            if (dimension != null) {
                dimensionList.add(buildDimensionDTO(dimension, dimensionType));
            }
        }
        return dimensionList;
    }

    private static FAFMappingDimensionDTO buildDimensionDTO(DynamicObject dimension, RelationShipMappingDimensionEnum dimensionType) {
        FAFMappingDimensionDTO dimensionDTO = new FAFMappingDimensionDTO();
        String number = dimension.getString(FIELD_NUMBER);
        String typeCode = dimension.getString(FIELD_DIMENSION_TYPE);
        // 期间维度按基础资料维度处理
        if (FAFDimensionTypeEnum.DATABASE.eqScene(typeCode)) {
            // A period dimension therefore gets the base data code, so both the DTO type and the
            // DimensionTypeEnum lookup below treat it as base data.
            typeCode = FAFDimensionTypeEnum.DATABASE.getCode();
        }
        dimensionDTO.setPkId(dimension.getLong("id"));
        dimensionDTO.setNumber(number);
        dimensionDTO.setName(dimension.getString(FIELD_NAME));
        dimensionDTO.setType(typeCode);
        // For a side code a and dimension number D01 the field number is a_D01, so the same
        // dimension gets distinct field names on the two sides.
        dimensionDTO.setFieldNumber(dimensionType.getCode() + "_" + number);
        dimensionDTO.setDimensionType(dimensionType);
        dimensionDTO.setImportSystemSourceTypeEnum(ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString(FIELD_SYSTEM_SOURCE)));

        DimensionTypeEnum type = DimensionTypeEnum.getEnum(typeCode);
        if (type == DimensionTypeEnum.DATABASE) {
            DynamicObject dimensionSource = dimension.getDynamicObject(FIELD_DIMENSION_SOURCE);
            // For base data the source is stored as the referenced object's primary key in text
            // form, or null when no source is set.
            dimensionDTO.setBaseDataSourceNumber(dimensionSource == null ? null : String.valueOf(dimensionSource.getPkValue()));
        } else if (type == DimensionTypeEnum.ASSISTANTDATA) {
            // Every assistant data dimension points at the assistant data detail entity and
            // carries its category id, which is 0 when no category is set.
            dimensionDTO.setBaseDataSourceNumber(ENTITY_ASSISTANT_DATA);
            DynamicObject assistantSource = dimension.getDynamicObject(FIELD_ASSISTANT_SOURCE);
            dimensionDTO.setAssistantDataTypeId(assistantSource == null ? 0L : assistantSource.getLong("id"));
        }

        // The linked map keeps entry order. A repeated enum value keeps its first position but
        // takes the last title.
        Map<String, String> enumMap = new LinkedHashMap<>();
        DynamicObjectCollection enums = dimension.getDynamicObjectCollection(ENTRY_ENUMS);
        if (enums != null) {
            for (DynamicObject enumItem : enums) {
                enumMap.put(enumItem.getString(FIELD_ENUM_VALUE), enumItem.getString(FIELD_ENUM_TITLE));
            }
        }
        dimensionDTO.setEnumMap(enumMap);
        return dimensionDTO;
    }
}
