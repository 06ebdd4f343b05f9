/*
 * Plain value object for one chosen dimension member in a fetch scope: id, number, name, scope
 * choice and parent id. DatasourceServiceHelper fills one from each selected dialog row.
 * DimensionFetchScope joins the names for its description and serializes the list with the scope.
 */
package kd.macc.faf.datasource.dto;

/**
 * 取数范围中的一个维度成员及其范围
 */
public class MemberScope {

    private Long id;
    private String number;
    private String name;
    private String scope;
    private Long parent;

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
     * 成员的取数范围：对话框分录“范围”下拉项的值
     */
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * 上级成员ID
     */
    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }
}
