// Stand-in for the Kingdee Cosmic platform: the data set of an AlgoX job, mapped in memory and written to its outputs on commit.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private final JobSession session;
    private final DataSet dataSet;

    DataSetX(JobSession session, DataSet dataSet) {
        this.session = session;
        this.dataSet = dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(session, dataSet.map(function));
    }

    /** Writes the rows to the output when the session commits. */
    public void output(Output output) {
        session.addOutput(dataSet, output);
    }
}
