/*
 * Links the BCM multidimensional service to the fetch-scope model. loadDimensionMembers queries a
 * dimension's members through BcmOlapRequest and indexes them by id text. buildMemberFetchScope
 * turns the rows selected in the member dialog into a DimensionFetchScope with one MemberScope per
 * row. Both take a LoadMemberDTO: its model id and dimension number drive the query, and its
 * dimension id, number and name label the scope.
 */
package kd.macc.faf.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.LoadMemberDTO;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequest;

/**
 * 数据源（webapi方式，BCM）的维度成员与取数范围帮助类
 */
public class DatasourceServiceHelper {

    private static final String FIELD_ID = "id";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_PARENT = "parent";

    /**
     * 加载维度的成员（合并报表BCM）
     * @param dto 模型ID与维度编码
     * @return 成员，按成员ID（文本）为键，保持服务中的顺序
     */
    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(LoadMemberDTO dto) {
        OlapRequestParam param = new OlapRequestParam();
        param.setModelId(dto.getModelId());
        param.setDimNumber(dto.getDimNumber());
        List<OlapServerDimMemberMetaInfo> members = new BcmOlapRequest().queryMembers(param);
        // The LinkedHashMap keeps the service's order. Members that share an id collapse into the
        // last one, and an empty result gives an empty map.
        Map<String, OlapServerDimMemberMetaInfo> memberMap = new LinkedHashMap<>(members.size());
        for (OlapServerDimMemberMetaInfo member : members) {
            memberMap.put(String.valueOf(member.getId()), member);
        }
        return memberMap;
    }

    /**
     * 由所选成员分录构建维度的取数范围
     * @param dto 维度信息
     * @param selected 所选成员分录行（id、number、name、scope、parent）
     * @return 取数范围
     */
    public static DimensionFetchScope buildMemberFetchScope(LoadMemberDTO dto, DynamicObjectCollection selected) {
        DimensionFetchScope fetchScope = new DimensionFetchScope();
        fetchScope.setDimId(dto.getDimId());
        fetchScope.setDimNumber(dto.getDimNumber());
        fetchScope.setDimName(dto.getDimName());
        List<MemberScope> members = new ArrayList<>(selected.size());
        // Rows are copied in collection order, so the scope lists members in entry order; an empty
        // selection gives an empty member list.
        for (DynamicObject row : selected) {
            MemberScope member = new MemberScope();
            member.setId(FAFUtils.toLongPkvalue(row.get(FIELD_ID)));
            member.setNumber(row.getString(FIELD_NUMBER));
            member.setName(row.getString(FIELD_NAME));
            member.setScope(row.getString(FIELD_SCOPE));
            member.setParent(FAFUtils.toLongPkvalue(row.get(FIELD_PARENT)));
            members.add(member);
        }
        fetchScope.setMembers(members);
        return fetchScope;
    }
}
