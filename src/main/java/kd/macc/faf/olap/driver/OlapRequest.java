/*
 * Reads a multidimensional data service's models, dimensions and dimension members through ORM
 * queries on that service's own entities. Entity names are derived from the service's app number,
 * so one class serves each service. of() returns BcmOlapRequest for BCM so that its member filter
 * can differ. queryMembers is the main path: it resolves the dimension via queryDimension, reads
 * rows from the dimension's member entity under memberFilter, then links members to their parents
 * to build long numbers.
 */
package kd.macc.faf.olap.driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequest;

/**
 * 多维数据服务（BCM/EPM）请求：查询服务的模型、维度和维度成员
 * <p>服务的模型、维度为其实体&lt;应用编码&gt;_model、&lt;应用编码&gt;_dimension，
 * 维度成员在维度的成员模型（membermodel）所指的实体中，按模型和维度区分。</p>
 */
public class OlapRequest {

    protected static final String FIELD_ID = "id";
    protected static final String FIELD_NUMBER = "number";
    protected static final String FIELD_NAME = "name";
    protected static final String FIELD_MODEL = "model";
    protected static final String FIELD_DIMENSION = "dimension";
    protected static final String FIELD_PARENT = "parent";
    protected static final String FIELD_MEMBERMODEL = "membermodel";
    private static final String LONGNUMBER_SEPARATOR = "!";

    /**
     * Supplies the app number used by getEntity, and so decides which service's entities every
     * query reads.
     */
    private final OlapFromServiceEnum service;

    protected OlapRequest(OlapFromServiceEnum service) {
        this.service = service;
    }

    /**
     * 取服务的请求
     * @param service 多维数据服务
     * @return 请求，BCM为BcmOlapRequest
     */
    public static OlapRequest of(OlapFromServiceEnum service) {
        // Only BCM gets a subclass; every other service uses the base member filter.
        if (service == OlapFromServiceEnum.BCM) {
            return new BcmOlapRequest();
        }
        return new OlapRequest(service);
    }

    /**
     * 请求的多维数据服务
     */
    public OlapFromServiceEnum getService() {
        return service;
    }

    /**
     * 模型（体系）的编码，即服务的cube
     * @param modelId 模型ID
     * @return 编码，模型不存在时为null
     */
    public String getModelNumber(Long modelId) {
        // A null id returns null without a query, so ParamBuilder can pass an absent system id
        // safely through this method.
        if (modelId == null) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne(getEntity("model"), FIELD_NUMBER,
                new QFilter(FIELD_ID, QCP.equals, modelId).toArray());
        return model == null ? null : model.getString(FIELD_NUMBER);
    }

    /**
     * 模型的维度
     * @param modelId 模型ID
     * @return 维度（id、number、name、membermodel）
     */
    public DynamicObjectCollection queryDimensions(Long modelId) {
        // Returns every dimension of the model; callers such as the dimension picker drop excluded
        // ids themselves.
        return QueryServiceHelper.query(getEntity("dimension"), "id,number,name,membermodel",
                new QFilter(FIELD_MODEL, QCP.equals, modelId).toArray());
    }

    /**
     * 参数所指的维度：模型下编码为参数维度编码的维度
     * @param param 请求参数（模型ID、维度编码）
     * @return 维度（id、number、name、membermodel），不存在时为null
     */
    public DynamicObject queryDimension(OlapRequestParam param) {
        // Both the model id and the dimension number are required. A missing one returns null, so
        // queryMembers yields an empty list.
        if (param == null || param.getModelId() == null || StringUtils.isBlank(param.getDimNumber())) {
            return null;
        }
        // The dimension number is matched within the model, so the same number under another model
        // is not returned.
        QFilter filter = new QFilter(FIELD_MODEL, QCP.equals, param.getModelId())
                .and(new QFilter(FIELD_NUMBER, QCP.equals, param.getDimNumber()));
        return QueryServiceHelper.queryOne(getEntity("dimension"), "id,number,name,membermodel", filter.toArray());
    }

