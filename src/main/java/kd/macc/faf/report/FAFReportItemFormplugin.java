/*
 * Manages the formula of a report item bill through a modal expression editor. Clicking formula2
 * checks that group and comptype are set, wraps the stored formula and description in a CRFormula
 * and calls showConditionForm. That method picks the source entity (sibling report items or a
 * dimension's members), queries its rows, turns them into a JSON member tree cached in the page
 * cache, and opens faf_expression. On close, closedCallBack stores expression, description and
 * extension expression, keeping full text in *_tag fields and at most 255 characters in the
 * visible fields, and for comptype "1" lists referenced items in the dep entry. Changing group or
 * comptype, or blanking formula2, clears all of these; imports rebuild them from the imported
 * formula.
 */
package kd.macc.faf.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.report.validate.FAFReportItemValidate;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.EntityTreeUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/*******************************************************
 * 报表项目
 * 报表项目添加控制层逻辑
 *****************************************************/
public class FAFReportItemFormplugin extends AbstractBillPlugIn {

	/**
	 * Showform codes whose member tree groups rows under a category node taken from the groupfield
	 * column.
	 */
	private final String[] needFlCondition = {"1","3","4"};//报表项目需要分类条件的引用实体对象showForm
	/**
	 * Showform codes for which only leaf rows are queried, by adding leaffield = "1" to the
	 * filter.
	 */
	private final String[] needMx = {"0", "1"};
	/**
	 * Showform codes whose member tree nests each row under its parent taken from the parentfield
	 * column.
	 */
	private final String[] needCjCondition = {"4","5"};//报表项目需要层级条件的引用实体对象showForm
	
	
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
		// Without this registration click() is never called for formula2 and the editor cannot be
		// opened.
		this.addClickListeners("formula2");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        String formuladesc = (String) model.getValue("formuladesc");
        // dimensionshow only displays the group's dimension name, so it is set only when both
        // group and its dimension exist.
        DynamicObject group = (DynamicObject)model.getValue("group");
        if(group != null){
            DynamicObject dimension = group.getDynamicObject("dimension");
            if(dimension != null){
                model.setValue("dimensionshow", dimension.getString("name"));
            }
        }
        this.setFormula2(formuladesc);
        // Resetting the changed flag keeps the display values written during binding from marking
        // the bill as modified.
        model.setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        String number = this.getModel().getDataEntity().getString("number");
        Long id = (Long)this.getModel().getDataEntity().getPkValue();
        // The dep entry stores referenced items by number, so a non-empty dependency result locks
        // number and name against renaming.
        if(!FAFReportItemValidate.checkBeDepend(id, number).isEmpty()) {
            this.getView().setEnable(false, new String[]{"number", "name"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(StringUtils.equals(key, "formula2")){
            String computeType = (String)getModel().getValue("comptype");
            Object group = getModel().getValue("group");
            // Group is checked first because showConditionForm reads dimension_id and the pk from
            // group with no null check.
            if (group == null) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择报表项目类型。", "FAFReportItemFormplugin_1", "macc-faf-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isEmpty(computeType)) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择计算依据。", "FAFReportItemFormplugin_0", "macc-faf-formplugin", new Object[0]));
                return;
            }
            String formula_tag = (String)getModel().getValue("formula_tag");//保存时公式
            String formula = (String)getModel().getValue("formula");
            // The visible field holds at most 255 characters, so once the full text in formula_tag
            // is longer (say 300 characters) the tag is sent to the editor instead of the
            // shortened copy.
            formula = formula_tag.length() <= 255 ?  formula:formula_tag;//拼接超过255时显示的值
            String formuladesc_tag = (String)getModel().getValue("formuladesc_tag");//保存的描述
            String formuladesc = (String)getModel().getValue("formuladesc");
            formuladesc = formuladesc_tag.length() <= 255 ?  formuladesc:formuladesc_tag;//拼接超过255时显示的值
            CRFormula crFormula = new CRFormula();
            crFormula.setExpression(formula);
            crFormula.setDescription(new LocaleString(formuladesc));
            showConditionForm(crFormula);
        }
    }
	/**
	 * Chooses the entity and filter from comptype, gets the member tree from the page cache or
	 * builds it by querying, and opens faf_expression modally with the formula, tree and extension
	 * expression as custom params.
	 */
	private void showConditionForm(CRFormula crFormula) {
        IDataModel model = getModel();
        IFormView view = getView();
        String comptype = (String)getModel().getValue("comptype");
        QFilter[] qFilter = null;
        String entity;
        String treeNodeRootName;
        DynamicObject group = (DynamicObject)model.getValue("group");
        // dimension_id is used both for the comptype "0" lookup and in the cache key, so it is
        // read for every comptype.
        long dimension_id = group.getLong("dimension_id");
        if ("1".equals(comptype)) {//报表项目
            entity = "pa_reportitem";
            treeNodeRootName = new LocaleString(ResManager.loadKDString("报表项","FAFReportItemFormplugin_2", "macc-faf-formplugin", new Object[0])).toString();
            Object id = getModel().getValue("id");
            // The filter keeps the item out of its own candidate list and limits candidates to its
            // group; when id is null no filter is set and all report items are queried.
            if(id != null){
                qFilter = new QFilter[]{new QFilter("id", "!=", id),new QFilter("group", "=", group.getPkValue())};
            }
        } else if ("0".equals(comptype)) {//维度
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimension_id, "pa_dimension");
            Tuple2<String, QFilter[]> entityFilter = DimensionDyUtil.getDimensionSourceNumberFromDimension(dynamicObject);
            // A null result means the dimension's type has no source entity here; the message
            // allows only base data, assistant data and period dimensions.
            if(entityFilter == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("只支持维度类型为“基础资料”、“辅助资料”、“期间维度”的维度添加公式", "FAFReportItemFormplugin_3", "macc-faf-formplugin", new Object[0]), dynamicObject.getString("name")));
            }
            entity = entityFilter.t1;
            qFilter = entityFilter.t2;
            treeNodeRootName = dynamicObject.getString("name");
        } else {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCaption(new LocaleString(ResManager.loadKDString("公式表达式","FAFReportItemFormplugin_4", "macc-faf-formplugin", new Object[0])).toString());
        showParameter.setFormId("faf_expression");
        showParameter.getCustomParams().put("formula", SerializationUtils.toJsonString(crFormula));
        String treeNodeString;
        IPageCache pageCache = this.getPageCache();
        // 报表项目的树还按分组和自身ID过滤
        String treeNodesKey = "treenodes" + entity + dimension_id + "_" + group.getPkValue() + "_" + getModel().getValue("id");
        if (pageCache.get(treeNodesKey) != null) {
            treeNodeString = pageCache.get(treeNodesKey);
        } else {
            //取公式设置实体查看需要显示什么表单
            DynamicObject setting = BusinessDataServiceHelper.loadSingle("pa_formulasetting","leaffield,parentfield,groupfield,showform",
                    new QFilter[]{new QFilter("number", "=", entity)});
            //拼接查询字段
            StringBuilder selectFieldsB = new StringBuilder("id");
            // number falls back to id, and name falls back to number, then id, so every row always
            // has number and name columns for dyCollection2TreeNodeString.
            boolean isExistName = this.checkExistProperty(entity, "name");
            boolean isExistNumber = this.checkExistProperty(entity, "number");
            if (isExistNumber) {
                selectFieldsB.append(", number");
            } else {
                selectFieldsB.append(", id as number");
            }
            if (isExistName) {
                selectFieldsB.append(", name");
            } else if (isExistNumber) {
                selectFieldsB.append(", number as name");
            } else {
                selectFieldsB.append(", id as name");
            }
            //拼接parentfield、groupfield信息、查询条件
            String showform = "2";
            if (setting != null) {
                String leaffield = setting.getString("leaffield");
                String parentfield = setting.getString("parentfield");
                String groupfield = setting.getString("groupfield");
                showform = setting.getString("showform");
                // The leaf condition is appended to any filter already built, so the group and
                // self-exclusion or dimension filters still apply.
                if(ArrayUtils.contains(FAFReportItemFormplugin.this.needMx, showform)){
                    if(StringUtils.isNoneEmpty(leaffield)){
                        if (qFilter == null) {
                            qFilter = new QFilter[]{new QFilter(leaffield, "=", "1")};
                        } else {
                            QFilter[] qFilters = new QFilter[qFilter.length +1];
                            System.arraycopy(qFilter, 0, qFilters, 0, qFilter.length);
                            qFilters[qFilters.length -1] = new QFilter(leaffield, "=", "1");
                            qFilter = qFilters;
                        }
                    }
                }
                // An empty literal still produces the column; dyCollection2TreeNodeString throws
                // when it reads '' for a column the showform needs.
                if(StringUtils.isEmpty(parentfield)){
                    parentfield = "'' as parentfield";
                } else{
                    parentfield = parentfield + "  as parentfield";
                }
                if(StringUtils.isEmpty(groupfield)){
                    groupfield = "'' as groupfield";
                } else{
                    // The category's name is selected too, as groupfield_name, to label the
                    // category nodes.
                    groupfield = groupfield + "  as groupfield"+ "," + groupfield + ".name as groupfield_name";
                }

                // An empty showform becomes "0": the leaf filter applies but rows are neither
                // grouped nor nested.
                if(StringUtils.isEmpty(showform)){
                    showform = "0";
                }
                selectFieldsB.append(",").append(parentfield);
                selectFieldsB.append(",").append(groupfield);
            }
            //全名主要绑定的列
            boolean hasFullName = checkExistProperty(entity, "fullname");
            if (hasFullName) {
                selectFieldsB.append(",fullname");
            }
            if (checkExistProperty(entity, "enable")) {
                // ArrayUtils.add creates a one-element array when qFilter is still null, so
                // disabled members are filtered out in every case.
                qFilter = ArrayUtils.add(qFilter, new QFilter("enable", "=", "1"));
            }
            DynamicObjectCollection datas = QueryServiceHelper.query(entity, selectFieldsB.toString(), qFilter);
            treeNodeString = this.dyCollection2TreeNodeString(hasFullName, datas, treeNodeRootName, showform);
            // The JSON tree is cached under the key so the query and tree build run once per key
            // on this page.
            pageCache.put(treeNodesKey, treeNodeString);
        }

        showParameter.getCustomParams().put("treenodes", treeNodeString);
        // formulacom_tag carries the full extension expression back to the editor as
        // fextraexpression.
        showParameter.getCustomParams().put("fextraexpression", model.getValue("formulacom_tag"));
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.macc.faf.verification.FAFReportItemProxy");
        // The action id must match the one tested in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "calculationruleCallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * A property counts only if the entity declares it and it has a non-empty alias, i.e. a
     * backing column it can be selected by; otherwise the caller uses a fallback column.
     */
    private boolean checkExistProperty(final String entity, final String property) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(property);
        if (dynamicProperty == null) {
            return false;
        }
        return !StringUtils.isEmpty(dynamicProperty.getAlias());
    }
    /**
     * Adds a root node (id "0"), one node per category, and one per member row to a flat list,
     * linking members to their category and parent through string ids;
     * EntityTreeUtil.buildBillTree assembles the hierarchy and the result is serialized to JSON.
     */
    private String dyCollection2TreeNodeString(final boolean hasFullName, final DynamicObjectCollection datas, final String treeNodeRootName, String showForm) {
        List<TreeNode> rootNode = new ArrayList<TreeNode>(Collections.singleton(new TreeNode("", "0", treeNodeRootName)));
        boolean needFl = ArrayUtils.contains(needFlCondition, showForm);
        boolean needCj = ArrayUtils.contains(needCjCondition, showForm);
        final Set<String> itemTypeSet = new HashSet<String>(16);
        // flid is declared outside the loop, so its value carries over from one row to the next.
        String flid="";
        final Set<String> treeNodeIdSet = new HashSet<String>(16);
        final Set<String> treeNodeNumberSet = new HashSet<String>(16);
        for (final DynamicObject data : datas) {
            if(needFl){
                Object groupfield = data.get("groupfield");
                if(groupfield instanceof Long){
                    flid = String.valueOf(groupfield);
                    // The set makes each category node appear once, under the root, however many
                    // rows share it.
                    if (itemTypeSet.add(flid)) {
                        String flname = data.getString("groupfield_name");
                        rootNode.add(new TreeNode("0", flid, flname));
                    }
                }else if("".equals(groupfield)){
                    throw new KDBizException(ResManager.loadKDString("请在成员展示页面配置该实体对象分类字段","FAFReportItemFormplugin_5", "macc-faf-formplugin", new Object[0]));
                }
            }
            String cjId = "";
            if(needCj){
                Object parentfield = data.get("parentfield");
                if(parentfield instanceof Number){
                    cjId = String.valueOf(parentfield);
                    // Parent id 0 marks a top-level row, so it is cleared and the row hangs from
                    // its category or the root.
                    if("0".equals(cjId)){
                        cjId="";
                    }
                }
                else if("".equals(parentfield)){
                    throw new KDBizException(ResManager.loadKDString("请在成员展示页面配置该实体对象层级字段","FAFReportItemFormplugin_6", "macc-faf-formplugin", new Object[0]));
                }
            }
            final String number = data.getString("number");
            final String name = data.getString("name");
            final long id = data.getLong("id");
            String parentId = "0";
            // With category "100" and parent "7" the parent id is "1007", which equals the node id
            // built for member 7 in category 100; with neither, the row goes under root "0".
            if(!"".equals(flid+cjId)){
                parentId = flid+cjId;
            }
            final String treeNodeId = flid+id;
            String treeNumber = flid+number;
            // Rows repeating an id or a number within the same category are skipped; when the id
            // is new but the number repeats, the id is still recorded in the set.
            if (!treeNodeIdSet.add(treeNodeId) || !treeNodeNumberSet.add(treeNumber)) {
                continue;
            }
            // The label is "number fullname" or "number name", and number is also passed as the
            // node's fourth argument.
            rootNode.add(new TreeNode(parentId, treeNodeId, number + " " + (hasFullName ? data.getString("fullname") : name), number));
        }
        TreeNode treeNode = EntityTreeUtil.buildBillTree(rootNode);
        return SerializationUtils.toJsonString(treeNode);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // No return data means nothing is written and the stored formula stays.
        if (returnData == null) {
            return;
        }
        if ("calculationruleCallback".equals(closedCallBackEvent.getActionId())) {
            JSONObject jsonObject = JSON.parseObject((String) returnData);//获取返回参数
            String  expression = jsonObject.getString("expression");//公式或表达式
            String formulacom = jsonObject.getString("fextraexpression");//扩展属性
            String description = jsonObject.getString("description");//描述
            // An empty description falls back to the expression so the visible formula2 field is
            // never left blank after a choice.
            description = StringUtils.isEmpty(description)?expression:description;//如果描述为空，则描述取表达式
            setFormula(expression,description,formulacom);//设置表达式、描述和扩展属性
            this.setFormula2(description);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "formula2": {//表达式描述输入框
                // Only blanking formula2 clears the formula; typing other text there leaves the
                // stored formula and entry as they are.
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(newValue)) {
                    this.clearFormula();
                }
                break;
            }
            case "group":
            case "comptype": {
                //计算依据、报表项目分组，清空分录和保存时公式等属性
                this.clearFormula();
                break;
            }
        }

    }

    private void clearFormula() {
        // Init mode keeps these writes from firing propertyChanged, so clearing formula2 does not
        // call clearFormula again; updateView then shows the cleared values.
        getModel().beginInit();
        getModel().setValue("formuladesc_tag", "");
        getModel().setValue("formuladesc", "");
        getModel().setValue("formula_tag", "");
        getModel().setValue("formula", "");
        getModel().setValue("formulacom_tag",  "");
        getModel().setValue("formulacom", "");
        getModel().setValue("formula2", "");
        getModel().deleteEntryData("dep");
        getModel().endInit();
        getView().updateView();
    }
    //设置表达式和依赖字段字段
    private void setFormula(String expression ,String description,String formulacom){
        // Clearing first removes old dep rows, so parseFormula2Entry can fill new rows from index
        // 0.
        this.clearFormula();
        setFormula("formuladesc",description);
        setFormula("formula",expression);
        setFormula("formulacom",formulacom);
        // Dependencies are parsed from the extension expression, not from the editor's expression.
        parseFormula2Entry(getModel(), formulacom);

    }
    //设置表达式和描述
    private void setFormula(String properiesName,String value){
        // A 300-character value keeps all 300 characters in the _tag field while the visible field
        // gets the first 252 plus "...", exactly 255 characters.
        String formulacomJy = value.length() > 255 ?  value.substring(0,252)+"...":value;//拼接超过255时显示的值
        if(value.length() > 255){
            getModel().setValue(properiesName+"_tag", value);
            getModel().setValue(properiesName,formulacomJy);
        }else{
            getModel().setValue(properiesName+"_tag", value);
            getModel().setValue(properiesName,value);
        }
    }
    //设置formula2显示字段
    private void setFormula2(String description){
        // Same 255-character limit as setFormula, but formula2 has no _tag field.
        String jy = description.length() > 255 ?  description.substring(0,252)+"...":description;//拼接超过255时显示的值
        getModel().setValue("formula2",jy);
    }
    private void parseFormula2Entry(IDataModel model, String formulacom){
        String comptype = (String)model.getValue("comptype");
        if ("1".equals(comptype)) {//只有计算依据为1，引用报表项对分录的依赖字段写入
            // Splitting on operators, parentheses and whitespace turns "A01+(B02*3)" into "A01",
            // "B02" and "3", so numeric constants become entries too; the empty token left by a
            // leading "(" is skipped below.
            String[] split = formulacom.trim().split("[\\+\\-\\*/\\()\\s]+");
            // The set removes duplicate items, and its order, not formula order, decides the row
            // order.
            Set<String> set = new HashSet<String>(split.length);
            for (String forulaItem : split) {
                if(!"".equals(forulaItem)){
                    set.add(forulaItem);
                }
            }
            if(!set.isEmpty()){
                int size = set.size();
                // Rows are created in one batch and filled by index 0 to size-1.
                model.batchCreateNewEntryRow("dep", size);
                int index=0;
                for (String item : set) {
                    model.setValue("itemnumber", item, index);
                    index++;
                }
            }

        }
    }
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = (IDataModel)e.getSource();
        String formula = (String)model.getValue( "formula" );
        String formula_tag = (String)model.getValue( "formula_tag" );
        // Only when the full formula is longer than 255 characters is formula_tag kept; otherwise
        // the visible formula is taken as the full one.
        if(formula_tag == null || formula_tag.length() <= 255) {//未超长时，保存时公式取显示公式
            formula_tag = formula;
        }
        model.setValue("formula2", formula);
        // Both extension fields are derived from the imported formula: the tag from the full text,
        // the visible field from the possibly shortened one.
        model.setValue("formulacom_tag", CalculateUtils.formulaItemFormat(formula_tag, true));
        model.setValue("formulacom", CalculateUtils.formulaItemFormat(formula, true));
        // The dep entry is built from the full formula, and only when comptype is "1".
        parseFormula2Entry(model,formula_tag);
        super.afterImportData(e);
    }


}
