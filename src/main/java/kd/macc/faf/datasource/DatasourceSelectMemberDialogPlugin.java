/*
 * Modal dialog for picking dimension members into a fetch scope. openBy serializes a LoadMemberDTO
 * into the custom parameter "selectMemberParams", and initView, excludeSelected and btnOk each
 * parse it again from the show parameter. After new data is created, the member tree is loaded
 * through DatasourceServiceHelper and handed to TreeAPSearchFocus, and any previously saved scope
 * pre-fills the right-hand entry. The move buttons copy tree nodes into the entry or delete rows
 * from it. OK builds a DimensionFetchScope from the rows and returns it to the opener's close
 * callback under the given action id.
 */
package kd.macc.faf.datasource;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.absplugin.SafeAbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.LoadMemberDTO;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.exception.BizTipException;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;

/**
 * 成员选择表单插件
 **/
public class DatasourceSelectMemberDialogPlugin extends SafeAbstractFormPlugin {

    private static final String FORMID = "faf_bcmselectmemberdialog";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Created in initialize and used for listener registration, tree loading, node selection and
     * the up/down search buttons.
     */
    private TreeAPSearchFocus treeAPSearchFocus;

    @Override
    public void initialize() {
        super.initialize();
        treeAPSearchFocus = new TreeAPSearchFocus(this.getView());
    }

    @Override
    public void registerListener(EventObject evt) {
        addClickListeners("btnok");

        // The image buttons are handed to treeAPSearchFocus, which handles tree search navigation.
        addClickListeners("moveright", "moverightall", "moveleft", "moveleftall", "imageup", "imagedown");

        treeAPSearchFocus.registerListener();
    }

    @Override
    public void afterCreateNewDataSafe(EventObject e) {
        initView(getSelectMemberDTO());
    }

