// Stand-in for the Cosmic platform's BaseDataRefenceKey: one place (entity, table, column) that references a base data type.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataRefenceKey {

    private final BasedataEntityType baseEntityType;
    private final String refPropKey;
    private String refEntityKey;
    private String refTable;
    private String refCol;
    private boolean refFlexProperty;

    private BaseDataRefenceKey(BasedataEntityType baseEntityType, String refPropKey) {
        this.baseEntityType = baseEntityType;
        this.refPropKey = refPropKey;
    }

    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, String refPropKey) {
        return new BaseDataRefenceKey(baseEntityType, refPropKey);
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        this.refCol = refCol;
    }

    public boolean isRefFlexProperty() {
        return refFlexProperty;
    }
}
