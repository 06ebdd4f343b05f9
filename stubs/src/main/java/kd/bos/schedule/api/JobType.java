// Stand-in for the Kingdee Cosmic platform: the kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
