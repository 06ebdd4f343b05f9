/*
 * Pairs an analysis model's summary-table entity key with its detail-table entity key, both fixed
 * at construction.
 */
package kd.macc.faf.dataquery.dto;

/**
 * 分析模型的运行时数据表：汇总表与明细表的实体标识
 */
public class ModelDynamicVO {

    private final String entityname;
    /**
     * Detail-table entity key, returned by getEntityname_D.
     */
    private final String entitynameD;

    public ModelDynamicVO(String entityname, String entitynameD) {
        this.entityname = entityname;
        this.entitynameD = entitynameD;
    }

    /**
     * 汇总表实体标识
     */
    public String getEntityname() {
        return entityname;
    }

    /**
     * 明细表实体标识
     */
    public String getEntityname_D() {
        return entitynameD;
    }
}
