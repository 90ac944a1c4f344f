// Stand-in for the EPBS data engine's row meta entry of a job spec: field name, alias and data type name.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class RowMetaEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String type;

    public RowMetaEntity() {
    }

    public RowMetaEntity(String name, DataType type) {
        this(name, name, type);
    }

    public RowMetaEntity(String name, String alias, DataType type) {
        this.name = name;
        this.alias = alias;
        this.type = ScheduleUtils.typeName(type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = ScheduleUtils.typeName(type);
    }
}
