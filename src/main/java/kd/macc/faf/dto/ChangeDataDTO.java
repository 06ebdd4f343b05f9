package kd.macc.faf.dto;

import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 字段值变化信息（同 kd.macc.faf.common.ChangeDataDTO），随确认框以JSON传递，在回调中还原
 */
public class ChangeDataDTO extends kd.macc.faf.common.ChangeDataDTO {

    /**
     * 供反序列化使用
     */
    public ChangeDataDTO() {
    }

    /**
     * 按字段值变化事件构建
     * @param propName 字段标识
     * @param changeSet 变化集合，取其第一条变化
     */
    public ChangeDataDTO(String propName, ChangeData[] changeSet) {
        super(propName, changeSet);
    }
}
