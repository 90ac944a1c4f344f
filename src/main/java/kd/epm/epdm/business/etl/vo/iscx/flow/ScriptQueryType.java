/*
 * Single-constant node type; its name "DataExtract.ScriptQuery" and step 1 are fixed by the
 * constant and are read-only.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 数据抽取节点类型：ScriptQuery
 */
public enum ScriptQueryType implements INodeType {
    ScriptQuery("DataExtract.ScriptQuery", 1);

    private final String name;
    private final int step;

    ScriptQueryType(String name, int step) {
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
