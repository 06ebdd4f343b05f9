// Stand-in for the Kingdee Cosmic platform: the rows of an import, before they are read; rows can be refused.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, String> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Refuses a row with a message. */
    public void addCancelMessage(int row, int startRow, int endRow, String message) {
        cancelMessages.put(row, message);
    }

    public Map<Integer, String> getCancelMessages() {
        return cancelMessages;
    }
}
