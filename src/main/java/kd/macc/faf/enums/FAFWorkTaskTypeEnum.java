/*
 * Three table task kinds numbered 1 to 3 through an int value. getValue returns that number, and
 * no reverse lookup is offered.
 */
package kd.macc.faf.enums;

/**
 * 分析模型数据表的工作任务类型
 */
public enum FAFWorkTaskTypeEnum {
    /**
     * 创建数据表：生成模型的汇总表、明细表实体
     */
    Create_Table_Task(1),
    /**
     * 删除数据表：删除模型的汇总表、明细表实体及其数据
     */
    Drop_Table_Task(2),
    /**
     * 数据同步：按同步方案把数据源数据写入模型数据表（也用于自动造数的任务记录）
     */
    Query_DB_Data_Sync_Group_Task(3);

    private final int value;

    FAFWorkTaskTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
