// Stand-in for the EPM base module's IBean: an object of the model with id, number and name.
package kd.epm.epbs.common.bean;

public interface IBean {

    Long getId();

    String getNumber();

    String getNameString();
}
