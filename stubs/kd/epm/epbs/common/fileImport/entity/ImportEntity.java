// Stand-in for the EPBS base module's ImportEntity: layout of an import/export sheet (title, notes, columns, drop-downs).
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private String sheetTitle;
    private String sheetNotes;
    /** Column position ("0", "1", ...) to column, in sheet order. */
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>(16);
    /** Column position to the values offered in a drop-down. */
    private Map<Integer, String[]> comboBoxList = new HashMap<>(4);

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public void setComboBoxList(Map<Integer, String[]> comboBoxList) {
        this.comboBoxList = comboBoxList;
    }
}
