/*
 * Carries the parameters of one data extraction: the organisations, a time range given either as
 * periods or as a date interval, and the model's organisation and period dimension numbers. The
 * scope fields are fixed at construction. The execution type and the force flag stay mutable and
 * are set afterwards.
 */
package kd.macc.faf.dto;

import java.util.Date;
import java.util.Set;

/**
 * 数据获取参数：组织、时间范围（期间或日期区间），以及执行方式
 */
public class DataExtractingDTO {
    /**
     * The caller's set is stored by reference, not copied, so later changes to that set show
     * through this object.
     */
    private final Set<Long> orgIdSet;
    private final String timeType;
    /**
     * With the date time type the range is half-open: a run for the 5th alone holds start 5th and
     * end 6th, so a caller must compare with "before end", not "on or before end".
     */
    private final Date startDate;
    private final Date endDate;
    private final String periodBaseData;
    private final Set<Long> periodIdSet;
    private final String orgDimNumber;
    private final String periodDimNumber;
    /**
     * Null until setTaskExecType is called.
     */
    private String taskExecType;
    /**
     * False until setForce is called.
     */
    private boolean force;

    /**
     * @param orgIdSet 组织ID
     * @param timeType 时间类型编码，见 TimeTypeEnum
     * @param startDate 开始日期（日期类型，含当天）
     * @param endDate 结束日期（日期类型，不含：所选结束日期的次日）
     * @param periodBaseData 期间基础资料（期间类型），如 bd_period、pa_analysisperiod
     * @param periodIdSet 期间ID（期间类型）
     * @param orgDimNumber 模型组织维度的编码
     * @param periodDimNumber 模型期间维度的编码
     */
    public DataExtractingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodBaseData,
                             Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        this.orgIdSet = orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIdSet = periodIdSet;
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }

    /**
     * 组织ID
     */
    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    /**
     * 时间类型编码
     */
    public String getTimeType() {
        return timeType;
    }

    /**
     * 开始日期（含当天）
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * 结束日期（不含）
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * 期间基础资料
     */
    public String getPeriodBaseData() {
        return periodBaseData;
    }

    /**
     * 期间ID
     */
    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    /**
     * 模型组织维度的编码
     */
    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    /**
     * 模型期间维度的编码
     */
    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    /**
     * 任务执行方式编码（手工、调度）
     */
    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    /**
     * 是否强制补采：所选范围已有取数数据时不再确认，直接覆盖
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
