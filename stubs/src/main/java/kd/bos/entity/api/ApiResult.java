// Stand-in for the Kingdee Cosmic platform: the result of a web API call, such as an import's save.
package kd.bos.entity.api;

public class ApiResult {
    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
