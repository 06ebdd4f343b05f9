/*
 * Validates uploaded mapping rows one at a time and sorts them into success and failure lists with
 * localised, row-numbered messages. The dimension list given to the constructor fixes which column
 * is which. A map of accepted source-value tuples carries state between calls, so one instance
 * must serve one whole upload. Rows should be fed in Excel order so that later rows are the ones
 * reported as duplicates. Only the status and the two row lists are serialised; the validation
 * state is transient.
 */
package kd.macc.faf.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MappingUploadStatusEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;

/**
 * 映射关系分录数据上传结果：校验通过的行、失败的行及上传状态
 * 以JSON在上传结果、错误详情界面间传递，需保留无参构造和属性的读写方法
 */
public class MappingDataUploadDTO {

    // 基础资料、辅助资料编号在系统中找不到时，上传数据中对应的ID
    private static final long UNKNOWN_MEMBER_ID = -1L;
    // 同一行多条失败原因的分隔符
    private static final String ERROR_SEPARATOR = "；";

    /**
     * Validation never sets this; callers assign it.
     */
    private MappingUploadStatusEnum status;
    private List<SuccessRowData> successDataRows = new ArrayList<>();
    private List<FailedRowData> failedDataRows = new ArrayList<>();

    // 行数据各列对应的维度（先源维度后目标维度），只在校验时使用，不参与序列化
    private transient List<FAFMappingDimensionDTO> dimensionDTOs = new ArrayList<>();
    // 已通过校验的源维度值 -> 所在Excel行号，用于校验源维度重复
    private transient Map<List<Object>, Integer> sourceValueRows = new HashMap<>();

    /**
     * 供反序列化使用
     */
    public MappingDataUploadDTO() {
    }

    /**
     * @param dimensionDTOs 行数据各列对应的维度，先源维度后目标维度
     */
    public MappingDataUploadDTO(List<FAFMappingDimensionDTO> dimensionDTOs) {
        // The list is kept by reference. An instance from the no-argument constructor has an empty
        // list, so every row it validates has no source column and fails as empty.
        this.dimensionDTOs = dimensionDTOs;
    }

    /**
     * 校验一行上传数据，通过则记为成功行，否则记为失败行并给出原因。
     * 校验：基础资料、辅助资料维度的编号须存在；源维度不能全为空；源维度不能与之前通过的行重复。
     * @param rowData 行数据，与维度顺序一致：基础资料、辅助资料为ID（空为0，编号不存在为-1），其余为文本
     * @param excelRow 该行在Excel中的行号（从1开始）
     */
    public void validateAndAddRowData(List<Object> rowData, int excelRow) {
        List<String> errors = new ArrayList<>();
        List<Object> sourceValues = new ArrayList<>();
        boolean sourceEmpty = true;
        for (int i = 0; i < dimensionDTOs.size(); i++) {
            FAFMappingDimensionDTO dimension = dimensionDTOs.get(i);
            // A row shorter than the dimension list is padded with null, which counts as empty;
            // extra trailing values are not checked but are still stored with a successful row.
            Object value = i < rowData.size() ? rowData.get(i) : null;
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
            boolean isMember = type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA;
            // -1 marks a code that was not found; the Number check comes first, so a text value in
            // such a column is never flagged.
            if (isMember && value instanceof Number && ((Number) value).longValue() == UNKNOWN_MEMBER_ID) {
                errors.add(String.format(ResManager.loadKDString("维度[%s]中不存在填写的编号", "MappingDataUploadDTO_0", "macc-faf-formplugin", new Object[0]),
                        getDimensionCaption(dimension)));
            }
            if (dimension.getDimensionType() == RelationShipMappingDimensionEnum.SOURCE) {
                sourceValues.add(value);
                // Stays true only while every source value seen so far is empty, so one filled
                // source column is enough to pass this check.
                sourceEmpty = sourceEmpty && isEmptyValue(value);
            }
        }
        if (sourceEmpty) {
            errors.add(ResManager.loadKDString("源维度不能为空", "MappingDataUploadDTO_1", "macc-faf-formplugin", new Object[0]));
        } else if (errors.isEmpty() && sourceValueRows.containsKey(sourceValues)) {
            errors.add(String.format(ResManager.loadKDString("源维度与第%s行重复", "MappingDataUploadDTO_2", "macc-faf-formplugin", new Object[0]),
                    sourceValueRows.get(sourceValues)));
        }
        if (errors.isEmpty()) {
            // The key list is the one built in this call and is not changed afterwards, so its
            // hash stays valid in the map.
            sourceValueRows.put(sourceValues, excelRow);
            successDataRows.add(new SuccessRowData(rowData));
        } else {
            // All reasons for one row are joined with the full-width semicolon, so a row with two
            // problems yields one failure entry, not two.
            failedDataRows.add(new FailedRowData(String.format(ResManager.loadKDString("第%1$s行：%2$s。", "MappingDataUploadDTO_3", "macc-faf-formplugin", new Object[0]),
                    excelRow, String.join(ERROR_SEPARATOR, errors))));
        }
    }

