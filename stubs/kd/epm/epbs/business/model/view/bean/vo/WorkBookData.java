// Stand-in for the EPBS workbook data read for an import: the sheet's data rows, each as field key -> cell value.
package kd.epm.epbs.business.model.view.bean.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkBookData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;
    private final List<Map<String, Object>> fieldDataList = new ArrayList<>();

    public WorkBookData(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public List<Map<String, Object>> getFieldDataList() {
        return fieldDataList;
    }
}
