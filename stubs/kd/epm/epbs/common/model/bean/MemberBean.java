// Stand-in for the EPM base module's MemberBean: a member of a dimension (epbs_member) in its tree.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.bean.IBean;

public class MemberBean implements IBean {

    private final Long id;
    private final String number;
    private final String name;
    private final Long parentId;
    private MemberBean parent;
    private final List<MemberBean> children = new ArrayList<>();

    public MemberBean(Long id, String number, String name, Long parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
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

    public Long getParentId() {
        return parentId;
    }

    public MemberBean getParent() {
        return parent;
    }

    /** The direct children, in order. */
    public List<MemberBean> getChildren() {
        return children;
    }

    void addChild(MemberBean child) {
        child.parent = this;
        children.add(child);
    }

    /** Links members to their parents within one dimension. */
    public static void link(List<MemberBean> members) {
        Map<Long, MemberBean> byId = new HashMap<>();
        members.forEach(m -> byId.put(m.getId(), m));
        for (MemberBean m : members) {
            MemberBean p = m.parentId == null ? null : byId.get(m.parentId);
            if (p != null && p != m) {
                p.addChild(m);
            }
        }
    }
}
