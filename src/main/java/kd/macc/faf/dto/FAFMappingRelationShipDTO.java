/*
 * Holds the source and target dimensions of a mapping relationship together with each row's
 * values, and flattens the dimensions into one ordered list of entry field numbers. Within this
 * class the two dimension lists have only setters and are read only by getAllDimNumbers.
 */
package kd.macc.faf.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 映射关系的映射值：源、目标维度及每行的维度值
 */
public class FAFMappingRelationShipDTO {
    /**
     * Set separately from the value lists; nothing here checks it against their sizes.
     */
    private int rowCount;
    private List<FAFMappingDimensionDTO> sourceDimensionDTOs = new ArrayList<>();
    private List<FAFMappingDimensionDTO> targetDimensionDTOs = new ArrayList<>();
    private List<Map<String, Object>> sourceDimensionDataMapList = new ArrayList<>();
    private List<Map<String, Object>> targetDimensionDataMapList = new ArrayList<>();

    /**
     * 映射值行数
     */
    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 设置源维度
     */
    public void setSourceDimensionDTOs(List<FAFMappingDimensionDTO> sourceDimensionDTOs) {
        this.sourceDimensionDTOs = sourceDimensionDTOs;
    }

    /**
     * 设置目标维度
     */
    public void setTargetDimensionDTOs(List<FAFMappingDimensionDTO> targetDimensionDTOs) {
        this.targetDimensionDTOs = targetDimensionDTOs;
    }

    /**
     * 每行的源维度值：维度编码 -> 值，按源维度顺序
     */
    public List<Map<String, Object>> getSourceDimensionDataMapList() {
        return sourceDimensionDataMapList;
    }

    public void setSourceDimensionDataMapList(List<Map<String, Object>> sourceDimensionDataMapList) {
        this.sourceDimensionDataMapList = sourceDimensionDataMapList;
    }

    /**
     * 每行的目标维度值：维度编码 -> 值，按目标维度顺序
     */
    public List<Map<String, Object>> getTargetDimensionDataMapList() {
        return targetDimensionDataMapList;
    }

    public void setTargetDimensionDataMapList(List<Map<String, Object>> targetDimensionDataMapList) {
        this.targetDimensionDataMapList = targetDimensionDataMapList;
    }

    /**
     * 全部维度在映射值分录中的字段标识，先源维度后目标维度，与每行值的顺序一致
     */
    public String[] getAllDimNumbers() {
        // Sized for both lists at once. With source dimensions a and b and target c, the result is
        // {"source_a", "source_b", "target_c"}, sources first.
        List<String> fieldNumbers = new ArrayList<>(sourceDimensionDTOs.size() + targetDimensionDTOs.size());
        for (FAFMappingDimensionDTO dimension : sourceDimensionDTOs) {
            fieldNumbers.add(dimension.getFieldNumber());
        }
        for (FAFMappingDimensionDTO dimension : targetDimensionDTOs) {
            fieldNumbers.add(dimension.getFieldNumber());
        }
        // A dimension whose field number was never set adds null at its position instead of being
        // skipped.
        return fieldNumbers.toArray(new String[0]);
    }
}
