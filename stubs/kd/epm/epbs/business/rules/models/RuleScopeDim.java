// Stand-in for the EPBS rule scope of one dimension or field: the members taken and the members excepted.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.List;

public class RuleScopeDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String fieldNumber;
    private List<RuleMember> members;
    private List<RuleMember> excepts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }

    public List<RuleMember> getExcepts() {
        return excepts;
    }

    public void setExcepts(List<RuleMember> excepts) {
        this.excepts = excepts;
    }
}
