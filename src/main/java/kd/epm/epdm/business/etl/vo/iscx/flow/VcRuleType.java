/*
 * Value-convert rule kinds with their node-type names; getStep returns 0 for each.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum VcRuleType implements INodeType {
    JavaRule("ValueConvert.JavaRule"),
    ScriptRule("ValueConvert.ScriptRule"),
    SQLRule("ValueConvert.SQLRule"),
    ConstLookupTable("ValueConvert.ConstLookupTable");

    private final String name;

    VcRuleType(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getStep() {
        return 0;
    }
}
