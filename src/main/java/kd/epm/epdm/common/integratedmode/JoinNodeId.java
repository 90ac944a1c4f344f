/*
 * Holds the ids of the two nodes a join combines, node1 on the left and node2 on the right; both
 * are null until set.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 关联的左右节点
 */
public class JoinNodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String node1;
    private String node2;

    public String getNode1() {
        return node1;
    }

    public void setNode1(String node1) {
        this.node1 = node1;
    }

    public String getNode2() {
        return node2;
    }

    public void setNode2(String node2) {
        this.node2 = node2;
    }
}
