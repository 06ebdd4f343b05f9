/*
 * Runs the condition-editing form and hands most form events to a proxy object, which is built by
 * reflection from the PROXY_CLASS custom parameter during initialize. When no proxy is active,
 * each handler runs the base ConditionEdit behaviour with some additions: gl_balance gets a
 * reduced set of filter columns and a preset condition, clicking a field-tree node inserts its id
 * into the expression unless nonFields lists it, and the search box filters the field tree. The
 * iproxy and iproxyCopy fields are the state that decides, for each event, whether the proxy or
 * the base path runs.
 */
package kd.macc.faf.verification;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.faf.util.EntityTreeUtil;

public class FAFConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener{

    public static final String PROXY_CLASS = "PROXY_CLASS";

    // 代理实现类
    IFAFConditionEditProxy iproxy=null;
    /**
     * Holds the proxy built in initialize, so that if setIproxy(null) clears the active proxy, the
     * next handled event runs the base path and puts the proxy back for the events after it.
     */
    IFAFConditionEditProxy iproxyCopy=null;

    //搜索额外判断，treenode+keyword
    BiFunction<TreeNode, String, Boolean> searchExtraJudge;

    /**
     * Base field names (the text before the first dot) kept as gl_balance filter columns; for
     * example "account.number" passes because "account" is listed.
     */
    final List<String> contansList = Arrays.asList("account", "beginfor", "debitfor","creditfor","endfor","beginlocal","debitlocal","creditlocal", "endlocal","yeardebitfor","yeardebitlocal","yearcreditfor","yearcreditlocal","beginqty","debitqty","creditqty", "endqty", "yeardebitqty","yearcreditqty","count");

    /**
     * The judge receives each tree node and the search keyword. A node matches by itself only when
     * its text contains the keyword and the judge returns true; ancestors of a match are kept
     * whatever the judge returns.
     */
    public void setSearchExtraJudge(BiFunction<TreeNode, String, Boolean> searchExtraJudge){
        this.searchExtraJudge = searchExtraJudge;
    }

