/*
 * Implements the sync scheme for data sources backed by an entity object, taking candidate fields
 * from the entity's metadata. fields() walks the header properties and one level of entry
 * properties, keys entry fields as "entry.field", skips flex fields and keeps those that pass a
 * test. matchFields, matchMeasureFields and matchMeasureField reuse it, with either a
 * dimension-type test or a decimal test. matchDataSources limits the data sources a model can use
 * according to the system sources of its dimensions, and validModelMatchDataSource checks the
 * chosen source against that filter. A source without an entity number yields empty field maps.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * 按实体对象取数的同步方案：数据源实体对象（表头及其分录）的字段映射到模型的维度、度量
 * <p>分录字段的标识为“分录标识.字段标识”。没有实体对象的数据源（合并报表、全面预算）没有可映射的字段。</p>
 */
public class EntitySyncSchema extends DataSyncSchema<DataSource> {

    private static final String ENTITY_DATASOURCE = "pa_datasourceconfig";
    private static final String FIELD_DATASOURCE_TYPE = "datasource_type";
    private static final String ENTITY_ASSISTANTDATA = "bos_assistantdata_detail";

    /**
     * @param dataEntity 同步数据方案
     * @param syncModel 分析模型，未选时为null
     * @param dataSource 数据源，未选时为null
     */
    public EntitySyncSchema(DynamicObject dataEntity, DataSyncModel syncModel, DataSource dataSource) {
        super(dataEntity, syncModel, dataSource);
    }

    /**
     * 分析模型可用的数据源：含合并报表、全面预算引入维度的模型只能用对应服务的数据源，其余模型用实体对象数据源
     * @return 数据源设置的过滤条件
     */
    public QFilter matchDataSources() {
        // Gathers the system source of every model dimension. The first OLAP service enum whose
        // system source appears decides the filter, so such a model may use only that service's
        // data source type. Otherwise every OLAP service type is excluded. syncModel must not be
        // null here.
        Set<String> systemSources = syncModel.getDimensionEntry().stream()
                .map(row -> row.getDynamicObject("dimension").getString("systemsource")).collect(Collectors.toSet());
        for (OlapFromServiceEnum olap : OlapFromServiceEnum.values()) {
            if (systemSources.contains(olap.getSystemSource().getCode())) {
                return new QFilter(FIELD_DATASOURCE_TYPE, "=", olap.getCode());
            }
        }
        return new QFilter(FIELD_DATASOURCE_TYPE, "not in",
                Arrays.stream(OlapFromServiceEnum.values()).map(OlapFromServiceEnum::getCode).toArray());
    }

