/*
 * Mutable parameter bean for opening the summary composition view. The type is fixed at
 * construction and decides which locating fields matter; all other fields start null and are
 * filled through setters.
 */
package kd.macc.faf.dto;

/**
 * 打开汇总数据构成（pa_reviewsource2）的参数：type 为 detailid 时按明细定位执行时点，
 * 为 timestamp 时按时间戳与执行日志定位
 */
public class ProcessDataReviewDTO {

    /**
     * Final, so one instance serves one locating mode; switching between detail and timestamp
     * lookup needs a new instance.
     */
    private final String type;
    /**
     * The ID and timestamp fields are boxed Long and read null until set, so readers must check
     * them before unboxing.
     */
    private Long analysisModelId;
    private Long summaryId;
    private Long detailId;
    private Long timeStamp;
    private Long subExecLogId;
    private String analysisName;
    private String analysisModelName;
    /**
     * The display flags are boxed Boolean, so an unset flag reads null rather than false, and
     * unboxing it throws NullPointerException.
     */
    private Boolean needColor;
    private Boolean showNumber;

    /**
     * The type string is not checked here, so any value is accepted.
     */
    public ProcessDataReviewDTO(String type) {
        this.type = type;
    }

    /**
     * 参数类型：detailid 或 timestamp
     */
    public String getType() {
        return type;
    }

    /**
     * 分析模型ID
     */
    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    /**
     * 汇总数据ID
     */
    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    /**
     * 明细数据ID（type 为 detailid 时）
     */
    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    /**
     * 执行时间戳（type 为 timestamp 时）
     */
    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * 子执行日志ID（type 为 timestamp 时）
     */
    public Long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(Long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    /**
     * 分析体系名称
     */
    public String getAnalysisName() {
        return analysisName;
    }

    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }

    /**
     * 分析模型名称
     */
    public String getAnalysisModelName() {
        return analysisModelName;
    }

    public void setAnalysisModelName(String analysisModelName) {
        this.analysisModelName = analysisModelName;
    }

    /**
     * 是否标记当前汇总行的颜色
     */
    public Boolean getNeedColor() {
        return needColor;
    }

    public void setNeedColor(Boolean needColor) {
        this.needColor = needColor;
    }

    /**
     * 是否显示维度编号
     */
    public Boolean getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(Boolean showNumber) {
        this.showNumber = showNumber;
    }
}
