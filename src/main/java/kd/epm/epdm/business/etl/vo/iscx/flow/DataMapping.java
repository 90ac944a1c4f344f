/*
 * Mapping node kinds, each with a node-type name and a step; the two script mappings share step 3,
 * field mapping has step 2 and grouping aggregation has step 5.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum DataMapping implements INodeType {
    FieldMapping("DataMapping.FieldMapping", 2),
    ScriptMapping("DataMapping.ScriptMapping", 3),
    ScriptMappingX("DataMapping.ScriptMappingX", 3),
    GroupingAggr("DataMapping.GroupingAggr", 5);

    private final String name;
    private final int step;

    DataMapping(String name, int step) {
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
