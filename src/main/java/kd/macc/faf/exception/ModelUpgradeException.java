/*
 * Business exception built from a message alone and passed straight to KDBizException.
 */
package kd.macc.faf.exception;

import kd.bos.exception.KDBizException;

/**
 * 模型数据升级异常：升级无法进行（如升级的分析体系或模型不存在）
 */
public class ModelUpgradeException extends KDBizException {

    public ModelUpgradeException(String message) {
        super(message);
    }
}
