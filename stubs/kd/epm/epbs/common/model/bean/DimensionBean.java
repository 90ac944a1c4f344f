// Stand-in for the EPM base module's DimensionBean: a dimension of a model (epbs_dimension) and its type.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.IBean;

public class DimensionBean implements IBean {

    private final Long id;
    private final String number;
    private final String name;
    private final DimTypeBean dimType;

    public DimensionBean(Long id, String number, String name, DimTypeBean dimType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimType = dimType;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getNameString() {
        return name;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }
}
