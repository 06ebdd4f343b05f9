// Stand-in for the Kingdee Cosmic platform: a formula: its expression, translated expression and description.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula {
    private String expression;
    private String exprTran;
    private LocaleString description;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
