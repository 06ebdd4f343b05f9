// Stand-in for the Kingdee Cosmic platform: the host that opens forms, lists and their plug-ins, and runs JSON scripts.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public class Host {
    static {
        // POI logs through the log4j API; a plain logger keeps its notice off the output
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private final List<String> output = new ArrayList<>();
    private final Deque<FormView> views = new ArrayDeque<>();
    private final List<String> downloads = new ArrayList<>();
    private boolean echo;

    /** A fresh host over an empty store. */
    public Host() {
        Store.reset();
        CacheFactory.clear();
        ReportFilter.clear();
    }

    /** Runs a JSON script: {"metadata": [entities], "data": {entity: [rows]}, "steps": [...]}. */
    public static void main(String[] args) throws IOException {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File(args[0]), StandardCharsets.UTF_8));
        Host host = new Host();
        host.echo = true;
        JSONObject context = script.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setOrgId(context.getLongValue("org"));
            RequestContext.get().setCurrUserId(context.getLongValue("user"));
            if (context.containsKey("permOrgs")) {
                RequestContext.get().setPermOrgs(context.getJSONArray("permOrgs").toJavaList(Long.class));
            }
        }
        host.register(script.getJSONArray("metadata"));
        host.load(script.getJSONObject("data"));
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("> " + step.toJSONString());
            try {
                host.run(step);
            } catch (KDBizException e) {
                host.show("error: " + e.getMessage());
            } catch (RuntimeException e) {
                host.show("failed: " + e);
            }
        }
        System.out.println("> store rows changed");
        for (Map.Entry<String, Collection<Map<String, Object>>> table : Store.changed().entrySet()) {
            for (Map<String, Object> row : table.getValue()) {
                System.out.println("  " + table.getKey() + " " + JSON.toJSONString(row));
            }
        }
    }

    /** Registers entities that exist at run time (model tables), given as metadata JSON. */
    public void register(JSONArray entities) {
        for (int i = 0; entities != null && i < entities.size(); i++) {
            Meta.register(entities.getJSONObject(i));
        }
    }

    /** Adds rows to the store: {entity: [{field: value}]}, basedata as ids. */
    public void load(JSONObject data) {
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    Store.insert(entity, rows.getJSONObject(i));
                }
            }
        }
    }

    private void run(JSONObject step) {
        if (step.containsKey("open")) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(step.getString("open"));
            parameter.setPkId(step.get("pk"));
            JSONObject params = step.getJSONObject("params");
            if (params != null) {
                params.forEach((k, v) -> parameter.setCustomParam(k, id(v)));
            }
            open(parameter, null, true);
            return;
        }
        if (step.containsKey("list")) {
            list(step.getString("list"));
            return;
        }
        FormView view = step.containsKey("form") ? find(step.getString("form")) : current();
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            view.getModel().setValue(step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"), row);
        } else if (step.containsKey("item")) {
            view.itemClick(step.getString("item"), step.getString("key"));
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("f7")) {
            List<DynamicObject> offered = view.f7(step.getString("f7"), row);
            if (offered != null && step.containsKey("pick")) {
                view.getModel().setValue(step.getString("f7"), step.get("pick"), row);
            }
        } else if (step.containsKey("select")) {
            ((ListView) view).select(step.getJSONArray("select").stream().map(Host::id).collect(Collectors.toList()));
        } else if (step.containsKey("new")) {
            ((ListView) view).showBill(null);
        } else if (step.containsKey("edit")) {
            ((ListView) view).showBill(step.get("edit"));
        } else if (step.containsKey("copy")) {
            ((ListView) view).showBill(id(step.get("copy")), true);
        } else if (step.containsKey("filter")) {
            JSONObject filter = step.getJSONObject("filter");
            String field = filter.keySet().iterator().next();
            ((ListView) view).search(field, filter.get(field));
        } else if (step.containsKey("confirm")) {
            view.answer(MessageBoxResult.valueOf(step.getString("confirm")));
        } else if (step.containsKey("check")) {
            ((TreeView) view.getControl(step.getString("check"))).check(step.getString("node"), !Boolean.FALSE.equals(step.getBoolean("checked")));
        } else if (step.containsKey("selectRows")) {
            ((AbstractGrid) view.getControl(step.getString("entry"))).selectRows(step.getJSONArray("selectRows").stream().mapToInt(i -> (Integer) i).toArray());
        } else if (step.containsKey("rowClick")) {
            ((EntryGrid) view.getControl(step.getString("rowClick"))).click(row);
        } else if (step.containsKey("hyperlink")) {
            ((EntryGrid) view.getControl(step.getString("hyperlink"))).hyperLink(row, step.getString("field"));
        } else if (step.containsKey("cellClick")) {
            ((EntryGrid) view.getControl(step.getString("cellClick"))).cellClick(row, step.getString("field"));
        } else if (step.containsKey("dblclick")) {
            ((EntryGrid) view.getControl(step.getString("dblclick"))).doubleClick(row);
        } else if (step.containsKey("ok")) {
            view.returnDataToParent(((ListView) view).getSelectedRows());
            view.close();
        } else if (step.containsKey("upload")) {
            File file = new File(step.getString("file"));
            try {
                ((Toolbar) view.getControl(step.getString("upload"))).upload(Files.put(file.getName(), FileUtils.readFileToByteArray(file)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (step.containsKey("focus")) {
            ((AbstractGrid) view.getControl(step.getString("entry"))).focus(row, step.getString("focus"));
        } else if (step.containsKey("search")) {
            ((Search) view.getControl(step.getString("search"))).enter(step.getString("text"));
        } else if (step.containsKey("selectNodes")) {
            ((TreeView) view.getControl(step.getString("tree"))).selectNodes(step.getJSONArray("selectNodes").toJavaList(String.class));
        } else if (step.containsKey("detail")) {
            view.getModel().setEntryCurrentRowIndex(((BaseModel) view.getModel()).entryOf(step.getString("detail")), row);
            ((LargeTextEdit) view.getControl(step.getString("detail"))).detailClick(new HashMap<>());
        } else if (step.containsKey("treeClick")) {
            ((TreeView) view.getControl(step.getString("treeClick"))).click(step.getString("node"));
        } else if (step.containsKey("gridF7")) {
            ((FilterGrid) view.getControl(step.getString("gridF7"))).f7(step.getString("field"));
        } else if (step.containsKey("filterRows")) {
            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(step.getJSONArray("rows").toJavaList(SimpleFilterRow.class));
            ((FilterGrid) view.getControl(step.getString("filterRows"))).SetValue(condition);
        } else if (step.containsKey("filterF7")) {
            ((ListView) view).filterF7(step.getString("filterF7"), step.getString("entity"));
        } else if (step.containsKey("export")) {
            ((ReportView) view).export();
        } else if (step.containsKey("link")) {
            ((ReportView) view).clickHyperLink(step.getString("link"), row);
        } else if (step.containsKey("query")) {
            ((ReportView) view).refresh();
        } else if (step.containsKey("addRow")) {
            view.getModel().createNewEntryRow(step.getString("addRow"));
        } else if (step.containsKey("import")) {
            view.importData((List<Map<String, Object>>) (List<?>) step.getJSONArray("import"));
        } else if (step.containsKey("closeChild")) {
            JSONObject close = step.getJSONObject("closeChild");
            if (close.containsKey("returnData")) {
                view.returnDataToParent(close.get("returnData"));
            }
            view.close();
        } else if (step.containsKey("print")) {
            String what = step.getString("print");
            if (what.startsWith("store:")) {
                Store.rows(what.substring(6)).forEach(r -> show(what + " " + JSON.toJSONString(r)));
            } else {
                show(view.getEntityId() + ": values " + JSON.toJSONString(view.values()));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Whole numbers are ids: longs, as the platform passes them. */
    private static Object id(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** Records what a user would see. */
    public void show(String text) {
        output.add(text);
        if (echo) {
            System.out.println("  " + text);
        }
    }

    /** Everything shown so far. */
    public List<String> output() {
        return output;
    }

    /** The form on top: the last one opened and not closed, forms shown inside another form's container aside. */
    public FormView current() {
        return views.stream().filter(v -> v.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer)
                .findFirst().orElse(null);
    }

    /** The topmost open form of an entity. */
    public FormView find(String entityId) {
        return views.stream().filter(v -> v.getEntityId().equals(entityId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(entityId + " is not open"));
    }

    /** The open form with a page id, or null. */
    public FormView findPage(String pageId) {
        return views.stream().filter(v -> v.getFormShowParameter().getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /** The urls of the files the forms gave for download. */
    public List<String> downloads() {
        return downloads;
    }

    public void downloaded(String url) {
        downloads.add(url);
        if (echo) {
            try {
                File file = new File(System.getProperty("java.io.tmpdir"), url.substring(url.lastIndexOf('/') + 1));
                FileUtils.writeByteArrayToFile(file, Files.get(url));
                System.out.println("  saved to " + file);
            } catch (IOException e) {
                show("failed: " + e);
            }
        }
    }

    /** Opens a form as the platform does, preOpenForm first; null when refused. */
    public FormView open(String formId) {
        return open(formId, null);
    }

    public FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter, null, true);
    }

    public FormView open(FormShowParameter parameter) {
        return open(parameter, null, true);
    }

    /** Opens a list as the platform does. */
    public ListView list(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        return (ListView) open(parameter, null, true);
    }

    /** For a test's own call: binds a form without its preOpenForm (the licence check), so a test begins behind it. */
    public FormView bind(FormShowParameter parameter) {
        return open(parameter, null, false);
    }

    public void showForm(FormShowParameter parameter, FormView parent) {
        String target = parameter.getOpenStyle().getTargetKey();
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            views.removeIf(v -> v.getParentView() == parent && target.equals(v.getFormShowParameter().getOpenStyle().getTargetKey()));
        }
        show(parent.getEntityId() + ": shows " + entityOf(parameter) + " " + JSON.toJSONString(parameter.getCustomParams()));
        open(parameter, parent, true);
    }

    /** The entity of a form: a list (bos_list, bos_listf7) shows its bill's. */
    private static String entityOf(FormShowParameter parameter) {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : parameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    private FormView open(FormShowParameter parameter, FormView parent, boolean preOpen) {
        Meta meta = Meta.get(entityOf(parameter));
        if (parameter.getAppId() == null) {
            parameter.setAppId(parent != null && parent.getFormShowParameter().getAppId() != null
                    ? parent.getFormShowParameter().getAppId() : meta.getString("app"));
        }
        boolean isList = parameter instanceof ListShowParameter;
        List<AbstractFormPlugin> plugins = (List<AbstractFormPlugin>) (List<?>) Meta.plugins(meta.getList(isList ? "listPlugins" : "plugins"));
        if (preOpen) {
            PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
            plugins.forEach(p -> p.preOpenForm(args));
            if (args.isCancel()) {
                show(meta.getNumber() + ": refused: " + args.getCancelMessage());
                if (args.getCancelFormShowParameter() != null) {
                    open(args.getCancelFormShowParameter(), parent, true);
                }
                return null;
            }
        }
        FormView view = isList ? new ListView(this, (ListShowParameter) parameter, meta, plugins, parent)
                : "report".equals(meta.getType()) ? new ReportView(this, parameter, meta, plugins, parent)
                : new FormView(this, parameter, meta, plugins, parent);
        views.push(view);
        show(meta.getNumber() + ": opened");
        view.open(parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null);
        return view;
    }

    /** Closes a form; the plug-in named in its close callback hears closedCallBack with the returned data. */
    public void close(FormView view) {
        views.remove(view);
        show(view.getEntityId() + ": closed");
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view.getParentView(), callBack.getActionId(), view.getReturnData()));
        }
    }

    /** Rows as "id number name" for printing. */
    public static String describe(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getPkValue() + (r.containsProperty("number") ? " " + r.getString("number") : "")
                + (r.containsProperty("name") ? " " + r.getString("name") : "")).collect(Collectors.joining(", ", "[", "]"));
    }

    /** A row of an entry as plain values. */
    private static Object row(Object item) {
        if (!(item instanceof DynamicObject)) {
            return item;
        }
        DynamicObject row = (DynamicObject) item;
        Map<String, Object> values = new LinkedHashMap<>();
        row.getDataEntityType().getPropertyList().forEach(p -> values.put(p.getName(), plain(row.get(p.getName()))));
        return values;
    }

    /** A value as plain data: a basedata object as its id, a collection as a list. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Host::row).collect(Collectors.toList());
        }
        return value;
    }
}