    /**
     * 参数所指维度的成员，按其在服务中的顺序
     * @param param 请求参数（模型ID、维度编码）
     * @return 成员，维度不存在或未设成员模型时为空
     */
    public List<OlapServerDimMemberMetaInfo> queryMembers(OlapRequestParam param) {
        DynamicObject dimension = queryDimension(param);
        // The member entity name is stored on the dimension row; without it there is no entity to
        // query.
        if (dimension == null || StringUtils.isBlank(dimension.getString(FIELD_MEMBERMODEL))) {
            return Collections.emptyList();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(dimension.getString(FIELD_MEMBERMODEL),
                "id,number,name,parent", memberFilter(param.getModelId(), dimension.getLong(FIELD_ID)).toArray());
        List<OlapServerDimMemberMetaInfo> members = new ArrayList<>(rows.size());
        Map<Long, OlapServerDimMemberMetaInfo> memberMap = new HashMap<>(rows.size());
        // First pass converts each row and indexes it by id.
        for (DynamicObject row : rows) {
            OlapServerDimMemberMetaInfo member = new OlapServerDimMemberMetaInfo();
            member.setId(row.getLong(FIELD_ID));
            member.setNumber(row.getString(FIELD_NUMBER));
            member.setName(row.getString(FIELD_NAME));
            // The parent value is normalized by FAFUtils.toLongPkvalue, and a missing parent
            // becomes 0L.
            Long parent = FAFUtils.toLongPkvalue(row.get(FIELD_PARENT));
            member.setParent(parent == null ? 0L : parent);
            members.add(member);
            memberMap.put(member.getId(), member);
        }
        // Long numbers are built only after all rows are indexed, because a parent may come later
        // in the rows than its child.
        for (OlapServerDimMemberMetaInfo member : members) {
            member.setLongNumber(buildLongNumber(member, memberMap));
        }
        return members;
    }

    /**
     * 维度成员的过滤条件：模型和维度
     * @param modelId 模型ID
     * @param dimensionId 维度ID
     * @return 过滤条件
     */
    protected QFilter memberFilter(Long modelId, long dimensionId) {
        // Members of every model and dimension share the member entity, so both conditions are
        // needed.
        return new QFilter(FIELD_MODEL, QCP.equals, modelId).and(new QFilter(FIELD_DIMENSION, QCP.equals, dimensionId));
    }

    // 服务的实体标识：<应用编码>_<名称>
    protected String getEntity(String name) {
        // For an app number x and the name "dimension", this gives "x_dimension".
        return service.getAppNumber() + "_" + name;
    }

    // 长编码：沿上级到顶层成员，上级不在成员中即为顶层
    private static String buildLongNumber(OlapServerDimMemberMetaInfo member, Map<Long, OlapServerDimMemberMetaInfo> memberMap) {
        // Example: rows A (id 1, parent 0), B (id 2, parent 1) and C (id 3, parent 2). C starts as
        // "C", gains "B!" and then "A!" to give "A!B!C", and stops because parent 0 is not in the
        // map.
        StringBuilder longNumber = new StringBuilder(member.getNumber());
        // The visited set ends the walk if parent links loop, for example a member that is its own
        // parent, instead of cycling forever.
        Set<Long> visited = new HashSet<>();
        visited.add(member.getId());
        // A parent missing from the queried rows ends the chain there, so the long number starts
        // below it.
        OlapServerDimMemberMetaInfo parent = memberMap.get(member.getParent());
        while (parent != null && visited.add(parent.getId())) {
            // Two inserts at position 0 place the separator and then the parent number in front.
            longNumber.insert(0, LONGNUMBER_SEPARATOR).insert(0, parent.getNumber());
            parent = memberMap.get(parent.getParent());
        }
        return longNumber.toString();
    }
}
