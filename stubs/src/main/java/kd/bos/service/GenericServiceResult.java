// Stand-in for the Kingdee Cosmic platform: the result of a dispatched service call.
package kd.bos.service;

public class GenericServiceResult<T> {
    private final Boolean success;
    private final T data;
    private final String message;

    public GenericServiceResult(Boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
