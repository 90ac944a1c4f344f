// Stand-in for the EPBS union business model field: the data model it comes from, number, name, database type, size, required, unique.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class UnionBizModelField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long dataModelId;
    private final String number;
    private final LocaleString name;
    private String dbDataType;
    private int fieldSize;
    private boolean mustInput;
    private boolean unique;

    public UnionBizModelField(Long dataModelId, String number, LocaleString name) {
        this.dataModelId = dataModelId;
        this.number = number;
        this.name = name;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getDbDataType() {
        return dbDataType;
    }

    public void setDbDataType(String dbDataType) {
        this.dbDataType = dbDataType;
    }

    public int getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
