// Stand-in for the Kingdee Cosmic platform: an open list with its common filters, rows and selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.AbstractFilterGridView;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private static final String FILTER_CONTAINER = "filtercontainerap";

    private final List<FilterColumn> columns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(Host host, ListShowParameter parameter, Meta meta, List<AbstractFormPlugin> plugins, FormView parent) {
        super(host, parameter, meta, plugins, parent);
    }

    @Override
    protected Control createControl(String key) {
        if (!FILTER_CONTAINER.equals(key)) {
            return super.createControl(key);
        }
        FilterContainer container = new FilterContainer(key);
        AbstractFilterGridView grid = new AbstractFilterGridView("filtergridview") {
        };
        grid.getFilterColumns().addAll(columns);
        container.getItems().add(grid);
        return container;
    }

    private void listFire(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Opens the list: common filter columns with their items, filterContainerInit, then the rows. */
    @Override
    public void open(Object pk) {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        // the list's own toolbar is heard by every list plug-in
        listFire(p -> ((Control) getControl("toolbarap")).addItemClickListener(p));
        if (meta.getEntityType().getProperty("createorg") != null) {
            // the list of an org-controlled basedata works for the user's current org
            getPageCache().put("useOrg", String.valueOf(RequestContext.get().getOrgId()));
        }
        for (String field : meta.getList("filters")) {
            columns.add(new CommonFilterColumn(field));
        }
        getControl(FILTER_CONTAINER);
        for (FilterColumn column : columns) {
            loadItems(column);
        }
        initFilters();
        for (FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                filterValues.put(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
            }
        }
        record("filters " + describeFilters());
        refresh();
    }

    /** A list (not a lookup) hears filterContainerInit when its filter container is built, and again after each search. */
    private void initFilters() {
        if (!((ListShowParameter) parameter).isLookUp()) {
            listFire(p -> p.filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(new ArrayList<>(columns)))));
        }
    }

    /** The platform names a basedata column ("x.number") by its id path ("x.id"). */
    private static String idPath(String field) {
        return field.endsWith(".number") ? field.substring(0, field.length() - ".number".length()) + ".id" : field;
    }

    /** The entity that a path of basedata fields ("anamodel.analysis_system") refers to, or null. */
    private String refEntity(String path) {
        DynamicObjectType type = meta.getEntityType();
        for (String part : path.split("\\.")) {
            DynamicProperty property = type == null ? null : Meta.findProperty(type, part);
            type = property == null || !"basedata".equals(property.getType()) ? null : EntityMetadataCache.getDataEntityType(property.getRefEntity());
        }
        return type == null ? null : type.getName();
    }

    /** The items of a column over a basedata field (the last one of its path): the rows that the plug-ins' filters let through. */
    private void loadItems(FilterColumn column) {
        String field = column.getFieldName();
        String entity = refEntity(field.contains(".") ? field.substring(0, field.lastIndexOf('.')) : field);
        if (entity == null) {
            return;
        }
        FilterColumnSetFilterEvent event = new FilterColumnSetFilterEvent(column.getFieldName(), filterValues);
        listFire(p -> p.filterColumnSetFilter(event));
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, event.getCustomQFilters().toArray(new QFilter[0]))) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getPkValue())));
        }
        column.setComboItems(items);
        // a default value stays one of the column's items: reloaded items bring the first one
        List<Object> defaults = column.getDefaultValues();
        if (!defaults.isEmpty() && items.stream().noneMatch(item -> item.getValue().equals(String.valueOf(defaults.get(0))))) {
            column.setDefaultValue(items.isEmpty() ? null : items.get(0).getValue());
        }
    }

    private String describeFilters() {
        StringBuilder s = new StringBuilder();
        for (FilterColumn column : columns) {
            s.append(column.getFieldName()).append(' ').append(column.getComboItems())
                    .append(" = ").append(filterValues.getOrDefault(column.getFieldName(), Collections.emptyList())).append("; ");
        }
        return s.toString();
    }

    /** The values chosen in the filter container; a ".number" column's values are ids, given as "x.id" (ids as text, as the page sends them) and "x.number" (numbers). */
    @Override
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        filterValues.forEach((field, values) -> {
            filters.setFilter(field, values);
            if (field.endsWith(".number")) {
                filters.setFilter(idPath(field), values.stream().filter(v -> !"".equals(v)).map(String::valueOf).collect(Collectors.toList()));
                String entity = refEntity(field.substring(0, field.length() - ".number".length()));
                if (entity != null) {
                    filters.setFilter(field, values.stream().map(id -> Store.load(entity, Store.pkOf(id)))
                            .filter(row -> row != null).map(row -> row.get("number")).collect(Collectors.toList()));
                }
            }
        });
        return filters;
    }

    /** The user opens the F7 of a filter container field: the list plug-ins may refuse it or add filters. */
    public List<DynamicObject> filterF7(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        listFire(p -> p.filterContainerBeforeF7Select(event));
        if (event.isCancel()) {
            record("filter F7 " + fieldName + " cancelled");
            return null;
        }
        List<DynamicObject> offered = Store.query(refEntityId, event.getQfilters().toArray(new QFilter[0]));
        record("filter F7 " + fieldName + " offers " + Host.describe(offered));
        return offered;
    }

    /** The user picks a value in a common filter and searches. */
    @SuppressWarnings("unchecked")
    public void search(String fieldName, Object value) {
        filterValues.put(fieldName, new ArrayList<>(Collections.singletonList(value)));
        for (FilterColumn column : columns) {
            if (!column.getFieldName().equals(fieldName)) {
                loadItems(column);
            }
        }
        Map<String, List<Object>> current = new HashMap<>();
        current.put("FieldName", new ArrayList<>(Collections.singletonList(idPath(fieldName))));
        current.put("Value", new ArrayList<>(Collections.singletonList(value)));
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            Map<String, List<Object>> one = new HashMap<>();
            one.put("FieldName", new ArrayList<>(Collections.singletonList(idPath(field))));
            one.put("Value", new ArrayList<>(values));
            custom.add(one);
        });
        Map<String, Object> all = new HashMap<>();
        all.put("customfilter", custom);
        listFire(p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs(current, all)));
        filterValues.clear();
        for (Map<String, List<Object>> one : (List<Map<String, List<Object>>>) all.get("customfilter")) {
            String name = String.valueOf(one.get("FieldName").get(0));
            filterValues.put(columns.stream().map(FilterColumn::getFieldName).filter(f -> idPath(f).equals(name)).findFirst().orElse(name), one.get("Value"));
        }
        initFilters();
        for (FilterColumn column : columns) {
            if (!filterValues.containsKey(column.getFieldName()) && !column.getDefaultValues().isEmpty()) {
                filterValues.put(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
            }
        }
        record("filters " + describeFilters());
        refresh();
    }

    /** Queries the rows: the common filters' values, then the plug-ins' setFilter. */
    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(null);
        // a basedata ".number" column offers the rows by id, and filters by id
        filterValues.forEach((field, values) -> event.getQFilters().add(new QFilter(idPath(field), "in", values)));
        listFire(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        rows = Store.query(meta.getNumber(), filters.toArray(new QFilter[0]));
        Object[] preselected = ((ListShowParameter) parameter).getSelectedRows();
        select(preselected == null ? Collections.emptyList() : Arrays.asList(preselected));
        record("rows " + Host.describe(rows));
    }

    /** A list shows its rows again. */
    @Override
    public void updateView() {
        refresh();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Selects rows by primary key. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject row = Store.load(meta.getNumber(), pk);
            selected.add(new ListSelectedRow(pk, row == null || !row.containsProperty("name") ? null : row.getString("name"),
                    row == null || !row.containsProperty("number") ? null : row.getString("number")));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    /** Opens the bill of a row (pk) or a new bill (pk null), through beforeShowBill. */
    public void showBill(Object pk) {
        showBill(pk, false);
    }

    /** Opens the bill of a row, or with copy a new bill holding the row's values, through beforeShowBill. */
    public void showBill(Object pk, boolean copy) {
        BillShowParameter bill = new BillShowParameter();
        String billForm = meta.getString("billForm");
        bill.setFormId(billForm != null ? billForm : meta.getNumber());
        bill.setBillStatus(pk == null || copy ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        bill.setPkId(copy ? null : pk);
        bill.setCopyFrom(copy ? pk : null);
        listFire(p -> p.beforeShowBill(new BeforeShowBillFormEvent(this, bill)));
        showForm(bill);
    }

    /** Every list has the platform's standard close, also a list of a table made at run time. */
    @Override
    protected String operationType(String operateKey) {
        String type = super.operationType(operateKey);
        return type == null && "close".equals(operateKey) ? operateKey : type;
    }

    @Override
    protected void doOperation(String operateKey, String type, OperationResult result) {
        if ("new".equals(type)) {
            showBill(null);
        } else if ("copy".equals(type)) {
            selected.stream().findFirst().ifPresent(row -> showBill(row.getPrimaryKeyValue(), true));
        } else if ("delete".equals(type)) {
            int count = Store.delete(meta.getNumber(), new QFilter("id", "in", selected.getPrimaryKeyValues()).toArray());
            result.getSuccessPkIds().addAll(Arrays.asList(selected.getPrimaryKeyValues()));
            record("deleted " + count);
            refresh();
        } else if ("refresh".equals(type)) {
            refresh();
        } else if ("donothing".equals(type)) {
            // an operation on the selected rows: they are its successful ones
            result.getSuccessPkIds().addAll(Arrays.asList(selected.getPrimaryKeyValues()));
            record("operation " + operateKey + " done");
        } else {
            super.doOperation(operateKey, type, result);
        }
    }
}
