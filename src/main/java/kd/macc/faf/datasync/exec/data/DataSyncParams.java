/*
 * Carries the scope for processing model data: organizations, plus either a set of period ids or a
 * start and end date, chosen by the time type code. Every field starts as null and is set on its
 * own through its setter. Nothing here checks that the fields agree with the time type, so readers
 * must consult the time type before using periods or dates.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.Date;
import java.util.Set;

/**
 * 模型数据处理（如增量汇总）的范围：组织，以及按时间类型的期间或日期区间
 */
public class DataSyncParams {
    private Set<Long> orgIdSet;
    private String timeType;
    private Set<Long> periodIdSet;
    private Date startDate;
    private Date endDate;

    /**
     * 组织ID，为空时不按组织限定
     */
    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    /**
     * 时间类型编码，见 TimeTypeEnum
     */
    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    /**
     * 期间ID（时间类型为期间时）
     */
    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    /**
     * 开始日期（时间类型为日期时，含当天）
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * 结束日期（时间类型为日期时，含当天）
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
