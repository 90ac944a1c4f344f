/*
 * Node of the model tree, either a category or a model, linked to its parent through parentId;
 * number and type describe models. It offers a no-argument constructor plus one that sets all five
 * fields in declaration order.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 模型树节点（分类或模型）
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /** 模型编码（表名） */
    private String number;
    /**
     * Links to another node's id; nothing here checks that the node exists or that the links form
     * no cycle.
     */
    private String parentId;
    /** 模型的资源类型 */
    private String type;

    public TreeNode() {
    }

    public TreeNode(String id, String name, String number, String parentId, String type) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parentId = parentId;
        this.type = type;
    }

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
