/*
 * Serializable record of one failed import row, pairing the sheet name and row number with the
 * failure message.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * 导入失败信息：页签、行号与原因
 */
public class ImportFailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    /**
     * A primitive int, so it reads 0 when the object is built with the no-argument constructor and
     * never set; the counting base is whatever the caller passes.
     */
    private int rowNum;
    private String msg;

    public ImportFailData() {
    }

    public ImportFailData(String sheetName, int rowNum, String msg) {
        this.sheetName = sheetName;
        this.rowNum = rowNum;
        this.msg = msg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