    /**
     * 回填插件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if(iproxy!=null){
            iproxy.afterCreateNewData(e);
        }
        else{

            iproxy=iproxyCopy;
            super.afterCreateNewData(e);
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            if(StringUtils.isNotBlank(entityNumber)) {
                FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
                // gl_balance gets a restricted column set plus any preset condition; every other
                // entity only has the grid bound to its number.
                if("gl_balance".equals(entityNumber)) {
                    setInitFilterGridCondition();
                }else {
                    filterGrid.setEntityNumber(entityNumber);
                }
            }
        }

    }

    /**
     * 初始化时构建代理，完成构建之后调用 initialize
     **/
    @Override
    public void initialize() {
        // 构造代理
        Object proxyClass = this.getView().getFormShowParameter().getCustomParam(PROXY_CLASS);
        // If the parameter is absent or not a String, no proxy is built and every handler takes
        // the base path.
        if (proxyClass instanceof String) {
            try {
                // The unchecked cast cannot fail here. A class that is not a proxy type fails the
                // isAssignableFrom test and leaves iproxy null, and a proxy class needs a public
                // constructor that takes this plugin.
                Class<? extends IFAFConditionEditProxy> aClass = (Class<? extends IFAFConditionEditProxy>) Class
                    .forName((String) proxyClass);
                if (IFAFConditionEditProxy.class.isAssignableFrom(aClass)) {
                    Constructor<? extends IFAFConditionEditProxy> constructor = aClass
                        .getConstructor(FAFConditionEdit.class);
                    this.iproxy = constructor.newInstance(this);
                    this.iproxyCopy=this.iproxy;
                }
            } catch (ClassNotFoundException e) {
                // Each failure becomes a KDBizException with a localized message. The specific
                // catches must stay above the generic one, which also covers exceptions thrown by
                // the proxy constructor.
                throw new KDBizException(
                    ResManager.loadKDString("参数PROXY_CLASS需为继承IPaConditionEditProxy的代理类全类名", "FAFConditionEdit_0",
                            "macc-faf-formplugin"));
            } catch (NoSuchMethodException e) {
                throw new KDBizException(ResManager.loadKDString("代理类需提供入参PaConditionEdit构造方法","FAFConditionEdit_1","macc-faf-formplugin"));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("代理类构造异常","FAFConditionEdit_2","macc-faf-formplugin"));
            }
        }
        // super.iniatilize 需要代理 initiallize 调用完成之后再调用
        // 执行代理插件
        if (iproxy != null) {
            iproxy.initialize();
        }
        super.initialize();
    }
    @Override
    public void click(EventObject evt) {
        if (iproxy != null) {
            iproxy.click(evt);
        }else{

            iproxy=iproxyCopy;
            // Errors from the base click are shown as an error notification instead of
            // propagating.
            try{
                super.click(evt);
            }catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }

        }
    }

    public void treeNodeClick(TreeNodeEvent e){
        if(iproxy!=null){
            iproxy.treeNodeClick(e);
        }
        else{
            iproxy=iproxyCopy;
            // The node id is the text inserted into fexpression. nonFields is a JSON set of ids
            // that must not be inserted: with ["entry"], clicking "entry" does nothing. Without
            // the parameter, every clicked node is inserted.
            String nodeId = e.getNodeId().toString();
            String nonFdStr = (String)getView().getFormShowParameter().getCustomParam("nonFields");
            if(StringUtils.isNotBlank(nonFdStr)) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);

                if (!nonSet.contains(nodeId)) {
                    FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
                }
            }else{
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
            }

        }
    }

    public void setIproxy(IFAFConditionEditProxy iproxy) {
        this.iproxy = iproxy;
    }

    /**
     * 获取代理实现类
     */
    public IFAFConditionEditProxy getIproxy() {
        return iproxy;
    }

    /**
     * 筛选器f7选择
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        // Unlike the other handlers, this one does not restore iproxy from iproxyCopy, so with no
        // proxy the lookup is left unchanged.
        if(iproxy==null){
            return;
        }
        iproxy.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        // Registering here sends every filter-grid F7 lookup through beforeF7Select.
        filterGrid.addBeforeF7SelectListener(this);
        //添加搜索框搜索事件的监听
        Search se = (Search)this.getControl("searchap");
        se.addEnterListener(event ->{
            // The emptiness check runs on the raw text, so input made only of spaces trims to "".
            // Every node text contains "", so the whole tree is kept, subject to searchExtraJudge.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getText())){
                searchTreeNode(event.getText().toLowerCase().trim());
            }else{
                rebuildTree(null);
            }
        });
    }

    private void searchTreeNode(String text){
        // The tree is read again from the serialized treenodes parameter on every search, so
        // searches do not narrow one another.
        String treeNodeString = (String) getView().getFormShowParameter().getCustomParams().get("treenodes");
        TreeNode node = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        List<TreeNode> treeNodes = new ArrayList<>(16);
        //获取所有符合条件的节点及其上级节点
        boolean hasNode = this.getTreeNodeListByText(node, treeNodes, text);
        TreeView mTree= this.getControl("tv_fields");
        mTree.deleteAllNodes();
        if(hasNode){
            // treeNodes is a flat list of copies that keep parent ids; it is passed to
            // EntityTreeUtil.buildBillTree to be assembled.
            TreeNode treeNode = EntityTreeUtil.buildBillTree(treeNodes);
            //默认的树打开父节点
            mTree.addNode(treeNode);
            treeNodes.forEach(nod ->{
                List<TreeNode> children = nod.getChildren();
                // Only listed nodes that have children and are not already marked expanded are
                // opened.
                if(children != null && children.size() > 0 && !nod.isExpend()){
                    nod.setIsOpened(true);
                    mTree.expand(nod.getId());
                }
            });
        }else{
            // With no match the tree stays empty until the next search or an empty search restores
            // it.
            getView().showTipNotification(ResManager.loadKDString("查无结果。","FAFConditionEdit_3",
                    "macc-faf-formplugin"));
        }

    }

    /**
     * A null argument means the full tree from the treenodes parameter is restored.
     */
    private void rebuildTree(TreeNode treeNode){
        if(treeNode == null){
            String treeNodeString = (String) getView().getFormShowParameter().getCustomParams().get("treenodes");
            treeNode = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        }
        TreeView mTree = this.getControl("tv_fields");
        mTree.deleteAllNodes();
        mTree.addNode(treeNode);
    }

    /**
     * The search works post-order: children are visited before their parent is tested, and the
     * method returns true if the node or any descendant matched. For the keyword "debit", a root
     * "Balance" with a child "Debit amount" adds the child first and then the root, because
     * anyChildFound is true.
     */
    private boolean getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text){
        //额外判断与文字筛选条件需同时满足
        boolean extraJudge = true;
        if(searchExtraJudge!=null){
            // The judge runs for every node, even one that is kept only because a descendant
            // matched.
            extraJudge = searchExtraJudge.apply(node, text);
        }
        boolean anyChildFound = false;
        if(node.getChildren()!=null){
            for (TreeNode child:node.getChildren()){
                boolean hasChild = getTreeNodeListByText(child, treeNodes, text);
                anyChildFound = anyChildFound || hasChild;
            }
        }
        if(anyChildFound || (node.getText().toLowerCase().contains(text.toLowerCase()) && extraJudge)){
            // The copy keeps only the parent id, id, text and data, not the children.
            treeNodes.add(new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData()));
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if(iproxy!=null){
            iproxy.afterBindData(e);
        }else{
            iproxy=iproxyCopy;
            // Errors from the base bind are shown as an error notification instead of propagating.
            try{super.afterBindData(e);}catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }

    }

    @Override
    protected String tranExpression(String expression){
        String tranExpressionReturnData = "";
        if(iproxy!=null){
            tranExpressionReturnData = iproxy.tranExpression(expression);
        }else{
            iproxy=iproxyCopy;
            tranExpressionReturnData = super.tranExpression(expression);
        }
        return tranExpressionReturnData;
    }


    /**
     * Columns are keyed by their full field name in a LinkedHashMap. This keeps metadata order,
     * and a repeated name keeps its first position with the last value. The conditionJson
     * parameter, if present, is then deserialized and applied as the grid's value.
     */
    private void setInitFilterGridCondition() {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FilterGrid filterGrid = this.getControl("ffiltergrid");
        Map<String,Map<String,Object>> colMap = new LinkedHashMap<>(10);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_balance");
        filterGrid.setEntityNumber("gl_balance");
        List<Map<String,Object>> allFilterColumns = entityTypeUtil.getFilterColumns(entityType);
        for(Map<String, Object> fc : allFilterColumns) {
            String fieldName = String.valueOf(fc.get("fieldName"));
            int charIndex = fieldName.indexOf(".");
            // For example, "beginlocal.name" gives "beginlocal", while "endqty" stays "endqty".
            String baseField =charIndex>-1?fieldName.substring(0,charIndex):fieldName;
            if (contansList.contains(baseField)) {
                colMap.put(fieldName,fc);
            }
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));

        //表达式
        String conditionJson = (String) this.getView().getFormShowParameter().getCustomParam("conditionJson");
        if(StringUtils.isNotBlank(conditionJson)){
            FilterCondition filterCondition =  SerializationUtils.fromJsonString(conditionJson,FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }

        // Pushes the new columns and value to the client.
        this.getView().updateView("ffiltergrid");
    }


}
