/*
 * Turns any exception caught in a form plugin into a KDBizException, so a handler can end with a
 * single call; the method never returns normally.
 */
package kd.macc.faf.formplugin.utils;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 插件异常工具：把插件中捕获的异常转为业务异常抛出，提示给用户
 */
public class PluginExceptionHelper {

    private static final Log logger = LogFactory.getLog(PluginExceptionHelper.class);

    /**
     * 抛出业务异常：业务异常原样抛出，其他异常记录日志后以其信息（无信息时为异常类名）包装为业务异常
     * @param e 捕获的异常
     * @throws KDBizException 总是抛出
     */
    public static void throwKDBizException(Exception e) {
        // Business exceptions already carry a message meant for the user, so they are rethrown
        // unchanged and are not logged.
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }
        logger.error("[faf] plugin error", e);
        // When the message is null the class name is used instead, so a bare NullPointerException
        // shows as java.lang.NullPointerException.
        KDBizException bizException = new KDBizException(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        // The original exception is kept as the cause, so its stack trace stays in logs and in
        // later handling.
        bizException.initCause(e);
        throw bizException;
    }
}
