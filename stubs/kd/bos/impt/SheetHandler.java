// Stand-in for the Cosmic platform's SheetHandler: receives the rows an ExcelReader parses, sheet by sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    private String sheetName;
    private boolean readOriginalNum;

    public abstract void handleRow(ParsedRow parsedRow);

    /** Asked after each sheet: true stops the reading. */
    public boolean isInterrupt() {
        return false;
    }

    /** The sheet being read. */
    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** Whether numbers are handed over as their plain value rather than as formatted in the cell. */
    public boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    public void setReadOriginalNum(boolean readOriginalNum) {
        this.readOriginalNum = readOriginalNum;
    }

    /** One parsed row: sheet, 0-based row number and the non-blank cell texts by 0-based column. */
    public static class ParsedRow {

        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
