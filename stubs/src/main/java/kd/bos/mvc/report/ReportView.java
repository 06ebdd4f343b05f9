// Stand-in for the Kingdee Cosmic platform: an open report: the filter form, the query through the list data plug-in, the rows shown.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam;
    private DynamicObjectCollection rows;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<ReportColumn> shownColumns = new ArrayList<>();
    private final List<List<Object>> shownRows = new ArrayList<>();

    public ReportView(Host host, FormShowParameter parameter, Meta meta, List<AbstractFormPlugin> plugins, FormView parent) {
        super(host, parameter, meta, plugins, parent);
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** All rows of the current result, in their current order. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The rows last shown, each a list of the formatted cells. */
    public List<List<Object>> getShownRows() {
        return shownRows;
    }

    /** A report with a filter panel starts from the default scheme (the last query's filter). */
    @Override
    protected void beforeBind() {
        if ("reportfilter".equals(meta.getControlType("reportfilterap"))) {
            ((ReportFilter) getControl("reportfilterap")).loadDefaultScheme();
        }
    }

    /** A report shown with a query parameter (a drill from another report) runs that query when it opens. */
    @Override
    public void open(Object pk) {
        super.open(pk);
        ReportQueryParam given = parameter instanceof ReportShowParameter ? ((ReportShowParameter) parameter).getReportQueryParam() : null;
        if (given != null) {
            query(given);
        }
    }

    /**
     * The query of the filter form: its values become the filter items (a multi-basedata item holds the basedata
     * objects), the conditions of its filter grids the common filter, by the entity each grid filters.
     */
    @Override
    public void refresh() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject filter = getModel().getDataEntity();
        Map<String, Object> values = new LinkedHashMap<>();
        // the filter form's fields, or those the metadata names as filterFields
        List<String> filterFields = meta.getJson().containsKey("filterFields") ? meta.getList("filterFields") : null;
        for (DynamicProperty property : getModel().getDataEntityType().getPropertyList()) {
            if (filterFields != null && !filterFields.contains(property.getName())) {
                continue;
            }
            Object value = filter.get(property.getName());
            if (!property.isCollection() && !"id".equals(property.getName()) && value != null && !"".equals(value)
                    || property.isCollection() && value != null && !((DynamicObjectCollection) value).isEmpty()) {
                param.getFilter().addFilterItem(property.getName(), "mulbasedata".equals(property.getType()) ? basedata(property, value) : value);
                // a multi-basedata value is kept as its objects' ids
                values.put(property.getName(), "mulbasedata".equals(property.getType()) ? BaseModel.ids((DynamicObjectCollection) value) : Host.plain(value));
            } else if (!"id".equals(property.getName())) {
                // every field of the filter form is an item; an empty one has no value
                param.getFilter().addFilterItem(property.getName(), null);
            }
        }
        JSONObject controls = meta.getJson().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            FilterGrid grid = "filtergrid".equals(controls.getString(key)) ? getControl(key) : null;
            if (grid != null && grid.getEntityNumber() != null) {
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), grid.getFilterGridState().getFilterCondition());
                builder.buildFilter(false);
                if (builder.getQFilter() != null) {
                    param.getFilter().getCommFilter().put(grid.getEntityNumber(), builder.getQFilter());
                }
            }
        }
        if (query(param)) {
            ReportFilter.remember(meta.getNumber(), values);
        }
    }

    /** The objects of a multi-basedata value. */
    private static DynamicObjectCollection basedata(DynamicProperty property, Object value) {
        DynamicObjectCollection objects = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(property.getRefEntity()), null);
        ((DynamicObjectCollection) value).forEach(row -> objects.add(row.getDynamicObject("fbasedataid")));
        return objects;
    }

    /**
     * A query: the form plug-ins verify it, the report's list data plug-in gives the rows and its columns, the form
     * plug-ins process the rows and format each cell; false when a plug-in stopped it.
     */
    private boolean query(ReportQueryParam param) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                record("query stopped");
                return false;
            }
        }
        queryParam = param;
        reportFire(p -> p.beforeQuery(param));
        reportFire(p -> p.setTreeReportList(new TreeReportListEvent(this)));
        try {
            AbstractReportListDataPlugin listPlugin = (AbstractReportListDataPlugin) Meta.plugins(meta.getList("listPlugins")).get(0);
            listPlugin.setQueryParam(param);
            DataSet ids = listPlugin.queryBatchBy(param);
            DataSet dataSet;
            if (ids == null) {
                dataSet = listPlugin.query(param, null);
                rows = toRows(dataSet);
            } else {
                // the rows are queried a batch of ids at a time
                ReportQueryParam.BatchQueryInfo batch = (ReportQueryParam.BatchQueryInfo) param.byBatchInfo();
                List<Row> all = new ArrayList<>();
                ids.forEach(all::add);
                int size = Math.max(1, batch.getCountPerBatch());
                int from = 0;
                do {
                    batch.setCurrentBatchRows(all.subList(from, Math.min(all.size(), from + size)));
                    dataSet = listPlugin.query(param, null);
                    DynamicObjectCollection part = toRows(dataSet);
                    if (from == 0) {
                        rows = part;
                    } else {
                        rows.addAll(part);
                    }
                    from += size;
                } while (from < Math.min(all.size(), batch.getMaxRowCountCached()));
            }
            columns = listPlugin.getColumns(designedColumns());
            reportFire(p -> p.processRowData("reportlistap", rows, param));
            shownColumns = columnsOf(columns, dataSet);
            show(rows, shownColumns);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        reportFire(p -> p.afterQuery(param));
        return true;
    }

    /** The user sorts a column: the rows are reordered and handed to the form plug-ins again, then shown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sort(String field, boolean ascending) {
        Comparator<DynamicObject> order = Comparator.comparing(row -> (Comparable) row.get(field), Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(ascending ? order : order.reversed());
        reportFire(p -> p.processRowData("reportlistap", rows, queryParam));
        show(rows, shownColumns);
    }

    /** The user exports the rows shown: the form plug-ins prepare the export data. */
    public void export() {
        reportFire(p -> p.preProcessExportData(new ArrayList<>(columns), rows, new NumberFormatProvider()));
        record("exported " + (rows == null ? 0 : rows.size()) + " rows");
    }

    /** A report's refresh operation runs its query again. */
    @Override
    protected void doOperation(String operateKey, String type, OperationResult result) {
        if ("refresh".equals(type)) {
            refresh();
        } else {
            super.doOperation(operateKey, type, result);
        }
    }

    /** The columns the report's metadata designs: {"columns": {key: "type|caption"}}. */
    private List<AbstractReportColumn> designedColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONObject designed = meta.getJson().getJSONObject("columns");
        if (designed != null) {
            for (String key : designed.keySet()) {
                String[] spec = designed.getString(key).split("\\|", 2);
                ReportColumn column = new ReportColumn();
                column.setFieldKey(key);
                column.setFieldType(spec[0]);
                column.setCaption(new LocaleString(spec.length > 1 ? spec[1] : key));
                columns.add(column);
            }
        }
        return columns;
    }

    /** The user clicks the hyperlink of a field in a shown row. */
    public void clickHyperLink(String fieldName, int row) {
        // report rows are numbered from 1 in the event
        ((ReportList) getControl("reportlistap")).clickHyperLink(fieldName, row + 1, rows.get(row));
    }

    private void reportFire(java.util.function.Consumer<AbstractReportFormPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        });
    }

    private static DynamicObjectCollection toRows(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        for (Field field : dataSet.getRowMeta().getFields()) {
            type.addProperty(new DynamicProperty(field.getName(), "query", null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet.copy()) {
            DynamicObject obj = rows.addNew();
            for (Field field : dataSet.getRowMeta().getFields()) {
                obj.set(field.getName(), row.get(field.getName()));
            }
        }
        return rows;
    }

    /** The list plug-in's columns, or one column per field of the rows. */
    private static List<ReportColumn> columnsOf(List<AbstractReportColumn> columns, DataSet dataSet) {
        List<ReportColumn> result = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
                result.add((ReportColumn) column);
            }
        }
        if (result.isEmpty()) {
            for (Field field : dataSet.getRowMeta().getFields()) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(field.getName());
                column.setFieldType("BigDecimal".equals(field.getDataType().getName()) ? "decimal" : "text");
                result.add(column);
            }
        }
        return result;
    }

    private void show(DynamicObjectCollection rows, List<ReportColumn> columns) {
        shownRows.clear();
        for (DynamicObject row : rows) {
            List<Object> cells = new ArrayList<>();
            for (ReportColumn column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, row, row.get(column.getFieldKey()));
                reportFire(p -> p.packageData(event));
                cells.add(event.getFormatValue());
            }
            shownRows.add(cells);
        }
        record("report rows " + shownRows);
    }
}
