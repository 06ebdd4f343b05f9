/*
 * Plain carrier for the parameters of loading a dimension's members: the model and dimension
 * identity, the member entity name, the previously set scope as JSON, and the org view id. It has
 * no logic. DatasourceServiceHelper reads its model id and dimension number to query members, and
 * its dimension id, number and name to label the resulting fetch scope.
 */
package kd.macc.faf.datasource.dto;

/**
 * 加载维度成员的参数：多维数据服务的模型与维度，已设置的取数范围
 * <p>以JSON传给成员选择对话框（取数范围设置）。</p>
 */
public class LoadMemberDTO {

    private Long modelId;
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String dimEntityName;
    private String scope;
    private Long orgViewId;

    /**
     * 模型（体系）ID
     */
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 维度ID
     */
    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * 维度编码
     */
    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * 维度名称
     */
    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    /**
     * 维度成员的实体标识（维度的成员模型，如bcm_entitymembertree）
     */
    public String getDimEntityName() {
        return dimEntityName;
    }

    public void setDimEntityName(String dimEntityName) {
        this.dimEntityName = dimEntityName;
    }

    /**
     * 已设置的取数范围：DimensionFetchScope的JSON，未设置时为空
     */
    public String getScope() {
        return scope;
    }

    /**
     * Keeping the scope as text lets it hold the output of DimensionFetchScope.toTagText unchanged
     * until it is parsed again.
     */
    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * 组织视图ID
     */
    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
