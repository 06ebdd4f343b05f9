/*
 * Algo Output that writes rows to a database. For each row it runs one parameterized SQL statement
 * on the configured route, binding the row's values in field order as parameters.
 */
package kd.macc.faf.algox;

import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据集输出到数据库：每行按字段顺序作为参数执行一次SQL（如 update ... set f? = ? where fid = ?）
 */
public class XDbOutput implements Output {

    private static final long serialVersionUID = 1L;

    private final String dbRoute;
    private final String sql;
    private final RowMeta rowMeta;

    /**
     * @param dbRoute 数据库路由，如 fias
     * @param sql 带参数占位符的SQL，参数个数、顺序与行字段一致
     * @param rowMeta 输出行的字段
     */
    public XDbOutput(String dbRoute, String sql, RowMeta rowMeta) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    @Override
    public void write(Row row) {
        // The parameter count comes from rowMeta, not from the row, so the SQL must have exactly
        // getFieldCount() placeholders in the same order.
        Object[] params = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < params.length; i++) {
            params[i] = row.get(i);
        }
        // Runs one statement per row with no batching.
        DB.execute(DBRoute.of(dbRoute), sql, params);
    }
}
