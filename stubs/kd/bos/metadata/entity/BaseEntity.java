// Stand-in for the Cosmic platform's BaseEntity: the main entity of an entity design (table, primary key field and type).
package kd.bos.metadata.entity;

public class BaseEntity extends EntityItem {

    private String tableName;
    private String pkFieldName = "fid";
    /** 0 = text key, 1 = long key. */
    private int pkType = 1;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    public int getPkType() {
        return pkType;
    }

    public void setPkType(int pkType) {
        this.pkType = pkType;
    }
}
