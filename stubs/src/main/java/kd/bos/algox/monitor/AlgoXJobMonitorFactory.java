// Stand-in for the Kingdee Cosmic platform: the AlgoX job monitor pages (a path of this host, not a server).
package kd.bos.algox.monitor;

public class AlgoXJobMonitorFactory {
    public static AlgoXJobMonitor getAlgoXJobMonitor() {
        return new AlgoXJobMonitor();
    }

    /** The monitor's pages. */
    public static class AlgoXJobMonitor {
        public String getJobDetailUrl(String jobId) {
            return "/algox/monitor/job?jobId=" + jobId;
        }
    }
}
