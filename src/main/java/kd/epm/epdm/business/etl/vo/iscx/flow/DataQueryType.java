/*
 * Single-constant node type; its name "DataExtract.DataQuery" and step 1 are fixed by the constant
 * and are read-only.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 数据抽取节点类型：DataQuery
 */
public enum DataQueryType implements INodeType {
    DataQuery("DataExtract.DataQuery", 1);

    private final String name;
    private final int step;

    DataQueryType(String name, int step) {
        this.name = name;
        this.step = step;
    }

    public String getName() {
        return name;
    }

    public int getStep() {
        return step;
    }
}
