// Stand-in for the Kingdee Cosmic platform: the client of the AlgoX job service; jobs are the store's cbs_algox_jobinst rows.
package kd.bos.algox.jobclient;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class JobClientFactory {
    public static JobClient get() {
        return new JobClient();
    }

    /** The job service. */
    public static class JobClient {
        public boolean checkJobExists(String jobId) {
            return !Store.query("cbs_algox_jobinst", new QFilter[]{new QFilter("jobid", "=", jobId)}).isEmpty();
        }
    }
}
