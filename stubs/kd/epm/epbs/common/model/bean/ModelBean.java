// Stand-in for the EPM base module's ModelBean: a model (epbs_model) with its number and the number shown to users.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.IBean;

public class ModelBean implements IBean {

    private final Long id;
    private final String number;
    private final String name;
    private final String showNumber;

    public ModelBean(Long id, String number, String name, String showNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.showNumber = showNumber;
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

    public String getShowNumber() {
        return showNumber;
    }
}
