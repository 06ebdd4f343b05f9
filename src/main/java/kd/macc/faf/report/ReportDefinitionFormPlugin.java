/*
 * Drives a report definition form in which the user picks an analysis model, then fills a row
 * entry with report items, a column entry with dimensions and their member ranges, and a measure
 * entry. Toolbar clicks open modal list pickers filtered by the chosen model; closedCallBack
 * routes each picker's result by action id into the method that writes rows or member values. The
 * form model is the only shared state, and the model's dimension entries supply necessity codes
 * that lock ORG and PERIOD column rows in afterBindData, addColumnDim, cellClick and
 * beforeSaveVerify alike. Changing the model, saving and publishing go through confirm dialogs
 * whose answers return in confirmCallBack.
 */
package kd.macc.faf.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.designer.FAFNonBaseDataSelectFormPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultMulCombo;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.BaseDataUtil;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * 报表定义插件
 * 
 */
public class ReportDefinitionFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener
{

	/**
	 * Routes toolbar clicks to itemClick, F7 opening on the measure and analysis model fields to
	 * beforeF7Select, and column-grid cell clicks to cellClick. beforeF7Select acts only on
	 * "measure", so the analysis model F7 passes through it unchanged.
	 */
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "advcontoolbarap", "advcontoolbarap1", "tbmain" });
		BasedataEdit measure = this.getControl("measure");
		measure.addBeforeF7SelectListener(this);

		EntryGrid columnEntry = this.getControl("columnentry");
		columnEntry.addCellClickListener(this);

		BasedataEdit model = this.getControl("analysis_model");
		model.addBeforeF7SelectListener(this);
	}

	/**
	 * Re-applies the same per-row cell locks that addColumnDim sets when rows are added, so a
	 * loaded report shows the same editable cells. It does nothing when no model is chosen or the
	 * column entry is empty.
	 */
	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Long analysisModelId = (Long) model.getValue("analysis_model_id");
		int rowCount = model.getEntryRowCount("columnentry");
		if (analysisModelId != null && analysisModelId > 0 && rowCount > 0)
		{
			// Init mode brackets the loop so the work done while restoring rows is not handled as
			// user changes; updateView afterwards pushes the result to the grid.
			model.beginInit();
			Map<Long,String> dimensionIdAndNecessityMap = this.getDimensionIdAndNecessityMap(analysisModelId);
			for (int i = 0; i < rowCount; i++)
			{
				DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", i);
				// Every column row is expected to carry a dimension object; the type read here
				// picks the base lock rule in columnEntryEdit.
				DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
				Long dimensionId=dimensionObj.getLong("id");
				columnEntryEdit(dimensionType, i);
				// A necessity of ORG or PERIOD overrides the type rule and disables both the
				// member text and the config button. Dimension ids missing from the map give a
				// null necessity and keep the type-based state.
				if (!dimensionIdAndNecessityMap.isEmpty()){
					String necessity=dimensionIdAndNecessityMap.get(dimensionId);
					if(DimensionNecessityEnum.ORG.getCode().equals(necessity)||DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
						view.setEnable(Boolean.FALSE,i, new String []{"membername","configbtn"});
					}
				}
			}
			model.endInit();
			view.updateView("columnentry");
		}
	}

	/**
	 *  列维度分录按钮及文本框的是否可编辑设置
	 * @param type 维度类型枚举
	 * @param row 行号
	 */
	private void columnEntryEdit(DimensionTypeEnum type,int row){
		// OTHER is free text, so only the picker button is disabled. DATABASE, ASSISTANTDATA,
		// PERIOD and DENUMS are filled through configbtn, so the typed text is disabled. Any other
		// type value gets both disabled.
		if(DimensionTypeEnum.OTHER==type) {
			this.getView().setEnable(Boolean.FALSE, row,new String []{"configbtn"});
		}else if(DimensionTypeEnum.DATABASE == type || DimensionTypeEnum.ASSISTANTDATA == type
				|| DimensionTypeEnum.PERIOD == type || DimensionTypeEnum.DENUMS == type){
			this.getView().setEnable(Boolean.FALSE, row,new String []{"membername"});
		}else{
			this.getView().setEnable(Boolean.FALSE, row,new String []{"membername","configbtn"});
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		final IFormView view = this.getView();
		// Only the first change-set entry is read, so its old value is the one offered for
		// restore.
		ChangeData changeData = e.getChangeSet()[0];
		switch (name)
		{
		case "analysis_model":
		{
			int rowEntryCount = model.getEntryRowCount("rowentry");
			int columnEntryCount = model.getEntryRowCount("columnentry");
			int measureEntryCount = model.getEntryRowCount("measureentry");
			Object oldValue = changeData.getOldValue();
			// The user is asked only when an existing model is replaced and at least one of the
			// three entries has rows. A first pick, or a change with all entries empty, passes
			// silently. The old model id goes along as the custom value so confirmCallBack can put
			// it back.
			if (oldValue != null && (rowEntryCount > 0 || columnEntryCount > 0 || measureEntryCount > 0)) {
				view.showConfirm(
						ResManager.loadKDString("更改分析模型将重新填写关联信息，是否确认？", "ReportDefinitionFormPlugin_0",
								"macc-faf-formplugin", new Object[0]),
						null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("analysis_model", this), null,
						String.valueOf(((DynamicObject) oldValue).getLong("id")));
			}
		}
			break;
		case "membername":
		{
		    // The edit is taken to be on the grid's current row. Clearing the text also clears the
		    // encoded name, number and id, so an earlier picker selection cannot outlive an empty
		    // member name.
		    int currentRow = model.getEntryCurrentRowIndex("columnentry");
		    Object newValue = changeData.getNewValue();
		    if (newValue == null)
		    {
		        model.setValue("membernameencode", null, currentRow);
                model.setValue("membernumber", null, currentRow);
                model.setValue("memberid", null, currentRow);
		    }
		    DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", currentRow);
		    
		    if (dimensionObj != null) {
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
                // Only OTHER dimensions take typed text. checkTextDimension shows a tip here but
                // its result is ignored, so the value stays; beforeSaveVerify runs the same check
                // and blocks saving.
                if (DimensionTypeEnum.OTHER == dimensionType)
                {
                    String memberName = (String) model.getValue("membername", currentRow);
                    this.checkTextDimension(memberName, currentRow);
                }
		    }
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Answers two dialogs told apart by callback id: the model-change confirm raised in
	 * propertyChanged and the save-and-publish confirm raised in beforeDoOperation.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
	{
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String actionId = messageBoxClosedEvent.getCallBackId();
		String oldValue = messageBoxClosedEvent.getCustomVaule();
		MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
		if (MessageBoxResult.Yes == messageBoxResult)
		{
			if ("analysis_model".equals(actionId))
			{
				// Confirming a model change deletes all row and column entries. The measure entry
				// keeps its rows, but the measure on its first row is cleared, because measures
				// are filtered per model in beforeF7Select.
				model.deleteEntryData("rowentry");
				model.deleteEntryData("columnentry");
				int measureEntryCount = model.getEntryRowCount("measureentry");
				if (measureEntryCount > 0)
				{
					model.setValue("measure", null, 0);
				}
			}
			else if("formpublish".equals(actionId))
			{
			    // Publishing an unsaved or changed report validates, saves, and only on a
			    // successful save opens the publish page with the saved id. Any failure leaves the
			    // user on this form.
			    if(this.beforeSaveVerify()) {
                    OperationResult operationResult = view.invokeOperation("save");
                    if(operationResult.isSuccess()) {
                        Long reportId = (Long)model.getValue("id");
                        ReportPublishFormPlugin.jumpMe(view, reportId);
                    }
			    }
			}
		}
		else
		{
			if ("analysis_model".equals(actionId))
			{
				// Declining the model change writes the old id back inside init mode so the revert
				// is not taken as a new change that would raise the confirm again.
				model.beginInit();
				model.setValue("analysis_model", oldValue);
				model.endInit();
				this.getView().updateView("analysis_model");
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt)
	{
		super.itemClick(evt);
		String operationKey = evt.getItemKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// The model id and its dimension list are loaded before the switch, so this happens for
		// every toolbar item, including keys the switch ignores.
		Long analysisModelId = (Long) model.getValue("analysis_model_id");
		List<Long> dimensionIdList=this.getDimensionId(analysisModelId);
		switch (operationKey)
		{

		case "addrow":
		{
			// Opens a multi-select tree list of report items. It filters to enabled items, leaves
			// out items already in the row entry, and limits groups to report item types bound to
			// the model's dimensions.
			if(this.checkAnalysisModel(analysisModelId)) {
			    int rowCount = model.getEntryRowCount("rowentry");
	            HashSet<Long> hasExistId = new HashSet<>(rowCount);
				if (rowCount > 0) {
	                for (int i = 0; i < rowCount; i++)
	                {
	                	Long id = (Long) model.getValue("reportitem_id", i);
	                	hasExistId.add(id);
	                }
	            }
	            ListShowParameter bsp = new ListShowParameter();
	            StyleCss css = new StyleCss();
	            css.setHeight("580px");
	            css.setWidth("960px");
	            bsp.getOpenStyle().setInlineStyleCss(css);
	            bsp.setCloseCallBack(new CloseCallBack(this, "addRowDimCloseBack"));
	            bsp.setBillFormId("pa_reportitem");
	            bsp.setFormId("bos_templatetreelistf7");
	            bsp.setLookUp(true);
	            bsp.getOpenStyle().setShowType(ShowType.Modal);
	            bsp.setMultiSelect(true);
	            bsp.setShowTitle(false);
	            // The dimension behind the first existing row's report item is handed to the
	            // picker as a custom parameter; it is null when no row has an item.
	            Long existReportItemDimensionId=this.getReportItemDimensionId(null);
	            bsp.getCustomParams().put("existReportItemDimensionId", existReportItemDimensionId);
	            List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
	          	qFilters.add(new QFilter("enable", "=", "1"));
	          	if(!hasExistId.isEmpty()) {
		          	qFilters.add(new QFilter("id", "not in", hasExistId));
		        }
	          	// A null list (model not found or no dimension entries) adds no group filter, so
	          	// every enabled item not yet used is offered.
	          	if(dimensionIdList!=null) {
					Set<Long>reportItemTypeIdSet=this.getReportItemTypeId(dimensionIdList);
					// If the type ids cannot be turned into JSON, an error tip is shown and the
					// picker is not opened.
					try {
						qFilters.add(new QFilter("group", "in", reportItemTypeIdSet));
						bsp.getCustomParams().put("reportItemTypeIdSet", JSONUtils.toString(reportItemTypeIdSet));
					}catch (IOException e) {
						view.showErrorNotification(ResManager.loadKDString("维度所属的报表项类别格式化异常。","ReportDefinitionFormPlugin_1", "macc-faf-formplugin", new Object[0]));
						return;
					}
				}
	            view.showForm(bsp);
			}
		}
			break;

		case "addrow1":
		{
			// Opens a multi-select list of dimensions limited to the model's dimension ids. It
			// leaves out dimensions already used as columns and the dimension the report items are
			// bound to, so one dimension cannot serve as both row and column.
			if(this.checkAnalysisModel(analysisModelId)) {
	            int rowCount = model.getEntryRowCount("columnentry");
	            HashSet<Long> hasExistId = new HashSet<>(rowCount);
				if (rowCount > 0) {
	                for (int i = 0; i < rowCount; i++)
	                {
	                	Long id = (Long) model.getValue("dimension_id", i);
	                	hasExistId.add(id);
	                }
	            }
	            ListShowParameter bsp = new ListShowParameter();
	            StyleCss css = new StyleCss();
	            css.setHeight("580px");
	            css.setWidth("960px");
	            bsp.getOpenStyle().setInlineStyleCss(css);
	            bsp.setCloseCallBack(new CloseCallBack(this, "addColumnDimCloseBack"));
	            bsp.setBillFormId("pa_dimension");
	            bsp.setFormId("bos_listf7");
	            bsp.setLookUp(true);
	            bsp.getOpenStyle().setShowType(ShowType.Modal);
	            bsp.setMultiSelect(true);
	            bsp.setShowTitle(false);
	            List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
	          	if(!(dimensionIdList==null||dimensionIdList.isEmpty())) {
	          		qFilters.add(new QFilter("id", "in", dimensionIdList));
	          	}
	          	if(!hasExistId.isEmpty()) {
		          	qFilters.add(new QFilter("id", "not in", hasExistId));
		        }
				Long reportItemDimensionId=this.getReportItemDimensionId(null);
				if(reportItemDimensionId!=null) {
					qFilters.add(new QFilter("id","!=",reportItemDimensionId));
				}
	            view.showForm(bsp);
			}
		}
			break;
		default:
			break;
		}	
	}
	
	/**
	 * Resolves a report item to the dimension of its group (a pa_reportitemtype record). With a
	 * null argument it uses the item on the first row entry row. Example: an item in group G whose
	 * dimension is D yields D. It returns null when there is no item or the group cannot be
	 * loaded.
	 */
	private Long getReportItemDimensionId(DynamicObject reportItem) {
		if(reportItem==null) {
			IDataModel model = this.getModel();
			int reportDimensionRow=model.getEntryRowCount("rowentry");
			if(reportDimensionRow>-1) {
				reportItem=(DynamicObject)model.getValue("reportitem", 0);
			}
		}
		if(reportItem!=null) {
			DynamicObject reportItemGroup=BusinessDataServiceHelper.loadSingleFromCache(reportItem.get("group_id"),"pa_reportitemtype");
			if(reportItemGroup!=null) {
				return (Long)reportItemGroup.get("dimension_id");
			}
		}
		return null;
	}

	private boolean checkAnalysisModel(Long analysisModelId){
		// Null and 0 both mean no model is chosen; the tip is shown and false tells the caller to
		// stop.
		if(analysisModelId==null||analysisModelId==0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择分析模型。",
							"ReportDefinitionFormPlugin_2", "macc-faf-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		// A null return means the picker was closed without a result, so nothing is written.
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null)
		{
			String actionId = closedCallBackEvent.getActionId();
			final IDataModel model = this.getModel();
			final IFormView view = this.getView();
			switch (actionId)
			{
				// This action id is expected to carry a DefaultCombo from the enum member page;
				// the other three carry list selections.
				case "NonBaseDataDimension":
				{
					this.addEnumDimMember(returnData, model);
				}
					break;
				case "addRowDimCloseBack":
				{
					this.addRowDim(returnData, model, view);
				}
					break;
				case "addColumnDimCloseBack":
				{
					this.addColumnDim(returnData, model, view);
				}
					break;
				case "dimMemberCloseBack":
				{
					this.addCommonDimMember(returnData, model);
				}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Appends the picked report items to the row entry and keeps every row on one dimension. Only
	 * the first selected item is compared with the current rows' dimension, and on a mismatch the
	 * existing rows are deleted first.
	 */
	private void addRowDim(Object returnData,  IDataModel model, IFormView view) {
		ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        if (listSelectedRows.isEmpty())
        {
            return;
        }
        Long reportItemDimensionId=this.getReportItemDimensionId(null);
        if(reportItemDimensionId!=null) {
        	Object newReportItemId=listSelectedRows.get(0).getPrimaryKeyValue();
        	DynamicObject newReportItemObj=BusinessDataServiceHelper.loadSingleFromCache(newReportItemId,"pa_reportitem");
        	if(newReportItemObj!=null) {
        		Long newReportItemDimensionId=this.getReportItemDimensionId(newReportItemObj);
        		if(newReportItemDimensionId!=null) {
        			if(reportItemDimensionId.longValue()!=newReportItemDimensionId.longValue()) {
        				// Existing rows are dropped only when both dimensions are known and
        				// differ; an item without a resolvable group keeps the old rows.
        				model.deleteEntryData("rowentry");
        			}
        		}
        	}
        }
        
        model.beginInit();
        for (ListSelectedRow listSelectedRow : listSelectedRows)
        {
            int rowIndex = model.createNewEntryRow("rowentry");
            model.setValue("reportitem", listSelectedRow.getPrimaryKeyValue(), rowIndex);
        }
        model.endInit();
        view.updateView("rowentry");
        
        int columnEntryCount = model.getEntryRowCount("columnentry");
        
        if (columnEntryCount > 0)
        {
        	 // Re-read after insertion because the rows may have been replaced by items of a new
        	 // dimension. Column rows using that dimension are then removed. Example: matches at
        	 // indexes 0 and 2 build ",1,3", the tip shows "1,3", and rows [0,2] are deleted.
        	 reportItemDimensionId=this.getReportItemDimensionId(null);
            if (reportItemDimensionId != null)
            {
                List<Integer> rowIndexList = new ArrayList<>(1);
                StringBuilder rowNumberBuilder = new StringBuilder();
                for (int i = 0; i < columnEntryCount; i++)
                {
                    Long dimensionId = (Long) model.getValue("dimension_id", i);
                    if (reportItemDimensionId.compareTo(dimensionId) == 0)
                    {
                        rowIndexList.add(i);
                        rowNumberBuilder.append(',').append(i + 1);
                    }
                }
                if (!rowIndexList.isEmpty()&& rowNumberBuilder.length() > 0)
                {
                    view.showTipNotification(
                            String.format(
                                    ResManager.loadKDString("第%s行的列维度与报表项关联维度相同，已自动移除。",
                                            "ReportDefinitionFormPlugin_3", "macc-faf-formplugin", new Object[0]),
                                                rowNumberBuilder.substring(1)));
                    
                    model.deleteEntryRows("columnentry", rowIndexList.stream().mapToInt(i -> i).toArray());
                    
                }
            }
        }
	}

	/**
	 * Adds one column row per picked dimension and applies the same locks afterBindData applies to
	 * loaded rows.
	 */
	private void addColumnDim(Object returnData,  IDataModel model, IFormView view) {
		ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        if (listSelectedRows.isEmpty())
        {
            return;
        }
        Map<Long,String> dimensionIdAndNecessityMap=this.getDimensionIdAndNecessityMap((Long) model.getValue("analysis_model_id"));
        for (ListSelectedRow listSelectedRow : listSelectedRows)
        {
        	 int rowIndex = model.createNewEntryRow("columnentry");
        	 // The key goes through String so any key type becomes a Long; that Long is used both
        	 // to set the field and to look up necessity.
        	 Long id=Long.valueOf(String.valueOf(listSelectedRow.getPrimaryKeyValue()));
            model.setValue("dimension", id, rowIndex);
            // After setValue, the field reads back as the loaded dimension object, whose type
            // drives the lock rule.
            DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", rowIndex);
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
            columnEntryEdit(dimensionType, rowIndex);
            if (!dimensionIdAndNecessityMap.isEmpty()){
    			String necessity=dimensionIdAndNecessityMap.get(id);
    			if(DimensionNecessityEnum.ORG.getCode().equals(necessity)||DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
    				view.setEnable(Boolean.FALSE,rowIndex, new String []{"membername","configbtn"});
    			}
    		}
        }
	}

	/**
	 * Writes the enum members picked on the DENUMS page into the current column row. The combo
	 * value is a comma list of enum values, with one leading and one trailing comma stripped.
	 * Example: ",A,B," with map A→Alpha, B→Beta gives membername "Alpha,Beta" and membernumber
	 * made of the encoded A and B.
	 */
	private void addEnumDimMember(Object returnData, IDataModel model) {
		DefaultCombo combo = (DefaultCombo) returnData;
		LinkedHashMap<String, String> comboEnumMap = combo.getComboEnumMap();
		StringBuilder memberName = new StringBuilder();
		StringBuilder memberNameEncode = new StringBuilder();
		StringBuilder memberNumberEncode = new StringBuilder();
		String value = combo.getValue();
		if (value != null && !value.isEmpty())
		{
		    if (value.startsWith(",")) {
		        value = value.substring(1);
		    }
		    if (value.endsWith(",")) {
		        value = value.substring(0, value.length() - 1);
		    }
		    String[] split = value.split(",");
		    String title;
		    for (String number : split)
		    {
		        // A value missing from the map still adds to the number list but not to the names,
		        // so the two lists can differ in length. memberid is never touched by this path.
		        title = comboEnumMap.get(number);
		        if (title != null && !title.isEmpty()) {
		            memberName.append(',').append(title);
		            memberNameEncode.append(',').append(FAFMemberCodeUtils.encode(title));
		        }
		        if (number != null && !number.isEmpty()) {
		            memberNumberEncode.append(',').append(FAFMemberCodeUtils.encode(number));
		        }
		        
		    }
		}

	    // An empty or null value reaches here with empty builders, so all three fields are set to
	    // "".
	    int rowIndex = model.getEntryCurrentRowIndex("columnentry");
        model.setValue("membername", memberName.length() > 0 ? memberName.substring(1) : "",
                rowIndex); // 去掉首位的,
        model.setValue("membernameencode",
                memberNameEncode.length() > 0 ? memberNameEncode.substring(1) : "", rowIndex);
        model.setValue("membernumber",
                memberNumberEncode.length() > 0 ? memberNumberEncode.substring(1) : "", rowIndex);
	}
	
	/**
	 * Writes the base-data members picked through configbtn into the current column row, which is
	 * the row whose button opened the picker.
	 */
	private void addCommonDimMember(Object returnData, IDataModel model) {
	    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        if (listSelectedRows.isEmpty())
        {
            return;
        }
        StringBuilder memberName = new StringBuilder();
        StringBuilder memberNameEncode = new StringBuilder();
        StringBuilder memberNumberEncode = new StringBuilder();
        StringBuilder memberId=new StringBuilder();
        // Blank names or numbers are skipped, but every row's primary key is appended, so memberid
        // can list more entries than the name or number fields.
        for (ListSelectedRow row : listSelectedRows)
        {
            if (row.getName() != null && !row.getName().isEmpty()) {
                memberName.append(',').append(row.getName());
                memberNameEncode.append(',').append(FAFMemberCodeUtils.encode(row.getName()));
            }
            if (row.getNumber() != null && !row.getNumber().isEmpty())
            {
                memberNumberEncode.append(',').append(FAFMemberCodeUtils.encode(row.getNumber()));
            }
            memberId.append(',').append(row.getPrimaryKeyValue());
        }

        int rowIndex = model.getEntryCurrentRowIndex("columnentry");
        model.setValue("membername", memberName.length() > 0 ? memberName.substring(1) : "", rowIndex);
        model.setValue("membernameencode", memberNameEncode.length() > 0 ? memberNameEncode.substring(1) : "", rowIndex);
        model.setValue("membernumber", memberNumberEncode.length() > 0 ? memberNumberEncode.substring(1) : "", rowIndex);
        model.setValue("memberid", memberId.length() > 0 ? memberId.substring(1) : "", rowIndex);
	}
	
	/**
	 * Lists the model's dimension ids for the pickers. DATE-type dimensions are skipped unless
	 * their necessity is PERIOD. Example: entries [DATABASE org, DATE non-period, DATE PERIOD]
	 * give [org, period].
	 */
	private List<Long> getDimensionId(Long analysisModelId){
		DynamicObject analysisModel =BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
    	if (analysisModel != null)
    	{
    		DynamicObjectCollection dimensionEntry =analysisModel.getDynamicObjectCollection("dimension_entry");
    		if(dimensionEntry!=null&&!dimensionEntry.isEmpty()) {
    			List<Long>dimensionIdList=new ArrayList<>(dimensionEntry.size());
    			for(DynamicObject entry:dimensionEntry) {
    				String necessity_dim=entry.getString("necessity_dim");
    				DimensionNecessityEnum dimensionNecessityEnum=DimensionNecessityEnum.getEnum(necessity_dim);
    				DynamicObject dimension=entry.getDynamicObject("dimension");
    				String dimensiontype=dimension.getString("dimensiontype");
    				DimensionTypeEnum dimensionTypeEnum=DimensionTypeEnum.getEnum(dimensiontype);
    				if (dimensionNecessityEnum!=DimensionNecessityEnum.PERIOD&&dimensionTypeEnum==DimensionTypeEnum.DATE) {
    					continue;
    				}
    				dimensionIdList.add(entry.getLong("dimension_id"));
    			}
    			// The list can be empty when every entry is skipped; null is returned only when
    			// the model is not found or has no dimension entries.
    			return dimensionIdList;
    		}
    	}
    	return null;
	}

	//获取维度ID与必录类型的映射
	private Map<Long,String> getDimensionIdAndNecessityMap(Long analysisModelId) {
		// Never returns null: a missing model gives an empty map. Entries with blank necessity are
		// left out, so a lookup for them yields null, which callers treat as no lock. A repeated
		// dimension id keeps the last necessity.
		Map<Long,String>dimensionIdAndNecessityMap=new HashMap<>(3);
		DynamicObject analysisModel =BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
    	if (analysisModel != null){
    		DynamicObjectCollection dimensionEntry =analysisModel.getDynamicObjectCollection("dimension_entry");
    		if(!(dimensionEntry==null||dimensionEntry.isEmpty())) {
    			for(DynamicObject entry:dimensionEntry){
    				String necessityDim = entry.getString("necessity_dim");
    				if(necessityDim!=null&&!necessityDim.isEmpty()) {
    					dimensionIdAndNecessityMap.put(entry.getLong("dimension_id"),necessityDim);
    				}
    			}
    		}
    	}
		return dimensionIdAndNecessityMap;
	}
	
	/**
	 * Returns null when the model is missing or has no measure entries; beforeF7Select then adds
	 * no filter.
	 */
	private List<Long> getMeasureId(Long analysisModelId){
		DynamicObject analysisModel =BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
    	if (analysisModel != null)
    	{
    		DynamicObjectCollection measureEntry =analysisModel.getDynamicObjectCollection("measure_entry");
    		if(measureEntry!=null&&!measureEntry.isEmpty()) {
    			List<Long>measureIdList=new ArrayList<>(measureEntry.size());
    			for(DynamicObject entry:measureEntry) {
    				measureIdList.add(entry.getLong("measure_id"));
    			}
    			return measureIdList;
    		}
    	}
    	return null;
	}
	
	/**
	 * Queries the ids of report item types whose dimension is in the list; it returns an empty set
	 * rather than null when none match.
	 */
	private Set<Long> getReportItemTypeId(List<Long> dimensionIdList){
		QFilter qFilter=new QFilter("dimension","in",dimensionIdList);
		DynamicObjectCollection reportItemTypeCol = QueryServiceHelper.query("pa_reportitemtype", "id", qFilter.toArray());
		if(reportItemTypeCol!=null&&!reportItemTypeCol.isEmpty()) {
			Set<Long> reportItemTypeIdSet=new HashSet<>(reportItemTypeCol.size());
			for(DynamicObject reportItemType:reportItemTypeCol) {
				reportItemTypeIdSet.add(reportItemType.getLong("id"));
			}
			return reportItemTypeIdSet;
		}
		return Collections.emptySet();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
	{
		String key = beforeF7SelectEvent.getProperty().getName();
        Long analysisModelId = (Long) this.getModel().getValue("analysis_model_id");
		// Without a chosen model the measure F7 is cancelled after the tip; otherwise it is
		// limited to the model's measures.
		if ("measure".equals(key))
		{
			if(!this.checkAnalysisModel(analysisModelId)) {
				beforeF7SelectEvent.setCancel(true);
			}else {
				List<Long> measureIdList = this.getMeasureId(analysisModelId);
				if (measureIdList != null && !measureIdList.isEmpty())
				{
					QFilter filter = new QFilter("id", "in", measureIdList);
					ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					showParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}
		}
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent)
	{
		super.click(cellClickEvent);
		final String fieldKey = cellClickEvent.getFieldKey();
		// Only the config button reacts, and only when exactly one grid row is selected; the
		// current row index then names the row to fill.
		if ("configbtn".equals(fieldKey))
		{
			EntryGrid control = (EntryGrid) this.getControl("columnentry");
			int[] selectRows = control.getSelectRows();
			if (selectRows.length != 1)
			{
				return;
			}
			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("columnentry");
			DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", rowIndex);
			
			Long analysisModelId = (Long) model.getValue("analysis_model_id");
			Map<Long,String>dimensionIdAndNecessityMap=this.getDimensionIdAndNecessityMap(analysisModelId);
			// ORG and PERIOD necessity rows are ignored here as well, matching the disabled button
			// set by setEnable.
			if(!dimensionIdAndNecessityMap.isEmpty()) {
				String necessity = dimensionIdAndNecessityMap.get(dimensionObj.getLong("id"));
				if(DimensionNecessityEnum.ORG.getCode().equals(necessity)||DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
					return;
				}
			}
			
			String dimensionType = dimensionObj.getString("dimensiontype");
			DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);

            //数据库类型、辅助资料、期间
            if (dimensionTypeEnum == DimensionTypeEnum.DATABASE
                    || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA
                    || dimensionTypeEnum == DimensionTypeEnum.PERIOD) {
                // DimensionDyUtil supplies the source entity and its filters. If the tuple or the
                // entity is null, no picker opens.
                Tuple2<String, QFilter[]> tuple = DimensionDyUtil.getDimensionSourceNumberFromDimension(dimensionObj);
                if (tuple != null) {
                    String entity = tuple.t1;
                    QFilter[] filter = tuple.t2;
                    if (entity != null) {
                        // The stored comma-joined member ids are handed to the F7 builder along
                        // with the entity name and the multi-select flag.
                        String memberIdStr = (String) model.getValue("memberid");

                        ListShowParameter f7ShowParameter = BaseDataUtil
                                .createF7ShowParameter(entity, true, memberIdStr);
                        // The caption is the dimension name in the current language.
                        f7ShowParameter
                                .setCaption(((OrmLocaleValue) dimensionObj.get("name")).get(Lang.get().toString()));
                        List<QFilter> qFilters = f7ShowParameter.getListFilterParameter().getQFilters();
                        if (filter != null)
                        {
                            qFilters.addAll(Arrays.asList(filter));
                        }
                        // The selection returns through dimMemberCloseBack to addCommonDimMember.
                        f7ShowParameter.setCloseCallBack(new CloseCallBack(this, "dimMemberCloseBack"));
                        this.getView().showForm(f7ShowParameter);
                    }
                }
            } else if (dimensionTypeEnum == DimensionTypeEnum.DENUMS) {
                // Builds a value→title map from the dimension's enum entries in their order; a
                // repeated value keeps its first title.
                LinkedHashMap<String, String> comboEnumMap = dimensionObj
                        .getDynamicObjectCollection("entryentityenums").stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title"),
                                (o1, o2) -> o1, LinkedHashMap::new));

                // The row's current member numbers are handed to the page as the starting
                // selection. OTHER dimensions have no branch, so clicking their button does
                // nothing.
                String enumMemberNumber = (String) model.getValue("membernumber", rowIndex);

                DefaultMulCombo defaultCombo = new DefaultMulCombo(enumMemberNumber, comboEnumMap);

                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, defaultCombo,
                        dimensionObj.getLocaleString("name").toString());
            }
		}
	}
	
	/**
	 * Required by CellClickListener; double clicks need no handling.
	 */
	public void cellDoubleClick(CellClickEvent ignore)
	{
	}
	
	/**
	 * @Description :其他类型的维度，验证是否为空及首尾是否有 ,号
	 * @param textDimension :
	 *            其他类型的维度值
	 * @return boolean : true,非空且首尾没有 ,号,正常； false:为空或首尾有 ,号
	 */
	private boolean checkTextDimension(String textDimension, int row)
	{
		// row is 0-based and the tip shows row + 1. Example: row 2 is reported as row 3.
		if(textDimension==null||textDimension.isEmpty()) {
			this.getView()
			.showTipNotification(String.format(ResManager.loadKDString("请填写列维度设置-第%d行成员值范围。",
					"ReportDefinitionFormPlugin_4", "macc-faf-formplugin", new Object[0]), row + 1));
			return false;
		}
		if (textDimension.startsWith(",") || textDimension.endsWith(","))
		{
			this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行成员值范围的首尾不能有逗号，请更改。",
					"ReportDefinitionFormPlugin_5", "macc-faf-formplugin", new Object[0]), row + 1));
			return false;
		}

		return true;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// A failed validation cancels the save, and the tip from beforeSaveVerify explains why.
		if ("save".equals(operateKey))
		{
		    if(!this.beforeSaveVerify()) {
                args.setCancel(true);
            }
			
		}else if("formpublish".equals(operateKey)) {
		    Long id = (Long)this.getModel().getValue("id");
		    // A new report (id null or 0) or unsaved changes raise the save-and-publish confirm
		    // and cancel this operation; confirmCallBack then saves and opens the publish page. A
		    // saved, unchanged report goes straight to the publish page, and the operation is not
		    // cancelled.
		    if(id==null || id.compareTo(0L)==0 || this.getModel().getDataChanged()) {
		        this.getView().showConfirm(
                        ResManager.loadKDString("检测到报表有变更，即将保存并发布，是否确认？","ReportDefinitionFormPlugin_6", "macc-faf-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("formpublish", this));
		        args.setCancel(true);
		        return;
		    }
		    ReportPublishFormPlugin.jumpMe(this.getView(), id);
		}
	}

	/**
	 * 保存前校验
	 * @return 校验成功true否则false
	 */
	private boolean beforeSaveVerify(){
		// Checks column rows in order and stops at the first failure, so only one tip appears.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int columnEntryCount = model.getEntryRowCount("columnentry");
		Map<Long,String>dimensionIdAndNecessityMap=this.getDimensionIdAndNecessityMap((Long) model.getValue("analysis_model_id"));
		for (int i = 0; i < columnEntryCount; i++){
			DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", i);
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
			String memberName=(String)model.getValue("membername", i);
			String necessity=dimensionIdAndNecessityMap.get(dimensionObj.getLong("id"));
			// ORG and PERIOD necessity rows are skipped because their members cannot be entered.
			// OTHER rows need non-empty text with no comma at either end. Picker-filled types need
			// a non-empty membername. Any other type is not checked.
			if(!(DimensionNecessityEnum.ORG.getCode().equals(necessity)||DimensionNecessityEnum.PERIOD.getCode().equals(necessity))) {
				if(DimensionTypeEnum.OTHER==dimensionType) {
					if (!this.checkTextDimension(memberName, i)){
						return false;
					}
				}else if(DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType
						|| DimensionTypeEnum.PERIOD == dimensionType || DimensionTypeEnum.DENUMS==dimensionType)
				{
					if(StringUtils.isEmpty(memberName)) {
						view.showTipNotification(
								String.format(ResManager.loadKDString("请填写列维度设置-第%d行成员值范围。",
										"ReportDefinitionFormPlugin_4", "macc-faf-formplugin", new Object[0]), i + 1));
						return false;
					}
				}
			}
		}
		return true;
	}

}
