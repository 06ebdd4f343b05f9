// Stand-in for the Kingdee Cosmic platform: sends control method calls to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String key, String methodName, Object[] args);
}
