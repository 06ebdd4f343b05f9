// Stand-in for the Kingdee Cosmic platform: an error in a formula.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    public FormulaException(String message) {
        super(message);
    }
}
