/*
 * Plain holder for one dimension member read from a multidimensional data service.
 * OlapRequest.queryMembers fills each field and derives longNumber from the parent chain.
 */
package kd.macc.faf.olap;

/**
 * 多维数据服务的维度成员信息
 */
public class OlapServerDimMemberMetaInfo {

    private Long id;
    private String number;
    private String name;
    /**
     * When the source row has no parent, queryMembers stores 0 here, not null.
     */
    private Long parent;
    /**
     * For member C under B under A, this holds "A!B!C".
     */
    private String longNumber;

    /**
     * 成员ID
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 成员编码
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 成员名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 上级成员ID，顶层成员为0
     */
    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    /**
     * 长编码：从顶层成员到本成员的编码，以“!”分隔
     */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
