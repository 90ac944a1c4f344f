/*
 * One parsed row of an import file, holding its file row index, its data row index and a map from
 * column index to cell text.
 */
package kd.epm.epdm.business.importscheme;

import java.util.Map;

/**
 * 导入文件解析出的一行：文件中的行号、数据行序号（起始行之后从0开始，表头为-1）与各列文本
 */
public class EPDMImportData {

    // 文件中的行号，从0开始
    private int rowIndex;
    // 数据行序号
    private int dataIndex;
    // 列序号 -> 单元格文本
    private Map<Integer, String> data;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    /**
     * The map is returned directly, so changes made by a caller show in this row; it is null until
     * set.
     */
    public Map<Integer, String> getData() {
        return data;
    }

    public void setData(Map<Integer, String> data) {
        this.data = data;
    }

}
