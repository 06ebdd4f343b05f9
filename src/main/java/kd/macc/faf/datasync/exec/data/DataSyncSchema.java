/*
 * Base for a sync scheme that maps data source fields onto an analysis model's dimensions and
 * measures. It holds the scheme record, the wrapped model and the data source, and it exposes the
 * two mapping entries. Shared logic builds a DataSyncDimension for each dimension mapping row,
 * looks up mapping relationships for a dimension, and lists the measure fetch options the source
 * allows. Subclasses decide which source fields can map to dimensions and measures and how the
 * source is checked against the model. matchModel is state that subclasses may read while
 * matching, so it is set before those calls.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;

/**
 * 同步方案：同步数据方案（pa_syncdataschema）的一条记录，将数据源的字段映射到分析模型的维度（dimensionmapentry）
 * 与度量（measuremapentry）
 * <p>子类按数据源的取数方式给出可映射的字段。</p>
 *
 * @param <T> 数据源
 */
public abstract class DataSyncSchema<T extends DataSource> {

    private static final String ENTRY_DIMENSION = "dimensionmapentry";
    private static final String ENTRY_MEASURE = "measuremapentry";

    protected final DynamicObject dataEntity;
    protected final DataSyncModel syncModel;
    protected final T dataSource;
    // 匹配模式（autoMatch、matchImport），为空时不是自动匹配
    protected String matchModel;

    /**
     * @param dataEntity 同步数据方案
     * @param syncModel 分析模型，未选时为null
     * @param dataSource 数据源，未选时为null
     */
    protected DataSyncSchema(DynamicObject dataEntity, DataSyncModel syncModel, T dataSource) {
        this.dataEntity = dataEntity;
        this.syncModel = syncModel;
        this.dataSource = dataSource;
    }

    /**
     * 分析模型，未选时为null
     */
    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    /**
     * 设置匹配模式：自动匹配时，维度的可选字段中与维度编码同名的优先
     * @param matchModel 匹配模式，如 autoMatch、matchImport
     */
    public void setMatchModel(String matchModel) {
        this.matchModel = matchModel;
    }

    /**
     * 维度映射分录
     */
    public DynamicObjectCollection getDimensionMapEntry() {
        return dataEntity.getDynamicObjectCollection(ENTRY_DIMENSION);
    }

    /**
     * 度量映射分录
     */
    public DynamicObjectCollection getMeasureMapEntry() {
        return dataEntity.getDynamicObjectCollection(ENTRY_MEASURE);
    }

    /**
     * 维度映射分录各行的同步维度，与分录行一一对应
     */
    public List<DataSyncDimension> getSettingSyncDimensionList() {
        // Each row's own dimension reference is paired with the row itself as its setting, so the
        // default value text comes from that same row.
        return getDimensionMapEntry().stream().map(row -> new DataSyncDimension(row.getDynamicObject("dimension"), row))
                .collect(Collectors.toList());
    }

    /**
     * 可用于维度的映射关系：同一分析体系下，目标维度包含该维度的映射关系
     * @param dimensionId 维度ID
     * @return 映射关系ID
     */
    public Set<Long> matchMapping(Object dimensionId) {
        // A relationship qualifies when its analysis system equals the scheme's model_id and its
        // multi-select target dimension contains the given id, normalized to long. An empty set
        // means none apply.
        QFilter filter = new QFilter("anasystem", "=", dataEntity.get("model_id"))
                .and(new QFilter("targetdim.fbasedataid.id", "=", FAFUtils.toLongPkvalue(dimensionId)));
        return QueryServiceHelper.query("pa_mappingrelationship", "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 度量的取数方式选项：数据源度量；数据源有实体对象时可按取数规则；业务凭证数据源可取辅助核算度量
     */
    public List<ComboItem> getSelectTypeComboItems() {
        // MEASUREFIELD is always offered. CONDITION also needs a source with a non-blank entity
        // number, and DIMMEASURE needs a business voucher source. For example, a business voucher
        // source that has an entity yields all three options, and a null source yields only the
        // first.
        List<ComboItem> items = new ArrayList<>(3);
        items.add(comboItem(SelectTypeEnum.MEASUREFIELD));
        if (dataSource != null && StringUtils.isNotBlank(dataSource.getEntityNumber())) {
            items.add(comboItem(SelectTypeEnum.CONDITION));
        }
        if (dataSource != null && DataSourceTypeEnum.BIZVOUCHER == dataSource.getType()) {
            items.add(comboItem(SelectTypeEnum.DIMMEASURE));
        }
        return items;
    }

    private static ComboItem comboItem(SelectTypeEnum type) {
        // The option label is the enum name and its stored value is the enum code.
        return new ComboItem(new LocaleString(type.getName()), type.getCode());
    }

    /**
     * 数据源中可映射到维度的字段
     * @param dimensionId 维度ID，为null时取数据源的全部字段
     * @return 字段标识 -> 字段名称
     */
    public abstract Map<String, String> matchFields(Object dimensionId);

    /**
     * 数据源中可映射到度量的字段，作为“对应数据源度量”的选项
     */
    public abstract List<ComboItem> matchMeasureFields();

    /**
     * 自动匹配度量对应的数据源字段
     * @param measureId 度量ID
     * @return 字段标识，未匹配到时为null
     */
    public abstract Object matchMeasureField(Object measureId);

    /**
     * 校验数据源可用于分析模型，不可用时抛出带提示的异常
     */
    public abstract void validModelMatchDataSource();
}
