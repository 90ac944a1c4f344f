/*
 * Holds a data flow's connector items, connector settings and named nodes, serialized with
 * snake_case keys for the two connector fields.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;

public class DataFlow extends Base {

    @JsonProperty("connector_items")
    private List<ConnectorItem> connectorItems;

    @JsonProperty("connector_setting")
    private Map<String, Map<String,String>> connectorSetting;

    /**
     * Callers see the nodes in this map's iteration order, and sort rebuilds that order by step.
     */
    private Map<String, Node> nodes;

    public DataFlow(CatalogEnum catalogEnum) {
        super(catalogEnum);
    }

    public Map<String, Map<String, String>> getConnectorSetting() {
        return connectorSetting;
    }

    public void setConnectorSetting(Map<String, Map<String, String>> connectorSetting) {
        this.connectorSetting = connectorSetting;
    }

    public List<ConnectorItem> getConnectorItems() {
        return connectorItems;
    }

    public void setConnectorItems(List<ConnectorItem> connectorItems) {
        this.connectorItems = connectorItems;
    }

    public Map<String, Node> getNodes() {
        return nodes;
    }

    public void setNodes(Map<String, Node> nodes) {
        this.nodes = nodes;
    }

    /**
     * Replaces nodes with a LinkedHashMap ordered by ascending step, e.g. {a:3, b:1, c:2} becomes
     * b, c, a. List.sort is stable, so nodes with equal steps keep their previous iteration order.
     * nodes must be set before calling.
     */
    public void sort() {
        LinkedHashMap<String, Node> linkedHashMap = new LinkedHashMap<>(16);
        Set<Map.Entry<String, Node>> entrySet = nodes.entrySet();
        List<Map.Entry<String, Node>> list = new ArrayList<>(entrySet);
        list.sort(Comparator.comparingInt(o -> o.getValue().getStep()));
        for (Map.Entry<String, Node> stringNodeEntry : list) {
            linkedHashMap.put(stringNodeEntry.getKey(), stringNodeEntry.getValue());
        }
        this.nodes = linkedHashMap;
    }
}
