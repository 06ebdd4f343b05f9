/*
 * Specializes the request for BCM so that dimension member queries skip shared members; everything
 * else is inherited.
 */
package kd.macc.faf.olap.driver.bcm;

import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.OlapRequest;

/**
 * 合并报表（BCM）的多维数据服务请求
 * <p>维度成员不含共享成员（存储类型storagetype为3）。</p>
 */
public class BcmOlapRequest extends OlapRequest {

    private static final String FIELD_STORAGETYPE = "storagetype";
    private static final String STORAGETYPE_SHARE = "3";

    public BcmOlapRequest() {
        super(OlapFromServiceEnum.BCM);
    }

    @Override
    protected QFilter memberFilter(Long modelId, long dimensionId) {
        // Appends storagetype != "3" to the base model and dimension conditions, so queryMembers
        // leaves out shared members.
        return super.memberFilter(modelId, dimensionId).and(new QFilter(FIELD_STORAGETYPE, "!=", STORAGETYPE_SHARE));
    }
}
