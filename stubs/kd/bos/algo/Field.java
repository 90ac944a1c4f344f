// Stand-in for the Cosmic platform's algo Field: one column (name, alias, type) of a DataSet's RowMeta.
package kd.bos.algo;

public class Field {

    private final String name;
    private String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, name, dataType);
    }

    public Field(String name, String alias, DataType dataType) {
        this.name = name;
        this.alias = alias == null ? name : alias;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType.getName();
    }
}
