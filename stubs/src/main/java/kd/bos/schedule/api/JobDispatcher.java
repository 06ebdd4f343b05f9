// Stand-in for the Kingdee Cosmic platform: hands a job to the scheduler.
package kd.bos.schedule.api;

public interface JobDispatcher {
    String dispatch(JobInfo jobInfo);
}
