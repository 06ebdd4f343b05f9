/*
 * Holds the scope read by the recalculation executor: a mutable org id set that callers fill
 * through its getter, and an optional single period id.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.HashSet;
import java.util.Set;

/**
 * 计算型度量重算的范围：组织与一个期间
 */
public class DataRecalculateParam {
    /**
     * Created empty and never replaced, so the getter never returns null and callers add ids to it
     * directly.
     */
    private final Set<Long> orgIdSet = new HashSet<>();
    private Long periodId;

    /**
     * 组织ID（可修改的集合），为空时不按组织限定
     */
    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    /**
     * 期间ID，为null时不按期间限定
     */
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
