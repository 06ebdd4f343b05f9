// Stand-in for the Kingdee Cosmic platform: an AlgoX job session; its outputs are written when it commits, in-process.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {
    private final List<Object[]> outputs = new ArrayList<>();

    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(this, QueryServiceHelper.queryDataSet(input.getAlgoKey(), input.getEntityName(),
                input.getSelectFields(), input.getFilters(), null));
    }

    void addOutput(DataSet dataSet, Output output) {
        outputs.add(new Object[]{dataSet, output});
    }

    public void commit(long timeout, TimeUnit unit) {
        for (Object[] pair : outputs) {
            Output output = (Output) pair[1];
            for (Row row : ((DataSet) pair[0]).copy()) {
                output.write(row);
            }
            output.close();
        }
        outputs.clear();
    }

    /** Commits, then tells the callback how it ended. */
    public void asyncCommit(int timeout, TimeUnit unit, AlgoXCallBack callBack) {
        // This stub commits synchronously on the caller's thread, ignoring timeout; the platform's
        // asyncCommit returns at once and calls back later.
        try {
            commit(timeout, unit);
        } catch (RuntimeException e) {
            callBack.onFailed(e);
            return;
        }
        callBack.onFinished();
    }
}
