/*
 * Builds the comma-separated marks text for a new analysis model, recording that its tables have a
 * detail table and a dimension hash field.
 */
package kd.macc.faf.system;

/**
 * 分析模型的特性标记（marks 字段）：以逗号分隔的标记，记录模型数据表具备的特性
 */
public class ModelMarks {

    // 汇总表之外另有明细表
    private static final String MARK_DETAIL_TABLE = "detailtable";
    // 数据表有多维度哈希值字段
    private static final String MARK_DIM_HASH = "dimhash";

    /**
     * 新建分析模型的默认标记
     */
    public static String defaultMarks() {
        return String.join(",", MARK_DETAIL_TABLE, MARK_DIM_HASH);
    }
}
