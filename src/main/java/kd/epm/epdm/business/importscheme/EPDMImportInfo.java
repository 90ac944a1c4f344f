/*
 * Serializable progress snapshot for one import run. It holds completion, exception and stop
 * flags, counters for total, resolved, imported and failed rows, an error message and the log id.
 * Every member is a plain accessor except getProgress, which combines the counters into a
 * percentage.
 */
package kd.epm.epdm.business.importscheme;

import java.io.Serializable;

/**
 * 导入进度
 */
public class EPDMImportInfo implements Serializable {

    private boolean resolveComplete;

    private boolean importComplete;

    private boolean hasException;

    /**
     * Row count that getProgress divides by.
     */
    private int total;

    private int resolveRow;

    private int importRow;

    /**
     * 失败条数
     */
    private int fail;

    private String errorMsg;

    /**
     * Flag that requests resolving to stop; it is only stored here.
     */
    private boolean stopResolve;

    private long logId;

    public boolean isHasException() {
        return hasException;
    }

    public void setHasException(boolean hasException) {
        this.hasException = hasException;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isResolveComplete() {
        return resolveComplete;
    }

    public void setResolveComplete(boolean resolveComplete) {
        this.resolveComplete = resolveComplete;
    }

    public boolean isImportComplete() {
        return importComplete;
    }

    public void setImportComplete(boolean importComplete) {
        this.importComplete = importComplete;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getResolveRow() {
        return resolveRow;
    }

    public void setResolveRow(int resolveRow) {
        this.resolveRow = resolveRow;
    }

    public int getImportRow() {
        return importRow;
    }

    public void setImportRow(int importRow) {
        this.importRow = importRow;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    /**
     * Returns 0 until resolving is complete, and also when total is 0, which avoids dividing by
     * zero. After that, resolving and importing each contribute up to 50. For total 200,
     * resolveRow 200 and importRow 100, the result is 50*300/200 = 75. Integer division truncates.
     */
    public int getProgress() {
        if (!resolveComplete || total == 0) {
            return 0;
        }
        return 50 * (resolveRow + importRow) / total;
    }

    public boolean isStopResolve() {
        return stopResolve;
    }

    public void setStopResolve(boolean stopResolve) {
        this.stopResolve = stopResolve;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }
}