    @Override
    public void clickSafe(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "moveright":
                moveRight(false);
                break;
            case "moverightall":
                moveRight(true);
                break;
            case "moveleft":
                moveLeft(false);
                break;
            case "moveleftall":
                moveLeft(true);
                break;
            case "btnok":
                btnOk();
                break;
            case "imageup":
            case "imagedown":
                treeAPSearchFocus.click(evt);
                break;
        }
    }

    private void initView(LoadMemberDTO dto) {
        Long orgViewId = dto.getOrgViewId();
        // The org view id may be null when the opener's settings held no Long value for it.
        this.getModel().setValue("cslscheme", orgViewId);
        this.getModel().setValue("dimNumber", dto.getDimNumber());

        Map<String, OlapServerDimMemberMetaInfo> treedata = DatasourceServiceHelper.loadDimensionMembers(dto);

        // Nodes are keyed by id; Collectors.toMap throws IllegalStateException if two members
        // share an id.
        Map<String, TreeNode> nodeMap = treedata.values().stream()
                .map(this::buildTreeNode)
                .collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode));

        // 这个很重要不能缺少
        treeAPSearchFocus.initTree(nodeMap);

        String scope = dto.getScope();
        // A saved scope is parsed back into member rows; an empty scope or member list leaves the
        // entry empty.
        if (StringUtils.isNotEmpty(scope)) {
            DimensionFetchScope fetchScope = SerializationUtils.fromJsonString(scope,
                    DimensionFetchScope.class);
            List<MemberScope> members = fetchScope.getMembers();
            if (members.isEmpty()) {
                return;
            }

            int index = 0;
            // Rows are filled between beginInit and endInit, and the grid is refreshed once
            // afterwards.
            getModel().beginInit();
            // rows[index] pairs each member with one newly created row, in list order.
            int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, members.size());
            for (MemberScope memberScope : members) {
                getModel().setValue("number", memberScope.getNumber(), rows[index]);
                getModel().setValue("name", memberScope.getName(), rows[index]);
                // The member scope is restored only here; rows added by moveRight get no scope
                // value.
                getModel().setValue("scope", memberScope.getScope(), rows[index]);
                getModel().setValue("id", memberScope.getId(), rows[index]);
                getModel().setValue("parent", memberScope.getParent(), rows[index]);
                index++;
            }
            getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    protected TreeNode buildTreeNode(OlapServerDimMemberMetaInfo meta) {
        TreeNode node = new TreeNode();
        node.setId(String.valueOf(meta.getId()));
        // The node text joins number and name, for example number "S01" and name "Actual" give
        // "S01 Actual".
        node.setParentid(String.valueOf(meta.getParent()));
        node.setText(meta.getNumber() + " " + meta.getName());

        // These keys are read back by moveRight and excludeSelected when nodes become entry rows.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("number", meta.getNumber());
        data.put("name", meta.getName());
        data.put("longnumber", meta.getLongNumber());
        data.put("id", meta.getId());
        data.put("parent", meta.getParent());
        node.setData(data);
        return node;
    }

    private void moveLeft(boolean all) {
        if (all) {
            // Removes every row, whatever is selected.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
        } else {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no selected rows a tip is shown and nothing is deleted.
            if (selectRows.length == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                                "DatasourceSelectMemberDialogPlugin_0",
                                "macc-faf-formplugin"));
                return;
            }
            this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
        }
    }

    private void moveRight(boolean all) {
        List<TreeNode> selectedNodes = treeAPSearchFocus.getSelectedNodes(all);
        // Nodes already in the entry are dropped, and so is the node whose number equals the
        // dimension number. For dimension "Scenario", a node numbered "Scenario" is never added.
        List<TreeNode> newselectedNodes = excludeSelected(selectedNodes);
        // If nothing new remains, no rows are created and the view is not refreshed.
        if (newselectedNodes.isEmpty()) {
            return;
        }

        int index = 0;
        getModel().beginInit();
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, newselectedNodes.size());
        for (TreeNode selectedNode : newselectedNodes) {
            Map<String, Object> data = (Map<String, Object>) selectedNode.getData();
            getModel().setValue("number", data.get("number"), rows[index]);
            getModel().setValue("name", data.get("name"), rows[index]);
            getModel().setValue("id", data.get("id"), rows[index]);
            getModel().setValue("parent", data.get("parent"), rows[index]);
            index++;
        }
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private List<TreeNode> excludeSelected(List<TreeNode> selectedNodes) {
        DynamicObjectCollection selected = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Ids are compared as strings, matching the String.valueOf ids given to tree nodes in
        // buildTreeNode.
        Set<String> selectedIds = selected.stream().map(dynamicObject -> dynamicObject.getString("id"))
                .collect(Collectors.toSet());

        String dimNumber = getSelectMemberDTO().getDimNumber();
        return selectedNodes.stream()
                .filter(treeNode -> !selectedIds.contains(treeNode.getId()))
                .filter(treeNode -> {
                    Map<String, Object> data = FAFUtils.cast(treeNode.getData());
                    return !StringUtils.equals(dimNumber, (CharSequence) data.get("number"));
                }).collect(Collectors.toList());
    }

    private void btnOk() {
        DynamicObjectCollection selected = this.getModel().getEntryEntity(ENTRY_ENTITY);
        String dimNumber = (String) this.getModel().getValue("dimNumber");
        // For Scenario at least one member is required; the exception stops btnOk before the scope
        // is returned and the dialog closed.
        if (StringUtils.equals("Scenario", dimNumber) && selected.size() == 0) {
            throw new BizTipException(ResManager.loadKDString("请输入情景维度的取数范围。",
                    "DatasourceSelectMemberDialogPlugin_1",
                    "macc-faf-formplugin"));
        }

        DimensionFetchScope scope = DatasourceServiceHelper.buildMemberFetchScope(getSelectMemberDTO(), selected);
        // The returned scope arrives as the opener's close-callback return data, so it is returned
        // before the dialog is closed.
        this.getView().returnDataToParent(scope);
        this.getView().close();
    }

    private LoadMemberDTO getSelectMemberDTO() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String params = fsp.getCustomParam("selectMemberParams");
        return SerializationUtils.fromJsonString(params, LoadMemberDTO.class);
    }

    /**
     * 打开当前对话框
     *
     * @param plugin 当前插件
     */
    public static void openBy(AbstractFormPlugin plugin, String actionId, LoadMemberDTO dto) {

        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(
                ResManager.loadKDString("取数范围设置", "DatasourceSelectMemberDialogPlugin_2",
                        "macc-faf-formplugin"));
        // The DTO travels as JSON; getSelectMemberDTO parses it back on every use.
        fsp.setCustomParam("selectMemberParams", SerializationUtils.toJsonString(dto));
        // The callback binds the opener plugin and action id, so the opener's closedCallBack can
        // recognise this dialog's return.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));

        plugin.getView().showForm(fsp);
    }

}
