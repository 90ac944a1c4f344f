/*
 * Serializable edge of the design graph: an id plus the id of the node data leaves (source) and
 * the id of the node it enters (target).
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 设计图中的连线：数据从 source 节点流向 target 节点
 */
public class FlowEdge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String source;
    private String target;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    /**
     * Expected to hold a node id; nothing here checks that the node exists.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
