// Stand-in for the Kingdee Cosmic platform: compare types of filter rows, with the operator each one means.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "等于", "="),
    NOTEQUAL("83", "不等于", "!="),
    GREATER("65", "大于", ">"),
    LESS("36", "小于", "<"),
    IN("17", "包含", "in"),
    NOTIN("19", "不包含", "not in"),
    LIKE("21", "相似", "like"),
    ISNULL("-1", "为空", "is null"),
    ISNOTNULL("-2", "不为空", "is not null"),
    CHECKBOXEQUAL("103", "等于", "="),
    CHECKBOXIN("104", "包含", "in"),
    TODAY("-6", "今天", ">=");

    private final String id;
    private final String caption;
    private final String operator;

    CompareTypeEnum(String id, String caption, String operator) {
        this.id = id;
        this.caption = caption;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    /** The QFilter operator of the compare type. */
    public String getOperator() {
        return operator;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