    // 维度名称，附带源或目标（同一维度可同时为源和目标）
    private static String getDimensionCaption(FAFMappingDimensionDTO dimension) {
        // Any role other than TARGET, null included, is labelled as source.
        if (dimension.getDimensionType() == RelationShipMappingDimensionEnum.TARGET) {
            return String.format(ResManager.loadKDString("%s(目标)", "MappingDataUploadDTO_4", "macc-faf-formplugin", new Object[0]), dimension.getName());
        }
        return String.format(ResManager.loadKDString("%s(源)", "MappingDataUploadDTO_5", "macc-faf-formplugin", new Object[0]), dimension.getName());
    }

    // 空值：未填写的基础资料、辅助资料为0（字符串主键为空串），文本、枚举为空串
    private static boolean isEmptyValue(Object value) {
        if (value instanceof Number) {
            // Any Number is reduced to long, so 0, 0L and 0.0 all count as empty; a value that is
            // not a number is empty when it is null or blank after toString.
            return ((Number) value).longValue() == 0L;
        }
        return value == null || StringUtils.isBlank(value.toString());
    }

    /**
     * 上传状态
     */
    public MappingUploadStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MappingUploadStatusEnum status) {
        this.status = status;
    }

    /**
     * 校验通过的行，按Excel行顺序
     */
    public List<SuccessRowData> getSuccessDataRows() {
        return successDataRows;
    }

    public void setSuccessDataRows(List<SuccessRowData> successDataRows) {
        this.successDataRows = successDataRows;
    }

    /**
     * 校验失败的行，按Excel行顺序
     */
    public List<FailedRowData> getFailedDataRows() {
        return failedDataRows;
    }

    public void setFailedDataRows(List<FailedRowData> failedDataRows) {
        this.failedDataRows = failedDataRows;
    }

    /**
     * 校验通过的一行
     */
    public static class SuccessRowData {
        private List<Object> successDataRows = new ArrayList<>();

        /**
         * 供反序列化使用
         */
        public SuccessRowData() {
        }

        /**
         * @param successDataRows 行数据，与维度顺序一致
         */
        public SuccessRowData(List<Object> successDataRows) {
            this.successDataRows = successDataRows;
        }

        /**
         * 行数据，与维度顺序一致（先源维度后目标维度）
         */
        public List<Object> getSuccessDataRows() {
            return successDataRows;
        }

        public void setSuccessDataRows(List<Object> successDataRows) {
            this.successDataRows = successDataRows;
        }
    }

    /**
     * 校验失败的一行
     */
    public static class FailedRowData {
        private String failMessage;

        /**
         * 供反序列化使用
         */
        public FailedRowData() {
        }

        /**
         * @param failMessage 失败原因（含行号）
         */
        public FailedRowData(String failMessage) {
            this.failMessage = failMessage;
        }

        /**
         * 失败原因，如“第5行：维度[物料(源)]中不存在填写的编号。”
         */
        public String getFailMessage() {
            return failMessage;
        }

        public void setFailMessage(String failMessage) {
            this.failMessage = failMessage;
        }
    }
}
