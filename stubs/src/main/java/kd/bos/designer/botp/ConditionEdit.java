// Stand-in for the Kingdee Cosmic platform: the condition editor: expression, description and a filter grid; OK returns them as JSON.
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;

/**
 * Fills the expression, description and filter grid from the "formula" JSON parameter and keeps
 * "ftranexpr" in step with each expression change. On OK, tranExpression throws on a bad
 * expression before anything is returned; otherwise the expression, description and filter
 * condition go back as JSON and the form closes.
 */
public class ConditionEdit extends ExpressionEdit {
    private static final String FILTER_GRID = "ffiltergrid";

    /** The "formula" parameter: {expression, description, filterCondition}. */
    @Override
    public void afterCreateNewData(EventObject e) {
        String formula = getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(formula)) {
            JSONObject json = JSON.parseObject(formula);
            getModel().setValue(FIELD_EXPRESSION, json.getString("expression"));
            Object description = json.get("description");
            // a localised description ({"zh_CN": text}) shows its text
            getModel().setValue(FIELD_DESCRIPTION, description instanceof JSONObject
                    ? ((JSONObject) description).toJavaObject(LocaleString.class).getLocaleValue() : description);
            if (json.containsKey("filterCondition")) {
                ((FilterGrid) getControl(FILTER_GRID)).SetValue(json.getObject("filterCondition", FilterCondition.class));
            }
        }
    }

    /** The translated expression follows the expression; a bad one leaves it empty. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (FIELD_EXPRESSION.equals(e.getProperty().getName())) {
            String translated;
            try {
                translated = tranExpression((String) getModel().getValue(FIELD_EXPRESSION));
            } catch (RuntimeException ex) {
                translated = "";
            }
            getModel().setValue("ftranexpr", translated);
        }
    }

    /** OK checks the expression and returns the condition. */
    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            super.click(evt);
            return;
        }
        String expression = (String) getModel().getValue(FIELD_EXPRESSION);
        tranExpression(expression);
        Map<String, Object> condition = new LinkedHashMap<>();
        condition.put("expression", expression);
        condition.put("description", getModel().getValue(FIELD_DESCRIPTION));
        condition.put("filterCondition", ((FilterGrid) getControl(FILTER_GRID)).getFilterGridState().getFilterCondition());
        getView().returnDataToParent(JSON.toJSONString(condition));
        getView().close();
    }

    @Override
    protected String tranExpression(String expression) {
        return super.tranExpression(expression);
    }
}
