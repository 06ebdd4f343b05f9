// Stand-in for the Kingdee Cosmic platform: an open form; it calls the plug-ins' events and records what a user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Files;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

public class FormView implements IFormView {
    protected final Host host;
    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final List<AbstractFormPlugin> plugins;
    private final FormView parent;
    private final BaseModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public String getPageId() {
            return parameter.getPageId();
        }
    };
    private Object returnData;
    private ConfirmCallBackListener confirm;
    private ListShowParameter lastF7;
    private String confirmValue;

    public FormView(Host host, FormShowParameter parameter, Meta meta, List<AbstractFormPlugin> plugins, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.meta = meta;
        this.plugins = plugins;
        this.parent = parent;
        plugins.forEach(p -> p.setView(this));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(meta.getEntityType());
        fire(p -> p.getEntityType(typeArgs));
        MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : meta.getEntityType();
        this.model = "bill".equals(meta.getType()) ? new BillModel(meta, type) : new BaseModel(meta, type);
        model.setChangeListener(e -> fire(p -> p.propertyChanged(e)));
    }

    /** Calls an event on every plug-in, in the order the metadata names them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    /**
     * An import into this bill: the base plug-ins check the rows and narrow the basedata found by each cell's
     * import property, the rows the plug-ins keep are saved by the form's batch import plug-ins, or else each
     * by the form's save operation.
     */
    public void importData(List<Map<String, Object>> rows) {
        List<Object> importers = Meta.plugins(meta.getList("importPlugins"));
        InitImportDataEventArgs init = new InitImportDataEventArgs(rows);
        fireBase(p -> p.initImportData(init));
        init.getCancelMessages().forEach((row, message) -> record("import row " + (row + 1) + " refused: " + message));
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(row);
            fireBase(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                record("import refused: " + String.join(" ", before.getCancelMessages()));
                return;
            }
            if (init.getCancelMessages().containsKey(i)) {
                continue;
            }
            // the ids found for each basedata cell, by field; the plug-ins narrow the same lists
            Map<String, List<Object>> found = new LinkedHashMap<>();
            Map<BasedataItem, List<Object>> searchResult = new LinkedHashMap<>();
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                if (cell.getValue() instanceof Map && model.getDataEntityType().getProperty(cell.getKey()) instanceof BasedataProp) {
                    Map<?, ?> value = (Map<?, ?>) cell.getValue();
                    Object prop = value.get("importprop");
                    String entity = ((BasedataProp) model.getDataEntityType().getProperty(cell.getKey())).getBaseEntityId();
                    List<Object> ids = Store.query(entity, new QFilter[]{new QFilter(String.valueOf(prop), "=", value.get(prop))})
                            .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
                    found.put(cell.getKey(), ids);
                    searchResult.put(new BasedataItem(cell.getKey()), ids);
                }
            }
            QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(new RowMapper(row), searchResult);
            fireBase(p -> p.queryImportBasedata(query));
            model.createNewData();
            // cells are read in, not typed: no change events
            model.beginInit();
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                if (model.getDataEntityType().getProperty(cell.getKey()) == null) {
                    continue;
                }
                List<Object> ids = found.get(cell.getKey());
                if (ids != null && ids.size() != 1) {
                    missing.add(cell.getKey());
                }
                model.setValue(cell.getKey(), ids == null ? cell.getValue() : ids.isEmpty() ? null : ids.get(0));
            }
            model.endInit();
            if (!missing.isEmpty()) {
                record("import row " + (i + 1) + " refused: no single basedata for " + missing);
                continue;
            }
            ImportDataEventArgs after = new ImportDataEventArgs(model);
            fire(p -> p.afterImportData(after));
            if (after.isCancel()) {
                record("import row " + (i + 1) + " refused: " + String.join(" ", after.getCancelMessages()));
                continue;
            }
            if (!importers.isEmpty() || invokeOperation("save").isSuccess()) {
                bills.add(new ImportBillData(model.getDataEntity()));
            }
        }
        for (Object importer : importers) {
            ((BatchImportPlugin) importer).setBillFormId(meta.getNumber());
            ((BatchImportPlugin) importer).getSaveWebApi().addAll(bills);
            ((BatchImportPlugin) importer).run();
            ((BatchImportPlugin) importer).getContext().getMessages().forEach(message -> record("import: " + message));
        }
        // the bills really saved: an import plug-in may refuse them
        record("imported " + bills.stream().filter(b -> Store.load(meta.getNumber(), b.getData().getPkValue()) != null).count()
                + " of " + rows.size() + " rows");
    }

    private void fireBase(Consumer<AbstractBasePlugIn> event) {
        fire(p -> {
            if (p instanceof AbstractBasePlugIn) {
                event.accept((AbstractBasePlugIn) p);
            }
        });
    }

    /** Opens the form: the events after preOpenForm, in the platform's order; a copy fires afterCopyData. */
    public void open(Object pk) {
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        Object copyFrom = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getCopyFrom() : null;
        if (copyFrom != null && model.copy(copyFrom)) {
            fire(p -> p.afterCopyData(new EventObject(model)));
            bind();
        } else {
            load(pk);
        }
    }

    /** Loads the stored bill, or new data when there is none, and binds it: refresh does this again. */
    private void load(Object pk) {
        EventObject e = new EventObject(this);
        if (pk != null && model.load(pk)) {
            fire(p -> p.afterLoadData(e));
        } else {
            // new data is set up in init mode: no change events
            model.beginInit();
            fire(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        bind();
    }

    private void bind() {
        EventObject e = new EventObject(this);
        beforeBind();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof IQingDataProvider) {
                showQing((IQingDataProvider) plugin);
            }
        }
    }

    /** A Qing page shows its columns and first rows. */
    private void showQing(IQingDataProvider provider) {
        List<String> columns = new ArrayList<>();
        provider.getMeta(parameter.getPageId()).getColumns().forEach(f -> columns.add(f.getKey() + " " + f.getName()));
        record("qing columns " + columns);
        for (Object[] row : provider.getData(parameter.getPageId(), 1, 100).getRows()) {
            record("qing row " + Arrays.toString(row));
        }
    }

    /** Hook between the new data and binding. */
    protected void beforeBind() {
    }

    public void record(String text) {
        host.show(meta.getNumber() + ": " + text);
    }

    public Meta getMeta() {
        return meta;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public String getEntityId() {
        return meta.getNumber();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key.toLowerCase(Locale.ROOT));
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            args.setControl(createControl(key));
            fire(p -> p.onGetControl(args));
            control = args.getControl();
            control.setView(this);
            controls.put(key.toLowerCase(Locale.ROOT), control);
        }
        return (T) control;
    }

    /** A field of the head or of an entry, in the model's entity type. */
    public DynamicProperty findProperty(String key) {
        return Meta.findProperty(model.getDataEntityType(), key);
    }

    protected Control createControl(String key) {
        String kind = meta.getControlType(key);
        if ("label".equals(kind)) {
            return new Label(key);
        }
        if ("button".equals(kind)) {
            return new Button(key);
        }
        if ("tree".equals(kind)) {
            return new TreeView(key);
        }
        if ("combo".equals(kind) || "mulcombo".equals(kind)) {
            ComboEdit combo = new ComboEdit(key);
            combo.setProperty(findProperty(key));
            return combo;
        }
        if ("toolbar".equals(kind)) {
            return new Toolbar(key);
        }
        if ("progressbar".equals(kind)) {
            return new ProgressBar(key);
        }
        if ("daterange".equals(kind)) {
            return new FieldEdit(key);
        }
        if ("reportfilter".equals(kind)) {
            ReportFilter filter = new ReportFilter();
            filter.setKey(key);
            return filter;
        }
        if ("reportlist".equals(kind)) {
            return new ReportList(key);
        }
        if ("filtergrid".equals(kind)) {
            return new FilterGrid(key);
        }
        if ("search".equals(kind)) {
            return new Search(key);
        }
        if ("entry".equals(kind) || "entrygrid".equals(kind)) {
            return new EntryGrid(key);
        }
        if ("cardentry".equals(kind)) {
            return new CardEntry(key);
        }
        DynamicProperty property = findProperty(key);
        if (property == null) {
            return new Control(key);
        }
        FieldEdit edit = "basedata".equals(kind) ? new BasedataEdit(key) : "mulbasedata".equals(kind) ? new MulBasedataEdit(key)
                : "itemclass".equals(kind) ? new ItemClassEdit(key)
                : "itemclasstype".equals(kind) ? new ItemClassTypeEdit(key) : new FieldEdit(key);
        edit.setProperty(property);
        return edit;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /**
     * This stub only records the address, while the platform opens it in the user's browser.
     */
    @Override
    public void openUrl(String url) {
        record("opens url " + url);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The type argument is ignored in this stub, and the text is recorded rather than shown in
        // a message box as the platform does.
        record("message: " + message + (detail == null ? "" : " " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        record("confirm: " + message + " " + options);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        record("success: " + message + " (" + showTime + " ms)");
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showForm(FormShowParameter child) {
        host.showForm(child, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returned " + data);
    }

    /** Closes unless a plug-in's beforeClosed cancels. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            record("close cancelled");
            return;
        }
        host.close(this);
    }

    /**
     * This stub only records the call, and so does the row overload below it, while the platform
     * enables or disables the named controls on the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable " + enable + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("enable " + enable + " row " + row + " " + Arrays.toString(keys));
    }

    /**
     * This stub only records the call, while the platform shows or hides the named controls on the
     * client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + " " + Arrays.toString(keys));
    }

    /**
     * Does nothing in this stub, unlike the platform, which sends the control's current value to
     * the client.
     */
    @Override
    public void updateView(String key) {
    }

    /** Binds the form again: beforeBindData and afterBindData run once more. */
    @Override
    public void updateView() {
        record("updated");
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    public IFormView getView(String pageId) {
        return host.findPage(pageId);
    }

    @Override
    public void download(String url) {
        // This stub records the file's name and size, while the platform has the browser download
        // the file.
        record("download " + url.substring(url.lastIndexOf('/') + 1) + " (" + Files.get(url).length + " bytes)");
        host.downloaded(url);
    }

    /** Controls made at run time join the form's controls. */
    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            controls.put(control.getKey().toLowerCase(Locale.ROOT), control);
        }
    }

    /** The client proxy: control method calls are recorded. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        // The proxy here records only the key and method, drops the arguments and sends nothing to
        // the client, while the platform's proxy has the client run the control's method.
        if (serviceType == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> record("client " + key + "." + method);
        }
        throw new IllegalArgumentException("no service " + serviceType.getName());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("style " + key + " " + metadata);
    }

    /**
     * Does nothing in this stub, unlike the platform, which sends the given view's pending client
     * actions along with the current response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, title, options, confirmType, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirm = listener;
        confirmValue = customValue;
        record("confirm: " + message + " " + options + (buttonNames == null ? "" : " " + buttonNames.values()));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmType, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    /** Custom controls are made by the plug-ins' onGetControl now. */
    @Override
    public void addCustomControls(String[] keys) {
        for (String key : keys) {
            getControl(key);
        }
    }

    /** The user answers the last confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener.getPlugin() instanceof FormOperate) {
            // a confirm of an operation runs it again, marked as coming from the message box
            if (result == MessageBoxResult.Yes) {
                FormOperate operate = (FormOperate) listener.getPlugin();
                operate.getParameter().put("sourceName", "MessageCallBackType");
                invoke(operate);
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, confirmValue);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        } else {
            fire(p -> p.confirmCallBack(event));
        }
    }

    /** A click on a control: heard by the plug-ins that added a click listener to it. */
    public void click(String key) {
        click(key, -1);
    }

    /** A click on a control; on an entry field, in a row, which becomes the entry's current row. */
    public void click(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        Control control = getControl(key);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /** A click on a toolbar item: beforeItemClick, then itemClick unless cancelled. */
    public void itemClick(String toolbar, String itemKey) {
        Control control = getControl(toolbar);
        // heard by the listeners of the toolbar and of the item itself
        List<ItemClickListener> listeners = new ArrayList<>(control.getItemClickListeners());
        Control item = controls.get(itemKey.toLowerCase(Locale.ROOT));
        if (item != null) {
            listeners.addAll(item.getItemClickListeners());
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            record("item " + itemKey + " cancelled");
            return;
        }
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(control, itemKey, itemKey));
        }
    }

    /** Opens the F7 list of a basedata field; returns the rows it offers, or null when cancelled. */
    public List<DynamicObject> f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        DynamicProperty property = findProperty(key);
        String refEntity = "itemclass".equals(property.getType())
                ? (String) model.getValue(property.getRefEntity()) : property.getRefEntity();
        ListShowParameter list = new ListShowParameter();
        list.setFormId(refEntity);
        list.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list, row);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            record("F7 " + key + " cancelled");
            return null;
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        List<DynamicObject> rows = Store.query(refEntity, filters.toArray(new QFilter[0]));
        record("F7 " + key + " " + refEntity + " filters " + filters + " offers " + Host.describe(rows));
        lastF7 = list;
        list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        return rows;
    }

    /** The F7 button: the list opens as the listeners set it up; its OK hands the selection to their callback. */
    public void openF7(String key) {
        if (f7(key, -1) != null) {
            showForm(lastF7);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = new OperationResult();
        String type = operationType(operateKey);
        if (type == null) {
            record("no operation " + operateKey);
            result.setSuccess(false);
            return result;
        }
        FormOperate operate = "save".equals(type) ? new Save(operateKey)
                : "saveandnew".equals(type) ? new SaveAndNew(operateKey)
                : "donothing".equals(type) ? new Donothing(operateKey) : new FormOperate(operateKey, type);
        return invoke(operate);
    }

    /** The type of an operation of this form, as its metadata names it; null when it has none. */
    protected String operationType(String operateKey) {
        return meta.getOperationType(operateKey);
    }

    /** Runs an operation: beforeDoOperation, its validators and work unless cancelled, afterDoOperation. */
    private OperationResult invoke(FormOperate operate) {
        OperationResult result = new OperationResult();
        String operateKey = operate.getOperateKey();
        String type = operate.getType();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation " + operateKey + " cancelled");
            result.setSuccess(false);
            return result;
        }
        if (validate(operateKey)) {
            doOperation(operateKey, type, result);
        } else {
            result.setSuccess(false);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** The operation's service plug-ins add validators; their messages are shown and stop the operation. */
    private boolean validate(String operateKey) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        for (Object plugin : Meta.plugins(meta.getOperationPlugins(operateKey))) {
            ((AbstractOperationServicePlugIn) plugin).onAddValidators(args);
        }
        boolean valid = true;
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(model.getDataEntity())});
            validator.validate();
            for (String message : validator.getMessages()) {
                record("error: " + message);
                valid = false;
            }
        }
        return valid;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The default work of an operation's type. */
    protected void doOperation(String operateKey, String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        if ("save".equals(type) || "saveandnew".equals(type)) {
            for (Control control : controls.values()) {
                // Only controls already made through getControl or createControlIndex are checked
                // here, and the first empty one stops the save; the platform checks the entity's
                // required fields in its save validation.
                if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput() && isEmpty(model.getValue(control.getKey()))) {
                    record("error: 请填写“" + findProperty(control.getKey()).getDisplayName() + "”。");
                    result.setSuccess(false);
                    return;
                }
            }
            Store.save(data);
            model.setDataChanged(false);
            result.getSuccessPkIds().add(data.getPkValue());
            record("saved " + data.getPkValue());
        } else if ("delete".equals(type)) {
            Store.delete(meta.getNumber(), new QFilter("id", "=", data.getPkValue()).toArray());
            result.getSuccessPkIds().add(data.getPkValue());
            record("deleted " + data.getPkValue());
        } else if ("close".equals(type)) {
            close();
        } else if ("refresh".equals(type)) {
            // the bill as stored now, or new data, bound again; the listeners stay as they are
            model.createNewData();
            load(data.getPkValue());
        } else if ("newentry".equals(type) || "deleteentry".equals(type)) {
            // the operation's entry, as its metadata names it: a new row, or the grid's selected rows deleted
            String entry = meta.getJson().getJSONObject("operations").getJSONObject(operateKey).getString("entry");
            if ("newentry".equals(type)) {
                model.createNewEntryRow(entry);
            } else {
                model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            }
        } else {
            record("operation " + operateKey + " done");
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value.toString().trim())
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /** The values of the head fields, for printing. */
    public Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicProperty p : meta.getEntityType().getPropertyList()) {
            values.put(p.getName(), Host.plain(model.getDataEntity().get(p.getName())));
        }
        return values;
    }
}
