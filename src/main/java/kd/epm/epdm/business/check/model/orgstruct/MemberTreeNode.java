/*
 * Represents one node of an organization tree, linked to its parent by parentId rather than by an
 * object reference. Extra per-node values go into a free-form string-keyed data map.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 组织架构树节点：成员、上级与扩展数据（如 currency、currencyname）
 */
public class MemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long parentId;
    private String number;
    private String name;
    // 扩展数据
    private Map<String, Object> data = new HashMap<>(4);

    public MemberTreeNode() {
    }

    /**
     * Only the four identifying fields are set here, and data keeps its empty default.
     */
    public MemberTreeNode(Long id, Long parentId, String number, String name) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

}
