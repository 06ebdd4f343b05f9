/*
 * Builds an application operation-log entry for one form through chained setters and writes it
 * once with saveLog. create fixes the business object. setOpName and setOpDesc fill the name and
 * description, and may be called in any order before saveLog. saveLog reads the user and
 * organization from the current request context at the moment of writing, not when the entry was
 * created.
 */
package kd.macc.faf.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务操作日志：按表单记录操作名称与操作描述，写入平台的操作日志
 * <p>
 * 用法：OpLogProxy.create(entityId).setOpName(opKey, opName).setOpDesc(desc, args).saveLog()
 */
public class OpLogProxy {

    private static final Log logger = LogFactory.getLog(OpLogProxy.class);

    private final String entityId;
    private String opKey;
    private String opName;
    private String opDesc;

    private OpLogProxy(String entityId) {
        this.entityId = entityId;
    }

    /**
     * 创建表单的操作日志
     * @param entityId 表单（业务对象）标识
     * @return 操作日志
     */
    public static OpLogProxy create(String entityId) {
        return new OpLogProxy(entityId);
    }

    /**
     * 设置操作
     * @param opKey 操作标识，操作名称为空时作为操作名称
     * @param opName 操作名称
     * @return 本操作日志
     */
    public OpLogProxy setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
        return this;
    }

    /**
     * 设置操作，名称为多语言文本
     * @param opKey 操作标识，操作名称为空时作为操作名称
     * @param opName 操作名称
     * @return 本操作日志
     */
    public OpLogProxy setOpName(String opKey, MultiLangEnumBridge opName) {
        // The multilingual name is resolved to text in the current language; a null name is passed
        // on as null, so opKey becomes the logged name.
        return setOpName(opKey, opName == null ? null : opName.loadKDString());
    }

    /**
     * 设置操作描述：多语言文本为格式，按参数填充（%s、%1$s 等）
     * @param opDesc 操作描述的格式
     * @param args 格式的参数
     * @return 本操作日志
     */
    public OpLogProxy setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        String format = opDesc == null ? "" : opDesc.loadKDString();
        // Without arguments the loaded text is used as is, so a literal % in it is never parsed.
        // With arguments it is a String.format pattern: for example, "deleted %s" with args "A01"
        // gives "deleted A01". Too few arguments make String.format throw.
        this.opDesc = args == null || args.length == 0 ? format : String.format(format, (Object[]) args);
        return this;
    }

    /**
     * 写入操作日志：业务对象为表单，操作人、组织为当前用户与当前组织；写入失败只记录错误，不影响业务
     */
    public void saveLog() {
        try {
            AppLogInfo logInfo = new AppLogInfo();
            logInfo.setBizObjID(entityId);
            // An empty or null opName falls back to opKey, so the log always records at least the
            // operation key that was set.
            logInfo.setOpName(StringUtils.isEmpty(opName) ? opKey : opName);
            logInfo.setOpDescription(opDesc);
            // RequestContext.get() supplies the organization and user of the current thread's
            // request; called outside a request, the resulting exception is caught below.
            RequestContext context = RequestContext.get();
            logInfo.setOrgID(context.getOrgId());
            logInfo.setUserID(context.getCurrUserId());
            logInfo.setOpTime(new Date());
            LogServiceHelper.addLog(logInfo);
        } catch (RuntimeException e) {
            logger.error("[faf] save operation log of " + entityId + " failed", e);
        }
    }
}
