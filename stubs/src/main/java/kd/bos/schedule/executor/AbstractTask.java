// Stand-in for the Kingdee Cosmic platform: a background task; the job form runs it in-process.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> lastFeedback;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Reports progress; the last custom data is the task's result data. */
    protected void feedbackProgress(int progress, String description, Map<String, Object> customData) {
        lastFeedback = customData;
    }

    public Map<String, Object> getLastFeedback() {
        return lastFeedback;
    }
}
