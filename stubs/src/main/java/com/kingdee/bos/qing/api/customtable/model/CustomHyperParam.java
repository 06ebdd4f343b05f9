// Stand-in for the Qing analysis API: one parameter of a custom hyperlink and the value the click gives it.
package com.kingdee.bos.qing.api.customtable.model;

public class CustomHyperParam {
    /** The kinds of parameter value. */
    public enum ParamType {
        String_Type
    }

    private final String name;
    private final String alias;
    private ParamType paramType;
    private Object value;

    public CustomHyperParam(String name, String alias, boolean required) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setParamType(ParamType paramType) {
        this.paramType = paramType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
