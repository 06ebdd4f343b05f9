package kd.macc.faf.enums;

/**
 * 映射关系分录数据上传结果状态
 */
public enum MappingUploadStatusEnum {
    /** 全部行校验通过 */
    SUCCESS,
    /** 部分行校验通过，部分行失败 */
    PARTIAL_SUCCESS,
    /** 全部行校验失败 */
    FAIL
}
