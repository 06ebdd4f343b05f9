// Stand-in for the Kingdee Cosmic platform: the state of a background task, as its JSON carries it.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String status;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** SCHEDULED, RUNNING, COMPLETED, FAILED or ABORTED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
