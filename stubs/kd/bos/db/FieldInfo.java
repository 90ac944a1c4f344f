// Stand-in for the Cosmic platform's FieldInfo: a table column as read from database metadata (name, type, length, scale).
package kd.bos.db;

public class FieldInfo {

    private String fieldName;
    private String dataType;
    private long dataLength;
    private int dataScale;
    private boolean nullable = true;
    private String defaultValue;

    public FieldInfo() {
    }

    public FieldInfo(String fieldName, String dataType, long dataLength, int dataScale) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.dataLength = dataLength;
        this.dataScale = dataScale;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataScale() {
        return dataScale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return fieldName + " " + dataType + "(" + dataLength + "," + dataScale + ")";
    }
}
