/*
 * Holds one dimension's fetch scope, meaning its id, number, name and chosen members. It renders
 * the scope two ways: a comma-joined list of member names for display and a JSON form of the whole
 * object for storage. The member list cannot become null through this class, because the field
 * initializer and the setter both supply an empty list instead.
 */
package kd.macc.faf.datasource.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 一个维度的取数范围：维度及所选成员
 * <p>其JSON（toTagText）存于条件分录的textfilter_tag，描述（toDescText）显示于textfilter。</p>
 */
public class DimensionFetchScope {

    private static final String SEPARATOR = ",";

    private Long dimId;
    private String dimNumber;
    private String dimName;
    private List<MemberScope> members = new ArrayList<>();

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
     * 所选成员，未选时为空列表
     */
    public List<MemberScope> getMembers() {
        return members;
    }

    public void setMembers(List<MemberScope> members) {
        // Replacing null with an empty list lets toDescText and callers iterate members without a
        // null check.
        this.members = members == null ? new ArrayList<>() : members;
    }

    /**
     * 取数范围的描述：所选成员的名称，以逗号分隔
     * @return 描述，未选成员时为空串
     */
    public String toDescText() {
        // Example: members named A and B give A,B. A member whose name is null appears as the text
        // null, and no members give an empty string.
        return members.stream().map(MemberScope::getName).collect(Collectors.joining(SEPARATOR));
    }

    /**
     * 取数范围的JSON，可由SerializationUtils.fromJsonString还原
     * @return JSON
     */
    public String toTagText() {
        return SerializationUtils.toJsonString(this);
    }
}
