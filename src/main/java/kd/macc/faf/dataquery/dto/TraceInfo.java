/*
 * Immutable carrier for tracing one detail row through an execution run. It names the source row
 * and its entity, the target entity with the filters that select the target rows produced in that
 * run, a merge flag, and the execution timestamp that separates pre-existing detail from new rows.
 */
package kd.macc.faf.dataquery.dto;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 明细数据的过程追溯：执行过程所取的来源行，及同一次执行由该来源生成的目标行
 */
public class TraceInfo {

    private final Long sourceId;
    private final String sourceEntityname;
    private final String targetEntityname;
    /**
     * The list reference is stored and returned as given, so changes made by the caller remain
     * visible through getTargetQfilters.
     */
    private final List<QFilter> targetQfilters;
    private final boolean mergeData;
    private final Long execTime;

    public TraceInfo(Long sourceId, String sourceEntityname, String targetEntityname, List<QFilter> targetQfilters,
                     boolean mergeData, Long execTime) {
        this.sourceId = sourceId;
        this.sourceEntityname = sourceEntityname;
        this.targetEntityname = targetEntityname;
        this.targetQfilters = targetQfilters;
        this.mergeData = mergeData;
        this.execTime = execTime;
    }

    /**
     * 来源行ID
     */
    public Long getSourceId() {
        return sourceId;
    }

    /**
     * 来源行所在实体
     */
    public String getSourceEntityname() {
        return sourceEntityname;
    }

    /**
     * 目标行所在实体
     */
    public String getTargetEntityname() {
        return targetEntityname;
    }

    /**
     * 目标行的过滤条件
     */
    public List<QFilter> getTargetQfilters() {
        return targetQfilters;
    }

    /**
     * 目标行是否汇入来源行本身（此时来源行的值为执行前的明细合计加目标行）
     */
    public boolean isMergeData() {
        return mergeData;
    }

    /**
     * 执行时间戳（毫秒），早于它创建的明细为执行前的数据
     */
    public Long getExecTime() {
        return execTime;
    }
}
