/*
 * Drives a modal formula editor: indicator rows and operator buttons build text_formula, and each
 * change is re-translated and validated. Confirm returns a result DTO to the caller. Most of the
 * work is delegated to FAFFormulaEditHelper, and this plugin wires form events to it. jumpMe opens
 * the form with the current formula and context params and a "formula_calculation" close callback.
 * A "closeable" page cache flag links beforeDoOperation, confirmCallBack and beforeClosed, so an
 * unsaved-change prompt appears before closing unless the close follows a confirm or a Yes answer.
 */
package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.helper.FAFFormulaEditHelper;

/**
 * 公式计算编辑
 *
 */
public class FAFCalculationFormulaEdit extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(FAFCalculationFormulaEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        EntryGrid entryGrid = this.getControl("indexentry");
        entryGrid.addRowClickListener(this);

        // Keys found in FAFFormulaEditHelper.OPERATION_NUMBER_NAME append their mapped text in
        // click, while button_cancel and button_clear are handled separately there.
        addClickListeners("button_leftbracket", "button_rightbracket", "button_add", "button_minus",
                "button_multiply", "button_division", "button_clear", "button_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FAFFormulaEditHelper.initFormulaPanel(this.getView());
        // The indicator list is first loaded with no search text; search later reloads it with the
        // text the user enters.
        FAFFormulaEditHelper.initIndexEntry(this.getView(), null);
        // A failure loading dimensions is logged and shown, but it does not stop the form from
        // opening.
        try {
            FAFFormulaEditHelper.initDimensionEntry(this.getView());
        } catch (KDBizException ex) {
            logger.error(ex.getMessage());
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FAFFormulaEditHelper.setVisibleAndEnableByStatus(this.getView());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IFormView parentView = this.getView().getParentView();
        // Row clicks do nothing without a parent view, or when the form was opened with
        // isRefrenced "true", which jumpMe copies from the caller's page cache.
        if (parentView == null || "true".equals(this.getView().getFormShowParameter().getCustomParam("isRefrenced"))) return;
        int row = evt.getRow();
        DynamicObjectCollection indexEntry = this.getModel().getEntryEntity("indexentry");
        // The clicked row's indexnumber is added to the formula expression.
        FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), "indexentry",
                indexEntry.get(row).getString("indexnumber"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (FAFFormulaEditHelper.OPERATION_NUMBER_NAME.containsKey(key)) {
            FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), key, FAFFormulaEditHelper.OPERATION_NUMBER_NAME.get(key));
        } else if ("button_cancel".equals(key)) {
            try {
                FAFFormulaEditHelper.backSpace(this.getView(), key);
            } catch (Exception exception) {
                // Helper failures are rethrown as a business exception carrying the cause's
                // message when there is a cause, otherwise the exception's own message.
                throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            }
        } else if ("button_clear".equals(key)) {
            // Clearing goes through the model, so propertyChanged re-translates the empty formula.
            this.getModel().setValue("text_formula", "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // Confirm is blocked for a blank formula, and for one whose is_valid flag, set during
            // translation in propertyChanged, is false; the translation text is then shown as the
            // error.
            if (StringUtils.isBlank(this.getModel().getValue("text_formula"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("表达式不能为空。", "FAFCalculationFormulaEdit_0", "macc-faf-formplugin"));
                return;
            }
            boolean isValid = (boolean) this.getModel().getValue("is_valid");
            if (!isValid) {
                String formulaTranslation = (String) this.getModel().getValue("text_formulatranslation");
                this.getView().showErrorNotification(formulaTranslation);
                return;
            }
            this.getView().returnDataToParent(FAFFormulaEditHelper.buildFormulaResultDTO(this.getModel()));
            // Setting closeable before close lets beforeClosed skip the unsaved-change prompt.
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        } else if ("close".equals(operateKey) && FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
            //修改公式后，点击右上角的X时提示
            this.getView().showConfirm(String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。", "FAFCalculationFormulaEdit_1", "macc-faf-formplugin"), "\n"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_save_formula", this));
            // The close from the X is cancelled while the user answers, and a Yes comes back
            // through confirmCallBack.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String result = messageBoxClosedEvent.getResultValue();
        // On Yes the flag is set so the repeated close passes beforeClosed; any other answer
        // leaves the form open.
        if ("cancel_save_formula".equals(callBackId) && MessageBoxResult.Yes.name().equals(result)) {
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("text_formula".equals(key)) {
            FAFFormulaEditHelper.translateCurrentFormulaExpression(this.getView());
            boolean formulaIsValid = (boolean) this.getModel().getValue("is_valid");
            // Dimension entries are refreshed only for a valid formula, so an invalid intermediate
            // formula keeps the previous dimensions.
            if (formulaIsValid) {
                FAFFormulaEditHelper.initDimensionEntry(this.getView());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String closeable = this.getPageCache().get("closeable");
        // This catches closes that do not pass through the close operation. Resetting the flag
        // means a later close prompts again unless Yes is chosen.
        if (!"true".equals(closeable) && FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。", "FAFCalculationFormulaEdit_1", "macc-faf-formplugin"), "\n"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_save_formula", this));
            this.getPageCache().put("closeable", null);
            e.setCancel(true);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        FAFFormulaEditHelper.initIndexEntry(this.getView(), searchEnterEvent.getText());
    }

    /**
     * 指标编辑入口
     *
     * @param view
     * @param formula
     * @param formulaDesc
     * @param formPlugin
     * @param f_system
     */
    public static void jumpMe(IFormView view, String formula, String formulaDesc, AbstractFormPlugin formPlugin, DynamicObject f_system) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_fasfomulacalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the caller's id, formula, description, isRefrenced flag, system id and create org
        // id as custom params. The caller's model must hold createorg, since its id is read
        // directly.
        formShowParameter.setCustomParam("currentIndexId", view.getModel().getValue("id") + "");
        formShowParameter.setCustomParam("text_formula", formula);
        formShowParameter.setCustomParam("text_description", formulaDesc);
        formShowParameter.setCustomParam("isRefrenced", view.getPageCache().get("isRefrenced"));
        formShowParameter.setCustomParam("systemId", f_system.getLong("id"));
        formShowParameter.setCustomParam("createOrgId", ((DynamicObject) view.getModel().getValue("createorg")).getString("id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "formula_calculation"));
        view.showForm(formShowParameter);
    }
}
