/*
 * Shows a modal property picker for one entity. The entity's properties are built into a checkable
 * tree, and checked leaf properties are mirrored as rows in the "ftargetprops" entry grid. On OK,
 * the rows' property keys go back to the parent under "RefProps". Because each request rebuilds
 * the plugin, the page cache keeps the serialized tree and the last known set of checked ids.
 * Tree-check events diff against that set to add or delete rows, and the row-removal path unchecks
 * nodes and refreshes it. Properties passed as "lockValues" are disabled in the tree and cannot be
 * removed from the grid.
 */
package kd.macc.faf.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 * 引用对象属性维度编辑界面
 */
public class FAFRefPropsEdit extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {

    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String FIELD_TREE = "FieldTree";
    private static final String CHECK_NODES = "checkNodes";
    private static final String FTNAME = "ftname";

    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btnremove");
        EntryGrid grid = getControl(F_TARGET_PROPS);
        grid.addRowClickListener(this);
        TreeView fieldtree = getView().getControl("fieldtree");
        fieldtree.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        //是否包含子实体
        option.setIncludeChildEntity(false);
        option.setIncludeBDPropPK(true);
        option.setIncludePKField(true);
        //分录字段标识带分录前缀
        option.setIncludeEntryEntityAsKeyPrefix(true);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);
        if (root.getChildren() == null){
            return;
        }
        List<TreeNode> childNodes = new ArrayList<>(root.getChildren().size());
        childNodes.addAll(root.getChildren());
        // The list holds the same node objects as the root, so this points each top-level child's
        // parent id at the root.
        for (TreeNode node : childNodes) {
            node.setParentid(root.getId());
        }

        TreeView tree = getView().getControl(FIELD_TREE);
        tree.addNode(root);
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        // A missing or blank "value" parameter becomes an empty list, so the loops below simply do
        // nothing.
        if(value == null || StringUtils.isBlank(value)){
            value = new ArrayList<String>();
        }

        List<String> refProps = (List<String>) value;
        List<String> checkNodeIds = new ArrayList<>();
        List<TreeNode> checkNodes = new ArrayList<>();
        for(String nodeId : refProps){
            if(nodeId != null){
                checkNodeIds.add(nodeId);
                checkNodes.add(root.getTreeNode(nodeId, 16));
            }
        }
        tree.checkNodes(checkNodes);
        // These cached strings are the only state later events can read, so they must be written
        // after the initial checks are applied.
        getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));

        IDataModel model = this.getModel();

        model.deleteEntryData(F_TARGET_PROPS);
        for(String name : refProps){
            TreeNode node = root.getTreeNode(name, 16);
            if(node != null){
                int rowindex = model.createNewEntryRow(F_TARGET_PROPS);
                model.setValue(FTNAME, node.getId(), rowindex);
                model.setValue("ftdisplayname", node.getText(), rowindex);
            }
        }
        List<TreeNode> children = root.getChildren();
        if (children != null){
            for (TreeNode child : children) {
                tree.expand(child.getId());
            }
        }
        defaultLockNodes(root);
    }

    /**
     * Marks as disabled every tree node whose id appears in the "lockValues" parameter; ids not
     * found in the tree are ignored.
     */
    private void defaultLockNodes(TreeNode root) {
        Object lockValues = getView().getFormShowParameter().getCustomParams().get("lockValues");
        if(lockValues == null || StringUtils.isBlank(lockValues)){
            lockValues = new ArrayList<>();
        }
        List<String> lockNodeNumber = getDefaultNodeNumbers();
        for (String nodeNumber : lockNodeNumber) {
            TreeNode node = root.getTreeNode(nodeNumber, 16);
            if (node != null){
                node.setDisabled(true);
            }
        }
    }

    /**
     * Returns the "lockValues" parameter as a list, or an empty list when it is missing or blank;
     * removal uses it to refuse deleting locked rows.
     */
    private List<String> getDefaultNodeNumbers(){
        Object lockValues = getView().getFormShowParameter().getCustomParams().get("lockValues");
        if(lockValues == null || StringUtils.isBlank(lockValues)){
            lockValues = new ArrayList<>();
        }
        return (List<String>)lockValues;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (F_TARGET_PROPS.equals(source.getKey())){
            delete();
        }

    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {

        String key = ((Control)evt.getSource()).getKey();
        if("btnremove".equals(key)){
            delete();
        } else if ("btnok".equals(key)) {
            returnData();
        }
    }

    /**
     * Compares the tree's current checked ids with the cached previous set to find what changed,
     * then adds or deletes grid rows to match. Only leaf nodes ever map to rows.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt){
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);

        TreeView tree = getView().getControl(FIELD_TREE);
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = (List<String>)SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        IDataModel model = this.getModel();

        if (evt.getChecked()){
            // removeAll strips the previously checked ids, leaving the newly checked ones. For
            // example, previous [a] and current [a,b,c] leaves [b,c], and a row is added for each
            // leaf among them. If the previous set was non-empty and shares no id with the current
            // one, nothing is added.
            if(checkNodes.isEmpty() || currChecks.removeAll(checkNodes)){
                for(String id : currChecks){
                    TreeNode node = root.getTreeNode(id, 16);
                    if(node != null && node.getChildren() == null){
                        int row = model.createNewEntryRow(F_TARGET_PROPS);
                        model.setValue(FTNAME, node.getId(), row);
                        model.setValue("ftdisplayname", node.getText(), row);
                    }
                }
            }
        }else {
            // Here the reverse diff is taken: previous minus current gives the ids just unchecked.
            // If nothing is checked now, the whole previous set counts as unchecked.
            if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)){
                //过滤掉非末端节点，只移除末端节点
                for (int i = 0; i < checkNodes.size(); i++) {
                    TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                    if (node != null && node.getChildren() != null) {
                        // The index is decremented after removal so the element shifted into this
                        // slot is still examined.
                        checkNodes.remove(i--);
                    }
                }

                List<Integer> list = new ArrayList<>();
                // Matching rows are collected from last to first. For example, unchecking parent p
                // with leaves x and y leaves [x,y] after filtering, and the rows holding x and y
                // are deleted.
                for(int i = model.getEntryRowCount(F_TARGET_PROPS)-1; i >= 0; i--){
                    if(checkNodes.contains(model.getValue(FTNAME, i))){
                        list.add(i);
                    }
                }
                int[] rows = list.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows(F_TARGET_PROPS, rows);
            }
        }
        // Refreshing the cache from the tree makes the next event diff against the state after
        // this change.
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * 返回数据
     */
    protected void returnData(){
        // The rows' "ftname" values are returned in grid order, and the dialog then closes.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(F_TARGET_PROPS);
        List<String> fieldList = entryEntity.stream().map(field -> field.getString(FTNAME)).collect(Collectors.toList());
        Map<String, Object> para = new HashMap<>();
        para.put("RefProps", fieldList);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * 移除节点
     */
    private void delete() {
        AbstractGrid grid = this.getView().getControl(F_TARGET_PROPS);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行。", "FAFRefPropsEdit_0", "macc-faf-formplugin", new Object[0]));
            return;
        }
        List<String> defaultNodeNumbers = getDefaultNodeNumbers();
        // A single locked row among the selection is enough to abort, so no rows are deleted at
        // all.
        OptionalInt defaultRowIndex = Arrays.stream(rows).filter(row -> defaultNodeNumbers.contains(this.getModel().getValue(FTNAME, row))).findAny();
        if (defaultRowIndex.isPresent()){
            this.getView().showTipNotification(ResManager.loadKDString("当前维度已被引用，分析模型显示字段允许新增，不允许删除。", "FAFRefPropsEdit_1", "macc-faf-formplugin", new Object[0]));
            return;
        }
        IDataModel model = this.getModel();

        List<String> nodeIds = new ArrayList<>();
        for(int row : rows){
            // Negative row indexes are skipped when collecting ids to uncheck.
            if (row >= 0) {
                nodeIds.add((String) model.getValue(FTNAME, row));
            }
        }

        // The ids are read before the rows are deleted, because deleting shifts the row indexes.
        model.deleteEntryRows(F_TARGET_PROPS, rows);
        TreeView tree = getView().getControl(FIELD_TREE);
        tree.uncheckNodes(nodeIds);
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * Opens this picker as a modal form. When the entity number is empty, it returns without
     * showing anything. The close callback carries actionId, so the parent receives the returned
     * map in its close handling under that id.
     */
    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> value, List<String> lockValues, String actionId) {

        if (StringUtils.isEmpty(entityNumber)){
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        showParameter.setFormId("pa_basepropertyref");
        showParameter.setCustomParam("value", value);
//        预锁定节点
        showParameter.setCustomParam("lockValues", lockValues);
        showParameter.setCustomParam("entityNumber", entityNumber);
        showParameter.setParentFormId(plugin.getView().getEntityId());
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
