// Stand-in for the Kingdee Cosmic platform: the formula editor: a CRFormula's expression and description.
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;

public class FormulaEdit extends ExpressionEdit {
    /** The "formula" parameter (CRFormula JSON) fills the expression and description. */
    @Override
    public void afterCreateNewData(EventObject e) {
        CRFormula formula = deserialize(getView().getFormShowParameter().getCustomParam("formula"));
        getModel().setValue(FIELD_EXPRESSION, formula.getExpression());
        getModel().setValue(FIELD_DESCRIPTION, formula.getDescription() == null ? "" : formula.getDescription().toString());
    }

    protected CRFormula deserialize(String json) {
        return StringUtils.isBlank(json) ? new CRFormula() : SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    /** The form's expression and description go into the formula. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue(FIELD_EXPRESSION));
        formula.setDescription(new LocaleString((String) getModel().getValue(FIELD_DESCRIPTION)));
    }

    /** The checked expression of the formula. */
    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }
}
