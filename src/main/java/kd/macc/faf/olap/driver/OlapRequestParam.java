/*
 * Identifies one model and dimension on a multidimensional data service. ParamBuilder builds it,
 * and the member picker receives it as JSON, which is rebuilt through the default constructor and
 * setters.
 */
package kd.macc.faf.olap.driver;

/**
 * 多维数据服务请求参数：模型（体系）与维度
 */
public class OlapRequestParam {

    private Long modelId;
    private String modelNumber;
    private String dimNumber;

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
     * 模型（体系）编码，即多维数据服务的cube
     */
    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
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
}