    @Override
    public void validModelMatchDataSource() {
        if (syncModel == null || dataSource == null) {
            return;
        }
        DynamicObject source = dataSource.getDataEntity();
        // The chosen source matches only if its own id passes the model's data source filter; an
        // empty query result raises a business exception that names both records. Nothing is
        // checked while either the model or the source is unset.
        QFilter[] filters = {new QFilter("id", "=", source.getPkValue()), matchDataSources()};
        if (QueryServiceHelper.queryOne(ENTITY_DATASOURCE, "id", filters) == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”与分析模型“%2$s”不匹配。",
                    "EntitySyncSchema_0", "macc-faf-formplugin", new Object[0]),
                    source.getString("name"), syncModel.getDataEntity().getString("name")));
        }
    }

    @Override
    public Map<String, String> matchFields(Object dimensionId) {
        if (dimensionId == null) {
            // A null dimension id returns every non-flex field of the header and entries, with no
            // type filtering.
            return fields(property -> true);
        }
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
        // An id that loads no dimension gives an empty map rather than null.
        if (dimension == null) {
            return new LinkedHashMap<>();
        }
        Map<String, String> fields = fields(property -> matchDimension(dimension, property));
        // When any match mode is set, fields whose own name (entry prefix dropped) equals the
        // dimension number, ignoring case, are preferred; if none match, the full list is kept.
        // For example, dimension number org with fields org and entry.Org keeps both, in metadata
        // order.
        if (matchModel != null) {
            String number = dimension.getString("number");
            Map<String, String> sameNumber = fields.entrySet().stream().filter(e -> ownName(e.getKey()).equalsIgnoreCase(number))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
            return sameNumber.isEmpty() ? fields : sameNumber;
        }
        return fields;
    }

    @Override
    public List<ComboItem> matchMeasureFields() {
        // Only decimal properties are offered as measure fields, each labeled by its caption and
        // valued by its key.
        return fields(DecimalProp.class::isInstance).entrySet().stream()
                .map(e -> new ComboItem(new LocaleString(e.getValue()), e.getKey())).collect(Collectors.toList());
    }

    @Override
    public Object matchMeasureField(Object measureId) {
        DynamicObject measure = BusinessDataServiceHelper.loadSingleFromCache(measureId, "pa_measure");
        if (measure == null) {
            return null;
        }
        // Picks the first decimal field, in metadata order, whose own name equals the measure
        // number ignoring case or whose caption exactly equals the measure name. The result is
        // null when nothing matches or the measure does not load.
        return fields(DecimalProp.class::isInstance).entrySet().stream()
                .filter(e -> ownName(e.getKey()).equalsIgnoreCase(measure.getString("number"))
                        || e.getValue().equals(measure.getString("name")))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    // 数据源实体对象中满足条件的字段：字段标识 -> 字段名称
    private Map<String, String> fields(Predicate<IDataEntityProperty> test) {
        // Insertion order follows the metadata, which the first-match and same-number preference
        // depend on.
        Map<String, String> fields = new LinkedHashMap<>();
        String entityNumber = dataSource == null ? null : dataSource.getEntityNumber();
        if (StringUtils.isNotBlank(entityNumber)) {
            collectFields(EntityMetadataCache.getDataEntityType(entityNumber), "", test, fields);
        }
        return fields;
    }

    private static void collectFields(DynamicObjectType type, String prefix, Predicate<IDataEntityProperty> test,
            Map<String, String> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                // Entries are descended into only from the header level (empty prefix), so entries
                // nested inside entries are not listed.
                if (prefix.isEmpty()) {
                    collectFields(((EntryProp) property).getDynamicCollectionItemPropertyType(),
                            property.getName() + ".", test, fields);
                }
            } else if (!(property instanceof FlexProp) && test.test(property)) {
                // A property without a display name is labeled by its own name.
                LocaleString caption = property.getDisplayName();
                fields.put(prefix + property.getName(), caption == null ? property.getName() : caption.toString());
            }
        }
    }

    // 字段能否映射到维度：基础资料（含期间）维度为引用其来源的字段，辅助资料维度为辅助资料字段，日期维度为日期字段，其余为文本、下拉字段
    private static boolean matchDimension(DynamicObject dimension, IDataEntityProperty property) {
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        // An unknown dimension type code accepts no field.
        if (type == null) {
            return false;
        }
        switch (type) {
            case DATABASE:
            case PERIOD:
                DynamicObject source = dimension.getDynamicObject("dimensionsource");
                // Basedata and period dimensions accept only basedata fields whose base entity id
                // equals the dimension source's primary key. A dimension without a source accepts
                // none.
                return property instanceof BasedataProp && source != null
                        && source.getPkValue().equals(((BasedataProp) property).getBaseEntityId());
            case ASSISTANTDATA:
                return property instanceof BasedataProp
                        && ENTITY_ASSISTANTDATA.equals(((BasedataProp) property).getBaseEntityId());
            case DATE:
                return property instanceof DateTimeProp;
            default:
                // Every other type accepts text and combo fields.
                return property instanceof TextProp || property instanceof ComboProp;
        }
    }

    // 字段自身的标识（去掉分录前缀）
    private static String ownName(String key) {
        // For a header key, lastIndexOf returns -1 and the whole key is kept; for "entry.field"
        // only the part after the last dot is taken.
        return key.substring(key.lastIndexOf('.') + 1);
    }
}
