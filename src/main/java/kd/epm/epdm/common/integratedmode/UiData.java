/*
 * Top-level content of an integrated design: the combined model's identity, where it is saved
 * (model, domain and business model ids) and the graph as lists of nodes and edges. Nodes and
 * edges are related only through ids. Each FlowEdge names source and target node ids, and nothing
 * here checks that they match an entry in flowNodes.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一体化设计的内容：所属模型、节点与连线
 */
public class UiData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 组合模型（数据模型）主键 */
    private String id;
    private String number;
    private String name;
    /** 保存到的体系及业务模型 */
    private String modelId;
    /**
     * The domain and business model ids are kept as text, like the other ids here.
     */
    private String domainId;
    private String bizModelId;
    private List<FlowNodeSerialize> flowNodes = new ArrayList<>(0);
    private List<FlowEdge> flowEdges = new ArrayList<>(0);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<FlowNodeSerialize> getFlowNodes() {
        return flowNodes;
    }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) {
        // Null becomes an empty list; otherwise the caller's list is kept by reference, and
        // setFlowEdges follows the same rule.
        this.flowNodes = flowNodes == null ? new ArrayList<>(0) : flowNodes;
    }

    public List<FlowEdge> getFlowEdges() {
        return flowEdges;
    }

    public void setFlowEdges(List<FlowEdge> flowEdges) {
        this.flowEdges = flowEdges == null ? new ArrayList<>(0) : flowEdges;
    }
}
