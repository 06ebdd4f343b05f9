// Stand-in for the Kingdee Cosmic platform: where a computed data set writes its rows.
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
    void write(Row row);

    default void close() {
    }
}
