// Stand-in for the EPBS member scope: a member (id, number), its range (RangeEnum index) and whether it is a member (or a property value).
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class MemberScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private int scope;
    private boolean member;

    public static MemberScope of(Long id, String number, int scope, boolean member) {
        MemberScope s = new MemberScope();
        s.id = id;
        s.number = number;
        s.scope = scope;
        s.member = member;
        return s;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    public boolean isMember() {
        return member;
    }
}
