// Stand-in for the Kingdee Cosmic platform: the base of batch import plug-ins: importData saves the queued bills.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;

public abstract class BatchImportPlugin {
    protected final ImportContext ctx = new ImportContext();
    private final List<ImportBillData> saveWebApi = new ArrayList<>();
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ImportContext getContext() {
        return ctx;
    }

    public List<ImportBillData> getSaveWebApi() {
        return saveWebApi;
    }

    /** Runs the import of the queued bills, as the platform does once a file is read. */
    public void run() {
        try {
            importData();
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    protected void importData() throws Throwable {
        save(saveWebApi, new ImportLogger());
    }

    /** Saves the bills; the result lists each one's id and success. */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData row : rows) {
            Store.save(row.getData());
            Map<String, Object> result = new HashMap<>();
            result.put("id", row.getData().getPkValue());
            result.put("success", true);
            results.add(result);
        }
        return new ApiResult(results);
    }

    /** The import's context: its progress and the messages it gave the user. */
    public static class ImportContext {
        private int progress;
        private final List<String> messages = new ArrayList<>();

        public void feedbackProgress(int progress, Object total, String message) {
            this.progress = progress;
            if (message != null) {
                messages.add(message);
            }
        }

        public List<String> getMessages() {
            return messages;
        }

        public int getProgress() {
            return progress;
        }
    }
}
